/*
 * Keeps a main TnetSpdySession plus extra connections to a list of secondary endpoints, and
 * decides for each request which connection carries it. When the main connection reports event 512
 * through handleCallbacks, one secondary session is created and connected for each non-null
 * secondary ConnInfo. A repeating scheduled task reads smoothed scores from SessionRaceManager
 * into sessionScoreMap, pushes them to the strategy center, and flips useSecondarySessionMajor
 * when one side leads by more than a threshold. Requests to whitelisted URLs pick a connection
 * with an upper-confidence-bound rule and feed successful results back for scoring; other requests
 * follow the flag. Either close overload tears down the secondaries, the task and the lifecycle
 * listener.
 */
package anet.channel.session;

import android.content.Context;

import anet.channel.RequestCb;
import anet.channel.Session;
import anet.channel.SessionCenter;
import anet.channel.SessionInfo;
import anet.channel.bytes.ByteArray;
import anet.channel.entity.ConnInfo;
import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.request.Cancelable;
import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;
import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.StrategyInstance;
import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;
import anet.channel.util.AppLifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

public class UcbMultiCompositeSession extends TnetSpdySession {

    private static final String TAG = "awcn.UcbMultiCompositeSession";

    SessionCenter sessionCenter;
    /**
     * Endpoints for the secondary sessions; each non-null entry yields one new TnetSpdySession
     * every time connectSecondarySession runs.
     */
    List<ConnInfo> secondaryConnInfoList;
    /**
     * Set from the main session in initSessionInfo and handed to each secondary, so if
     * initSessionInfo has not run before connectSecondarySession, secondaries receive null.
     */
    SessionInfo secondarySessionInfo;
    /**
     * Copy-on-write list, so request, toString and the scoring task iterate a snapshot even while
     * connectSecondarySession clears and refills it.
     */
    List<TnetSpdySession> secondarySessions = new CopyOnWriteArrayList<>();
    /**
     * Set and cleared by calcSmoothScoreInner; read by the non-whitelisted path of request, and
     * honoured there only while isEnableSecondSessionMajor is on.
     */
    boolean useSecondarySessionMajor = false; // true 表示主链接切换为副链接
    /**
     * Counts flips of useSecondarySessionMajor in both directions; its current value is stamped on
     * the statistic of every request.
     */
    int sessionSwitchCount = 0;
    // <session.getUniqueId, double>
    Map<Integer, Double> sessionScoreMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, LongAdder> ucbSelectCountMap = new ConcurrentHashMap<>();
    private final AtomicInteger ucbTotalSelectCount = new AtomicInteger();
    /**
     * Used inside the square root, so the exploration term is sqrt(1.4142 * ln(total) / count).
     */
    private final double UCB_C = Math.sqrt(2);
    /**
     * Scoring starts and the lifecycle listener is registered at construction; both are undone by
     * either close overload.
     */
    public UcbMultiCompositeSession(Context context, SessionCenter sessionCenter, ConnInfo connInfo, List<ConnInfo> secondaryConnInfoList){
        super(context, connInfo);
        this.sessionCenter = sessionCenter;
        this.secondaryConnInfoList = secondaryConnInfoList;
        startCalcSmoothScore();

        AppLifecycle.registerLifecycleListener(innerListener);
    }

    /**
     * Each run reschedules itself after scoring, and the chain ends the first time
     * calcSmoothScoreInner returns false, that is, when this session is unavailable or deprecated;
     * exceptions inside the scoring do not end it.
     */
    private Runnable calcSmoothScoreTask = new Runnable() {
        @Override
        public void run() {
            if (calcSmoothScoreInner()) {
                startCalcSmoothScore();
            }
        }
    };

    /**
     * One-shot variant submitted on going to background; it refreshes scores without scheduling
     * another run.
     */
    private Runnable calcSmoothScoreOnceTask = new Runnable() {
        @Override
        public void run() {
            calcSmoothScoreInner();
        }
    };

    /**
     * Returns false only when the main session is unavailable or deprecated, telling the caller to
     * stop rescheduling; otherwise true, even when scoring throws. Walks available secondaries,
     * caches each positive smoothed score by unique id and keeps the highest, then scores this
     * session the same way.
     */
    private boolean calcSmoothScoreInner() {
        if (!isAvailable() || isDeprecated) {
            return false;
        }
        try {
            Session secondarySessionTemp = null;
            double secondaryScore = -1.0d;
            if (secondarySessions != null && !secondarySessions.isEmpty()) {
                for (TnetSpdySession secondarySession : secondarySessions) {
                    if (secondarySession == null || !secondarySession.isAvailable()) {
                        continue;
                    }
                    int tempUniqueId = SessionRaceManager.getUniqueId(secondarySession);
                    // A unique id of 0 skips scoring; the resulting -1 can never beat the initial
                    // -1, so such a session is never taken as the best secondary.
                    double tempSecondarySessionScore = tempUniqueId != 0 ?
                            SessionRaceManager.getInstance().calculateSmoothedScore(tempUniqueId) : -1.0d;
                    if (tempSecondarySessionScore > 0) {
                        sessionScoreMap.put(tempUniqueId, tempSecondarySessionScore);
                    }
                    if (tempSecondarySessionScore > secondaryScore) {
                        secondaryScore = tempSecondarySessionScore;
                        secondarySessionTemp = secondarySession;
                    }
                }
            }
            int uniqueId = SessionRaceManager.getUniqueId(this);
            double mainScore = uniqueId != 0 ? SessionRaceManager.getInstance().calculateSmoothedScore(uniqueId) : -1.0d;
            if (mainScore > 0) {
                sessionScoreMap.put(uniqueId, mainScore);
            }
            // The host sent is the best secondary's real host when one was found, else the main
            // host; a new HashMap is passed, so later puts into sessionScoreMap do not alter what
            // was sent.
            if (!sessionScoreMap.isEmpty()) {
                ((StrategyInstance) StrategyCenter.getInstance()).updateCompeteScore(secondarySessionTemp != null ? secondarySessionTemp.getRealHost() : getRealHost(), new HashMap<Integer, Double>(sessionScoreMap));
            }
            if (SessionRaceContents.isEnableSecondSessionMajor()) {
                // 主链路切换副链路为主链路
                if (secondaryScore > 0 && mainScore > 0 && secondaryScore - mainScore > SessionRaceContents.getSortThreshold() && !useSecondarySessionMajor) {
                    ALog.i(TAG, "compositeSession 副链接评分更优，切换session.", mSeq, "secondaryscore", secondaryScore, "mainScore", mainScore, "secondarySession", secondarySessionTemp);
                    useSecondarySessionMajor = true;
                    sessionSwitchCount++;
                } else if (secondaryScore > 0 && mainScore > 0 && mainScore - secondaryScore > SessionRaceContents.getSortThreshold() && useSecondarySessionMajor) {
                    ALog.i(TAG, "compositeSession 主链接评分更优, 切换session.", mSeq, "secondaryscore", secondaryScore, "mainScore", mainScore, "mainSession", this);
                    useSecondarySessionMajor = false;
                    sessionSwitchCount++;
                }
            }
        } catch (Throwable e) {
            ALog.i(TAG, "smoothScore计算异常", null, e);
        }
        return true;
    }

    /**
     * Called from handleCallbacks on event 512. Unavailable sessions are closed, then the whole
     * list is emptied, so every secondary is rebuilt from secondaryConnInfoList on each call.
     */
    private void connectSecondarySession() {
        if (this.secondaryConnInfoList == null || this.secondaryConnInfoList.isEmpty()) {
            return;
        }
        if (this.secondarySessions != null && !this.secondarySessions.isEmpty()) {
            for (TnetSpdySession session : this.secondarySessions) {
                if (session != null && !session.isAvailable()) {
                    session.close("not_avai_create");
                }
            }
            this.secondarySessions.clear();
        }
        // 创建相同类型的session
        for (ConnInfo connInfo : this.secondaryConnInfoList) {
            if (connInfo == null) {
                continue;
            }
            // Config comes from the SessionCenter, while session info, public key and race tag are
            // taken from this main session.
            TnetSpdySession secondarySession = new TnetSpdySession(mContext, connInfo);
            secondarySession.initConfig(this.sessionCenter.config);
            secondarySession.initSessionInfo(this.secondarySessionInfo);
            secondarySession.setTnetPublicKey(tnetPublicKey);
            // http3待统计的信息
            secondarySession.mSessionStat.xqcConnEnv += "-isContainHttp3=" + true;
            //注册Session相关回调
            registerAuxiliarySessionEvent(secondarySession);
            secondarySession.mSessionStat.policyRaceTag = this.mSessionStat.policyRaceTag;
            this.secondarySessions.add(secondarySession);
            // connect runs after the session is listed and its event callback registered, so
            // events raised while connecting reach that callback.
            secondarySession.connect();
        }
    }

    // 找到可用且评分最高的session, 优先使用已缓存的评分
    private TnetSpdySession getBestAvailableSecondary() {
        // Same selection as the non-whitelisted branch of request: a cached positive score is
        // reused, otherwise one is computed and cached if positive. A session with unique id 0
        // keeps -1 and is never returned; null means no secondary qualifies.
        if (this.secondarySessions == null || this.secondarySessions.isEmpty()) {
            return null;
        }
        TnetSpdySession secondarySessionTemp = null;
        double secondaryScore = -1.0d;
        for (TnetSpdySession session : this.secondarySessions) {
            if (session != null && session.isAvailable()) {
                int tempUniqueId = SessionRaceManager.getUniqueId(session);
                double tempSecondarySessionScore = -1.0d;
                if (tempUniqueId != 0) {
                    Double score = sessionScoreMap.get(tempUniqueId);
                    if (score != null && score > 0.0d) {
                        tempSecondarySessionScore = score.doubleValue();
                    } else {
                        // 评分未计算，才进行计算+暂时缓存
                        tempSecondarySessionScore = SessionRaceManager.getInstance().calculateSmoothedScore(tempUniqueId);
                        if (tempSecondarySessionScore > 0.0d) {
                            sessionScoreMap.put(tempUniqueId, tempSecondarySessionScore);
                        }
                    }
                }
                if (tempSecondarySessionScore > secondaryScore) {
                    secondaryScore = tempSecondarySessionScore;
                    secondarySessionTemp = session;
                }
            }
        }
        return secondarySessionTemp;
    }

    private void registerAuxiliarySessionEvent(Session session) {
        // Mask 4095 is passed as given; event types 2, 256 and 512 are logged at debug level and
        // nothing else is done with any event.
        session.registerEventcb(4095, new EventCb() {
            @Override
            public void onEvent(Session session, int eventType, Event event) {
                if (session == null) return;
                if (eventType == 2) {
                    ALog.d(TAG, null, session.mSeq, "Session", session, "EventType", eventType, "Event", event);
                } else if (eventType == 256) {
                    ALog.d(TAG, null, session.mSeq, "Session", session, "EventType", eventType, "Event", event);
                } else if (eventType == 512) {
                    ALog.d(TAG, null, session.mSeq, "Session", session, "EventType", eventType, "Event", event);
                }
            }
        });
    }

    private void startCalcSmoothScore() {
        // The configured interval is in seconds: a value of 5 becomes a 5000 ms delay before the
        // next run.
        int interval = SessionRaceContents.getCalcSmoothScoreInterval() * 1000;
        ThreadPoolExecutorFactory.submitScheduledTask(calcSmoothScoreTask, interval, TimeUnit.MILLISECONDS);
    }

    private void stopCalcSmoothScore() {
        // Cancels the pending run of the repeating task; the one-shot background task is not
        // removed here.
        ThreadPoolExecutorFactory.removeScheduleTask(calcSmoothScoreTask);
    }

    @Override
    public void close() {
        ALog.i(TAG, "CompositeSession close", mSeq, "session", this);
        // The main connection closes before the secondaries; here secondaries close without a
        // reason, while close(String) forwards its reason to them.
        super.close();
        if (secondarySessions != null) {
            for (TnetSpdySession secondarySession : secondarySessions) {
                if (secondarySession != null) {
                    secondarySession.close();
                }
            }
        }
        stopCalcSmoothScore();
        AppLifecycle.unregisterLifecycleListener(innerListener);
    }

    @Override
    public void close(String reason) {
        ALog.i(TAG, "CompositeSession close, " + reason, mSeq, "session", this);
        super.close(reason);
        if (secondarySessions != null) {
            for (TnetSpdySession secondarySession : secondarySessions) {
                if (secondarySession != null) {
                    secondarySession.close(reason);
                }
            }
        }
        stopCalcSmoothScore();
        AppLifecycle.unregisterLifecycleListener(innerListener);
    }

    @Override
    protected void handleCallbacks(int event, Event eventCb) {
        super.handleCallbacks(event, eventCb);
        // Event 512 on the main session triggers creation of the secondaries, after the parent's
        // own handling has run.
        if (512 == event) {
            connectSecondarySession();
        }

    }

    @Override
    public void initSessionInfo(SessionInfo sessionInfo) {
        super.initSessionInfo(sessionInfo);
        // Kept for the secondaries created later in connectSecondarySession.
        this.secondarySessionInfo = sessionInfo;
    }

    @Override
    public Cancelable request(Request request, RequestCb requestCb) {
        // policyRace and sessionSwitchCount are set on every request, whitelisted or not.
        request.rs.policyRace = 1;
        boolean urlInRaceWhiteList = SessionRaceContents.isUrlInRaceWhiteList(request.getHttpUrl());
        request.rs.sessionSwitchCount = sessionSwitchCount;
        // Whitelisted URLs go through UCB selection and are wrapped in InnerRequestCb so a success
        // feeds a score back; other URLs use the smoothed-score flag and pass the caller's
        // callback unchanged, so they record no per-request score here.
        if (urlInRaceWhiteList) {
            request.rs.isRatingAPI = 1;

            // Build candidates list: current session + available secondary sessions
            List<Session> candidates = new ArrayList<>();
            // The main session is always a candidate and is listed first, with no availability
            // check; secondaries join only if available.
            candidates.add(this);
            if (this.secondarySessions != null && !this.secondarySessions.isEmpty()) {
                for (TnetSpdySession s : this.secondarySessions) {
                    if (s != null && s.isAvailable()) {
                        candidates.add(s);
                    }
                }
            }

            Session candidateSelected = this;
            StringBuilder candidateScoreInfo = new StringBuilder("{");

            // Total count = sum over candidates of SessionRaceManager.getScoreCount(candidate)
            double totalCount = 0D;
            // Sums positive per-candidate counts; zero, negative or NaN counts add nothing.
            for (Session candidate : candidates) {
                double avgCount = SessionRaceManager.getInstance().getScoreCount(candidate);
                if (avgCount > 0.0d) {
                    totalCount += avgCount;
                }
            }
            // Avoid ln(0) when totalCount is 0
            if (totalCount < 1) {
                // Clamping to 1 makes ln(total) zero when nothing has been counted, so the
                // exploration term is 0 instead of undefined or negative.
                totalCount = 1;
            }

            double selectedUcb = Double.NEGATIVE_INFINITY;
            ThreadLocalRandom r = ThreadLocalRandom.current();
            for (Session candidate : candidates) {
                double avgRtt = SessionRaceManager.getInstance().calculateAvgScore(candidate);
                // The negated test also maps NaN to 0.
                if (!(avgRtt > 0.0d)) {
                    avgRtt = 0.0d;
                }
                double avgCount = SessionRaceManager.getInstance().getScoreCount(candidate);
                if (!(avgCount > 0.0d)) {
                    avgCount = 0.0d;
                }
                double ucb;
                // An unscored candidate gets positive infinity, so it is picked ahead of any
                // scored one.
                if (avgCount <= 0.0d) {
                    ucb = Double.POSITIVE_INFINITY;
                } else {
                    // With total 10: average 0.8 and count 4 give 0.8 + sqrt(1.4142 * 2.3026 / 4)
                    // = 0.8 + 0.902 = 1.702, while average 0.9 and count 6 give 0.9 + 0.737 =
                    // 1.637, so the less-counted candidate wins despite its lower average.
                    ucb = avgRtt + Math.sqrt(UCB_C * Math.log(totalCount) / avgCount);
                }

                // Builds a one-line summary of every candidate's inputs and UCB value, separated
                // by semicolons, for the selection log below.
                if (candidateScoreInfo.length() > 1) {
                    candidateScoreInfo.append("; ");
                }
                String candidateSeq = candidate != null ? candidate.mSeq : null;
                candidateScoreInfo.append("seq=").append(candidateSeq)
                        .append(",main=").append(candidate == this)
                        .append(",avg=").append(String.format("%.4f", avgRtt))
                        .append(",sel=").append(String.format("%.4f", avgCount))
                        .append(",total=").append(String.format("%.4f", totalCount))
                        .append(",ucb=").append(Double.isInfinite(ucb) ? "INF" : String.format("%.4f", ucb));

                // Strictly greater wins, so among equal finite values the earlier candidate stays.
                // Among infinite values each later one replaces the current pick on a coin flip:
                // with three unscored candidates the picks come out 1/4, 1/4 and 1/2.
                if (ucb > selectedUcb
                        || (Double.isInfinite(ucb) && Double.isInfinite(selectedUcb) && r.nextBoolean())) {
                    selectedUcb = ucb;
                    candidateSelected = candidate;
                }
            }

            candidateScoreInfo.append("}");

            boolean selectedIsMain = (candidateSelected == this);
            String selectedSeq = candidateSelected != null ? candidateSelected.mSeq : null;
            ALog.i(TAG, "UCB select", mSeq, "scores", candidateScoreInfo.toString(),
                    "selectedSeq", selectedSeq, "selectedIsMain", selectedIsMain, "selectedUcb", Double.isInfinite(selectedUcb) ? "INF" : String.format("%.4f", selectedUcb));

            // policyScore is set only from a cached positive smoothed score; the UCB value itself
            // is not recorded on the statistic.
            if (candidateSelected != this) {
                request.rs.isPrimarySession = 0;
                int ranking = SessionRaceManager.getUniqueId(candidateSelected);
                Double score = ranking != 0 ? sessionScoreMap.get(ranking) : null;
                if (score != null && score > 0.0d) {
                    request.rs.policyScore = score;
                }
                // InnerRequestCb remembers which session served the request, so the score is
                // stored against that session.
                return candidateSelected.request(request, new InnerRequestCb(requestCb, request, candidateSelected));
            } else {
                request.rs.isPrimarySession = 1;
                int ranking = SessionRaceManager.getUniqueId(this);
                Double score = ranking != 0 ? sessionScoreMap.get(ranking) : null;
                if (score != null && score > 0.0d) {
                    request.rs.policyScore = score;
                }
                return super.request(request, new InnerRequestCb(requestCb, request, this));
            }
        } else {
            // 是否切换主副链接
            if (SessionRaceContents.isEnableSecondSessionMajor() && useSecondarySessionMajor) {
                TnetSpdySession secondarySessionTemp = null;
                double secondaryScore = -1.0d;
                // 在副链接中找到可用且评分最优的session
                if (this.secondarySessions != null && !this.secondarySessions.isEmpty()) {
                    for (TnetSpdySession session : this.secondarySessions) {
                        if (session != null && session.isAvailable()) {
                            int tempUniqueId = SessionRaceManager.getUniqueId(session);
                            double tempSecondarySessionScore = -1.0d;
                            if (tempUniqueId != 0) {
                                Double score = sessionScoreMap.get(tempUniqueId);
                                if (score != null && score > 0.0d) {
                                    tempSecondarySessionScore = score.doubleValue();
                                } else {
                                    // 评分未计算，才进行计算+暂时缓存
                                    tempSecondarySessionScore = SessionRaceManager.getInstance().calculateSmoothedScore(tempUniqueId);
                                    if (tempSecondarySessionScore > 0.0d) {
                                        sessionScoreMap.put(tempUniqueId, tempSecondarySessionScore);
                                    }
                                }
                            }
                            if (tempSecondarySessionScore > secondaryScore) {
                                secondaryScore = tempSecondarySessionScore;
                                secondarySessionTemp = session;
                            }
                        }
                    }
                }
                if (secondarySessionTemp != null && secondarySessionTemp.isAvailable()) {
                    // 第二链接复用率统计
                    request.rs.isSecondSessionMajor = 1;
                    request.rs.isPrimarySession = 0;
                    int ranking = SessionRaceManager.getUniqueId(secondarySessionTemp);
                    if (ranking != 0) {
                        Double score = sessionScoreMap.get(ranking);
                        if (score != null && score > 0.0d) {
                            request.rs.policyScore = score;
                        }
                    }
                    ALog.i(TAG, "secondarySession性能更优 请求使用副连接", mSeq, "session", secondarySessionTemp);
                    return secondarySessionTemp.request(request, requestCb);
                } else {
                    request.rs.isPrimarySession = 1;
                    request.rs.isSecondSessionMajor = 0;
                    return super.request(request, requestCb);
                }
            } else {
                // Default path: main session, with its cached positive score as policyScore when
                // one exists.
                request.rs.isPrimarySession = 1;
                request.rs.isSecondSessionMajor = 0;
                int ranking = SessionRaceManager.getUniqueId(this);
                if (ranking != 0) {
                    Double score = sessionScoreMap.get(ranking);
                    if (score != null && score > 0.0d) {
                        request.rs.policyScore = score;
                    }
                }
                return super.request(request, requestCb);
            }
        }

    }

    @Override
    public boolean isSupportSmoothReconnect() {
        return super.isSupportSmoothReconnect();
    }

    @Override
    public boolean isAvailable() {
        // Reflects only the main connection; secondaries never affect it, and this result decides
        // whether the scoring task keeps rescheduling.
        return super.isAvailable();
    }

    @Override
    public boolean isReuse(Session session) {
        return super.isReuse(session);
    }

    @Override
    public String toString() {
        // Picking the best secondary may compute smoothed scores and cache them in
        // sessionScoreMap, so building this string can change that map.
        TnetSpdySession secSesion = getBestAvailableSecondary();
        if (secSesion != null) {
            return super.toString() + " | " + secSesion.toString();
        } else {
            return super.toString();
        }
    }

    /**
     * Going to background submits a one-off score refresh; returning to foreground does nothing.
     */
    private AppLifecycle.AppLifecycleListener innerListener = new AppLifecycle.AppLifecycleListener() {
        @Override
        public void forground() {
        }

        @Override
        public void background() {
            ThreadPoolExecutorFactory.submitScheduledTask(calcSmoothScoreOnceTask);
        }
    };

    /**
     * Forwards each callback to the caller's callback when it is non-null, and on a 200 finish
     * asks SessionRaceManager to score the request against the session that carried it, after the
     * caller's onFinish has run.
     */
    private class InnerRequestCb implements RequestCb {
        Request request;
        RequestCb cb;
        Session usedSession;

        InnerRequestCb(RequestCb cb, Request request, Session usedSession) {
            this.cb = cb;
            this.request = request;
            this.usedSession = usedSession;
        }

        @Override
        public void onDataReceive(ByteArray data, boolean fin) {
            if (cb != null) {
                cb.onDataReceive(data, fin);
            }
        }

        @Override
        public void onFinish(int code, String msg, RequestStatistic rs) {
            if (cb != null) {
                cb.onFinish(code, msg, rs);
            }
            // 请求成功时计算并存储单次请求评分
            if (code == 200) {
                try {
                    SessionRaceManager.getInstance().calcAndStoreOneRequestScore(request, usedSession, rs);
                } catch (Throwable e) {
                    ALog.e(TAG, "calcAndStoreOneRequestScore error", mSeq, e);
                }
            }
        }

        @Override
        public void onResponseCode(int i, Map<String, List<String>> map) {
            if (cb != null) {
                cb.onResponseCode(i, map);
            }
        }
    }
}

/*
 * Sends traffic over the TNet SPDY connection this class inherits plus a second connection it
 * builds itself, and picks one of the two for each request. When the main connection reports event
 * 512, handleCallbacks calls connectSecondarySession, which creates and connects the second
 * session from secondaryConnInfo with the main session's SessionInfo, config and public key. A
 * scheduled task asks SessionRaceManager for smoothed scores of both sessions, caches them in
 * sessionScoreMap by unique id, pushes a copy to StrategyInstance, and may flip
 * useSecondarySessionMajor, which request reads when routing. Whitelisted URLs are split at random
 * between the sessions, and their code-200 results feed back into the scores through
 * InnerRequestCb. close stops the scoring loop, drops the lifecycle listener and closes both
 * connections.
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
import anet.channel.statist.SessionStatistic;
import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.StrategyInstance;
import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;
import anet.channel.util.AppLifecycle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 复合的session，包括两个子session，通过赛马竞速择优选择流量发送。
 */
public class CompositeSession extends TnetSpdySession {
    private static final String TAG = "awcn.CompositeSession";

    /**
     * Used only for its config when the secondary session is built.
     */
    SessionCenter sessionCenter;

    /**
     * Set by initSessionInfo to the same object the main session receives; connectSecondarySession
     * hands it on, so if initSessionInfo has not run yet, null is passed to the new session.
     */
    SessionInfo secondarySessionInfo;
    /**
     * Stays null until the first event 512; replaced whenever it is found unavailable on a later
     * 512.
     */
    TnetSpdySession secondarySession = null;
    /**
     * Changed only by calcSmoothScoreInner and only when the switch flag is enabled; request reads
     * it for URLs outside the race whitelist.
     */
    boolean useSecondarySessionMajor = false;
    /**
     * Incremented on every flip of useSecondarySessionMajor in either direction, and copied into
     * each request's statistic.
     */
    int sessionSwitchCount = 0;

    ConnInfo secondaryConnInfo;

    /**
     * Written by the scheduled scoring task and read by request, keyed by SessionRaceManager
     * unique id; only positive scores are stored and no entry is removed here.
     */
    Map<Integer, Double> sessionScoreMap = new ConcurrentHashMap<>();

    public CompositeSession(Context context, SessionCenter sessionCenter, ConnInfo mainConnInfo, ConnInfo secondaryConnInfo) {
        super(context, mainConnInfo);
        this.sessionCenter = sessionCenter;
        this.secondaryConnInfo = secondaryConnInfo;
        // Scoring starts when the object is built, before any secondary session exists; close is
        // the only place that stops it and removes the listener.
        startCalcSmoothScore();
        AppLifecycle.registerLifecycleListener(innerListener);
    }

    @Override
    public Cancelable request(Request request, final RequestCb cb) {
        request.rs.policyRace = 1;
        // Only whitelisted URLs take part in the random split; the rest follow the
        // useSecondarySessionMajor decision below.
        boolean isReallyUseSecondarySession = SessionRaceContents.isUrlInRaceWhiteList(request.getHttpUrl());
        request.rs.sessionSwitchCount = sessionSwitchCount;
        if (isReallyUseSecondarySession && secondarySession != null && secondarySession.isAvailable()) {
            request.rs.isRatingAPI = 1;
            Random random = new Random();
            // 获取 0 到 99 之间的随机整数
            int randomNumber = random.nextInt(100);
            // The ratio acts as a percentage: with a ratio of 30, draws 0 to 29 go to the
            // secondary session, about 30 of every 100 requests.
            if (randomNumber < SessionRaceContents.getSecondarySessionRadio()) {
                request.rs.isPrimarySession = 0;
                int secondarySessionUniqueId = SessionRaceManager.getUniqueId(secondarySession);
                if (secondarySessionUniqueId != 0) {
                    Double score = sessionScoreMap.get(secondarySessionUniqueId);
                    if (score != null && score > 0) {
                        request.rs.policyScore = score;
                    }
                }
                // The wrapper records which session served the request, so a 200 result is scored
                // against the right connection.
                return secondarySession.request(request, new InnerRequestCb(cb, request, secondarySession));
            } else {
                request.rs.isPrimarySession = 1;
                // This branch looks up the main session's id, despite the variable name.
                int secondarySessionUniqueId = SessionRaceManager.getUniqueId(this);
                if (secondarySessionUniqueId != 0) {
                    Double score = sessionScoreMap.get(secondarySessionUniqueId);
                    if (score != null && score > 0) {
                        request.rs.policyScore = score;
                    }
                }
                return super.request(request, new InnerRequestCb(cb, request, this));
            }
        }
        // Reached by non-whitelisted URLs, and by whitelisted ones when the secondary session is
        // missing or unavailable.
        if (SessionRaceContents.isEnableSecondSessionMajor() && useSecondarySessionMajor && secondarySession != null && secondarySession.isAvailable()) {
            // secondarySession作为主链接时用secondarySession发送请求
            request.rs.isSecondSessionMajor = 1;
            request.rs.isPrimarySession = 0;
            int secondarySessionUniqueId = SessionRaceManager.getUniqueId(secondarySession);
            if (secondarySessionUniqueId != 0) {
                Double score = sessionScoreMap.get(secondarySessionUniqueId);
                if (score != null && score > 0) {
                    request.rs.policyScore = score;
                }
            }
            ALog.i(TAG, "secondarySession性能更优 请求使用副连接", mSeq, "session", secondarySession);
            // The caller's callback is passed unwrapped, so requests on this path add no
            // per-request score.
            return secondarySession.request(request, cb);
        } else {
            request.rs.isPrimarySession = 1;
            request.rs.isSecondSessionMajor = 0;
            int secondarySessionUniqueId = SessionRaceManager.getUniqueId(this);
            if (secondarySessionUniqueId != 0) {
                Double score = sessionScoreMap.get(secondarySessionUniqueId);
                if (score != null && score > 0) {
                    request.rs.policyScore = score;
                }
            }
            // policyScore is only set when a positive score is cached; otherwise the statistic
            // keeps whatever value it had.
            return super.request(request, cb);
        }
    }


    @Override
    protected void handleCallbacks(final int event, final Event cb) {
        super.handleCallbacks(event, cb);
        // The base handling runs first; repeated 512 events do not create duplicates because
        // connectSecondarySession returns early while a secondary session is available.
        if (event == 512) {
            connectSecondarySession();
        }
    }

    @Override
    public void initSessionInfo(SessionInfo sessionInfo) {
        super.initSessionInfo(sessionInfo);
        this.secondarySessionInfo = sessionInfo;
    }

    /**
     * Returns false only when the main session is unavailable or deprecated, which ends the
     * periodic rescheduling; it returns true when the secondary session is absent or scoring
     * throws, so the loop keeps running.
     */
    private boolean calcSmoothScoreInner() {
        if (!isAvailable() || isDeprecated) {
            return false;
        }

        if (secondarySession != null && secondarySession.isAvailable()) {
            // 计算并存储secondarySession得分
            try {
                // The -1 stays when the id is 0 or the score is not positive, and that blocks
                // either switch below.
                double secondarySessionScore = -1;
                int secondarySessionUniqueId = SessionRaceManager.getUniqueId(secondarySession);
                if (secondarySessionUniqueId != 0) {
                    secondarySessionScore = SessionRaceManager.getInstance().calculateSmoothedScore(secondarySessionUniqueId);
                    if (secondarySessionScore > 0) {
                        sessionScoreMap.put(secondarySessionUniqueId, secondarySessionScore);
                    }
                }

                // 计算并存储mainSession得分
                double mainSessionScore = -1;
                int mainSessionUniqueId = SessionRaceManager.getUniqueId(this);
                if (mainSessionUniqueId != 0) {
                    mainSessionScore = SessionRaceManager.getInstance().calculateSmoothedScore(mainSessionUniqueId);
                    if (mainSessionScore > 0) {
                        sessionScoreMap.put(mainSessionUniqueId, mainSessionScore);
                    }
                }

                // 更新竞速评分
                if (!sessionScoreMap.isEmpty()) {
                    ((StrategyInstance) StrategyCenter.getInstance()).updateCompeteScore(secondarySession.getRealHost(), new HashMap<Integer, Double>(sessionScoreMap));
                }
                // Switching has a dead band. With threshold 10, secondary 80 and main 65 differ by
                // 15, so traffic moves to the secondary session; a later 70 versus 75 does not
                // move it back, because main must lead by more than 10.
                if (SessionRaceContents.isEnableSecondSessionMajor()) {
                    if (secondarySessionScore > 0 && mainSessionScore > 0 && secondarySessionScore - mainSessionScore > SessionRaceContents.getSortThreshold() && !useSecondarySessionMajor) {
                        // secondarySession 评分高出阈值时切换到secondarySession
                        ALog.i(TAG, "compositeSession 副链接评分更优，切换session.", mSeq, "secondaryscore", secondarySessionScore, "mainScore", mainSessionScore, "secondarySession", secondarySession);
                        useSecondarySessionMajor = true;
                        sessionSwitchCount++;
                    } else if (secondarySessionScore > 0 && mainSessionScore > 0 && mainSessionScore - secondarySessionScore > SessionRaceContents.getSortThreshold() && useSecondarySessionMajor) {
                        // 切回primarySession
                        ALog.i(TAG, "compositeSession 主链接评分更优, 切换session.", mSeq, "secondaryscore", secondarySessionScore, "mainScore", mainSessionScore, "mainSession", this);
                        useSecondarySessionMajor = false;
                        sessionSwitchCount++;
                    }
                }
            } catch (Throwable e) {
                // Failures are only logged; the method still returns true.
                ALog.i(TAG, "smoothScore计算异常", null, e);
            }
        }
        return true;
    }

    private void connectSecondarySession() {
        // Without connection info for the second path, the composite behaves like a plain main
        // session.
        if (secondaryConnInfo == null) {
            return;
        }
        if (secondarySession != null && secondarySession.isAvailable()) {
            return;
        }
        if (secondarySession != null) {
            // A stale, unavailable secondary session is closed before its replacement is created.
            secondarySession.close("not_avai_create");
        }
        secondarySession = new TnetSpdySession(mContext, secondaryConnInfo);
        secondarySession.initConfig(sessionCenter.config);
        secondarySession.initSessionInfo(secondarySessionInfo);
        secondarySession.setTnetPublicKey(tnetPublicKey);
        SessionStatistic secondarySessionStat = secondarySession.mSessionStat;
        // Appends a marker to the connection-environment string of the new session's statistic.
        secondarySessionStat.xqcConnEnv = secondarySessionStat.xqcConnEnv + "-" + "isContainHttp3=" + true;
        // The registered callback only logs; it does not react to the secondary session's events.
        registerAuxiliarySessionEvent(secondarySession);
        // Both statistics carry the same race tag.
        secondarySession.mSessionStat.policyRaceTag = this.mSessionStat.policyRaceTag;
        secondarySession.connect();
    }

    @Override
    public boolean isAvailable() {
        // Availability reflects only the main connection; the secondary session's state is not
        // consulted.
        return super.isAvailable();
    }

    @Override
    public boolean isSupportSmoothReconnect() {
        return super.isSupportSmoothReconnect();
    }

    @Override
    public boolean isReuse(Session session) {
        return super.isReuse(session);
    }

    @Override
    public String toString() {
        // Both sessions are shown when the secondary one exists.
        if (secondarySession != null) {
            return super.toString() + " | " + secondarySession.toString();
        }
        return super.toString();
    }

    @Override
    public void close() {
        // 记录 session close 信息
        ALog.i(TAG, "CompositeSession close", mSeq, "session", this);
        // The main session closes first, then the secondary one, then the scoring task and
        // listener are removed, so no later scoring run starts.
        super.close();
        if (secondarySession != null) {
            secondarySession.close();
        }
        stopCalcSmoothScore();
        AppLifecycle.unregisterLifecycleListener(innerListener);
    }

    @Override
    public void close(String msg) {
        // 记录 session close 信息
        ALog.i(TAG, "CompositeSession close, " + msg, mSeq, "session", this);
        // Same sequence as close(), with msg passed to both sessions.
        super.close(msg);
        if (secondarySession != null) {
            secondarySession.close(msg);
        }
        stopCalcSmoothScore();
        AppLifecycle.unregisterLifecycleListener(innerListener);
    }

    /**
     * Each run schedules the next one only when calcSmoothScoreInner returns true, so the chain
     * ends on its own once the main session is unavailable or deprecated.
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
     * One-shot variant that never reschedules, so a background trigger does not start a second
     * periodic chain.
     */
    private Runnable calcSmoothScoreOnceTask = new Runnable() {
        @Override
        public void run() {
            calcSmoothScoreInner();
        }
    };

    private AppLifecycle.AppLifecycleListener innerListener = new AppLifecycle.AppLifecycleListener() {

        @Override
        public void forground() {

        }

        // Entering background forces one immediate score update outside the periodic schedule.
        @Override
        public void background() {
            // 立即计算一次评分
            ThreadPoolExecutorFactory.submitScheduledTask(calcSmoothScoreOnceTask);
        }
    };

    private void startCalcSmoothScore() {
        // The setting is in seconds: a value of 30 gives a 30000 ms delay.
        int interval = SessionRaceContents.getCalcSmoothScoreInterval() * 1000;
        ThreadPoolExecutorFactory.submitScheduledTask(calcSmoothScoreTask, interval, TimeUnit.MILLISECONDS);
    }

    private void stopCalcSmoothScore() {
        // Removes only a pending run; a run already executing may still reschedule if its check
        // returns true.
        ThreadPoolExecutorFactory.removeScheduleTask(calcSmoothScoreTask);
    }

    private void registerAuxiliarySessionEvent(Session session) {
        // Registers with mask 4095; the handler logs event types 2, 256 and 512 at debug level and
        // ignores all others.
        session.registerEventcb(4095, new EventCb() {
            @Override
            public void onEvent(Session session, int eventType, Event event) {
                if (session == null) {
                    return;
                }
                switch (eventType) {
                    case 2:
                        ALog.d(TAG, null, session.mSeq, "Session", session, "EventType", eventType, "Event", event);
                        break;
                    case 256:
                        ALog.d(TAG, null, session.mSeq, "Session", session, "EventType", eventType, "Event", event);
                        break;
                    case 512:
                        ALog.d(TAG, null, session.mSeq, "Session", session, "EventType", eventType, "Event", event);
                        break;
                }
            }
        });
    }

    /**
     * Forwards every callback to the caller and, on completion, scores the request against the
     * session that served it.
     */
    private class InnerRequestCb implements RequestCb {
        RequestCb cb;
        Request request;
        Session usedSession;

        InnerRequestCb(RequestCb cb, Request request, Session usedSession) {
            this.cb = cb;
            this.request = request;
            this.usedSession = usedSession;
        }

        @Override
        public void onDataReceive(ByteArray data, boolean isLast) {
            if (cb != null) {
                cb.onDataReceive(data, isLast);
            }
        }

        @Override
        public void onFinish(int code, String msg, RequestStatistic stat) {
            if (cb != null) {
                cb.onFinish(code, msg, stat);
            }
            // Scoring happens after the caller has been notified and only for code 200; its errors
            // are caught so they cannot reach the caller.
            if (code == 200) {
                try {
                    SessionRaceManager.getInstance().calcAndStoreOneRequestScore(request, usedSession, stat);
                } catch (Throwable e) {
                    ALog.e(TAG, "calcAndStoreOneRequestScore error", CompositeSession.this.mSeq, e);
                }
            }
        }

        @Override
        public void onResponseCode(int code, Map<String, List<String>> headers) {
            if (cb != null) {
                cb.onResponseCode(code, headers);
            }
        }
    }
}

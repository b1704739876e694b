/*
 * Keeps one standby long-link session per SessionRequest, ready to take the place of the pooled
 * main session once that session stops receiving data. Two entry points,
 * checkSessionTimeoutFromSession and getAndCreateStandbyFromReq, either promote an already
 * connected standby through submitStandbyIfReady or schedule SessionTimeoutCheckTask or
 * StandbyCreateTask, which lead to triggerStandbySession and createStandbySession. Session events
 * arrive at SessionEventCb: when the ping sent on event 512 is answered (event 128), the standby
 * is marked ready and onStandbySessionConnected adds it to the pool or schedules
 * MainSessionCheckTask. On failure, SessionEventCb tries the next ConnInfo. Tasks on other threads
 * share mConnecting, standbySessionReady, connectingStandbySession and standbyAdd2PoolRecord; the
 * last one caps promotions per hour.
 */
package anet.channel;

import android.content.Context;

import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnType;
import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.entity.ProtocolType;
import anet.channel.entity.SessionType;
import anet.channel.session.TnetSpdySession;
import anet.channel.statist.StandbySessionStat;
import anet.channel.status.NetworkStatusHelper;
import anet.channel.strategy.IConnStrategy;
import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;
import anet.channel.util.ComplexUtils;
import anet.channel.util.SessionSeq;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class StandbySessionInstance {
    private static final String TAG = "awcn.StandbySessionInstance";
    /**
     * Holds one instance per SessionRequest, so lookups depend on SessionRequest's equals and
     * hashCode.
     */
    private static volatile Map<SessionRequest, StandbySessionInstance> instanceMap = new ConcurrentHashMap<>();
    Future standbyCreateFuture;
    StandbyCreateTask standbyCreateTask;
    Future sessionTimeoutCheckFuture;
    SessionTimeoutCheckTask sessionTimeoutCheckTask;
    /**
     * The standby currently being built or kept. Each createStandbySession call replaces it, and
     * callbacks and tasks compare against it to ignore older sessions.
     */
    Session connectingStandbySession;
    /**
     * Becomes true only after the standby answers its ping (event 128). Events 2, 256 and 2048 set
     * it back to false.
     */
    private AtomicBoolean standbySessionReady = new AtomicBoolean(false);
    /**
     * Lets onStandbySessionConnected handle only the first success of a connect attempt.
     * setConnecting(false) resets it.
     */
    private AtomicBoolean isSuccess = new AtomicBoolean(false);
    /**
     * True from triggerStandbySession until finish() or ConnectTimeoutTask ends the attempt. It
     * blocks new create tasks in the meantime.
     */
    private AtomicBoolean mConnecting = new AtomicBoolean(false);
    /**
     * Promotion timestamps, appended oldest first under the instance lock.
     * getStandbyAdd2PoolCntLastHour relies on that order.
     */
    List<Long> standbyAdd2PoolRecord = new LinkedList<>();
    private SessionCenter sessionCenter;
    private SessionPool sessionPool;
    private SessionInfo sessionInfo;
    private String host;
    private SessionRequest sessionRequest;
    private StandbySessionStat standbySessionStat;

    /**
     * Caches the real host, the session info for that host, the center and its pool, and a first
     * stat object. Later attempts replace that stat object.
     */
    private StandbySessionInstance(SessionRequest request) {
        this.sessionRequest = request;
        this.host = request.getRealHost();
        sessionCenter = request.getSessionCenter();
        sessionInfo = sessionCenter.attributeManager.getSessionInfo(host);
        sessionPool = sessionCenter.sessionPool;
        standbySessionStat = new StandbySessionStat(host);
    }

    private void finish() {
        setConnecting(false);
    }

    /**
     * Double-checked creation: the first containsKey skips the lock on the common path. The second
     * check inside the class lock stops two threads from each putting an instance for the same
     * request.
     */
    public static StandbySessionInstance getInstance(SessionRequest request) {
        if (!instanceMap.containsKey(request)) {
            synchronized (StandbySessionInstance.class) {
                if (!instanceMap.containsKey(request)) {
                    StandbySessionInstance standbySessionInstance = new StandbySessionInstance(request);
                    instanceMap.put(request, standbySessionInstance);
                }
            }
        }
        return instanceMap.get(request);
    }

    /**
     * Walks from newest to oldest and counts entries younger than 3,600,000 ms, stopping at the
     * first older one. Example: with records at now-2h, now-30m and now-5m it counts 2. The only
     * callers are synchronized methods, so they hold the same lock as the append.
     */
    private int getStandbyAdd2PoolCntLastHour() {
        long curr = System.currentTimeMillis();
        int index = 0;
        if (!standbyAdd2PoolRecord.isEmpty()) {
            for (int i = standbyAdd2PoolRecord.size() - 1; i >= 0; i--) {
                if (curr - standbyAdd2PoolRecord.get(i) < 60 * 60 * 1000) {
                    index++;
                } else {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Runs from the event-128 handler after the standby's ping returns. Because && binds tighter
     * than ||, it proceeds when this is the first success of an attempt still in progress, or when
     * session.isCreated is set.
     */
    private void onStandbySessionConnected(Session session, ConnInfo connInfo) {
        try {
            if (isSuccess.compareAndSet(false, true) && mConnecting.get() || session.isCreated) {
                ALog.i(TAG, "standby session connect and ping Success", session.mSeq, "session", session);
                // A main session already in the pool is not displaced here. MainSessionCheckTask
                // decides later, after AwcnConfig.getStandbySwitchIntervalForCon() seconds.
                if (sessionPool.getSession(sessionRequest) != null) {
                    ALog.i(TAG, "has main session, submit 60s mainSession check ", session.mSeq);
                    //开始60s校验主session
                    ThreadPoolExecutorFactory.submitScheduledTask(new MainSessionCheckTask(session), AwcnConfig.getStandbySwitchIntervalForCon(), TimeUnit.SECONDS);
                } else {
                    //开始加进去池子
                    Session standbySession = submitStandbyIfReady(null, session);
                    // Passing a null main session leaves mainSessionReceiveData false, so only the
                    // standby's own checks decide the promotion.
                    if (standbySession != null) {
                        // Once the standby is pooled, the request's own connect attempt that is
                        // still not available is closed unreported and the request is finished, so
                        // callers use the standby.
                        if (sessionRequest.connectingSession != null && !sessionRequest.connectingSession.isAvailable()) {
                            sessionRequest.connectingSession.mSessionStat.isReported = false;
                            sessionRequest.connectingSession.close(false, "standby_session_ready");
                            sessionRequest.finish();
                            ALog.e(TAG, "standby session is success, cancel connectingSession!", null, "host", host);
                        }
                    }
                }
            } else {
                // Reached by a late or repeated success outside the current attempt. The session
                // is closed rather than left open unused.
                ALog.e(TAG, "standby session connect already finish", session.mSeq);
                session.close(false, "standby_session_already_finish");
            }
        } catch (Exception e) {
            ALog.e(TAG, "[onSuccess] exception", connInfo.getSeq(), e);
        } finally {
            // Ends the attempt even when promotion throws, which clears mConnecting and cancels
            // the 45-second timeout.
            finish();
        }
    }

    /**
     * Returns the standby only when it was just added to the pool; otherwise it returns null. The
     * main session counts as still receiving data if it was created, or last received data, within
     * the configured timeout. Example: a timeout of 10 gives 10,000 ms, and a main session created
     * 3 s ago blocks promotion. Only TnetSpdySession main sessions are measured.
     */
    private Session submitStandbyIfReady(Session mainSession, Session connectingStandbySession) {
        boolean mainSessionReceiveData = false;
        if (mainSession != null && mainSession instanceof TnetSpdySession) {
            long lastReceiveDataTime = ((TnetSpdySession) mainSession).getLastReceiveDataTime();
            long createTime = mainSession.mSessionStat.createTime;
            long standbyReceivePacketTimeout = AwcnConfig.getStandbyReceivePacketTimeout() * 1000;
            mainSessionReceiveData = System.currentTimeMillis() - createTime < standbyReceivePacketTimeout || System.currentTimeMillis() - lastReceiveDataTime < standbyReceivePacketTimeout;
        }
        // The standby must be available, not deprecated, ping-ready, distinct from the main
        // session and not already pooled.
        if (connectingStandbySession != null && connectingStandbySession.isAvailable() && !connectingStandbySession.isDeprecated && standbySessionReady.get() && !connectingStandbySession.equals(mainSession)
                && !sessionPool.containsValue(sessionRequest, connectingStandbySession)
        ) {
            ALog.e(TAG, "connectingStandbySession is ready", connectingStandbySession.mSeq, "mainSessionReceiveData", mainSessionReceiveData, "standbySession", connectingStandbySession, "mainSession", mainSession);
            if (!mainSessionReceiveData) {
                // Promotion pools the standby, clears the isCommitted flag set at creation, and
                // deprecates the main session. It then records the time toward the hourly cap and
                // closes the stat with result 1.
                sessionPool.add(sessionRequest, connectingStandbySession);
                connectingStandbySession.mSessionStat.isCommitted = false;
                if (mainSession != null) {
                    mainSession.isDeprecated = true;
                }
                synchronized (this) {
                    standbyAdd2PoolRecord.add(System.currentTimeMillis());
                }
                standbySessionStat.finishStandby(1);
                return connectingStandbySession;
            }
        }
        return null;
    }

    /**
     * Picks candidate ConnInfos through ComplexUtils, passing 3 instead of 2 as the last argument
     * when NetworkStatusHelper reports a VPN. An empty or null result starts nothing and leaves
     * mConnecting false.
     */
    private void triggerStandbySession(Session hasSession, List<ConnInfo> connInfos) {
        List<ConnInfo> connInfoList = null;
        if (NetworkStatusHelper.isVpn()) {
            connInfoList = ComplexUtils.getComplexIpList(hasSession, connInfos, 3);
        } else {
            connInfoList = ComplexUtils.getComplexIpList(hasSession, connInfos, 2);
        }
        if (connInfoList != null && connInfoList.size() > 0) {
            // The first candidate is connected now. The rest become fallbacks that SessionEventCb
            // consumes on failure.
            ConnInfo connInfo = connInfoList.remove(0);
            // mConnecting is set before the 45-second timeout is scheduled, so the timeout sees
            // the attempt as running. The future is stored before connecting, so
            // setConnecting(false) can cancel it.
            setConnecting(true);
            timeoutTask = ThreadPoolExecutorFactory.submitScheduledTask(new ConnectTimeoutTask(connInfo.getSeq()), 45, TimeUnit.SECONDS);
            createStandbySession(GlobalAppRuntimeInfo.getContext(), connInfo, connInfoList, connInfo.getSeq());
        }
    }

    /**
     * Called when the main session finishes. Only a pending check is cancelled, and both
     * references are then dropped.
     */
    public synchronized void cancelSessionTimeoutCheckTask() {
        if (sessionTimeoutCheckFuture != null && !sessionTimeoutCheckFuture.isDone()) {
            ALog.i(TAG, "main session finish, cancel session timeout check task", null);
            sessionTimeoutCheckFuture.cancel(true);
            sessionTimeoutCheckFuture = null;
            sessionTimeoutCheckTask = null;
        }
    }

    /**
     * Returns a session only when a ready standby was promoted. It returns null if the main
     * session is not Tnet, a check is pending, a create is running or the hourly cap is reached.
     * Otherwise it schedules SessionTimeoutCheckTask.
     */
    public synchronized Session checkSessionTimeoutFromSession(Session hasSession, List<ConnInfo> connInfos) {
        ALog.i(TAG, "checkSessionTimeoutFromSession", null);
        if (!(hasSession instanceof TnetSpdySession)) {
            //只可能tnet下使用
            return null;
        }
        if (sessionTimeoutCheckFuture != null && !sessionTimeoutCheckFuture.isDone()) {//有没跑完的定时任务
            ALog.i(TAG, "sessionTimeoutCheckFuture is running", null);
            return null;
        }
        if ((standbyCreateFuture != null && !standbyCreateFuture.isDone()) || mConnecting.get()) {//创建任务正在运行
            ALog.i(TAG, "standbyCreateFuture is running", null);
            return null;
        }
        int standbyAdd2PoolCntLastHour = getStandbyAdd2PoolCntLastHour();
        // Example: with a maximum of 3 and three promotions in the last hour, nothing new is
        // started.
        if (standbyAdd2PoolCntLastHour >= AwcnConfig.getStandbyMaxRetryPerHour()) {//次数到达限制
            ALog.i(TAG, "checkSessionTimeoutFromSession standbyAddCnt over", null, "standbyAddCnt", standbyAdd2PoolCntLastHour);
            return null;
        }
        //已有可用的standby则直接加入池子，否则启动超时检测定时任务
        Session standbySession = submitStandbyIfReady(hasSession, connectingStandbySession);
        if (standbySession != null) {
            return standbySession;
        }
        // The check runs after getStandbyTimeoutCheck() seconds. At that point
        // SessionTimeoutCheckTask starts a standby only if the main session is still unusable.
        int standbyTimeoutCheck = AwcnConfig.getStandbyTimeoutCheck();
        SessionTimeoutCheckTask sessionTimeoutCheckTask = new SessionTimeoutCheckTask(hasSession, connInfos);
        this.sessionTimeoutCheckFuture = ThreadPoolExecutorFactory.submitScheduledTask(sessionTimeoutCheckTask, standbyTimeoutCheck, TimeUnit.SECONDS);
        this.sessionTimeoutCheckTask = sessionTimeoutCheckTask;
        ALog.i(TAG, "standbyTimeoutCheckTask start", null, "delay", standbyTimeoutCheck);
        return null;
    }

    /**
     * Null context and HTTP-type connections are ignored. A previous standby reference is
     * overwritten, and its callback then drops its events because of the equality filter.
     */
    protected void createStandbySession(Context context, ConnInfo connInfo, List<ConnInfo> strategys, String seq) {
        ConnType connType = connInfo.getConnType();
        if (context == null || connType.isHttpType()) {
            return;
        }
        TnetSpdySession session = new TnetSpdySession(context, connInfo);
        session.initConfig(sessionCenter.config);
        session.initSessionInfo(sessionInfo);
        session.setTnetPublicKey(sessionCenter.attributeManager.getPublicKey(host));
        connectingStandbySession = session;
        connectingStandbySession.isStandby = true;
        standbySessionStat.standbyIp = connInfo.getIp();
        standbySessionStat.standbyProtocol = connInfo.strategy.getProtocol().toString();
        standbySessionStat.standbyIpSourceType = connInfo.strategy.getIpSource();
        // isCommitted stays true while the session is only a standby; submitStandbyIfReady clears
        // it on promotion.
        connectingStandbySession.mSessionStat.isCommitted = true;
        ALog.e(TAG, "create standby connection...", seq, "Host", host, "Type", connInfo.getConnType(), "IP", connInfo.getIp(),
                "Port", connInfo.getPort(), "heartbeat", connInfo.getHeartbeat(), "session", connectingStandbySession);
        // The callback receives the remaining strategy list and removes entries from it as it
        // retries.
        SessionEventCb sessionEventCb = new SessionEventCb(context, strategys, connInfo);
        // 4095: 注册所有事件
        connectingStandbySession.registerEventcb(4095, sessionEventCb);
        connectingStandbySession.mSessionStat.isStandby = true;
        // The callback is registered before connect so that it is in place for every connection
        // event.
        connectingStandbySession.connect();
    }

    /**
     * Entry point from the request path; the pool's current session serves as the main session. It
     * returns a session only when a ready standby was promoted.
     */
    public synchronized Session getAndCreateStandbyFromReq(String seq) {
        if ((standbyCreateFuture != null && !standbyCreateFuture.isDone()) || mConnecting.get()) {
            ALog.i(TAG, "create standby from req standbyCreateFuture is running", seq);
            return null;
        }
        int standbyAdd2PoolCntLastHour = getStandbyAdd2PoolCntLastHour();
        if (standbyAdd2PoolCntLastHour >= AwcnConfig.getStandbyMaxRetryPerHour()) {//次数到达限制
            ALog.i(TAG, "getAndCreateStandbyFromReq standbyAddCnt over", seq, "standbyAddCnt", standbyAdd2PoolCntLastHour);
            return null;
        }
        Session currSession = sessionPool.getSession(sessionRequest);
        if (currSession == null) {
            ALog.i(TAG, "getAndCreateStandbyFromReq currSession is null", seq);
            return null;
        }
        ALog.i(TAG, "getAndCreateStandbyFromReq", null, "currSession", currSession);
        List<ConnInfo> conInfos = null;
        if (!(currSession instanceof TnetSpdySession)) {
            //只可能tnet下使用
            return null;
        }
        //已有可用的standby则直接加入池子
        Session standbySession = submitStandbyIfReady(currSession, connectingStandbySession);
        if (standbySession != null) {
            return standbySession;
        }
        // A ready standby exists but the main session is still receiving data, so the main session
        // stays in use.
        if (connectingStandbySession != null && connectingStandbySession.isAvailable() && !connectingStandbySession.isDeprecated && standbySessionReady.get() && !connectingStandbySession.equals(currSession)) {// standby可用，仍走主session
            ALog.i(TAG, "has ready standby,but use main session now", seq, "currSession", currSession);
            return null;
        } else {//standby不可用, run standbyCreate定时任务
            // When the current main session is itself a promoted standby, its ConnInfos are not
            // reused. Fresh strategies are fetched from the request instead.
            if (currSession.isStandby) {//找次用
                List<IConnStrategy> nextConnStrategy = sessionRequest.getAvailStrategy(SessionType.LONG_LINK, ProtocolType.ALL, SessionSeq.createSequenceNo(sessionCenter.seqNum));
                conInfos = sessionRequest.getConnInfoList(nextConnStrategy, sessionCenter.seqNum);

            } else {
                conInfos = currSession.getConnInfos();
            }
            ALog.i(TAG, "getAndCreateStandbyFromReq no ready standbySession, run StandbyCreateTask", seq, "connInfoList", conInfos);
            // Each attempt gets a new stat object. reasonType 2 marks request-triggered attempts;
            // SessionTimeoutCheckTask uses 1.
            standbySessionStat = new StandbySessionStat(host);
            standbySessionStat.reasonType = 2;
            standbySessionStat.errorIp = currSession.mSessionStat.ip;
            standbySessionStat.errorProtocol = currSession.mSessionStat.conntype;
            standbySessionStat.standbyCreateTime = System.currentTimeMillis();
            standbyCreateTask = new StandbyCreateTask(currSession, conInfos);
            // Submitted without delay. StandbyCreateTask checks mConnecting again when it runs.
            standbyCreateFuture = ThreadPoolExecutorFactory.submitScheduledTask(standbyCreateTask);
        }
        return null;
    }

    /**
     * Clearing the flag also cancels the pending timeout and resets isSuccess, so the next
     * attempt's first success passes the compareAndSet in onStandbySessionConnected.
     */
    void setConnecting(boolean connecting) {
        mConnecting.set(connecting);
        if (!connecting) {
            if (timeoutTask != null) {
                timeoutTask.cancel(true);
                timeoutTask = null;
            }
            this.isSuccess.set(false);
        }
    }

    /**
     * Written in triggerStandbySession and cancelled from finish(), timeout and callback threads,
     * hence volatile.
     */
    private volatile Future timeoutTask;

    /**
     * Runs after the configured interval and keeps either the main session or the standby.
     */
    private class MainSessionCheckTask implements Runnable {
        Session standbySession;

        MainSessionCheckTask(Session session) {
            standbySession = session;
        }

        @Override
        public void run() {
            // If a newer standby has replaced the one captured at scheduling, the task does
            // nothing.
            if (connectingStandbySession != null && connectingStandbySession.equals(standbySession)) {
                if (sessionPool.containsValue(sessionRequest, connectingStandbySession)) {
                    ALog.e(TAG, "standby session is already in session poll", null, "host", host, "connectingStandbySession", connectingStandbySession);
                    return;
                } else if (!connectingStandbySession.isAvailable() || connectingStandbySession.isDeprecated) {
                    ALog.i(TAG, "standby session is isDeprecated", null, "host", host, "isAvailable", connectingStandbySession.isAvailable(), "isDeprecated", connectingStandbySession.isDeprecated);
                    return;
                } else {
                    Session currSession = sessionPool.getSession(sessionRequest);
                    // A healthy main session wins: the standby is taken out of the pool if
                    // present, closed, and its stat closed with result 2.
                    if (currSession != null && currSession.isAvailable() && !currSession.isDeprecated) {//可用的主session直接使用
                        ALog.i(TAG, "60s mainSession check finish, use main session", connectingStandbySession.mSeq, "mainSession", currSession);
                        if (sessionPool.containsValue(sessionRequest, connectingStandbySession)) {
                            sessionPool.remove(sessionRequest, connectingStandbySession);
                        }
                        connectingStandbySession.close(false, "main_session_ready_close_standby");
                        standbySessionStat.finishStandby(2);
                    } else {//没主session，直接用备
                        ALog.i(TAG, "60s mainSession check finish, no main session, add standby", connectingStandbySession.mSeq);
                        // With no usable main session, promotion is attempted.
                        // submitStandbyIfReady can still refuse if its checks fail.
                        submitStandbyIfReady(currSession, connectingStandbySession);
                    }
                }
            } else {
                ALog.i(TAG, "standby session change", null);
            }
        }
    }

    /**
     * Fires 45 s after triggerStandbySession. It acts only if that attempt, including any retries,
     * is still running.
     */
    private class ConnectTimeoutTask implements Runnable {
        String seq;

        ConnectTimeoutTask(String seq) {
            this.seq = seq;
        }


        @Override
        public void run() {
            if (mConnecting.get()) {
                ALog.e(TAG, "Connecting timeout!!! reset status!", seq);

                if (connectingStandbySession != null) {
                    // tryNextWhenFail is cleared so the close event does not start a retry in
                    // SessionEventCb.
                    connectingStandbySession.tryNextWhenFail = false;
                    connectingStandbySession.close("Connecting timeout");
                }

                setConnecting(false);
                // Result 0 closes the stat as failed.
                standbySessionStat.finishStandby(0);
            }
        }
    }

    /**
     * Each createStandbySession call creates its own callback. isHandleFinish limits failure
     * handling to one run per callback, even if several failure events arrive.
     */
    private class SessionEventCb implements EventCb {
        boolean isHandleFinish = false;
        AtomicBoolean isWaitingPing = new AtomicBoolean(false);
        private Context context;
        private List<ConnInfo> strategys;
        private ConnInfo connInfo;

        SessionEventCb(Context context, List<ConnInfo> strategys, ConnInfo connInfo) {
            this.context = context;
            this.strategys = strategys;
            this.connInfo = connInfo;
        }

        @Override
        public void onEvent(Session session, int eventType, Event event) {
            // Events from sessions other than the current standby are dropped, including those
            // from replaced standbys.
            if (session == null || connectingStandbySession == null || !connectingStandbySession.equals(session)) {
                // filter online session
                return;
            }
            // A missing event is treated as error code 0.
            int errorCode = event == null ? 0 : event.errorCode;
            switch (eventType) {
                case 2:
                    ALog.i(TAG, null, session.mSeq, "StandbySession", session, "EventType", eventType, "Event", event);
                    // Clears readiness and takes the session out of the pool. This case does not
                    // end the attempt.
                    isWaitingPing.set(false);
                    standbySessionReady.set(false);
                    if (sessionPool.containsValue(sessionRequest, session)) {
                        sessionPool.remove(sessionRequest, session);
                    }
                    break;
                case 128://等待中的ping返回后standby就绪
                    ALog.i(TAG, null, session.mSeq, "StandbySession", session, "EventType", eventType, "Event", event);
                    // Only a ping requested by the 512 handler counts. The compareAndSet stops a
                    // second event from connecting twice.
                    if (isWaitingPing.compareAndSet(true, false)) {
                        standbySessionReady.set(true);
                        onStandbySessionConnected(session, connInfo);
                    }
                    break;
                //开始ping了
                case 512:
                    ALog.i(TAG, null, session.mSeq, "StandbySession", session, "EventType", eventType, "Event", event);
                    //记录待ping为true
                    isWaitingPing.set(true);
                    // Marks the ping as pending before sending it with a 3000 ms value, so its
                    // answer is recognised in case 128.
                    session.ping(true, 3000);
                    break;
                case 2048:
                    //默认的保活ping超时，直接关掉
                    if (isWaitingPing.compareAndSet(true, false)) {
                        session.close(false, "standbyPingTimeout");
                    }
                    // 继续按256处理
                case 256:
                    ALog.i(TAG, null, session.mSeq, "StandbySession", session, "EventType", eventType, "Event", event);
                    isWaitingPing.set(false);
                    standbySessionReady.set(false);
                    if (sessionPool.containsValue(sessionRequest, session)) {
                        sessionPool.remove(sessionRequest, session);
                    }
                    if (!isHandleFinish) {
                        isHandleFinish = true;
                        if (mConnecting.get()) {
                            // A retry needs the session to allow it, a connected network and at
                            // least one remaining strategy. Otherwise the attempt just ends.
                            if (session.tryNextWhenFail && NetworkStatusHelper.isConnected() && !strategys.isEmpty()) {
                                ALog.i(TAG, "use next connInfo to create session", connInfo.getSeq(), "host", host);
                                // 当前重试次数等于最大重试次数且错误码为-2003或-2410
                                if ((connInfo.retryTime == connInfo.maxRetryTime) && (errorCode == -2003 || errorCode == -2410)) {
                                    //移除与当前session相同IP的策略
                                    ListIterator<ConnInfo> iter = strategys.listIterator();
                                    while (iter.hasNext()) {
                                        ConnInfo strategy = iter.next();
                                        if (session.getIp().equals(strategy.strategy.getIp())) {
                                            iter.remove();
                                        }
                                    }
                                }

                                // If no strategy is left, the attempt ends and the stat is closed
                                // with result 0.
                                if (strategys.isEmpty()) {
                                    finish();
                                    standbySessionStat.finishStandby(0);
                                    return;
                                }
                                // mConnecting stays true, so the original 45-second timeout covers
                                // the whole retry chain. The new session gets a fresh callback.
                                ConnInfo nextConnInfo = strategys.remove(0);
                                standbySessionStat.retryCount++;
                                createStandbySession(GlobalAppRuntimeInfo.getContext(), nextConnInfo, strategys, nextConnInfo.getSeq());
                            } else {
                                finish();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Delayed check from checkSessionTimeoutFromSession; it starts a standby only if the main
     * session is still unusable.
     */
    private class SessionTimeoutCheckTask implements Runnable {
        Session connectingSession;
        List<ConnInfo> connInfoList;

        public SessionTimeoutCheckTask(Session connectingSession, List<ConnInfo> connInfoList) {
            this.connectingSession = connectingSession;
            this.connInfoList = connInfoList;
        }

        public void run() {
            Session mainSession = sessionPool.getSession(sessionRequest);
            if (mainSession != null && mainSession.isAvailable() && !mainSession.isDeprecated) {
                ALog.i(TAG, "sessionTimeoutTask run, main session is ready", null, "mainSession", mainSession);
                return;
            }
            Boolean mConnecting1 = mConnecting.get();
            Future future = standbyCreateFuture;
            ALog.i(TAG, "sessionTimeoutTask run", null, "mConnecting", mConnecting1, "hasRunningCreateFuture", (future != null && !future.isDone()));
            // Skips the run if another create task is running or a connect is in progress.
            if ((standbyCreateFuture != null && !standbyCreateFuture.isDone()) || mConnecting.get()) {
                return;
            }
            // reasonType 1 marks timeout-triggered attempts. The error fields come from the
            // session that was passed to the task, when there is one.
            standbySessionStat = new StandbySessionStat(host);
            standbySessionStat.reasonType = 1;
            if (connectingSession != null) {
                standbySessionStat.errorIp = connectingSession.mSessionStat.ip;
                standbySessionStat.errorProtocol = connectingSession.mSessionStat.conntype;
            }
            standbySessionStat.standbyCreateTime = System.currentTimeMillis();
            standbyCreateTask = new StandbyCreateTask(connectingSession, connInfoList);
            standbyCreateFuture = ThreadPoolExecutorFactory.submitScheduledTask(standbyCreateTask);
        }
    }

    /**
     * mConnecting is checked again when the task runs, because an attempt may have started after
     * the task was scheduled.
     */
    private class StandbyCreateTask implements Runnable {
        List<ConnInfo> connInfoList;
        Session connectingSession;

        public StandbyCreateTask(Session session, List<ConnInfo> connInfoList) {
            this.connectingSession = session;
            this.connInfoList = connInfoList;
        }

        @Override
        public void run() {
            ALog.i(TAG, "standbyCreateTask run, triggerStandbySession", null, "mConnecting", mConnecting.get());
            if (!mConnecting.get()) {
                triggerStandbySession(connectingSession, connInfoList);
            }
        }
    }
}

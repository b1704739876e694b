// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): one connection to a
// host. The SDK's transports (Tnet/SPDY, QUIC) are not rebuilt: a session here never connects;
// connect() reports the connect-failed event (2) to its listeners, and request() answers the
// callback with an error. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import anet.channel.entity.ConnInfo;
import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.request.Cancelable;
import anet.channel.request.Request;
import anet.channel.statist.SessionStatistic;

public abstract class Session {
    /** Event types a listener may register for (a bit mask). */
    public static final int EVENT_CONNECT_FAILED = 2;

    protected final Context mContext;
    protected final ConnInfo mConnInfo;
    public String mSeq;
    public final SessionStatistic mSessionStat = new SessionStatistic();
    public volatile boolean isDeprecated;
    public volatile boolean isStandby;
    public volatile boolean tryNextWhenFail = true;
    public volatile boolean isCreated;
    protected volatile boolean closed;
    private final List<Object[]> eventCbs = new CopyOnWriteArrayList<>();
    protected Object config;

    protected Session(Context context, ConnInfo connInfo) {
        this.mContext = context;
        this.mConnInfo = connInfo;
        this.mSeq = connInfo == null ? null : connInfo.getSeq();
        this.mSessionStat.ip = connInfo == null ? null : connInfo.getIp();
        this.mSessionStat.conntype = connInfo == null || connInfo.getConnType() == null
                ? null : connInfo.getConnType().toString();
    }

    public void initConfig(Object config) {
        this.config = config;
    }

    public ConnInfo getConnInfo() {
        return mConnInfo;
    }

    public List<ConnInfo> getConnInfos() {
        return mConnInfo == null ? new ArrayList<ConnInfo>() : new ArrayList<>(Collections.singletonList(mConnInfo));
    }

    public String getIp() {
        return mConnInfo == null ? null : mConnInfo.getIp();
    }

    public abstract String getRealHost();

    public boolean isAvailable() {
        return isCreated && !closed;
    }

    public boolean isSupportSmoothReconnect() {
        return false;
    }

    public boolean isReuse(Session session) {
        return session == this;
    }

    public void registerEventcb(int eventMask, EventCb cb) {
        eventCbs.add(new Object[] {eventMask, cb});
    }

    public void connect() {
        Event event = new Event();
        event.errorCode = -2000;
        event.errorDetail = "no network transport in this build";
        handleCallbacks(EVENT_CONNECT_FAILED, event);
    }

    public void ping(boolean force, int timeoutMillis) {
    }

    protected void handleCallbacks(int eventType, Event event) {
        for (Object[] entry : eventCbs) {
            if (((Integer) entry[0] & eventType) != 0) {
                ((EventCb) entry[1]).onEvent(this, eventType, event);
            }
        }
    }

    public abstract Cancelable request(Request request, RequestCb cb);

    public void close() {
        closed = true;
    }

    public void close(String reason) {
        close();
    }

    public void close(boolean tryNext, String reason) {
        tryNextWhenFail = tryNext;
        close(reason);
    }

    @Override
    public String toString() {
        return "Session|" + mSeq + "|" + getIp();
    }
}

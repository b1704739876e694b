// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the long-link
// (Tnet/SPDY) session. The transport is not rebuilt (see Session): requests are answered with an
// error. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.session;

import android.content.Context;

import anet.channel.RequestCb;
import anet.channel.Session;
import anet.channel.SessionInfo;
import anet.channel.entity.ConnInfo;
import anet.channel.request.Cancelable;
import anet.channel.request.Request;

public class TnetSpdySession extends Session {
    protected int tnetPublicKey = -1;
    protected SessionInfo sessionInfo;
    private volatile long lastReceiveDataTime;

    public TnetSpdySession(Context context, ConnInfo connInfo) {
        super(context, connInfo);
    }

    public void initSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public void setTnetPublicKey(int publicKey) {
        this.tnetPublicKey = publicKey;
    }

    public long getLastReceiveDataTime() {
        return lastReceiveDataTime;
    }

    @Override
    public String getRealHost() {
        return sessionInfo != null ? sessionInfo.host : getIp();
    }

    @Override
    public Cancelable request(Request request, RequestCb cb) {
        if (cb != null) {
            cb.onFinish(-2000, "no network transport in this build", request == null ? null : request.rs);
        }
        return new Cancelable() {
            @Override
            public void cancel() {
            }
        };
    }
}

// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the request for a
// session to one host (its strategies and connect state). Only the members the repo's copies of
// networksdk internals (anet/*, talravan/ProbeReporter) use.
package anet.channel;

import java.util.ArrayList;
import java.util.List;

import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnType;
import anet.channel.strategy.IConnStrategy;
import anet.channel.util.SessionSeq;

public class SessionRequest {
    private final String realHost;
    private final SessionCenter sessionCenter;
    private final List<IConnStrategy> strategies = new ArrayList<>();
    public volatile Session connectingSession;
    private volatile boolean finished;

    public SessionRequest(String realHost, SessionCenter sessionCenter) {
        this.realHost = realHost;
        this.sessionCenter = sessionCenter;
    }

    public String getRealHost() {
        return realHost;
    }

    public SessionCenter getSessionCenter() {
        return sessionCenter;
    }

    public void finish() {
        finished = true;
    }

    public synchronized List<IConnStrategy> getAvailStrategy(int sessionType, int protocolType, String seq) {
        return new ArrayList<>(strategies);
    }

    public List<ConnInfo> getConnInfoList(List<IConnStrategy> strategyList, String seqNum) {
        List<ConnInfo> result = new ArrayList<>();
        if (strategyList != null) {
            for (IConnStrategy strategy : strategyList) {
                result.add(new ConnInfo(strategy, new ConnType(String.valueOf(strategy.getProtocol()), false),
                        SessionSeq.createSequenceNo(seqNum)));
            }
        }
        return result;
    }
}

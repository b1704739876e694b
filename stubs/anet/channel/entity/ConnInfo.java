// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the target of one
// connection attempt (strategy, type, retries). Only the members the repo's copies of networksdk
// internals (anet/*, talravan/ProbeReporter) use.
package anet.channel.entity;

import anet.channel.strategy.IConnStrategy;

public class ConnInfo {
    public final IConnStrategy strategy;
    public int retryTime;
    public int maxRetryTime;
    private final String seq;
    private final ConnType connType;

    public ConnInfo(IConnStrategy strategy, ConnType connType, String seq) {
        this.strategy = strategy;
        this.connType = connType;
        this.seq = seq;
    }

    public ConnType getConnType() {
        return connType;
    }

    public String getIp() {
        return strategy == null ? null : strategy.getIp();
    }

    public int getPort() {
        return strategy == null ? 0 : strategy.getPort();
    }

    public int getHeartbeat() {
        return strategy == null ? 0 : strategy.getHeartbeat();
    }

    public String getSeq() {
        return seq;
    }
}

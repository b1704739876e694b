// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): an ip-based
// connection strategy with a unique id. Only the members the repo's copies of networksdk internals
// (anet/*, talravan/ProbeReporter) use.
package anet.channel.strategy;

public abstract class IPConnStrategy implements IConnStrategy {
    public abstract int getUniqueId();
}

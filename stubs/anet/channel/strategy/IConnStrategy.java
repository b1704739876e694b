// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): one way to reach a
// host (ip, port, protocol). Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.strategy;

public interface IConnStrategy {
    String getIp();

    int getPort();

    int getHeartbeat();

    Object getProtocol();

    int getIpSource();
}

// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): protocol type
// constants. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.entity;

public final class ProtocolType {
    public static final int ALL = 0;

    private ProtocolType() {
    }
}

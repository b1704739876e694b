// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): session type
// constants. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.entity;

public final class SessionType {
    public static final int LONG_LINK = 1;

    private SessionType() {
    }
}

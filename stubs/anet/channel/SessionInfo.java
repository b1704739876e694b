// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): per-host session
// settings. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel;

public class SessionInfo {
    public final String host;

    public SessionInfo(String host) {
        this.host = host;
    }
}

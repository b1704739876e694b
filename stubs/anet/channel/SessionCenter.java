// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the SDK's session
// registry. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel;

public class SessionCenter {
    public final SessionAttributeManager attributeManager = new SessionAttributeManager();
    public final SessionPool sessionPool = new SessionPool();
    public final String seqNum;
    public final Object config;

    public SessionCenter(String seqNum, Object config) {
        this.seqNum = seqNum;
        this.config = config;
    }
}

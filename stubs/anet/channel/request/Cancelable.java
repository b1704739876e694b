// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): a request that can
// be cancelled. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.request;

public interface Cancelable {
    void cancel();
}

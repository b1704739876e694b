// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): a session event
// (error code and message). Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.entity;

public class Event {
    public int errorCode;
    public String errorDetail;

    @Override
    public String toString() {
        return "Event{errorCode=" + errorCode + ", errorDetail=" + errorDetail + "}";
    }
}

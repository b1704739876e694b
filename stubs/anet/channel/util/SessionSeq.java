// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): request sequence
// numbers. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.util;

public final class SessionSeq {
    private SessionSeq() {
    }

    public static String createSequenceNo(String prefix) {
        return (prefix == null ? "" : prefix) + "." + System.nanoTime();
    }
}

// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): how long stored
// strategy data stays valid. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.strategy;

public final class StrategySerializeHelper {
    private StrategySerializeHelper() {
    }

    public static long getStrategyAvailablePeriod() {
        return 7L * 24 * 60 * 60 * 1000;
    }
}

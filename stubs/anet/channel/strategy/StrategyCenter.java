// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the strategy store's
// entry. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.strategy;

public final class StrategyCenter {
    private static final StrategyInstance INSTANCE = new StrategyInstance();

    private StrategyCenter() {
    }

    public static StrategyInstance getInstance() {
        return INSTANCE;
    }
}

// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the strategy store;
// keeps the competition scores given per host. Only the members the repo's copies of networksdk
// internals (anet/*, talravan/ProbeReporter) use.
package anet.channel.strategy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StrategyInstance {
    private final Map<String, Map<Integer, Double>> competeScores = new ConcurrentHashMap<>();

    public void updateCompeteScore(String host, Map<Integer, Double> scores) {
        if (host != null && scores != null) {
            competeScores.put(host, new HashMap<>(scores));
        }
    }
}

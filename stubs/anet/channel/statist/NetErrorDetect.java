// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the network-error
// probe record. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.statist;

import java.util.LinkedHashSet;
import java.util.Set;

public class NetErrorDetect {
    public String ip;
    public String falcoIds;
    public String detectResult;
    public final Set<String> falcoIdsSet = new LinkedHashSet<>();

    public String getFalcoIdsStr() {
        return String.join(",", falcoIdsSet);
    }

    public String getDetectResultStr() {
        return detectResult == null ? "" : detectResult;
    }
}

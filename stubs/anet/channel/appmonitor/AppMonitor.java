// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the stats sink;
// commitStat keeps each committed stat in memory (getCommitted). Only the members the repo's copies
// of networksdk internals (anet/*, talravan/ProbeReporter) use.
package anet.channel.appmonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppMonitor {
    private static final AppMonitor INSTANCE = new AppMonitor();
    private final List<Object> committed = new ArrayList<>();

    private AppMonitor() {
    }

    public static AppMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void commitStat(Object stat) {
        committed.add(stat);
    }

    public synchronized List<Object> getCommitted() {
        return Collections.unmodifiableList(new ArrayList<>(committed));
    }
}

// Stand-in for UT analytics (Alibaba User Track, not served on Maven): a tracker; send keeps the
// hit (with the tracker id under "tracker") in UTAnalytics' in-memory list. No setProperties here:
// the app probes for it by reflection to choose its own reporter.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTTracker {
    private final String trackerId;

    UTTracker(String trackerId) {
        this.trackerId = trackerId;
    }

    public void send(Map<String, String> hit) {
        if (hit == null) {
            return;
        }
        Map<String, String> kept = new HashMap<>(hit);
        kept.put("tracker", trackerId);
        UTAnalytics.getInstance().keep(kept);
    }
}

// Stand-in for the AES autolog SDK's UT bridge (com.alibaba.aes.UTHelper; the SDK is not served on
// Maven): hands an AES payload to UT's default tracker as a custom hit for the page. Nothing is
// sent while UT is not initialised.
package com.alibaba.aes;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;

import java.util.Map;

public final class UTHelper {
    private UTHelper() {
    }

    public static void aesSend(String pageId, Map<String, String> data) {
        UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
        if (tracker == null || data == null) {
            return;
        }
        UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(data.get("gmkey"));
        builder.setEventPage(pageId);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.setProperty(entry.getKey(), entry.getValue());
        }
        tracker.send(builder.build());
    }
}

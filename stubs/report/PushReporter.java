// Stand-in for the Meizu (Flyme) push SDK's internals (not served on Maven), under the renamed
// package the repo's Meizu copies import (push/MessageHandler.java): click reports; kept in memory
// (getClicks) in place of sending them to the Flyme push server.
package report;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PushReporter {
    private static final List<String[]> CLICKS = new ArrayList<>();

    private PushReporter() {
    }

    public static void reportClick(Context context, String packageName, String taskId, String seqId, String timestamp) {
        synchronized (CLICKS) {
            CLICKS.add(new String[] {packageName, taskId, seqId, timestamp});
        }
    }

    /** The clicks reported so far: {packageName, taskId, seqId, timestamp} each. */
    public static List<String[]> getClicks() {
        synchronized (CLICKS) {
            return Collections.unmodifiableList(new ArrayList<>(CLICKS));
        }
    }
}

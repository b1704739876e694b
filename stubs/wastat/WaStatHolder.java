// Stand-in for the UC WebView (U4 core) SDK's statistics holder (not served on Maven), under the
// renamed package the repo's UC copies import (sdk/stat/WaStatFacade.java). Working in-process:
// each stat is counted in memory while enabled (getCounts); nothing is uploaded.
package wastat;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public final class WaStatHolder {
    private static final WaStatHolder INSTANCE = new WaStatHolder();

    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private volatile boolean enabled = true;

    private WaStatHolder() {
    }

    public static WaStatHolder getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void stat(String key) {
        if (enabled && key != null) {
            Integer count = counts.get(key);
            counts.put(key, count == null ? 1 : count + 1);
        }
    }

    public synchronized void statKeyValue(String key, String value) {
        if (enabled && key != null) {
            values.put(key, value);
        }
    }

    public void statPair(Pair pair) {
        if (pair != null) {
            statKeyValue(String.valueOf(pair.first), String.valueOf(pair.second));
        }
    }

    /** Counts a page view under "pv:" + name. */
    public void statPageView(String name) {
        stat("pv:" + name);
    }

    /** Nothing to upload: the counts stay in memory. */
    public void flush() {
    }

    /** How often each key was counted. */
    public synchronized Map<String, Integer> getCounts() {
        return new HashMap<>(counts);
    }
}

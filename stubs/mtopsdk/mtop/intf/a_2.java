// Stand-in for the mtop gateway client (Alibaba mtopsdk, not served on Maven), under the shrunk
// name the code imports: mtopsdk.mtop.intf.a_2 = the per-instance settings; b = app-key indexes, c
// = app version. Kept for Mtop.instance.
package mtopsdk.mtop.intf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class a_2 {
    static final Map<String, int[]> APP_KEY_INDEXES = new ConcurrentHashMap<>();
    static final Map<String, String> APP_VERSIONS = new ConcurrentHashMap<>();

    private a_2() {
    }

    public static void b(String instanceId, int onlineIndex, int dailyIndex) {
        APP_KEY_INDEXES.put(instanceId, new int[] {onlineIndex, dailyIndex});
    }

    public static void c(String instanceId, String appVersion) {
        APP_VERSIONS.put(instanceId, appVersion);
    }
}

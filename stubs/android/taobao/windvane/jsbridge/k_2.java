// Stand-in for WindVane (Taobao hybrid WebView container, not served on Maven), under the shrunk
// name the code imports: k_2 = the plug-in registry; d(name, class, flag) = register a plug-in
// class under a name (kept in memory; there is no WindVane web view here to call it).
package android.taobao.windvane.jsbridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class k_2 {
    private static final Map<String, Class<? extends c_2>> PLUGINS = new ConcurrentHashMap<>();

    private k_2() {
    }

    public static void d(String name, Class<? extends c_2> pluginClass, boolean flag) {
        PLUGINS.put(name, pluginClass);
    }
}

/*
 * Records, for each key, the first instance id registered under it; later attempts with the same
 * key return false.
 */
package mtop;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import mtopsdk.mtop.intf.Mtop;

public abstract class MtopInstanceRegistry {

    private static ConcurrentMap<String, String> registered = new ConcurrentHashMap();

    public static boolean register(String instanceId, String key) {
        // An empty id or key, or a null result from Mtop.k for the id, returns false without
        // touching the map.
        if (TextUtils.isEmpty(instanceId) || TextUtils.isEmpty(key) || Mtop.k(instanceId) == null) {
            return false;
        }
        boolean containsKey = registered.containsKey(key);
        boolean added = false;
        if (containsKey) {
            return false;
        }
        // The lock and the second check make sure only one of two racing callers with the same key
        // returns true.
        synchronized (MtopInstanceRegistry.class) {
            if (!registered.containsKey(key)) {
                registered.put(key, instanceId);
                added = true;
            }
        }
        return added;
    }
}

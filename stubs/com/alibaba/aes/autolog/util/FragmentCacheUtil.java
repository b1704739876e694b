// Stand-in for the AES autolog SDK's fragment cache (com.alibaba.aes.autolog.util.FragmentCacheUtil;
// the SDK is not served on Maven): the last fragment seen under each class name, held weakly.
package com.alibaba.aes.autolog.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class FragmentCacheUtil {
    private static final Map<String, WeakReference<Object>> CACHE = new HashMap<String, WeakReference<Object>>();

    private FragmentCacheUtil() {
    }

    public static synchronized void setFragmentToCache(String fragmentName, Object fragment) {
        if (fragmentName == null || fragment == null) {
            return;
        }
        CACHE.put(fragmentName, new WeakReference<Object>(fragment));
    }

    public static synchronized Object getFragmentFromCache(String fragmentName) {
        WeakReference<Object> ref = fragmentName == null ? null : CACHE.get(fragmentName);
        return ref == null ? null : ref.get();
    }
}

// Stand-in for the AES autolog SDK's path matcher (com.alibaba.aes.autolog.util.Pathfinder; the SDK
// is not served on Maven): whether a view's class has the given canonical name (as ViewCache
// gives it).
package com.alibaba.aes.autolog.util;

import android.view.View;

import com.alibaba.aes.autolog.cache.ViewCache;

public final class Pathfinder {
    private Pathfinder() {
    }

    public static boolean hasClassName(View view, String className) {
        return view != null && className != null
                && className.equals(ViewCache.getInstance().getCanonicalName(view));
    }
}

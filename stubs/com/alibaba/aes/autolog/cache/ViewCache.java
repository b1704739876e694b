// Stand-in for the AES autolog SDK's view cache (com.alibaba.aes.autolog.cache.ViewCache; the SDK is
// not served on Maven): per view (held weakly) its type, text and local visibility, and per class
// its canonical name ("Anonymous" for classes without one).
package com.alibaba.aes.autolog.cache;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class ViewCache {
    private static final ViewCache INSTANCE = new ViewCache();

    private final Map<View, String> viewTypes = new WeakHashMap<View, String>();
    private final Map<View, String> viewTexts = new WeakHashMap<View, String>();
    private final Map<View, Boolean> localVisibleRects = new WeakHashMap<View, Boolean>();
    private final Map<Class<?>, String> canonicalNames = new WeakHashMap<Class<?>, String>();

    private ViewCache() {
    }

    public static ViewCache getInstance() {
        return INSTANCE;
    }

    public synchronized String getViewType(View view) {
        return viewTypes.get(view);
    }

    public synchronized void setViewType(View view, String viewType) {
        viewTypes.put(view, viewType);
    }

    public synchronized String getViewText(View view) {
        return viewTexts.get(view);
    }

    public synchronized void setViewText(View view, String text) {
        viewTexts.put(view, text);
    }

    public synchronized Boolean getLocalVisibleRect(View view) {
        return localVisibleRects.get(view);
    }

    public synchronized void setLocalVisibleRect(View view, boolean visible) {
        localVisibleRects.put(view, visible);
    }

    public synchronized String getCanonicalName(View view) {
        if (view == null) {
            return null;
        }
        Class<?> clazz = view.getClass();
        String name = canonicalNames.get(clazz);
        if (name == null) {
            name = clazz.getCanonicalName();
            if (name == null || name.isEmpty()) {
                name = "Anonymous";
            }
            canonicalNames.put(clazz, name);
        }
        return name;
    }
}

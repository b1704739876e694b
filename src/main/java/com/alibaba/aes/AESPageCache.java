/*
 * Caches one AESPageObject per page key, built from the page name and hash code, so repeated
 * lookups for the same page instance share flags, pv state and pv id. New entries copy the default
 * auto-pv and auto-leave settings from AESInternal and hold the page only through a weak
 * reference. Entries stay until removePageObject is called with the same page.
 */
package com.alibaba.aes;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class AESPageCache {
    private final static String TAG = "AESPageCache";
    private final HashMap<String, AESPageObject> cache = new HashMap<String, AESPageObject>();

    public static AESPageCache instance() {
        return SingletonHolder.INSTANCE;
    }

    private AESPageCache() {
    }

    private String getUrl(Object pageObject, String key) {
        if (pageObject instanceof Activity) {
            Activity activity = (Activity) pageObject;
            // For an Activity opened with a data URI, that URI string is the key; otherwise the
            // key is prefixed with the pid config value and a dot.
            if (activity.getIntent() != null && activity.getIntent().getData() != null) {
                key = activity.getIntent().getData().toString();
                return key;
            }
        }

        key = AES.getConfig(AES.KEY_PID) + "." + key;
        return key;
    }

    AESPageObject getOrCreatePageObject(Object pageObject) {

        if (pageObject == null) {
            return null;
        }

        // Already-resolved page objects pass through, so callers can mix raw pages and
        // AESPageObject values.
        if (pageObject instanceof AESPageObject)
            return (AESPageObject) pageObject;

        // use page name plus hash code as pageKey
        String pageKey = AESInternal.getPageKey(pageObject);
        String name = AESInternal.getPageName(pageObject);

        AESPageObject pageObjectInstance = cache.get(pageKey);

        if (pageObjectInstance == null) {
            pageObjectInstance = new AESPageObject(name,pageKey);

            // inherit the default auto pv / auto leave settings
            pageObjectInstance.isAutoPV = AESInternal.instance().autoPV;
            pageObjectInstance.isAutoLeave = AESInternal.instance().autoLeave;
            pageObjectInstance.pageRef = new WeakReference<Object>(pageObject);

            cache.put(pageKey, pageObjectInstance);
        }

        return pageObjectInstance;
    }

    void removePageObject(Object pageObject) {
        // The entry is found only if the name and hash code still give the key used when it was
        // created.
        String pageKey = AESInternal.getPageKey(pageObject);
        cache.remove(pageKey);
    }

    private static class SingletonHolder {
        private static final AESPageCache INSTANCE = new AESPageCache();
    }
}

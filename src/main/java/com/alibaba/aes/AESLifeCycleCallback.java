package com.alibaba.aes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Automatic page tracking: a resumed activity becomes the current page (switchPage sends its PV and
 * the previous page's leave), and a destroyed one leaves the page cache.
 */
class AESLifeCycleCallback implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AES.switchPage(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AESPageCache.instance().removePageObject(activity);
    }
}

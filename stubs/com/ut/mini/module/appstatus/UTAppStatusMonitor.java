// Stand-in for UT analytics (Alibaba User Track, not served on Maven): the app's activity status as
// the app reports it (count of started activities, last created activity).
package com.ut.mini.module.appstatus;

import android.app.Activity;
import android.os.Bundle;

public final class UTAppStatusMonitor {
    private static final UTAppStatusMonitor INSTANCE = new UTAppStatusMonitor();

    private int startedCount;
    private String lastCreated;

    private UTAppStatusMonitor() {
    }

    public static UTAppStatusMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void onActivityStarted(Activity activity) {
        startedCount++;
    }

    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        lastCreated = activity == null ? null : activity.getClass().getName();
    }
}

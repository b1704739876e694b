// Stand-in for UT analytics (Alibaba User Track, not served on Maven), working in-process: every
// hit a tracker sends is kept in an in-memory list the code can read back (getSentHits), along with
// the user account last given. There is no upload. Trackers exist once setAppApplicationInstance
// ran.
package com.ut.mini;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UTAnalytics {
    private static final UTAnalytics INSTANCE = new UTAnalytics();
    private static final String DEFAULT_TRACKER = "default";

    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private final Map<String, UTTracker> trackers = new HashMap<>();
    private volatile IUTApplication appInfo;
    private volatile String userNick;
    private volatile String userId;

    private UTAnalytics() {
    }

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    public void setAppApplicationInstance(Application application, IUTApplication utApplication) {
        appInfo = utApplication;
    }

    public boolean isInit() {
        return appInfo != null;
    }

    public void updateUserAccount(String nick, String userId, String openId) {
        this.userNick = nick;
        this.userId = userId;
    }

    public UTTracker getDefaultTracker() {
        return getTracker(DEFAULT_TRACKER);
    }

    /** The tracker with this id, or null before setAppApplicationInstance. */
    public synchronized UTTracker getTracker(String trackerId) {
        if (appInfo == null || trackerId == null) {
            return null;
        }
        UTTracker tracker = trackers.get(trackerId);
        if (tracker == null) {
            tracker = new UTTracker(trackerId);
            trackers.put(trackerId, tracker);
        }
        return tracker;
    }

    /** Every hit sent so far, oldest first (each with "tracker" and, once given, "userId"/"userNick"). */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }

    synchronized void keep(Map<String, String> hit) {
        if (userId != null) {
            hit.put("userId", userId);
        }
        if (userNick != null) {
            hit.put("userNick", userNick);
        }
        sentHits.add(Collections.unmodifiableMap(hit));
    }
}

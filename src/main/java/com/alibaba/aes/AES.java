/*
 * Static facade that apps call to track pages and events; it forwards work to the AESInternal
 * singleton and keeps the current and previous page objects itself. switchPage drives the page
 * lifecycle: it may send a leave for the outgoing page, resolves the incoming page through
 * AESPageCache, refreshes its pv id and may send a pv. pageState is 10 after a pv and 20 after a
 * leave. Calls that depend on the current page are dropped with an error log when switchPage has
 * not run yet. Configuration lives in a shared map owned by AESInternal and is merged into every
 * payload.
 */
package com.alibaba.aes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.aes.autolog.AESAssistAutoLog;
import com.alibaba.aes.autolog.AESAutoLog;
import com.alibaba.aes.autolog.AemAutoLogEnableActivity;
import com.alibaba.aes.autolog.util.AESUtil;
import com.alibaba.aes.autolog.visual.TrackerPluginAdata;
import com.alibaba.aes.log.AESLog;

import java.util.List;
import java.util.Map;

/**
 * public API
 */
public class AES {

    static final String VERSION = "0.2.6";
    private static final String TAG = "AES";
    public static final String EVENT_SLD = "SLD";
    public static final String EVENT_CLK = "CLK";
    public static final String EVENT_EXP = "EXP";
    public static final String EVENT_INPUT = "INPUT";
    public static final String EVENT_SYS = "SYS";
    public static final String EVENT_OTHER = "OTHER";
    public static final String KEY_PAGE_ID = "page_id";
    public static final String KEY_PID = "pid";
    /**
     * When true, AESInternal.sendUt logs each payload's page id and properties as JSON before
     * sending.
     */
    public static boolean DEBUG = false;
    private static final AESInternal sAes = AESInternal.instance();

    /**
     * Page last passed to switchPage; manual events, pv and leave are attributed to it.
     */
    static AESPageObject currentPageObject = null;
    /**
     * Page that was current before the latest switchPage; used as the referrer fallback for pv and
     * leave, and by getPageID.
     */
    static AESPageObject lastPageObject = null;

    /**
     * Stores a single string tag on the view; for example, feature "buy" and text "OK" give
     * "feature=buy|text=OK", and a null argument appears as the text null. A null view is ignored.
     */
    public static void setViewData(View view, String feature, String text) {
        if (view != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("feature=").append(feature)
                    .append("|text=").append(text);
            view.setTag(R.id.aes_tag_view_data, sb.toString());
        }
    }

    /**
     * 忽略view
     */
    public static void ignoreView(View view, boolean recursive ) {
        // The tag holds the Boolean recursive flag, so an ignored view carries a non-null tag even
        // when recursive is false.
        if (view != null) {
            view.setTag(R.id.aes_tag_view_ignored, recursive );
        }
    }

    public static void ignoreViewType(Class type) {
        AESAutoLog.instance().ignoreViewType(type);
    }

    public static void clearAutoLog() {
        // Turns the global auto-log flag off, and also clears the assist tracker when assist mode
        // was set by registerAutoLog.
        sAes.clearAutoLog();
        if (sAes.isAutoLogAssist())
            AESAssistAutoLog.instance().clearAutoLog();
    }

    public static void clearAutoPV() {
        // Changes only the default that AESPageCache copies into newly created page objects; pages
        // already cached keep their own isAutoPV value.
        sAes.autoPV = false;
    }

    /**
     * enable page autoleave event
     */
    public static void enableAutoLeave(Object page) {
        sAes.enableAutoLeave(page);
    }

    /**
     * disable page autoleave event
     */
    public static void clearAutoLeave() {
        // Like clearAutoPV(), this affects only page objects created after the call.
        sAes.autoLeave = false;
    }

    /**
     * disable autoleave event for this page
     */
    public static void clearAutoLeave(Object page) {
        sAes.clearAutoLeave(page);
    }

    public static void enableAutoLog() {
        sAes.enableAutoLog();
    }

    public static void enableAutoLog(Object object) {
        // AESAutoLog receives the object's class, while the assist tracker receives the instance
        // itself.
        if (object != null) {
            AESAutoLog.instance().enableAutoLog(object.getClass());
            if (sAes.isAutoLogAssist()) {
                AESAssistAutoLog.instance().add(object);
            }
        }
    }

    public static void clearAutoLog(Object object) {
        // Mirror of enableAutoLog(Object): removes the class from AESAutoLog and the instance from
        // the assist tracker.
        if (object!= null) {
            AESAutoLog.instance().clearAutoLog(object.getClass());
            if (sAes.isAutoLogAssist()) {
                AESAssistAutoLog.instance().remove(object);
            }
        }
    }

    public static void clearAutoLog(List<Class<?>> activity) {
        AESAutoLog.instance().clearAutoLog(activity);
    }

    /**
     * enable auto track pv
     */
    public static void enableAutoPV(Object page) {
        sAes.enableAutoPV(page);
    }

    /**
     * clear auto track pv
     */
    public static void clearAutoPV(Object page) {
        sAes.clearAutoPV(page);
    }

    public static String getPageID(Object object) {
        // A string is taken to be a page id already, with no lookup.
        if (object instanceof String)
            return (String) object;

        AESPageObject pageObject = currentPageObject;
        // The current page answers only when it is an auto-pv page; otherwise the previous page
        // wins if there is one, and only then is the argument resolved through the cache. For
        // example, with a current page whose isAutoPV is false and a previous page "Home12", the
        // result is "Home12" whatever object was passed.
        if (pageObject == null || !pageObject.isAutoPV) {
            pageObject = lastPageObject != null ? lastPageObject : AESPageCache.instance().getOrCreatePageObject(object);
        }

        return pageObject.pageId;
    }

    public static String getPageName(Object object) {
        return AESInternal.getPageName(object);
    }

    public static void switchPage(Object page) {

        // state 10: pv sent
        if (currentPageObject != null
                && currentPageObject.isAutoLeave
                && currentPageObject.pageState == 10) {
            sendLeave();
        }

        // Must come before the cache lookup so the outgoing page becomes the referrer fallback for
        // the pv sent below.
        lastPageObject = currentPageObject;
        currentPageObject = AESPageCache.instance().getOrCreatePageObject(page);
        // Refreshed on every switch, including a switch back to the same cached page.
        currentPageObject.updatePvId();

        if (currentPageObject.isAutoPV) {
            sendPv();
        }

        // Heat-map tracking is told the new page id whether or not a pv was sent.
        if (isHeatMapEnabled())
            TrackerPluginAdata.getInstance().trackData(currentPageObject.pageId, true);
    }

    public static void sendPv() {
        if (currentPageObject == null) {
            AESLog.e(TAG, "switchPage should be called before sendPv()!");
            return;
        }

        // A manual call on a page whose isAutoPV is false sends nothing.
        if (currentPageObject.isAutoPV) {
            // A repeat is only logged; the pv is still sent and the state stays 10.
            if (currentPageObject.pageState == 10) {
                // duplicate sendpv, log it
                AESLog.w(TAG, "duplicate sendpv event, pageId:" + currentPageObject.pageId);
            }
            sAes.sendPv(currentPageObject, lastPageObject);
            currentPageObject.pageState = 10;
        }
    }

    public static void sendLeave() {
        if (currentPageObject == null) {
            AESLog.e(TAG, "switchPage should be called before sendLeave()!");
            return;
        }

        if (currentPageObject.isAutoLeave) {
            // sent leave should be called in pair with sendpv
            if (currentPageObject.pageState != 10) {
                AESLog.w(TAG, "sendleave call at the wrong time, pageId:" + currentPageObject.pageId);
            }
            // Sent even after the warning; as with pv, a page with isAutoLeave false sends
            // nothing.
            sAes.sendLeave(currentPageObject, lastPageObject);
            // state 20: leave sent
            currentPageObject.pageState = 20;
        }
    }

    /**
     * manual call, sendEvent
     */
    public static void sendEvent(String feature, String eventName) {
        sendEvent(feature, eventName, null);
    }

    public static void sendEvent(String feature, String eventName, Map<String, String> params) {
        // A null current page makes AESInternal log an error and drop the event.
        sAes.sendEvent(currentPageObject, feature, eventName, params);
    }

    public static void sendClickEvent(String feature) {
        sendEvent(feature, EVENT_CLK);
    }

    public static void sendClickEvent(String feature, Map<String, String> params) {
        sendEvent(feature, EVENT_CLK, params);
    }

    // 手动调用，上报view点击事件
    public static void trackerViewAutoLog(View view) {
        // This overload passes the view's Context as the page argument, while the one below passes
        // the resolved Activity; either way the page argument is used only when no page is
        // current.
        if (null != AESUtil.getActivityFromContext(view.getContext(), view)) {
            AES.sendAutoLog(view.getContext(), AESUtil.getViewFeature(view),
                    AESUtil.getTotalViewText(view), AESUtil.getXpath(view), null);
        }
    }

    // 手动调用，上报view点击事件
    public static void trackerViewAutoLog(View view, Map<String, String> params) {
        Activity activity = AESUtil.getActivityFromContext(view.getContext(), view);
        if (null != activity) {
            AES.sendAutoLog(activity, AESUtil.getViewFeature(view),
                    AESUtil.getTotalViewText(view), AESUtil.getXpath(view), params);
        }
    }

    // 手动调用，上报控件事件
    public static void sendAutoLog(Object page, String feature, String text, String xpath, Map<String, String> params) {
        // The current page takes priority over the page argument, which is resolved through the
        // cache only before any switchPage.
        AESPageObject pageObject = currentPageObject;
        if (pageObject == null) {
            pageObject = AESPageCache.instance().getOrCreatePageObject(page);
        }

        sAes.sendAutoLogEvent(pageObject, feature, text, xpath, params);
    }

    // send app event
    public static void sendAppEvent(Application page, String eventName, Map<String, String> params) {
        // The Application gets a page object built directly rather than cached, from its package
        // name and its name-plus-hash page key, so app events do not depend on the current page.
        String pid = page.getPackageName();
        String pageId = AESInternal.getPageKey(page);
        AESPageObject pageObject = new AESPageObject(pid, pageId);
        sAes.sendEvent(pageObject, eventName, EVENT_SYS, params);
    }

    // send mtop stat
    public static void sendMtopStat(NetworkStat.MtopStat mtopStat) {
        // Goes through the same payload path as events, so the current page must be set.
        sAes.sendUt(currentPageObject, mtopStat.getParams());
    }

    public static Map<String, String> getConfig() {
        // Returns the live map, so changes made by the caller reach every later payload.
        return sAes.sConfig;
    }

    public static String getConfig(String key) {
        return sAes.sConfig.get(key);
    }

    public static void setConfig(Map<String, String> config) {
        // Entries are merged, so keys not in the argument keep their earlier values.
        sAes.sConfig.putAll(config);
    }

    public static void setConfig(String key, String value) {
        sAes.sConfig.put(key, value);
    }

    public static String getCurrentPageName() {
        if (currentPageObject != null)
            return currentPageObject.pageId;

        return null;
    }

    public static void init(Application application, Map<String, String> config) {
        // Auto-log is not registered here; registerAutoLog has to be called separately.
        registerAutoPv(application);
        setConfig(config);
    }

    public static void registerAutoPv(Application application) {
        sAes.registerAutoPv(application);
    }

    public static void registerAutoLog(Application application) {
        sAes.registerAutoLog(application);
    }

    public static void registerAutoLog(Application application, boolean assist) {
        sAes.registerAutoLog(application, assist);
    }

    public static void setVisualizedEnabled(boolean isVisualizedEnabled) {
        // Also sets the heat-map flag to the same value, overriding an earlier setHeatMapEnabled.
        sAes.setVisualizedEnabled(isVisualizedEnabled);
    }

    public static boolean isVisualizedAutoTrackEnabled() {
        return sAes.isVisualizedAutoTrackEnabled();
    }

    public static void setHeatMapEnabled(boolean enable) {
        sAes.setHeatMapEnabled(enable);
    }

    public static boolean isHeatMapEnabled() {
        return sAes.isHeatMapEnabled();
    }

    public static boolean isAutoLog() {
        return sAes.isAutoLog();
    }

    public static boolean isAutoLogAssist() {
        return sAes.isAutoLogAssist();
    }

    public static Application getApplication() {
        return sAes.getApp();
    }

    public static void startAutoLogView(Context context) {
        //启动activity绑定
        try {
            Intent intent = new Intent(context, AemAutoLogEnableActivity.class);
            // NEW_TASK lets the activity start from a non-Activity context such as the
            // Application; any failure is printed and ignored.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void setHeatDetailEnabled(boolean enable) {
        sAes.setHeatDetailEnabled(enable);
    }

    public static boolean isHeatDetailEnabled() {
        return sAes.isHeatDetailEnabled();
    }
}

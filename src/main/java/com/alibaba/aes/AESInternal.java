/*
 * Singleton that turns page and event calls into payloads for UTHelper.aesSend, and holds the
 * SDK-wide flags, default settings and shared config map. Each send method builds a small property
 * map with a type key and hands it to sendUt. sendUt stamps a time, merges page properties from an
 * IUTPageTrack page, flattens the map into a form-encoded msg, wraps it with common device and
 * config parameters, and encodes it again into the gokey field. Registration keeps the first
 * Application passed, initialises device Variables once and registers lifecycle callbacks at most
 * once. Page flags live on AESPageObject entries that AESPageCache creates from the defaults here.
 */
package com.alibaba.aes;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.aes.autolog.AppStateManager;
import com.alibaba.aes.autolog.WindVaneExtend;
import com.alibaba.aes.autolog.fragment.FragmentTrackHelper;
import com.alibaba.aes.autolog.fragment.FragmentViewScreenCallbacks;
import com.alibaba.aes.device.Variables;
import com.alibaba.aes.log.AESLog;
import com.alibaba.fastjson.JSON;
import com.ut.mini.IUTPageTrack;

import java.lang.ref.Reference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class AESInternal {

    private static final String TAG = "AESInternal";
    // auto track pv, default value.
    /* package */ boolean autoPV = true;
    /* package */ boolean autoLeave = true;

    /* package */  Map<String, String> sConfig = new HashMap<String, String>();
    /**
     * Global auto-log switch, set by registerAutoLog and enableAutoLog and cleared by
     * clearAutoLog.
     */
    private boolean autoLog = false;
    // 无侵入圈选，记录是否开启
    private boolean mVisualizedEnabled;
    // 无侵入全埋点，是否开启热力图
    private boolean heatMapEnabled;
    /**
     * Assist-mode flag, rewritten on each registerAutoLog call from its boolean argument.
     */
    private boolean autoLogAssist;
    /* package */ Application app;
    private AESLifeCycleCallback aesLifeCycleCallback = null;
    /**
     * Guards registration of AppStateManager and the fragment callbacks; deInit does not reset it.
     */
    private boolean autoLogRegistered = false;
    private boolean heatDetailEnabled;

    private AESInternal() {
        // Runs once, when instance() is first called and the holder class creates the singleton.
        WindVaneExtend.registerWindvane();
    }

    public static AESInternal instance() {
        return SingletonHolder.INSTANCE;
    }

    private static String encode(String value) {
        // Null and empty values both become an empty string, so absent values show up as "key=" in
        // the flattened output.
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        return URLEncoder.encode(value);
    }

    /**
     * enumerate each element in the map. use encode() on the values if encode is true.<br>
     * like "key1=value1&key2=value2"
     */
    private static String convertMapToString(Map<String, String> data, boolean encode) {
        StringBuilder sb = new StringBuilder();

        // Keys are never encoded, and the order follows HashMap iteration, so it is not fixed; for
        // example, {a=1, b=x y} with encode true gives "a=1&b=x+y" or "b=x+y&a=1".
        for (Map.Entry<String, String> item : data.entrySet()) {
            if (sb.length() != 0) {
                sb.append("&");
            }

            String value = item.getValue();
            if (encode) {
                value = encode(value);
            }
            sb.append(item.getKey()).append("=").append(value);
        }

        return sb.toString();
    }

    static String getPageKey(Object object) {
        // Name plus hash code; for example, "MainActivity" with hash 12345 gives
        // "MainActivity12345", so instances with different hash codes get separate keys.
        return getPageName(object) + object.hashCode();
    }

    public static String getPageName(Object object) {
        if (object instanceof String)
            return (String) object;

        String pageName = null;
        // An IUTPageTrack page may supply its own name; a null or empty name falls back to the
        // simple class name.
        if (object instanceof IUTPageTrack) {
            pageName = ((IUTPageTrack) object).getPageName();
        }

        if (TextUtils.isEmpty(pageName))
            pageName = object.getClass().getSimpleName();

        return pageName;
    }

    void enableAutoPV(Object page) {
        // getOrCreatePageObject returns null only for a null page, so this check makes a null
        // argument a no-op.
        AESPageObject pageObject = AESPageCache.instance().getOrCreatePageObject(page);
        if (pageObject != null)
            pageObject.isAutoPV = true;
    }

    void clearAutoPV(Object page) {
        AESPageObject pageObject = AESPageCache.instance().getOrCreatePageObject(page);
        if (pageObject != null)
            pageObject.isAutoPV = false;
    }

    void enableAutoLeave(Object page) {
        AESPageObject pageObject = AESPageCache.instance().getOrCreatePageObject(page);
        if (pageObject != null)
            pageObject.isAutoLeave = true;
    }

    void clearAutoLeave(Object page) {
        AESPageObject pageObject = AESPageCache.instance().getOrCreatePageObject(page);
        if (pageObject != null)
            pageObject.isAutoLeave = false;
    }

    void sendEvent(AESPageObject page, String feature, String eventName, Map<String, String> params) {
        if (page == null) {
            AESLog.e(TAG, "page is null, please call switch before sendEvent");
            return;
        }

        // p1 carries the feature and p4 the event type; caller params are added last and can
        // overwrite p1, p4 or type.
        Map<String, String> map = new HashMap<String, String>();
        map.put("p1", feature);
        map.put("p4", eventName);
        map.put("type", "event");
        if (params != null)
            map.putAll(params);

        sendUt(page, map);
    }

    void sendLeave(AESPageObject page, AESPageObject last) {
        // p2 holds the referrer from getReferencePage, the same value a pv for this page carries.
        Map<String, String> sendmap = new HashMap<String, String>();
        sendmap.put("type", "leave");
        sendmap.put("p1", "false");
        sendmap.put("p2", getReferencePage(page, last));
        sendUt(page, sendmap);
    }

    void sendPv(AESPageObject currentPage, AESPageObject lastPage) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "pv");
        map.put("p1", "false");

        map.put("p2", getReferencePage(currentPage, lastPage));

        sendUt(currentPage, map);
    }

    private String getReferencePage(AESPageObject thispage, AESPageObject lastpage) {
        String referpage = "";
        Reference pageRef = thispage.pageRef;
        // The page's own referrer wins when the page is still reachable and implements
        // IUTPageTrack. For example, with no referrer from the page and a previous page "Home12",
        // the result is "Home12"; with no previous page it is empty.
        if (pageRef != null && pageRef.get() != null) {
            Object pageObject = thispage.pageRef.get();
            if (pageObject instanceof IUTPageTrack) {
                referpage = ((IUTPageTrack) pageObject).getReferPage();
            }
        }

        if (TextUtils.isEmpty(referpage)) {
            if (lastpage != null) {
                referpage = lastpage.pageId;
            } else {
                referpage = "";
            }
        }

        return referpage;
    }

    /**
     * 上报自动埋点事件
     */
    void sendAutoLogEvent(AESPageObject page, String feature, String text, String xpath, Map<String, String> params) {
        if (page == null) {
            AESLog.e(TAG, "page is null, please call switch before sendEvent");
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        // Unlike sendEvent, the feature, text and xpath keep their own keys and logtype is always
        // CLK; params can overwrite any of them.
        map.put("type", "autolog");
        map.put("feature", feature);
        map.put("text", text);
        map.put("xpath", xpath);
        map.put("logtype", AES.EVENT_CLK);
        if (null != params) {
            map.putAll(params);
        }
        sendUt(page, map);
    }

    /**
     * send logs, no matter what type
     */
    void sendUt(AESPageObject page, Map<String, String> properties) {
        if (page == null || properties == null) {
            AESLog.e(TAG, "pageObject or params is null!");
            return;
        }
        // The caller's map is modified in place: ts and any page properties are written into it.
        properties.put("ts", String.valueOf(System.currentTimeMillis()));

        if (page.pageRef != null && page.pageRef.get() != null) {
            Object object = page.pageRef.get();
            if (object instanceof IUTPageTrack) {
                try {
                    // Page properties are merged after ts and the event keys, so they overwrite
                    // any with the same name; an exception from the page is printed and the event
                    // is still sent.
                    Map<String, String> pproperty = ((IUTPageTrack) object).getPageProperties();
                    if (pproperty != null)
                        properties.putAll(pproperty);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // msg is built here, after the page properties are merged, so they reach the sent payload.
        String msg = convertMapToString(properties, true);

        // Common params, msg and pv_id are flattened with encoding again, and the result is
        // encoded a third time for gokey; for example, a space in a property becomes "+" in msg,
        // "%2B" in the arg string and "%252B" in gokey.
        Map<String, String> arg = new HashMap<String, String>(getCommonParams());
        arg.put("msg", msg);
        arg.put("pv_id", encode(page.pvId));

        Map<String, String> transdata = new HashMap<String, String>();
        // gmkey is the same fixed value for every event type.
        transdata.put("gmkey", "EXP");
        transdata.put("gokey", encode(convertMapToString(arg, true)));

        if (AES.DEBUG) {
            try {
                AESLog.d(TAG, "aem send:" + page.pageId + "," + JSON.toJSON(properties));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sent under the page id, which is the name-plus-hash key for cached pages.
        UTHelper.aesSend(page.pageId, transdata);
    }

    private Map<String, String> getCommonParams() {
        Map<String, String> param = new HashMap<String, String>();
        // Config goes in first, so the fixed keys below replace config entries of the same name;
        // sdk_version is encoded here and again during flattening.
        param.putAll(AES.getConfig());
        param.put("sdk_version", encode(AES.VERSION));
        param.put("is_top", "true");
        param.put("visible", "true");
        param.put("platform", Variables.getInstance().getOS());
        param.put("sr", Variables.getInstance().getSR());
        param.put("dpi", Variables.getInstance().getDPI());
        param.put("language", Variables.getInstance().getLanguage());
        param.put("timezone_offset", Variables.getInstance().getTimeZoneOffset());
        return param;
    }

    public void registerAutoPv(Application application) {
        // Only the first Application is kept and a later one is ignored with a warning; after
        // deInit clears app, a new one can be stored.
        if (null != app) {
            AESLog.w(TAG, "app has initialized");
        } else {
            this.app = application;
        }

        if (!Variables.getInstance().isInit()) {
            Variables.getInstance().init(app);
        }
        // A non-null callback means it is already registered on app, which prevents registering it
        // twice.
        if (aesLifeCycleCallback != null) {
            AESLog.w(TAG, "aesLifeCycleCallback has initialized");
        } else {
            aesLifeCycleCallback = new AESLifeCycleCallback();
            app.registerActivityLifecycleCallbacks(aesLifeCycleCallback);
        }
    }

    public void registerAutoLog(Application application) {
        registerAutoLog(application, false);
    }

    /**
     * AppStateManager and a FragmentViewScreenCallbacks are registered only on the first call;
     * later calls only update the flags.
     */
    public void registerAutoLog(Application application, boolean nativeDialog) {
        // Set on every call, even if clearAutoLog ran before.
        autoLog = true;
        if (null != app) {
            AESLog.w(TAG, "app has initialized");
        } else {
            this.app = application;
        }

        if (!Variables.getInstance().isInit()) {
            Variables.getInstance().init(app);
        }

        // Taken from the argument on every call, so a later call without assist turns assist mode
        // off.
        if (nativeDialog) {
            setAutoLogAssist(true);
        } else {
            setAutoLogAssist(false);
        }

        //添加自动埋点全局监控器
        if (!autoLogRegistered) {
            autoLogRegistered = true;
            app.registerActivityLifecycleCallbacks(AppStateManager.getInstance());
            FragmentTrackHelper.addFragmentCallbacks(new FragmentViewScreenCallbacks());
        }
    }

    /**
     * aesLifeCycleCallback is reset and AppStateManager stays registered. A registerAutoPv
     * after this stores the new app and registers the callback again.
     */
    public void deInit() {
        if (null != app) {
            if (null != aesLifeCycleCallback) {
                app.unregisterActivityLifecycleCallbacks(aesLifeCycleCallback);
                aesLifeCycleCallback = null;
            }
            app = null;
        }
    }

    public Application getApp() {
        return app;
    }

    public void setApp(Application app) {
        this.app = app;
    }

    public boolean isAutoLog() {
        return autoLog;
    }

    public void enableAutoLog() {
        autoLog = true;
    }

    public void clearAutoLog() {
        autoLog = false;
    }

    public boolean isAutoLogAssist() {
        return autoLogAssist;
    }

    public void setAutoLogAssist(boolean autoLogAssist) {
        this.autoLogAssist = autoLogAssist;
    }

    public boolean isVisualizedAutoTrackEnabled() {
        return mVisualizedEnabled;
    }

    public void setVisualizedEnabled(boolean visualizedEnabled) {
        // Enabling visual selection also switches the heat map on, and disabling it turns the heat
        // map off, overriding setHeatMapEnabled.
        this.mVisualizedEnabled = visualizedEnabled;
        setHeatMapEnabled(mVisualizedEnabled);
    }

    public boolean isHeatMapEnabled() {
        return heatMapEnabled;
    }

    public void setHeatMapEnabled(boolean heatMapEnabled) {
        this.heatMapEnabled = heatMapEnabled;
    }

    private static class SingletonHolder {
        /**
         * Created lazily by class initialisation on first access through instance(), which the JVM
         * performs once even under concurrent access.
         */
        private static final AESInternal INSTANCE = new AESInternal();
    }

    public boolean isHeatDetailEnabled() {
        return heatDetailEnabled;
    }

    public void setHeatDetailEnabled(boolean heatDetailEnabled) {
        this.heatDetailEnabled = heatDetailEnabled;
    }
}

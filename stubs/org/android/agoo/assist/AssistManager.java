// Stand-in for the Agoo vendor-channel assist (org.android.agoo.assist, ships with ACCS, not served
// on Maven). init picks the vendor channel by the device maker (android.os.Build) and calls the
// matching AssistCallback method with the credentials the app declares in its manifest meta-data
// (names below); on other devices it calls nothing. reportToken keeps the vendor token in-process
// (memory and the app's preferences) in place of sending it to the Agoo server;
// retryLastTokenReport reports the last kept token again.
package org.android.agoo.assist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

public final class AssistManager {
    public static final String META_XIAOMI_APP_ID = "com.xiaomi.push.app_id";
    public static final String META_XIAOMI_APP_KEY = "com.xiaomi.push.app_key";
    public static final String META_HUAWEI_APP_ID = "com.huawei.hms.client.appid";
    public static final String META_OPPO_APP_KEY = "com.oppo.push.app_key";
    public static final String META_OPPO_APP_SECRET = "com.oppo.push.app_secret";
    public static final String META_MEIZU_APP_ID = "com.meizu.push.app_id";
    public static final String META_MEIZU_APP_KEY = "com.meizu.push.app_key";

    private static final String PREFS = "agoo_assist_standin";
    private static final String KEY_TOKEN = "vendor_token";

    private static volatile Context appContext;
    private static volatile String lastToken;

    private AssistManager() {
    }

    public static void init(Context context, AssistCallback callback) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (maker.contains("xiaomi") || maker.contains("redmi")) {
            callback.onRegisterXiaomi(context, meta(context, META_XIAOMI_APP_ID), meta(context, META_XIAOMI_APP_KEY));
        } else if (maker.contains("honor")) {
            callback.onRegisterHonor(context);
        } else if (maker.contains("huawei")) {
            callback.onRegisterHuawei(context, meta(context, META_HUAWEI_APP_ID));
        } else if (maker.contains("oppo") || maker.contains("oneplus") || maker.contains("realme")) {
            callback.onRegisterOppo(context, meta(context, META_OPPO_APP_KEY), meta(context, META_OPPO_APP_SECRET));
        } else if (maker.contains("vivo") || maker.contains("iqoo")) {
            callback.onRegisterVivo(context);
        } else if (maker.contains("meizu")) {
            callback.onRegisterFlyme(context, meta(context, META_MEIZU_APP_ID), meta(context, META_MEIZU_APP_KEY));
        }
    }

    public static void reportToken(String token) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("empty vendor token");
        }
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("AssistManager.init was not called");
        }
        lastToken = token;
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    public static void retryLastTokenReport() {
        String token = lastToken;
        if (token == null && appContext != null) {
            token = prefs(appContext).getString(KEY_TOKEN, null);
        }
        if (token != null) {
            reportToken(token);
        }
    }

    /** The vendor token last reported, or null. */
    public static String getReportedToken() {
        return lastToken;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String meta(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData != null ? metaData.get(key) : null;
            return value != null ? value.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

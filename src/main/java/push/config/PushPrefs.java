/*
 * Persists push registration values in one SharedPreferences file named by a fixed string. Per-app
 * values use keys made of appId plus a suffix, and an empty appId falls back to the stored app id,
 * so setAppId has to run first for those keys to carry it. Reads return "" when a key is missing.
 */
package push.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public abstract class PushPrefs {
    public static void setAppId(Context context, String appId) {
        putString2(context, "com.meizu.flyme.push", "app_id", appId);
    }

    public static String getAppId(Context context) {
        return getString2(context, "com.meizu.flyme.push", "app_id");
    }

    public static void setPushId(Context context, String appId2, String pushId) {
        String appId = appId2;
        // Example: appId "123" writes the key "123.push_id"; with an empty appId and no stored app
        // id, the key becomes ".push_id".
        if (TextUtils.isEmpty(appId2)) {
            appId = getAppId(context);
        }
        putString2(context, "com.meizu.flyme.push", appId + ".push_id", pushId);
    }

    public static void setPushIdExpireTime(Context context, String appId2, int second) {
        String appId = appId2;
        if (TextUtils.isEmpty(appId2)) {
            appId = getAppId(context);
        }
        putInt2(context, "com.meizu.flyme.push", appId + ".push_id_expire_time", second);
    }

    public static String getEncryptionPublicKey(Context context) {
        return getString2(context, "com.meizu.flyme.push", "encryption_public_key");
    }

    public static void setEncryptionPublicKey(Context context, String encryptionPublicKey) {
        putString2(context, "com.meizu.flyme.push", "encryption_public_key", encryptionPublicKey);
    }

    public static void putString2(Context context, String spName, String spKey, String spValue) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting a failure.
        getPrefs(context, spName).edit().putString(spKey, spValue).apply();
    }

    public static String getString2(Context context, String spName, String spKey) {
        return getPrefs(context, spName).getString(spKey, "");
    }

    public static void putInt2(Context context, String spName, String spKey, int spValue) {
        getPrefs(context, spName).edit().putInt(spKey, spValue).apply();
    }

    private static SharedPreferences getPrefs(Context context, String name) {
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences(name, 0);
    }
}

// Stand-in for OPPO/HeyTap push (not served on Maven). isSupportPush says whether the device is an
// OPPO/OnePlus/realme one; register answers onRegister(0, id) with a register id made on the device
// (random, kept in the app's preferences). No HeyTap push service or server here.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Locale;
import java.util.UUID;

public final class HeytapPushManager {
    private static volatile boolean initialized;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
        initialized = true;
    }

    public static boolean isSupportPush(Context context) {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return maker.contains("oppo") || maker.contains("oneplus") || maker.contains("realme");
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        String packageName = context.getPackageName();
        if (!initialized) {
            callback.onError(-1, "HeytapPushManager.init was not called", packageName, null);
            return;
        }
        String registerId;
        synchronized (HeytapPushManager.class) {
            SharedPreferences prefs = context.getSharedPreferences("heytap_push_standin", Context.MODE_PRIVATE);
            registerId = prefs.getString("register_id", null);
            if (registerId == null) {
                registerId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("register_id", registerId).apply();
            }
        }
        callback.onRegister(0, registerId, packageName, null);
    }
}

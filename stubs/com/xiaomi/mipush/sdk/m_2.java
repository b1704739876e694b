// Stand-in for Xiaomi MiPush (not served on Maven), under the shrunk name the code imports
// (com.xiaomi.mipush.sdk.m_2 = the push client; I = register). Registering makes a registration id
// on the device and keeps it in the app's preferences; there is no MiPush service or server here,
// and the app has no receiver for the id.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class m_2 {
    private m_2() {
    }

    public static void I(Context context, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("missing MiPush app id or key");
        }
        synchronized (m_2.class) {
            SharedPreferences prefs = context.getSharedPreferences("mipush_standin", Context.MODE_PRIVATE);
            if (prefs.getString("reg_id", null) == null) {
                prefs.edit().putString("reg_id", UUID.randomUUID().toString().replace("-", "")).apply();
            }
        }
    }
}

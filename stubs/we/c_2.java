// Stand-in for Meizu (Flyme) push (not served on Maven), under the shrunk name the code imports:
// we.c_2 = the push manager; c(context, appId, appKey) = register. Registering makes a push id on
// the device and keeps it in the app's preferences; no Flyme push service or server here.
package we;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class c_2 {
    private c_2() {
    }

    public static void c(Context context, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("missing Flyme push app id or key");
        }
        synchronized (c_2.class) {
            SharedPreferences prefs = context.getSharedPreferences("flyme_push_standin", Context.MODE_PRIVATE);
            if (prefs.getString("push_id", null) == null) {
                prefs.edit().putString("push_id", UUID.randomUUID().toString().replace("-", "")).apply();
            }
        }
    }
}

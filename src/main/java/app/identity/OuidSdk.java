/*
 * Gates reads of an identifier behind shared SdkState. init must run first: it records whether
 * AccessMode's holder supports the application context. After that, isEnabled reports that flag
 * and getOuid fetches "OUID" through the same holder. Either call before init throws a
 * RuntimeException.
 */
package app.identity;

import android.content.Context;

import app.ouid.AccessMode;
import app.ouid.SdkState;

public abstract class OuidSdk {
    public static boolean isEnabled() {
        if (!SdkState.initialized) {
            throw new RuntimeException("SDK Need Init First!");
        }
        if (SdkState.enabled) {
            return true;
        }
        return false;
    }

    public static String getOuid(Context context) {
        if (!SdkState.initialized) {
            throw new RuntimeException("SDK Need Init First!");
        }
        // The enabled flag is not checked here, so this read runs even when init found the holder
        // unsupported.
        return AccessMode.Holder.INSTANCE.getValue(context.getApplicationContext(), "OUID");
    }

    public static void init(Context context) {
        Context appCtx = context.getApplicationContext();
        boolean canRead = AccessMode.Holder.INSTANCE.isSupported(appCtx);
        SdkState.enabled = canRead;
        SdkState.initialized = true;
    }
}

// Stand-in for the handset maker's open-ID service (OUID, read through the vendor's system service; no SDK
// on Maven). A device service is not rebuilt: this host has no such service, so isSupported() says no
// and getValue() gives an empty id. Only the members app/identity/OuidSdk.java calls.
package app.ouid;

import android.content.Context;

public final class AccessMode {
    public static final class Holder {
        public static final AccessMode INSTANCE = new AccessMode();
    }

    public boolean isSupported(Context context) {
        return false;
    }

    public String getValue(Context context, String key) {
        return "";
    }
}

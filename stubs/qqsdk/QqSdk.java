// Stand-in for the QQ Open SDK (Tencent, not served on Maven), under the renamed package the code
// imports (qqsdk). The QQ app and Tencent's share service are not rebuilt: a share is answered at
// once with onErrorDetail (code -6, not available), and no share result ever comes back, so
// handleResult handles nothing.
package qqsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class QqSdk {
    public static final int ERROR_NOT_AVAILABLE = -6;

    private final String appId;
    private final Context context;
    private final String fileProviderAuthority;

    private QqSdk(String appId, Context context, String fileProviderAuthority) {
        this.appId = appId;
        this.context = context;
        this.fileProviderAuthority = fileProviderAuthority;
    }

    /** A client for the app id, or null without one. */
    public static QqSdk create(String appId, Context context, String fileProviderAuthority) {
        if (appId == null || appId.isEmpty() || context == null) {
            return null;
        }
        return new QqSdk(appId, context, fileProviderAuthority);
    }

    public static boolean handleResult(int requestCode, int resultCode, Intent data, QqListener listener) {
        return false;
    }

    public void shareToQq(Activity activity, Bundle params, QqListener listener) {
        notAvailable(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, QqListener listener) {
        notAvailable(listener);
    }

    private static void notAvailable(QqListener listener) {
        if (listener != null) {
            listener.onErrorDetail(new QqError(ERROR_NOT_AVAILABLE, "QQ share is not available", null));
        }
    }
}

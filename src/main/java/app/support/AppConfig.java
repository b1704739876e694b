/*
 * Wraps BaseAppConfig in a final class whose only constructor passes every argument, in the same
 * order, unchanged to the base constructor.
 */
package app.support;

import android.content.Context;

import app.base.BaseAppConfig;

public final class AppConfig extends BaseAppConfig {

    public AppConfig(Context context, String packageName, String appKey, String appSecret,
            String appVersion, boolean debugMode, String uid, String userKey, String userSecret,
            boolean isUIApp) {
        super(context, packageName, appKey, appSecret, appVersion, debugMode, uid, userKey,
                userSecret, isUIApp);
    }
}

// Stand-in for the analytics SDK's base configuration (not served on Maven): holds the ten values
// app/support/AppConfig.java passes through.
package app.base;

import android.content.Context;

public class BaseAppConfig {
    public final Context context;
    public final String packageName;
    public final String appKey;
    public final String appSecret;
    public final String appVersion;
    public final boolean debugMode;
    public final String uid;
    public final String userKey;
    public final String userSecret;
    public final boolean isUIApp;

    public BaseAppConfig(Context context, String packageName, String appKey, String appSecret,
            String appVersion, boolean debugMode, String uid, String userKey, String userSecret,
            boolean isUIApp) {
        this.context = context;
        this.packageName = packageName;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.appVersion = appVersion;
        this.debugMode = debugMode;
        this.uid = uid;
        this.userKey = userKey;
        this.userSecret = userSecret;
        this.isUIApp = isUIApp;
    }
}

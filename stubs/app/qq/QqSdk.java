// Stand-in for the QQ Open SDK's privacy switch (Tencent, not served on Maven), under the renamed
// name the code imports (app.qq.QqSdk): whether the user agreed that the QQ SDK may read device
// data. Kept as given.
package app.qq;

public final class QqSdk {
    private static volatile boolean privacyAuthorized;

    private QqSdk() {
    }

    public static void setPrivacyAuthorized(boolean authorized) {
        privacyAuthorized = authorized;
    }

    public static boolean isPrivacyAuthorized() {
        return privacyAuthorized;
    }
}

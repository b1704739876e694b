// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the app context and
// environment the SDK runs with. Only the members the repo's copies of networksdk internals
// (anet/*, talravan/ProbeReporter) use.
package anet.channel;

import android.content.Context;

public final class GlobalAppRuntimeInfo {
    private static volatile Context context;
    private static volatile int env;

    private GlobalAppRuntimeInfo() {
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static int getEnv() {
        return env;
    }
}

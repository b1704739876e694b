// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): app
// foreground/background listeners (nothing here fires them). Only the members the repo's copies of
// networksdk internals (anet/*, talravan/ProbeReporter) use.
package anet.channel.util;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLifecycle {
    public interface AppLifecycleListener {
        void forground();

        void background();
    }

    private static final CopyOnWriteArrayList<AppLifecycleListener> LISTENERS = new CopyOnWriteArrayList<>();

    private AppLifecycle() {
    }

    public static void registerLifecycleListener(AppLifecycleListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void unregisterLifecycleListener(AppLifecycleListener listener) {
        LISTENERS.remove(listener);
    }
}

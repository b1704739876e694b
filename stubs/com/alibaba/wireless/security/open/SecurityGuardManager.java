// Stand-in for SecurityGuard (Alibaba wireless security, not served on Maven). The security
// components (request signing, flow control) and their native plug-ins are not rebuilt: this
// stand-in answers the refusing way - getInitializer() gives null and getInterface() gives null for
// every component, so the app runs without them as it does when the SDK is unavailable. Only test code
// may give it components to hand out (provide), as a device with the SDK would.
package com.alibaba.wireless.security.open;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecurityGuardManager {
    /** The SDK's start-up step (initialize gives a result code). */
    public interface Initializer {
        int initialize(Context context);
    }

    private static SecurityGuardManager instance;
    private static final Map<Class<?>, Object> provided = new ConcurrentHashMap<>();

    private SecurityGuardManager() {
    }

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityGuardManager();
        }
        return instance;
    }

    public static Initializer getInitializer() {
        return null;
    }

    /** For test code only: the component getInterface hands out for its interface. */
    public static <T> void provide(Class<T> component, T implementation) {
        provided.put(component, implementation);
    }

    public <T> T getInterface(Class<T> component) {
        return component.cast(provided.get(component));
    }
}

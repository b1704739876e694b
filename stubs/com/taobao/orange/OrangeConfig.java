// Stand-in for Orange remote config (Alibaba, not served on Maven), working in-process: it holds
// config values per namespace in memory; the app (or a test) sets them with setConfig/setConfigs
// and reads them with getConfig/getConfigs, and every change is told to the listeners registered
// for that namespace. There is no config server: forceCheckUpdate fetches nothing.
package com.taobao.orange;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OrangeConfig {
    private static final OrangeConfig INSTANCE = new OrangeConfig();

    private final Map<String, Map<String, String>> values = new HashMap<>();
    private final Map<String, List<OConfigListener>> listeners = new HashMap<>();
    private final List<OCandidate> candidates = new CopyOnWriteArrayList<>();
    private volatile Context context;
    private volatile OConfig config;

    private OrangeConfig() {
    }

    public static OrangeConfig getInstance() {
        return INSTANCE;
    }

    public void init(Context context, OConfig config) {
        this.context = context;
        this.config = config;
    }

    public void addCandidate(OCandidate candidate) {
        candidates.add(candidate);
    }

    /** A copy of the namespace's values, or null when the namespace holds none. */
    public synchronized Map<String, String> getConfigs(String namespace) {
        Map<String, String> configs = values.get(namespace);
        return configs == null ? null : new HashMap<>(configs);
    }

    public synchronized String getConfig(String namespace, String key, String defaultValue) {
        Map<String, String> configs = values.get(namespace);
        String value = configs == null ? null : configs.get(key);
        return value != null ? value : defaultValue;
    }

    public void setConfig(String namespace, String key, String value) {
        setConfigs(namespace, Collections.singletonMap(key, value));
    }

    /** Puts the values into the namespace (a null value removes its key) and tells its listeners. */
    public void setConfigs(String namespace, Map<String, String> changes) {
        Map<String, String> snapshot;
        List<OConfigListener> toTell;
        synchronized (this) {
            Map<String, String> configs = values.get(namespace);
            if (configs == null) {
                configs = new HashMap<>();
                values.put(namespace, configs);
            }
            boolean changed = false;
            for (Map.Entry<String, String> change : changes.entrySet()) {
                String old = change.getValue() == null ? configs.remove(change.getKey())
                        : configs.put(change.getKey(), change.getValue());
                changed |= old == null ? change.getValue() != null : !old.equals(change.getValue());
            }
            if (!changed) {
                return;
            }
            snapshot = Collections.unmodifiableMap(new HashMap<>(configs));
            List<OConfigListener> registered = listeners.get(namespace);
            toTell = registered == null ? Collections.<OConfigListener>emptyList() : new ArrayList<>(registered);
        }
        for (OConfigListener listener : toTell) {
            listener.onConfigUpdate(namespace, snapshot);
        }
    }

    /** With notifyCurrent, a namespace that already holds values is told to the listener at once. */
    public void registerListener(String[] namespaces, OConfigListener listener, boolean notifyCurrent) {
        List<String> current = new ArrayList<>();
        synchronized (this) {
            for (String namespace : namespaces) {
                List<OConfigListener> registered = listeners.get(namespace);
                if (registered == null) {
                    registered = new ArrayList<>();
                    listeners.put(namespace, registered);
                }
                if (!registered.contains(listener)) {
                    registered.add(listener);
                }
                if (notifyCurrent && values.containsKey(namespace)) {
                    current.add(namespace);
                }
            }
        }
        for (String namespace : current) {
            Map<String, String> snapshot = getConfigs(namespace);
            listener.onConfigUpdate(namespace, Collections.unmodifiableMap(snapshot));
        }
    }

    public synchronized void unregisterListener(String[] namespaces, OConfigListener listener) {
        for (String namespace : namespaces) {
            List<OConfigListener> registered = listeners.get(namespace);
            if (registered != null) {
                registered.remove(listener);
            }
        }
    }

    public void forceCheckUpdate() {
        // no config server to ask; values change only through setConfig/setConfigs
    }
}

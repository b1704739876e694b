/*
 * Wraps one ConcurrentHashMap; the static accessor returns that same map instance for the given
 * store.
 */
package core;

import java.util.concurrent.ConcurrentHashMap;

final class AttributeStore {

    private final ConcurrentHashMap map = new ConcurrentHashMap();

    public AttributeStore() {
    }

    public static final ConcurrentHashMap getMap(AttributeStore store) {
        return store.map;
    }
}

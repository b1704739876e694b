// Stand-in for the AES autolog SDK's weak set (com.alibaba.aes.autolog.util.WeakSet; the SDK is not
// served on Maven): a set that holds its elements weakly, compared by equals/hashCode.
package com.alibaba.aes.autolog.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakSet<T> extends AbstractSet<T> {
    private final Set<T> items = Collections.newSetFromMap(new WeakHashMap<T, Boolean>());

    @Override
    public boolean add(T item) {
        return items.add(item);
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}

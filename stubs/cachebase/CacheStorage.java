// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// base of the SQLite key-value cache of one cache folder: the storage operations its subclass
// provides.
package cachebase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;

public abstract class CacheStorage {
    /** Settings of a cache (size limit in bytes; 0 = none). */
    public static class Options {
        public long maxSize;
    }

    protected final String cacheDir;
    protected Options options = new Options();

    protected CacheStorage(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void applyOptions(Options options) {
        if (options != null) {
            this.options = options;
        }
    }

    protected abstract boolean supportsConcurrency();

    public abstract CacheItem createEntry(String key, Object value, int type);

    protected abstract boolean isStorable(CacheItem item);

    public abstract boolean write(CacheItem item);

    protected abstract InputStream openInputStream(CacheItem item);

    protected abstract OutputStream openOutputStream(CacheItem item);

    protected abstract String getEntryName(CacheItem item);

    public abstract InputStream wrapInputStream(CacheItem item, InputStream src);

    public abstract OutputStream wrapOutputStream(CacheItem item, OutputStream src);

    protected abstract void onEntryRemoved(CacheItem item);

    public abstract Lock getReadLock(CacheItem item);

    public abstract Lock getWriteLock(CacheItem item);

    public abstract int getVersion();

    public abstract CacheItem get(String key);

    public abstract boolean remove(String key);

    public abstract boolean clear();
}

// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// base of a file cache of one module: the storage operations its subclasses provide, and the
// callback told of storage events.
package cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;

public abstract class CacheStorage {
    /** Told of storage events (an event code). */
    public interface Callback {
        void onEvent(int event);
    }

    protected final String moduleName;
    protected Callback callback;

    protected CacheStorage(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract int getVersion();

    protected abstract boolean isCacheDirExist();

    public abstract CacheItem queryEntry(String key);

    public abstract CacheItem createEntry(String key, Object value, int encrypt);

    public abstract boolean putEntry(CacheItem entry);

    protected abstract boolean isEntryValid(CacheItem entry);

    protected abstract InputStream openInputStream(CacheItem entry);

    protected abstract OutputStream openOutputStream(CacheItem entry) throws IOException;

    protected abstract String getMd5(CacheItem entry);

    protected abstract void refreshMd5(CacheItem entry);

    public abstract InputStream wrapInputStream(CacheItem entry, InputStream stream);

    public abstract OutputStream wrapOutputStream(CacheItem entry, OutputStream stream);

    public abstract Lock readLock(CacheItem entry);

    public abstract Lock writeLock(CacheItem entry);

    public abstract boolean removeEntry(String key);

    public abstract boolean clear();
}

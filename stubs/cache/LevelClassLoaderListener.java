// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// base of a two-level (key, extend key) file cache of one module.
package cache;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class LevelClassLoaderListener {
    protected final String moduleName;
    protected CacheStorage.Callback callback;

    protected LevelClassLoaderListener(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setCallback(CacheStorage.Callback callback) {
        this.callback = callback;
    }

    public abstract CacheItem queryEntry(String key, String extendKey);

    protected abstract String getMd5(CacheItem entry);

    public abstract InputStream wrapInputStream(CacheItem entry, InputStream stream);

    public abstract OutputStream wrapOutputStream(CacheItem entry, OutputStream stream);

    public abstract boolean removeEntry(String key, String extendKey);
}

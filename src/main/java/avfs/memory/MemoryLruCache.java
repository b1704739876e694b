/*
 * Adapts LruByteCache to the AbstractCache interface for one module, reporting memory hits and
 * misses to the monitor from AVFSAdapterManager under a name that depends on CacheMode. Writes
 * drop any old entry first, store the value, then trim the byte cache back to config.maxSize. trim
 * responds to system memory levels by emptying the cache or halving its limit.
 */
package avfs.memory;

import android.content.ComponentCallbacks2;
import android.text.TextUtils;

import com.taobao.alivfsadapter.AVFSAdapterManager;
import com.taobao.alivfsadapter.AVFSSDKAppMonitor;

import avfs.cache2.AbstractCache;
import avfs.log.CacheLog;

public class MemoryLruCache extends AbstractCache {
    public enum CacheMode {
        STAND_ALONE,
        FILE_MEMORY,
        SQLITE_MEMORY;
    }

    /**
     * Holds all entries; each cache operation here is delegated to it.
     */
    private final LruByteCache byteCache;
    private CacheConfig config;
    public MemoryLruCache.CacheMode mode = MemoryLruCache.CacheMode.STAND_ALONE;

    public MemoryLruCache(String module, MemoryLruCache.CacheMode mode) {
        this(module, CacheConfig.defaultConfig(), mode);
    }

    public MemoryLruCache(String module, CacheConfig config, MemoryLruCache.CacheMode mode) {
        super(module);
        this.config = config;
        byteCache = new LruByteCache(this.config.maxSize, this.config.maxFreeSize);
        // classLoader is the inherited field, passed on so that serialized values are read back
        // with it.
        byteCache.setClassLoader(classLoader);
        this.mode = mode;
    }

    /**
     * The three modes give the plain module name, or the name with a -FileMemoryCache or
     * -SQLiteMemoryCache suffix.
     */
    private String getCacheName() {
        switch (mode) {
            case STAND_ALONE:
                return moduleName;
            case FILE_MEMORY:
                return moduleName + "-FileMemoryCache";
            case SQLITE_MEMORY:
                return moduleName + "-SQLiteMemoryCache";
            default:
                return null;
        }
    }

    @Override
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        // byteCache is null only until the constructor assigns it, so a call before that only sets
        // the field.
        if (byteCache != null) {
            byteCache.setClassLoader(classLoader);
        }
    }

    @Override
    public void trim(int level) {
        // Moderate or higher empties the cache. Background trims the cache to half the
        // configured limit, for example 1048576 to 524288. The configured limit is kept.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            byteCache.trimToSize(0L);
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            if (config != null && config.maxSize > 0L) {
                byteCache.trimToSize(config.maxSize / 2L);
            }
        }
    }

    @Override
    public boolean putWithMode(String key, Object value, int mode) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // A null value means delete, and it counts as success.
        if (value == null) {
            byteCache.releaseBuffer(byteCache.remove(key));
            return true;
        }

        // The old entry is removed and its array pooled before the put, so that array can be
        // reused for the new value.
        if (isCached(key)) {
            byteCache.releaseBuffer(byteCache.remove(key));
        }

        byteCache.put(key, value);

        // Restores the configured limit after a background trim halved it and evicts the oldest
        // entries over it, which can include the new value when that value alone exceeds the
        // limit.
        setMaxSize(config.maxSize);

        // Success depends on whether the key survived the trim.
        return isCached(key);
    }

    @Override
    public boolean remove(String key) {
        if (TextUtils.isEmpty(key)) {
            return true;
        }
        // The byte cache's remove only adjusts sizes, so the array is handed back to the pool
        // here.
        byteCache.releaseBuffer(byteCache.remove(key));
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public Object get(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            // A null from the byte cache counts as a miss; an exception is logged and returns null
            // without reporting a hit or a miss.
            Object value = byteCache.getObject(key);
            if (value != null) {
                reportMemoryHit();
                return value;
            } else {
                reportMemoryMiss();
                return value;
            }
        } catch (Exception e) {
            CacheLog.debug("AVFSMemoryLruCache", "ERROR objectForKey: ", key);
            return null;
        }
    }

    @Override
    public boolean clear() {
        byteCache.clear();
        return true;
    }

    @Override
    public boolean isCached(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return byteCache.contains(key);
    }

    public void reportMemoryMiss() {
        AVFSSDKAppMonitor appMonitor = AVFSAdapterManager.getInstance().getCacheMonitor();
        if (appMonitor != null) {
            appMonitor.hitMemoryCacheForModule(getCacheName(), false);
        }
    }

    public void reportMemoryHit() {
        AVFSSDKAppMonitor appMonitor = AVFSAdapterManager.getInstance().getCacheMonitor();
        if (appMonitor != null) {
            appMonitor.hitMemoryCacheForModule(getCacheName(), true);
        }
    }

    public void setMaxSize(long maxSize) {
        // Zero is accepted here and, through trimToSize, empties the cache while the byte cache's
        // own limit stays unchanged.
        if (maxSize < 0) {
            throw new RuntimeException("maxSize for AVFSMemoryCache cannot be less than zero!");
        }
        config.maxSize = maxSize;
        byteCache.trimToSize(maxSize);
    }
}

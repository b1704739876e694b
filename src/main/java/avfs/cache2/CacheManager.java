/*
 * Process-wide singleton that hands out one ModuleCache per module name and keeps at most five of
 * them in an LruCache. A module evicted from it is rebuilt with a fresh default CacheConfig on the
 * next getModule call. The storage queries answer from a module's config only if it is already
 * cached, and otherwise fall back to defaults. trimAll forwards its mode to every cached module.
 */
package avfs.cache2;

import androidx.collection.LruCache;
import android.text.TextUtils;

import java.util.Map;

import dg.Store;
import avfs.cache.CacheCleanMonitor;

public class CacheManager {
    /**
     * Assigns the static store, so it runs once through getInstance.
     */
    private CacheManager() {
        store = new CacheCleanMonitor();
    }

    /**
     * LruCache's default sizeOf counts each entry as 1, so requesting a sixth module evicts the
     * least recently used one.
     */
    private final LruCache moduleCache = new LruCache(5) {
    };

    private   static Store store;
    private ModuleCache createModule(final String module) {
        if (TextUtils.isEmpty(module)) {
            return null;
        }
        ModuleCache moduleCache = new ModuleCache(module);
        // New modules always start from the defaults: external storage on, internal storage
        // allowed, and both memory sizes at -1.
        CacheConfig c = new CacheConfig();
        moduleCache.setConfig(c);
        return moduleCache;
    }

    public static final int DEFAULT_MODE = 0;


    public static CacheManager getInstance() {
        // Double-checked locking; it relies on the instance field being volatile.
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    public ModuleCache getModule(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        ModuleCache moduleCache;
        // The lock makes the lookup-or-create step atomic, so concurrent callers receive the same
        // ModuleCache.
        synchronized (this.moduleCache) {
            moduleCache = (ModuleCache) this.moduleCache.get(key);
            if (moduleCache == null) {
                moduleCache = createModule(key);
                this.moduleCache.put(key, moduleCache);
            }
        }
        return moduleCache;
    }

    private volatile static CacheManager instance;

    public boolean isInternalStorageForbidden(String module){
        // Looks up the module without creating it; an uncached module yields false.
        ModuleCache moduleCache = (ModuleCache) this.moduleCache.get(module);
        if (moduleCache != null) {
            CacheConfig config = moduleCache.getConfig();
            if (config != null) {
                return  config.forbidInternalStorage;
            }
        }
        return false;
    }


    public Store getStore() {
        return store;
    }

    public boolean isExternalStorage(String module) {
        // An uncached module yields true, matching the CacheConfig default.
        ModuleCache moduleCache = (ModuleCache) this.moduleCache.get(module);
        if (moduleCache != null) {
            CacheConfig config = moduleCache.getConfig();
            if (config != null) {
                return config.externalStorage;
            }
        }
        return true;
    }

    public void trimAll(int mode) {
        // Iterates over a snapshot copy, so puts made during trimming do not affect the loop.
        Map<String, ModuleCache> items = moduleCache.snapshot();
        for (Map.Entry<String, ModuleCache> item : items.entrySet()) {
            item.getValue().trim(mode);
        }
    }
}

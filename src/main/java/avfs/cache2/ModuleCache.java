/*
 * Holds one module's caches, building each tier lazily on first request from the current
 * CacheConfig: a file-stream TieredCache, a data-channel CompositeLevelCache, and an SQLite-backed
 * TieredCache, plus a CacheItemDao. The getters are synchronized, so each tier is built once and
 * then reused. Later config changes do not rebuild tiers that already exist. When a config is set,
 * a getter returns null if the storage root is unusable. Every getter call reapplies classLoader.
 */
package avfs.cache2;

import android.text.TextUtils;

import java.io.File;

import channel.DataChannel;
import channel.StreamChannel;
import bridge.BaseRequestHandler;
import avfs.memory.FileMemoryCache;
import avfs.memory.MemoryLruCache;
import avfs.cache.CacheItemDao;
import kg.CacheFiles;
import kg.CacheLog;

/**
 * 管理模块的缓存
 */
public class ModuleCache {

    private final String moduleName;

    private ObjectCache memoryCache;
    private ObjectCache sqliteCache;
    private ObjectCache fileCache;
    private LevelCache levelFileCache;

    private CacheItemDao database;
    private CacheConfig config;
    private ClassLoader classLoader;

    public ModuleCache(String module) {
        if (TextUtils.isEmpty(module)) {
            throw new IllegalArgumentException("Module Name cannot be null!");
        }
        moduleName = module;
    }

    /**
     * 此模块的数据库
     */
    public synchronized CacheItemDao getDatabase() {
        // Created at most once per module under the instance lock; getTotalSize also triggers it.
        if (database == null) {
            database = new CacheItemDao(moduleName);
        }
        return database;
    }

    /**
     * 此模块的配置信息
     */

    public CacheConfig getConfig() {
        // May be null after setConfig(null); the getters then use the default memory sizes and
        // skip the storage-root check.
        return config;
    }


    /**
     * 分层处理
     * 内存，文件，
     */
    public synchronized ObjectCache getFileCache() {
        if (fileCache == null) {
            // The root check runs only when a config is present.
            if (null != config) {
                File root = CacheFiles.getRootDir(config.externalStorage,
                        config.forbidInternalStorage);
                if (null == root || !root.exists()) {
                    // Nothing is stored on this path, so a later call tries again.
                    return null;
                }
            }

            // A size of 0 gives the TieredCache no front tier, so every read and write goes
            // straight to the StreamChannel.
            if (null != config && config.fileMemMaxSize == 0) {
                CacheLog.log("AVFSCache", moduleName,
                        "getFileCache", "without memory cache");
                fileCache = new TieredCache(moduleName,
                        null, new StreamChannel(moduleName));
            } else {
                ObjectCache memory;
                // Only a positive size sets a cap; -1 or any other negative value uses the default
                // memory config. For example, 2097152 caps the memory tier at 2 MB.
                if (config != null && config.fileMemMaxSize > 0L) {
                    CacheLog.log("AVFSCache", moduleName,
                            "getFileCache", "with memory cache limit size", config.fileMemMaxSize);
                    memory = new MemoryLruCache(moduleName, new avfs.memory.CacheConfig.Builder().setMaxSize(config.fileMemMaxSize).build(), MemoryLruCache.CacheMode.FILE_MEMORY);
                } else {
                    CacheLog.log("AVFSCache", moduleName,
                            "getFileCache", "with memory cache limit size", avfs.memory.CacheConfig.defaultConfig().maxSize);
                    memory = new MemoryLruCache(moduleName, MemoryLruCache.CacheMode.FILE_MEMORY);
                }
                fileCache = new TieredCache(moduleName,
                        memory, new StreamChannel(moduleName));
            }
        }
        // Applied on every call, not only when the tier is built.
        fileCache.setClassLoader(classLoader);
        return fileCache;
    }


    public synchronized LevelCache getLevelFileCache() {
        if (levelFileCache == null) {
            if (null != config) {
                File root = CacheFiles.getRootDir(config.externalStorage,
                        config.forbidInternalStorage);
                // Only a null root is rejected here; unlike the other getters, the directory's
                // existence is not checked.
                if (null == root) {
                    return null;
                }
            }
            if (null != config && config.fileMemMaxSize == 0) {
                CacheLog.log("AVFSCache", moduleName,
                        "getLevelFileCache", "without memory cache");
                if (config != null) {
                    // hasTopMemoryCache becomes the allowSync flag; the DataChannel is always the
                    // second tier.
                    levelFileCache = new CompositeLevelCache(moduleName, config.hasTopMemoryCache,
                            null,
                            new DataChannel(moduleName));
                } else {
                    levelFileCache = new CompositeLevelCache(moduleName,
                            null, new DataChannel(moduleName));
                }
            } else {
                LevelCache memory;
                // The same size rule as the file cache applies, but the memory tier here is a
                // FileMemoryCache.
                if (config != null && config.fileMemMaxSize > 0L) {
                    CacheLog.log("AVFSCache", moduleName,
                            "getFileCache", "with memory cache limit size", config.fileMemMaxSize);
                    memory = new FileMemoryCache(moduleName, new avfs.memory.CacheConfig.Builder().setMaxSize(config.fileMemMaxSize).build(), MemoryLruCache.CacheMode.FILE_MEMORY);
                } else {
                    CacheLog.log("AVFSCache", moduleName,
                            "getFileCache", "with memory cache limit size", avfs.memory.CacheConfig.defaultConfig().maxSize);
                    memory = new FileMemoryCache(moduleName, MemoryLruCache.CacheMode.FILE_MEMORY);
                }
                if (config != null) {
                    levelFileCache = new CompositeLevelCache(moduleName, config.hasTopMemoryCache,
                            memory,
                            new DataChannel(moduleName));
                } else {
                    // Without a config, the three-argument constructor leaves allowSync false.
                    levelFileCache = new CompositeLevelCache(moduleName,
                            memory, new DataChannel(moduleName));
                }
            }
        }
        levelFileCache.setClassLoader(classLoader);
        return levelFileCache;
    }

    public synchronized ObjectCache getSqliteCache() {
        if (sqliteCache == null) {
            if (null != config) {
                File root = CacheFiles.getRootDir(config.externalStorage,
                        config.forbidInternalStorage);
                if (null == root || root.exists() == false) {
                    return null;
                }
            }


            // sqliteMemMaxSize follows the same rule as fileMemMaxSize: 0 means no memory tier, a
            // positive value sets a cap, and any other value uses the default. The back tier is a
            // BaseRequestHandler.
            if (null != config && config.sqliteMemMaxSize == 0) {
                CacheLog.log("AVFSCache", moduleName,
                        "getSQLiteCache", "without memory cache");
                sqliteCache = new TieredCache(moduleName,
                        null, new BaseRequestHandler(moduleName));
            } else {
                ObjectCache memory;
                if (config != null && config.sqliteMemMaxSize > 0L) {
                    memory = new MemoryLruCache(moduleName, new avfs.memory.CacheConfig.Builder().setMaxSize(config.sqliteMemMaxSize).build(), MemoryLruCache.CacheMode.SQLITE_MEMORY);
                } else {
                    memory = new MemoryLruCache(moduleName, MemoryLruCache.CacheMode.SQLITE_MEMORY);
                }
                sqliteCache = new TieredCache(moduleName,
                        memory, new BaseRequestHandler(moduleName));
            }
        }
        sqliteCache.setClassLoader(classLoader);
        return sqliteCache;
    }

    public long getTotalSize() {
        try {
            // Sums sizes through the module's database, creating the DAO if needed; any exception
            // is rethrown unchecked.
            return getDatabase().querySumSize();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 设置配置
     */
    public ModuleCache setConfig(CacheConfig c) {
        // Only replaces the reference; tiers already built keep the settings they were built with.
        // A null config is accepted but not logged.
        config = c;
        if (config == null) {
            return this;
        }
        CacheLog.log("AVFSCache",
                "moduleConfig", moduleName, "expireDate:", c.expireDate,
                "dimission:", c.dismission, "strategy", c.strategy,
                "limitSize:", c.limitSize, "fileMemMaxSize", c.fileMemMaxSize,
                "sqliteMemMaxSize", c.sqliteMemMaxSize);
        return this;
    }

    public void trim(final int mode) {
        // Only tiers already built are trimmed, so trimming never creates a cache.
        if (memoryCache != null) {
            memoryCache.trim(mode);
        }
        if (sqliteCache != null) {
            sqliteCache.trim(mode);
        }
        if (fileCache != null) {
            fileCache.trim(mode);
        }
        if (levelFileCache != null) {
            levelFileCache.trim(mode);
        }
    }

}

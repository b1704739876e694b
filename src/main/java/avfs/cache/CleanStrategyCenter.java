/*
 * Runs size-based eviction for cache modules on a single background thread. postClean queues one
 * message per module name while a matching one is pending. The handler then resolves the module's
 * CacheConfig and compares the module's total size with limitSize. If the total is over, it
 * deletes expired items oldest first through the module's file, level-file or SQLite cache until
 * enough bytes are freed. Cleaning happens only on the handler thread, so passes for different
 * modules run one after another, and failures are logged rather than reaching the caller.
 */
package avfs.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import avfs.cache2.CacheConfig;
import avfs.cache2.CacheManager;
import avfs.cache2.ModuleCache;
import avfsutil.CacheLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CleanStrategyCenter {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile CleanStrategyCenter instance;
    /**
     * getStrategy consults this map before falling back to the module's own config.
     */
    private final ConcurrentHashMap strategyCache = new ConcurrentHashMap();
    private final CleanHandler handler;
    private List pendingList;

    private CleanStrategyCenter() {
        // Priority 10 is Android's background thread priority; the thread is started before
        // getLooper, which blocks until the looper exists.
        HandlerThread handlerThread = new HandlerThread("AVFSMonitorCleanThread", 10);
        handlerThread.start();
        this.handler = new CleanHandler(handlerThread.getLooper());
    }

    /**
     * delta is the excess over the limit. Example: total 120, limit 100 gives delta 20; if
     * cleanItems frees items of 15 and 10 bytes it returns 25, the total becomes 95 and nothing is
     * logged. With a null cleanStrategy nothing is deleted, 120 stays above 100, and the
     * over-limit info log is written.
     */
    private void trimToLimit(String moduleName, long totalSize, long limitSize, String cleanStrategy,
                             long timeToLive, int accessUpdateSwitch) {
        long delta = totalSize - limitSize;
        if (delta > 0L) {
            if (cleanStrategy != null) {
                // delta is reused here to hold the bytes actually freed.
                delta = cleanItems(moduleName, accessUpdateSwitch, timeToLive, delta);
                totalSize -= delta;
            }
            if (totalSize > limitSize) {
                CacheLog.info("AVFSCleanStrategyCenter", "清理之后 ", moduleName, " ", totalSize, "byte", " > ", limitSize, "byte ", "报警");
            }
        }
    }

    public static CleanStrategyCenter getInstance() {
        if (instance == null) {
            synchronized (CleanStrategyCenter.class) {
                if (instance == null) {
                    instance = new CleanStrategyCenter();
                }
            }
        }
        return instance;
    }

    private long cleanItems(String moduleName, int accessUpdateSwitch,
                            long timeToLive, long delta) {

        long current = System.currentTimeMillis();

        long deleteTotalSize;
        // timeToLive is in seconds and item times are compared with currentTimeMillis; for
        // example, timeToLive 3600 selects only items whose time is more than an hour before now.
        long expires = current - (timeToLive * 1000L);

        CacheManager cacheManger = CacheManager.getInstance();
        ModuleCache moduleCache = cacheManger.getModule(moduleName);

        CacheItemDao database = moduleCache.getDatabase();

        CacheItemInfo[] keys = database.queryExpired(expires);
        boolean deleteKeyResult = false;

        deleteTotalSize = 0L;
        if (keys != null) {

            // The rows arrive oldest first, so the oldest unprotected items are removed first.
            for (CacheItemInfo itemInfo : keys) {
                if (itemInfo.isProtected()) {
                    CacheLog.debug("AVFSCleanStrategyCenter", "不允许清理", itemInfo, delta);
                } else {
                    ModuleCache module = CacheManager.getInstance().getModule(moduleName);

                    int source = itemInfo.getSource();
                    // Source numbers follow the migration tags: 0 is the file cache by key, 1 the
                    // level cache by key and extend key, 2 the SQLite cache; any other value
                    // counts as a failed removal.
                    switch (source) {
                        case 0:
                            deleteKeyResult = module.getFileCache().remove(itemInfo.getKey());
                            break;
                        case 1:
                            deleteKeyResult = module.getLevelFileCache().remove(itemInfo.getKey(), itemInfo.getExtendKey());
                            break;
                        case 2:
                            deleteKeyResult = module.getSqliteCache().remove(itemInfo.getKey());
                            break;
                        default:
                            deleteKeyResult = false;
                    }

                    if (deleteKeyResult) {
                        deleteTotalSize += itemInfo.getSize();
                        // Stops once the freed bytes reach delta, so the last item may overshoot
                        // it; failed removals add nothing and the loop moves on.
                        if (deleteTotalSize < delta) {
                        } else {
                            break;
                        }
                    } else {

                        CacheLog.info("AVFSCleanStrategyCenter", "删除失败", ", module = ", moduleName, ", itemInfo = ", itemInfo);
                    }
                }
            }
        }

        return deleteTotalSize;
    }

    public void cleanModule(String moduleName) {
        CacheConfig strategy = getStrategy(moduleName);

        // Without a config the module is left untouched.
        if (strategy == null) {
            CacheLog.warn("AVFSCleanStrategyCenter", "清理策略为空 module=" + moduleName);
            return;
        }
        cleanWithStrategy(moduleName, strategy);
    }

    void cleanWithStrategy(String moduleName, CacheConfig strategy) {
        drainBeforeClean(moduleName);
        // The finally block runs drainAfterClean on every exit, including the early return for a
        // missing limitSize.
        try {
            Long limitSize = strategy.limitSize;
            // A module without a limitSize is never trimmed.
            if (limitSize == null) {
                CacheLog.info("AVFSCleanStrategyCenter", "limitSize为空 module=" + moduleName);
                return;
            }

            CacheManager manager = CacheManager.getInstance();

            ModuleCache module = manager.getModule(moduleName);

            // The total comes from the module itself, not from the DAO's querySumSize.
            long sumSize = module.getTotalSize();

            String cleanStrategy = strategy.cleanStrategy;
            long timeToLive = strategy.timeToLive;
            int accessUpdateSwitch = strategy.accessUpdateSwitch;
            trimToLimit(moduleName, sumSize, limitSize.longValue(), cleanStrategy, timeToLive, accessUpdateSwitch);
        } catch (Exception e) {
            CacheLog.error("AVFSCleanStrategyCenter", e, "Fail to handle clean ", moduleName, strategy);
        } finally {
            drainAfterClean(moduleName);
        }
    }

    void drainBeforeClean(String moduleName) {
        List localList;
        // pendingList is read and copied only under the instance lock; while it is null the method
        // returns at once.
        synchronized (this) {
            if (pendingList == null) {
                return;
            }
            localList = new ArrayList();
            localList.addAll(pendingList);
        }
        if (localList.size() > 0) {
            localList.get(0);
            throw null;
        }


    }

    void drainAfterClean(String moduleName) {
        List list;
        synchronized (this) {

            if (this.pendingList == null) {
                return;
            }

            list = new ArrayList();

            list.addAll(pendingList);

        }

        if (list.size() > 0) {
            list.get(0);
            throw null;
        }
    }

    /**
     * A cached entry wins; otherwise the module's own config is returned, which may be null and
     * makes cleanModule skip the module.
     */
    public CacheConfig getStrategy(String moduleName) {
        ConcurrentHashMap strategys = this.strategyCache;

        if (strategys != null) {
            CacheConfig config = (CacheConfig) strategys.get(moduleName);

            if (config != null) {
                return config;
            }
        }

        CacheManager manager = CacheManager.getInstance();
        ModuleCache module = manager.getModule(moduleName);

        CacheConfig config = module.getConfig();
        return config;
    }

    public void postClean(String moduleName) {

        // hasMessages matches obj by reference, so posts with the same String instance collapse
        // while one is queued; a message already being handled no longer counts, so a new one is
        // queued.
        if (!this.handler.hasMessages(6, moduleName)) {

            Message msg = this.handler.obtainMessage(6);

            msg.obj = moduleName;

            this.handler.sendMessage(msg);

        }
    }

    private class CleanHandler extends Handler {
        public CleanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what;

            try {
                what = msg.what;
                // Only what 6, the value postClean uses, triggers a clean.
                if (what != 6) {
                    return;
                }

                cleanModule((String) msg.obj);
            } catch (Throwable e) {
                CacheLog.error("AVFSCleanStrategyCenter", e, "Fail to handle msg ", msg);

                return;
            }
        }
    }
}

/*
 * Two-tier ObjectCache with an optional front tier (a memory cache) and an optional back tier (a
 * file stream or SQLite handler). Writes, removes and clears go to the front tier first and stop
 * if it fails. Reads try the front tier, then the back tier, and copy back-tier hits into the
 * front tier. Read and write timings go to the monitor from AVFSAdapterManager, and the back
 * tier's type decides which report is made.
 */
package avfs.cache2;

import android.text.TextUtils;

import com.taobao.alivfsadapter.AVFSAdapterManager;
import com.taobao.alivfsadapter.AVFSSDKAppMonitor;

import channel.StreamChannel;
import bridge.BaseRequestHandler;
import kg.CacheLog;

public class TieredCache extends AbstractCache {
    private final ObjectCache frontCache;
    private final ObjectCache backCache;

    public TieredCache(String moduleName, ObjectCache frontCache, ObjectCache backCache) {
        super(moduleName);
        this.frontCache = frontCache;
        this.backCache = backCache;
    }

    private void reportReadMetrics(ObjectCache backCache, boolean hit, boolean hitMemory, long memTime, long diskTime) {
        AVFSAdapterManager manager = AVFSAdapterManager.getInstance();
        AVFSSDKAppMonitor monitor = manager.getCacheMonitor();
        // Nothing is reported without a monitor or back tier; a back tier of any other type also
        // produces no report.
        if (monitor == null || backCache == null) return;
        if (backCache instanceof StreamChannel) {
            monitor.readFileCacheForModule(moduleName, hit, hitMemory, memTime, diskTime);
            CacheLog.log("AlivfsSDK", "[CacheRead]", " read file cache for module ", moduleName, " success ? ", hit, "hitMemory: ", hitMemory, "memTime: ", memTime, "diskTime", diskTime);
        } else if (backCache instanceof BaseRequestHandler) {
            monitor.readSQLiteCacheForModule(moduleName, hit, hitMemory, memTime, diskTime);
            CacheLog.log("AlivfsSDK", "[CacheRead]", " read sqlite cache for module ", moduleName, " success ? ", hit, "hitMemory: ", hitMemory, "memTime: ", memTime, "diskTime", diskTime);
        }
    }

    private void reportWriteMetrics(ObjectCache backCache, boolean result, long memTime, long diskTime) {
        AVFSAdapterManager manager = AVFSAdapterManager.getInstance();
        AVFSSDKAppMonitor monitor = manager.getCacheMonitor();
        if (monitor == null || backCache == null) return;

        if (backCache instanceof StreamChannel) {
            CacheLog.log("AlivfsSDK", "[CacheWrite]", " write file cache for module ", moduleName, " success ? ", result, "memTime: ", memTime, "diskTime", diskTime);
            monitor.writeFileCacheForModule(moduleName, result, memTime, diskTime);
        } else if (backCache instanceof BaseRequestHandler) {
            monitor.writeSQLiteCacheForModule(moduleName, result, memTime, diskTime);
            CacheLog.log("AlivfsSDK", "[CacheWrite]", " write sqlite cache for module ", moduleName, " success ? ", result, "memTime: ", memTime, "diskTime", diskTime);
        }
    }


    @Override
    public void setClassLoader(ClassLoader loader) {
        if (frontCache != null) {
            frontCache.setClassLoader(loader);
        }
        if (backCache != null) {
            backCache.setClassLoader(loader);
        }
    }

    @Override
    public void trim(int seconds) {
        if (frontCache != null) {
            frontCache.trim(seconds);
        }
        if (backCache != null) {
            backCache.trim(seconds);
        }
    }

    @Override
    public boolean putWithMode(String key, Object obj, int mode) {
        // An empty key fails before any tier is touched, and no metrics are reported.
        if(TextUtils.isEmpty(key)) return false;
        boolean result = false;
        long memTime = 0L;
        long diskTime = 0L;
        long startTime = System.currentTimeMillis();
        //先放个memory中
        if (frontCache != null) {
            result = frontCache.putWithMode(key, obj, mode);
            memTime = System.currentTimeMillis() - startTime;
            // A front failure returns at once, so the back tier is not written and no metrics are
            // reported.
            if (result == false) {
                return result;
            }
        }
        //放个disk cache
        if (backCache != null) {
            startTime = System.currentTimeMillis();
            // With a back tier, its result decides the return value even if the front tier
            // succeeded; for example, front true and back false returns false while the front tier
            // keeps the value. Without a back tier, the front tier's result is returned.
            result = backCache.putWithMode(key, obj, mode);
            diskTime = System.currentTimeMillis() - startTime;
        }
        reportWriteMetrics(backCache, result, memTime, diskTime);
        return result;
    }

    @Override
    public boolean remove(String key) {
        // No tier is touched for an empty key.
        if (TextUtils.isEmpty(key))
            return true;
        boolean result = false;
        if (frontCache != null) {
            result = frontCache.remove(key);
            // A failed removal from the front tier fails the whole removal, and the back tier keeps
            // the key.
            if (!result) {
                return false;
            }
        }
        if (backCache != null) {
            // The back tier's result overrides the front tier's success, as in putWithMode.
            result = backCache.remove(key);
        }
        return result;
    }

    @Override
    public Object get(String key) {
        if (TextUtils.isEmpty(key)) return null;
        boolean hitMemory = false;
        Object result = null;
        long memTime = 0L;
        long diskTime = 0L;
        long startTime = System.currentTimeMillis();
        if (frontCache != null) {
            result = frontCache.get(key);
            memTime = System.currentTimeMillis() - startTime;
            // hitMemory is true only when the front tier returned a value; diskTime stays 0 in
            // that case.
            hitMemory = result != null;
        }
        if (result == null && backCache != null) {
            startTime = System.currentTimeMillis();
            result = backCache.get(key);
            diskTime = System.currentTimeMillis() - startTime;
            if (result != null && frontCache != null) {
                // The copy uses put, so it is written with mode 0 whatever mode was used for the
                // original write.
                frontCache.put(key, result);
            }
        }

        // isCached queries the tiers again; a key missing from both tiers is never reported, so
        // misses produce no read metric.
        if (isCached(key)) {
            reportReadMetrics(backCache, result != null, hitMemory, memTime, diskTime);
        }

        return result;
    }

    @Override
    public boolean clear() {
        boolean result = false;
        if (frontCache != null) {
            // A front failure returns false and leaves the back tier uncleared.
            result = frontCache.clear();
            if (!result) {
                return false;
            }
        }
        if (backCache != null) {
            result = backCache.clear();
        }
        return result;
    }

    @Override
    public boolean isCached(String key) {
        // An empty key is never cached, although remove reports success for it.
        if(TextUtils.isEmpty(key)) return false;
        boolean result = false;
        if (frontCache != null) {
            result = frontCache.isCached(key);
        }
        // The back tier is queried only on a front miss, so a front hit alone decides the result.
        if (!result && backCache != null) {
            result = backCache.isCached(key);
        }
        return result;
    }
}

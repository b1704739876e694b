/*
 * Mirrors cache store events into each module's item table and triggers size cleanup. Added and
 * modified values are upserted through the module's CacheItemDao, and then a clean pass is posted
 * to CleanStrategyCenter's background handler. Removed values only delete their row. Each callback
 * catches and logs exceptions with the event's parameters, so a failing module lookup or database
 * write never propagates back into the store.
 */
package avfs.cache;

import avfs.cache2.CacheManager;
import avfs.cache2.ModuleCache;
import avfsmonitor.Store;
import avfsutil.CacheLog;

public class CacheCleanMonitor extends Store {
    @Override
    public void onValueAdded(String moduleName, String key, String extendsKey, long size, long time, int flag, int sourceType) {
        try {
            // If getModule yields null, the getDatabase call below throws and control lands in the
            // catch block.
            ModuleCache module = CacheManager.getInstance().getModule(moduleName);

            CacheItemDao database = module.getDatabase();

            CacheItemInfo itemInfo = new CacheItemInfo(key, extendsKey, size, time, flag, sourceType);

            // putItem issues REPLACE, so re-adding the same key, extend key and source overwrites
            // the previous row rather than failing on the primary key.
            database.putItem(itemInfo);

            // Scheduling after the write lets the clean pass count the new size; repeated adds for
            // one module collapse while a clean message for it is still queued.
            scheduleClean(moduleName);

        } catch (Exception e) {
            StringBuilder localStringBuilder = new StringBuilder("Fail to onValueAdded ");
            localStringBuilder.append("moduleName=").append(moduleName);
            localStringBuilder.append(", key=").append(key);
            localStringBuilder.append(", extendsKey=").append(extendsKey);
            localStringBuilder.append(", size=").append(size);
            localStringBuilder.append(", time=").append(time);
            localStringBuilder.append(", source=").append(sourceType);
            // The log line omits flag; this callback passes the exception object itself, while the
            // other two log only the message text.
            CacheLog.error("AVFSCleanMonitor", e, localStringBuilder.toString());
        }
    }

    @Override
    public void onValueModified(String moduleName, String key, String extendsKey, long size, long time, int flag, int sourceType) {
        try {
            ModuleCache module = CacheManager.getInstance().getModule(moduleName);
            CacheItemInfo itemInfo = new CacheItemInfo(key, extendsKey, size, time, flag, sourceType);

            CacheItemDao database = module.getDatabase();
            // storeItem runs the same REPLACE statement as putItem, so a modification is also an
            // upsert.
            database.storeItem(itemInfo);
            scheduleClean(moduleName);
        } catch (Exception e) {
            StringBuilder localStringBuilder = new StringBuilder("Fail to onValueModified ");
            localStringBuilder.append("moduleName=").append(moduleName);
            localStringBuilder.append(", key=").append(key);
            localStringBuilder.append(", extendsKey=").append(extendsKey);
            localStringBuilder.append(", size=").append(size);
            localStringBuilder.append(", time=").append(time);
            localStringBuilder.append(", source=").append(sourceType);
            CacheLog.error("AVFSCleanMonitor", localStringBuilder.toString());
        }

    }

    @Override
    public void onValueRemoved(String moduleName, String key, String extendsKey,
                               long size, long time, int flag, int source) {
        try {
            ModuleCache cache = CacheManager.getInstance().getModule(moduleName);

            CacheItemDao database = cache.getDatabase();

            // No clean is scheduled here; a removal can only lower the module's total.
            database.deleteItem(key, extendsKey, source);

        } catch (Exception e) {
            StringBuilder localStringBuilder = new StringBuilder("Fail to onValueRemove ");
            localStringBuilder.append("moduleName=").append(moduleName)
                    .append(", key=").append(key)
                    .append(", extendsKey=").append(extendsKey)
                    .append(", size=").append(size)
                    .append(", time=").append(time)
                    .append(", source=").append(source);

            CacheLog.error("AVFSCleanMonitor", localStringBuilder.toString());
        }

    }

    private static void scheduleClean(String moduleName) {
        CleanStrategyCenter.getInstance().postClean(moduleName);
    }
}

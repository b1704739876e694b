/*
 * Keeps a per-module SQLite table of cache items (key, extend key, size, time, flag, source) that
 * drives eviction. The constructor opens the database and creates the table. When the module's
 * cache directory exists, it attaches that path and copies rows from whichever of three legacy
 * index tables are present, tagging each with source 0, 1 or 2. Afterwards the store callbacks
 * upsert or delete rows, and the cleaner reads the total size and the expired rows, oldest first.
 */
package avfs.cache;

import com.taobao.alivfsadapter.AVFSAdapterManager;
import com.taobao.alivfsadapter.AVFSDBCursor;
import com.taobao.alivfsadapter.AVFSDataBase;

import avfsdb.DatabaseFactory;
import avfsutil.CacheFiles;
import avfsutil.CacheLog;

import java.io.File;
import java.util.ArrayList;

public class CacheItemDao {
    /**
     * The composite primary key allows one row per key, extend_key and source; CacheItemInfo
     * stores a missing extend key as "" so that this key compares consistently.
     */
    private static final String CREATE_ITEM_TABLE_SQL = "CREATE TABLE IF NOT EXISTS AVFSCacheItemInfo(key TEXT, extend_key TEXT, size INTEGER, time INTEGER, flag INTEGER, source INTEGER, PRIMARY KEY(key, extend_key, source));";
    private static final String DETACH_HA_TABLE_SQL = "DETACH DATABASE attachedAVFSDbReference";
    /**
     * The file path is bound as a parameter; the same alias is used by the migration SELECTs and
     * by DETACH.
     */
    private static final String ATTACH_HA_TABLE_SQL = "ATTACH DATABASE ? AS attachedAVFSDbReference";
    private final AVFSDataBase database;
    private final String moduleName;

    public CacheItemDao(String moduleName) {
        this.moduleName = moduleName;

        AVFSDataBase db = null;
        try {
            File cacheDir = getCacheFile(moduleName);
            String haPath = cacheDir.getAbsolutePath();
            // getDbPath ignores haPath and always returns ":memory:", so the item table is created
            // in the database that name opens, not in the attached file.
            String dbPath = getDbPath(haPath);
            db = AVFSAdapterManager.getInstance().getDBFactory().createDataBase(dbPath);
            this.database = db;
            // IF NOT EXISTS makes table creation repeatable on every construction.
            this.database.execUpdate(CREATE_ITEM_TABLE_SQL);

            // Migration runs only when the legacy path exists; otherwise the table starts empty.
            if (cacheDir.exists()) {
                this.database.execUpdate(ATTACH_HA_TABLE_SQL, new Object[]{haPath});
                String sql = buildMigrationSql();
                if (sql != null) {
                    this.database.execUpdate(sql);
                }
                // Detaching after the INSERT frees the alias; if the migration throws instead, the
                // catch block closes the whole database.
                this.database.execUpdate(DETACH_HA_TABLE_SQL);
            }

        } catch (Exception e) {
            // db is non-null only if createDataBase succeeded; closing it before rethrowing
            // unchecked makes construction all-or-nothing, with no open handle left behind.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
            throw new RuntimeException(e);
        }
    }



    /**
     * Builds one INSERT ... SELECT over the legacy tables that exist, mapping each table's encrypt
     * column to flag and assigning a fixed source: 0 for the file index, 1 for the level index
     * (which carries extend_key), and 2 for the key-value table. Example: if only the first and
     * third exist, the result is the file-index SELECT, then UNION, then the key-value SELECT. If
     * none exist it returns null and the constructor skips the insert. UNION also drops identical
     * rows.
     */
    private String buildMigrationSql() {
        StringBuilder builder = new StringBuilder("INSERT INTO AVFSCacheItemInfo ");
        // head stays true until a SELECT has been appended; it decides whether a UNION separator
        // is needed and whether anything was built at all.
        boolean head = true;
        if (hasTable("AVFS_FIlE_INDEX_TABLE")) {
            builder.append("SELECT key, '', size, time, encrypt, 0 FROM attachedAVFSDbReference.AVFS_FIlE_INDEX_TABLE");
            head = false;
        }
        if (hasTable("AVFS_LEVEL_FIlE_INDEX_TABLE")) {
            if (!head) {
                builder.append(" UNION ");
            }
            builder.append("SELECT key, extend_key, size, time, encrypt, 1 FROM attachedAVFSDbReference.AVFS_LEVEL_FIlE_INDEX_TABLE");
            head = false;
        }
        if (hasTable("AVFS_KV_TABLE")) {
            if (!head) {
                builder.append(" UNION ");
            }

            builder.append("SELECT key, '', size, time, encrypt, 2 FROM attachedAVFSDbReference.AVFS_KV_TABLE");
            head = false;
        }

        if (head) {
            return null;
        }
        return builder.toString();
    }

    private static File getCacheFile(String moduleName) {
        return CacheFiles.getFile(moduleName);
    }

    private static String getDbPath(String haPath) {
        return ":memory:";
    }

    /**
     * The order must match the table's column order, because the REPLACE statements insert by
     * position.
     */
    private static Object[] toParams(CacheItemInfo itemInfo) {
        return new Object[]{itemInfo.getKey(), itemInfo.getExtendKey(),
                Long.valueOf(itemInfo.getSize()), Long.valueOf(itemInfo.getTime()),
                Integer.valueOf(itemInfo.getFlag()), Integer.valueOf(itemInfo.getSource())};
    }

    /**
     * Reads columns by index, relying on SELECT * returning them in declaration order: key,
     * extend_key, size, time, flag, source.
     */
    private static CacheItemInfo toItemInfo(AVFSDBCursor cursor) {
        return new CacheItemInfo(cursor.getString(0), cursor.getString(1),
                cursor.getLong(2), cursor.getLong(3),
                cursor.getInt(4), cursor.getInt(5));
    }

    /**
     * Matches all three key columns and returns 0 whatever the number of rows affected.
     */
    public int deleteItem(String key, String extendKey, int source) {
        String deleteItemSql = "DELETE FROM AVFSCacheItemInfo WHERE key = ? AND extend_key = ? AND source = ?";
        this.database.execUpdate(deleteItemSql, new Object[]{key, extendKey, source});
        return 0;
    }

    /**
     * Returns the rows whose time is strictly below expires, oldest first, which is the order the
     * cleaner evicts in; an empty result is a zero-length array, never null.
     */
    public CacheItemInfo[] queryExpired(long expires) {

        ArrayList<CacheItemInfo> itemList = new ArrayList<>();
        String querySQL = "SELECT * FROM AVFSCacheItemInfo WHERE time < ? ORDER BY time ASC";


        AVFSDBCursor cursor = null;

        try {
            cursor = this.database.execQuery(querySQL, new Object[]{expires});
            // 遍历游标
            if (cursor != null && cursor.next()) {
                do {
                    itemList.add(toItemInfo(cursor));
                } while (cursor.next());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        CacheItemInfo[] resultArray = new CacheItemInfo[itemList.size()];
        itemList.toArray(resultArray);
        return resultArray;
    }

    /**
     * Returns 0 when the query yields no row or throws; both cases are logged.
     */
    public long querySumSize() {
        AVFSDBCursor cursor = null;
        try {
            long sumSize = 0;
            cursor = database.execQuery("SELECT SUM(size) FROM AVFSCacheItemInfo");
            if (cursor == null || !cursor.next()) {
                CacheLog.error("AVFSCacheItemInfoDao", "No item found to select.");
            } else {
                sumSize = cursor.getLong(0);
            }
            return sumSize;
        } catch (Exception e) {
            CacheLog.error("AVFSCacheItemInfoDao", "Error encountered on selecting the item total size.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0L;
    }

    public CacheItemInfo putItem(CacheItemInfo itemInfo) {
        String sql = "REPLACE INTO AVFSCacheItemInfo VALUES(?,?,?,?,?,?)";
        this.database.execUpdate(sql, toParams(itemInfo));
        return itemInfo;
    }

    /**
     * Looks the name up in sqlite_master of the database that DatabaseFactory returns for this
     * module, not through this DAO's handle. Any error counts as absent, so the migration skips
     * that table.
     */
    boolean hasTable(String tableName) {
        AVFSDBCursor cursor = null;
        try {
            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
            cursor = DatabaseFactory.getInstance().getDatabase(moduleName).execQuery(sql, new Object[]{tableName});
            if (cursor == null || !cursor.next()) {
                CacheLog.warn("AVFSCacheItemInfoDao", "No table found to select.");
            } else {
                return true;
            }
        } catch (Exception e) {
            CacheLog.error("AVFSCacheItemInfoDao", e, "Error encountered on selecting the table.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Identical to putItem: a REPLACE keyed on key, extend key and source.
     */
    public CacheItemInfo storeItem(CacheItemInfo itemInfo) {
        String sql = "REPLACE INTO AVFSCacheItemInfo VALUES(?,?,?,?,?,?)";
        this.database.execUpdate(sql, toParams(itemInfo));
        return itemInfo;
    }
}

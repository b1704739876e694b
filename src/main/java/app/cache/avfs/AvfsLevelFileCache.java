/*
 * Two-level file cache in which each pair of key and extend key maps to one file under the
 * module's level cache directory. Each pair also maps to one row of an AVFS table whose primary
 * key is (key, extend_key). queryEntry and removeEntry open the database lazily and bind both
 * parts of the pair as query parameters. File paths, MD5 values and stream wrapping are all
 * derived from the two parts together.
 */
package app.cache.avfs;

import com.taobao.alivfsadapter.AVFSDBCursor;
import com.taobao.alivfsadapter.AVFSDataBase;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cache.CacheItem;
import cache.LevelClassLoaderListener;
import app.privacy.DatabaseFactory;
import util.CacheFiles;
import util.CacheLog;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AvfsLevelFileCache extends LevelClassLoaderListener {
    protected Map locks = new ConcurrentHashMap();
    private AVFSDataBase database;

    private final String createTableSql
            = "CREATE TABLE IF NOT EXISTS AVFS_LEVEL_FIlE_INDEX_TABLE (key TEXT, extend_key TEXT, filename TEXT, encrypt INTEGER, file_md5 TEXT, size INTEGER, time INTEGER, extended_data TEXT, className TEXT,  PRIMARY KEY (key, extend_key)  )";
    private final String dropTableSql
            = "DROP TABLE IF EXISTS AVFS_LEVEL_FIlE_INDEX_TABLE";

    public AvfsLevelFileCache(String name) {
        super(name);
    }

    protected InputStream openInputStream(CacheItem item) {
        throw new AbstractMethodError();
    }

    protected OutputStream openOutputStream(CacheItem item) {
        throw new AbstractMethodError();
    }

    @Override
    public AvfsCacheEntry queryEntry(String key, String et) {
        // Unlike AvfsFileCache, an empty key is not rejected here. Both key and et are bound, so a
        // row matches only when both columns are equal.
        synchronized (this) {
            if (database == null) {
                database = openDatabase();
            }
        }
        CacheLog.log("AVFSLevelFileCacheStorage", "execQuery");
        AVFSDBCursor cursor = null;
        try {
            // The column indexes read below follow this select list. They are shifted by one
            // compared with AvfsFileCache because extend_key is column 1.
            cursor = database
                    .execQuery(
                            String.format(
                                    "select key, extend_key, filename, encrypt, file_md5, size, time, extended_data, className from %s where key = ? and extend_key = ?",
                                    "AVFS_LEVEL_FIlE_INDEX_TABLE"),
                            new Object[]{key, et});
            if (!cursor.next()) {
                return null;
            } else {
                AvfsCacheEntry entry = new AvfsCacheEntry();
                entry.key = cursor.getString(0);
                entry.extendKey = cursor.getString(1);
                entry.fileName = cursor.getString(2);
                entry.setEncrypt(cursor.getInt(3));
                entry.md5 = cursor.getString(4);
                entry.size = cursor.getLong(5);
                entry.time = cursor.getLong(6);
                entry.extendedData = cursor.getString(7);
                entry.className = cursor.getString(8);
                return entry;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    protected void refreshMd5(CacheItem item) {
        throw new AbstractMethodError();
    }

    @Override
    protected String getMd5(CacheItem entry) {
        // The MD5 is computed from the file on each call and is not stored on the entry.
        return getFileMd5((AvfsCacheEntry) entry);
    }

    @Override
    public InputStream wrapInputStream(CacheItem entry, InputStream stream) {
        return wrapReadStream((AvfsCacheEntry) entry, stream);
    }

    @Override
    public OutputStream wrapOutputStream(CacheItem entry, OutputStream stream) {
        return wrapWriteStream((AvfsCacheEntry) entry, stream);
    }

    public InputStream wrapReadStream(AvfsCacheEntry entry, InputStream stream) {
        // Key and extendKey are joined with no separator. For key "ab" and extendKey "c" the wrap
        // key is "abc", and a null extendKey becomes the text "null".
        return CacheFiles.wrapInput(entry.key + ""
                + entry.extendKey, stream);
    }

    public OutputStream wrapWriteStream(AvfsCacheEntry entry, OutputStream stream) {
        return CacheFiles.wrapOutput(entry.key + ""
                + entry.extendKey, stream);
    }

    protected File getEntryFile(AvfsCacheEntry entry) {
        // Encrypted entries hash the joined string "key#extendKey", while plain ones use
        // getLevelFileName. The subdirectory is derived from the resulting file name rather than
        // from the key. entry must be non-null because its fields are read directly.
        File pf = CacheFiles.getLevelCacheDir(moduleName);
        String fn;
        if (CacheFiles.shouldEncrypt(entry.getEncrypt())) {
            fn = CacheFiles.getEncryptedFileName(entry.key + "#" + entry.extendKey);
        } else {
            fn = CacheFiles.getLevelFileName(entry.key,
                    entry.extendKey);
        }
        pf = CacheFiles.getSubDir(pf, fn);
        return new File(pf, fn);
    }

    protected boolean isEntryFileValid(AvfsCacheEntry entry) {
        // Same check as getEntryFile's precondition: entry must be non-null because getEntryFile
        // reads its fields.
        return CacheFiles.checkFile(getEntryFile(entry), true);
    }

    protected String getFileMd5(AvfsCacheEntry entry) {
        return CacheFiles.computeMd5(getEntryFile(entry));
    }

    protected AVFSDataBase openDatabase() {
        if (database == null) {
            // The table is created once per new handle. Nothing in this class resets the handle,
            // so it stays open for the life of the instance.
            database = DatabaseFactory.getInstance().getDatabase(moduleName);
            database
                    .execUpdate("CREATE TABLE IF NOT EXISTS AVFS_LEVEL_FIlE_INDEX_TABLE (key TEXT, extend_key TEXT, filename TEXT, encrypt INTEGER, file_md5 TEXT, size INTEGER, time INTEGER, extended_data TEXT, className TEXT,  PRIMARY KEY (key, extend_key)  )");
            CacheLog
                    .log("AVFSLevelFileCacheStorage", "getDB(): ",
                            "create AVFS_LEVEL_FILE_INDEX_TABLE_NAME");

        }

        return database;
    }

    @Override
    public boolean removeEntry(String key, String et) {
        // When the storage directory is absent, removal reports success without opening the
        // database.
        if (!CacheFiles.getStorageDir(moduleName).exists()) {
            // no files
            return true;
        }

        synchronized (this) {
            if (database == null) {
                database = openDatabase();
            }
        }
        CacheLog.log("AVFSLevelFileCacheStorage", "execUpdate");
        // Deletes only the row for this exact pair; rows with other extend keys under the same key
        // remain.
        database.execUpdate(
                String.format("delete from %s where key = ? and extend_key = ?", "AVFS_LEVEL_FIlE_INDEX_TABLE"),
                new Object[]{key, et});

        return true;
    }

}

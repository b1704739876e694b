/*
 * Keyed file cache that stores each value as a file under the module's cache directory and records
 * the file's metadata in an AVFS database table whose primary key is the cache key. The
 * CacheItem-typed hooks cast to AvfsCacheEntry and forward to the file-based helpers, so any item
 * passed to them must be an AvfsCacheEntry or the cast throws. The database handle is opened
 * lazily by queryEntry, insertEntry and removeEntry, and clear sets it back to null after dropping
 * the table, so the next access recreates the table. Per-entry read/write locks come from a shared
 * concurrent map keyed by the entry's lock key.
 */
package app.cache.avfs;

import android.text.TextUtils;

import com.taobao.alivfsadapter.AVFSDBCursor;
import com.taobao.alivfsadapter.AVFSDataBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import cache.CacheItem;
import cache.CacheStorage;
import app.privacy.DatabaseFactory;
import util.CacheFiles;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AvfsFileCache extends CacheStorage {
    // Filled on demand by getReadLock and getWriteLock, so every entry with the same lock key gets
    // the same ReadWriteLock.
    protected Map locks = new ConcurrentHashMap();
    // Null until first use and again after clear; set only through openDatabase.
    private AVFSDataBase database;

    private final String createTableSql
            = "CREATE TABLE IF NOT EXISTS AVFS_FIlE_INDEX_TABLE (key TEXT PRIMARY KEY, filename TEXT, encrypt INTEGER, file_md5 TEXT, size INTEGER, time INTEGER, extended_data TEXT, className TEXT )";
    private final String dropTableSql
            = "DROP TABLE IF EXISTS AVFS_FIlE_INDEX_TABLE";

    public AvfsFileCache(String name) {
        super(name);
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    protected boolean isCacheDirExist() {
        return CacheFiles.checkFile(CacheFiles.getCacheDir(moduleName), false);
    }

    @Override
    public synchronized AvfsCacheEntry queryEntry(String key) {
        // A null or empty key is a miss and returns null without opening the database.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        synchronized (this) {
            if (database == null) {
                database = openDatabase();
            }
        }

        AVFSDBCursor cursor = null;
        try {
            // The key is bound as a parameter rather than spliced into the SQL, and the select
            // list fixes the column indexes read below: 0 is key and 7 is className.
            cursor = database.execQuery(
                    String.format("select key, filename, encrypt, file_md5, size, time, extended_data, className from %s where key = ?", "AVFS_FIlE_INDEX_TABLE"), new Object[]{key});
            // No matching row means nothing is cached for this key, and null reports the miss to
            // the caller.
            if (!cursor.next()) {
                return null;
            } else {
                AvfsCacheEntry entry = new AvfsCacheEntry();
                entry.key = cursor.getString(0);
                entry.fileName = cursor.getString(1);
                entry.setEncrypt(cursor.getInt(2));
                entry.md5 = cursor.getString(3);
                entry.size = cursor.getLong(4);
                entry.time = cursor.getLong(5);
                entry.extendedData = cursor.getString(6);
                entry.className = cursor.getString(7);
                return entry;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * create file entry
     */
    @Override
    public AvfsCacheEntry createEntry(String key, Object value, int encrypt) {
        // Builds the entry in memory only. Size, time and md5 stay unset until insertEntry and
        // refreshMd5 fill them, and no row is written here. value must be non-null because its
        // class name is recorded.
        AvfsCacheEntry entry = new AvfsCacheEntry();
        entry.key = key;
        entry.fileName = CacheFiles.getFileName(key);
        entry.className = value.getClass().getName();
        entry.setEncrypt(encrypt);
        return entry;
    }

    // Size and time are read from the entry's file, so the file should already be written. Because
    // of insert or replace, putting the same key again overwrites its earlier row instead of
    // failing.
    public synchronized boolean insertEntry(AvfsCacheEntry entry) {
        if (entry == null) {
            return false;
        }

        synchronized (this) {
            if (database == null) {
                database = openDatabase();
            }
        }

        File file = getEntryFile(entry);
        // For a missing file, File.length and lastModified both return 0, so the row records size
        // 0 and time 0.
        entry.setSize(file.length());
        entry.time = file.lastModified();

        database.execUpdate(String.format("insert or replace into %s (key, filename, encrypt, file_md5, size, time, extended_data, className) values (?, ?, ?, ?, ?, ?, ?, ?)", "AVFS_FIlE_INDEX_TABLE"),
                new Object[]{entry.key, entry.fileName, entry.getEncrypt(), entry.md5, entry.size, entry.time, entry.extendedData, entry.className});
        return true;
    }

    @Override
    public boolean putEntry(CacheItem entry) {
        return insertEntry((AvfsCacheEntry) entry);
    }

    @Override
    protected boolean isEntryValid(CacheItem entry) {
        return isEntryFileValid((AvfsCacheEntry) entry);
    }

    @Override
    protected InputStream openInputStream(CacheItem entry) {
        return openFileInputStream((AvfsCacheEntry) entry);
    }

    @Override
    protected OutputStream openOutputStream(CacheItem entry) throws FileNotFoundException {
        return openFileOutputStream((AvfsCacheEntry) entry);
    }

    @Override
    protected String getMd5(CacheItem entry) {
        return getFileMd5((AvfsCacheEntry) entry);
    }

    @Override
    protected void refreshMd5(CacheItem entry) {
        updateFileMd5((AvfsCacheEntry) entry);
    }

    @Override
    public InputStream wrapInputStream(CacheItem entry, InputStream stream) {
        return wrapReadStream((AvfsCacheEntry) entry, stream);
    }

    @Override
    public OutputStream wrapOutputStream(CacheItem entry, OutputStream stream) {
        return wrapWriteStream((AvfsCacheEntry) entry, stream);
    }

    @Override
    public Lock readLock(CacheItem entry) {
        return getReadLock((AvfsCacheEntry) entry);
    }

    @Override
    public Lock writeLock(CacheItem entry) {
        return getWriteLock((AvfsCacheEntry) entry);
    }

    protected AVFSDataBase openDatabase() {
        // Runs CREATE TABLE IF NOT EXISTS whenever a new handle is obtained. That is what lets
        // clear drop the table and have later calls rebuild it.
        if (database == null) {
            database = DatabaseFactory.getInstance().getDatabase(moduleName);
            database.execUpdate("CREATE TABLE IF NOT EXISTS AVFS_FIlE_INDEX_TABLE (key TEXT PRIMARY KEY, filename TEXT, encrypt INTEGER, file_md5 TEXT, size INTEGER, time INTEGER, extended_data TEXT, className TEXT )");
        }

        return database;
    }

    @Override
    public synchronized boolean removeEntry(String key) {
        if (TextUtils.isEmpty(key)) {
            // An empty key counts as already removed and reports success.
            return true;
        }

        // Without the storage directory there is nothing to delete, so the database is not opened.
        if (!CacheFiles.getStorageDir(moduleName).exists()) {
            // no files
            return true;
        }

        synchronized (this) {
            if (database == null) {
                database = openDatabase();
            }
        }

        // Deletes only the index row; the entry's file on disk is not touched here.
        database.execUpdate(String.format("delete from %s where key = ?", "AVFS_FIlE_INDEX_TABLE"), new Object[]{key});

        return true;
    }

    @Override
    public synchronized boolean clear() {
        if (!CacheFiles.getStorageDir(moduleName).exists()) {
            // no files
            return true;
        }

        synchronized (this) {
            if (database == null) {
                database = openDatabase();
            }
        }

        // Dropping the table removes every row at once; the cached files stay on disk.
        database.execUpdate(String.format("DROP TABLE IF EXISTS AVFS_FIlE_INDEX_TABLE"));

        synchronized (this) {
            // Resetting the handle makes the next access go through openDatabase, which recreates
            // the table.
            database = null;
        }

        return true;
    }


    public InputStream wrapReadStream(AvfsCacheEntry entry, InputStream stream) {
        // The wrapper is keyed by entry.key alone, whereas the level cache combines key and extend
        // key.
        return CacheFiles.wrapInput(entry.key, stream);
    }

    public OutputStream wrapWriteStream(AvfsCacheEntry entry, OutputStream stream) {
        return CacheFiles.wrapOutput(entry.key, stream);
    }

    protected File getEntryFile(AvfsCacheEntry entry) {
        if (entry == null) {
            return null;
        }

        // Encrypted entries use a different file name for the same key, so changing the encrypt
        // value points the entry at a different file. The subdirectory is derived from the key in
        // both cases.
        String fileName = CacheFiles.shouldEncrypt(entry.getEncrypt()) ? CacheFiles
                .getEncryptedFileName(entry.key) : CacheFiles.getFileName(entry.key);

        return new File(CacheFiles.getSubDir(CacheFiles.getCacheDir(moduleName), entry.key), fileName);
    }

    protected InputStream openFileInputStream(AvfsCacheEntry entry) {
        try {
            // Any failure, including a missing file or a null entry (which gives a null File),
            // returns null instead of throwing, so callers must check for null.
            return new TrackedFileInputStream(getEntryFile(entry));
        } catch (Exception e) {
            return null;
        }
    }

    protected OutputStream openFileOutputStream(AvfsCacheEntry entry) throws FileNotFoundException {
        // Unlike the input side, a file that cannot be created is reported to the caller as
        // FileNotFoundException.
        return new FileOutputStream(getEntryFile(entry));
    }

    public Lock getReadLock(AvfsCacheEntry entry) {
        if (entry == null) {
            return null;
        }

        // Uses get first and then putIfAbsent. If two threads race, both may build a lock, but
        // each ends up with the one stored first, so they lock the same object.
        ReadWriteLock rwl = (ReadWriteLock) locks.get(entry.getLockKey());
        if (rwl == null) {
            rwl = new ReentrantReadWriteLock();
            ReadWriteLock existing = (ReadWriteLock) locks.putIfAbsent(entry.getLockKey(), rwl);
            if (existing != null) {
                rwl = existing;
            }
        }
        return rwl.readLock();
    }

    public Lock getWriteLock(AvfsCacheEntry entry) {
        if (entry == null) {
            return null;
        }

        // Same lookup as getReadLock, so the read lock and write lock for a lock key come from one
        // ReadWriteLock and exclude each other.
        ReadWriteLock rwl = (ReadWriteLock) locks.get(entry.getLockKey());
        if (rwl == null) {
            rwl = new ReentrantReadWriteLock();
            ReadWriteLock existing = (ReadWriteLock) locks.putIfAbsent(entry.getLockKey(), rwl);
            if (existing != null) {
                rwl = existing;
            }
        }
        return rwl.writeLock();
    }

    protected boolean isEntryFileValid(AvfsCacheEntry entry) {
        // A null entry counts as valid; otherwise validity is whatever CacheFiles.checkFile
        // reports for the entry's file.
        return entry == null ? true : CacheFiles.checkFile(getEntryFile(entry), true);
    }

    protected void updateFileMd5(AvfsCacheEntry entry) {
        if (entry == null) {
            return;
        }
        // Stores the recomputed digest on the entry, which insertEntry then writes to the file_md5
        // column. getFileMd5 computes the same value without storing it.
        entry.md5 = CacheFiles.computeMd5(getEntryFile(entry));
    }

    protected String getFileMd5(AvfsCacheEntry entry) {
        if (entry == null) {
            return null;
        }
        return CacheFiles.computeMd5(getEntryFile(entry));
    }
}

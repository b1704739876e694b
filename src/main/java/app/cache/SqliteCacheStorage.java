/*
 * Stores cache entries by string key in SQLite tables through the AVFS database adapter. Two
 * databases use the same table name: a meta database holding key, encrypt flag, size, time and
 * class name, plus the bytes of plain entries, and a value database holding the bytes of encrypted
 * entries. saveEntry routes the bytes by the entry's encrypted flag, get reads the meta row and
 * then the value row if the flag is set, and remove and clear act on both. Each handle is opened
 * lazily and its table is created on that open, so clear resets the handles to force re-creation.
 */
package app.cache;

import android.text.TextUtils;

import com.taobao.alivfsadapter.AVFSDBCursor;
import com.taobao.alivfsadapter.AVFSDataBase;

import cachedb.DatabaseFactory;

import cachebase.CacheItem;
import cachebase.CacheStorage;

import cacheutil.CacheFiles;
import cacheutil.CacheLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;

public class SqliteCacheStorage extends CacheStorage {

    /**
     * Full schema for the meta database; the value column stays null for encrypted rows, whose
     * bytes live in the value database.
     */
    private final String createFullTableSql = "CREATE TABLE IF NOT EXISTS AVFS_KV_TABLE (key TEXT PRIMARY KEY, value BLOB, encrypt INTEGER, size INTEGER, time INTEGER, extended_data TEXT, className TEXT )";
    private final String createKvTableSql = "CREATE TABLE IF NOT EXISTS AVFS_KV_TABLE (key TEXT PRIMARY KEY, value BLOB )";
    private final String dropTableSql = "DROP TABLE IF EXISTS AVFS_KV_TABLE";

    /**
     * Both handles start null and are opened on first use; clear sets them back to null after
     * dropping the table.
     */
    private AVFSDataBase metaDb;
    private AVFSDataBase valueDb;

    public SqliteCacheStorage(String cacheDir) {
        super(cacheDir);
    }

    @Override
    protected boolean supportsConcurrency() {
        return true;
    }

    /**
     * Default hooks: no entry name, streams passed through unchanged, no locks, and every entry
     * storable; subclasses can override them.
     */
    protected String buildEntryName(CacheEntry entry) {
        return null;
    }

    public InputStream filterInputStream(CacheEntry entry, InputStream source) {
        return source;
    }

    public OutputStream filterOutputStream(CacheEntry entry, OutputStream source) {
        return source;
    }

    public Lock createReadLock(CacheEntry entry) {
        return null;
    }

    public Lock createWriteLock(CacheEntry entry) {
        return null;
    }

    protected boolean canStoreEntry(CacheEntry entry) {
        return true;
    }

    protected void resetEntry(CacheEntry entry) {
        // Reached through onEntryRemoved, which passes a null item straight through.
        if (null == entry) return;

        entry.setExtendedData(null);
    }

    /**
     * Creates an entry for the given key, or returns null if the key is empty.
     */
    @Override
    public CacheEntry createEntry(String key, Object value, int type) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        CacheEntry entry = new CacheEntry();
        entry.key = key;
        // value must not be null, because its runtime class name is recorded; setType also derives
        // the encrypted flag from the type.
        entry.setType(type);
        entry.setClassName(value.getClass().getName());

        return entry;
    }

    @Override
    protected boolean isStorable(CacheItem item) {
        // Each CacheItem override casts to CacheEntry, so items passed in must be CacheEntry
        // instances or null.
        return canStoreEntry((CacheEntry) item);
    }

    @Override
    public boolean write(CacheItem item) {
        return saveEntry((CacheEntry) item);
    }

    @Override
    protected InputStream openInputStream(CacheItem item) {
        return createInputStream((CacheEntry) item);
    }

    @Override
    protected OutputStream openOutputStream(CacheItem item) {
        return createOutputStream((CacheEntry) item);
    }

    @Override
    protected String getEntryName(CacheItem item) {
        return buildEntryName((CacheEntry) item);
    }

    @Override
    public InputStream wrapInputStream(CacheItem item, InputStream src) {
        return filterInputStream((CacheEntry) item, src);
    }

    @Override
    public OutputStream wrapOutputStream(CacheItem item, OutputStream src) {
        return filterOutputStream((CacheEntry) item, src);
    }

    @Override
    protected void onEntryRemoved(CacheItem item) {
        resetEntry((CacheEntry) item);
    }

    @Override
    public Lock getReadLock(CacheItem item) {
        return createReadLock((CacheEntry) item);
    }

    @Override
    public Lock getWriteLock(CacheItem item) {
        return createWriteLock((CacheEntry) item);
    }

    /**
     * get Version
     */
    @Override
    public int getVersion() {
        return 2;
    }

    /**
     * get MetaDb, creating its table if needed
     */
    protected AVFSDataBase openMetaDb() {
        CacheLog.debug("AVFSSQLiteCacheStorage", "getDB: ", cacheDir);
        // The CREATE TABLE IF NOT EXISTS runs only when the handle is opened, which is why clear
        // nulls the field after dropping the table.
        if (metaDb == null) {
            metaDb = DatabaseFactory.getInstance().openMetaDatabase(cacheDir);
            metaDb.execUpdate(createFullTableSql);
        }
        return metaDb;
    }

    /**
     * get ValueDb, creating its table if needed
     */
    protected AVFSDataBase openValueDb() {
        if (valueDb == null) {
            valueDb = DatabaseFactory.getInstance().openValueDatabase(cacheDir);
            valueDb.execUpdate(createKvTableSql);
        }
        return valueDb;
    }

    @Override
    public synchronized CacheEntry get(String key) {
        if (TextUtils.isEmpty(key)) return null;

        synchronized (this) {
            if (metaDb == null) {
                metaDb = openMetaDb();
            }
        }

        CacheEntry entry = null;

        // fetch from the MetaDb
        AVFSDBCursor cursor = null;
        try {
            // The column order in this select fixes the cursor indexes read below, from 0 for key
            // to 6 for className.
            cursor = metaDb.execQuery(String.format("select key, value, encrypt, size, time, extended_data, className from %s where key = ?", "AVFS_KV_TABLE"), new Object[]{key});
            if (cursor.next()) {
                entry = new CacheEntry();
                entry.key = cursor.getString(0);
                entry.data = cursor.getBytes(1);
                // Any nonzero encrypt value marks the entry encrypted; saveEntry writes 1 or 0.
                entry.encrypted = cursor.getInt(2) != 0;
                entry.size = cursor.getLong(3);
                entry.time = cursor.getLong(4);
                entry.extendedData = cursor.getString(5);
                entry.className = cursor.getString(6);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // For an encrypted entry the meta row's value is null, so the bytes are taken from the
        // value database row with the same key.
        if (entry != null && entry.encrypted) {
            synchronized (this) {
                if (valueDb == null) {
                    valueDb = openValueDb();
                }
            }
            // fetch from the ValueDb
            cursor = null;
            try {
                cursor = valueDb.execQuery(String.format("select key, value from %s where key = ?", "AVFS_KV_TABLE"), new Object[]{key});
                if (cursor.next()) {
                    entry.data = cursor.getBytes(1);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // an entry without data is dropped
        if (entry != null) {
            // A row with no bytes, such as an encrypted meta row whose value row is missing, is
            // deleted from both databases and reported as a miss.
            if (entry.data == null) {
                canStoreEntry(entry);
                remove(key);
                return null;
            }
        }

        return entry;
    }

    protected InputStream createInputStream(CacheEntry entry) {
        if (entry == null) return null;

        // Reads the bytes that get already loaded into the entry; no database access happens here.
        return new ByteArrayInputStream(entry.data);
    }

    protected OutputStream createOutputStream(CacheEntry entry) {
        if (entry == null) return null;

        // Bytes written reach entry.data only when the stream is flushed, so saveEntry has to run
        // after that flush.
        return entry.openOutputStream();
    }

    public synchronized boolean saveEntry(CacheEntry entry) {
        if (entry == null) return false;

        synchronized (this) {
            if (metaDb == null) {
                metaDb = openMetaDb();
            }
        }

        // entry.data must be non-null, since its length becomes the stored size; a 10-byte payload
        // records size 10 and the current time.
        entry.setSize(entry.data.length);
        entry.time = System.currentTimeMillis();

        // Encrypted entries are split: the meta row leaves the value column out so it stays null,
        // and the bytes go to the value database; get reverses this by checking the encrypt
        // column.
        if (entry.encrypted) {
            synchronized (this) {
                if (valueDb == null) {
                    valueDb = openValueDb();
                }
            }
            // store into the MetaDb (normal)
            metaDb.execUpdate(String.format("insert or replace into %s (key, encrypt, size, time, className) values (?, ?, ?, ?, ?)", "AVFS_KV_TABLE"), new Object[]{entry.key, entry.encrypted ? 1 : 0, entry.size, entry.time, entry.className});
            // store into the ValueDb (special for encrypted)
            valueDb.execUpdate(String.format("insert or replace into %s (key, value) values (?, ?)", "AVFS_KV_TABLE"), new Object[]{entry.key, entry.data});
        } else {
            // Plain entries keep bytes and metadata in one meta row, with size and time taken from
            // data.length and a fresh clock reading.
            metaDb.execUpdate(String.format("insert or replace into %s (key, value, encrypt, size, time, className) values (?, ?, ?, ?, ?, ?)", "AVFS_KV_TABLE"), new Object[]{entry.key, entry.data, entry.encrypted ? 1 : 0, entry.data.length, System.currentTimeMillis(), entry.className});
        }

        // Returns false only for a null entry.
        return true;
    }

    /**
     * remove entry by key
     */
    @Override
    public synchronized boolean remove(String key) {
        // Every path of this method returns true, including an empty key.
        if (TextUtils.isEmpty(key)) {
            return true;
        }

        // Without the meta database file there is nothing to delete, so it returns without opening
        // a database; the value file is checked the same way below.
        if (!CacheFiles.getMetaFile(cacheDir).exists()) {
            return true;
        }

        synchronized (this) {
            if (metaDb == null) {
                metaDb = openMetaDb();
            }
        }

        // Deleting from both databases covers plain and encrypted entries, since the key's bytes
        // can be in either.
        metaDb.execUpdate(String.format("delete from %s where key = ?", "AVFS_KV_TABLE"), new Object[]{key});

        if (!CacheFiles.getValueFile(cacheDir).exists()) {
            return true;
        }

        synchronized (this) {
            if (valueDb == null) {
                valueDb = openValueDb();
            }
        }

        valueDb.execUpdate(String.format("delete from %s where key = ?", "AVFS_KV_TABLE"), new Object[]{key});

        return true;
    }

    /**
     * clear
     */
    @Override
    public synchronized boolean clear() {
        if (!CacheFiles.getMetaFile(cacheDir).exists()) {
            return true;
        }

        synchronized (this) {
            if (metaDb == null) {
                metaDb = openMetaDb();
            }
        }

        metaDb.execUpdate(String.format(dropTableSql));

        synchronized (this) {
            // Dropping the table and nulling the handle makes the next openMetaDb re-run the
            // CREATE TABLE, leaving an empty table.
            metaDb = null;
        }

        if (!CacheFiles.getValueFile(cacheDir).exists()) {
            return true;
        }

        synchronized (this) {
            if (valueDb == null) {
                valueDb = openValueDb();
            }
        }

        valueDb.execUpdate(String.format(dropTableSql));

        synchronized (this) {
            // Same reset for the value database.
            valueDb = null;
        }

        return true;
    }

}

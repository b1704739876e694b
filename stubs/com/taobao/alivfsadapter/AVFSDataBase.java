// Stand-in for alivfs (Alibaba virtual file system adapter, not served on Maven): a SQLite database
// file, worked in-process with Android's SQLite. The SQL is the caller's; values always go as
// bound parameters.
package com.taobao.alivfsadapter;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class AVFSDataBase {
    private final String path;
    private SQLiteDatabase db;

    public AVFSDataBase(String path) {
        this.path = path;
    }

    private synchronized SQLiteDatabase db() {
        if (db == null || !db.isOpen()) {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
        }
        return db;
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
        }
    }

    public void execUpdate(String sql) {
        db().execSQL(sql);
    }

    public void execUpdate(String sql, Object[] args) {
        db().execSQL(sql, args == null ? new Object[0] : args);
    }

    public AVFSDBCursor execQuery(String sql) {
        return execQuery(sql, null);
    }

    public AVFSDBCursor execQuery(String sql, Object[] args) {
        String[] selectionArgs = null;
        if (args != null) {
            selectionArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                selectionArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return new AVFSDBCursor(db().rawQuery(sql, selectionArgs));
    }
}

// Stand-in for alivfs (Alibaba virtual file system adapter, not served on Maven): the rows of an
// AVFSDataBase query (an Android SQLite cursor).
package com.taobao.alivfsadapter;

import android.database.Cursor;

public class AVFSDBCursor {
    private final Cursor cursor;

    AVFSDBCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean next() {
        return cursor.moveToNext();
    }

    public String getString(int column) {
        return cursor.getString(column);
    }

    public int getInt(int column) {
        return cursor.getInt(column);
    }

    public long getLong(int column) {
        return cursor.getLong(column);
    }

    public byte[] getBytes(int column) {
        return cursor.getBlob(column);
    }

    public void close() {
        cursor.close();
    }
}

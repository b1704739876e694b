// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): opens
// the meta and value databases of an SQLite cache folder.
package cachedb;

import com.taobao.alivfsadapter.AVFSDataBase;

import cacheutil.CacheFiles;

public final class DatabaseFactory {
    private static final DatabaseFactory INSTANCE = new DatabaseFactory();

    private DatabaseFactory() {
    }

    public static DatabaseFactory getInstance() {
        return INSTANCE;
    }

    public AVFSDataBase openMetaDatabase(String cacheDir) {
        return new AVFSDataBase(CacheFiles.getMetaFile(cacheDir).getAbsolutePath());
    }

    public AVFSDataBase openValueDatabase(String cacheDir) {
        return new AVFSDataBase(CacheFiles.getValueFile(cacheDir).getAbsolutePath());
    }
}

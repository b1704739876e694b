// Stand-in for alivfs (Alibaba virtual file system adapter, not served on Maven): hands out the
// database factory (SQLite files, see AVFSDataBase) and the cache monitor (none: the metrics
// reporting of the SDK is not rebuilt, and the callers skip reporting when it is null).
package com.taobao.alivfsadapter;

public final class AVFSAdapterManager {
    private static final AVFSAdapterManager INSTANCE = new AVFSAdapterManager();
    private final DBFactory dbFactory = new DBFactory();

    /** Opens (creating if needed) the database file at a path. */
    public static final class DBFactory {
        public AVFSDataBase createDataBase(String path) {
            return new AVFSDataBase(path);
        }
    }

    private AVFSAdapterManager() {
    }

    public static AVFSAdapterManager getInstance() {
        return INSTANCE;
    }

    public DBFactory getDBFactory() {
        return dbFactory;
    }

    public AVFSSDKAppMonitor getCacheMonitor() {
        return null;
    }
}

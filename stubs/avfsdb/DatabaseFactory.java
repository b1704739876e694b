// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): opens
// a module's index database (one per module, kept open).
package avfsdb;

import com.taobao.alivfsadapter.AVFSDataBase;
import com.taobao.alivfsadapter.AVFSFiles;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DatabaseFactory {
    private static final DatabaseFactory INSTANCE = new DatabaseFactory();
    private final Map<String, AVFSDataBase> databases = new HashMap<>();

    private DatabaseFactory() {
    }

    public static DatabaseFactory getInstance() {
        return INSTANCE;
    }

    public synchronized AVFSDataBase getDatabase(String module) {
        AVFSDataBase db = databases.get(module);
        if (db == null) {
            db = new AVFSDataBase(new File(AVFSFiles.moduleDir(module), "index.db").getAbsolutePath());
            databases.put(module, db);
        }
        return db;
    }
}

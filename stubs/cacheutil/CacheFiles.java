// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): file
// names of the SQLite key-value cache (meta and value database files in a cache folder).
package cacheutil;

import com.taobao.alivfsadapter.AVFSFiles;

import java.io.File;

public final class CacheFiles {
    /** Encryption flag bit of an entry type. */
    public static final int ENCRYPTED_TYPE = 1;

    private CacheFiles() {
    }

    public static boolean isEncryptedType(int type) {
        return (type & ENCRYPTED_TYPE) != 0;
    }

    public static File getMetaFile(String cacheDir) {
        return new File(AVFSFiles.moduleDir(cacheDir), "meta.db");
    }

    public static File getValueFile(String cacheDir) {
        return new File(AVFSFiles.moduleDir(cacheDir), "value.db");
    }
}

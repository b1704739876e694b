// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): files
// of the cache index and the source flags of an item.
package avfsutil;

import com.taobao.alivfsadapter.AVFSFiles;

import java.io.File;

public final class CacheFiles {
    /** Flag bit of an item that cleaning must not remove. */
    public static final int PROTECTED = 1;

    private CacheFiles() {
    }

    /** The module's legacy cache-index database file. */
    public static File getFile(String module) {
        return new File(AVFSFiles.moduleDir(module), "cache-index.db");
    }

    public static boolean isProtectedSource(int flag) {
        return (flag & PROTECTED) != 0;
    }
}

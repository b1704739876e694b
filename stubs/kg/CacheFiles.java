// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// root folder of all caches (there is one storage here, whatever the settings; it is made if
// missing).
package kg;

import com.taobao.alivfsadapter.AVFSFiles;

import java.io.File;

public final class CacheFiles {
    private CacheFiles() {
    }

    public static File getRootDir(boolean externalStorage, boolean forbidInternalStorage) {
        File root = AVFSFiles.root();
        if (!root.isDirectory()) {
            root.mkdirs();
        }
        return root;
    }
}

// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): file
// naming and checks of the file caches (files under AVFSFiles' module folders; no encryption:
// streams pass through).
package util;

import com.taobao.alivfsadapter.AVFSFiles;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public final class CacheFiles {
    /** Encryption flag bit of an entry. */
    public static final int ENCRYPT = 1;

    private CacheFiles() {
    }

    public static boolean isEncrypted(int encrypt) {
        return (encrypt & ENCRYPT) != 0;
    }

    public static boolean shouldEncrypt(int encrypt) {
        return isEncrypted(encrypt);
    }

    /** Whether the file (or, with isFile false, the folder) exists. */
    public static boolean checkFile(File file, boolean isFile) {
        return file != null && file.exists() && (isFile ? file.isFile() : file.isDirectory());
    }

    public static File getStorageDir(String module) {
        return AVFSFiles.moduleDir(module);
    }

    public static File getCacheDir(String module) {
        return new File(getStorageDir(module), "files");
    }

    public static File getLevelCacheDir(String module) {
        return new File(getStorageDir(module), "level-files");
    }

    public static String getFileName(String key) {
        return AVFSFiles.md5(key);
    }

    public static String getEncryptedFileName(String key) {
        return AVFSFiles.md5(key) + ".e";
    }

    public static String getLevelFileName(String key, String extendKey) {
        return AVFSFiles.md5(key + "#" + extendKey);
    }

    /** A sub-folder picked by the name's first two characters, so no folder grows too large. */
    public static File getSubDir(File parent, String name) {
        String hash = AVFSFiles.md5(name);
        return new File(parent, hash.substring(0, 2));
    }

    public static String computeMd5(File file) {
        return AVFSFiles.md5(file);
    }

    public static InputStream wrapInput(String key, InputStream stream) {
        return stream;
    }

    public static OutputStream wrapOutput(String key, OutputStream stream) {
        return stream;
    }
}

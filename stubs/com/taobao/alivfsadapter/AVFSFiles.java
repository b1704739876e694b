// Stand-in helper for alivfs (Alibaba virtual file system SDK, not served on Maven), used by the
// alivfs stand-ins: where the cache files live - under the app's cache folder (java.io.tmpdir on
// Android), folder "avfs", one sub-folder per module.
package com.taobao.alivfsadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class AVFSFiles {
    private AVFSFiles() {
    }

    public static File root() {
        return new File(System.getProperty("java.io.tmpdir", "."), "avfs");
    }

    public static File moduleDir(String module) {
        return new File(root(), module == null ? "default" : module);
    }

    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    public static String md5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

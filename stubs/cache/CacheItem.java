// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): one
// entry of a file cache (key, size, time, class, encryption flag).
package cache;

public class CacheItem {
    public String key;
    public long size;
    public long time;
    public String className;
    protected int encrypt;

    /** Entries with the same key share one lock. */
    public String getLockKey() {
        return key;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getEncrypt() {
        return encrypt;
    }

    public String getMd5() {
        return null;
    }

    public boolean isEncrypted() {
        return encrypt != 0;
    }

    public boolean hasMd5() {
        return getMd5() != null;
    }
}

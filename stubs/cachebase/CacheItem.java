// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): one
// entry of the SQLite key-value cache (key, type, size, time, class).
package cachebase;

public class CacheItem {
    public String key;
    public int type;
    public long size;
    public long time;
    public String className;

    public void setSize(long size) {
        this.size = size;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEncrypted() {
        return false;
    }

    public boolean hasClassName() {
        return className != null && !className.isEmpty();
    }
}

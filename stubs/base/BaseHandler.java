// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// base of an SQLite-cache handler: holds the storage and its settings.
package base;

import cachebase.CacheStorage;

public abstract class BaseHandler {
    protected final String name;
    protected CacheStorage cache;
    protected final CacheStorage.Options options = new CacheStorage.Options();

    protected BaseHandler(String name) {
        this.name = name;
    }

    public abstract void handleFlag(int flag);
}

// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// base of a file-cache channel: holds the module's storage and turns its events into onEvent.
package core;

import cache.CacheStorage;

public abstract class BaseHandler {
    protected final String name;
    protected CacheStorage cache;
    protected final CacheStorage.Callback callback = new CacheStorage.Callback() {
        @Override
        public void onEvent(int event) {
            BaseHandler.this.onEvent(event);
        }
    };

    protected BaseHandler(String name) {
        this.name = name;
    }

    public abstract void onEvent(int event);
}

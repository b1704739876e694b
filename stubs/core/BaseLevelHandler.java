// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// base of a two-level file-cache channel: holds the module's storage and turns its events into
// onEvent.
package core;

import cache.CacheStorage;
import cache.LevelClassLoaderListener;

public abstract class BaseLevelHandler {
    protected final String name;
    protected LevelClassLoaderListener cache;
    protected final CacheStorage.Callback callback = new CacheStorage.Callback() {
        @Override
        public void onEvent(int event) {
            BaseLevelHandler.this.onEvent(event);
        }
    };

    protected BaseLevelHandler(String name) {
        this.name = name;
    }

    public abstract void onEvent(int event);
}

/*
 * Level-based handler backed by an AvfsLevelFileCache named after the channel, with the inherited
 * callback attached to that cache.
 */
package channel;

import app.cache.avfs.AvfsLevelFileCache;

import core.BaseLevelHandler;

public class DataChannel extends BaseLevelHandler {
    public DataChannel(String name) {
        super(name);
        cache = new AvfsLevelFileCache(this.name);
        ((AvfsLevelFileCache) cache).setCallback(callback);
    }

    @Override
    public void onEvent(int event) {

    }
}

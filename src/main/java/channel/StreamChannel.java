/*
 * Plain handler backed by an AvfsFileCache that receives the inherited callback.
 */
package channel;

import app.cache.avfs.AvfsFileCache;

import core.BaseHandler;

public class StreamChannel extends BaseHandler {
    /**
     * This initializer runs after super(name) returns, so it reads name as the base constructor
     * left it.
     */
    private final AvfsFileCache channel = new AvfsFileCache(name);

    public StreamChannel(String name) {
        super(name);
        cache = channel;
        channel.setCallback(callback);
    }

    @Override
    public void onEvent(int event) {

    }
}

/*
 * Handler that, after the base constructor runs, swaps in SQLite cache storage named and
 * configured from inherited fields.
 */
package bridge;

import base.BaseHandler;
import app.cache.SqliteCacheStorage;

public class BaseRequestHandler extends BaseHandler {

    public BaseRequestHandler(String cacheName) {
        super(cacheName);
        cache = new SqliteCacheStorage(name);
        cache.applyOptions(options);
    }

    //不做处理
    @Override
    public void handleFlag(int flag) {

    }
}

// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// listener told of every value added, changed or removed in a module's cache.
package dg;

public abstract class Store {
    public abstract void onValueAdded(String moduleName, String key, String extendsKey, long size, long time, int flag,
                                      int sourceType);

    public abstract void onValueModified(String moduleName, String key, String extendsKey, long size, long time, int flag,
                                         int sourceType);

    public abstract void onValueRemoved(String moduleName, String key, String extendsKey, long size, long time, int flag,
                                        int sourceType);
}

/*
 * Base for ObjectCache implementations that keeps the module name and class loader and turns the
 * synchronous put, remove and clear calls into AsyncTask work that reports its result to a
 * callback. The put and putAsync calls both route to putWithMode with mode 0. The async variants
 * call putWithMode, remove or clear from doInBackground, so subclasses implement those three, and
 * callbacks run on the background thread rather than the main thread.
 */
package avfs.cache2;

import android.os.AsyncTask;
import android.text.TextUtils;

import gg.CacheStorage;

public abstract class AbstractCache implements ObjectCache {


    /**
     * Optional; it is used here only to forward the class loader, and nothing is forwarded while
     * it is null.
     */
    public CacheStorage delegate;
    /**
     * 模块名字
     */
    protected String moduleName;

    protected AbstractCache(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            // Empty names are rejected as well as null ones, despite the message.
            throw new IllegalArgumentException("Module Name cannot be null!");
        }
        this.moduleName = moduleName;
    }

    /**
     * 异步写入
     *
     * @param callback 回调
     */
    @Override
    public void putAsync(String key, Object obj, SetCallback callback) {
        // Mode 0 is the same value as CacheManager.DEFAULT_MODE.
        putAsyncWithMode(key, obj, 0, callback);
    }

    /**
     * 写入
     */
    @Override
    public boolean put(String key, Object obj) {
        return putWithMode(key, obj, 0);
    }

    /**
     * 删除
     */
    @Override
    public void removeAsync(final String key, final RemoveCallback callback) {

        // The callback is called directly with remove's result, so it must not be null.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                callback.onObjectRemoveCallback(key,remove(key));
                return null;
            }
        }.execute();

    }

    /**
     * 清空
     */
    @Override
    public void clearAsync(final AllRemoveCallback callback) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                callback.onAllObjectRemoveCallback(clear());
                return null;
            }
        }.execute();
    }


    @Override
    public void setClassLoader(ClassLoader loader) {
        // The loader is kept for subclasses even when no delegate is set.
        classLoader = loader;
        if (delegate != null) {
            delegate.setClassLoader(loader);
        }
    }

    /**
     * 异步写入
     */
    public void putAsyncWithMode(final String key, final Object obj, final int mode, final SetCallback callback) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                callback.onObjectSetCallback(key,putWithMode(key, obj, mode));
                return null;
            }
        }.execute();

    }


    /**
     * 类加载器
     */
    protected ClassLoader classLoader;
}

package avfs.cache2;

/**
 * 获取缓存的接口
 */
public interface ObjectCache {


    /**
     * 异步写入
     *
     * @param callback set callback
     */
    public void putAsync(String key, Object obj, SetCallback callback);

    /**
     * 写入
     *
     * @return true 成功
     *         false 失败
     */
    public boolean put(String key, Object obj);

    /**
     * 删除
     */
    public void removeAsync(String key, RemoveCallback callback);


    /**
     * 清空
     */
    public void clearAsync(AllRemoveCallback callback);


    /**
     * 指定缓存模式，的写入
     *
     * @return 返回写入结果
     */
    public boolean putWithMode(String key, Object obj, int mode);
    /**
     * 取出
     */
    public Object get(String key);

    /**
     * 删除. In TieredCache an empty key makes this return true, while isCached returns false for it.
     */
    public boolean remove(String key);

    public boolean isCached(String key);
    /**
     * 清空
     */
    public boolean clear();

    /**
     * 缓存整理
     */
    public void trim(int mode);

    /**
     * 设置类加载器
     */
    public void setClassLoader(ClassLoader loader);

    /**
     * Callbacks for the async operations. AbstractCache calls them from an AsyncTask background
     * thread, passing the key and the boolean result.
     */
    public static interface SetCallback {

        public void onObjectSetCallback(String key,boolean isSuccess);
    }

    public static interface RemoveCallback {

        public void onObjectRemoveCallback(String key,boolean isSuccess);
    }

    public static interface AllRemoveCallback {

        public void onAllObjectRemoveCallback(boolean isSuccess);
    }
}

/*
 * Per-module settings for expiry, eviction, size limit, in-memory tier sizes and storage location.
 * ModuleCache reads the memory sizes and storage flags when it builds its tiers. The default
 * limitSize is 10 * 1024 * 1024 = 10,485,760 bytes.
 */
package avfs.cache2;

public class CacheConfig {

    /**
     * 过期日期
     */
    public long expireDate;
    /**
     * 过期策略
     */
    public String strategy = "LRU";
    /**
     * 淘汰数
     */
    public int dismission = 0;
    /**
     * 大小限制，单位Byte
     * 默认10M
     */
    public Long limitSize = 10 * 1024 * 1024L;

    /**
     * 此模块允许的内存缓存大小(File内存)
     * <p/>
     * -1: 表示默认的内存配置
     * 0 : 表示没有内存，全部文件
     * > 0 : 限制内存大小
     */
    public long fileMemMaxSize = -1L;

    /**
     * 此模块允许的内存缓存大小 （SQLITE内存）
     * <p/>
     * -1: 表示默认的内存配置
     * 0 : 表示没有内存，全部文件
     * > 0 : 限制内存大小
     */
    public long sqliteMemMaxSize = -1L;

    /**
     * ModuleCache.getLevelFileCache passes this as the allowSync argument of CompositeLevelCache.
     */
    public boolean hasTopMemoryCache = false;

    /***
     * true  存储外部
     * false 存在内部
     *
     */
    public boolean externalStorage = true;

    /**
     * true
     * 禁止内部存储
     */
    public boolean forbidInternalStorage = false;

    @Override
    public String toString() {
        // The prefix is a fixed text, not taken from the class name; a null limitSize prints as
        // "null".
        final StringBuilder sb = new StringBuilder("AVFSCacheConfig{");
        sb.append("expireDate=").append(expireDate);
        sb.append(", strategy='").append(strategy).append('\'');
        sb.append(", dismission=").append(dismission);
        sb.append(", limitSize=").append(limitSize);
        sb.append(", fileMemMaxSize=").append(fileMemMaxSize);
        sb.append(", sqliteMemMaxSize=").append(sqliteMemMaxSize);
        sb.append(", hasTopMemoryCache=").append(hasTopMemoryCache);
        sb.append(", externalStorage=").append(externalStorage);
        sb.append(", forbidInternalStorage=").append(forbidInternalStorage);
        sb.append('}');
        return sb.toString();
    }
}

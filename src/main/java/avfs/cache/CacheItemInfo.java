/*
 * Holds the values of one cached item as stored in the item table, with a null or empty extend key
 * normalized to "" so that it matches the table's key column.
 */
package avfs.cache;

import android.text.TextUtils;

import avfsutil.CacheFiles;

public class CacheItemInfo {
    private String key;
    private String extendKey;
    private long size;
    private long time;
    private int source;
    private int flag;

    public CacheItemInfo(String key, String extendKey, long size, long time, int flag, int source) {
        this.key = key;

        // TextUtils.isEmpty treats null and "" alike, so both are stored as "" and share one
        // primary key.
        if (TextUtils.isEmpty(extendKey)) {
            extendKey = "";
        }

        this.extendKey = extendKey;
        this.size = size;
        this.time = time;
        this.flag = flag;
        this.source = source;

    }

    public String getExtendKey() {
        return extendKey;
    }

    public int getFlag() {
        return flag;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }

    public int getSource() {
        return source;
    }

    public long getTime() {
        return time;
    }

    /**
     * Protection is decided from flag, not from source; cleanItems skips protected items entirely.
     */
    public boolean isProtected() {
        return CacheFiles.isProtectedSource(this.flag);
    }

    @Override
    public String toString() {
        // flag is not included in the text.
        StringBuilder localStringBuilder = new StringBuilder("AVFSCacheItemInfo{");
        localStringBuilder.append("key='").append(this.key).append('\'');
        localStringBuilder.append(", extend_key='").append(this.extendKey).append('\'');
        localStringBuilder.append(", size=").append(this.size);
        localStringBuilder.append(", time=").append(this.time);
        localStringBuilder.append(", source=").append(this.source);
        localStringBuilder.append('}');
        return localStringBuilder.toString();
    }
}

/*
 * Cache entry holding one row of an AVFS file index: the stored file name, MD5, optional extend
 * key and extra data. Its encryption state is the inherited encrypt value, read through
 * CacheFiles.
 */
package app.cache.avfs;

import android.text.TextUtils;

import cache.CacheItem;
import util.CacheFiles;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AvfsCacheEntry extends CacheItem {

    public String extendKey;
    public String extendedData;

    public String fileName;
    public String md5;

    @Override
    public String getMd5() {
        return md5;
    }

    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public boolean isEncrypted() {
        return CacheFiles.isEncrypted(this.encrypt);
    }

    @Override
    public boolean hasMd5() {
        return this.md5 != null && !TextUtils.isEmpty(this.md5);
    }
}

/*
 * Holds one cached value as a byte array plus its metadata, extending the shared cache item with
 * an encrypted flag and extended data. Writers fill data through openOutputStream, whose flush
 * copies everything written so far into data; setType keeps the encrypted flag in step with the
 * type.
 */
package app.cache;

import android.text.TextUtils;

import cachebase.CacheItem;

import cacheutil.CacheFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CacheEntry extends CacheItem {
    public byte[] data;
    public String extendedData;
    public boolean encrypted;

    @Override
    public String getClassName() {
        return null;
    }

    public OutputStream openOutputStream() {
        return new ByteArrayOutputStream() {
            @Override
            public void flush() throws IOException {
                super.flush();
                data = this.toByteArray();
            }
        };
    }

    public void setType(int type) {
        this.type = type;
        this.encrypted = CacheFiles.isEncryptedType(type);
    }

    // Extended data is not kept by this entry type.
    public void setExtendedData(String extendedData) {
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean hasClassName() {
        return !TextUtils.isEmpty(getClassName());
    }
}

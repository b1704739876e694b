/*
 * Keeps values in memory as byte arrays keyed by string, bounded by a total byte size, and
 * recycles the arrays of replaced or evicted entries through a pool sorted by length. put picks a
 * path by the value's class: six String or boxed types are encoded as an ASCII type tag followed
 * by the value's text, and any other Serializable value is stored as Java serialization bytes. A
 * pooled array may be longer than its payload, so valueLengths records each key's payload length,
 * and getObject uses it to cut the text or bound the deserialization stream. currentSize and
 * currentFreeSize track the bytes held by entries and by the pool, and trimToSize evicts in
 * insertion order until currentSize fits. Every method of the cache except setClassLoader is
 * synchronized on the instance.
 */
package avfs.memory;

import android.text.TextUtils;

import app.convert.ClassLoaderObjectInputStream;

import avfs.log.CacheLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LruByteCache {
    /**
     * Limit for the summed lengths of stored arrays; trimToSize replaces it only when given a
     * positive size.
     */
    public long maxSize = 1024 * 1024L;
    /**
     * Limit for the summed lengths of pooled arrays; releaseBuffer also refuses any single array
     * longer than this.
     */
    private long maxFreeSize = 1024 * 1024L;

    /**
     * Sum of the lengths of the arrays in entries, which can exceed the payload bytes when a
     * reused array is longer than needed.
     */
    public long currentSize = 0L;
    private long currentFreeSize = 0L;
    /**
     * Created without access ordering, so iteration, and therefore eviction, follows insertion
     * order, and reading a key does not move it.
     */
    public LinkedHashMap<String, byte[]> entries;

    /**
     * Handed to the object stream that reads Serializable values back in getObject.
     */
    private ClassLoader classLoader;
    /**
     * Orders arrays by length only, which keeps freeBuffers ascending so the smallest array that
     * fits comes first and the largest sits last.
     */
    protected static final Comparator<byte[]> sizeComparator = new Comparator<byte[]>() {
        public int compare(byte[] lhs, byte[] rhs) {
            return lhs.length - rhs.length;
        }
    };

    private List<byte[]> freeBuffers = new ArrayList<>(64);
    /**
     * Payload length per key: the length of the value text for tagged entries, or the serialized
     * byte count for objects.
     */
    protected HashMap<String, Integer> valueLengths = new HashMap<>();

    /**
     * maxSize is taken as given, while a maxFreeSize of zero or less keeps the 1 MiB default.
     */
    public LruByteCache(long maxSize, long maxFreeSize) {
        this.entries = new LinkedHashMap<>();
        this.maxSize = maxSize;
        if (maxFreeSize > 0) {
            this.maxFreeSize = maxFreeSize;
        }
    }

    // Entries are stored as a type tag followed by the value's text.
    private synchronized Boolean getBoolean(String key) {
        // The tag is 7 bytes long, so for a stored true the array begins BOOLEANtrue, the stored
        // length is 4 and substring(7, 11) yields true; any bytes past the payload in a reused
        // array are cut off.
        String sValue = new String(entries.get(key));
        int valueLength = valueLengths.get(key);
        sValue = sValue.substring(7, "BOOLEAN".getBytes().length + valueLength);
        return Boolean.valueOf(sValue);
    }

    private synchronized Double getDouble(String key) {
        String sValue = new String(entries.get(key));
        int valueLength = valueLengths.get(key);
        // DOUBLE is 6 bytes, so 2.5 is stored as DOUBLE2.5 and substring(6, 9) gives 2.5.
        sValue = sValue.substring(6, valueLength + 6);
        return Double.valueOf(sValue);
    }

    private synchronized Float getFloat(String key) {
        String sValue = new String(entries.get(key));
        int valueLength = valueLengths.get(key);
        // FLOAT is 5 bytes, so the value text starts at index 5.
        sValue = sValue.substring(5, valueLength + 5);
        return Float.valueOf(sValue);
    }

    private synchronized Integer getInteger(String key) {
        String sValue = new String(entries.get(key));
        int valueLength = valueLengths.get(key);
        // For 42 the array begins INT42, the stored length is 2 and substring(3, 5) gives 42.
        sValue = sValue.substring(3, valueLength + 3);
        return Integer.valueOf(sValue);
    }

    private synchronized Long getLong(String key) {
        String sValue = new String(entries.get(key));
        int valueLength = valueLengths.get(key);
        // LONG is 4 bytes, so the value text starts at index 4.
        sValue = sValue.substring(4, valueLength + 4);
        return Long.valueOf(sValue);
    }

    private synchronized String getString(String key) {
        String sValue = new String(entries.get(key));
        int valueLength = valueLengths.get(key);
        // STRING is also 6 bytes; the stored length bounds the text so the tail of a longer reused
        // array is left out.
        sValue = sValue.substring(6, valueLength + 6);
        return sValue;
    }

    private synchronized Boolean putBoolean(String key, Boolean value) {
        // An empty key or a null value stores nothing; each put helper returns null whether it
        // stores or not.
        if (TextUtils.isEmpty(key) || value == null) {
            return null;
        }
        String sValue = String.valueOf(value);
        // obtainBuffer may return a pooled array longer than tag plus text; only the front is
        // overwritten, and the stored length marks where the value ends.
        byte[] newTmpEntry = obtainBuffer("BOOLEAN".getBytes().length + sValue.getBytes().length);
        System.arraycopy("BOOLEAN".getBytes(), 0, newTmpEntry, 0, "BOOLEAN".getBytes().length);
        System.arraycopy(sValue.getBytes(), 0, newTmpEntry, "BOOLEAN".getBytes().length, sValue.getBytes().length);

        // Replacing a key returns the old array, whose length is taken off currentSize before the
        // array goes back to the pool.
        byte[] ret = entries.put(key, newTmpEntry);
        if (ret != null) {
            currentSize -= ret.length;
            releaseBuffer(ret);
        }
        currentSize += newTmpEntry.length;

        valueLengths.put(key, sValue.length());
        return null;
    }

    private synchronized Float putDouble(String key, Double value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return null;
        }
        String sValue = String.valueOf(value);
        byte[] newTmpEntry = obtainBuffer("DOUBLE".getBytes().length + sValue.getBytes().length);
        System.arraycopy("DOUBLE".getBytes(), 0, newTmpEntry, 0, "DOUBLE".getBytes().length);
        System.arraycopy(sValue.getBytes(), 0, newTmpEntry, "DOUBLE".getBytes().length, sValue.getBytes().length);

        byte[] ret = entries.put(key, newTmpEntry);
        if (ret != null) {
            currentSize -= ret.length;
            releaseBuffer(ret);
        }
        currentSize += newTmpEntry.length;

        valueLengths.put(key, sValue.length());
        return null;
    }

    private synchronized Float putFloat(String key, Float value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return null;
        }
        String sValue = String.valueOf(value);
        byte[] newTmpEntry = obtainBuffer("FLOAT".getBytes().length + sValue.getBytes().length);
        System.arraycopy("FLOAT".getBytes(), 0, newTmpEntry, 0, "FLOAT".getBytes().length);
        System.arraycopy(sValue.getBytes(), 0, newTmpEntry, "FLOAT".getBytes().length, sValue.getBytes().length);

        byte[] ret = entries.put(key, newTmpEntry);
        if (ret != null) {
            currentSize -= ret.length;
            releaseBuffer(ret);
        }
        currentSize += newTmpEntry.length;

        valueLengths.put(key, sValue.length());
        return null;
    }

    private synchronized Integer putInt(String key, Integer value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return null;
        }
        String sValue = String.valueOf(value);
        byte[] newTmpEntry = obtainBuffer("INT".getBytes().length + sValue.getBytes().length);
        System.arraycopy("INT".getBytes(), 0, newTmpEntry, 0, "INT".getBytes().length);
        System.arraycopy(sValue.getBytes(), 0, newTmpEntry, "INT".getBytes().length, sValue.getBytes().length);

        byte[] ret = entries.put(key, newTmpEntry);
        if (ret != null) {
            currentSize -= ret.length;
            releaseBuffer(ret);
        }
        currentSize += newTmpEntry.length;

        valueLengths.put(key, sValue.length());
        return null;
    }

    private synchronized Long putLong(String key, Long value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return null;
        }
        String sValue = String.valueOf(value);
        byte[] newTmpEntry = obtainBuffer("LONG".getBytes().length + sValue.getBytes().length);
        System.arraycopy("LONG".getBytes(), 0, newTmpEntry, 0, "LONG".getBytes().length);
        System.arraycopy(sValue.getBytes(), 0, newTmpEntry, "LONG".getBytes().length, sValue.getBytes().length);

        byte[] ret = entries.put(key, newTmpEntry);
        if (ret != null) {
            currentSize -= ret.length;
            releaseBuffer(ret);
        }
        currentSize += newTmpEntry.length;

        valueLengths.put(key, sValue.length());
        return null;
    }

    private synchronized String putString(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return null;
        }
        // Unlike the other helpers, the value is written as given, without String.valueOf.
        byte[] newTmpEntry = obtainBuffer("STRING".getBytes().length + value.getBytes().length);
        System.arraycopy("STRING".getBytes(), 0, newTmpEntry, 0, "STRING".getBytes().length);
        System.arraycopy(value.getBytes(), 0, newTmpEntry, "STRING".getBytes().length, value.getBytes().length);

        byte[] ret = entries.put(key, newTmpEntry);
        if (ret != null) {
            currentSize -= ret.length;
            releaseBuffer(ret);
        }
        currentSize += newTmpEntry.length;

        valueLengths.put(key, value.length());
        return null;
    }

    private synchronized void trimFreeBuffers() {
        CacheLog.debug("AVFSLruCache", "trimEmptyBufferToSize", "mMaxFreeSize:", maxFreeSize, "mCurrentFreeSize:", currentFreeSize);
        // freeBuffers is sorted ascending, so removing from the end drops the largest arrays
        // first; with limit 100 and pooled arrays of 30, 50 and 60 bytes, only the 60-byte array
        // goes, leaving 80.
        while (currentFreeSize > maxFreeSize) {
            byte[] freeBuffer = freeBuffers.remove(freeBuffers.size() - 1);
            currentFreeSize -= freeBuffer.length;
        }
    }

    protected synchronized boolean contains(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (entries.get(key) == null) {
            return false;
        }
        return true;
    }

    protected synchronized void clear() {
        // A size of zero or less takes trimToSize's empty-everything branch, which pools the
        // arrays and leaves maxSize unchanged.
        trimToSize(-1);
    }

    protected synchronized byte[] getRawBytes(String fullKey) {
        return entries.get(fullKey);
    }

    public synchronized Object getObject(String key) {
        if (entries.get(key) == null || entries.get(key).length < 0) {
            return null;
        } else {
            Object result = null;

            // this object may have been cached with PUT STRING.
            String sValue = new String(entries.get(key));
            // The tag at the front picks the decoder; no tag is a prefix of another, so the order
            // of these tests does not change the result.
            if (sValue.startsWith("STRING")) {
                result = getString(key);
                return result;
            } else if (sValue.startsWith("INT")) {
                result = getInteger(key);
                return result;
            } else if (sValue.startsWith("LONG")) {
                result = getLong(key);
                return result;
            } else if (sValue.startsWith("FLOAT")) {
                result = getFloat(key);
                return result;
            } else if (sValue.startsWith("BOOLEAN")) {
                result = getBoolean(key);
                return result;
            } else if (sValue.startsWith("DOUBLE")) {
                result = getDouble(key);
                return result;
            }

            // Anything without a tag is read as a serialized object, bounded by the stored byte
            // count so trailing bytes of a reused array are ignored; on a failure the error is
            // logged and null is returned.
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(getRawBytes(key), 0, valueLengths.get(key));
            ClassLoaderObjectInputStream ois = null;
            try {
                ois = new ClassLoaderObjectInputStream(arrayInputStream, classLoader);
                result = ois.readObject();
            } catch (Exception e) {
                CacheLog.error("AVFSLruCache", e, "Error getObject: ", key);
            } finally {
                try {
                    arrayInputStream.close();
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                }
            }
            return result;
        }
    }

    protected synchronized byte[] obtainBuffer(int length) {
        CacheLog.debug("AVFSLruCache", "offer", "required length:", length, "size of mFreeBytes:", freeBuffers.size());
        // The pool is ascending by length, so the first array that fits is the smallest that fits:
        // for a request of 10 with pooled lengths 4, 8 and 16, the 16-byte array is taken and its
        // length leaves currentFreeSize.
        for (int i = 0; i < freeBuffers.size(); i++) {
            byte[] data = freeBuffers.get(i);
            if (data.length >= length) {
                freeBuffers.remove(i);
                currentFreeSize -= data.length;
                CacheLog.debug("AVFSLruCache", "offer from mFreeBytes");
                return data;
            }
        }
        CacheLog.debug("AVFSLruCache", "offer from new");
        // With no fit, a new array of exactly the requested length is made.
        return new byte[length];
    }

    public synchronized Object put(String key, Object value) {
        // Dispatch compares exact class names, and a null value fails here on getClass.
        String valueClass = value.getClass().getName();
        if (valueClass.equals("java.lang.String")) {
            return putString(key, (String) value);
        } else if (valueClass.equals("java.lang.Integer")) {
            return putInt(key, (Integer) value);
        } else if (valueClass.equals("java.lang.Float")) {
            return putFloat(key, (Float) value);
        } else if (valueClass.equals("java.lang.Long")) {
            return putLong(key, (Long) value);
        } else if (valueClass.equals("java.lang.Boolean")) {
            return putBoolean(key, (Boolean) value);
        } else if (valueClass.equals("java.lang.Double")) {
            return putDouble(key, (Double) value);
        } else if (value instanceof Serializable) {
            // The value previously under the key is read before it is replaced and becomes the
            // return value; the tagged branches return null instead.
            Object result = getObject(key);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(value);
                byte[] dataArray = bos.toByteArray();

                // this code is almost the same as putString.
                byte[] bytes = obtainBuffer(dataArray.length);
                System.arraycopy(dataArray, 0, bytes, 0, dataArray.length);
                // The payload length is recorded because the array from obtainBuffer can be longer
                // than dataArray.
                valueLengths.put(key, dataArray.length);
                byte[] ret = entries.put(key, bytes);
                if (ret != null) {
                    currentSize -= ret.length;
                    releaseBuffer(ret);
                }
                currentSize += bytes.length;
                return result;
            } catch (Exception e) {
                CacheLog.error("AVFSLruCache", e, "Error putObject: ", key);
                return null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    bos.close();
                } catch (Exception e) {
                }
            }
        } else {
            // Values that match none of the listed classes and are not Serializable are rejected
            // with an exception.
            throw new RuntimeException("Object not Serializable!");
        }
    }

    protected synchronized void releaseBuffer(byte[] data) {
        if (data == null) {
            return;
        } else if (data.length > maxFreeSize || freeBuffers.contains(data)) {
            return;
        }
        CacheLog.debug("AVFSLruCache", "release", data.length);
        // binarySearch returns minus the insertion point minus one when no equal length exists;
        // for pooled lengths 4, 8 and 16 and a 10-byte array it returns -3, giving index 2, which
        // keeps the list sorted.
        int index = Collections.binarySearch(freeBuffers, data, sizeComparator);
        if (index < 0) {
            index = -index - 1;
        }
        freeBuffers.add(index, data);
        currentFreeSize += data.length;
        // Adding may push the pool over maxFreeSize, so the largest arrays are shed at once.
        trimFreeBuffers();
    }

    /**
     * Updates currentSize but does not pool the array; callers pass the returned array to
     * releaseBuffer when it should be reused.
     */
    protected synchronized byte[] remove(String key) {
        valueLengths.remove(key);
        byte[] previous = entries.get(key);
        if (previous != null) {
            currentSize -= previous.length;
        }
        return entries.remove(key);
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    protected synchronized void trimToSize(long maxSize) {
        CacheLog.debug("AVFSLruCache", "trimToSize", "mCurrentSize:" + currentSize + ", mCurrentCount:" + entries.size() + ", MaxSize:" + this.maxSize);
        // Only a positive size becomes the new limit; zero or less empties the cache instead and
        // leaves maxSize as it was.
        if (maxSize > 0) {
            this.maxSize = maxSize;
            while (currentSize > this.maxSize) {
                if (entries.size() > 0) {
                    // The first entry in iteration is the oldest inserted key, so it is evicted
                    // first.
                    Map.Entry<String, byte[]> toEvict = entries.entrySet().iterator().next();
                    byte[] value = entries.remove(toEvict.getKey());
                    valueLengths.remove(toEvict.getKey());
                    releaseBuffer(value);
                    currentSize -= value.length;
                }
            }
            // Pooled arrays larger than the new limit are discarded from the large end, stopping
            // at the first that fits.
            while (freeBuffers.size() > 0) {
                byte[] data = freeBuffers.get(freeBuffers.size() - 1);
                if (data.length > this.maxSize) {
                    freeBuffers.remove(freeBuffers.size() - 1);
                    currentFreeSize -= data.length;
                } else {
                    break;
                }
            }
        } else {
            // Each evicted array is offered to the pool, and then the length records and
            // currentSize are reset.
            while (entries.size() > 0) {
                Map.Entry<String, byte[]> toEvict = entries.entrySet().iterator().next();
                releaseBuffer(entries.remove(toEvict.getKey()));
            }
            valueLengths.clear();
            currentSize = 0;
        }
    }
}

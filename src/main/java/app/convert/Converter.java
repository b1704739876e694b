/*
 * Contract shared by the converters: write turns one cached value into bytes on a stream, and read
 * rebuilds that value, with a class loader for any classes it must load.
 */
package app.convert;

import androidx.annotation.NonNull;

import cache.CacheItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Converter {
    public abstract  Object read(@NonNull CacheItem id, @NonNull InputStream input, @NonNull ClassLoader loader);

    public abstract void write(@NonNull CacheItem id, @NonNull Object element, @NonNull OutputStream output) throws IOException;
}

/*
 * Stores any Serializable value with standard Java serialization. read decodes it through
 * ClassLoaderObjectInputStream so its classes load from the caller's loader.
 */
package app.convert;

import androidx.annotation.NonNull;

import cache.CacheItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class SerializableConverter extends Converter{

    @Override
    public Object read(@NonNull CacheItem id, @NonNull InputStream input, @NonNull ClassLoader loader) {
        try {
            // Reads one object graph. A ClassNotFoundException or IOException escapes unchanged
            // through sneakyThrow.
            ClassLoaderObjectInputStream in = new ClassLoaderObjectInputStream(input, loader);
            return in.readObject();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void write(@NonNull CacheItem id, @NonNull Object element, @NonNull OutputStream output) throws IOException {
        // Only the top-level object is checked. A non-serializable field inside it makes
        // writeObject throw NotSerializableException.
        if (element instanceof Serializable) {
            // The constructor writes the stream header that read's ObjectInputStream expects. The
            // wrapper is flushed but not closed, so output stays open for the caller.
            ObjectOutputStream out = new ObjectOutputStream(output);
            out.writeObject(element);
            out.flush();
        } else {
            throw new RuntimeException("Object Not Serializable!");
        }
    }

    // 不声明即可重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Converts a Float to its decimal text and back. write emits String.valueOf bytes, read gathers
 * the whole stream and parses it, and read errors are rethrown unchanged through sneakyThrow.
 */
package app.convert;

import androidx.annotation.NonNull;

import cache.CacheItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FloatConverter extends Converter{

    @Override
    public Float read(@NonNull CacheItem id, @NonNull InputStream input, @NonNull ClassLoader loader) {
        try {
            StringBuilder buf = new StringBuilder();
            byte[] buffer = new byte[1024];
            int len;
            // Everything up to the end of the stream becomes part of the parsed text.
            while ((len = input.read(buffer)) != -1) {
                buf.append(new String(buffer, 0, len));
            }
            // Float.valueOf ignores surrounding whitespace, and empty text throws
            // NumberFormatException. For example, "2.5" gives 2.5f.
            return Float.valueOf(buf.toString());
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void write(@NonNull CacheItem id, @NonNull Object element, @NonNull OutputStream output) throws IOException {
        // The cast throws ClassCastException when element is not a Float, for example a Double.
        writeFloat(id, (Float) element, output);
    }

    public void writeFloat(@NonNull CacheItem id, @NonNull Float element, @NonNull OutputStream output) throws IOException {

        output.write(String.valueOf(element).getBytes());
        output.flush();
    }

    // 不声明即可重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package app.convert;

import androidx.annotation.NonNull;

import cache.CacheItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts a Long to its decimal text and back. write emits String.valueOf bytes, read gathers the
 * whole stream and parses it, and read errors are rethrown unchanged through sneakyThrow.
 */
public class LongConverter extends Converter{

    @Override
    public Long read(@NonNull CacheItem id, @NonNull InputStream input, @NonNull ClassLoader loader) {
        try {
            StringBuilder buf = new StringBuilder();
            byte[] buffer = new byte[1024];
            int len;
            // Everything up to the end of the stream becomes part of the parsed text.
            while ((len = input.read(buffer)) != -1) {
                buf.append(new String(buffer, 0, len));
            }
            // Long.valueOf does not trim, so surrounding spaces, empty text or a value past the
            // long range throws NumberFormatException.
            return Long.valueOf(buf.toString());
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void write(@NonNull CacheItem id, @NonNull Object element, @NonNull OutputStream output) throws IOException {
        writeLong(id, (Long) element, output);
    }

    public void writeLong(@NonNull CacheItem id, @NonNull Long element, @NonNull OutputStream output) throws IOException {

        output.write(String.valueOf(element).getBytes());
        output.flush();
    }

    // 不声明即可重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Converts an Integer to its decimal text and back. write emits String.valueOf bytes, read gathers
 * the whole stream and parses it, and read errors are rethrown unchanged through sneakyThrow.
 */
package app.convert;

import androidx.annotation.NonNull;

import cache.CacheItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntegerConverter extends Converter{

    @Override
    public Integer read(@NonNull CacheItem id, @NonNull InputStream input, @NonNull ClassLoader loader) {
        try {
            StringBuilder buf = new StringBuilder();
            byte[] buffer = new byte[1024];
            int len;
            // Everything up to the end of the stream becomes part of the parsed text.
            while ((len = input.read(buffer)) != -1) {
                buf.append(new String(buffer, 0, len));
            }
            // Integer.valueOf does not trim, so " 12" or empty text throws NumberFormatException.
            // So does a value outside the int range, such as "2147483648".
            return Integer.valueOf(buf.toString());
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void write(@NonNull CacheItem id, @NonNull Object element, @NonNull OutputStream output) throws IOException {
        writeInteger(id, (Integer) element, output);
    }

    public void writeInteger(@NonNull CacheItem id, @NonNull Integer element, @NonNull OutputStream output) throws IOException {

        output.write(String.valueOf(element).getBytes());
        output.flush();
    }

    // 不声明即可重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

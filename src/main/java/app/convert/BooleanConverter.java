/*
 * Converts a Boolean to its text form and back. write stores the bytes of "true" or "false", and
 * read gathers the whole stream as text and parses it. Any exception from reading, including a
 * checked IOException, leaves read unchanged through sneakyThrow.
 */
package app.convert;

import androidx.annotation.NonNull;

import cache.CacheItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BooleanConverter extends Converter{

    @Override
    public Boolean read(@NonNull CacheItem id, @NonNull InputStream input, @NonNull ClassLoader loader) {
        try {
            StringBuilder buf = new StringBuilder();
            byte[] buffer = new byte[1024];
            int len;
            // The loop reads until the end of the stream, so the input must hold this one value
            // and nothing else.
            while ((len = input.read(buffer)) != -1) {
                buf.append(new String(buffer, 0, len));
            }
            // Boolean.valueOf returns true only for "true" in any letter case, so empty or other
            // text yields false, not an error.
            return Boolean.valueOf(buf.toString());
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void write(@NonNull CacheItem id, @NonNull Object element, @NonNull OutputStream output) throws IOException {
        writeBoolean(id, (Boolean) element, output);
    }

    public void writeBoolean(@NonNull CacheItem id, @NonNull Boolean element, @NonNull OutputStream output) throws IOException {

        output.write(String.valueOf(element).getBytes());
        output.flush();
    }

    // 不声明即可重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

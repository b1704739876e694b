/*
 * Converts a String to raw bytes and back. write emits getBytes(), and read gathers every byte to
 * the end of the stream before decoding.
 */
package app.convert;

import androidx.annotation.NonNull;

import cache.CacheItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringConverter extends Converter{

    @Override
    public String read(@NonNull CacheItem id, @NonNull InputStream input, @NonNull ClassLoader loader) {
        try {
            // 先收集全部字节再解码，避免多字节字符在缓冲区边界处被截断
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                buf.write(buffer, 0, len);
            }
            // Decodes with the platform default charset, the same one getBytes uses in
            // writeString, so both ends need the same default. An empty stream gives "".
            return new String(buf.toByteArray());
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void write(@NonNull CacheItem id, @NonNull Object element, @NonNull OutputStream output) throws IOException {
        // The cast throws ClassCastException for a non-String element.
        writeString(id, (String) element, output);
    }

    public void writeString(@NonNull CacheItem id, @NonNull String element, @NonNull OutputStream output) throws IOException {

        output.write(element.getBytes());
        output.flush();
    }

    // 不声明即可重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Reads a whole InputStream into one byte array. readChunks fills a queue of growing buffers, and
 * joinChunks copies the filled bytes into a single array of the exact total length. A
 * null-checking output stream that discards writes is also kept here.
 */
package io.bytes;

import com.google.common.base.Preconditions;

import com.google.common.math.IntMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public abstract class ByteStreamUtil {
    private static byte[] joinChunks(Queue<byte[]> chunks, int totalLength) {
        if (chunks.isEmpty()) {
            return new byte[0];
        } else {
            byte[] result = chunks.remove();
            // Fast path: when the first chunk holds exactly all the data, it is returned without
            // copying.
            if (result.length == totalLength) {
                return result;
            } else {
                int remaining = totalLength - result.length;
                result = Arrays.copyOf(result, totalLength);

                // Example for a 600-byte stream: chunks are 128 and 512 bytes. The result copies
                // the first 128, then remaining is 472, so 472 bytes come from the second chunk.
                // For an empty stream, remaining is -128 and the loop is skipped, so an empty
                // array comes back.
                while (remaining > 0) {
                    byte[] chunk = chunks.remove();
                    int count = Math.min(remaining, chunk.length);
                    System.arraycopy(chunk, 0, result, totalLength - remaining, count);
                    remaining -= count;
                }

                return result;
            }
        }
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        Preconditions.checkNotNull(input);
        ArrayDeque chunks = new ArrayDeque(20);
        return readChunks(input, chunks, 0);
    }

    private static byte[] readChunks(InputStream input, Queue<byte[]> chunks, int totalLength) throws IOException {
        // When totalLength is 0, Integer.highestOneBit gives 0, so the first chunk is 128 bytes.
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLength) * 2));

        while (totalLength < 2147483639) {
            int chunkSize = Math.min(bufferSize, 2147483639 - totalLength);
            byte[] chunk = new byte[chunkSize];
            chunks.add(chunk);

            // A read may return fewer bytes than asked, so the same chunk is refilled until it is
            // full or the stream ends.
            for (int offset = 0; offset < chunkSize; ) {
                int read = input.read(chunk, offset, chunkSize - offset);
                if (read == -1) {
                    return joinChunks(chunks, totalLength);
                }

                offset += read;
                totalLength += read;
            }

            // Chunk sizes go 128, 512, 2048, 8192, then double. saturatedMultiply stops the size
            // from overflowing int.
            bufferSize = IntMath.saturatedMultiply(bufferSize, bufferSize < 4096 ? 4 : 2);
        }

        // Once exactly 2147483639 bytes are read, one more read decides the outcome: end of stream
        // joins the chunks, and any extra byte throws OutOfMemoryError.
        if (input.read() == -1) {
            return joinChunks(chunks, 2147483639);
        } else {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
    }

    /**
     * Discards every byte but still throws for a null array or for offset and length outside the
     * array, as checkPositionIndexes enforces.
     */
    private static final OutputStream nullOutputStream = new OutputStream() {
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }

        public void write(int b) {
        }

        public void write(byte[] b) {
            Preconditions.checkNotNull(b);
        }

        public void write(byte[] b, int off, int len) {
            Preconditions.checkNotNull(b);
            Preconditions.checkPositionIndexes(off, off + len, b.length);
        }
    };
}

/*
 * Reads and writes values of any bit width over a byte array, most significant bit first within
 * each byte. The cursor is split into a byte index and a bit offset from 0 to 7. Reading, writing
 * and skipping methods advance that cursor and then call checkInvariant, which throws if the
 * cursor has passed limit. getBytePosition, copyBytes and skipBytes need the cursor on a byte
 * boundary, which alignToByte provides. setData, reset and resetFrom swap in a new array and
 * limit, and resetFrom then jumps to the source's position.
 */
package bitstream;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import java.nio.charset.Charset;

public final class BitBuffer {
    /**
     * Index of the byte holding the next bit; it may equal limit only when bitPos is 0.
     */
    private int bytePos;
    /**
     * Bits already consumed in buffer[bytePos], counted from the most significant end.
     */
    private int bitPos;
    public byte[] buffer;
    /**
     * Number of bytes of buffer that count as data, which may be less than buffer.length.
     */
    private int limit;

    public BitBuffer() {
        this.buffer = Util.EMPTY_BYTE_ARRAY;
    }

    private void checkInvariant() {
        int bytePos = this.bytePos;
        boolean valid;
        if (bytePos >= 0) {
            int limit = this.limit;
            // The cursor may sit exactly at limit only on a byte boundary, meaning every bit has
            // been consumed.
            valid = bytePos < limit || (bytePos == limit && this.bitPos == 0);
        } else {
            valid = false;
        }
        Assertions.checkState(valid);
    }

    public int bitsRemaining() {
        // Example: limit 4, bytePos 1 and bitPos 3 give 32 - 11 = 21.
        return (this.limit * 8) - getBitPosition();
    }

    public void alignToByte() {
        if (this.bitPos == 0) {
            return;
        }
        this.bitPos = 0;
        this.bytePos++;
        checkInvariant();
    }

    public int getBytePosition() {
        Assertions.checkState(this.bitPos == 0);
        return this.bytePos;
    }

    public int getBitPosition() {
        return (this.bytePos * 8) + this.bitPos;
    }

    public void writeBits(int value, int numBits) {
        if (numBits < 32) {
            // Keeps only the low numBits bits. At 32, 1 << 32 wraps to 1 and the mask would clear
            // everything, hence the guard.
            value &= (1 << numBits) - 1;
        }
        // min is how many of the bits fit in the current byte; shift is how many low bits of that
        // byte lie below them and must be kept.
        int min = Math.min(8 - this.bitPos, numBits);
        int bitPos = this.bitPos;
        int shift = 8 - bitPos - min;
        byte[] buffer = this.buffer;
        int bytePos = this.bytePos;
        // Clear the bits about to be written in the current byte, then fill them in.
        byte masked = buffer[bytePos] = (byte) (((65280 >> bitPos) | ((1 << shift) - 1)) & buffer[bytePos]);
        int remaining = numBits - min;
        buffer[bytePos] = (byte) (masked | ((value >>> remaining) << shift));
        int index = bytePos + 1;
        // Whole middle bytes are overwritten; exactly 8 leftover bits fall through to the tail
        // step.
        while (remaining > 8) {
            this.buffer[index] = (byte) (value >>> (remaining - 8));
            remaining -= 8;
            index++;
        }
        // The last remaining bits go to the top of the next byte, and its low tailShift bits are
        // kept. Example: bitPos 3 and numBits 10 put 5 bits in the low end of the first byte and 5
        // here, shifted left by 3.
        int tailShift = 8 - remaining;
        byte[] tailBuffer = this.buffer;
        tailBuffer[index] = (byte) (((value & ((1 << remaining) - 1)) << tailShift) | (tailBuffer[index] & ((1 << tailShift) - 1)));
        skipBits(numBits);
        checkInvariant();
    }

    public boolean readBit() {
        // 128 >> bitPos selects the bit at the cursor, most significant first.
        boolean set = (this.buffer[this.bytePos] & (128 >> this.bitPos)) != 0;
        skipBit();
        return set;
    }

    public int readBits(int numBits) {
        if (numBits == 0) {
            // Needed because -1 >>> 32 stays -1 in Java, so the mask below would keep every bit.
            return 0;
        }
        // bitPos is advanced first. Each loop pass takes a whole byte while more than 8 bits lie
        // past the current byte's start, and the final byte adds its top bitPos bits. Example:
        // bytes 0xAB 0xCD, bitPos 4, numBits 8: the loop adds 0xAB << 4 = 0xAB0, the last byte
        // adds 0xCD >> 4 = 0xC, and masking 0xABC to 8 bits gives 0xBC.
        this.bitPos += numBits;
        int result = 0;
        int bitPos;
        while (true) {
            bitPos = this.bitPos;
            if (bitPos <= 8) {
                break;
            }
            bitPos -= 8;
            this.bitPos = bitPos;
            result |= (this.buffer[this.bytePos++] & 255) << bitPos;
        }
        int bytePos = this.bytePos;
        int value = (-1 >>> (32 - numBits)) & (result | ((this.buffer[bytePos] & 255) >> (8 - bitPos)));
        // Reading up to a byte's end moves the cursor to the start of the next byte.
        if (bitPos == 8) {
            this.bitPos = 0;
            this.bytePos = bytePos + 1;
        }
        checkInvariant();
        return value;
    }

    public void readBytes(byte[] target, int offset, int numBits) {
        // Whole bytes come first: each target byte joins the low 8 - bitPos bits of one source
        // byte with the top bitPos bits of the next.
        int end = (numBits >> 3) + offset;
        for (; offset < end; offset++) {
            byte[] buffer = this.buffer;
            int bytePos = this.bytePos;
            int next = this.bytePos = bytePos + 1;
            int bitPos = this.bitPos;
            byte high = target[offset] = (byte) (buffer[bytePos] << bitPos);
            target[offset] = (byte) (((255 & buffer[next]) >> (8 - bitPos)) | high);
        }
        int bitsLeft = numBits & 7;
        if (bitsLeft == 0) {
            return;
        }
        // The leftover bitsLeft bits go into the top of target[end], and its other bits are kept.
        byte masked = target[end] &= 255 >> bitsLeft;
        int bitPos = this.bitPos;
        // When the leftover bits cross a byte boundary, the current byte's remaining bits go in
        // first and bitPos turns negative, so the next step takes only the rest from the following
        // byte. Example: bitPos 6 and bitsLeft 4 take 2 bits here and 2 from the next byte.
        if (bitPos + bitsLeft > 8) {
            target[end] = (byte) (masked | ((this.buffer[this.bytePos++] & 255) << bitPos));
            this.bitPos = bitPos - 8;
        }
        int newBitPos = this.bitPos + bitsLeft;
        this.bitPos = newBitPos;
        int bytePos = this.bytePos;
        target[end] = (byte) ((byte) (((255 & this.buffer[bytePos]) >> (8 - newBitPos)) << (8 - bitsLeft)) | target[end]);
        if (newBitPos == 8) {
            this.bitPos = 0;
            this.bytePos = bytePos + 1;
        }
        checkInvariant();
    }

    public long readLong(int numBits) {
        if (numBits <= 32) {
            // Returned unsigned, so 32 set bits give 4294967295 rather than -1.
            return Util.toUnsignedLong(readBits(numBits));
        }
        // Wider reads take the high numBits - 32 bits first, then the low 32, and join them.
        return Util.toLong(readBits(numBits - 32), readBits(32));
    }

    public void copyBytes(byte[] target, int offset, int length) {
        Assertions.checkState(this.bitPos == 0);
        System.arraycopy(this.buffer, this.bytePos, target, offset, length);
        this.bytePos += length;
        checkInvariant();
    }

    public String readString(int length, Charset charset) {
        byte[] bytes = new byte[length];
        copyBytes(bytes, 0, length);
        return new String(bytes, charset);
    }

    public void resetFrom(ParsableByteArray generationState) {
        setData(generationState.getData(), generationState.limit());
        // The source position counts bytes, so it is converted to bits.
        setBitPosition(generationState.getPosition() * 8);
    }

    public void reset(byte[] data) {
        setData(data, data.length);
    }

    public void setData(byte[] data, int limit) {
        this.buffer = data;
        this.bytePos = 0;
        this.bitPos = 0;
        this.limit = limit;
    }

    public void setBitPosition(int position) {
        this.bytePos = position / 8;
        // Example: position 19 gives byte 2, bit 3.
        this.bitPos = position - (this.bytePos * 8);
        checkInvariant();
    }

    public void skipBit() {
        this.bitPos++;
        int bitPos = this.bitPos;
        if (bitPos == 8) {
            this.bitPos = 0;
            this.bytePos++;
        }
        checkInvariant();
    }

    public void skipBits(int numBits) {
        int bytes = numBits / 8;
        this.bytePos += bytes;
        // Example: bitPos 6 plus 11 bits gives one whole byte and bitPos 9, which carries into
        // another byte and leaves bit 1.
        this.bitPos += numBits - (bytes * 8);
        int bitPos = this.bitPos;
        if (bitPos > 7) {
            this.bytePos++;
            this.bitPos = bitPos - 8;
        }
        checkInvariant();
    }

    public void skipBytes(int length) {
        Assertions.checkState(this.bitPos == 0);
        this.bytePos += length;
        checkInvariant();
    }

    public BitBuffer(byte[] data) {
        this(data, data.length);
    }

    /**
     * The cursor starts at bit 0 of data.
     */
    public BitBuffer(byte[] data, int limit) {
        this.buffer = data;
        this.limit = limit;
    }
}

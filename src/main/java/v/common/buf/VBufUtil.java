/*
 * Provides a sign-magnitude variable-length long codec and factory helpers for ByteBuffers and
 * VBuf streams. encodeNumber writes big-endian 7-bit continuation bytes and then a final byte that
 * carries 6 value bits plus a sign bit. decodeNumber reverses this.
 */
package v.common.buf;

import java.nio.ByteBuffer;

public class VBufUtil {

    // largest magnitude encodable with the given number of leading continuation bytes
    private static final long[] NUM_WINDOWS = {//
            0x000000000000003fL,//
            0x0000000000001fffL,//
            0x00000000000fffffL,//
            0x0000000007ffffffL,//
            0x00000003ffffffffL,//
            0x000001ffffffffffL,//
            0x0000ffffffffffffL,//
            0x007fffffffffffffL,//
            0x3fffffffffffffffL,//
            Long.MAX_VALUE//
    };

    // continuation bytes (high bit set, 7 bits each) first, then a last byte of 6 value bits and a sign bit
    public static final int encodeNumber(long value, OutputDataView output) {
        int l = 0;
        if (value < 0) {
            // Long.MIN_VALUE cannot be negated, so it is written as a single byte with the sign
            // set and magnitude zero.
            if (value == Long.MIN_VALUE) {
                output.writeByte(1);
                return 1;
            }
            value = -value;
            l = 1;
        }
        int n = 0;
        // Picks the fewest continuation bytes n whose 6+7n bits hold the magnitude.
        while (value > NUM_WINDOWS[n]) {
            n++;
        }
        byte b = (byte) (l | ((value & 0x3f) << 1));
        value = value >>> 6;
        int shift = n * 7;
        // Example: 100 gives n=1, so 0x81 is written and then final byte 72 ((100&63)<<1).
        while (shift > 0) {
            shift -= 7;
            output.writeByte((byte) (0x80L | (0x7f & (value >> shift))));
        }
        output.writeByte(b);
        return n + 1;
    }

    public static final long decodeNumber(InputDataView buf) {
        long n = 0, b = 0;
        // A byte read as negative has its high bit set and is a continuation byte.
        while ((b = buf.readByte()) < 0) {
            n = (n << 7) | (0x7f & b);
        }
        n = (n << 6) | (0x3f & (b >>> 1));
        if ((b & 1) != 0) {
            // A negative sign with zero magnitude is the encoding reserved for Long.MIN_VALUE.
            if (n == 0) {
                n = Long.MIN_VALUE;
            } else {
                n = -n;
            }
        }
        return n;
    }

    /* 统一缓冲区分配入口 */
    public static final ByteBuffer allocate(boolean isDirect, int capacity) {
        return isDirect ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }

    public static final VBufInputStream buildInput(VBuf<?> buf) {
        return new VBufInputStream(buf);
    }

    public static final VBufOutputStream buildOutput(VBuf<?> buf) {
        return new VBufOutputStream(buf);
    }
}

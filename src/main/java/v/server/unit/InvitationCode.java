/*
 * Reversibly maps any int to a 7-character base-36 code under a seed. encode splits the int into
 * four big-endian bytes and applies eight rounds of an XOR shift-register mix keyed by an 8-bit
 * shift derived from the seed. It then stores a prefix in 0..17 above bit 32. decode parses the
 * code, rebuilds the shift from the prefix and runs the inverse eight times, relying on
 * SeedRandom.seedNextInt being repeatable for the same argument.
 */
package v.server.unit;

import v.common.helper.NumberHelper;
import v.common.helper.StrUtil;
import v.common.unit.SeedRandom;

/**
 * <p>
 * 加密算法，获得7位字符串
 */
public final class InvitationCode {
    /**
     * 种子
     */
    private final int seed;

    /**
     * 计算次数8次
     */
    private static final int TIME = 8;

    /**
     * 256-1
     */
    private static final int MASK = 255;

    /**
     * Size的偏移值
     */
    private static final int SIZE_SHIFT = 32;

    /**
     * 最大值
     */
    public static final long MAX_VALUE = (1L << SIZE_SHIFT) - 1;

    /**
     * 随机前缀的取值个数
     */
    private static final int RANDOM_SIZE = 18;

    /**
     * <p>
     * 产生编码器，默认的编码器可以为每一个seed都进行编码和解码工作<br>
     * 要想用随机编码方式可以初始化不同编码器<br>
     * 编码范围： -2147483648 ~ 2147483647
     *
     * @param seed
     */
    public InvitationCode(int seed) {
        this.seed = seed;
    }

    /**
     * <h3>进行编码</h3>
     *
     * @param origin
     * @return
     */
    public final String encode(int origin) {
        final byte[] bytes = intToBytes(origin);

        // 18 prefixes times 2^32 is 77,309,411,328, just under 36^7 of 78,364,164,096, so the code
        // never needs an eighth digit.
        final int random = (SeedRandom.seedNextInt(seed ^ origin) & 0X7FFFFFFF) % RANDOM_SIZE;
        // Depends only on seed and the prefix, so decode can regenerate it from the parsed code.
        final int shift = SeedRandom.seedNextInt(seed ^ random) & MASK;

        // 进行多次变换
        for (int i = 0; i < TIME; i++) {
            mix(bytes, shift);
        }

        // MAX_VALUE masks the mixed int to its unsigned 32 bits, so a negative result doesn't
        // sign-extend into the prefix.
        return to36Str(((long) random << SIZE_SHIFT) | (MAX_VALUE & bytesToInt(bytes)));
    }

    private static final String to36Str(long value) {
        char[] base64chars = NumberHelper.CHAR_64;

        char[] chars = new char[7];
        int pos = chars.length;
        do {
            final long quotient = value / 36;
            // quotient*36 is formed as quotient*32 + quotient*4; e.g. value 100 gives quotient 2
            // and remainder 100-64-8 = 28.
            final long remainder = (value - (quotient << 5) - (quotient << 2)); // x*36=x*(32+4)=x*32+x*4
            chars[--pos] = base64chars[(int) remainder];
            value = quotient;
        } while (value > 0);

        while (pos > 0) {
            chars[--pos] = '0';
        }

        return StrUtil.newStr(chars);
    }

    private static final byte[] intToBytes(final int src) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (src >>> 24);
        bytes[1] = (byte) (src >>> 16);
        bytes[2] = (byte) (src >>> 8);
        bytes[3] = (byte) src;
        return bytes;
    }

    private static final int bytesToInt(byte[] src) {
        // Reassembles the bytes big-endian, masking each one so a byte's sign bit doesn't spread
        // into the higher bits.
        return ((((0XFF & src[0]) << 8 | (0XFF & src[1])) << 8 | (0XFF & src[2])) << 8) | (0XFF & src[3]);
    }

    private static final void mix(byte[] src, final int shift) {
        final byte value = src[0];
        src[0] = (byte) (src[1] ^ value);
        src[1] = (byte) (src[2] ^ value);
        src[2] = (byte) (src[3] ^ value);
        // Casting to byte keeps the low 8 bits of value ^ shift, and MASK already limits shift to
        // 8 bits.
        src[3] = (byte) (value ^ shift);
    }

    /**
     * <h3>进行解码</h3>
     *
     * @param str
     * @return
     */
    public final int decode(final String str) {
        long result = NumberHelper.fastParse(str, 36);
        final int shift = SeedRandom.seedNextInt(seed ^ (int) (result >>> SIZE_SHIFT)) & MASK;
        // The cast keeps the low 32 bits, dropping the prefix before unmixing.
        final byte[] bytes = intToBytes((int) result);
        for (int i = 0; i < TIME; i++) {
            unmix(bytes, shift);
        }
        return bytesToInt(bytes);
    }

    private static final void unmix(byte[] src, final int shift) {
        // The old byte 0 is recovered from slot 3 and shift, then used to undo the XOR on the
        // other three bytes as they move right.
        final byte value = (byte) (src[3] ^ shift);
        src[3] = (byte) (src[2] ^ value);
        src[2] = (byte) (src[1] ^ value);
        src[1] = (byte) (src[0] ^ value);
        src[0] = value;
    }
}

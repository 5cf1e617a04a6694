/*
 * Reversibly turns a number in 0..MAX_VALUE (44 bits) into an 8-character base-62 code keyed by a
 * seed. encode splits the value into four 11-bit parts and runs eight rounds of an XOR
 * shift-register mix keyed by a seed-derived shift. It then places a small prefix, also taken from
 * the seed, above bit 44. decode parses the code, rebuilds the shift from that prefix and runs the
 * inverse round eight times; a round trip depends on SeedRandom.seedNextInt giving the same output
 * for the same argument.
 */
package v.server.unit;

import v.common.helper.NumberHelper;
import v.common.helper.StrUtil;
import v.common.unit.SeedRandom;

/**
 * <p>
 * 62进制加密算法，获得8位字符串
 */
public final class Invitation62Code8 {
    /**
     * 种子
     */
    private final int seed;

    /**
     * <h4>计算次数8次</h4>
     */
    private static final int TIME = 8;
    /**
     * 每段位数(11bit)
     */
    private static final int SHIFT = 11;
    /**
     * 2048-1
     */
    private static final short MASK = (1 << SHIFT) - 1;

    /**
     * Size的偏移值
     */
    private static final int SIZE_SHIFT = 4 * SHIFT;

    /**
     * 最大值
     */
    public static final long MAX_VALUE = (1L << SIZE_SHIFT) - 1;

    /**
     * 随机前缀的取值个数
     */
    private static final int RANDOM_SIZE = 12;

    /**
     * <p>
     * 产生编码器，默认的编码器可以为每一个seed都进行编码和解码工作<br>
     * 要想用随机编码方式可以初始化不同编码器<br>
     * 编码范围： 0 ~ MAX_VALUE
     *
     * @param seed
     */
    public Invitation62Code8(int seed) {
        this.seed = seed;
    }

    /**
     * <h3>进行编码</h3>
     *
     * @param origin
     * @return
     */
    public final String encode(long origin) {
        final short[] bytes = split(origin);

        // The prefix is one of 12 values picked from the low 32 bits of seed XOR origin; 12 times
        // 2^44 is 211,106,232,532,992, below 62^8 of 218,340,105,584,896, so every code fits in 8
        // digits.
        final int random = (SeedRandom.seedNextInt((int) (seed ^ origin)) & 0X7FFFFFFF) % RANDOM_SIZE;
        // The shift depends only on seed and prefix, which lets decode rebuild it without knowing
        // origin.
        final int shift = SeedRandom.seedNextInt(seed ^ random) & MASK;

        // 进行多次变换
        for (int i = 0; i < TIME; i++) {
            mix(bytes, shift);
        }

        // join yields at most 44 bits, so the OR never overlaps the prefix.
        return to62Str(((long) random << SIZE_SHIFT) | (MAX_VALUE & join(bytes)));
    }

    private static final String to62Str(long value) {
        char[] base64chars = NumberHelper.CHAR_64;

        // Digits fill from the right; the do loop writes at least one digit even for 0, and the
        // remaining leading slots are padded with '0'.
        char[] chars = new char[8];
        int pos = chars.length;
        do {
            final long quotient = value / 62;
            final long remainder = value - quotient * 62;
            chars[--pos] = base64chars[(int) remainder];
            value = quotient;
        } while (value > 0);

        while (pos > 0) {
            chars[--pos] = '0';
        }

        return StrUtil.newStr(chars);
    }

    private static final void mix(short[] src, final int shift) {
        // One round: parts 1-3 move left, each XORed with the old part 0, and the old part 0 XOR
        // shift lands in slot 3, all masked to 11 bits.
        final short value = src[0];
        src[0] = (short) (MASK & (src[1] ^ value));
        src[1] = (short) (MASK & (src[2] ^ value));
        src[2] = (short) (MASK & (src[3] ^ value));
        src[3] = (short) (MASK & (value ^ shift));
    }

    /**
     * Keeps only the low 44 bits, with part 0 the most significant; bits above MAX_VALUE are
     * discarded.
     */
    private static short[] split(final long src) {
        short[] bytes = new short[4];
        long value = src;
        bytes[3] = (short) (MASK & value);
        value >>>= SHIFT;
        bytes[2] = (short) (MASK & value);
        value >>>= SHIFT;
        bytes[1] = (short) (MASK & value);
        value >>>= SHIFT;
        bytes[0] = (short) (MASK & value);
        return bytes;
    }

    private static long join(short[] src) {
        return (((0L | (MASK & src[0])) << SHIFT | (MASK & src[1])) << SHIFT | (MASK & src[2])) << SHIFT | (MASK & src[3]);
    }

    /**
     * <h3>进行解码</h3>
     *
     * @param str
     * @return
     */
    public final long decode(final String str) {
        long result = NumberHelper.fastParse(str, 62);
        // The bits above 44 give back encode's random prefix, and so the same shift.
        final int shift = SeedRandom.seedNextInt(seed ^ (int) (result >>> SIZE_SHIFT)) & MASK;
        final short[] bytes = split(result);
        for (int i = 0; i < TIME; i++) {
            unmix(bytes, shift);
        }
        return MAX_VALUE & join(bytes);
    }

    private static final void unmix(short[] src, final int shift) {
        // Inverts mix: slot 3 XOR shift restores the old part 0, which then undoes the XOR on
        // slots 0-2 as they shift right.
        final short value = (short) (MASK & (src[3] ^ shift));
        src[3] = (short) (MASK & (src[2] ^ value));
        src[2] = (short) (MASK & (src[1] ^ value));
        src[1] = (short) (MASK & (src[0] ^ value));
        src[0] = value;
    }
}

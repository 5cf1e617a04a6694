/*
 * Builds random strings by drawing each character from NumberHelper.CHAR_64 at an index chosen by
 * the shared Random r, each method limiting indices to its own range of that table; a negative len
 * throws NegativeArraySizeException and zero gives an empty result.
 */
package v.common.helper;

import java.util.Random;

public final class RandomHelper {
	public static final Random r = new Random();

	public static final int randomInt(int max) {
		// Delegates to Random.nextInt(bound), so max must be positive; the result lies in 0 to max
		// - 1.
		return r.nextInt(max);
	}

	public static final int randomInt() {
		return r.nextInt();
	}

	public static final long randomLong() {
		return r.nextLong();
	}

	public static final String randomStr(int len) {
		char[] cs = NumberHelper.CHAR_64;
		char[] r1 = new char[len];
		for (int i = 0; i < len; i++) {
			// Indices 0 to 61, the first 62 entries.
			r1[i] = cs[r.nextInt(62)];
		}
		return StrUtil.newStr(r1);
	}

	public static final String random36Str(int len) {
		char[] cs = NumberHelper.CHAR_64;
		char[] r1 = new char[len];
		for (int i = 0; i < len; i++) {
			r1[i] = cs[r.nextInt(36)];
		}
		return StrUtil.newStr(r1);
	}

	public static final String random32Str(int len) {
		char[] cs = NumberHelper.CHAR_64;
		char[] r1 = new char[len];
		for (int i = 0; i < len; i++) {
			// Keeping the low five bits gives indices 0 to 31, evenly spread since 32 is a power
			// of two.
			r1[i] = cs[(r.nextInt() & 0x1F)];
		}
		return StrUtil.newStr(r1);
	}

	public static final String randomHexStr(int len) {
		char[] cs = NumberHelper.CHAR_64;
		char[] r1 = new char[len];
		for (int i = 0; i < len; i++) {
			// Low four bits: indices 0 to 15.
			r1[i] = cs[(r.nextInt() & 0xF)];
		}
		return StrUtil.newStr(r1);
	}

	public static final String randomIntStr(int len) {
		char[] cs = NumberHelper.CHAR_64;
		char[] r1 = new char[len];
		for (int i = 0; i < len; i++) {
			r1[i] = cs[r.nextInt(10)];
		}
		return StrUtil.newStr(r1);
	}

	public static final byte[] randomByte(int len) {
		byte[] r1 = new byte[len];
		r.nextBytes(r1);
		return r1;
	}

	public static final String randomLowLetterStr(int len) {
		char[] cs = NumberHelper.CHAR_64;
		char[] r1 = new char[len];
		for (int i = 0; i < len; i++) {
			// Adding 10 skips the first ten entries: indices 10 to 35.
			r1[i] = cs[(r.nextInt(26) + 10)];
		}
		return StrUtil.newStr(r1);
	}

	public static final String randomLetterStr(int len) {
		char[] cs = NumberHelper.CHAR_64;
		char[] r1 = new char[len];
		for (int i = 0; i < len; i++) {
			// Indices 10 to 61.
			r1[i] = cs[(r.nextInt(52) + 10)];
		}
		return StrUtil.newStr(r1);
	}
}

/*
 * Holds radix helpers that share the CHAR_64 digit order: the parsers map characters back to digit
 * values, and to32Str writes base-32 digits from the same table.
 */
package v.common.helper;

/**
 * 数字助手类: 进制字符表、步长取整、快速进制解析
 */
public final class NumberHelper {
	/** 0-9, a-z, A-Z, 再加两个符号共64个 */
	public static final char[] CHAR_64 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+/".toCharArray();

	/**
	 * n向上取整为step的倍数
	 */
	public static final int cell(int n, int step) {
		// Example: n=10 and step=4 give 13/4=3, and 3*4=12; step must not be zero.
		return (n + step - 1) / step * step;
	}

	/**
	 * 按CHAR_64的字符顺序解析radix进制的字符串
	 */
	public static final long fastParse(String s, int radix) {
		long v = 0;
		for (int i = 0, len = s.length(); i < len; i++) {
			v = v * radix + charValue(s.charAt(i));
		}
		return v;
	}

	/**
	 * 解析s中[begin, end)的radix进制数
	 */
	public static final int _fastParseInt(String s, int begin, int end, int radix) {
		int v = 0;
		for (int i = begin; i < end; i++) {
			v = v * radix + charValue(s.charAt(i));
		}
		return v;
	}

	/**
	 * 以32进制追加v(无符号)
	 */
	public static final void to32Str(StringBuilder sb, int v) {
		char[] cs = new char[7];
		int pos = cs.length;
		do {
			// Takes the low five bits for each digit and fills from the end; seven slots cover all
			// 32 bits, since 7*5=35.
			cs[--pos] = CHAR_64[v & 0x1F];
			v >>>= 5;
		} while (v != 0);
		sb.append(cs, pos, cs.length - pos);
	}

	private static final int charValue(char c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'a' && c <= 'z') return c - 'a' + 10;
		if (c >= 'A' && c <= 'Z') return c - 'A' + 36;
		// Only '+' maps to 62; any other character that reaches this line counts as 63.
		return c == '+' ? 62 : 63;
	}
}

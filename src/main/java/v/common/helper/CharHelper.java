/*
 * Converts between code points and UTF-16 units with surrogate arithmetic, and converts
 * identifiers between camelCase and underscore form; only ASCII A–Z and a–z count as letters when
 * changing case.
 */
package v.common.helper;

public class CharHelper {
	public static final int I = 65536;
	private static final int MIN = 55296;
	private static final int MAX = 56319;

	/**
	 * Example: 128512 gives n = 62976, so high is 55296 | 61 = 55357 and low is 56320 | 512 =
	 * 56832.
	 */
	public static final char[] unicodeToUtf16(int cp) {
		if (cp < I) return new char[] { (char) cp };
		int n = cp - I;
		return new char[] { (char) (MIN | ((n >>> 10) & ((1<<10)-1))), (char) (56320 | (n & ((1<<10)-1))) };
	}

	/**
	 * A high surrogate at pos means pos + 1 must exist; its partner is masked but not checked.
	 * 55357 then 56832 gives 65536 + (61 << 10 | 512) = 128512.
	 */
	public static final int utf16ToUnicode(char[] cs, int pos) {
		char ch = cs[pos];
		if (ch >= MIN && ch <= MAX) {
			return I + (((ch & ((1<<10)-1)) << 10) | (cs[pos + 1] & ((1<<10)-1)));
		}
		return ch;
	}

	public static final int utf16ToUnicode(String cs, int pos) {
		char ch = cs.charAt(pos);
		if (ch >= MIN && ch <= MAX) {
			return I + (((ch & ((1<<10)-1)) << 10) | (cs.charAt(pos + 1) & ((1<<10)-1)));
		}
		return ch;
	}

	/**
	 * Each uppercase letter is lowered and, except at index 0, gets a '_' before it: "UserName"
	 * gives "user_name" and "ID" gives "i_d".
	 */
	public static final String toUnderline(String s) {
		int len = s.length();
		if (len == 0) return s;
		StringBuilder sb = new StringBuilder(len + 8);
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			if (isUpper(ch)) {
				ch += 32;
				if (i > 0) sb.append('_');
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Every letter is lowered first, and a letter right after one or more underscores is raised
	 * unless nothing has been written yet: "USER_NAME" gives "userName" and "_abc" gives "abc".
	 */
	public static final String toCamelCase(String s) {
		int len = s.length();
		if (len == 0) return s;
		StringBuilder sb = new StringBuilder(len);
		boolean flag = false;
		int di = 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			if (ch == '_') {
				flag = true;
				continue;
			}
			if (isUpper(ch)) {
				ch += 32;
			}
			if ((flag) && (di > 0)) {
				if (isLow(ch)) ch -= 32;
			}
			sb.append(ch);
			flag = false;
			di++;
		}
		return sb.toString();
	}

	public static final boolean isUpper(char ch) {
		return (ch > 64) && (ch < 91);
	}

	public static final boolean isLow(char ch) {
		return (ch > 96) && (ch < 123);
	}
}

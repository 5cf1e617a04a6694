/*
 * Escapes and unescapes the body of a JSON string value without adding or stripping the
 * surrounding quotes. Both directions scan the source once. They copy each run of untouched
 * characters into the buffer in a single call and write a replacement only where an escape starts.
 * The public overloads either allocate a new StringBuilder or grow the caller's buffer, and they
 * return that buffer so calls can be chained.
 */
package v.server.helper;

import v.common.helper.StrUtil;

/**
 * <p>
 * json的解码/编码助手
 */
public class JsonHelper {

    /**
     * <h3>将字符串进行Json编码</h3>
     * <p>
     * 本方法不会把双引号包含进去!
     *
     * @param str
     * @return
     */
    public static final StringBuilder escapeJson(String str) {
        // Reserves 32 chars beyond the input so that a few escapes don't force an immediate
        // regrowth.
        return escapeJson0(new StringBuilder(str.length() + 32), str);
    }

    /**
     * @param str
     * @return
     * @see {@link #escapeJson(String)}
     */
    public static final StringBuilder escapeJson(StringBuilder buf, String str) {
        buf.ensureCapacity(buf.length() + str.length() + 32);
        return escapeJson0(buf, str);
    }

    /**
     * lastPos marks the first source char not yet copied; each escape flushes src[lastPos, i) and
     * then steps past the escaped char.
     */
    private static final StringBuilder escapeJson0(StringBuilder buf, String src) {
        int lastPos = 0;
        char ch;
        boolean toEscape;
        for (int i = 0, length = src.length(); i < length; i++) {
            ch = src.charAt(i);
            toEscape = true;
            switch (ch) {
                case '\\':
                    break;
                case '\"':
                    break;
                case '/':
                    break;
                case '\b':
                    ch = 'b';
                    break;
                case '\f':
                    ch = 'f';
                    break;
                case '\n':
                    ch = 'n';
                    break;
                case '\r':
                    ch = 'r';
                    break;
                case '\t':
                    ch = 't';
                    break;
                default:
                    // Characters with no short form are escaped only below 0x20; everything else,
                    // non-ASCII included, is copied unchanged.
                    toEscape = ch < 0x20;// 其它控制字符编码为 u00XX
            }
            if (toEscape) {
                // Runs shorter than 8 chars go through StringBuilder.append; longer runs are
                // handed to StrUtil.appendValue.
                if (i - lastPos < 8) {
                    buf.append(src, lastPos, i);
                } else {
                    StrUtil.appendValue(buf, src, lastPos, i);
                }
                lastPos = i + 1;
                buf.append('\\');
                if (ch < 0x20) {
                    buf.append("u00").append(Character.forDigit(ch >> 4, 16)).append(Character.forDigit(ch & 15, 16));
                } else {
                    buf.append(ch);
                }
            }
        }

        // Flushes the tail after the last escape, or the whole input if nothing needed escaping.
        if (src.length() > lastPos) {
            if (src.length() - lastPos < 8) {
                buf.append(src, lastPos, src.length());
            } else {
                StrUtil.appendValue(buf, src, lastPos, src.length());
            }
        }
        return buf;
    }

    /**
     * <h3>将Json字符串去掉编码(反编码)</h3>
     * <p>
     * 本方法需知道目标字符串里边不会包含双引号
     *
     * @param str
     * @return
     */
    public static final StringBuilder unescapeJson(String str) {
        return unescapeJson0(new StringBuilder(str.length()), str);
    }

    /**
     * @param str
     * @return
     * @see {@link #unescapeJson(String)}
     */
    public static final StringBuilder unescapeJson(StringBuilder buf, String str) {
        buf.ensureCapacity(buf.length() + str.length());
        return unescapeJson0(buf, str);
    }

    private static final StringBuilder unescapeJson0(StringBuilder buf, String src) {
        char ch;
        int lastPos = 0;
        for (int i = 0, length = src.length(); i < length; i++) {
            ch = src.charAt(i);
            switch (ch) {
                case '\\':
                    // A lone trailing backslash leaves lastPos before it, so the final flush
                    // copies it unchanged.
                    if (i + 1 == length) break;// 末尾单独的\原样保留
                    if (i - lastPos > 0) {
                        if (i - lastPos < 8) {
                            buf.append(src, lastPos, i);
                        } else {
                            StrUtil.appendValue(buf, src, lastPos, i);
                        }
                    }

                    ch = src.charAt(++i);
                    // Escape letters not listed here, such as a quote, backslash or slash, fall
                    // through and are appended as the letter itself.
                    switch (ch) {
                        case 'b':
                            ch = '\b';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case 'u':
                            ch = (char) Integer.parseInt(src, i + 1, i + 5, 16);
                            i += 4;
                            break;
                    }
                    buf.append(ch);
                    lastPos = i + 1;
            }
        }

        if (src.length() > lastPos) {
            if (src.length() - lastPos < 8) {
                buf.append(src, lastPos, src.length());
            } else {
                StrUtil.appendValue(buf, src, lastPos, src.length());
            }
        }
        return buf;
    }
}

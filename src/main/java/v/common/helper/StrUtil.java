/*
 * String and charset helpers that reach private parts of String and StringBuilder through
 * reflection, looked up once at class load: their backing arrays and a private String constructor.
 * Each such path falls back to the public API when lookup or access fails. sbToString, appendValue
 * and the buf wrap methods use the raw arrays. buf also hands out UTF-8 coders, kept one per
 * thread and reset on each fetch, and encodes or decodes whole buffers.
 */
package v.common.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.LinkedList;
import java.util.List;

import v.VContext;

public final class StrUtil {
    /**
     * Not final, because StrFactory78 replaces it with DEF after its first failed call, so later
     * calls skip reflection.
     */
    private static StrFactory   factory  = getFactory();
    /**
     * Null when the builder's array can't be reached; getSBRawValue then returns null and callers
     * use public methods.
     */
    private static Field         sbValueField       = getSbValueField();
    private static Field         strValueField      = getStrValueField();
    /**
     * Shared result of spilt for empty input.
     */
    private static final String[]       EMPTY_STRS         = { "" };

    /**
     * One encoder per thread, since encoders keep state between calls; malformed or unmappable
     * input is replaced rather than reported.
     */
    private static final ThreadLocal<CharsetEncoder> UTF_8_ENCODER      = new ThreadLocal<CharsetEncoder>() {
                                                                            protected CharsetEncoder initialValue() {
                                                                                CharsetEncoder e = VContext.UTF_8.newEncoder();
                                                                                e.onMalformedInput(CodingErrorAction.REPLACE);
                                                                                e.onUnmappableCharacter(CodingErrorAction.REPLACE);
                                                                                return e;
                                                                            }

                                                                            // Reset on every fetch so state left by an earlier
                                                                            // use on this thread is cleared.
                                                                            public CharsetEncoder get() {
                                                                                CharsetEncoder e = super.get();
                                                                                e.reset();
                                                                                return e;
                                                                            }
                                                                        };

    private static final ThreadLocal<CharsetDecoder> UTF_8_DECODER      = new ThreadLocal<CharsetDecoder>() {
                                                                            protected CharsetDecoder initialValue() {
                                                                                CharsetDecoder e = VContext.UTF_8.newDecoder();
                                                                                e.onMalformedInput(CodingErrorAction.REPLACE);
                                                                                e.onUnmappableCharacter(CodingErrorAction.REPLACE);
                                                                                return e;
                                                                            }

                                                                            public CharsetDecoder get() {
                                                                                CharsetDecoder e = super.get();
                                                                                e.reset();
                                                                                return e;
                                                                            }
                                                                        };

    /**
     * Looks up the private (char[], boolean) String constructor; any failure, including a refused
     * setAccessible, gives DEF.
     */
    private static final StrFactory getFactory() {
        try {
            Constructor<String> constr = String.class.getDeclaredConstructor(char[].class, boolean.class);
            constr.setAccessible(true);
            return new StrUtil.StrFactory78(constr);
        } catch (Throwable t) {
        }
        return StrFactory.DEF;
    }

    private static final Field getSbValueField() {
        try {
            Field f = StringBuilder.class.getSuperclass().getDeclaredField("value");
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
        }
        return null;
    }

    private static final Field getStrValueField() {
        try {
            Field f = String.class.getDeclaredField("value");
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Same formula as String.hashCode, since (h << 5) - h equals 31 * h, and it wraps on overflow:
     * "ab" gives 97, then 31 * 97 + 98 = 3105.
     */
    public static final int hashCode(CharSequence s) {
        int h = 0;
        int l = s.length();
        if (l > 0) for (int i = 0; i < l; i++)
            h = (h << 5) - h + s.charAt(i);
        return h;
    }

    /**
     * The long sum overflows later, so results match the int version only while the int sum does
     * not overflow.
     */
    public static final long hashCodeL(CharSequence s) {
        long h = 0L;
        int l = s.length();
        if (l > 0) for (int i = 0; i < l; i++)
            h = (h << 5) - h + s.charAt(i);
        return h;
    }

    public static final String newStr(char[] cs) {
        return factory.newStr(cs);
    }

    public static final String sbToString(StringBuilder sb) {
        char[] cs;
        // When length equals capacity, the raw array holds exactly the content with no unused
        // tail, so the whole array can be passed on.
        if (sb.length() == sb.capacity() && (cs = getSBRawValue(sb)) != null) return newStr(cs);
        return sb.toString();
    }

    public static final boolean isEmpty(String s) {
        return (s == null) || (s.isEmpty());
    }

    /**
     * Searches from i up to l exclusive, with j tracking the position while i counts steps; l must
     * not exceed s.length(), and -1 means not found.
     */
    public static final int indexOf(CharSequence s, char c, int i, int l) {
        for (int j = i; i < l; j++) {
            if (s.charAt(j) == c) return j;
            i++;
        }
        return -1;
    }

    public static final String[] spilt(String s, char c) {
        return spilt(s, c, 0);
    }

    public static final String[] spilt(String s, char c, int limit) {
        // Empty input gets the shared EMPTY_STRS instead of a new array.
        if (s.isEmpty()) return EMPTY_STRS;
        List<String> r = spiltAsList(s, c, limit);
        return r.toArray(new String[r.size()]);
    }

    public static final List<String> spiltAsList(String s, char c) {
        return spiltAsList(s, c, 0);
    }

    /**
     * Splits on c, skipping empty parts; a limit below 1 means no limit.
     */
    public static final List<String> spiltAsList(String s, char c, int limit) {
        List<String> r = new LinkedList<String>();
        // Empty input yields one empty part, while separator-only input such as ",," yields an
        // empty list.
        if (s.isEmpty()) {
            r.add("");
            return r;
        }
        int i = 0;
        // Kept one above the number of parts taken, so the loop stops early enough to leave the
        // last allowed slot for the remainder: "a,b,c" with limit 2 gives ["a", "b,c"].
        int paddingCount = 1;
        for (int i0 = -1; ((paddingCount < limit) || (limit < 1))
                && ((i0 = s.indexOf(c, i)) != -1); i = i0 + 1) {
            if (i < i0) {
                r.add(s.substring(i > 0 ? i : 0, i0));
                paddingCount++;
            }
        }
        // Undoes the extra one so the tail is added only while under the limit; limit 1 returns
        // the whole string as one part.
        paddingCount--;
        // The i < length test drops an empty trailing part, so "a," gives ["a"].
        if ((i < s.length()) && ((paddingCount < limit) || (limit < 1))) r.add(s.substring(i > 0 ? i : 0, s.length()));
        return r;
    }

    /**
     * Any exception, including a failed cast to char[], gives null; the array is usually longer
     * than sb.length(), and chars past that length are not content.
     */
    public static final char[] getSBRawValue(StringBuilder sb) {
        if (sbValueField == null) return null;
        try {
            return (char[]) sbValueField.get(sb);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The result is the field's own reference, not a copy, so it must not be modified.
     */
    public static final char[] getStrRawValue(String s) {
        if (strValueField == null) return null;
        try {
            return (char[]) strValueField.get(s);
        } catch (Exception e) {
        }
        return null;
    }

    public static final StringBuilder appendValue(StringBuilder sb, String s, int start, int end) {
        int len = sb.length();
        // Lengthens first so capacity covers the new chars before the array is fetched; an array
        // fetched earlier could be replaced when the builder grows. Example: "ab" plus "xyz" from
        // 0 to 3 sets length 5 and copies into slots 2 to 4.
        sb.setLength(len + end - start);
        char[] cs = getSBRawValue(sb);
        if (cs == null) {
            // Removes the '\0' padding before falling back, or it would stay in front of the
            // appended text.
            sb.setLength(len);
            sb.append(s, start, end);
        } else {
            s.getChars(start, end, cs, len);
        }
        return sb;
    }

    /**
     * Every occurrence is replaced: replace("a.b", '.', "::") gives "a::b".
     */
    public static final String replace(String s, char c, String s1) {
        int l = s.length();
        StringBuilder sb = new StringBuilder(l + 32);
        for (int i = 0; i < l; i++) {
            char c0;
            if ((c0 = s.charAt(i)) != c) sb.append(c0);
            else sb.append(s1);
        }
        return sb.toString();
    }

    private interface StrFactory {
        String newStr(char[] cs);

        static final StrFactory DEF = new StrFactory() {
                                        public String newStr(char[] cs) {
                                            return new String(cs);
                                        }
                                    };
    }

    private static final class StrFactory78 implements StrUtil.StrFactory {
        private final Constructor<String> constr;

        public StrFactory78(Constructor<String> constr) {
            this.constr = constr;
        }

        public String newStr(char[] cs) {
            try {
                return this.constr.newInstance(cs, true);
            } catch (Throwable t) {
            }
            // Switches the shared factory so later calls go straight to new String.
            StrUtil.factory = StrUtil.StrFactory.DEF;
            return new String(cs);
        }
    }

    /**
     * Charset helpers that fill or allocate whole buffers.
     */
    public static final class buf {
        public static final CharsetEncoder getCharsetEncoder(Charset cs) {
            // UTF_8 is compared by identity, so only that exact instance gets the reset
            // thread-local encoder; any other Charset gets a new encoder on each call.
            if (cs == VContext.UTF_8) return StrUtil.UTF_8_ENCODER.get();
            return cs.newEncoder();
        }

        public static final CharsetDecoder getCharsetDecoder(Charset cs) {
            if (cs == VContext.UTF_8) return StrUtil.UTF_8_DECODER.get();
            return cs.newDecoder();
        }

        public static final CharBuffer decodeBytes(ByteBuffer bb, CharsetDecoder dec) {
            // Sized for the worst case: UTF-8 decoding allows 1.0 char per byte, so 10 bytes
            // reserve 10 chars. The result is not flipped, so its position sits after the last
            // char written.
            CharBuffer r = CharBuffer.allocate((int) ((double) dec.maxCharsPerByte() * bb.remaining()));
            decodeBytes(bb, r, dec);
            return r;
        }

        public static final void decodeBytes(ByteBuffer bb, CharBuffer r, CharsetDecoder dec) {
            try {
                // Decodes with endOfInput true and then flushes. Any result other than underflow,
                // such as overflow when r is too small, is raised by throwException, and a checked
                // coding exception is rethrown as RuntimeException.
                CoderResult cr = dec.decode(bb, r, true);
                if (!cr.isUnderflow()) cr.throwException();
                cr = dec.flush(r);
                if (!cr.isUnderflow()) cr.throwException();
            } catch (CharacterCodingException cce) {
                throw new RuntimeException(cce);
            }
        }

        public static final ByteBuffer getBytes(CharBuffer cb, CharsetEncoder enc) {
            // UTF-8 encoding allows 3.0 bytes per char, so 4 chars reserve 12 bytes; like
            // decodeBytes, the result is not flipped.
            ByteBuffer r = ByteBuffer.allocate((int) ((double) enc.maxBytesPerChar() * cb.remaining()));
            getBytes(cb, r, enc);
            return r;
        }

        public static final void getBytes(CharBuffer cb, ByteBuffer r, CharsetEncoder enc) {
            try {
                CoderResult cr = enc.encode(cb, r, true);
                if (!cr.isUnderflow()) cr.throwException();
                cr = enc.flush(r);
                if (!cr.isUnderflow()) cr.throwException();
            } catch (CharacterCodingException cce) {
                throw new RuntimeException(cce);
            }
        }

        /**
         * With the raw array the buffer shares it and starts at position start, while the fallback
         * copies the range and starts at 0, so callers must read between position and limit.
         */
        public static final CharBuffer wrapCharBuf(String s, int start, int len) {
            char[] cs = StrUtil.getStrRawValue(s);
            if (cs == null) {
                cs = new char[len];
                s.getChars(start, start + len, cs, 0);
                return CharBuffer.wrap(cs, 0, len);
            }
            return CharBuffer.wrap(cs, start, len);
        }

        /**
         * The fallback needs start + len to be at most sb.length(); the raw array may run past
         * that length.
         */
        public static final CharBuffer wrapCharBuf(StringBuilder sb, int start, int len) {
            char[] cs = StrUtil.getSBRawValue(sb);
            if (cs == null) {
                cs = new char[len];
                sb.getChars(start, start + len, cs, 0);
                return CharBuffer.wrap(cs, 0, len);
            }
            return CharBuffer.wrap(cs, start, len);
        }
    }
}

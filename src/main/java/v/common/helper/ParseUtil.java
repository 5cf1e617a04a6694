/*
 * Parses strings into Boolean or boxed numbers, returning a default instead of throwing.
 */
package v.common.helper;

public final class ParseUtil {
	public static final Boolean parseBoolean(String s) {
		return parseBoolean(s, null);
	}

	/**
	 * Accepts true or false in any letter case, and exactly "1" or "0"; anything else gives def.
	 */
	public static final Boolean parseBoolean(String s, Boolean def) {
		if (s == null) return def;
		if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
		if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
		if (s.equals("1")) return Boolean.TRUE;
		if (s.equals("0")) return Boolean.FALSE;
		return def;
	}

	public static final <T> T parse(String s, Class<T> type) {
		return parse(s, type, null);
	}

	@SuppressWarnings("unchecked")
	public static final <T> T parse(String s, Class<T> type, T def) {
		if (s == null) return def;
		if (type == String.class) return (T) s;
		if (s.isEmpty()) return def;
		if (type == Boolean.class) return (T) parseBoolean(s, (Boolean) def);
		try {
			if (type == Integer.class) return (T) new Integer(s);
			if (type == Long.class) return (T) new Long(s);
			if (type == Double.class) return (T) new Double(s);
			if (type == Byte.class) return (T) new Byte(s);
			if (type == Float.class) return (T) new Float(s);
			if (type == Short.class) return (T) new Short(s);
			return def;
		} catch (Exception e) {
		}
		return def;
	}
}

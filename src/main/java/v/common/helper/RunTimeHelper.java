/*
 * Returns one stack frame by index, read through Throwable's private getStackTraceElement when
 * reflection allows it, and otherwise through getStackTrace.
 */
package v.common.helper;

import java.lang.reflect.Method;

public class RunTimeHelper {
	private static final Method getStackMethod;

	static {
		Method m;
		try {
			m = Throwable.class.getDeclaredMethod("getStackTraceElement",
					Integer.TYPE);
			m.setAccessible(true);
		} catch (Exception e) {
			m = null;
		}
		getStackMethod = m;
	}

	/**
	 * The + 1 skips stack itself, so i = 0 names its caller.
	 */
	public static final StackTraceElement stack(int i) {
		Throwable t = new Throwable();
		if (getStackMethod != null) {
			try {
				return (StackTraceElement) getStackMethod.invoke(t,
						i + 1);
			} catch (Exception e) {

			}
		}
		return t.getStackTrace()[i + 1];
	}

	public static final Method getStackmethod() {
		return getStackMethod;
	}
}

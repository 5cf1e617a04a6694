/*
 * Keeps an adjustable clock: a millisecond difference added to System.currentTimeMillis, plus nano
 * and microsecond clocks built from System.nanoTime shifted onto the epoch and then by that
 * difference; setServiceTime resets all three together.
 */
package v.common.helper;

import java.util.TimeZone;

public class DateHelper {
	public static final int TIME_OFFSET = TimeZone.getDefault().getRawOffset();
	private static final long START_NTIME;
	private static final long START_MTIME;
	private static long diffTime = 0L;
	private static long diffNTime;
	private static long diffMTime;

	static {
		// both offsets are taken from the same clock reading
		long now = System.currentTimeMillis();
		long nano = System.nanoTime();
		// Epoch nanoseconds minus nanoTime, so curNanoTime returns epoch time at nanosecond
		// resolution.
		diffNTime = START_NTIME = now * 1000000L - nano;
		diffMTime = START_MTIME = now * 1000L - nano / 1000L;
	}

	public static final long curNanoTime() {
		return System.nanoTime() + diffNTime;
	}

	public static final long curMicroTime() {
		return System.nanoTime() / 1000L + diffMTime;
	}

	public static final long curTime() {
		return diffTime + System.currentTimeMillis();
	}

	public static final long curUtime() {
		return curTime() / 1000L;
	}

	public static final void setServiceTime(long t) {
		diffTime = t - System.currentTimeMillis();
		diffNTime = diffTime * 1000000L + START_NTIME;
		diffMTime = diffTime * 1000L + START_MTIME;
	}

	public static final long offset(long t) {
		// Floors t to local midnight using the raw offset: with offset 3600000 and t 86400000,
		// (90000000 / 86400000) * 86400000 - 3600000 gives 82800000.
		return (t + TIME_OFFSET) / 86400000 * 86400000 - TIME_OFFSET;
	}
}

/*
 * Checks two collection types against worked numbers. AutoArray is tested for growth, for reads
 * past its length, and for enumeration that skips null slots. LinkedQueueMap is tested for
 * insertion order and the java.util.Map contract, including the default compute and merge methods
 * and toArray.
 */
package v.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CollectionsTest {
	@Test
	void autoArrayGrowsAndEnumeratesItsNonNullItemsOnce() {
		AutoArray<String> array = new AutoArray<>(8, 4);
		for (int i = 0; i < 10; i++) array.add("s" + i);
		assertEquals(10, array.length());
		// The asserted capacities fit growth in steps of 4 from 8: ten items need more than 8
		// slots, so the capacity becomes 12.
		assertEquals(12, array.capacity());
		// Setting index 20 extends the length to 21. The capacity jumps to 24, the first step of 4
		// that covers 21 slots, and indexes 10 to 19 stay null.
		assertNull(array.set(20, "far"));
		assertEquals(21, array.length());
		assertEquals(24, array.capacity());
		assertEquals("s3", array.set(3, null));
		// opt reads a null slot inside the length without throwing, while get past the length
		// throws.
		assertNull(array.opt(15));
		assertThrows(IndexOutOfBoundsException.class, () -> array.get(21));

		List<String> seen = new ArrayList<>();
		for (Enumeration<String> e = array.enumeration(); e.hasMoreElements();) {
			seen.add(e.nextElement());
			// Guards against an enumeration that never ends. Only ten non-null items exist,
			// because index 3 was cleared and 10 to 19 were never set.
			assertTrue(seen.size() <= 10, "enumeration does not end");
		}
		assertEquals(List.of("s0", "s1", "s2", "s4", "s5", "s6", "s7", "s8", "s9", "far"), seen);
		assertEquals("far", array.popLastObj());
		// After "far" is popped, the next pop returns "s9" and the length drops to 9, so the null
		// gap between them is not returned.
		assertEquals("s9", array.popLastObj());
		assertEquals(9, array.length());
	}

	@Test
	void linkedQueueMapKeepsInsertionOrderAndTheMapContract() {
		Map<String, Integer> map = new LinkedQueueMap<>();
		map.put("b", 1);
		map.put("a", 2);
		map.put("c", 3);
		// Replacing "a" returns the old value and keeps its original position, as the key order
		// asserted next shows.
		assertEquals(2, map.put("a", 20));
		assertEquals(List.of("b", "a", "c"), new ArrayList<>(map.keySet()));
		assertEquals(List.of(1, 20, 3), new ArrayList<>(map.values()));
		assertEquals(1, map.remove("b"));
		assertEquals(2, map.size());

		assertEquals(21, map.computeIfPresent("a", (k, v) -> v + 1));
		assertEquals(21, map.get("a"));
		assertNull(map.computeIfPresent("x", (k, v) -> 1));
		assertEquals(5, map.merge("z", 5, Integer::sum));
		assertEquals(8, map.merge("z", 3, Integer::sum));
		assertEquals(3, map.computeIfAbsent("c", k -> 99));

		String[] keys = map.keySet().toArray(new String[0]);
		// One array is too small and the other is zero-length, so both paths of toArray(T[]) are
		// exercised.
		Integer[] values = map.values().toArray(new Integer[1]);
		assertArrayEquals(new String[] {"a", "c", "z"}, keys);
		assertArrayEquals(new Integer[] {21, 3, 8}, values);
		Map.Entry<?, ?>[] entries = map.entrySet().toArray(new Map.Entry<?, ?>[0]);
		assertEquals("z", entries[2].getKey());
	}
}

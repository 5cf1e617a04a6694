/*
 * Tests PropertyUtil, which binds Properties entries under a prefix onto an object's fields. It
 * covers primitives, arrays, lists, sets, maps, nested objects and indexed keys, and checks that
 * setters take the place of direct field writes. A PropertyHandler can refuse fields or setters,
 * rename a key, or clear a setter. Bad values are left at their defaults, while a raw generic type
 * is refused with an exception.
 */
package v.server.unit.property;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PropertyUtilTest {
	public interface Dao {
	}

	public static class Node {
		String addr;
		int weight;
	}

	public static class Server {
		int port;
		String host;
		boolean isDebug;
		long[] limits;
		String[] tags;
		Node[] backups;
		List<String> names;
		Set<Integer> ids;
		Map<String, Node> nodes;
		List<List<Integer>> matrix;
		Map<String, List<List<Integer>>> grids;
		Node main;
		char mark;
		String mode;
		Dao dao;
		double ratio;

		/**
		 * Alters the value, so a result of "set:fast" proves the setter was used instead of a
		 * direct field write.
		 */
		public void setMode(String mode) {
			this.mode = "set:" + mode;
		}

		public void setDao(Dao dao) {
			this.dao = dao;
		}

		/**
		 * No field is named scale, so the "scale" key can only reach ratio through this setter,
		 * doubled.
		 */
		public void setScale(double scale) {
			this.ratio = scale * 2;
		}
	}

	public static class Raw {
		@SuppressWarnings("rawtypes")
		List items;
	}

	private static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	void propertiesBindUnderAPrefixOntoAnObject() {
		// "s.Debug" is expected to set the isDebug field. Duplicate ids collapse in the Set, an
		// unindexed "s.tags" becomes a one-element array, and the "other." key is ignored.
		Properties p = props("s.port", "8080", "s.host", "local", "s.Debug", "true", "s.limits[0]", "5", "s.limits[1]", "6",
				"s.tags", "only", "s.backups[0].addr", "b0", "s.backups[1].weight", "2", "s.names[0]", "a", "s.names[1]", "b",
				"s.ids[0]", "1", "s.ids[1]", "1", "s.ids[2]", "3", "s.nodes.x.addr", "hx", "s.nodes.x.weight", "7", "s.nodes.y.addr", "hy",
				"s.matrix[0][0]", "1", "s.matrix[0][1]", "2", "s.matrix[1]", "3", "s.grids.g[0][0]", "4", "s.grids.g[0][1]", "5",
				"s.main.addr", "m", "s.main.weight", "9", "s.mode", "fast", "s.scale", "1.5", "other.port", "1");
		Server s = new PropertyUtil().properties(p, "s", Server.class);
		assertEquals(8080, s.port);
		assertEquals("local", s.host);
		assertTrue(s.isDebug);
		assertArrayEquals(new long[] {5, 6}, s.limits);
		assertArrayEquals(new String[] {"only"}, s.tags);
		assertEquals("b0", s.backups[0].addr);
		assertEquals(2, s.backups[1].weight);
		assertEquals(List.of("a", "b"), s.names);
		assertEquals(Set.of(1, 3), s.ids);
		assertEquals(2, s.nodes.size());
		assertEquals("hx", s.nodes.get("x").addr);
		assertEquals(7, s.nodes.get("x").weight);
		assertEquals("hy", s.nodes.get("y").addr);
		// "s.matrix[1]" without a second index yields a one-element inner list.
		assertEquals(List.of(List.of(1, 2), List.of(3)), s.matrix);
		assertEquals(Map.of("g", List.of(List.of(4, 5))), s.grids);
		assertEquals("m", s.main.addr);
		assertEquals(9, s.main.weight);
		assertEquals("set:fast", s.mode);
		assertEquals(3.0, s.ratio);
		assertNull(s.dao);
		// Fields with no matching key keep their defaults: null for the Dao and 0 for the char.
		assertEquals(0, s.mark);
	}

	@Test
	void handlerFiltersFieldsAndMethodsAndBadTypesAreRefused() {
		PropertyUtil util = new PropertyUtil(new PropertyHandler() {
			@Override
			public boolean allowField(Class<?> clazz, PropertyFieldConfig field) {
				// Clearing the setter makes "mode" be written straight to the field, without the
				// "set:" prefix. Renaming main means its keys are read as "primary".
				if (field.getField().getName().equals("mode")) field.setMethod = null;
				if (field.name.equals("main")) field.name = "primary";
				return !field.getField().getName().equals("host");
			}

			@Override
			public boolean allowMethod(Class<?> clazz, PropertyMethodConfig method) {
				return !method.getMethod().getName().equals("setScale");
			}
		});
		Server s = new Server();
		util.propertiesObj(props("x.port", "1", "x.host", "h", "x.mode", "m", "x.scale", "2", "x.primary.addr", "p"), "x", s);
		assertEquals(1, s.port);
		assertNull(s.host);
		assertEquals("m", s.mode);
		assertEquals(0.0, s.ratio);
		assertEquals("p", s.main.addr);
		// An unparsable number leaves the field at 0 instead of throwing.
		assertEquals(0, new PropertyUtil().properties(props("x.port", "notanumber"), "x", Server.class).port);

		// A raw List has no type argument to bind elements to, so binding fails with this message.
		assertEquals("template T undefind", assertThrows(RuntimeException.class, () -> new PropertyUtil().properties(new Properties(), "r", Raw.class)).getMessage());
	}
}

/*
 * Exercises static helpers of this package. ClassHelper is tested for classpath scanning, resource
 * and file reads, and reflective lookup of lifecycle methods and fields. CopyHelper is tested for
 * field copies between objects and maps, NetUtil for host and port queries, and JsonHelper for
 * escaping. ImageHelper is checked for crop and fit arithmetic with traced numbers and for
 * decoding a Base64 data URL. Some tests depend on the machine having network interfaces and the
 * JPEG and PNG writers of javax.imageio.
 */
package v.server.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import v.common.number.Double3;
import v.common.number.Int2;
import v.common.number.Int4;

class ServerHelperTest {
	/**
	 * Declares fields and the annotated lifecycle methods in a superclass, so lookups on Item must
	 * climb the hierarchy.
	 */
	static class Base {
		int id;
		float f;
		@PostConstruct
		void start() {}
		@PreDestroy
		void stop() {}
	}

	/**
	 * Adds a final field, a CopyIgnore field and a static field, each of which the copy and
	 * field-listing assertions treat differently.
	 */
	static class Item extends Base {
		String name;
		final long fixed = 1;
		char c;
		@CopyHelper.CopyIgnore
		String secret;
		static String shared;
	}

	/**
	 * Mirrors Item's field names, except that name is an Integer, to show that a type mismatch is
	 * skipped rather than converted.
	 */
	static class Other {
		int id;
		float f;
		Integer name;
		long fixed;
		char c;
		String secret;
	}

	@Test
	void classPathIsScannedAndReadAndLifecycleMethodsFound() throws Exception {
		// A trailing * matches class names by prefix, so nested classes such as the $Item form are
		// listed too.
		List<String> local = ClassHelper.scanClasses("classpath:v.server.helper.ServerHelperTest*");
		assertTrue(local.contains("v.server.helper.ServerHelperTest"), local.toString());
		assertTrue(local.contains("v.server.helper.ServerHelperTest$Item"));
		// The test expects plain "classpath:" to find nothing for this library package while
		// "classpath*:" does. A pattern without a wildcard still yields PostConstruct, so its last
		// segment acts as a prefix.
		assertTrue(ClassHelper.scanClasses("classpath:javax.annotation.*").isEmpty());
		assertTrue(ClassHelper.scanClasses("classpath*:javax.annotation.Post").contains("javax.annotation.PostConstruct"));

		List<ClassHelper.ClassResource> res = ClassHelper.scanResources("classpath*:javax/annotation/Pre*.class");
		assertEquals("PreDestroy.class", res.get(0).getFileName());
		// The first four bytes of a class file are the magic 0xCAFEBABE, which proves the stream
		// holds the real class bytes.
		assertEquals(0xCAFEBABE, new java.io.DataInputStream(res.get(0).getIn()).readInt());
		// A pattern without a classpath prefix is expected to find nothing.
		assertTrue(ClassHelper.scanResources("v/**").isEmpty());
		assertEquals(0xCA, ClassHelper.readFile(Item.class, "ServerHelperTest$Item.class")[0] & 0xFF);
		assertEquals(0xCA, ClassHelper.readFile("v/server/helper/ServerHelperTest.class")[0] & 0xFF);

		Method init = ClassHelper.getInitMethod(Item.class);
		assertEquals("start", init.getName());
		assertEquals("stop", ClassHelper.getDestoryMethod(Item.class).getName());
		assertNull(ClassHelper.getInitMethod(Object.class));
		assertNull(ClassHelper.getDestoryMethod(Runnable.class));
		// Superclass fields come first, and the static field is included in the listing.
		assertEquals(List.of("id", "f", "name", "fixed", "c", "secret", "shared"), List.copyOf(ClassHelper.getAllFields(Item.class).keySet()));
		assertTrue(ClassHelper.getAllMethods(Item.class).containsKey("stop"));
		assertTrue(ClassHelper.getAllFields(Object.class).isEmpty());
	}

	@Test
	void aClassFolderWithASpaceInItsPathIsScanned(@TempDir Path dir) throws Exception {
		Path folder = java.nio.file.Files.createDirectories(dir.resolve("with space/probe"));
		java.nio.file.Files.write(folder.resolve("Thing.class"), new byte[] {(byte) 0xCA});
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try (java.net.URLClassLoader spaced = new java.net.URLClassLoader(new java.net.URL[] {dir.resolve("with space").toUri().toURL()}, null)) {
			Thread.currentThread().setContextClassLoader(spaced);
			assertEquals(List.of("probe.Thing"), ClassHelper.scanClasses("classpath:probe.*"));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	void fieldsAreCopiedBetweenObjectsAndMaps() {
		CopyHelper copier = new CopyHelper();
		Item item = new Item();
		item.id = 3;
		item.f = 1.5f;
		item.name = "n";
		item.c = 'x';
		item.secret = "s";
		Other other = new Other();
		copier.copy(item, other);
		assertEquals(3, other.id);
		assertEquals(1.5f, other.f);
		assertNull(other.name);// String does not fit Integer
		// The final field is still read from the source and written into a non-final field of the
		// target.
		assertEquals(1, other.fixed);
		assertEquals('x', other.c);
		assertNull(other.secret);

		Map<String, Object> map = copier.objToMap(item);
		// The map holds neither the CopyIgnore field nor the static field, and the final long is
		// boxed as 1L.
		assertEquals(Map.of("id", 3, "f", 1.5f, "name", "n", "fixed", 1L, "c", 'x'), map);
		Item back = new Item();
		// A string in place of an int leaves id at its default of 0 while the other keys are still
		// copied.
		map.put("id", "not a number");
		copier.copy(map, back);
		assertEquals(0, back.id);
		assertEquals(1.5f, back.f);
		assertEquals("n", back.name);
		Item some = new Item();
		// Only the named fields are copied, and a name with no matching field is ignored.
		copier.copy(item, some, "name", "missing");
		assertEquals("n", some.name);
		assertEquals(0, some.id);
		Map<String, Object> part = new HashMap<>();
		copier.copy(item, part, "id");
		assertEquals(Map.of("id", 3), part);
		copier.copy(Map.of("f", 2f), some, "f");
		assertEquals(2f, some.f);
		assertThrows(NullPointerException.class, () -> copier.copy(null, other));
		assertTrue(copier.objToMap(new Object()).isEmpty());
	}

	@Test
	void imageMathsAndBase64Images(@TempDir Path dir) throws Exception {
		Int4 sub = ImageHelper.calculateSub(200, 100, 1.0);
		// A 1.0 ratio crop of 200 by 100 is a 100-pixel square centred horizontally: x = (200 -
		// 100) / 2 = 50.
		assertArrayEquals(new int[] {50, 0, 100, 100}, new int[] {sub.x, sub.y, sub.z, sub.a});
		ImageHelper.toNormal(sub, 50);
		// Normalising to 50 scales every value by 50 / 100, halving each one.
		assertArrayEquals(new int[] {25, 0, 50, 50}, new int[] {sub.x, sub.y, sub.z, sub.a});
		Int4 tall = ImageHelper.calculateSub(100, 300, 2.0);
		// The ratio is width over height: width 100 with ratio 2.0 gives height 50, centred at y =
		// (300 - 50) / 2 = 125.
		assertArrayEquals(new int[] {0, 125, 100, 50}, new int[] {tall.x, tall.y, tall.z, tall.a});
		ImageHelper.calculateScale(tall, 200);
		assertEquals(100, tall.z);
		assertNull(ImageHelper.calculateSub(0, 1, 1));

		Double3 inside = ImageHelper.calculateNewWH(400, 200, 100, 100, true, false);
		assertEquals(100, inside.x);
		assertEquals(50, inside.y);
		// Fitting 400 by 200 inside 100 by 100 scales by min(100/400, 100/200) = 0.25, which gives
		// 100 by 50. Covering instead uses max = 0.5, so the width becomes 200.
		assertEquals(0.25, inside.z);
		Double3 cover = ImageHelper.calculateNewWH(400, 200, 100, 100, false, false);
		assertEquals(200, cover.x);
		// An image already smaller than the box is expected to keep scale 1 rather than being
		// enlarged.
		assertEquals(1, ImageHelper.calculateNewWH(40, 20, 100, 100, true, false).z);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// The data URL header must be stripped before decoding, so the written bytes can be read
		// back as a 3 by 2 PNG.
		byte[] decoded = ImageHelper.base64Img("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
		File file = dir.resolve("img.png").toFile();
		java.nio.file.Files.write(file.toPath(), decoded);
		Int2 wh = ImageHelper.getImageWH(file);
		assertEquals(3, wh.x);
		assertEquals(2, wh.y);
		assertThrows(java.io.FileNotFoundException.class, () -> ImageHelper.getImageWH(dir.resolve("none.png").toString()));
	}

	@Test
	void hostInformationAndJsonText() throws Exception {
		int port = NetUtil.getEnablePort();
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			// The port returned must still be bindable on the loopback address.
			assertEquals(port, server.getLocalPort());
		}
		int random = NetUtil.getRandomPort();
		assertTrue(random >= 10000 && random < 50000);
		assertNotNull(NetUtil.getLocalAddr4());
		assertNotNull(NetUtil.getOutputAddr4());
		assertFalse(NetUtil.isOutputAddr(InetAddress.getLoopbackAddress()));
		// Loopback and a 169.254 link-local address are both expected not to count as outward
		// addresses.
		assertFalse(NetUtil.isOutputAddr(InetAddress.getByAddress(new byte[] {(byte) 169, (byte) 254, 1, 1})));
		assertEquals(NetUtil.getMachineCode(), NetUtil.getMachineCode());
		for (InetAddress addr : NetUtil.getHostAddrs()) assertNotNull(addr.getHostAddress());

		String raw = "say \"hi\"\n\tpath: a/b\\c, a longer tail of text\r";
		String escaped = JsonHelper.escapeJson(raw).toString();
		// Quotes, backslash, newline, tab and CR are escaped, and so is the forward slash, as \/.
		assertEquals("say \\\"hi\\\"\\n\\tpath: a\\/b\\\\c, a longer tail of text\\r", escaped);
		assertEquals(raw, JsonHelper.unescapeJson(escaped).toString());
		// This overload appends to the builder it is given instead of starting a new one.
		assertEquals("x:" + raw, JsonHelper.unescapeJson(new StringBuilder("x:"), escaped).toString());
		assertEquals("caf\u00e9 \u4e2d!", JsonHelper.unescapeJson("caf\\u00e9 \\u4E2D!").toString());
	}
}

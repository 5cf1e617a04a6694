package v.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import v.VContext;
import v.common.coder.Base64Coder;
import v.common.io.BytesOutputStream;
import v.common.unit.SeedRandom;
import v.common.unit.VFile;

class HelperTest {
	@Test
	void textIsSplitReplacedCodedAndCased() {
		assertArrayEquals(new String[] {"a", "b", "c"}, StrUtil.spilt("a,,b,c,", ','));
		assertArrayEquals(new String[] {"a", "b,c,d"}, StrUtil.spilt("a,b,c,d", ',', 2));
		assertArrayEquals(new String[] {"a", "b", "c,d"}, StrUtil.spilt(",a,,b,c,d", ',', 3));
		assertArrayEquals(new String[] {""}, StrUtil.spilt("", ','));
		assertEquals(List.of("x"), StrUtil.spiltAsList("x", ';'));
		assertEquals("a--b--", StrUtil.replace("a/b/", '/', "--"));
		assertEquals(3, StrUtil.indexOf("abcdc", 'd', 1, 5));
		assertEquals(-1, StrUtil.indexOf("abcdc", 'd', 0, 3));
		assertEquals("abc".hashCode(), StrUtil.hashCode("abc"));
		assertEquals("xyz", StrUtil.newStr(new char[] {'x', 'y', 'z'}));
		assertEquals("ab-cd", StrUtil.appendValue(new StringBuilder("ab"), "x-cdx", 1, 4).toString());

		String text = "héllo 世界";
		ByteBuffer bytes = StrUtil.buf.getBytes(StrUtil.buf.wrapCharBuf(text, 0, text.length()), StrUtil.buf.getCharsetEncoder(VContext.UTF_8));
		bytes.flip();
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOf(bytes.array(), bytes.limit()));
		CharBuffer chars = StrUtil.buf.decodeBytes(bytes, StrUtil.buf.getCharsetDecoder(VContext.UTF_8));
		chars.flip();
		assertEquals(text, chars.toString());
		CharBuffer gbk = StrUtil.buf.decodeBytes(ByteBuffer.wrap(text.getBytes(VContext.GBK)), StrUtil.buf.getCharsetDecoder(VContext.GBK));
		assertEquals(text, gbk.flip().toString());

		assertEquals("user_name_id", CharHelper.toUnderline("UserNameId"));
		assertEquals("userNameId", CharHelper.toCamelCase("user_name_ID"));
		assertEquals("userName", CharHelper.toCamelCase("_user__name"));
		int smile = 0x1F600;
		char[] pair = CharHelper.unicodeToUtf16(smile);
		assertEquals(new String(Character.toChars(smile)), new String(pair));
		assertEquals(smile, CharHelper.utf16ToUnicode(pair, 0));
		assertEquals(smile, CharHelper.utf16ToUnicode("a" + new String(pair), 1));
		assertEquals('a', CharHelper.utf16ToUnicode("a", 0));
	}

	@Test
	void parseGivesTheValueOrTheDefault() {
		assertEquals(12, ParseUtil.parse("12", Integer.class));
		assertEquals(-3L, ParseUtil.parse("-3", Long.class, 0L));
		assertEquals(2.5f, ParseUtil.parse("2.5", Float.class));
		assertEquals((short) 7, ParseUtil.parse("7", Short.class));
		assertEquals(9, ParseUtil.parse("nine", Integer.class, 9));
		assertEquals(1.0, ParseUtil.parse("", Double.class, 1.0));
		assertEquals(4, ParseUtil.parse(null, Integer.class, 4));
		assertEquals("", ParseUtil.parse("", String.class, "d"));
		assertNull(ParseUtil.parse("1", java.util.Date.class));
		assertTrue(ParseUtil.parse("TRUE", Boolean.class));
		assertFalse(ParseUtil.parseBoolean("0"));
		assertTrue(ParseUtil.parseBoolean("yes", true));
		assertNull(ParseUtil.parseBoolean("yes"));
	}

	@Test
	void numbersRandomAndTime() {
		assertEquals(35L * 36 + 10, NumberHelper.fastParse("za", 36));
		assertEquals(61L * 62 * 62 + 36, NumberHelper.fastParse("Z0A", 62));
		assertEquals(218340105584895L, NumberHelper.fastParse("ZZZZZZZZ", 62));
		assertEquals(8080, NumberHelper._fastParseInt("h:8080/", 2, 6, 10));
		StringBuilder sb = new StringBuilder("0x");
		NumberHelper.to32Str(sb, -1);
		assertEquals("0x" + Integer.toUnsignedString(-1, 32), sb.toString());
		assertEquals(16, NumberHelper.cell(9, 8));

		assertTrue(Pattern.matches("[0-9a-zA-Z]{12}", RandomHelper.randomStr(12)));
		assertTrue(Pattern.matches("[0-9a-z]{12}", RandomHelper.random36Str(12)));
		assertTrue(Pattern.matches("[0-9a-v]{12}", RandomHelper.random32Str(12)));
		assertTrue(Pattern.matches("[0-9a-f]{12}", RandomHelper.randomHexStr(12)));
		assertTrue(Pattern.matches("[0-9]{12}", RandomHelper.randomIntStr(12)));
		assertTrue(Pattern.matches("[a-z]{12}", RandomHelper.randomLowLetterStr(12)));
		assertTrue(Pattern.matches("[a-zA-Z]{12}", RandomHelper.randomLetterStr(12)));
		assertEquals(5, RandomHelper.randomByte(5).length);

		SeedRandom a = new SeedRandom(42), b = new SeedRandom(42);
		for (int i = 0; i < 100; i++) {
			int n = a.nextInt(10);
			assertEquals(n, b.nextInt(10));
			assertTrue(n >= 0 && n < 10);
		}
		StringBuilder coins = new StringBuilder();
		for (int i = 0; i < 20; i++) coins.append(a.nextInt(2));
		assertTrue(coins.indexOf("00") >= 0 || coins.indexOf("11") >= 0, coins.toString());
		assertEquals(69069 * 42 + 1, new SeedRandom(42).nextInt());
		assertEquals(SeedRandom.seedNextInt(42), new SeedRandom(42).nextInt());

		long before = System.currentTimeMillis();
		DateHelper.setServiceTime(before + 86400000L);
		try {
			long service = DateHelper.curTime();
			assertTrue(service >= before + 86400000L && service < before + 2 * 86400000L);
			assertEquals(service / 1000, DateHelper.curUtime(), 1);
			assertEquals(service * 1000, DateHelper.curMicroTime(), 86400000000L / 2);
			long day = DateHelper.offset(service);
			assertEquals(0, (day + DateHelper.TIME_OFFSET) % 86400000L);
			assertTrue(day <= service && service - day < 86400000L);
		} finally {
			DateHelper.setServiceTime(System.currentTimeMillis());
		}
		assertEquals("numbersRandomAndTime", RunTimeHelper.stack(0).getMethodName());
	}

	@Test
	void filesAreScannedMovedCopiedAndDigested(@TempDir Path dir) throws Exception {
		String base = dir.toString().replace(File.separatorChar, '/') + '/';
		Files.createDirectories(dir.resolve("a/b"));
		for (String f : new String[] {"x.txt", "y.log", "a/z.txt", "a/b/w.txt"}) Files.writeString(dir.resolve(f), f);
		List<String> top = names(FileUtil.scanResources(base + "*.txt"));
		assertEquals(List.of("x.txt"), top);
		assertEquals(List.of("w.txt", "x.txt", "z.txt"), names(FileUtil.scanResources("file:" + base + "**.txt")));
		assertTrue(FileUtil.scanResources(base + "missing/*.txt").isEmpty());
		assertEquals("^a/[^/]*\\.txt$", FileUtil.starStrToRegex("a/*.txt"));
		assertEquals("^a/.*/b\\(1\\)$", FileUtil.starStrToRegex("a/**/b(1)"));
		assertEquals("/tmp/a", FileUtil.getParent("/tmp/a/b.txt"));

		File target = dir.resolve("moved/deep/x.txt").toFile();
		assertTrue(FileUtil.moveTo(dir.resolve("x.txt").toFile(), target));
		assertEquals("x.txt", Files.readString(target.toPath()));
		assertFalse(Files.exists(dir.resolve("x.txt")));

		BytesOutputStream out = new BytesOutputStream(2);
		IOHelper.rwWithClose(new ByteArrayInputStream(new byte[3000]), out);
		out.write(7);
		assertEquals(3001, out.toByteArray().length);
		assertEquals(3001, out.toInput().readAllBytes().length);
		StringWriter w = new StringWriter();
		IOHelper.rw(new StringReader("chars"), w);
		assertEquals("chars", w.toString());

		VFile file = new VFile(target.getPath());
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("x.txt".getBytes()), file.md5());
		assertArrayEquals(new byte[] {1, 2, 3}, Base64Coder.decode(Base64.getEncoder().encodeToString(new byte[] {1, 2, 3})).toByteArray());
	}

	private static List<String> names(List<File> files) {
		List<String> names = new ArrayList<>();
		for (File f : files) names.add(f.getName());
		Collections.sort(names);
		return names;
	}
}

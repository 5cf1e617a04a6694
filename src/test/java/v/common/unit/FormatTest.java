package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class FormatTest {
	@Test
	void dateFormatMatchesSimpleDateFormat() {
		TimeZone zone = TimeZone.getTimeZone("Asia/Shanghai");
		String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yy/M/d H:m:s", "EEEE, MMMM dd, yyyy", "EEE MMM d", "'at' hh:mm a 'o''clock'", "KK:mm a, kk:mm, h", "D w W F"};
		long[] times = {0L, 1765360805123L, 1719792000000L - 8 * 3600000L, 951782400000L + 12 * 3600000L};
		for (Locale locale : new Locale[] {Locale.US, Locale.CHINA}) {
			for (String pattern : patterns) {
				VFastDateFormat fast = new VFastDateFormat(pattern, locale, zone);
				SimpleDateFormat simple = new SimpleDateFormat(pattern, locale);
				simple.setTimeZone(zone);
				for (long t : times) {
					assertEquals(simple.format(t), fast.format(t), pattern + " " + locale + " " + t);
				}
			}
		}
	}

	@Test
	void dayNumbersAndZoneOffsetsMatchSimpleDateFormat() {
		for (String id : new String[] {"America/New_York", "Asia/Kolkata", "Pacific/Kiritimati"}) {
			TimeZone zone = TimeZone.getTimeZone(id);
			VFastDateFormat fast = new VFastDateFormat("u Z XXX", Locale.US, zone);
			SimpleDateFormat simple = new SimpleDateFormat("u Z XXX", Locale.US);
			simple.setTimeZone(zone);
			for (int day = 0; day < 7; day++) {
				long t = 1719792000000L + day * 86400000L;// a week of summer time
				assertEquals(simple.format(t), fast.format(t), id);
			}
		}
	}

	@Test
	void uriParsesAndPrintsItsParts() {
		VURI full = new VURI("mysql://root:secret@db.local:3306/app/main?useSSL=false&x=1");
		assertEquals("mysql", full.getScheme());
		assertEquals("root", full.getUsername());
		assertEquals("secret", full.getPassword());
		assertEquals("db.local", full.getHost());
		assertEquals(3306, full.getPort());
		assertEquals("/app/main", full.getPath());
		assertEquals("useSSL=false&x=1", full.getQuery());
		assertEquals("mysql://root:secret@db.local:3306/app/main?useSSL=false&x=1", full.toString());

		VURI plain = new VURI("http://guest@example.org/index.html");
		assertEquals("guest", plain.getUsername());
		assertNull(plain.getPassword());
		assertEquals(-1, plain.getPort());
		assertNull(plain.getQuery());
		plain.setUsername(null).setPort(8080).setQuery("q=1").setPath("/a");
		assertEquals("http://example.org:8080/a?q=1", plain.toString());

		VURI noScheme = new VURI("localhost:80/");
		assertNull(noScheme.getScheme());
		assertEquals("localhost", noScheme.getHost());
		assertEquals(80, noScheme.getPort());
		assertEquals("/", noScheme.getPath());
		VURI noPath = new VURI("http://example.org:8080?q=1");
		assertEquals("example.org", noPath.getHost());
		assertEquals(8080, noPath.getPort());
		assertEquals("http://example.org:8080?q=1", noPath.toString());
		assertEquals("ftp://h/", new VURI().setScheme("ftp").setHost("h").setPath("/").toString());
	}

	@Test
	void propertiesLoadSectionsReadTypedValuesAndWriteBack() throws Exception {
		VProperties props = new VProperties();
		props.load("top=1\n# comment\n[db]\nport = 3306\nratio=0.5\non=true\nflag\n[db]\nport=3307\n[ web ]\nname=v\n");
		assertEquals(1, props.getNode().getInt("top", 0));
		VProperties.PropNode db = props.getNode("db");
		assertEquals(3306, db.getInt("port", 0));
		assertEquals(3306L, db.getLong("port", 0));
		assertEquals(0.5, db.getDouble("ratio", 0));
		assertTrue(db.getBoolean("on", false));
		assertEquals("", db.get("flag"));
		assertEquals(7, db.getInt("ratio", 7));
		assertEquals("x", db.get("missing", "x"));
		assertEquals(2, props.getNodes("db").size());
		assertEquals("v", props.getNode("web").get("name"));

		db.put("none", (String) null).put("count", (Object) 5);
		assertNull(db.get("none"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.write(out, "UTF-8");
		VProperties again = new VProperties();
		again.load(out.toString("UTF-8"));
		assertEquals(3307, again.getNodes("db").get(1).getInt("port", 0));
		assertEquals("5", again.getNode("db").get("count"));
		assertEquals("", again.getNode("db").get("none"));

		assertEquals("bad format.", assertThrows(RuntimeException.class, () -> new VProperties().load("[open\nk=v")).getMessage());
		assertEquals("b", VProperties.createNode("n", "a=b;#c;[x]", ';').get("a"));
	}
}

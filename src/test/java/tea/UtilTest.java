/*
 * Checks the tea.entity helpers with no server running. They cover XML parsed into nested objects
 * and maps, language-dependent resource text, MT's formatting, date, number and encryption
 * helpers, hex and SHA-1 in Enc, array helpers, image resizing, the LRU Cache under two threads,
 * and the Dec class dumper. Files are written under target, apart from the AES key file that MT
 * keeps in the user's home folder.
 */
package tea;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

import tea.entity.Arrayx;
import tea.entity.Cache;
import tea.entity.Dec;
import tea.entity.Enc;
import tea.entity.Filex;
import tea.entity.Img;
import tea.entity.MT;
import tea.entity.Res;
import tea.entity.XMLObject;

public class UtilTest {

	@Test
	public void xmlObjectRepeatsAndAttributes() throws Exception {
		XMLObject x = new XMLObject("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><a id=\"1\">x</a><a>y</a><n>5</n></root>");
		XMLObject root = x.getXMLObject("root");
		// Repeated elements with one name are collected into an array in document order.
		assertEquals(2, root.getXMLArray("a").size());
		assertEquals("y", root.getXMLArray("a").get(1));
		// An element's attributes are kept as a nested XMLObject under its name plus ".attr"; here
		// that is the first a.
		assertEquals("1", ((XMLObject) root.get("a.attr")).getString("id"));
		assertEquals(5, root.getInt("n"));
		// A single element still reads as a one-entry array.
		assertEquals(1, root.getXMLArray("n").size());
	}

	@Test
	public void resTraditionalChinese() {
		// Language 2 returns a converted form of the text and leaves the {0} and {1} markers and
		// the HTML entity in place.
		assertEquals("第{0}頁&nbsp;共{1}頁", Res.get(2, "第{0}页&nbsp;共{1}页"));
		// With an int array, the markers are filled by position: {0} with 3 and {1} with 9.
		assertEquals("第3頁&nbsp;共9頁", Res.get(2, "第{0}页&nbsp;共{1}页", new int[] { 3, 9 }));
		assertEquals("no such key", Res.get(0, "no such key"));
		// Res.f picks the entry at the language index; a null entry gives "" rather than null.
		assertEquals("b", Res.f(1, new String[] { "b", "" }));
		assertEquals("", Res.f(0, new String[] { null, null }));
	}

	@Test
	public void mtFormatters() throws Exception {
		// The leading "|" is dropped and each remaining "|" becomes the given character.
		assertEquals("a,b", MT.f("|a|b", ','));
		// The quote, ampersand, less-than and apostrophe become entities; the next line shows that
		// empty text gives the second argument instead.
		assertEquals("&amp;&#34;&#60;&#39;", MT.f("&\"<'", "-"));
		assertEquals("-", MT.f("", "-"));
		assertEquals(3, MT.f((Object) 3, 0));
		// The Object/int form falls back to the int when the object is null.
		assertEquals(7, MT.f((Object) null, 7));
		// Truncating to 5 keeps only two characters plus "a", which fits if each CJK character
		// counts as 2: 2+2+1 = 5 of the 6.
		assertEquals("中文a...", MT.f("中文ab", 5));
		assertEquals("", MT.f(0));
		assertEquals("(2)", MT.f(2, ' '));
		assertEquals("007", MT.f(7, 3));
		// A float gets thousands grouping and two decimals; the double on the next line gets up to
		// four decimals.
		assertEquals("1,234.57", MT.f(1234.567f));
		assertEquals("1.2346", MT.f(1.23456));
		assertEquals("3", MT.f(3.0, -1));
		assertEquals("", MT.f(Double.NaN));
		assertEquals("a,b", MT.f(new ArrayList<String>(Arrays.asList("a", "b"))));
		assertEquals("[a,b ]", MT.f(Collections.enumeration(Arrays.asList("a", "b"))));
		assertEquals("<未知>", MT.f(new String[] { "---" }, 1));
		assertEquals("", MT.f(new String[] { "---" }, 0));
		// A cause is appended after a ---Cause--- marker.
		assertTrue(MT.f(new Exception("x", new Exception("y"))).contains("---Cause---java.lang.Exception: y"));
		// MT.d parses "yyyy-MM-dd HH:mm" text; f(d) keeps only the day and f(d, true) adds the
		// time.
		Date d = MT.d("2026-12-17 08:05");
		assertEquals("2026-12-17", MT.f(d));
		assertEquals("2026-12-17 08:05", MT.f(d, true));
		assertEquals("2026年12月17日", MT.f(d, 2));
		// s2 rounds to two decimals, so 1.235f gives 1.24, and NaN gives 0.
		assertEquals(1.24f, MT.s2(1.235f), 0);
		assertEquals(0f, MT.s2(Float.NaN), 0);
		assertEquals("a b c  d e", MT.q("a(b(c)+d)e").replaceAll("\\s+", " ").replace("d e", " d e"));
		assertEquals("x <font color='red'>key</font> y", MT.red("x key y", "key ("));
		// day counts calendar days, not 24-hour spans: two hours apart across midnight gives 1.
		assertEquals(1, MT.day(MT.d("2026-12-18 01:00"), MT.d("2026-12-17 23:00")));
		// add works in days and rolls over the end of a month and of a year.
		assertEquals(MT.d("2027-01-01"), MT.add(MT.d("2026-12-30"), 2));
		// 3653 days are ten years of 365 days plus 3 leap days, so age is 10.
		assertEquals(10, MT.age(MT.add(new Date(), -3653)));
		// 3665 s = 1 h + 1 min + 5 s.
		assertEquals("01:01:05", MT.ss(3665));
		assertEquals(304, MT.parseInt("三百零四"));
		assertEquals(0, MT.parseInt("none"));
	}

	@Test
	public void mtEncAndXml() throws Exception {
		// enc and dec round-trip "|" and non-ASCII text.
		assertEquals("a|中", MT.dec(MT.enc("a|中")));
		assertEquals(MT.enc(5), MT.enc("5"));
		// Text that doesn't decrypt gives null; the next line shows that a null string encrypts to
		// "".
		assertNull(MT.dec("00"));
		assertEquals("", MT.enc((String) null));
		File key = new File(System.getProperty("user.home"), ".aes.key"); // kept, for this user alone
		// The key file must be readable and writable by its owner only; reading POSIX permissions
		// needs a POSIX file system.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(key.toPath())));
		// Each child of the root is put in the map under its lower-cased tag name, and an empty
		// element maps to "".
		HashMap x = MT.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml><Code>1</Code><Msg>好</Msg><None/></xml>");
		assertEquals("1", x.get("code"));
		assertEquals("好", x.get("msg"));
		assertEquals("", x.get("none"));
		try {
			// Any DOCTYPE must be rejected with SAXParseException; reaching fail means it was
			// parsed.
			MT.xml("<?xml version=\"1.0\"?><!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><x><a>&e;</a></x>");
			fail("DOCTYPE taken");
		} catch (org.xml.sax.SAXParseException e) {
		}
	}

	@Test
	public void encDigestsAndHex() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Enc.SHA1("abc"));
		Filex.write("target/abc.txt", "abc");
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Enc.SHA1(new File("target/abc.txt")));
		// Hex is lower case with two digits per byte, so -1 becomes ff.
		assertEquals("00ff10", Enc.enc(new byte[] { 0, -1, 16 }));
		assertArrayEquals(new byte[] { 0, -1, 16 }, Enc.dec("00ff10"));
		// An int becomes four bytes, most significant first; dec reverses this, sign included.
		assertArrayEquals(new byte[] { 1, 2, 3, -4 }, Enc.enc(0x010203fc));
		assertEquals(-123456789, Enc.dec(Enc.enc(-123456789)));
	}

	@Test
	public void arrayx() {
		ArrayList<Arrayx> list = new ArrayList<Arrayx>();
		list.add(new Arrayx("c", 3));
		list.add(new Arrayx("a", 1));
		list.add(new Arrayx("b", 2));
		// Keys and values rise together in this data, so the result reads a, b, c.
		Arrayx[] sorted = Arrayx.sort(list);
		assertEquals("abc", "" + sorted[0].key + sorted[1].key + sorted[2].key);
		assertEquals(1, Arrayx.indexOf(new String[] { "a", "b" }, "b"));
		assertEquals(-1, Arrayx.indexOf(new String[] { "a" }, "z"));
		// Returns the index of the element the text begins with: "abc" begins with "ab" at index
		// 1.
		assertEquals(1, Arrayx.startsWith(new String[] { "x", "ab" }, "abc"));
		assertEquals(3, Arrayx.indexOf("xyzab".getBytes(), "ab".getBytes(), 0));
		// The search starts at 4, after the match at 3, so nothing is found.
		assertEquals(-1, Arrayx.indexOf("xyzab".getBytes(), "ab".getBytes(), 4));
		// The range 1 to 9 is cut at the array's end: 2 + 3 = 5.
		assertEquals(5, Arrayx.sum(new int[] { 1, 2, 3 }, 1, 9));
		// Grouping commas are dropped and text that can't be parsed becomes 0; parseFloat also
		// trims spaces.
		assertArrayEquals(new int[] { 1234, 0 }, Arrayx.parseInt(new String[] { "1,234", "x" }));
		assertNull(Arrayx.parseInt(null));
		assertArrayEquals(new float[] { 1234.5f, 0 }, Arrayx.parseFloat(new String[] { " 1,234.5 ", "x" }), 0);
	}

	@Test
	public void imgFitsAndTurns() throws Exception {
		// Type 1 is BufferedImage.TYPE_INT_RGB.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, 1), "png", new File("target/img.png"));
		Img img = new Img(new File("target/img.png"));
		assertEquals(200, img.width);
		// With both limits at 50, the 200x100 image fits as 50x25, and the -90 rotation turns it
		// into 25x50.
		img.width = img.height = 50;
		img.rotate = -90;
		img.start("target/img/turned.jpg");
		java.awt.image.BufferedImage out = javax.imageio.ImageIO.read(new File("target/img/turned.jpg"));
		assertEquals(25, out.getWidth());
		assertEquals(50, out.getHeight());
	}

	@Test
	public void cacheDropsTheLeastRecentlyUsed() throws Exception {
		Cache c = new Cache(2);
		c.put("a", 1);
		c.put("b", 2);
		// Reading a leaves b least recently used, so putting c into a cache of capacity 2 drops b.
		c.get("a");
		c.put("c", 3);
		assertNull(c.get("b"));
		assertEquals(1, c.get("a"));
		assertEquals(2, c.size());
		// removing while another thread puts and gets
		for (int run = 0; run < 20; run++) {
			Cache s = new Cache(50);
			// One thread removes keys while this one puts and gets them; with 100 distinct keys,
			// the size must still never exceed 50.
			Thread t = new Thread(() -> {
				for (int i = 0; i < 100000; i++)
					s.remove(i % 100);
			});
			t.start();
			for (int i = 0; i < 100000; i++) {
				s.put(i % 100, i);
				s.get(i * 7 % 100);
			}
			// Joining first means the size is read after both threads are done.
			t.join();
			assertTrue(s.size() <= 50);
		}
	}

	@Test
	public void decListsAndCalls() throws Exception {
		// dec(Class) prints the class declaration with fully qualified member signatures.
		String s = Dec.dec(Cache.class);
		assertTrue(s.startsWith("\npublic class tea.entity.Cache\n{\n"));
		assertTrue(s.contains("public java.lang.Object tea.entity.Cache.get(java.lang.Object);"));
		// With an object and false, fields are printed with quoted values, and each public static
		// method is shown with what it does on null arguments: parseInt returns null and
		// parseFloat throws NullPointerException.
		s = Dec.dec(new Arrayx("k", 2), false);
		assertTrue(s, s.contains("public Object key=\"k\";") && s.contains("public float value=\"2.0\";"));
		assertTrue(s, s.contains("public static int[] parseInt(String[] par0)\n    {\n        return null;"));
		assertTrue(s, s.contains("public static float[] parseFloat(String[] par0)\n    {\n        throws new Exception(\"java.lang.NullPointerException"));
		// Private final fields are listed too, with the lock's toString as the value.
		assertTrue(Dec.dec(new Cache(1), false).contains("private final java.util.concurrent.locks.Lock lock=\"java.util.concurrent.locks.ReentrantLock"));
	}
}

/*
 * Builds an Http over Fake proxies and checks how it reads a request. It parses and converts
 * parameters, and reads plain and encrypted cookies with expiry. It takes language, node and
 * community from cookies or parameters, rejecting and logging a bad community, and writes cookies
 * through the response. The page helpers are then checked with language 2, where labels come out
 * in traditional characters.
 */
package tea;

import static org.junit.Assert.*;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import tea.entity.Http;
import tea.entity.MT;
import tea.entity.Page;

/** Reading a request through Http and the page helpers in the chosen language. */
public class RequestTest {

	static Http http(Fake f) throws Exception {
		// Stored lower case because Fake.getHeader lowercases the name it looks up.
		f.headers.put("user-agent", "Mozilla/5.0");
		return new Http(f.as(HttpServletRequest.class), f.as(HttpServletResponse.class));
	}

	@Test
	public void parameters() throws Exception {
		Http h = http(new Fake().param("n", " 1,234 ").param("bad", "x").param("f", "无").param("d", "2.5").param("b", "0")
				.param("day", "2026年12月17日").param("tYear", "2025").param("tMonth", "12").param("tDay", "17").param("tHour", "15").param("tMinute", "30")
				.param("v", "a", "b").param("s", "<b>").param("nexturl", "http://host/next?a=1"));
		// The value is trimmed, and getInt drops the grouping comma: " 1,234 " gives 1234.
		assertEquals("1,234", h.get("n"));
		assertEquals(1234, h.getInt("n"));
		// An unparsable value falls back to the default given, and "无" reads as 0.
		assertEquals(7, h.getInt("bad", 7));
		assertEquals(0, h.getFloat("f"), 0);
		assertEquals(2.5, h.getDouble("d"), 0);
		assertFalse(h.getBool("b"));
		// "2.5" reads true, while "0" and a missing name read false.
		assertTrue(h.getBool("d"));
		assertFalse(h.getBool("none"));
		assertEquals(MT.d("2026-12-17"), h.getDate("day"));
		// getDate("t") is assembled from tYear, tMonth, tDay, tHour and tMinute.
		assertEquals(MT.d("2025-12-17 15:30"), h.getDate("t"));
		assertNull(h.getDate("none"));
		assertArrayEquals(new String[] { "a", "b" }, h.getValues("v"));
		// Joins the values with the separator at both ends.
		assertEquals("|a|b|", h.get("v", "|"));
		// Passing a default makes get escape "<" as &lt;; for nexturl it also strips scheme and
		// host, leaving path and query.
		assertEquals("&lt;b>", h.get("s", "x"));
		assertEquals("x", h.get("none", "x"));
		assertEquals("/next?a=1", h.get("nexturl", ""));
	}

	@Test
	public void cookiesAndWhereLanguageNodeAndCommunityComeFrom() throws Exception {
		long hour = System.currentTimeMillis() + 3600000L;
		// An encrypted value is the expiry time, "|", then the text. fresh expires an hour ahead,
		// and old expired an hour ago, so old falls back to the default.
		Fake f = new Fake().cookie("plain", "a%20b%3C").cookie("fresh", "enc|" + MT.enc(hour + "|kept"))
				.cookie("old", "enc|" + MT.enc((hour - 7200000L) + "|gone")).cookie("language", "0").cookie("community", "c1").param("node", "5");
		Http h = http(f);
		// A plain cookie is URL-decoded and its "<" escaped.
		assertEquals("a b&lt;", h.getCook("plain", null));
		assertEquals("kept", h.getCook("fresh", null));
		assertEquals("dropped", h.getCook("old", "dropped"));
		assertEquals(0, h.language);
		assertEquals(5, h.node);
		assertEquals("c1", h.community);

		h.setCook("k", "v 1", -1);
		h.setCook("s", "secret", 60);
		// Age -1 writes a plain URL-encoded cookie whose domain comes from the server name; a
		// positive age writes an enc| value that decodes to expiry|secret.
		assertTrue(f.sent.contains("Set-Cookie: k=v%201; path=/; domain=.example.com"));
		String s = f.sent.get(f.sent.size() - 1);
		String v = MT.dec(s.substring(s.indexOf("enc|") + 4, s.indexOf(';')));
		assertTrue(v, v.endsWith("|secret"));

		// a posted community is held to [A-Za-z0-9_-]
		int before = Fake.count("Http.log", "VAL:community/../x");
		// A bad posted community is not replaced by the cookie's c1: it falls back to "community"
		// and adds a log line.
		assertEquals("community", http(new Fake().cookie("community", "c1").param("community", "../x")).community);
		assertEquals(before + 1, Fake.count("Http.log", "VAL:community/../x"));
		assertEquals("community", http(new Fake().cookie("community", "c 1")).community); // and so is one from a cookie
	}

	@Test
	public void pageHelpersInTraditionalChinese() throws Exception {
		Http h = http(new Fake().param("language", "2").param("q", "<b>1"));
		assertEquals(2, h.language);
		// For a boolean, false is checked and labelled in the page's language.
		assertTrue(h.radios("r", false).contains("value='false' id='r1' checked=''><label for='r1'>否</label>"));
		assertEquals("<input type='radio' name='g' value='1' id='g1'><label for='g1'>会员</label> ".replace("会员", "會員"),
				h.radios(new String[] { "--", "会员" }, "g", 0));
		assertTrue(h.checks(new String[] { "简", "体" }, "c", "|1|").contains("value='1' id='c1' checked=''><label for='c1'>體</label>"));
		// An empty first label shows as a row of dashes.
		assertEquals("<option value=0>----------<option value=1 selected=''>體", h.options(new String[] { "", "体" }, 1));
		Calendar c = Calendar.getInstance();
		c.set(2026, 11, 17, 8, 30);
		// With true, the hour and minute selects are included; without it there is no tHour.
		String sel = h.selects("t", c.getTime(), true);
		assertTrue(sel.contains("<option value='2026' selected>") && sel.contains("<option value='30' selected>"));
		assertFalse(h.selects("t", c.getTime()).contains("tHour"));
		// At offset 10 of 35 items, 10 per page, this is page 2 of 4, with previous at 0 and next
		// at 20.
		String bar = Page.S3(h.language, "?pos=", 10, 35, 10);
		assertTrue(bar, bar.contains("第</td><td><input class='Pos' value='2'") && bar.contains("頁&nbsp;共4頁"));
		assertTrue(bar.contains("href='?pos=0' class='PrevY'") && bar.contains("href='?pos=20' class='NextY'"));
		// Nine items fit one page, so no bar is drawn.
		assertEquals("", Page.S3(0, "?pos=", 0, 9, 10));
		// info lists parameters and escapes "<" as &#60;.
		assertTrue(h.info().contains("<tr><td>q<td>&#60;b>1"));
	}
}

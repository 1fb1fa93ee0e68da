/*
 * Exercises Attch, City6 and Seq against MariaDB and files under Http.REAL_PATH. Each test first
 * deletes its own rows and files, so it can run again on the same database. Attachments are
 * followed from insert through rendering, cloning and deletion. City codes are read back level by
 * level, and sequence numbers are checked by name, by month and per cluster node.
 */
package tea;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import tea.entity.Attch;
import tea.entity.City6;
import tea.entity.Database;
import tea.entity.Filex;
import tea.entity.Http;
import tea.entity.MT;
import tea.entity.Seq;
import tea.entity.cluster.Cluster;

/** Attachment records, city codes and sequence numbers in MariaDB. */
public class RecordsTest {

	@Test
	public void attchLifecycle() throws Exception {
		Filex.delete(new File(Http.REAL_PATH + "/res/rec"));
		Database.execute("DELETE FROM attch WHERE community IN('rec','rec2')");
		Filex.write(Http.REAL_PATH + "/res/rec/docs/a.txt", "abc");
		// Seq.get() supplies the id, and tying md5 to it keeps the md5 lookup below unique.
		Attch a = new Attch(Seq.get());
		a.community = "rec";
		a.name = "a.txt";
		a.type = "txt";
		a.path = "/res/rec/docs/a.txt";
		a.md5 = "md5" + a.attch;
		a.length = 3;
		a.set(); // insert
		a.name = "b.txt";
		a.set(); // update
		Attch f = Attch.find(a.attch);
		assertEquals("b.txt", f.name);
		assertEquals("|0|", f.state);
		assertNotNull(f.time);
		assertEquals(a.attch, Attch.find("md5" + a.attch).attch);
		// An unknown md5 yields an Attch with id 0, not null.
		assertEquals(0, Attch.find("none").attch);
		// count and find take an SQL fragment that starts with AND.
		assertEquals(1, Attch.count(" AND community='rec'"));
		assertEquals(1, Attch.find(" AND community='rec'", 0, 10).size());
		// Updates a single column by name.
		f.set("content", "note");
		assertEquals("note", Attch.find(a.attch).content);

		String id = MT.enc(a.attch);
		// The link carries the id encoded by MT.enc, and the icon is chosen by type.
		assertEquals("<a href='/Attchs.do?act=down&attch=" + id + "'><img src='/tea/image/ico/txt.gif' class='ico' />b.txt</a>", Attch.f(a.attch));
		assertTrue(Attch.f("|" + a.attch, "<br/>").endsWith("b.txt</a><br/>"));
		assertTrue(Attch.f("|" + a.attch).startsWith("<span id='_a" + a.attch + "'>"));
		assertEquals("无", new Attch().getAnchor("x"));
		assertEquals("无！", new Attch(5).getAnchor("x"));
		// path is written as a four-slot array with only the first slot filled.
		assertTrue(f.toString().startsWith("{\"attch\":" + a.attch + ",\"name\":\"b.txt\",\"path\":[\"/res/rec/docs/a.txt\",null,null,null]"));
		assertEquals("{\"attch\":\"" + id + "\",\"name\":\"b.txt\",\"value\":" + a.attch + "}", f.toString3());

		Attch c = f.clone("rec2", "copies");
		// The copy goes to /res/<community>/<folder>/<new id>.<type>, and its content notes the
		// source id.
		assertEquals("/res/rec2/copies/" + c.attch + ".txt", c.path);
		assertEquals("abc", Filex.read(Http.REAL_PATH + c.path, "UTF-8"));
		assertEquals("复制：" + a.attch, Attch.find(c.attch).content);

		// Counted before deleting, since attch.csv keeps lines from earlier runs.
		int logged = Fake.count("attch.csv", "delete," + a.attch + ",");
		assertTrue(Attch.find(a.attch).delete());
		// The file goes, but the row stays marked deleted, so find still returns it while count
		// leaves it out.
		assertFalse(new File(Http.REAL_PATH + a.path).exists());
		assertTrue(Attch.find(a.attch).deleted);
		assertEquals(0, Attch.count(" AND community='rec'"));
		assertEquals(logged + 1, Fake.count("attch.csv", "delete," + a.attch + ","));
	}

	@Test
	public void attchCreateAndScanFromFiles() throws Exception {
		Filex.delete(new File(Http.REAL_PATH + "/res/scan"));
		Database.execute("DELETE FROM attch WHERE community='scan'");
		File x = new File(Http.REAL_PATH + "/res/scan/2001/X.PNG");
		Filex.write(x.getPath(), "png");
		// The modification date drives the id: 1102 is yyMM of 2011-02, and the same date becomes
		// the record's time.
		x.setLastModified(MT.d("2011-02-03").getTime());
		Attch a = Attch.create(x);
		// The community is the folder after /res/, and the type is the lower-cased extension.
		assertEquals("scan", a.community);
		assertEquals("png", a.type);
		assertEquals("/res/scan/2001/X.PNG", a.path);
		assertTrue(String.valueOf(a.attch).startsWith("1102"));
		Filex.write(Http.REAL_PATH + "/res/scan/2001/y.txt", "y");
		// scan adds y.txt but not X.PNG again, leaving two rows.
		Attch.scan(new File(Http.REAL_PATH + "/res/scan"), new StringWriter());
		assertEquals(2, Attch.count(" AND community='scan'"));
		assertEquals(MT.d("2011-02-03"), Attch.find(a.attch).time);
	}

	@Test
	public void city6WalksTheLevels() throws Exception {
		Database.execute("DELETE FROM city6 WHERE city IN(11,1101,110105,32,3201,320102)");
		// 1101 is removed but never inserted, so the city level of 110105 is missing.
		String[][] rows = { { "11", "北京市" }, { "110105", "朝阳区" }, { "32", "江苏省" }, { "3201", "南京市" }, { "320102", "玄武" } };
		for (String[] r : rows) {
			City6 c = new City6(Integer.parseInt(r[0]));
			c.address = r[1];
			c.set();
		}
		City6 c = City6.find(320102);
		c.address = "玄武区";
		c.set(); // the insert fails on the key, so it updates
		// Names are joined by code prefix (two, four, six digits), each followed by a space, and a
		// missing level is skipped.
		assertEquals("北京市 朝阳区 ", City6.f(110105));
		assertEquals("江苏省 南京市 玄武区 ", City6.f(320102));
		City6.find(11).set("address", "北京");
		assertEquals("北京", City6.find(11).address);
		assertEquals(5, City6.count(" AND city IN(11,110105,32,3201,320102)"));
		City6.find(3201).delete();
		// After delete, find returns an object with a null address, not null.
		assertNull(City6.find(3201).address);
	}

	@Test
	public void seqNumbers() throws Exception {
		Database.execute("DELETE FROM seq WHERE name IN('t','t2','3005','3006','1000','30051','30061')");
		// Each name counts on its own from 1.
		assertEquals(1, Seq.get("t"));
		assertEquals(2, Seq.get("t"));
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
		// A date gives yyMM and then a four-digit counter: 2030-05 is 3005, then 0001.
		assertEquals(30050001, Seq.get(ymd.parse("2030-05-01")));
		// Raising the 3005 counter past 9999 moves the next number to 3006.
		Database.execute("UPDATE seq SET value=999999 WHERE name='3005'");
		assertEquals(30060001, Seq.get(ymd.parse("2030-05-20"))); // past 9999 it takes the next month
		assertEquals(10000001, Seq.get(ymd.parse("2001-01-01"))); // a year ending in 0 starts with 0: 1000
		assertTrue(String.valueOf(Seq.get()).startsWith(new SimpleDateFormat("yyMM").format(new Date())));
		Cluster.getInstance().no = 2;
		try {
			assertEquals(20001, Seq.get("t")); // on a cluster: node number in front, counted apart
			Cluster.getInstance().no = 1;
			// With node 1 the month key becomes 30051; at 9999 the result moves on to 3006, then
			// 1, then 0001.
			Database.execute("INSERT INTO seq(name,value)VALUES('30051',9999)");
			assertEquals(300610001, Seq.get(ymd.parse("2030-05-20"))); // and past 9999 the next month too
		} finally {
			Cluster.getInstance().no = 0;
		}
	}
}

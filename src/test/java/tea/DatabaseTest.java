/*
 * Tests Database and DbAdapter against a live database. Batch updates, duplicate keys, paged
 * queries, columns added on demand and results kept by executeBatch are each checked through their
 * return values, along with the SQL literal and dialect helpers. A second test hammers a pool cut
 * down to one connection from many threads. A third checks that updates made while a cluster node
 * number is set are written to the dml table.
 */
package tea;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import org.junit.Test;

import tea.db.DbAdapter;
import tea.entity.Database;
import tea.entity.cluster.Cluster;

public class DatabaseTest {

	@Test
	public void pagingInsertUpdateAndUnknownColumn() throws Exception {
		// Dropped and recreated so each run starts from an empty table with known ids.
		Database.execute("DROP TABLE IF EXISTS dbtest");
		Database.execute("CREATE TABLE dbtest(id INT PRIMARY KEY, name VARCHAR(20))");
		DbAdapter db = new DbAdapter();
		try {
			int[] r = db.executeUpdate(new Object[] { "INSERT INTO dbtest(id,name)VALUES(1,'a')", "INSERT INTO dbtest(id,name)VALUES(2,'b')",
					"INSERT INTO dbtest(id,name)VALUES(3,'c')", "INSERT INTO nosuch(id)VALUES(1)" });
			// A failing statement in the batch reports -1 while the others still run and each
			// report 1.
			assertArrayEquals(new int[] { 1, 1, 1, -1 }, r);
			// A key clash returns 0 rather than throwing.
			assertEquals(0, db.executeUpdate("INSERT INTO dbtest(id,name)VALUES(2,'x')")); // duplicate key
			assertEquals(1, db.executeUpdate("UPDATE dbtest SET name=" + Database.cite("b'2") + " WHERE id=2"));
			// With ids 1 to 3 in order, the arguments 1, 1 yield exactly one row, id 2, as the
			// asserts below check.
			ResultSet rs = db.executeQuery("SELECT id,name FROM dbtest ORDER BY id", 1, 1);
			assertTrue(rs.next());
			assertEquals("b'2", rs.getString(2));
			assertFalse(rs.next());
			// an unknown column is added to the table and the statement retried
			rs = db.executeQuery("SELECT extra FROM dbtest WHERE id=1");
			assertTrue(rs.next());
			assertNull(rs.getString(1));
		} finally {
			db.close();
		}
		// The failed and duplicate inserts added nothing, so three rows remain; execute returns a
		// single count as a number.
		assertEquals(3, Database.execute("SELECT COUNT(*) FROM dbtest"));
		assertEquals(3, Database.executeArray("SELECT id FROM dbtest").size());
		assertEquals(3, new DbAdapter().executeBatch("SELECT COUNT(*) FROM dbtest"));
		Database.execute("DELETE FROM dbtest");
		assertEquals(3, new DbAdapter().executeBatch("SELECT COUNT(*) FROM dbtest")); // kept from the first time
		// cite adds an N prefix and doubles a backslash, turns an empty string into null, writes
		// bytes as a hex literal and, with true, a date without its time.
		assertEquals("N'a\\\\b'", Database.cite("a\\b"));
		assertNull(Database.cite(""));
		assertEquals("0x00ff", Database.cite(new byte[] { 0, -1 }));
		assertEquals("'2026-12-17'", Database.cite(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-17"), true));
		assertArrayEquals(new String[] { "v" }, Database.split("t", "f", "v", "w"));
		assertEquals("LENGTH(a)", Database.length("a"));
		assertEquals("CONCAT(a,b,c)", Database.concat("a", "b", "c"));
		assertEquals("CONCAT(a,b)", Database.concat("a", "b"));
		assertEquals("DATE_FORMAT(t,'%Y-%m-%d')", Database.format("t", 10));
		// type[0] picks the SQL dialect the helpers emit; it is set back to 0 in finally so later
		// tests see the default.
		Database.type[0] = 2;
		try {
			assertEquals("TO_CHAR(t,'YYYY-MM-DD HH24:MI:SS')", Database.format("t", 19)); // on Oracle
		} finally {
			Database.type[0] = 0;
		}
	}

	@Test
	public void poolTakenFromManyThreads() throws Exception {
		// Lambdas need an effectively final holder, so the last error from any worker lands in
		// this shared slot.
		Throwable[] err = new Throwable[1];
		for (int run = 0; run < 15; run++) {
			while (Database.v[0].size() > 1) { // one connection in the pool
				((java.sql.Connection) Database.v[0].remove(0)).close();
				// Each connection closed here is also taken off Database.count.
				Database.count--;
			}
			// 32 threads each open and close 1000 times against a single pooled connection, over
			// 15 runs; a run passes only if no thread threw.
			Thread[] ts = new Thread[32];
			for (int k = 0; k < ts.length; k++) {
				ts[k] = new Thread(() -> {
					try {
						for (int i = 0; i < 1000; i++)
							new Database().close();
					} catch (Throwable e) {
						err[0] = e;
					}
				});
				ts[k].start();
			}
			for (Thread t : ts)
				t.join();
			assertNull(err[0]);
		}
	}

	@Test
	public void clusterRecordsDml() throws Exception {
		Database.execute("DELETE FROM dml WHERE opid=77");
		// Node 3 is stamped into the recorded state as |3|; the node is reset to 0 in finally so
		// other tests record nothing.
		Cluster.getInstance().no = 3;
		DbAdapter db = new DbAdapter();
		try {
			db.executeUpdate(77, "UPDATE seq SET value=value WHERE name='none'");
		} finally {
			db.close();
			Cluster.getInstance().no = 0;
		}
		// executeUpdate with an operation id writes one dml row carrying that id and the
		// statement's text.
		assertEquals(1, Database.execute("SELECT COUNT(*) FROM dml WHERE opid=77 AND state='|3|' AND content LIKE 'UPDATE seq%'"));
	}
}

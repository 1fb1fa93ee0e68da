/*
 * Runs FTP sync, IpSec, the cluster thread and Dec.jad against local helper programs. stub
 * launches each helper with java stubs/<name>.java and reads the port it chose from the helper's
 * first output line. The cluster test then goes on reading that output to see what each sync
 * request reported. Each test clears its own files under target before it starts.
 */
package tea;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.junit.Test;

import tea.entity.Database;
import tea.entity.Dec;
import tea.entity.Filex;
import tea.entity.Ftp;
import tea.entity.Http;
import tea.entity.cluster.Cluster;
import tea.entity.os.IpSec;

/** FTP sync, IP blocking, cluster sync and decompiling, whose hosts these machines lack, on the stand-ins in stubs/. */
public class HostsTest {

	/** starts java stubs/<name>.java with args; the reader's first line is its port */
	static BufferedReader stub(String name, String... args) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add("java");
		cmd.add("stubs/" + name + ".java");
		for (String a : args)
			cmd.add(a);
		// Merging stderr into stdout lets one reader see all the helper's output.
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The helpers are never stopped by the tests, so each one is destroyed when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		return new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
	}

	@Test
	public void ftpSyncUploadsNewAndSkipsUnchanged() throws Exception {
		File local = new File("target/ftp/local"), remote = new File("target/ftp/remote");
		Filex.delete(new File("target/ftp"));
		Filex.write(local + "/new.txt", "new");
		Filex.write(local + "/same.txt", "same");
		Filex.write(remote + "/same.txt", "same");
		// Backdated an hour so the local copy is not newer than the remote one written just above;
		// sync is expected to skip it.
		new File(local, "same.txt").setLastModified(System.currentTimeMillis() - 3600000L);
		String port = stub("FtpServer", "0", remote.getPath()).readLine();

		Ftp ftp = Ftp.open("127.0.0.1:" + port, "user", "password");
		ftp.sync(local, "target/ftp/sync.log");
		Ftp[] fs = ftp.list(); // reads the upload's closing reply first
		assertEquals("new", Filex.read(remote + "/new.txt", "UTF-8"));
		String log = Filex.read("target/ftp/sync.log", "UTF-8");
		assertTrue(log, log.contains("/new.txt"));
		assertFalse(log, log.contains("/same.txt"));
		// The remote side holds new.txt and same.txt; the first entry is the 3-byte upload,
		// stamped within two minutes of now.
		assertEquals(2, fs.length);
		assertEquals("/new.txt", fs[0].path);
		assertEquals(3, fs[0].length);
		assertTrue(Math.abs(fs[0].lastModified - System.currentTimeMillis()) < 120000);
		// Downloads the second remote file to a local path.
		fs[1].read(new File("target/ftp/read.txt"));
		assertEquals("same", Filex.read("target/ftp/read.txt", "UTF-8"));
		ftp.close();
	}

	@Test
	public void ipSecThroughNetsh() throws Exception {
		assertNotNull(Http.REAL_PATH); // Http sets IpSec's white list
		// delete(0) runs before the first find, and the first filter found must still be
		// 127.0.0.1.
		IpSec.delete(0);
		ArrayList list = IpSec.find(0, Integer.MAX_VALUE);
		assertEquals("127.0.0.1", ((IpSec) list.get(0)).srcaddr); // the policy's first filter, set up at class load
		IpSec s = new IpSec();
		s.srcaddr = "203.0.113.9";
		s.dstaddr = "ME";
		s.protocol = "TCP";
		s.dstport = 80;
		s.description = "too many tries";
		s.mirrored = true;
		// add returns an empty string on success.
		assertEquals("", s.add());
		list = IpSec.find(0, Integer.MAX_VALUE);
		// The newest filter comes last, with an unset source port read back as 0 and time in
		// seconds.
		IpSec f = (IpSec) list.get(list.size() - 1);
		assertEquals("203.0.113.9", f.srcaddr);
		assertEquals("too many tries", f.description);
		assertEquals(80, f.dstport);
		assertEquals(0, f.srcport);
		assertTrue(f.mirrored);
		assertTrue(Math.abs(f.time - System.currentTimeMillis() / 1000) < 60);
		// As asserted, deleting with 1 removes nothing and deleting with 0 removes one filter, so
		// the list shrinks by one.
		assertEquals(0, IpSec.delete(1));
		assertEquals(1, IpSec.delete(0));
		assertEquals(list.size() - 1, IpSec.find(0, Integer.MAX_VALUE).size());

		String ip = "203.0.113.77";
		// Nine strikes leave the address off BLACK; the reason given is stored as the value once
		// it is listed.
		for (int i = 0; i < 9; i++)
			IpSec.doubt(ip, "probe");
		assertFalse(IpSec.BLACK.containsKey(ip));
		IpSec.doubt(ip, "probe"); // the tenth strike
		assertEquals("probe", IpSec.BLACK.get(ip));
		// An address on the white list is refused, and add returns that message instead.
		assertEquals("白名单", IpSec.add("192.168.1.1", "x"));
	}

	@Test
	public void clusterRunsMastersSqlAndFetchesAttachments() throws Exception {
		File master = new File("target/master");
		Filex.write(master + "/res/sync/a.txt", "attached");
		Filex.write(master + "/outside.txt", "outside");
		// One statement and two attachments: the second path climbs above the root with /../ and
		// must not be written outside REAL_PATH.
		Filex.write(master + "/sync.json", "{\"sql\":[{\"sql\":11,\"opid\":5,\"content\":\"REPLACE INTO city6(city,address)VALUES(990000,'synced')\"}],"
				+ "\"attch\":[{\"attch\":7,\"path\":\"/res/sync/a.txt\"},{\"attch\":8,\"path\":\"/../outside.txt\"}]}");
		Database.execute("DELETE FROM city6 WHERE city=990000");
		File got = new File(Http.REAL_PATH + "/res/sync/a.txt");
		got.delete();
		// Each request the helper receives is echoed as a "sync:" line after its port.
		BufferedReader out = stub("Master", "0", master + "/sync.json", master.getPath());
		Cluster c = Cluster.getInstance();
		c.host = "127.0.0.1:" + out.readLine();
		// Daemon, so the running cluster loop does not keep the JVM alive.
		c.setDaemon(true);
		c.start();
		assertEquals("sync: sqls=0&attchs=0", out.readLine());
		// %2C is an encoded comma: the second request lists statement 11 and attachment 7, and
		// attachment 8 is absent.
		assertEquals("sync: sqls=0%2C11&attchs=0%2C7", out.readLine()); // the next sync reports what ran
		assertEquals(1, Database.execute("SELECT COUNT(*) FROM city6 WHERE city=990000 AND address='synced'"));
		assertEquals("attached", Filex.read(got.getPath(), "UTF-8"));
		assertFalse(new File(new File(Http.REAL_PATH).getParentFile(), "outside.txt").exists());
	}

	@Test
	public void decWritesJavaBesideEachClass() throws Exception {
		// The class goes into a subdirectory, but jad gets the parent, so the .java must appear
		// beside the class below it.
		File dir = new File("target/dec/sub");
		Filex.delete(new File("target/dec"));
		Filex.copy("target/classes/tea/entity/Cache.class", dir + "/Cache.class");
		Dec.jad(dir.getParentFile());
		assertTrue(Filex.read(dir + "/Cache.java", "UTF-8").contains("class Cache extends LinkedHashMap"));
	}
}

/*
 * Runs the file, process and video helpers against the real file system, a shell and the ffmpeg
 * binary. Each test works in its own path under target and deletes it first, so reruns start from
 * nothing. The utf test starts a second JVM whose main runs Filex.utf in a copied Tomcat conf
 * folder, and reads its exit code to tell whether a file was changed. The video test has ffmpeg
 * generate a short clip, then reads it back, transcodes it and takes a frame from it.
 */
package tea;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.Iterator;

import org.junit.Test;

import tea.entity.Filex;
import tea.entity.OS;
import tea.entity.convert.Video;

/** Files, processes and video through ffmpeg. */
public class SystemTest {

	/** Filex.utf in the folder the JVM runs in; it ends the JVM with 1 when it changed a file */
	public static void main(String[] args) throws Exception {
		Filex.utf();
	}

	@Test
	public void filesReadWriteCopyFindAndSize() throws Exception {
		File dir = new File("target/fx");
		// Clearing the folder first matters because size and find below count everything under
		// dir.
		Filex.delete(dir);
		Filex.write(dir + "/a/one.txt", "一");
		Filex.write(dir + "/a/b/two.txt", new byte[] { 1, 2 });
		assertEquals("一", Filex.read(dir + "/a/one.txt", "UTF-8"));
		// A missing file reads as an empty array rather than throwing.
		assertEquals(0, Filex.read(dir + "/none").length);
		// 5 bytes: the one character of one.txt takes three bytes in UTF-8, plus the two raw bytes
		// of two.txt.
		assertEquals(5, Filex.size(dir));
		// Only two.txt has "two" in its name, so the iterator holds exactly one file.
		Iterator it = Filex.find(dir.getPath(), "two");
		assertEquals("two.txt", ((File) it.next()).getName());
		assertFalse(it.hasNext());
		Filex.copy(dir + "/a/one.txt", dir + "/c/d/one.txt");
		// The target folder e does not exist yet, so rename has to create it; the source is gone
		// afterwards.
		Filex.rename(dir + "/a/b/two.txt", dir + "/e/two.txt");
		assertFalse(new File(dir, "a/b/two.txt").exists());
		assertArrayEquals(new byte[] { 1, 2 }, Filex.read(dir + "/e/two.txt"));
		assertEquals("一", Filex.read(dir + "/c/d/one.txt", "UTF-8"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Filex.piped(new ByteArrayInputStream("xyz".getBytes()), out);
		assertEquals("xyz", out.toString());
		Filex.delete(new File(dir, "a"));
		assertFalse(new File(dir, "a").exists());
		assertNull(Filex.read("not an image".getBytes()));
	}

	@Test
	public void logs() throws Exception {
		String log = "target/fx.log";
		// logs appends, so the old log is removed to make the expected text begin at the first
		// entry.
		new File(log).delete();
		Filex.logs(log, "plain");
		Filex.logs(log, "with stack ====");
		Filex.logs(log, new IllegalStateException("bad"));
		String s = Filex.read(log, "UTF-8");
		// Each entry is written as ", " plus the message and CRLF; a message ending in "====" also
		// gets the current stack, one frame per line, indented two spaces, from
		// Thread.getStackTrace down.
		assertTrue(s, s.startsWith(", plain\r\n, with stack ====\r\n  java.base/java.lang.Thread.getStackTrace("));
		assertTrue(s, s.contains("\r\n  tea.entity.Filex.logs(Filex.java:"));
		// An exception is written as its toString followed by its own stack, whose frames include
		// this test method.
		assertTrue(s, s.contains(", java.lang.IllegalStateException: bad\r\n  tea.SystemTest.logs("));
	}

	@Test
	public void utfAddsUriEncodingToTomcatsServerXml() throws Exception {
		File dir = new File("target/utf");
		Filex.delete(dir);
		Filex.copy("src/main/tomcat/conf/server.xml", dir + "/conf/server.xml");
		// Removing the attribute from the copy gives Filex.utf something to add.
		Filex.write(dir + "/conf/server.xml", Filex.read(dir + "/conf/server.xml", "UTF-8").replace("URIEncoding=\"UTF-8\" ", ""));
		// The child JVM needs both folders: main is in test-classes and Filex is in classes.
		String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
		// directory(dir) makes target/utf the child's working folder, which is where Filex.utf
		// looks for conf/server.xml.
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", cp, "tea.SystemTest").directory(dir).inheritIO();
		// Exit code 1 means a file was changed.
		assertEquals(1, pb.start().waitFor());
		assertTrue(Filex.read(dir + "/conf/server.xml", "UTF-8").contains("<Connector URIEncoding=\"UTF-8\" port=\"8080\""));
		assertEquals(0, pb.start().waitFor()); // once is enough
	}

	@Test
	public void execForms() throws Exception {
		// The single-string form returns the output, then the exit code in brackets.
		assertEquals("a b\n[0]", OS.exec("echo a b"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream form returns the exit code and writes the output into out, including ls's
		// error text, which names the missing path.
		assertEquals(2, OS.exec("ls /none", out));
		assertTrue(out.toString().contains("/none"));
		StringWriter w = new StringWriter();
		// The writer form turns the output into script calls: the prompt line becomes f(0,...)
		// with its backslash turned into a slash, "skipped" gives nothing, and the line after the
		// read becomes f(2,...) with the quote escaped and < written as \x3c. The Y there shows
		// that exec answered the prompt.
		assertEquals(0, OS.exec(new String[] { "sh", "-c", "sleep 0.3; echo '是否确定(Y/N)?C:\\x'; echo skipped; sleep 0.3; read y; echo \"$y's <b>\"" }, w));
		assertEquals("<script>f(0,'C:/x')</script><script>f(2,'Y\\'s \\x3cb>')</script>", w.toString());
		// With 1, everything after the first "==" is returned and later separators are kept; with
		// 0, the whole output is returned.
		assertEquals("two==three", OS.exec("echo one==two==three", "==", 1).trim());
		assertEquals("a==b", OS.exec("printf ==a==b", "==", 1)); // separator at the very start
		Filex.write("target/span.sh", "printf a=; sleep 0.3; printf =b");
		// The script prints "a=" and "=b" 0.3 s apart, so the separator arrives split across two
		// reads.
		assertEquals("b", OS.exec("sh target/span.sh", "==", 1)); // and across two reads
		assertEquals("one==two", OS.exec("echo one==two", "==", 0).trim());
	}

	@Test
	public void videoReadsScalesAndTakesPictures() throws Exception {
		File dir = new File("target/video");
		Filex.delete(dir);
		dir.mkdirs();
		// ffmpeg's lavfi testsrc makes a 3-second, 320x240 clip at 12 frames a second, so no
		// sample file is needed.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=12", "-t", "3",
				"-pix_fmt", "yuv420p", "-y", dir + "/clip.avi").inheritIO().start().waitFor());
		Video v = new Video(dir + "/clip.avi");
		assertEquals(3, v.duration);
		assertEquals("00:00:03", v.getDuration());
		assertEquals(320, v.width);
		assertEquals(240, v.height);
		// A width of 0 with a height of 121 leaves the width to be derived from the aspect ratio.
		v.width = 0;
		v.height = 121;
		assertTrue(v.start(dir + "/small.mp4", new StringWriter()));
		assertEquals(100, v.progress);
		Video small = new Video(dir + "/small.mp4");
		// 121 * 320 / 240 ≈ 161.3; after being made even, the sizes come out as 162 and 122.
		assertEquals(162, small.width); // kept in proportion, then made even
		assertEquals(122, small.height);
		assertEquals(0, dir.list((d, n) -> n.endsWith(".tmp")).length); // qt-faststart's input is gone
		// The frame is 320 wide even though width and height were changed above.
		assertTrue(v.pic(1, dir + "/p.jpg"));
		assertEquals(320, javax.imageio.ImageIO.read(new File(dir, "p.jpg")).getWidth());
		try {
			// A missing source fails in the constructor with FileNotFoundException.
			new Video(dir + "/none.avi");
			fail("no error for a missing file");
		} catch (FileNotFoundException e) {
		}
	}
}

package tea;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tea.entity.Database;
import tea.entity.Filex;
import tea.entity.Http;
import tea.entity.MT;

/** The built web app (target/tea) in Tomcat 9, as the README starts it. */
public class WebIT {
	static Tomcat tomcat;
	static String base;
	/**
	 * Tests also write files into this folder and read uploads back from it.
	 */
	static File root = new File("target/tea");

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat-it");
		// Port 0 lets the system choose a free port; getConnector creates the connector before
		// start, and base takes the real port once the server is running.
		tomcat.setPort(0);
		tomcat.getConnector();
		// An empty context path mounts the app at the root.
		tomcat.addWebapp("", root.getAbsolutePath());
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	/**
	 * getResponseCode sends the request at once, so callers can read the status and headers
	 * without opening the body; the agent matters because the filter treats old IE differently.
	 */
	static HttpURLConnection get(String path, String agent, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestProperty("User-Agent", agent);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		c.getResponseCode();
		return c;
	}

	static String page(String path, String cookie) throws Exception {
		HttpURLConnection c = get(path, "Mozilla/5.0", cookie);
		// getInputStream throws on error statuses, so page only suits successful responses.
		return new String(Filex.read(c.getInputStream()), "UTF-8");
	}

	/** the uploaded file's path, as the example page shows it */
	static String path(String html) {
		// 16 is the length of the opening span tag, so the result is the text up to the first
		// "</span></p>".
		return html.substring(html.indexOf("<span id=\"path\">") + 16, html.indexOf("</span></p>"));
	}

	@Test
	public void filterGuardsRes() throws Exception {
		Filex.write(root + "/res/w1/a.jsp", "<%= 1 %>");
		Filex.write(root + "/res/w1/a.txt", "text");
		Filex.write(root + "/res/w1/a.js", "var a;");
		Filex.write(root + "/res/w1/jspnotes", "notes");
		// A JSP under /res gets 404, so it is never run.
		assertEquals(404, get("/res/w1/a.jsp", "Mozilla/5.0", null).getResponseCode());
		// A request for a missing JSP adds one line to IpSec.txt and gets an empty body.
		int before = Fake.count("IpSec.txt", "/res/w1/absent.jsp");
		HttpURLConnection c = get("/res/w1/absent.jsp", "Mozilla/5.0", null);
		assertEquals(0, c.getContentLength());
		assertEquals(before + 1, Fake.count("IpSec.txt", "/res/w1/absent.jsp"));
		assertEquals("notes", new String(Filex.read(get("/res/w1/jspnotes", "Mozilla/5.0", null).getInputStream()))); // no extension

		// max-age is given in hours, so 2 becomes 7200 seconds; the filename passes into the
		// header still URL-encoded, and the type is forced to octet-stream.
		c = get("/res/w1/a.txt?max-age=2&filename=%E5%9B%BE%20a.txt", "Mozilla/5.0", null);
		assertEquals("max-age=7200", c.getHeaderField("Cache-Control"));
		assertEquals("attachment; filename=\"%E5%9B%BE%20a.txt\"", c.getHeaderField("Content-Disposition"));
		assertEquals("nosniff", c.getHeaderField("X-Content-Type-Options"));
		assertEquals("application/octet-stream", c.getContentType());
		// For the IE 6 agent, the default is one day and the disposition carries no filename.
		c = get("/res/w1/a.txt", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)", null);
		assertEquals("max-age=86400", c.getHeaderField("Cache-Control"));
		assertEquals("attachment", c.getHeaderField("Content-Disposition"));
		// A .js file gets no Cache-Control header at all.
		c = get("/res/w1/a.js", "Mozilla/5.0", null);
		assertNull(c.getHeaderField("Cache-Control"));
	}

	@Test
	public void uploadImageWithResizeAndThumbnail() throws Exception {
		// Removing earlier rows makes the count at the end exactly 1.
		Database.execute("DELETE FROM attch WHERE community='w2'");
		File png = new File("target/w2.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		// resize=50 scales the 200x100 image to 50x25; attchpath3=30x30 asks for an extra copy
		// ending in _3.jpg, 30 wide.
		Object[] r = Http.open(base + "/", null, "community=w2&resize=50&attchpath3=30x30&file=file://" + png.getAbsolutePath());
		assertTrue(((String) r[0]).startsWith("JSESSIONID=")); // Set-Cookie, as Http.open hands it back
		String html = (String) r[1];
		String path = path(html);
		// The file is saved in a four-digit folder under its own name, with (n) added when that
		// name is taken.
		assertTrue(path, path.matches("/res/w2/\\d{4}/w2(\\(\\d+\\))?\\.png"));
		BufferedImage img = ImageIO.read(new File(root + path));
		assertEquals(50, img.getWidth());
		assertEquals(25, img.getHeight());
		assertEquals(30, ImageIO.read(new File(root + path.replaceFirst("\\.png$", "_3.jpg"))).getWidth());
		assertEquals(1, Database.execute("SELECT COUNT(*) FROM attch WHERE path=" + Database.cite(path) + " AND name='w2.png' AND type='png' AND length>0"));
	}

	@Test
	public void uploadIntoDocsDropsEmptyAndRefusesScript() throws Exception {
		Database.execute("DELETE FROM attch WHERE community='w2d'");
		// Removing the folder makes the first numbered folder 1 again.
		Filex.delete(new File(root + "/res/w2d"));
		Filex.write("target/notes.txt", "notes");
		Filex.write("target/empty.txt", "");
		Filex.write("target/evil.txt", "<% Runtime.getRuntime().exec(\"id\"); %>");
		int before = Fake.count("Http.log", "上传非法内容");
		// Of the three files, notes is saved with one row, the empty one is dropped, and the
		// script content is refused and logged once.
		Http.open(base + "/", null, "community=w2d&repository=docs&a=file://" + new File("target/notes.txt").getAbsolutePath()
				+ "&b=file://" + new File("target/empty.txt").getAbsolutePath() + "&c=file://" + new File("target/evil.txt").getAbsolutePath());
		assertEquals("notes", Filex.read(root + "/res/w2d/docs/1/notes.txt", "UTF-8")); // docs: a numbered folder a file
		assertEquals(1, Database.execute("SELECT COUNT(*) FROM attch WHERE community='w2d' AND path='/res/w2d/docs/1/notes.txt'"));
		assertFalse(new File(root + "/res/w2d/docs/1/empty.txt").exists());
		assertEquals(1, Database.execute("SELECT COUNT(*) FROM attch WHERE community='w2d'"));
		assertEquals(before + 1, Fake.count("Http.log", "上传非法内容"));
	}

	@Test
	public void uploadVideoTranscoded() throws Exception {
		File clip = new File("target/w2.avi");
		new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=12", "-t", "2", "-pix_fmt", "yuv420p",
				"-y", clip.getPath()).inheritIO().start().waitFor();
		String html = (String) Http.open(base + "/", null, "community=w2v&resize=60&file=file://" + clip.getAbsolutePath())[1];
		String path = path(html);
		// The video is renamed to eight digits plus _60 and transcoded to mp4, and the uploaded
		// avi is not kept.
		assertTrue(path, path.matches("/res/w2v/\\d{4}/\\d{8}_60\\.mp4"));
		// For video, 60 is the height: 320x240 becomes 80x60.
		assertEquals(80, new tea.entity.convert.Video(root + path).width);
		assertFalse(new File(root + path.replaceFirst("\\d+_60\\.mp4", "w2.avi")).exists());
	}

	@Test
	public void uploadOfServerPageRefused() throws Exception {
		File jsp = new File("target/w2.jsp");
		Filex.write(jsp.getPath(), "<%= 1 %>");
		Filex.write("target/w2.txt", "text");
		int before = Fake.count("Http.log", "上传非法格式, VAL:jsp");
		// A .jsp upload is refused by its extension and logged, and nothing is written.
		Http.open(base + "/", null, "community=w2&repository=refused&file=file://" + jsp.getAbsolutePath());
		assertEquals(before + 1, Fake.count("Http.log", "上传非法格式, VAL:jsp"));
		assertFalse(new File(root + "/res/w2/refused/w2.jsp").exists());
		String html = (String) Http.open(base + "/", null, "community=w2&repository=md5&file=file://" + jsp.getAbsolutePath().replace(".jsp", ".txt"))[1];
		assertTrue(html, html.contains("<form") && !html.contains("id=\"path\"")); // md5 names the file: none given, none saved
	}

	@Test
	public void cookieLoginThroughProfile() throws Exception {
		// REPLACE leaves the same row in place on every run.
		Database.execute("REPLACE INTO profile(profile,member,password)VALUES(9001,'alice','secret')");
		// The member cookie is MT.enc of three "|"-separated fields; the id and password match the
		// row, so the page shows the member.
		assertTrue(page("/", "member=" + MT.enc("x|9001|secret")).contains("member: 9001 alice"));
		int before = Fake.count("Http.login.txt", "密码不相同");
		// A wrong password shows member 0 and adds one line to Http.login.txt.
		assertTrue(page("/", "member=" + MT.enc("x|9001|wrong")).contains("member: 0 "));
		assertEquals(before + 1, Fake.count("Http.login.txt", "密码不相同"));
	}

	@Test
	public void englishPageFromRes() throws Exception {
		// language=0 takes the English text from Res.
		String html = page("/?language=0", null);
		assertTrue(html.contains("<label for='public0'>Yes</label>"));
		assertTrue(html.contains("Page </td>"));
	}
}

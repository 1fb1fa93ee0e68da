/*
 * Starts an HttpServer on a random loopback port with five contexts that echo, redirect, gzip, and
 * serve UTF-8 and GBK pages. Two more listeners on the fixed loopback ports 80 and 8080 record
 * each hit as Host header, path and query in hits. They answer with JSON that holds a short URL
 * only when the query mentions "answer". Http.open is checked against the first server, and Stat
 * and Enc.shortUrl through the recorded hits, which hit() polls for. Ports 80 and 8080 must be
 * free for listen to succeed.
 */
package tea;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tea.entity.Enc;
import tea.entity.Filex;
import tea.entity.Http;
import tea.entity.Stat;

/** Http.open, Stat and Enc.shortUrl against listeners on this machine. */
public class NetTest {
	static String base;
	static BlockingQueue<String> hits = new LinkedBlockingQueue<String>();

	/**
	 * The exact length goes in the headers, and close ends the exchange; without it the client
	 * would wait for more.
	 */
	static void send(HttpExchange x, int code, String type, byte[] body) throws java.io.IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	@BeforeClass
	public static void listen() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpServer s = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		// Replies with method|Cookie|Content-Type|body; a missing header prints as null, which the
		// expected strings rely on.
		s.createContext("/echo", x -> send(x, 200, "text/plain; charset=utf-8", (x.getRequestMethod() + "|" + x.getRequestHeaders().getFirst("Cookie") + "|"
					+ x.getRequestHeaders().getFirst("Content-Type") + "|" + new String(x.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8")));
		s.createContext("/go", x -> {
			x.getResponseHeaders().set("Location", "/echo");
			send(x, 302, "text/plain", new byte[0]);
		});
		s.createContext("/gz", x -> {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(b)) {
				z.write("zipped".getBytes());
			}
			x.getResponseHeaders().set("Content-Encoding", "gzip");
			send(x, 200, "text/plain; charset=utf-8", b.toByteArray());
		});
		s.createContext("/html", x -> send(x, 200, "text/html", "<meta charset=utf-8>中文".getBytes("UTF-8")));
		// A GBK body with no charset and a 404 status.
		s.createContext("/gbk", x -> send(x, 404, "text/html", "<p>中文".getBytes("GBK")));
		s.start();
		base = "http://127.0.0.1:" + s.getAddress().getPort();
		// the analytics, short URL (port 80) and error log (port 8080) services
		for (int port : new int[] { 80, 8080 }) {
			HttpServer t = HttpServer.create(new InetSocketAddress(lo, port), 0);
			t.createContext("/", x -> {
				String q = x.getRequestURI().getRawQuery();
				// The Host header, not the listener address, starts each record, so tests match on
				// the host the caller named.
				hits.add(x.getRequestHeaders().getFirst("Host") + x.getRequestURI().getPath() + "?" + q);
				send(x, 200, "application/json; charset=utf-8", (q.contains("answer") ? "{\"url_short\":\"http://t.cn/abc\"}" : "{}").getBytes());
			});
			t.start();
		}
	}

	/** the next hit whose host and path contain part */
	static String hit(String part) throws InterruptedException {
		String h;
		// Discards non-matching hits until one matches, or returns null once a poll has waited 20
		// seconds with nothing.
		while ((h = hits.poll(20, TimeUnit.SECONDS)) != null && !h.contains(part))
			;
		return h;
	}

	@Test
	public void openGetPostSoapMultipartRedirectGzip() throws Exception {
		// The second argument is sent as the Cookie header, and with no body the request is a GET;
		// element 1 is the response body.
		assertEquals("GET|c=1|null|", Http.open(base + "/echo", "c=1", null)[1]);
		assertEquals("POST|null|application/x-www-form-urlencoded|a=1&b=2", Http.open(base + "/echo", null, "a=1&b=2")[1]);
		String soap = "<?xml version=\"1.0\"?><Envelope/>";
		// This XML body is posted as text/xml with utf-8 rather than as a form.
		assertEquals("POST|null|text/xml; charset=utf-8|" + soap, Http.open(base + "/echo", null, soap)[1]);
		Filex.write("target/up.txt", "file body");
		String m = (String) Http.open(base + "/echo", null, "a=x%20y&f=file://" + new File("target/up.txt").getAbsolutePath())[1];
		assertTrue(m, m.startsWith("POST|null|multipart/form-data; boundary=----MieTianHttpBoundarygd380UpL0XtnMh1|"));
		assertTrue(m, m.contains("name=\"a\"\r\n\r\nx y\r\n") && m.contains("name=\"f\"; filename=\"up.txt\"\r\n\r\nfile body\r\n"));
		// For a redirect, element 1 is the Location value, not the body behind it.
		assertEquals("/echo", Http.open(base + "/go", null, null)[1]);
		// a cookie with no attributes (the listener above would send "Set-cookie")
		ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket so = raw.accept()) {
				so.getInputStream().read(new byte[4096]);
				so.getOutputStream().write("HTTP/1.1 200 OK\r\nSet-Cookie: a=1\r\nContent-Length: 2\r\n\r\nok".getBytes());
			} catch (java.io.IOException e) {
			}
		}).start();
		// Element 0 gathers received cookies as "name=value; ".
		assertEquals("a=1; ", Http.open("http://127.0.0.1:" + raw.getLocalPort() + "/", null, null)[0]);
		// The two-argument form returns the body itself; gzip is undone, and the GBK error page is
		// still read.
		assertEquals("zipped", Http.open(base + "/gz", null));
		assertEquals("<meta charset=utf-8>中文", Http.open(base + "/html", null));
		assertEquals("<p>中文", Http.open(base + "/gbk", null)); // no charset: gbk; an error page is read too
		// With this cookie argument the body comes back as raw bytes, and the whole string is
		// still sent as the Cookie header.
		assertArrayEquals("GET|_charset=null; x|null|".getBytes(), (byte[]) Http.open(base + "/echo", "_charset=null; x"));
	}

	@Test
	public void openRetriesAndLogs() throws Exception {
		// Nothing listens on port 1, and the nanoTime suffix makes the URL unique so the log count
		// covers only this call.
		String url = "http://127.0.0.1:1/none" + System.nanoTime();
		assertNull(Http.open(url, null));
		// Three retry lines are logged before open gives up and returns null.
		assertEquals(3, Fake.count("Http.open.txt", "Http.open:" + url + ",　Retry:"));
	}

	@Test
	public void shortUrl() throws Exception {
		assertEquals("http://t.cn/abc", Enc.shortUrl("http://example.org/answer"));
		assertEquals("http://example.org/none", Enc.shortUrl("http://example.org/none")); // the value when no service answers
	}

	@Test
	public void statSendsHitsAndErrors() throws Exception {
		// main sends one visit to the analytics listener.
		Stat.main(null);
		String hit = hit("/stat.htm");
		assertTrue(hit, hit.startsWith("hzs5.cnzz.com/stat.htm?id=4197130&r="));
		Fake f = new Fake();
		f.params.put("a", new String[] { "1" });
		// The error report carries the source, the page with its query string, and the message,
		// URL-encoded after content=.
		Stat.err(f.as(HttpServletRequest.class), new Exception("boom"));
		String err = hit("/Errs.do");
		assertTrue(err, err.startsWith("api.errlog.example:8080/Errs.do?act=add&domain=www.example.com&content="));
		assertEquals("来源：null\n网址：/page.jsp?null\n错误：boom", URLDecoder.decode(err.substring(err.indexOf("content=") + 8), "UTF-8"));
		// when the service stays away the sender stops, and the next hit starts another
		for (int i = 0; i < 22; i++) {
			Stat s = new Stat();
			s.sid = 1;
			s.url = "http://127.0.0.1:1/";
			s.add();
		}
		// Stat runs as a thread; joining every live Stat waits until the senders have stopped.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Stat)
				t.join();
		Stat.main(null);
		assertNotNull(hit("/stat.htm"));
	}
}

/*
 * Queues statistics hits and sends them from a background thread. add() starts the worker on first
 * use, or again after it gave up, and appends the instance to a shared static list. run() checks
 * that list every two seconds, removes entries in order and issues a GET for each. An sid of 1
 * means url is requested as it stands; otherwise a counting URL is built from sid and the encoded
 * referer. err() uses the sid 1 path to report a request's error details.
 */
package tea.entity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class Stat extends Thread {

	private static ArrayList pending = new ArrayList();
	private static boolean started;
	public String url;
	public int sid = 4197130;
	public String referer;
	public String userAgent;
	private static int failures = 0;

	public void run() {
		while (true)
			try {
				if (pending == null)
					return;
				while (pending.size() < 1)
					Thread.sleep(2000);
				Stat stat;
				synchronized (pending) {
					stat = (Stat) pending.remove(0);
				}

				String url2;
				if (stat.sid == 1) {
					url2 = stat.url;
				} else {
					url2 = "http://hzs5.cnzz.com/stat.htm?id=" + stat.sid
							+ "&r="
							+ Http.enc(stat.referer)
							+ "&lg=undefined&ntime=0.34165600%201311661653&repeatip=0&rtime=0&cnzz_eid=11033553-1312951771-"
							+ Http.enc(stat.referer)
							+ "&showp=1680x1050&st=1312951777&sin=none&res=0";
				}
				HttpURLConnection con = (HttpURLConnection) new URL(url2)
						.openConnection();
				con.setInstanceFollowRedirects(false);
				// 20秒读取超时
				con.setReadTimeout(20000);
				con.setRequestProperty("User-Agent", stat.userAgent);
				con.setRequestProperty("Referer", "http://"+stat.url);

				InputStream in = con.getInputStream();
				// Reading one byte forces the request to be sent; the rest of the body is ignored.
				in.read();
				in.close();
				failures = 0;// 成功后，错误状态归零！
			} catch (Throwable e) {
				System.out.println("CNZZ:剩余:" + pending.size());
				// Counts consecutive failures. On the 22nd failure in a row the worker clears
				// started and exits, so the next add() starts a new thread from the adding
				// instance.
				if (failures++ > 20) {
					synchronized (pending) {
						started = false; // 下次add时重新启动
					}
					return;
				}
			}
	}

	public void add() {
		try {
			synchronized (pending) {
				if (!started) {
					started = true;
					start();
				}
				pending.add(this);
			}
		} catch (Exception e) {
			System.out.println("======怪问题=====");
			e.printStackTrace();
		}
	}

	public static void err(HttpServletRequest req, Exception e) {
		Stat s = new Stat();
		s.sid = 1;
		s.url = "http://api.errlog.example:8080/Errs.do?act=add&domain="
				+ req.getServerName()
				+ "&content="
				+ Http.enc("来源：" + req.getHeader("referer") + "\n网址："
						+ req.getRequestURI() + "?" + req.getQueryString()
						+ "\n错误：" + e.getMessage());
		s.add();
		e.printStackTrace();
	}

	public static void main(String[] args) {
		Stat stat = new Stat();
		stat.url = "http://www.baidu.com/";
		stat.userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; Debug; .NET4.0C; .NET4.0E; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729; .NET CLR 2.0.50727)";
		stat.add();
	}
}

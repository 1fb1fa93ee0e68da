/*
 * Runs a sync loop against the cluster host every five seconds. It posts the ids of the SQL
 * statements and attachments it applied in the previous round. It then executes each returned SQL
 * statement and downloads each returned file under the site root. The acknowledged id lists are
 * reset only after the request returns, so ids from a failed round are sent again. getInstance
 * returns the single static instance, and the static block forces the Database class to load.
 */
package tea.entity.cluster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import tea.db.DbAdapter;
import tea.entity.Filex;
import tea.entity.Http;

/**
 * 集群全局控制，各种功能实现。
 */
public class Cluster extends Thread {
	public int no = 1;
	public String host;
	static Cluster instance = new Cluster();

	static {
		// no and host are read from db.properties by Database
		try {
			Class.forName("tea.entity.Database");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static Cluster getInstance() {
		return instance;
	}

	public void run() {
		StringBuilder sqls = new StringBuilder();
		StringBuilder attchs = new StringBuilder();
		while (true) {
			try {
				Thread.sleep(5000);
				System.out.println("开始同步：");
				// 先告诉我，哪些sql和哪些attch已被我执行过：
				String data = "sqls=0" + Http.enc(sqls.toString()) + "&attchs=0"
						+ Http.enc(attchs.toString());
				String result = (String) Http
						.open("http://"
								+ host
								+ "/Clusters.do?act=sync", null, data)[1];
				sqls = new StringBuilder();
				attchs = new StringBuilder();
				JSONObject json = new JSONObject(result);
				// 开始sql：
				DbAdapter sql_dba = new DbAdapter();
				try {
					JSONArray sql = json.getJSONArray("sql");
					for (int i = 0; i < sql.length(); i++) {
						JSONObject o = sql.getJSONObject(i);
						int sqlid = o.getInt("sql");
						o.getInt("opid");
						System.out.println(sqlid);
						sql_dba.executeUpdate(o.getString("content"));
						// An id is recorded only after its update succeeds. An exception aborts
						// the rest of this round, and the outer catch lets the loop continue.
						sqls.append(",").append(sqlid);
					}
				} finally {
					sql_dba.close();
				}
				// 开始attch
				JSONArray attch = json.getJSONArray("attch");
				for (int i = 0; i < attch.length(); i++) {
					JSONObject o = attch.getJSONObject(i);
					int attchid = o.getInt("attch");
					String path = o.getString("path");
					System.out.println(attchid + "：" + path);
					File file = new File(Http.REAL_PATH + path);
					if (!isInside(new File(Http.REAL_PATH), file)) {
						System.out.println("路径超出站点目录：" + path);
						continue;
					}
					file.getParentFile().mkdirs();
					try {
						HttpURLConnection huc = (HttpURLConnection) new URL(
								"http://" + host + "/" + path).openConnection();
						Filex.piped(huc.getInputStream(), new FileOutputStream(
								file));
						attchs.append(",").append(attchid);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean isInside(File base, File file) throws IOException {
		String b = base.getCanonicalPath();
		String f = file.getCanonicalPath();
		// Appending the separator stops a sibling such as /site2 from matching the base /site.
		return f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}

}

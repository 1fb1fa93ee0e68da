/*
 * Keeps per-index pools of JDBC connections configured from /db.properties, and builds SQL text
 * that adapts to the dialect code stored for index 0. A static initializer reads each numbered
 * url, driver, user and password entry, creates a Vector pool for each index that has a url,
 * records the dialect in type[0], and configures the Cluster singleton, starting it when a host is
 * set. Each Database instance takes a pooled connection or opens a new one, runs statements
 * through one Statement, and hands the connection back in close(). Failed statements go through
 * handleError, which may add a missing column, repair a table or reconnect, after which most
 * callers run the statement again.
 */
package tea.entity;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tea.entity.cluster.Cluster;
import tea.entity.cluster.DML;

public class Database
{
	/**
	 * v[i] is the idle-connection pool for index i and exists only when an i+"url" property is
	 * present; the array itself is the lock guarding every pool and count.
	 */
	public static Vector[] v = new Vector[20];
	/**
	 * Maps a query text to its first-column integer result, so executeBatch queries the database
	 * only when the text is not cached.
	 */
	private static Cache batchCache = new Cache(100);
	public java.sql.Statement stat;
	public java.sql.Connection conn;
	/**
	 * Most recent result of executeQuery; getDate reads from it.
	 */
	ResultSet lastResult;
	/**
	 * Per-index settings parallel to v; file[i] is URL[i] cut before any '?' and is used for log
	 * lines and the debug file name.
	 */
	public final static String[] URL = new String[v.length];
	public final static String[] USER = new String[v.length];
	public final static String[] PASSWORD = new String[v.length];
	public final static String[] file = new String[v.length];
	private static int maxConnections = 100;
	public static boolean DEBUG;
	public static boolean repair;
	private final static String hexByte[] = new String[256];
	/**
	 * Connections this class has opened and not discarded, summed over all pools; close() discards
	 * rather than pools while it exceeds maxConnections.
	 */
	public static int count;
	/**
	 * Dialect code chosen from characters 5 to 9 of the URL (mysql gives 0, micro or sqlse 1,
	 * oracl 2, odbc: 3), set only for index 0; every dialect switch in this class reads type[0].
	 */
	public static int[] type = new int[20];
	private int poolIndex;

	static
	{
		// Two lowercase hex digits per byte value, e.g. 171 gives "a" for 171/16 and "b" for
		// 171%16.
		for (int i = 0; i < 256; i++)
			hexByte[i] = Integer.toHexString(i / 16) + Integer.toHexString(i % 16);

		try
		{
			Properties p = new Properties();
			URL resource = Database.class.getResource("/db.properties");
			if (resource != null)
			{
				InputStream is = resource.openStream();
				p.load(is);
				is.close();
			}
			else
			{
				// Without the resource the error is printed with a stack trace and the JVM exits.
				try
				{
					throw new Exception("");
				}
				catch (Exception e)
				{
					System.out.println("无配置文件");
					e.printStackTrace();
					System.exit(0);
				}
			}
			for (int i = 0; i < v.length; i++)
			{
				URL[i] = p.getProperty(i + "url");
				if (URL[i] == null)
					continue;
				String driver = p.getProperty(i + "driver");
				if (driver != null)
					Class.forName(driver);

				v[i] = new Vector();

				// A per-index user or password falls back to the unnumbered key.
				USER[i] = p.getProperty(i + "user", p.getProperty("user"));
				PASSWORD[i] = p.getProperty(i + "password", p.getProperty("password"));
				int j = URL[i].indexOf("?");
				if (j == -1)
					j = URL[i].length();
				file[i] = URL[i].substring(0, j);
				if (i <= 0)
				{
					// For jdbc:oracle:... this yields "oracl" and type 2; a URL shorter than ten
					// characters throws, and the catch below only prints it, leaving later
					// settings unread.
					String sub = URL[i].substring(5, 10);
					if (sub.equals("mysql"))
						type[i] = 0;
					else if (sub.equals("micro") || sub.equals("sqlse"))
						type[i] = 1;
					else if (sub.equals("oracl"))
						type[i] = 2;
					else if (sub.equals("odbc:"))
						type[i] = 3;
				}
			}
			String str = p.getProperty("max");
			if (str != null)
				maxConnections = Integer.parseInt(str);
			DEBUG = Boolean.parseBoolean(p.getProperty("debug"));
			// no defaults to 0 when absent; a positive value makes executeUpdate(int, String)
			// record each statement as a DML row.
			Cluster.getInstance().no = (str = p.getProperty("no")) == null ? 0 : Integer.parseInt(str);
			Cluster.getInstance().host = p.getProperty("host");
			if (Cluster.getInstance().host != null)
				Cluster.getInstance().start();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public static String cite(java.util.Date o)
	{
		return cite(o, false);
	}

	/**
	 * Quotes a date as text, date only when ymd is set; dialect 2 wraps it in TO_DATE with the
	 * matching mask. A null date gives the bare word null.
	 */
	public static String cite(java.util.Date o, boolean ymd)
	{
		if (o == null)
			return "null";
		String str = "'" + new SimpleDateFormat(ymd ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(o) + "'";
		if (type[0] == 2)
			str = "TO_DATE(" + str + ",'" + (ymd ? "YYYY-MM-DD" : "YYYY-MM-DD HH24:MI:SS") + "')";
		return str;
	}

	/**
	 * Doubles single quotes, and on dialect 0 also backslashes, then wraps in N'...', e.g. O'K
	 * becomes N'O''K'. Null or empty input returns null, which concatenates into SQL as null.
	 */
	public static String cite(String str)
	{
		if (str == null || str.length() < 1)
			return null;
		str = str.replaceAll("\'", "''");
		if (type[0] == 0)
			str = str.replaceAll("\\\\", "\\\\\\\\");
		return "N'" + str + "'";
	}

	/**
	 * E.g. {1, -1} gives 0x01ff, since & 0xff maps -1 to 255; an empty array gives just 0x.
	 */
	public static String cite(byte[] bytes)
	{
		if (bytes == null)
			return null;
		StringBuilder a = new StringBuilder("0x");
		for (int i = 0; i < bytes.length; i++)
			a.append(Database.hexByte[bytes[i] & 0xff]);
		return a.toString();
	}

	public Database() throws SQLException
	{
		this(0);
	}

	/**
	 * Takes the first idle connection of the pool, otherwise counts a new one and opens it through
	 * DriverManager, printing the counter, pool size, URL base and caller frames. The index must
	 * have had a url property, or v[index] is null.
	 */
	public Database(int index) throws SQLException
	{
		poolIndex = index;
		synchronized (v)
		{
			if (v[index].size() > 0)
				conn = (java.sql.Connection) v[index].remove(0);
			else
				count++;
		}
		if (conn == null)
		{
			System.out.println(count + "/" + v[index].size() + "\t" + file[index]);
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			for (int i = 1; i < elements.length && i < 7; i++)
				System.out.println("  " + elements[i].toString());
			conn = java.sql.DriverManager.getConnection(URL[index], USER[index], PASSWORD[index]);
		}
		try
		{
			stat = conn.createStatement();
		}
		catch (SQLException e)
		{
			// handleError may replace conn and stat here by reconnecting.
			handleError(e, "");
		}
	}

	/**
	 * After the update succeeds, a positive cluster number stores the SQL, opid and a "|no|" state
	 * in a new DML record via set().
	 */
	public int executeUpdate(int opid, String sql) throws SQLException
	{
		int len = executeUpdate(sql);

		int no = Cluster.getInstance().no;
		if (no > 0)
		{
			DML dml = new DML(0);
			dml.opid = opid;
			dml.content = sql;
			dml.state = "|" + no + "|";
			dml.set();
		}
		return len;
	}

	public int executeUpdate(String sql) throws SQLException
	{
		try
		{
			return stat.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			int errorCode = e.getErrorCode();
			// The listed vendor error codes count as 0 rows rather than failing; any other error
			// goes to handleError and, if it returns, the same SQL is run again, so a column it
			// added or a connection it reset lets the retry succeed.
			if (errorCode == 1062 || errorCode == 2627 || errorCode == 2601 || errorCode == 1)
				return 0;
			handleError(e, sql);
			return executeUpdate(sql);
		}
	}

	/**
	 * For an invalid-identifier message, the named column is added to table with the type text
	 * found in columns and the statement retried recursively, once per missing column. Error code
	 * 1 returns 0; other errors are rethrown without handleError.
	 */
	public int executeUpdate(String sql, String table, Hashtable columns) throws SQLException
	{
		try
		{
			return stat.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			if (e.getErrorCode() == 1)
				return 0;
			String msg = e.toString();
			Matcher m = Pattern.compile("ORA-00904: \"(\\w+)\": 标识符无效").matcher(msg);
			if (m.find())
			{
				System.out.println("ALTER TABLE " + table + " ADD " + m.group(1) + " " + columns.get(m.group(1)));
				executeUpdate("ALTER TABLE " + table + " ADD " + m.group(1) + " " + columns.get(m.group(1)));
				return executeUpdate(sql, table, columns);
			}
			throw (e);
		}
	}

	/**
	 * Returns the first column of the first row, or 0 when there is no row, and caches it by SQL
	 * text so later calls skip the database.
	 */
	public int executeBatch(String sql) throws SQLException
	{
		Integer c = (Integer) batchCache.get(sql);
		if (c == null)
		{
			int len = 0;
			ResultSet r = executeQuery(sql);
			if (r.next())
				len = r.getInt(1);
			r.close();
			c = new Integer(len);
			batchCache.put(sql, c);
		}
		return c;
	}

	/**
	 * Uses its own connection and returns it in finally. A result set yields its first column of
	 * the first row; otherwise the update count. After handleError the original exception is still
	 * thrown.
	 */
	public static int execute(String sql) throws SQLException
	{
		Database db = new Database();
		try
		{
			int cnt = 0;
			db.stat.execute(sql);
			ResultSet rs = db.stat.getResultSet();
			if (rs != null)
			{
				rs.next();
				cnt = rs.getInt(1);
				rs.close();
			}
			else
				cnt = db.stat.getUpdateCount();
			return cnt;
		}
		catch (SQLException e)
		{
			int errorCode = e.getErrorCode();
			if (errorCode == 1062 || errorCode == 2627 || errorCode == 2601)
				return 0;
			db.handleError(e, sql);
			throw (e);
		}
		finally
		{
			db.close();
		}
	}

	private static final int MAX = 1333;

	/**
	 * Other dialects get the whole value. On dialect 2 the value is cut into MAX-character chunks:
	 * s[0] is the first chunk for the caller's own statement and each later s[i] is a PL/SQL block
	 * that locks column f of table t where w and writes chunk i at offset i*MAX+1. E.g. length
	 * 3000 gives 3 parts, and s[1] writes characters 1333 to 2665 at offset 1334.
	 */
	public static String[] split(String t, String f, String v, String w)
	{
		if (type[0] != 2)
			return new String[] { v };
		int len = v.length() / MAX;
		if (v.length() == 0 || v.length() % MAX != 0)
			len++;
		String[] s = new String[len];
		if (s.length == 1)
			s[0] = v;
		else
		{
			for (int i = 1; i < s.length; i++)
			{
				int j = i * MAX;
				s[i] = "DECLARE c NCLOB;s VARCHAR2(4000);BEGIN s:=" + cite(v.substring(j, Math.min(j + MAX, v.length()))) + ";" +
				" SELECT " + f + " INTO c FROM " + t + " WHERE " + w + " FOR UPDATE;" +
				" DBMS_LOB.WRITE(c,LENGTH(s)," + (j + 1) + ",s);" +
				"END;";
			}
			s[0] = v.substring(0, MAX);
		}
		return s;
	}

	public ResultSet executeQuery(String sql) throws SQLException
	{
		return executeQuery(sql, 0, Integer.MAX_VALUE);
	}

	/**
	 * Skips _begin rows and returns at most _count. Dialect 0 appends LIMIT; 1 and 3 insert TOP
	 * after the first six characters, so the SQL must start with SELECT, then skip rows with
	 * next(); 2 wraps it in ROWNUM bounds. E.g. begin 20, count 10 gives LIMIT 20,10, or TOP 30
	 * plus 20 next() calls.
	 */
	public ResultSet executeQuery(String sql, int _begin, int _count) throws SQLException
	{
		long time = System.currentTimeMillis();

		if (_begin > 0 || _count != Integer.MAX_VALUE)
			switch (type[0])
			{
			case 0:
				sql += " LIMIT " + _begin + "," + _count;
				break;
			case 1:
			case 3:
				sql = sql.substring(0, 6) + " TOP " + (_begin + _count) + sql.substring(6);
				break;
			case 2:
				sql = "SELECT * FROM (SELECT T2.*,ROWNUM RN FROM (" + sql + ") T2 WHERE ROWNUM<=" + (_begin + _count) + ") WHERE RN>" + _begin;
				break;
			}

		try
		{
			lastResult = stat.executeQuery(sql);
		}
		catch (SQLException e)
		{
			handleError(e, sql);
			// The retry calls the unpaged overload because sql already carries the paging clause.
			lastResult = executeQuery(sql);
		}
		if (type[0] == 1 || type[0] == 3)
			while (_begin > 0 && lastResult.next())
				_begin--;
		// With debug on, queries slower than 5 ms are appended with their time to a .sql file in
		// the working directory, named after the last path part of this pool's URL base.
		if (DEBUG)
		{
			time = System.currentTimeMillis() - time;
			if (time > 5)
			{
				int index = file[poolIndex].lastIndexOf("/");
				try
				{
					FileWriter writer = new FileWriter("./" + file[poolIndex].substring(index + 1) + ".sql", true);
					writer.write(time + ":\t" + sql + "\r\n");
					writer.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return lastResult;
	}

	public static ArrayList executeArray(String sql) throws SQLException
	{
		ArrayList a = new ArrayList();
		Database db = new Database();
		try
		{
			ResultSet r = db.executeQuery(sql);
			while (r.next())
				a.add(r.getObject(1));
			r.close();
			return a;
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Runs the statements in one transaction; one that still fails records -1 and the rest
	 * continue, then the completed ones are committed. Autocommit is restored even when commit
	 * throws.
	 */
	public int[] executeUpdate(final Object[] sql) throws SQLException
	{
		int[] r = new int[sql.length];
		conn.setAutoCommit(false);
		try
		{
			for (int i = 0; i < r.length; i++)
			{
				try
				{
					r[i] = executeUpdate((String) sql[i]);
				}
				catch (SQLException e)
				{
					r[i] = -1;
				}
			}
			conn.commit();
		}
		finally
		{
			conn.setAutoCommit(true);
		}
		return r;
	}

	/**
	 * Missing-column messages in three wordings are recognised; the column comes from whichever
	 * group matched.
	 */
	private void handleError(SQLException e, String sql) throws SQLException
	{
		String msg = e.getMessage();
		Matcher m = Pattern.compile("列名 '(\\w+)' 无效|Unknown column '(\\w+)' in '(?:field list|SELECT|INSERT INTO)'|ORA-00904: \"(\\w+)\": ").matcher(msg);
		if (m.find())
		{
			String f = m.group(1);
			if (f == null)
			{
				f = m.group(2);
				if (f == null)
					f = m.group(3);
			}
			// The table comes from " FROM x " or "INSERT INTO x(" and the column is added as
			// VARCHAR(200); returning lets the caller retry.
			m = Pattern.compile(" FROM (\\w+) |INSERT INTO (\\w+)\\(", Pattern.CASE_INSENSITIVE).matcher(sql);
			if (m.find())
			{
				String t = m.group(1);
				if (t == null)
					t = m.group(2);
				Filex.logs("Database_add.txt", "添加字段：" + t + "." + f + " ===");

				executeUpdate("ALTER TABLE " + t + " ADD " + f + " VARCHAR(200)");
				return;
			}
		}
		if (msg.startsWith("[Microsoft][ODBC SQL Server Driver][DBNETLIB]ConnectionWrite")
				|| msg.startsWith("[Microsoft][SQLServer 2000 Driver for JDBC]Connection reset by peer: socket write error"))
			conn.close();

		System.out.println("ERR:" + msg + "\tState:" + e.getSQLState() + "\tCode:" + e.getErrorCode() + "\tClosed:" + conn.isClosed());

		// The table name is read from index 7 to the next quote; a name starting with '.' drops
		// two characters and turns backslashes into dots.
		if (repair && msg.endsWith(" is marked as crashed and should be repaired"))
		{
			int p = msg.indexOf('\'', 8);
			String table = msg.substring(7, p);
			if (table.charAt(0) == '.')
				table = table.substring(2).replace('\\', '.');

			executeQuery("REPAIR TABLE " + table);
		}
		else if (conn.isClosed())
		{
			// The dead connection leaves the count; the new Database below either takes a pooled
			// connection or counts a newly opened one.
			synchronized (v)
			{
				count--;
			}
			Filex.logs("Database.txt", "重置库链接...");
			if (stat != null)
			{
				stat.close();
				conn.close();
			}
			Database a = new Database(poolIndex);
			conn = a.conn;
			stat = a.stat;
		}
		else
		{
			System.out.println(Http.REAL_PATH + "\r\n" + sql);
			throw e;
		}
	}

	/**
	 * The statement is closed, so this instance cannot run more SQL.
	 */
	public void close() throws SQLException
	{
		stat.close();
		synchronized (v)
		{
			if (count > maxConnections)
			{
				count--;
				conn.close();
			}
			else
				v[poolIndex].addElement(conn);
		}
	}

	public static String cite(boolean bol)
	{
		return bol ? "1" : "0";
	}

	public java.util.Date getDate(int columnIndex) throws SQLException
	{
		// A SQL null stays null.
		Timestamp timestamp = lastResult.getTimestamp(columnIndex);
		return timestamp == null ? null : new Date(timestamp.getTime());
	}

	/**
	 * Dialects 0 and 2 use CONCAT(a,b), 1 and 3 use a+b; an unknown code returns s1 unchanged.
	 */
	public static String concat(String s1, String s2)
	{
		switch (type[0])
		{
		case 0:
		case 2:
			s1 = "CONCAT(" + s1 + "," + s2 + ")";
			break;
		case 1:
		case 3:
			s1 += "+" + s2;
			break;
		}
		return s1;
	}

	public static String concat(String s1, String s2, String s3)
	{
		switch (type[0])
		{
		case 0:
			s1 = "CONCAT(" + s1 + "," + s2 + "," + s3 + ")";
			break;
		case 1:
		case 3:
			s1 += "+" + s2 + "+" + s3;
			break;
		case 2:
			s1 = s1 + "||" + s2 + "||" + s3;
			break;
		}
		return s1;
	}

	public static String length(String s)
	{
		switch (type[0])
		{
		case 0:
		case 2:
			s = "LENGTH(" + s + ")";
			break;
		case 1:
		case 3:
			s = "DATALENGTH(" + s + ")";
			break;
		}
		return s;
	}

	/**
	 * type is the length of the wanted yyyy-MM-dd HH:mm:ss text, e.g. 10 or 19. Dialect 0 cuts its
	 * 17-character mask at type-2, giving 8 characters for 10; dialect 2 adds 2 for HH24 when type
	 * exceeds 10, so 19 gives all 21 characters.
	 */
	public static String format(String f, int type)
	{
		String t = null;
		switch (Database.type[0])
		{
		case 0:
			t = "DATE_FORMAT(" + f + ",'" + "%Y-%m-%d %H:%i:%s".substring(0, type - 2) + "')";
			break;
		case 1:
		case 3:
			t = "CONVERT(VARCHAR(" + type + ")," + f + ",120)";
			break;
		case 2:
			if (type > 10)
				type += 2; // HH -> HH24
			t = "TO_CHAR(" + f + ",'" + "YYYY-MM-DD HH24:MI:SS".substring(0, type) + "')";
			break;
		}
		return t;
	}
}

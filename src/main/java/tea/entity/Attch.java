/*
 * Attachment records stored in the attch table, with a 50-entry cache keyed by id. Lookups by id
 * check the cache first and otherwise fall back to find(filter,...), which caches every row it
 * reads; each write (set, set(name,value), delete) evicts the entry afterward so the next lookup
 * reloads it. set() inserts when time is null and updates otherwise, stamping state with the
 * cluster number. Other methods copy files and records, register files found on disk, and render
 * HTML links and JSON text.
 */
package tea.entity;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import tea.db.DbAdapter;
import tea.entity.cluster.Cluster;

public class Attch implements Cloneable {
	public static Cache CACHE = new Cache(50);
	public int attch;
	public int member;
	public String community;
	public int node;
	public String name;
	public String path;
	public String type;
	public int width;
	public int height;
	public long length;
	public int numbers;
	public String path2;
	public String path3;
	public String path4;
	public String content;
	public String md5;
	public String trace;
	/**
	 * Pipe-delimited state text; set() replaces it with the current cluster number between pipes.
	 */
	public String state = "|";
	public boolean deleted;
	/**
	 * A null time marks a record that has not been stored yet, which makes set() insert instead of
	 * update.
	 */
	public Date time;

	public Attch() {
	}

	public Attch(int attch) {
		this.attch = attch;
	}

	public static Attch find(int attch) throws SQLException {
		// Ids below 1 return a blank record without a query; a missing row returns a record
		// holding only the id, with null path and time.
		if (attch < 1) {
			return new Attch();
		} else {
			Attch a = (Attch) CACHE.get(new Integer(attch));
			if (a == null) {
				ArrayList list = find(" AND attch=" + attch, 0, 1);
				a = list.size() < 1 ? new Attch(attch) : (Attch) list.get(0);
			}
			return a;
		}
	}

	public static ArrayList find(String filter, int begin, int count) throws SQLException {
		ArrayList list = new ArrayList();
		DbAdapter db = new DbAdapter();
		try {
			// A count of 1 swaps the deleted=0 condition for 1=1, so single-record lookups also
			// return deleted rows while listings hide them. The filter is appended directly, so it
			// must begin with AND.
			ResultSet rs = db.executeQuery("SELECT attch,member,community,node,name,path,type,width,height,length,numbers,path2,path3,path4,content,md5,trace,state,deleted,time FROM attch WHERE " + (count == 1 ? "1=1" : "deleted=0") + filter, begin, count);
			while (rs.next()) {
				int k = 1;
				Attch d = new Attch(rs.getInt(k++));
				d.member = rs.getInt(k++);
				d.community = rs.getString(k++);
				d.node = rs.getInt(k++);
				d.name = rs.getString(k++);
				d.path = rs.getString(k++);
				d.type = rs.getString(k++);
				d.width = rs.getInt(k++);
				d.height = rs.getInt(k++);
				d.length = rs.getLong(k++);
				d.numbers = rs.getInt(k++);
				d.path2 = rs.getString(k++);
				d.path3 = rs.getString(k++);
				d.path4 = rs.getString(k++);
				d.content = rs.getString(k++);
				d.md5 = rs.getString(k++);
				d.trace = rs.getString(k++);
				d.state = rs.getString(k++);
				d.deleted = rs.getBoolean(k++);
				d.time = db.getDate(k++);
				// Each row read refreshes the cache, so a listing also serves later single
				// lookups.
				CACHE.put(new Integer(d.attch), d);
				list.add(d);
			}
			rs.close();
		} finally {
			db.close();
		}
		return list;
	}

	public static int count(String filter) throws SQLException {
		return DbAdapter.execute("SELECT COUNT(*) FROM attch WHERE deleted=0" + filter);
	}

	public void set() throws SQLException {
		// The cluster number is stamped before the SQL is built, so both the insert and the update
		// store it.
		state = "|" + Cluster.getInstance().no + "|";
		String sql;
		if (time == null) {
			// Setting time here makes a later set() on the same object take the update path; that
			// update changes neither community nor time.
			time = new Date();
			sql = "INSERT INTO attch(attch,member,community,node,name,path,type,width,height,length,numbers,path2,path3,path4,content,md5,trace,state,deleted,time)VALUES(" + attch + "," + member + "," + DbAdapter.cite(community) + "," + node + "," + DbAdapter.cite(name) + "," + DbAdapter.cite(path) + "," + DbAdapter.cite(type) + "," + width + "," + height + "," + length + "," + numbers + "," + DbAdapter.cite(path2) + "," + DbAdapter.cite(path3) + "," + DbAdapter.cite(path4) + "," + DbAdapter.cite(content) + "," + DbAdapter.cite(md5) + "," + DbAdapter.cite(trace) + "," + DbAdapter.cite(state) + "," + DbAdapter.cite(deleted) + "," + DbAdapter.cite(time) + ")";
		} else {
			sql = "UPDATE attch SET member=" + member + ",node=" + node + ",name=" + DbAdapter.cite(name) + ",path=" + DbAdapter.cite(path) + ",type=" + DbAdapter.cite(type) + ",width=" + width + ",height=" + height + ",length=" + length + ",numbers=" + numbers + ",path2=" + DbAdapter.cite(path2) + ",path3=" + DbAdapter.cite(path3) + ",path4=" + DbAdapter.cite(path4) + ",content=" + DbAdapter.cite(content) + ",md5=" + DbAdapter.cite(md5) + ",trace=" + DbAdapter.cite(trace) + ",state=" + DbAdapter.cite(state) + ",deleted=" + DbAdapter.cite(deleted) + " WHERE attch=" + attch;
		}
		DbAdapter db = new DbAdapter();
		try {
			db.executeUpdate(attch, sql);
		} finally {
			db.close();
		}
		// Evicting after the write makes the next find(int) reload from the table.
		CACHE.remove(new Integer(attch));
	}

	/**
	 * 删除附件并记录至文件
	 * @return
	 * @throws SQLException
	 */
	public boolean delete() throws SQLException {
		File f = new File(Http.REAL_PATH + path);
		// deleted becomes true when the file is already gone or its removal succeeds; the flag is
		// written either way, and the action is logged to attch.csv.
		this.deleted = !f.exists() || f.delete();
		set("deleted", deleted ? "1" : "0");
		Filex.logs("attch.csv", "delete," + attch + "," + path);
		CACHE.remove(new Integer(attch));
		return deleted;
	}

	/**
	 * 对某项的值更新
	 * @param name
	 * @param value
	 * @throws SQLException
	 */
	public void set(String name, String value) throws SQLException {
		// Changing any path column also rewrites state with this cluster's number in the same
		// statement. name is placed into the SQL as a column expression.
		if (name.startsWith("path")) {
			state = "|" + Cluster.getInstance().no + "|";
			name = "state=" + DbAdapter.cite(state) + "," + name;
		}
		DbAdapter db = new DbAdapter();
		try {
			db.executeUpdate(attch, "UPDATE attch SET " + name + "=" + DbAdapter.cite(value) + " WHERE attch=" + attch);
		} finally {
			db.close();
		}
		CACHE.remove(new Integer(attch));
	}

	public static Attch find(String md5) throws SQLException {
		// This lookup passes a count of 1, so it can match deleted rows; with no match it returns
		// a record with id 0.
		ArrayList list = find(" AND md5=" + DbAdapter.cite(md5), 0, 1);
		return list.size() < 1 ? new Attch(0) : (Attch) list.get(0);
	}

	/**
	 * Shallow copy with id and time cleared, so calling set() on the copy inserts a new row.
	 */
	public Attch clone() throws CloneNotSupportedException {
		Attch attch = (Attch) super.clone();
		attch.attch = 0;
		attch.time = null;
		return attch;
	}

	/**
	 * 复制附件
	 * @param community
	 * @param repository
	 * @return
	 * @throws IOException
	 * @throws CloneNotSupportedException
	 * @throws SQLException
	 */
	public Attch clone(String community, String repository) throws IOException, CloneNotSupportedException, SQLException {
		Attch attch = this.clone();
		attch.attch = Seq.get();
		if (Http.HOST.length() > 0) {
			// When HOST is set, the file is copied by a remote Attchs.do call that returns the new
			// path; otherwise it is copied locally to /res/community/repository/id.type.
			attch.path = (String) Http.open(Http.HOST + "/Attchs.do?act=clone&attch=" + this.attch + "&community=" + Http.enc(community) + "&repository=" + Http.enc(repository), null);
		} else {
			attch.path = "/res/" + community + "/" + repository + "/" + attch.attch + "." + attch.type;
			Filex.copy(Http.REAL_PATH + path, Http.REAL_PATH + attch.path);
		}
		attch.community = community;
		// content records the source id so the copy can be traced back.
		attch.content = "复制：" + this.attch;
		attch.time = null;
		attch.set();
		return attch;
	}

	public static String f(String anchors) throws NumberFormatException, SQLException {
		StringBuilder sb = new StringBuilder();
		// anchors is pipe-delimited with a leading separator: "|5|9" splits into "", "5", "9", so
		// parsing starts at index 1; a non-numeric part throws NumberFormatException.
		String[] as = anchors.split("[|]");
		for (int i = 1; i < as.length; i++) {
			Attch a = find(Integer.parseInt(as[i]));
			if (a.path == null) {
				continue; // 记录已不存在
			}
			// The icon name comes from the path's extension; each span gets the id _a plus the
			// record id, and a delete icon.
			sb.append("<span id='_a" + a.attch + "'><a href='" + Http.HOST + "/Attchs.do?act=down&attch=" + MT.enc(a.attch) + "'><img src='/tea/image/ico/" + a.path.substring(a.path.lastIndexOf('.') + 1) + ".gif' class='ico' />" + MT.f(a.name, 25) + "</a><img src='/tea/image/d7.gif' onclick='mt.fdel(this)' /></span>");
		}
		return sb.toString();
	}

	public static String f(String anchors, String end) throws NumberFormatException, SQLException {
		StringBuilder sb = new StringBuilder();
		String[] as = anchors.split("[|]");
		for (int i = 1; i < as.length; i++) {
			// Unlike the other variant, records with no path are not skipped and the icon name
			// uses type; end is appended after every link.
			Attch a = find(Integer.parseInt(as[i]));
			sb.append("<a href='" + Http.HOST + "/Attchs.do?act=down&attch=" + MT.enc(a.attch) + "'><img src='/tea/image/ico/" + a.type + ".gif' class='ico' />" + MT.f(a.name, 25) + "</a>").append(end);
		}
		return sb.toString();
	}

	public static String f(int attch) throws SQLException {
		return find(attch).getAnchor(Integer.MAX_VALUE);
	}

	public String getAnchor(String label) {
		// Ids below 1 give 无, and records never stored (time null) give 无！, instead of a link.
		if (attch < 1) {
			return "无";
		} else if (time == null) {
			return "无！";
		} else {
			String attchId = MT.enc(attch);
			StringBuilder sb = new StringBuilder();
			sb.append("<a href='" + Http.HOST + "/Attchs.do?act=down&attch=" + attchId + "'");
			sb.append(">" + label + "</a>");
			return sb.toString();
		}
	}

	public String getAnchor(int length) {
		return getAnchor("<img src='/tea/image/ico/" + this.type + ".gif' class='ico' />" + MT.f(this.name, length));
	}

	public static void scan(File f, Writer out) throws IOException {
		// Walks the tree depth-first and writes each directory path. Any file whose relative path
		// is absent from all four path columns of a live record is registered; an error on one
		// file is written out and the scan continues.
		if (f.isDirectory()) {
			out.write("<br/>" + f.getPath());
			out.flush();
			File[] fs = f.listFiles();
			for (int i = 0; i < fs.length; i++) {
				scan(fs[i], out);
			}
		} else {
			try {
				// Path relative to REAL_PATH with forward slashes, matching the stored path
				// format.
				String path = f.getPath().substring(Http.REAL_PATH.length()).replace('\\', '/');
				if (find(" AND deleted=0 AND " + DbAdapter.cite(path) + " IN(path,path2,path3,path4)", 0, 1).size() < 1) {
					Attch.create(f);
				}
			} catch (Exception ex) {
				out.write("<br/>" + f.getName() + ":" + ex.toString());
				out.flush();
			}
		}
	}

	public static Attch create(File f) throws SQLException {
		// The new id is drawn from the file's modification date, and time is overwritten after the
		// insert because set() stamps the current time.
		Date d = new Date(f.lastModified());
		Attch a = new Attch(Seq.get(d));
		a.name = f.getName();
		a.path = f.getPath().substring(Http.REAL_PATH.length()).replace('\\', '/');
		// community is the segment that starts at the sixth character, so "/res/c1/x.jpg" gives
		// "c1"; a path with no slash after that point throws.
		a.community = a.path.substring(5, a.path.indexOf('/', 5));
		a.type = a.name.substring(a.name.lastIndexOf('.') + 1).toLowerCase();
		a.length = f.length();
		a.trace = "Attch.create";
		a.set();
		DbAdapter db = new DbAdapter();
		try {
			db.executeUpdate(a.attch, "UPDATE attch SET time=" + DbAdapter.cite(d) + " WHERE attch=" + a.attch);
		} finally {
			db.close();
		}
		return a;
	}

	public static String cite(String value) {
		// Wraps the value as a JSON string, escaping backslash, double quote, CR and LF; null is
		// returned as null and prints as null when concatenated.
		return value == null ? null : "\"" + value.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n") + "\"";
	}

	public String toString() {
		// time is written as epoch milliseconds, or null for a record not yet stored.
		return "{\"attch\":" + attch + ",\"name\":" + cite(name) + ",\"path\":[" + cite(path) + "," + cite(path2) + "," + cite(path3) + "," + cite(path4) + "],\"state\":" + cite(state) + ",\"deleted\":" + deleted + ",\"time\":" + (time == null ? null : time.getTime()) + "}";
	}

	public String toString3() {
		// attch carries the encoded id, while value carries the raw number.
		return "{\"attch\":\"" + MT.enc(attch) + "\",\"name\":" + cite(name) + ",\"value\":" + attch + "}";
	}
}

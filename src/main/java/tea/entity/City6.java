/*
 * City-code records in the city6 table, cached by code in a 50-entry cache that find fills and
 * that writes evict. f builds a space-separated address label by looking up successive two-digit
 * prefixes of a code.
 */
package tea.entity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import tea.db.DbAdapter;

/**
 * 六位城市代码
 */
public class City6 {
	protected static Cache cache = new Cache(50);
	public int city;
	public String address;

	public City6(int city) {
		this.city = city;
	}

	/**
	 * A missing row yields a record with a null address rather than null.
	 */
	public static City6 find(int city) throws SQLException {
		City6 c = (City6) cache.get(new Integer(city));
		if (c == null) {
			ArrayList list = find(" AND city=" + city, 0, 1);
			c = list.size() < 1 ? new City6(city) : (City6) list.get(0);
		}
		return c;
	}

	public static ArrayList find(String filter, int begin, int count) throws SQLException {
		ArrayList list = new ArrayList();
		DbAdapter db = new DbAdapter();
		try {
			ResultSet rs = db.executeQuery("SELECT city,address FROM city6 WHERE 1=1" + filter, begin, count);
			while (rs.next()) {
				int k = 1;
				City6 c = new City6(rs.getInt(k++));
				c.address = rs.getString(k++);
				cache.put(new Integer(c.city), c);
				list.add(c);
			}
			rs.close();
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * 获取城市地址标签
	 * @param city
	 * @return
	 * @throws SQLException
	 */
	public static String f(int city) throws SQLException {
		StringBuffer buffer = new StringBuffer();
		String cityStr = String.valueOf(city);
		// Looks up each even-length prefix, but after prefix 11, 12, 31 or 50 the next two digits
		// are skipped. Example: 110105 looks up 11, then jumps to 110105; 440305 looks up 44, 4403
		// and 440305.
		for (int i = 2; i <= cityStr.length(); i = i + 2) {
			int code = Integer.parseInt(cityStr.substring(0, i));
			// An unknown prefix has a null address, which appends the text null.
			buffer.append(City6.find(code).address + " ");
			if (code == 11 || code == 12 || code == 31 || code == 50) {
				i = i + 2;
			}
		}
		return buffer.toString();
	}

	public static int count(String filter) throws SQLException {
		return DbAdapter.execute("SELECT COUNT(*) FROM city6 WHERE 1=1" + filter);
	}

	public void set() throws SQLException {
		DbAdapter db = new DbAdapter();
		try {
			// Tries the insert first and falls back to an update only when the insert reports no
			// affected rows.
			if (db.executeUpdate("INSERT INTO city6(city,address)VALUES(" + city + "," + DbAdapter.cite(address) + ")") < 1) {
				db.executeUpdate("UPDATE city6 SET city=" + city + ",address=" + DbAdapter.cite(address) + " WHERE city=" + city);
			}
		} finally {
			db.close();
		}
		cache.remove(new Integer(city));
	}

	public void delete() throws SQLException {
		DbAdapter.execute("DELETE FROM city6 WHERE city=" + city);
		cache.remove(new Integer(city));
	}

	public void set(String name, String value) throws SQLException {
		// name is placed into the SQL as a column name, and the value is quoted through cite.
		DbAdapter.execute("UPDATE city6 SET " + name + "=" + DbAdapter.cite(value) + " WHERE city=" + city);
		cache.remove(new Integer(city));
	}
}

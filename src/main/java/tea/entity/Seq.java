/*
 * Hands out increasing integers per named counter stored in the seq table. With clustering, each
 * node uses its own counter and its node number is prefixed to the value. The Date variant builds
 * yyMM plus a four-digit sequence and moves on to the next month's counter when four digits run
 * out. Both get methods are static synchronized on the class, which serializes callers only within
 * one JVM.
 */
package tea.entity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tea.db.DbAdapter;
import tea.entity.cluster.Cluster;

/**
 * 序号生成，前4位为年月(yyMM)，例1001，1002..1101等，后4位为顺号；集群时序号前加节点号
 */
public class Seq {

	/**
	 * Shared formatters. They are used only inside the synchronized get methods.
	 */
	public static SimpleDateFormat SDF = new SimpleDateFormat("yyMM");
	public static DecimalFormat DF4 = new DecimalFormat("0000");
	// 为true时序号中的4改为5
	public static boolean SKIP_4 = false;

	/**
	 * 根据序号名取当前序号+1，并写入状态
	 * 
	 * @param name
	 * @return 序号，若是分布式则非常大，如100001
	 */
	public synchronized static int get(String name) throws SQLException {
		Cluster cluster = Cluster.getInstance();
		int v = 1;
		if (cluster.no > 0) {
			// For node 3, counter "x" is stored as row "x3".
			name += cluster.no;
		}
		DbAdapter dba = new DbAdapter();
		try {
			ResultSet rs = dba.executeQuery("SELECT value FROM seq WHERE name="
					+ DbAdapter.cite(name), 0, Integer.MAX_VALUE);
			if (rs.next()) {
				v = rs.getInt(1) + 1;
				if (SKIP_4) {
					// Every 4 becomes 5 and the new value is written back, so 14 becomes 15 and
					// the next call continues from 16.
					v = Integer.parseInt(String.valueOf(v).replace('4', '5'));
				}
				dba.executeUpdate("UPDATE seq SET value=" + v + " WHERE name="
						+ DbAdapter.cite(name));
			} else {
				// A missing row is created with value 1.
				dba.executeUpdate("INSERT INTO seq(name,value)VALUES("
						+ DbAdapter.cite(name) + "," + v + ")");
			}
			rs.close();
		} finally {
			dba.close();
		}
		if (cluster.no > 0) {
			// The node number is put in front of the padded value: node 3 and v 12 give 30012.
			v = Integer.parseInt(new StringBuffer().append(cluster.no).append(
					DF4.format(v)).toString());
		}
		return v;
	}

	/**
	 * 根据指定月份取当前序号+1，并写入状态
	 * 
	 * @return 序列号(4位年月+4位编号,00时为1000)
	 */
	public synchronized static int get(Date date) throws SQLException {
		String ym = SDF.format(date);
		if (ym.charAt(0) == '0') {
			// yyMM values with a leading zero are replaced by "1000", so the number keeps eight
			// digits.
			ym = "1000";
		}
		int v = get(ym);
		// Without a cluster, v 10000 gives 1 > 0. With node 3, v 310000 gives 31 > 3, while 30012
		// gives 3. Either way the next month's counter is used.
		if (v / 10000 > Cluster.getInstance().no) { // 4位编号用完(节点号之后)则取下月
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.MONTH, 1);
			return get(cal.getTime());
		}
		return Integer.parseInt(new StringBuffer().append(ym).append(
				DF4.format(v)).toString());
	}

	/**
	 * 取当前序号+1
	 * 
	 * @return 序列号
	 */
	public static int get() throws SQLException {
		return get(new Date());
	}
}

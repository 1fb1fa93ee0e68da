/*
 * Holds one executed statement with its id, operation id, text and state. set inserts it into the
 * dml table with the current time, and closes the pooled connection in finally even when the
 * insert fails.
 */
package tea.entity.cluster;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import tea.db.DbAdapter;

/**
 * 集群中执行过的一条SQL，供其它节点同步
 */
public class DML {
	public int dml;
	public int opid;
	public String content;
	public String state;

	public DML(int dml) {
		this.dml = dml;
	}

	public void set() throws SQLException {
		DbAdapter db = new DbAdapter();
		try {
			// 不经 executeUpdate(int, String)，否则又记录一次
			PreparedStatement ps = db.conn.prepareStatement("INSERT INTO dml(dml,opid,content,state,time)VALUES(?,?,?,?,?)");
			ps.setInt(1, dml);
			ps.setInt(2, opid);
			ps.setString(3, content);
			ps.setString(4, state);
			ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			ps.close();
		} finally {
			db.close();
		}
	}
}

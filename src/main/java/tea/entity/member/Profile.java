/*
 * find serves profiles from a shared cache of size 50, keyed by id. On a miss it reads member and
 * password from the profile table and caches the result.
 */
package tea.entity.member;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import tea.db.DbAdapter;
import tea.entity.Cache;

/**
 * 会员资料
 */
public class Profile {
	protected static Cache cache = new Cache(50);
	int profile;
	String member;
	String password;

	public Profile(int profile) {
		this.profile = profile;
	}

	public static Profile find(int profile) throws SQLException {
		Profile p = (Profile) cache.get(new Integer(profile));
		if (p == null) {
			p = new Profile(profile);
			DbAdapter db = new DbAdapter();
			try {
				PreparedStatement ps = db.conn.prepareStatement("SELECT member,password FROM profile WHERE profile=?");
				ps.setInt(1, profile);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					p.member = rs.getString(1);
					p.password = rs.getString(2);
				}
				rs.close();
				ps.close();
			} finally {
				db.close();
			}
			// Cached even when no row matched, so an unknown id yields a Profile with null member
			// and password, and it is not queried again while it stays cached.
			cache.put(new Integer(profile), p);
		}
		return p;
	}

	public int getProfile() {
		return profile;
	}

	public String getMember() {
		return member;
	}

	public String getPassword() {
		return password;
	}
}

package tea.db;

import java.sql.SQLException;

import tea.entity.Database;

/**
 * The name the records use for a pooled connection; all it does is in Database.
 */
public class DbAdapter extends Database {

	public DbAdapter() throws SQLException {
		super();
	}
}

package tea.db;

import java.sql.SQLException;

import tea.entity.Database;

/**
 * The records' name for a pooled connection: all it does stands in Database.
 */
public class DbAdapter extends Database {

	public DbAdapter() throws SQLException {
		super();
	}
}

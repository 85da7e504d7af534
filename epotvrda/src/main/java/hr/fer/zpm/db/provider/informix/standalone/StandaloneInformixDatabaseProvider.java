/*
 * Informix connection setup: dirty-read isolation and an optional SET ROLE.
 */
package hr.fer.zpm.db.provider.informix.standalone;

import hr.fer.zpm.db.util.DatabaseProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class StandaloneInformixDatabaseProvider implements DatabaseProvider {

	@Override
	public void setIsolationToDirtyRead(Connection conn) throws SQLException {
		// READ_UNCOMMITTED is JDBC's dirty-read level.
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
	}

	@Override
	public void additionalAuth(Connection conn, int level, String role) throws SQLException {
		// A null role skips the statement, and level is not used.
		if (role != null) {
			try (Statement st = conn.createStatement()) {
				st.executeUpdate("SET ROLE " + role);
			}
		}
	}
}

/*
 * Database-specific connection setup used through DatabaseToolkit.
 */
package hr.fer.zpm.db.util;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseProvider {

	void setIsolationToDirtyRead(Connection conn) throws SQLException;

	void additionalAuth(Connection conn, int level, String role) throws SQLException;
}

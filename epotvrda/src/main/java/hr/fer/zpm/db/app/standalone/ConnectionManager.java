/*
 * Base for JDBC connection sources: setParameters supplies the connection settings, and subclasses
 * build connections from them.
 */
package hr.fer.zpm.db.app.standalone;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public abstract class ConnectionManager {

	protected Properties parameters;

	public void setParameters(Properties parameters) {
		this.parameters = parameters;
	}

	public abstract Connection getConnection() throws SQLException;
}

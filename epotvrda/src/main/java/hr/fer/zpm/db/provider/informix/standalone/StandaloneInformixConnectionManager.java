/*
 * Builds Informix JDBC connections from the parameters host, port, database, server, username and
 * password.
 */
package hr.fer.zpm.db.provider.informix.standalone;

import hr.fer.zpm.db.app.standalone.ConnectionManager;
import hr.fer.zpm.db.util.DatabaseToolkit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class StandaloneInformixConnectionManager extends ConnectionManager {

	private final DatabaseToolkit toolkit;

	public StandaloneInformixConnectionManager(DatabaseToolkit toolkit) {
		this.toolkit = toolkit;
	}

	@Override
	public Connection getConnection() throws SQLException {
		final String url = "jdbc:informix-sqli://" + parameters.getProperty("host") + ":" + parameters.getProperty("port")
				+ "/" + parameters.getProperty("database") + ":INFORMIXSERVER=" + parameters.getProperty("server");
		return DriverManager.getConnection(url, parameters.getProperty("username"), parameters.getProperty("password"));
	}
}

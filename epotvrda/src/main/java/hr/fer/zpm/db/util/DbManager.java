/*
 * Static holder for the default toolkit and the default connection. Both are null until set, and
 * the database helpers here use them.
 */
package hr.fer.zpm.db.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Zadani alati i zadana konekcija prema bazi podataka.
 */
public class DbManager {

	private static DatabaseToolkit defaultToolkit;
	private static Connection defaultConnection;

	public static DatabaseToolkit getDefaultToolkit() {
		return defaultToolkit;
	}

	public static void setDefaultToolkit(DatabaseToolkit toolkit) {
		defaultToolkit = toolkit;
	}

	public static Connection getDefaultConnection() {
		return defaultConnection;
	}

	public static void setDefaultConnection(Connection conn) {
		defaultConnection = conn;
	}

	public static String interpret(SQLException e) {
		// Throws NullPointerException when no toolkit has been set.
		return defaultToolkit.getInterpreter().interpret(e);
	}
}

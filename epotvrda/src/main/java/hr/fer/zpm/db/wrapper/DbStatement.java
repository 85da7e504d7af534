package hr.fer.zpm.db.wrapper;

import hr.fer.zpm.db.util.DbManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Naredbe nad zadanom konekcijom (DbManager); naredba se nakon izvođenja zatvara.
 */
public class DbStatement {

	/** Prvi redak rezultata upisuje u polja; bez retka sva su polja NULL. */
	public static void executeSelectIntoAndRelease(String sql, WrapperField[] into) throws SQLException {
		// Closing the statement also closes its result set. Rows after the first are ignored.
		try (Statement st = DbManager.getDefaultConnection().createStatement()) {
			final ResultSet rs = st.executeQuery(sql);
			final boolean imaRedak = rs.next();
			for (int i = 0; i < into.length; i++) {
				// Fields are filled from column 1 in array order.
				into[i].value = imaRedak ? into[i].read(rs, i + 1) : null;
			}
		}
	}

	public static void executeUpdateAndRelease(String sql) throws SQLException {
		try (Statement st = DbManager.getDefaultConnection().createStatement()) {
			st.executeUpdate(sql);
		}
	}
}

package hr.fer.zpm.db.wrapper;

import hr.fer.zpm.db.util.DbManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Kursor nad zadanom konekcijom: svaki fetchNext() upisuje sljedeći redak u polja.
 */
public class DbCursor {

	private Statement st;
	private ResultSet rs;
	private WrapperField[] into;

	/**
	 * The statement closes only when the query fails or fetchNext runs out of rows.
	 */
	public void openAndRelease(String sql, WrapperField[] into) throws SQLException {
		this.into = into;
		st = DbManager.getDefaultConnection().createStatement();
		try {
			rs = st.executeQuery(sql);
		} catch (SQLException e) {
			st.close();
			throw e;
		}
	}

	/** false (i naredba zatvorena) kad redaka više nema. */
	public boolean fetchNext() throws SQLException {
		// Each call moves to the next row and overwrites the values of all fields.
		if (!rs.next()) {
			st.close();
			return false;
		}
		for (int i = 0; i < into.length; i++) {
			// Fields are filled from column 1 in array order, so the array must follow the
			// select's column order.
			into[i].value = into[i].read(rs, i + 1);
		}
		return true;
	}
}

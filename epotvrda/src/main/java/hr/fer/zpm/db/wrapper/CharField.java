/*
 * Field holding a column as a String, or null for SQL NULL.
 */
package hr.fer.zpm.db.wrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CharField extends WrapperField {

	@Override
	Object read(ResultSet rs, int col) throws SQLException {
		return rs.getString(col);
	}

	public void setValue(String value) {
		this.value = value;
	}
}

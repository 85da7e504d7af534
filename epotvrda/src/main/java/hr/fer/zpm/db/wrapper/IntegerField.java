/*
 * Field holding a column as an Integer, or null for SQL NULL.
 */
package hr.fer.zpm.db.wrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class IntegerField extends WrapperField {

	@Override
	Object read(ResultSet rs, int col) throws SQLException {
		final int i = rs.getInt(col);
		// getInt returns 0 for NULL, so wasNull is what tells NULL from a real 0.
		return rs.wasNull() ? null : i;
	}

	public int getIntValue() {
		// Throws NullPointerException when the value is null.
		return (Integer) value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}

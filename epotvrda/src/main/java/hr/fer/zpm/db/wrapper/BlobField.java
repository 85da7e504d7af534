/*
 * Field holding a column as a byte array, or null for SQL NULL.
 */
package hr.fer.zpm.db.wrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobField extends WrapperField {

	@Override
	Object read(ResultSet rs, int col) throws SQLException {
		return rs.getBytes(col);
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
}

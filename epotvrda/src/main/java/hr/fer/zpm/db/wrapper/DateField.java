/*
 * Field holding a column as a java.sql.Date.
 */
package hr.fer.zpm.db.wrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DateField extends WrapperField {

	@Override
	Object read(ResultSet rs, int col) throws SQLException {
		return rs.getDate(col);
	}
}

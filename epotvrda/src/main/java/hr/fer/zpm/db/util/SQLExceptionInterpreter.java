/*
 * Turns an SQLException into a message text.
 */
package hr.fer.zpm.db.util;

import java.sql.SQLException;

public interface SQLExceptionInterpreter {

	String interpret(SQLException e);
}

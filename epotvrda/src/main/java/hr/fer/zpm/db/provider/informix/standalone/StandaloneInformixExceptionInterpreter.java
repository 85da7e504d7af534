/*
 * Formats an SQLException as its error code in brackets followed by its message.
 */
package hr.fer.zpm.db.provider.informix.standalone;

import hr.fer.zpm.db.util.SQLExceptionInterpreter;

import java.sql.SQLException;

public class StandaloneInformixExceptionInterpreter implements SQLExceptionInterpreter {

	@Override
	public String interpret(SQLException e) {
		return "[" + e.getErrorCode() + "] " + e.getMessage();
	}
}

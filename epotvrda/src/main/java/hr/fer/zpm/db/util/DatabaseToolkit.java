/*
 * Pairs a database provider with an SQL exception interpreter.
 */
package hr.fer.zpm.db.util;

public class DatabaseToolkit {

	private final DatabaseProvider databaseProvider;
	private final SQLExceptionInterpreter interpreter;

	public DatabaseToolkit(DatabaseProvider databaseProvider, SQLExceptionInterpreter interpreter) {
		this.databaseProvider = databaseProvider;
		this.interpreter = interpreter;
	}

	public DatabaseProvider getDatabaseProvider() {
		return databaseProvider;
	}

	/**
	 * Package-private, so callers in other packages reach the interpreter through
	 * DbManager.interpret.
	 */
	SQLExceptionInterpreter getInterpreter() {
		return interpreter;
	}
}

/*
 * Manages the single default Informix connection held by DbManager for a standalone process. The
 * constructor installs the default toolkit and configures a connection manager. fetchConnection
 * opens a connection only when none is usable, and closeConnection closes it and clears the
 * default; UpdateComponents pairs the two around its work.
 */
package isvu.app.epotvrda.util;

import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.db.app.standalone.ConnectionManager;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixConnectionManager;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixDatabaseProvider;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixExceptionInterpreter;
import hr.fer.zpm.db.util.DatabaseProvider;
import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.util.SQLExceptionInterpreter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConnectionController {
	
	private static Logger logger = Logger.getLogger(ConnectionController.class);
	private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");
	
	private ConnectionManager cm;
	
	public ConnectionController(Properties connProps) throws CustomException{

		DatabaseProvider provider = new StandaloneInformixDatabaseProvider();
		SQLExceptionInterpreter interpreter = new StandaloneInformixExceptionInterpreter();
		DatabaseToolkit toolkit = new DatabaseToolkit(provider, interpreter);
		// This makes the toolkit global for DbManager, and fetchConnection later relies on it for
		// isolation and authentication.
		DbManager.setDefaultToolkit(toolkit);
		
		cm = new StandaloneInformixConnectionManager(toolkit);
		cm.setParameters(connProps);
	}
	
	public void fetchConnection() throws CustomException{
	
		//Dohvaćanje trenutne konekcije, potrebna zbog isClosed()
		Connection conn = DbManager.getDefaultConnection();		
		
		try {
			// A new connection is set to dirty-read isolation and given extra authentication
			// before use, while an existing open one is reused as it is.
			if(conn==null || conn.isClosed()){

				//Dohvaćanje nove konekcije
				conn = cm.getConnection();
				DbManager.setDefaultConnection(conn);
				DbManager.getDefaultToolkit().getDatabaseProvider().setIsolationToDirtyRead(conn);
				//Dodatna autentikacija na novoj konekciji
				DbManager.getDefaultToolkit().getDatabaseProvider().additionalAuth(
						DbManager.getDefaultConnection(), 1, null);
				logger.info("connected");
			}
			
		} catch (SQLException e) {
			throw new CustomException(DbManager.interpret(e));
		}
		
		
	}
	
	public void closeConnection() {
		
		try {
			
			Connection c = DbManager.getDefaultConnection();
			if (c != null && !c.isClosed()) {
				c.close();
				logger.info("connection closing");
			}
		} catch (SQLException e) {
			unhLogger.error("connection closing failed e=" + e);
		}
		// The default is cleared even when closing throws, so the next fetchConnection always
		// opens a fresh connection.
		DbManager.setDefaultConnection(null);
	}
	
}

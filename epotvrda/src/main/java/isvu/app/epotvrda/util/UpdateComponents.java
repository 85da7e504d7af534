/*
 * Runs a scheduled component update on an open database connection and restarts the service when
 * the update reports that a restart is needed. Errors are logged, and the connection is closed
 * whether or not the update succeeds.
 */
package isvu.app.epotvrda.util;

import hr.fer.zpm.app.standalone.update.UpdateComponentManager;
import hr.fer.zpm.common.CustomException;

import org.apache.log4j.Logger;

public class UpdateComponents {
	private static Logger logger = Logger.getLogger(UpdateComponents.class);
	
	public static void updateComponentsJob(ConnectionController connectionController) {

		try {

			connectionController.fetchConnection();

			boolean restartRequired = UpdateComponentManager.updateApplicationComponents(false);
			if (restartRequired) {
				logger.info("Restarting service");

				UpdateComponentManager.restart();
			}
		}

		catch (CustomException e) {
			logger.error("Restarting failed" + "; e=" + e);

		} 
		finally{
			connectionController.closeConnection();
		}
	}
}

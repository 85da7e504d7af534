package hr.fer.zpm.app.standalone.update.console;

import org.apache.log4j.Logger;

/** Poruke ažuriranja komponenti idu u zadani logger. */
public class ConsoleMessageHandler {

	private final Logger logger;

	public ConsoleMessageHandler(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Every message is logged at INFO, whatever its content.
	 */
	public void message(String text) {
		logger.info(text);
	}
}

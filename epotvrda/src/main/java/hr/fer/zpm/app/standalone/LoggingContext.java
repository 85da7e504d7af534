package hr.fer.zpm.app.standalone;

import org.apache.log4j.PropertyConfigurator;

public class LoggingContext {

	/** log4j se konfigurira iz log4j.properties u mapi aplikacije. */
	public static void init() {
		// This path depends on user.dir, like every other file in the application folder.
		PropertyConfigurator.configure(AppPropertyManager.getApplicationPath("log4j.properties"));
	}
}

/*
 * Resolves file names against the working directory the process was started from, loads Properties
 * files either from there or from a full path, and names fresh temporary files in the system temp
 * directory.
 */
package hr.fer.zpm.app.standalone;

import hr.fer.zpm.common.PropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class AppPropertyManager {

	/** Datoteka zadanog imena u mapi aplikacije (radni imenik iz kojeg je pokrenuta). */
	public static String getApplicationPath(String name) {
		return new File(System.getProperty("user.dir"), name).getPath();
	}

	public static void loadProperties(String file, Properties into, boolean fullPath) throws FileNotFoundException, IOException {
		// With fullPath false the name is relative to the working directory. Try-with-resources
		// closes the stream even when load throws.
		try (FileInputStream in = new FileInputStream(fullPath ? file : getApplicationPath(file))) {
			into.load(in);
		}
	}

	/** Putanja nove privremene datoteke. */
	public static String getDefaultTempFile() {
		// A random UUID gives each call a distinct name. The file itself is not created here.
		return PropertyManager.getTempPath("zpm-" + UUID.randomUUID() + ".tmp");
	}
}

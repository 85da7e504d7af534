package hr.fer.zpm.common;

import java.io.File;
import java.util.Properties;

public class PropertyManager {

	/** Vrijednost svojstva, "" kad ga nema. */
	public static String getProperty(Properties props, String key) {
		// Callers compare with "" instead of checking for null.
		return props.getProperty(key, "");
	}

	/** Datoteka zadanog imena u imeniku za privremene datoteke. */
	public static String getTempPath(String name) {
		// Only the path is built. No file is created.
		return new File(System.getProperty("java.io.tmpdir"), name).getPath();
	}
}

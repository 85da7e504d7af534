/*
 * Holds the application name as shared static state and checks the running JVM version against a
 * dotted minimum.
 */
package hr.fer.zpm.app.standalone;

import java.util.List;

public class ApplicationContext {

	private static String applicationName;

	/** Je li verzija JVM-a barem zadana (npr. "11.0.0"). */
	public static boolean isSufficientVMVersion(String minimum) {
		final String[] dijelovi = minimum.split("\\.");
		final List<Integer> trenutna = Runtime.version().version();
		for (int i = 0; i < dijelovi.length; i++) {
			final int t = i < trenutna.size() ? trenutna.get(i) : 0;
			final int m = Integer.parseInt(dijelovi[i]);
			// The first differing component decides, so JVM 17.0.2 against "11.0.0" returns true
			// at 17 > 11. Components the JVM lacks count as 0, and equal values fall through to
			// true.
			if (t != m) return t > m;
		}
		return true;
	}

	public static void setApplicationName(String name) {
		applicationName = name;
	}

	public static String getApplicationName() {
		return applicationName;
	}
}

package isvu.util;

import java.io.InputStream;

public class ResourceManager {

	/** XSLT predložak zadanog imena iz class patha. */
	public static InputStream getDefaultXSLTStream(String name) {
		// Returns null if no resource has this name. The name is relative to the class-path root,
		// with no leading slash.
		return ResourceManager.class.getClassLoader().getResourceAsStream(name);
	}
}

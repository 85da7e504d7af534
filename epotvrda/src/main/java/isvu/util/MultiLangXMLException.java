package isvu.util;

import org.w3c.dom.Document;

/**
 * Višejezični tekstovi nemaju sve što se traži; dokument navodi tekstove koji nedostaju.
 */
public class MultiLangXMLException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so after deserialization getUnknownNames returns null.
	 */
	private final transient Document unknownNames;

	public MultiLangXMLException(Document unknownNames) {
		super("Nedostaju višejezični tekstovi");
		this.unknownNames = unknownNames;
	}

	public Document getUnknownNames() {
		return unknownNames;
	}
}

/*
 * Applies an XSL stylesheet to a DOM document and writes the result to a file.
 */
package hr.fer.zpm.xml;

import java.io.File;
import java.io.InputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XML2HTMLConverter {

	/** XML dokument se XSL predloškom pretvara u HTML datoteku. */
	public static void transform(Document xml, InputStream xsl, String htmlFile) throws TransformerException {
		// The stylesheet is compiled again on every call, and the output file is created or
		// overwritten.
		TransformerFactory.newInstance().newTransformer(new StreamSource(xsl))
				.transform(new DOMSource(xml), new StreamResult(new File(htmlFile)));
	}
}

package isvu.app.epotvrda.util.fop;

import hr.fer.zpm.common.CustomException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Klasa koja sadrži metodu za kreiranje PDF-a u memoriji na bazi templatea i 
 * podataka stvorenih u momentu. PDF se temelji na dizajnu ("template xsl-fo").
 */
public class Fop25Services {
	
	/**
	 * Built once per instance and reused for every document.
	 */
	private FopFactory fopFactory;

	/*
	 * Konstruktor klase koji konfigurira fop na temelju putanje do fop xml
	 * konfiguracijske datoteke.
	 */
	public Fop25Services(String fopConfigurationFilePath) throws CustomException {
		try {
			// Step 1: Construct a FopFactory (reuse if you plan to render multiple documents!)
			FopConfParser parser = new FopConfParser(new File(fopConfigurationFilePath)); //Setup to use the configuration file
			FopFactoryBuilder builder = parser.getFopFactoryBuilder();
			// Strict validation is off, so FOP tolerates FO content it would otherwise reject.
			builder.setStrictFOValidation(false);

			// build FopFactory instance
			fopFactory = builder.build();
		} catch (SAXException ex) {
			CustomException customErrorException = new CustomException("Fop25Services [SAX] error");
			customErrorException.setNextException(ex);
			throw customErrorException;
		} catch (IOException ex1) {
			CustomException customErrorException = new CustomException("Fop25Services [IO] Neuspjelo čitanje konfiguracijske datoteke");
			customErrorException.setNextException(ex1);
			throw customErrorException;
		}
	}

	/*
	 * Metoda koja kreira pdf dokument u radnoj memoriji
	 * prema XSL-FO dokumentu.
	 */
	public byte[] createPDFInMemory(Document xslfo) throws CustomException {

		ByteArrayOutputStream outputPDFFileStream = new ByteArrayOutputStream();
		try {
			// FOP writes into this stream only while the transform at the end of this block runs.
			Fop fop = fopFactory.newFop(org.apache.xmlgraphics.util.MimeConstants.MIME_PDF, outputPDFFileStream);

			TransformerFactory factory = TransformerFactory.newInstance();
			// Identity transform that feeds the FO bytes to FOP as SAX events.
			Transformer transformer = factory.newTransformer(); // identity transformer

			// Setup input
			ByteArrayOutputStream outputFOXMLFileStream = new ByteArrayOutputStream();
			Source xmlSource = new DOMSource(xslfo);
			Result outputTarget = new StreamResult(outputFOXMLFileStream);
			// The DOM is first serialized to XML bytes, and those bytes are then parsed again as
			// the FOP input.
			TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
			InputStream fileInputStream = new ByteArrayInputStream(outputFOXMLFileStream.toByteArray());
			
			Source src = new StreamSource(fileInputStream);
			Result res = new SAXResult(fop.getDefaultHandler());
			transformer.transform(src, res);
			// The PDF bytes are complete only after the transform has returned.
			return outputPDFFileStream.toByteArray();
		} catch (FOPException ex) {
			CustomException customErrorException = new CustomException("Fop25Services [FOP] error");
			customErrorException.setNextException(ex);
			throw customErrorException;
		} catch (TransformerException ex) {
			CustomException customErrorException = new CustomException("Fop25Services [javax.xml.transform] error");
			customErrorException.setNextException(ex);
			throw customErrorException;
		}
		
	}
}

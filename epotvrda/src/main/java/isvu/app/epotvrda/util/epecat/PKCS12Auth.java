package isvu.app.epotvrda.util.epecat;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.common.Encryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Ova klasa sadrzi funkcije koje omogucavaju enkripciju i dekripciju lozinke
 * korisnikova certifikata.
 */
public class PKCS12Auth {

	private static Logger logger = Logger.getLogger(PKCS12Auth.class);
	
	//  p12.txt - file koji sadrzi plain text lozinku certifikata
	//
	//  p12.properties - file koji sadrzi enkriptiranu lozinku certifikata iz p12.txt
	public static final String P12_TXT = "p12.txt";
	/**
	 * Both file names are relative, so they resolve against the working directory.
	 */
	public static final String P12_PROP = "p12.properties";

	/*
	 * 	Metoda koja enkriptira tekstualnu datoteku P12_TXT u properties datoteku.
	 * 	Ukoliko enkripcija uspije, brise se tekstualna datoteka.
	 */
	public static void encryptPasswordFile() {
		File viewP12Txt = new File(P12_TXT);
		if(viewP12Txt.exists()) {
			try {
				// The target file comes first and the source second.
				Encryption.encryptFile(P12_PROP, P12_TXT);
				// The plain-text file is deleted only when encryptFile returned without an
				// IOException.
				viewP12Txt.delete();
				logger.info("Lozinka iz " + P12_TXT + " kriptirana je u " + P12_PROP);
			} catch (IOException e) {
				logger.error("Greška prilikom generiranja " + P12_PROP + " datoteke: " + e.getMessage());
			}
		}
	}

	/*
	 * Metoda koja provjerava ukoliko postoji datoteka enkriptirane lozinke.
	 */
	public static boolean existsEncryptPasswordFile() {
		File viewP12Prop = new File(P12_PROP);
		if(viewP12Prop.exists()) {
			return true;
		}
		return false;
	}
	
	/*
	 * 	Metoda koja dohvaca lozinku za .p12 datoteku i automatski
	 * 	rezultat dekripcije .properties datoteke opocisti (mice) iz imenika za privremene datoteke
	 */
	public static char[] getPassword() {
		// Returns null if p12.properties is missing or the read fails before the array is
		// allocated.
		char[] outChArray = null;
		File viewP12Prop = new File(P12_PROP);
		if(viewP12Prop.exists()) {
			String tmpFullFileName = AppPropertyManager.getDefaultTempFile();
			File tmpFile = null;
			FileReader fileReader = null;
			BufferedReader bufferedReader = null;
			int ch;
			try {
				Encryption.decryptFile(tmpFullFileName, P12_PROP);
				tmpFile = new File(tmpFullFileName);
				fileReader = new FileReader(tmpFile);
	            bufferedReader = new BufferedReader(fileReader);
	            // The first pass only counts characters. Sizing the array exactly keeps the
	            // password out of any String or growing buffer.
	            int chCount = 0;
	            while ((ch = bufferedReader.read()) != -1) {
	               // Every CR and LF is dropped wherever it appears, e.g. "ab\r\ncd\n" yields the
	               // 4 chars "abcd".
	               if((ch == '\r') || (ch == '\n'))
	                  continue;
	               chCount++;
	            }
	            outChArray = new char[chCount];
	            bufferedReader.close();
	            fileReader.close();
	            fileReader = new FileReader(new File(tmpFullFileName));
	            bufferedReader = new BufferedReader(fileReader);
	            int pos = 0;
	            while ((ch = bufferedReader.read()) != -1) {
	            	char tmpCh = (char)ch;
	             	if(tmpCh == '\r' || tmpCh == '\n')
	             	continue;
	            	outChArray[pos++] = tmpCh;
	            	// Stops at the counted length even if the file changed between the two passes.
	            	if(pos == chCount) {
	            		break;
	            	}
	            }
			} catch (IOException ex) {
	        } finally {
	            if (bufferedReader != null) {
	                try {
	                    bufferedReader.close();
	                } catch (IOException ex) {
	                }
	            }
	            if (fileReader != null) {
	                try {
	                    fileReader.close();
	                } catch (IOException ex) {
	                }
	            }
	            // Deletes the decrypted plain-text copy once it has been opened.
	            if (tmpFile != null) {
	            		tmpFile.delete();
	            }
	        }
		}
		return outChArray;
	}
}

package isvu.app.epotvrda.util.epecat;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import hr.fer.zpm.common.CustomException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

/**
 * Klasa koja uz pomoć dss biblioteke korisniku omogućava potpis generiranog
 * PDF-a s njegovim osobnim el. pečatom.
 */
public class ISVUePecat {

	/*
	 * Stvaranje Pkcs12SignatureToken objekta koji sadrži podatke iz .p12/.pfx datoteke.
	 * Ovaj objekt se koristi za pristup osobnom elektroničkom pečatu korisnika
	 * kako bi se izgenerirani pdf potpisao istim.
	 */
	public static Pkcs12SignatureToken getSignatureToken(String filePath) throws CustomException {
		// Null or blank paths are rejected before any File is created.
		if(filePath == null || filePath.isBlank())
		{
			throw new CustomException("Put do .p12/.pfx datoteke nije dobro opisan.");
		}
		File p12file = new File(filePath);
		if(!p12file.exists())
		{
			throw new CustomException("Put do .p12/.pfx datoteke nije dobro opisan.");
		}
		Pkcs12SignatureToken tokenTmp = null;
		try {
			// May be null when p12.properties does not exist or could not be read.
			char[] passphraseP12 = PKCS12Auth.getPassword();
			tokenTmp = new Pkcs12SignatureToken(p12file, new KeyStore.PasswordProtection(passphraseP12));
			// Wipes the password copy once the token holds it; clearPassword accepts null.
			clearPassword(passphraseP12);
		} catch (IOException e) {
			CustomException onlyException = new CustomException("Greška prilikom čitanja .p12/.pfx datoteke.");
			onlyException.setNextException(e);
			throw onlyException;
		}
		return tokenTmp;
	}
	
	/*
	 * Ovo je pomocna metoda koja postavlja na 0x00 sva polja liste koja sluzi
	 * za spremanje specijalnih lozinki. 
	 * Nije bitno o kojem tipu sadrzaja se radi.
	 */
	private static void clearPassword(char[] passwordArray) {
		if(passwordArray != null && passwordArray.length > 0) {
			Arrays.fill(passwordArray, (char)0x00);
		}
	}

	/*
	 * Cita podatke iz objekta signingToken i provjerava da li je certifikat istekao ili
	 * ne.
	 */
	public static boolean isTokenValid(Pkcs12SignatureToken signingToken)
	{
		// Only the first key is checked, and only against the current time. An empty key list
		// throws IndexOutOfBoundsException.
		DSSPrivateKeyEntry privateKey = signingToken.getKeys().get(0);
		if(privateKey.getCertificate().isValidOn(new Date()))
		{
			return true;
		}
		return false;
	}
	
	/*
	 * Metoda koja priprema sve parametre i potpisuje PDF dokument
	 * prvim kljucem iz tokena el. pecata.
	 */
	public static byte[] potpisiDokument(byte[] pdfDocument, Pkcs12SignatureToken signingToken) throws CustomException {
		
		DSSDocument toSignDocument = new InMemoryDocument(pdfDocument);
		// Always signs with the first key. The getters below read the same key, so the printed
		// certificate data matches the signer.
		DSSPrivateKeyEntry privateKey = signingToken.getKeys().get(0);
		
		// Preparing parameters for the PAdES signature
		PAdESSignatureParameters parameters = new PAdESSignatureParameters();
		// We choose the level of the signature (-B, -T, -LT, -LTA).
		parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
		// We set the digest algorithm to use with the signature algorithm. You
		// must use the same parameter when you invoke the method sign on the
		// token.
		parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		// We set the signing certificate
		parameters.setSigningCertificate(privateKey.getCertificate());
		// We set the certificate chain
		parameters.setCertificateChain(privateKey.getCertificateChain());

		CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
	
		PAdESService service = new PAdESService(commonCertificateVerifier);

		// Get the SignedInfo segment that need to be signed.
		ToBeSigned dataToSign = service.getDataToSign(toSignDocument, parameters);

		// This function obtains the signature value for signed information using the
		// private key and specified algorithm
		DigestAlgorithm digestAlgorithm = parameters.getDigestAlgorithm();
		SignatureValue signatureValue = signingToken.sign(dataToSign, digestAlgorithm, privateKey);
	
		// We invoke the PAdES service to sign the document with the signature value obtained in
		// the previous step.
		DSSDocument signedDocument = service.signDocument(toSignDocument, parameters, signatureValue);
		
		ByteArrayOutputStream outputPDFFileStream = new ByteArrayOutputStream();
		try {
			signedDocument.writeTo(outputPDFFileStream);
		} catch (IOException e) {
			CustomException customErrorException = new CustomException("ISVUePecat [IO] error");
			customErrorException.setNextException(e);
			throw customErrorException;
		}
		return outputPDFFileStream.toByteArray();
	}

	/*
	 * Metode za dohvaćanje relevantnih podataka iz 
	 * certifikata prvog kljuca u tokenu.
	 */
	public static String getAlgoritamPotpisa(Pkcs12SignatureToken signingToken)
	{
		// This is the algorithm the issuer used to sign the certificate, not the SHA-256 digest
		// used for the PDF signature.
		return signingToken.getKeys().get(0).getCertificate().getCertificate().getSigAlgName();
	}
	public static String getVlasnikCertifikata(Pkcs12SignatureToken signingToken)
	{
		return signingToken.getKeys().get(0).getCertificate().getSubject().getPrincipal().toString();
	}
	public static String getIzdavateljCertifikata(Pkcs12SignatureToken signingToken)
	{
		return signingToken.getKeys().get(0).getCertificate().getIssuer().getPrincipal().toString();
	}
	public static String getSerijskiBroj(Pkcs12SignatureToken signingToken)
	{
		// Hexadecimal without leading zeros.
		return signingToken.getKeys().get(0).getCertificate().getSerialNumber().toString(16);
	}
	public static String getElPecat(Pkcs12SignatureToken signingToken)
	{
		// Base64 of the certificate's own signature bytes, not of the PDF signature made in
		// potpisiDokument.
		return new String(Base64.getEncoder().encode(signingToken.getKeys().get(0).getCertificate().getSignature()));
	}
}

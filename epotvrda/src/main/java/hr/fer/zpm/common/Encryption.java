/*
 * Encrypts or decrypts whole files with AES under a fixed key, reading the source fully into
 * memory and writing the result to the destination.
 */
package hr.fer.zpm.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enkripcija i dekripcija datoteka (AES) ključem koji čuva ova klasa.
 */
public class Encryption {

	/**
	 * Its length in bytes sets the AES key size.
	 */
	private static final byte[] KLJUC = "zpm-isvu-kljuc-1".getBytes();

	public static void encryptFile(String dest, String src) throws IOException {
		obradi(Cipher.ENCRYPT_MODE, dest, src);
	}

	public static void decryptFile(String dest, String src) throws IOException {
		obradi(Cipher.DECRYPT_MODE, dest, src);
	}

	private static void obradi(int mode, String dest, String src) throws IOException {
		try {
			// PKCS5 padding pads any input length on encryption. On decryption, wrong input causes
			// a padding error.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KLJUC, "AES"));
			// The destination is created or overwritten, and it is written only when the cipher
			// step succeeds.
			Files.write(Path.of(dest), cipher.doFinal(Files.readAllBytes(Path.of(src))));
		} catch (GeneralSecurityException e) {
			// Cipher errors reach callers as IOException, so they need only one catch.
			throw new IOException(e);
		}
	}
}

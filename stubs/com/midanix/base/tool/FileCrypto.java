// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: reversible string encryption (AES, javax.crypto) for stored passwords and database keys.
package com.midanix.base.tool;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.midanix.base.exception.InfrastructureException;

/**
 * Cifrado simétrico de textos.
 * <p>
 * El cifrado es determinista (AES/ECB/PKCS5Padding con una clave fija de la
 * aplicación): el mismo texto da siempre el mismo resultado, lo que permite usarlo
 * como clave de arranque de una base de datos Derby cifrada. {@link #encrypt(String)}
 * devuelve el texto cifrado en hexadecimal (longitud múltiplo de 32);
 * {@link #decrypt(String)} lo invierte. {@link #decrypt2(String)} descifra la misma
 * forma cuando llega codificada en Base64.
 */
public final class FileCrypto {

	private static final String ALGORITMO= "AES/ECB/PKCS5Padding";

	private static final SecretKeySpec CLAVE= crearClave("com.midanix.base.tool.FileCrypto");

	private FileCrypto() {
	}

	private static SecretKeySpec crearClave(String frase) {
		try {
			byte[] hash= MessageDigest.getInstance("SHA-256").digest(frase.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(hash, 0, 16, "AES");
		} catch (GeneralSecurityException e) {
			throw new InfrastructureException(e);
		}
	}

	private static byte[] aplicar(int modo, byte[] datos) {
		try {
			Cipher cipher= Cipher.getInstance(ALGORITMO);
			cipher.init(modo, CLAVE);
			return cipher.doFinal(datos);
		} catch (GeneralSecurityException e) {
			throw new InfrastructureException("Texto cifrado no válido", e);
		}
	}

	/** Cifra un texto; devuelve el resultado en hexadecimal (nulo si el texto es nulo). */
	public static String encrypt(String texto) {
		if (texto == null) {
			return null;
		}
		byte[] cifrado= aplicar(Cipher.ENCRYPT_MODE, texto.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb= new StringBuilder(cifrado.length * 2);
		for (byte b : cifrado) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/** Descifra un texto obtenido con {@link #encrypt(String)}. */
	public static String decrypt(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new InfrastructureException("Texto cifrado no válido");
		}
		byte[] datos= new byte[hex.length() / 2];
		for (int i= 0; i < datos.length; i++) {
			datos[i]= (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(aplicar(Cipher.DECRYPT_MODE, datos), StandardCharsets.UTF_8);
	}

	/** Descifra un texto cifrado con la misma clave y codificado en Base64. */
	public static String decrypt2(String base64) {
		if (base64 == null) {
			return null;
		}
		return new String(aplicar(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
	}
}

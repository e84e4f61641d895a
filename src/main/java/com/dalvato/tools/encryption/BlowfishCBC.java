/*
 * Encrypts and decrypts strings with the one key held by the instance. encryptString draws a fresh
 * IV from a shared SecureRandom, encrypts, prepends the IV and hex-encodes. decryptString reverses
 * these steps and returns null instead of throwing for any input it cannot read.
 */
package com.dalvato.tools.encryption;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode (javax.crypto, PKCS5 padding) on strings.
 * An encrypted string is the lower-case hexadecimal text of an 8-byte random IV followed by the
 * cipher text of the UTF-8 bytes of the clear text. Hexadecimal keeps the value safe in the
 * places it travels: form and query parameters, "key=value" reply lines, database columns and
 * command parameters.
 */
public class BlowfishCBC {

	private static final String ALGORITHM = "Blowfish";
	private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";
	private static final String CHARSET = "UTF-8";
	/** Blowfish block size, which is also the IV size */
	private static final int BLOCK_SIZE = 8;
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private static final SecureRandom sRandom = new SecureRandom();

	private final byte[] _key;

	/**
	 * @param a_Key raw Blowfish key, 1 to 56 bytes
	 */
	public BlowfishCBC(byte[] a_Key) {
		_key = a_Key;
	}

	/**
	 * @return the encrypted text, or null for a null clear text
	 * @throws IllegalArgumentException if the key cannot be used
	 */
	public String encryptString(String a_ClearText) {
		if (a_ClearText == null) {
			return null;
		}
		try {
			byte[] lIv = new byte[BLOCK_SIZE];
			// A new IV per call makes two encryptions of the same text differ.
			sRandom.nextBytes(lIv);
			Cipher lCipher = Cipher.getInstance(TRANSFORMATION);
			lCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_key, ALGORITHM), new IvParameterSpec(lIv));
			byte[] lCipherText = lCipher.doFinal(a_ClearText.getBytes(CHARSET));

			// "abc" is 3 bytes, padded to one 8-byte block; with the 8-byte IV that is 16 bytes,
			// or 32 hex characters. An empty text still gets a full padding block, so it also
			// gives 32.
			byte[] lOut = new byte[BLOCK_SIZE + lCipherText.length];
			System.arraycopy(lIv, 0, lOut, 0, BLOCK_SIZE);
			System.arraycopy(lCipherText, 0, lOut, BLOCK_SIZE, lCipherText.length);
			return toHex(lOut);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Blowfish encryption failed", e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the clear text, or null when a_CipherText is not a value encrypted with this key
	 */
	public String decryptString(String a_CipherText) {
		if (a_CipherText == null) {
			return null;
		}
		// fromHex returns null for odd length or non-hex characters. The check below then needs at
		// least 16 bytes (32 hex characters) in a multiple of 8.
		byte[] lIn = fromHex(a_CipherText);
		// The IV and at least one block of cipher text, in whole blocks
		if (lIn == null || lIn.length < 2 * BLOCK_SIZE || lIn.length % BLOCK_SIZE != 0) {
			return null;
		}
		try {
			Cipher lCipher = Cipher.getInstance(TRANSFORMATION);
			// The IV is read in place from the first 8 bytes, and doFinal decrypts only the bytes
			// after them.
			lCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(_key, ALGORITHM), new IvParameterSpec(lIn, 0, BLOCK_SIZE));
			return new String(lCipher.doFinal(lIn, BLOCK_SIZE, lIn.length - BLOCK_SIZE), CHARSET);
		} catch (Exception e) {
			// Wrong key, bad padding, or a key that cannot be used
			return null;
		}
	}

	private static String toHex(byte[] a_Data) {
		char[] lOut = new char[a_Data.length * 2];
		for (int i = 0; i < a_Data.length; i++) {
			// The mask drops sign extension. Byte 0xA7 is -89; shifted it gives -6, masked 10,
			// digit 'a'. Its low nibble 7 gives "a7".
			lOut[2 * i] = HEX_DIGITS[(a_Data[i] >> 4) & 0x0F];
			lOut[2 * i + 1] = HEX_DIGITS[a_Data[i] & 0x0F];
		}
		return new String(lOut);
	}

	/**
	 * @return the bytes, or null if a_Text is not hexadecimal
	 */
	private static byte[] fromHex(String a_Text) {
		int lLength = a_Text.length();
		if (lLength % 2 != 0) {
			return null;
		}
		byte[] lOut = new byte[lLength / 2];
		for (int i = 0; i < lOut.length; i++) {
			// Character.digit also accepts upper-case letters, so "A7" reads back as 0xA7.
			int lHigh = Character.digit(a_Text.charAt(2 * i), 16);
			int lLow = Character.digit(a_Text.charAt(2 * i + 1), 16);
			if (lHigh < 0 || lLow < 0) {
				return null;
			}
			lOut[i] = (byte) ((lHigh << 4) | lLow);
		}
		return lOut;
	}
}

/*
 * Stateless helpers that pass byte arrays to android.util.Base64; encode and decode use different
 * flags, so output never holds line breaks while wrapped input still decodes.
 */
package com.dalvato.utils;

/**
 * Base64 (RFC 2045 alphabet) on byte arrays, handed on to the platform's android.util.Base64.
 */
public class Base64 {

	/**
	 * @return the Base64 text of a_Data on one line, padded, with no line breaks
	 */
	public static byte[] encodeBase64(byte[] a_Data) {
		return android.util.Base64.encode(a_Data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks and a missing final padding are accepted.
	 *
	 * @throws IllegalArgumentException if a_Data is not Base64
	 */
	public static byte[] decodeBase64(byte[] a_Data) {
		return android.util.Base64.decode(a_Data, android.util.Base64.DEFAULT);
	}
}

/*
 * Wraps BlowfishCBC in two static calls; each builds a new instance from the key's bytes in the
 * platform default charset.
 */
package com.dalvato.tools.encryption;

/**
 * Tool used for encryption
 */
public class BlowFishTool {

	public static String encrypt(String a_ClearText, String a_Key) {

		return new BlowfishCBC(a_Key.getBytes()).encryptString(a_ClearText);

	}

	public static String decrypt(String a_ClearText, String a_Key) {

		return new BlowfishCBC(a_Key.getBytes()).decryptString(a_ClearText);

	}

}

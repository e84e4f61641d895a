/*
 * Hashes the given bytes once in the constructor and keeps the result; getDigest returns that
 * stored array itself, not a copy, so changing it changes what later calls return.
 */
package com.dalvato.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a byte array, computed when the object is built.
 */
public class MD5 {

	private byte[] mDigest;

	/**
	 * @param a_Data data to digest
	 */
	public MD5(byte[] a_Data) {
		try {
			mDigest = MessageDigest.getInstance("MD5").digest(a_Data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD5
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the 16 bytes of the digest
	 */
	public byte[] getDigest() {
		return mDigest;
	}
}

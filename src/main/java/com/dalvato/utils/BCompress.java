/*
 * Compresses a whole byte array into GZIP bytes held in memory, and wraps a stream so that reads
 * from it come out decompressed. Both paths log IOExceptions, but gzip swallows them and still
 * returns whatever was written, while gunzip rethrows them.
 */
package com.dalvato.utils;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.util.PlatformLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BCompress {

	/** Classe's TAG. */
	private static final String TAG = PlatformLib.getSimpleName(BCompress.class
			.getName()) + " - ";

	// GZIP COMPRESSION --------------------------------------------------------

	public static byte[] gzip(byte[] uncompressedData) {

		byte[] compressedData = null;

		// Null input skips all work, and null is returned.
		if (uncompressedData != null) {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStream compressorOutput = null;

			// compression
			try {
				compressorOutput = new GZIPOutputStream(bos, 6);
				compressorOutput.write(uncompressedData);
			} catch (IOException e) {
				Log.e("CLONEPHONE", TAG + "gzip() IOException while processing", e);
			}

			// cleanup
			if (compressorOutput != null) {
				try {
					// Closing finishes the deflate stream and writes the GZIP trailer, so reading
					// bos before this step would give truncated output.
					compressorOutput.close();
				} catch (IOException e) {
					Log.e("CLONEPHONE", TAG + "gzip() IOException while closing", e);
				}
			}

			// If writing failed, this holds whatever partial output reached bos, possibly empty,
			// rather than null.
			compressedData = bos.toByteArray();

			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "gzip() " + uncompressedData.length + " -> "
					+ compressedData.length);
		}

		return compressedData;
	}

	public static InputStream gunzip(InputStream is) throws IOException {
		// If the gzip header can't be read, the failure is logged and passed on to the caller.
		try {
			is = new GZIPInputStream(is);
		} catch (IOException e) {
			Log.e("CLONEPHONE", TAG + "gunzip() IOException while uncompressing", e);
			throw e;
		}
		return is;
	}
}

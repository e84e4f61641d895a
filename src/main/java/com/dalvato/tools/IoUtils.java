package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

	private static final String TAG = IoUtils.class.getSimpleName() + " - ";

	/**
	 * Copy an InputStream in an OutputStream.
	 * @return the number of copied bytes.
	 */
	public static long copy(InputStream a_In, OutputStream a_Out) throws IOException {
        long res = 0;
        // 1500-byte chunks, flushed one by one so the output sees data as it arrives. Neither
        // stream is closed here. Empty input returns 0.
        byte[] buffer = new byte[1500];
        int read = 0;
        while ((read = a_In.read(buffer)) != -1) {
        	a_Out.write(buffer, 0, read);
        	a_Out.flush();
            res += read;
            if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "copied " + res + " bytes");
        }
        return res;
    }
	
	/**
	 * Convert an InputStream into a byte array - be careful with this method because it
	 * loads the full stream in memory.
	 */
	public static byte[] inputStreamToByteArray(InputStream a_In) throws IOException {
        // 1500 is only the starting capacity; the buffer grows until the whole stream is in
        // memory.
        ByteArrayOutputStream res = new ByteArrayOutputStream(1500);
    	copy(a_In, res);
        return res.toByteArray();
    }
}

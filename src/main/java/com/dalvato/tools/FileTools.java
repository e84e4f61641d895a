package com.dalvato.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTools {


	private static final String TAG = "FileTools - ";

	/**
	 * Check if a file exists or not.
	 * 
	 * @param a_FilePath The file path.
	 * @return True if yes, else false.
	 */
	public static boolean isFileExist(String a_FilePath) {

		if (AppConfig.DEBUG) Log.d("CLONEPHONE", "isFileExist a_FilePath = " + a_FilePath);

		boolean result = false;

		// A null path throws NullPointerException from the File constructor.
		File oFile = new File(a_FilePath);
        
		// We just check the file exists.
		if (oFile != null) {
			result = oFile.exists();
		}

		return result;
	}

	/**
	 * Write "a_Text" to the log file named "a_FileName".
	 * 
	 * @param a_FileName The log file path.
	 * @param a_Text The text to write in the log file.
	 */
	public static void Log(String a_FileName, StringBuffer a_Text) {

		if (TextUtils.isEmpty(a_FileName) || a_Text == null) {
            Log.e("CLONEPHONE_SRV", TAG + "LOG - Error in parameters: FileName or Text null");
            return;
        }

		try {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE_SRV", TAG + "LOG - Try to open file: " + a_FileName);

			// Append mode: text goes to the end and the file is created if absent. A missing
			// parent directory gives FileNotFoundException, which is only logged, so the caller
			// gets no signal.
			FileOutputStream fos = new FileOutputStream(a_FileName, true);

			// The bytes use the platform default charset, UTF-8 on Android.
			if (fos != null) {
                // Write the text.
				fos.write(a_Text.toString().getBytes());
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("CLONEPHONE_SRV", TAG + "LOG - FileNotFoundException when writing text.");
			Log.e("CLONEPHONE_SRV", e.getMessage());
		} catch (IOException e) {
			Log.e("CLONEPHONE_SRV", TAG + "LOG - IOException when writing text.");
			Log.e("CLONEPHONE_SRV", e.getMessage());
		}
	}

	/**
	 * Copy every database file of the application to the "databases" folder of its external
	 * files directory.
	 * 
	 * @param a_Context The context.
	 */
	public static void copyDatabasesToSdCard(Context a_Context) {
		File oSrcDir = a_Context.getDatabasePath("x").getParentFile();
		File oExtDir = a_Context.getExternalFilesDir(null);
		File[] oFiles = (oSrcDir == null) ? null : oSrcDir.listFiles();

		if (oExtDir == null || oFiles == null) {
			Log.e("CLONEPHONE_SRV", TAG + "copyDatabasesToSdCard - no storage or no database");
			return;
		}

		File oDestDir = new File(oExtDir, "databases");
		oDestDir.mkdirs();
		for (int i = 0; i < oFiles.length; i++) {
			if (oFiles[i].isFile()) {
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					in = new FileInputStream(oFiles[i]);
					out = new FileOutputStream(new File(oDestDir, oFiles[i].getName()));
					IoUtils.copy(in, out);
				} catch (IOException e) {
					Log.e("CLONEPHONE_SRV", TAG + "copyDatabasesToSdCard - " + oFiles[i].getName(), e);
				} finally {
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException e) {
						// nothing more to do on close failure
					}
				}
			}
		}
	}
}

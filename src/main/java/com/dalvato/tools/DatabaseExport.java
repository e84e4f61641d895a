/*
 * Dumps every row and column of a content URI into a semicolon-separated text file and returns
 * that file. exportData picks the target directory and runs an unfiltered query. It writes a
 * header line of column names, then one line per row through writeLine, and closes the cursor and
 * the writer on every exit.
 */
package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Debug helper: writes the rows of a content URI to a text file of the application's external
 * files directory (or of its files directory when there is no external storage), one line a row,
 * values separated by ';'.
 */
public class DatabaseExport {

	private static final String TAG = "DatabaseExport - ";

	private final Context mContext;
	private final Uri mUri;
	private final String mFileName;

	/**
	 * @param a_Context the context
	 * @param a_Uri the content URI to export
	 * @param a_FileName the name of the file to write
	 */
	public DatabaseExport(Context a_Context, Uri a_Uri, String a_FileName) {
		mContext = a_Context;
		mUri = a_Uri;
		mFileName = a_FileName;
	}

	/**
	 * Writes the rows, the first line holding the column names.
	 *
	 * @return the file written, null on failure
	 */
	public File exportData() {
		File dir = mContext.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, so the private
		// files directory is the fallback.
		if (dir == null) {
			dir = mContext.getFilesDir();
		}
		File file = new File(dir, mFileName);

		// Null projection, selection and sort order select all columns of all rows, in the
		// provider's default order.
		Cursor cursor = mContext.getContentResolver().query(mUri, null, null, null, null);
		if (cursor == null) {
			Log.e("CLONEPHONE", TAG + "exportData, no cursor for " + mUri);
			return null;
		}

		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			String[] columns = cursor.getColumnNames();
			writeLine(writer, columns);
			// One array is reused for every row; each slot is overwritten before writeLine reads
			// it.
			String[] values = new String[columns.length];
			while (cursor.moveToNext()) {
				for (int i = 0; i < columns.length; i++) {
					// Blob columns are written as the literal placeholder instead of their
					// content.
					values[i] = (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) ? "<blob>" : cursor.getString(i);
				}
				writeLine(writer, values);
			}
			return file;
		} catch (IOException e) {
			Log.e("CLONEPHONE", TAG + "exportData", e);
			return null;
		} finally {
			// Runs on success and failure alike, so the cursor is released even when the file
			// could not be opened.
			cursor.close();
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// nothing more to do on close failure
				}
			}
		}
	}

	private void writeLine(Writer a_Writer, String[] a_Values) throws IOException {
		for (int i = 0; i < a_Values.length; i++) {
			if (i > 0) {
				a_Writer.write(';');
			}
			// Null values become empty fields, so a row (1, null) under columns _id;name is
			// written as "1;".
			a_Writer.write(a_Values[i] == null ? "" : a_Values[i]);
		}
		a_Writer.write('\n');
	}
}

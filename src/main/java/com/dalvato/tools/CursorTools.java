/*
 * Helpers for reading Android cursors. checkCursor validates a cursor and leaves it on its first
 * row. The getFirst…AndClose methods read one column of the first row and always close the cursor,
 * even on an early return, because the close sits in a finally block. getLong and getInt read the
 * current row, substitute a default for SQL NULL, and leave the cursor open and unmoved.
 */
package com.dalvato.tools;

import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class CursorTools {

	private final static String TAG = "CursorTools - ";

	/**
	 * Checks the cursor and moves it to its first row
	 * @param a_Cursor
	 * @return true if the cursor is ok, else closes the cursor if needed
	 * and returns false
	 */
	public static boolean checkCursor(Cursor a_Cursor) {
		// Returns true only for an open cursor positioned on its first row; on false a non-null
		// cursor has been closed and must not be reused, while a null one just returns false.
		boolean oResult = false;
		if(a_Cursor == null) {
			if(AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "invalid cursor: " );		   
		} else if(a_Cursor.getCount() > 0) {
			if (!a_Cursor.moveToFirst()) {
				if(AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "invalid cursor: " );
				a_Cursor.close();
			} else {
		   	    oResult = true;
			}
		} else {
			if(AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "invalid uri: "  );
			// A cursor with zero rows is closed and reported as invalid.
			a_Cursor.close();
		}
		return oResult;
	}
	
	public static int getFirstIntAndClose(Cursor a_Cursor, int a_iColumnIndex) {
		
		// Returns -1 for a null cursor, no rows or a NULL cell, so a stored -1 cannot be told
		// apart from these cases.
		int oResult = -1;
	    if(a_Cursor == null) {
		    if(AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "invalid cursor: " );		   
	    } else {
	    	try {
	    		if(a_Cursor.moveToFirst()) {
	   		      if (a_Cursor.isNull(a_iColumnIndex)) {
	   			      // Returning inside the try still runs the finally, so the cursor is closed.
	   			      return  oResult;
		          }
	              oResult = a_Cursor.getInt(a_iColumnIndex);
	    		}
			}finally {
				a_Cursor.close();
			}
	    }
		return oResult;
	}
	
	/**
	 * Unlike the int version, this one has no null check and expects a non-null cursor; it returns
	 * -1 for no rows or a NULL cell.
	 */
	public static long getFirstLongAndClose(Cursor a_Cursor, int a_iColumnIndex) {
		
		long oResult = -1;
		try {
			if(a_Cursor.moveToFirst()) {
			  if (a_Cursor.isNull(a_iColumnIndex)) {
				  return  oResult;
			  }
		      oResult = a_Cursor.getLong(a_iColumnIndex);
			}
		}finally {
		   a_Cursor.close();
		}
		return oResult;
	}
	
	public static byte[] getFirstBlobAndClose(Cursor a_Cursor, int a_iColumnIndex) {
		
		// Returns null for no rows or a NULL cell; the string version below follows the same rule.
		byte[] oResult = null;
		try {
		  if(a_Cursor.moveToFirst()) {
			if (a_Cursor.isNull(a_iColumnIndex)) {
				return  oResult;
			}
		    oResult = a_Cursor.getBlob(a_iColumnIndex);
		  }
		}finally {
		  a_Cursor.close();
		}
		return oResult;
	}
	
	public static String getFirstStringAndClose(Cursor a_Cursor, int a_iColumnIndex) {
		
		String oResult = null;
		try {
			if(a_Cursor.moveToFirst()) {
				if (a_Cursor.isNull(a_iColumnIndex)) {
					return  oResult;
				}
				oResult = a_Cursor.getString(a_iColumnIndex);
			}
		}finally {
		   a_Cursor.close();
		}
		return oResult;
	}
	
    /**
     * Reads the cursor's current row, so the caller must already have positioned it.
     */
    public static long getLong(Cursor a_Cursor, int a_iColumnIndex, long iDefaultValue) {
    	
		long oResult = iDefaultValue;
	    if (false == a_Cursor.isNull(a_iColumnIndex)) {
	    	oResult = a_Cursor.getLong(a_iColumnIndex);
	    }
	    return  oResult;
	}
    
    public static int getInt(Cursor a_Cursor, int a_iColumnIndex, int iDefaultValue) {
    	
		int oResult = iDefaultValue;
	    if (false == a_Cursor.isNull(a_iColumnIndex)) {
	    	oResult = a_Cursor.getInt(a_iColumnIndex);
	    }
	    return  oResult;
	}

}

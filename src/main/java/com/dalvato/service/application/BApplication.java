package com.dalvato.service.application;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Static class for application management
 *
 */
public class BApplication {

	private static final String TAG = "BApplication - ";

    /**
     * Array constant for getting applications
     */
	public static final String [] APPLICATION_PROJECTION_COUNT = new String [] {
        "_id"
    };
	
	/**
	 * Get the number of invalidated (to be installed) application
	 * @param a_Context the context
	 * @return the number of invalidated applications
	 */
    public static int getInstallableAppCount( Context a_Context )
    {
        int icount = 0;
        // A null context yields 0 without querying.
        if (a_Context != null)
        {
            // Status 2 is the value deleteApplication writes, so this counts rows marked that way.
            // Only the row count is used, hence the _id-only projection.
            Cursor  oCursor = a_Context.getContentResolver().query(Application.CONTENT_URI, APPLICATION_PROJECTION_COUNT, "_status=2", null, null);
            // A null cursor counts as zero. The cursor is closed once its count is read.
            if ( oCursor != null )
            {
                icount = oCursor.getCount();
                oCursor.close();
            }
        }
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "getInstallableAppCount = " + icount);
        return icount;
    }
	
	/**
	 * Get the number of application
	 * @param a_Context the context
	 * @return the number of applications
	 */
    public static int getApplicationCount( Context a_Context )
    {
        int icount = 0;
        if (a_Context != null)
        {
            Cursor  oCursor = a_Context.getContentResolver().query(Application.CONTENT_URI, APPLICATION_PROJECTION_COUNT, null, null, null);
            if ( oCursor != null )
            {
                icount = oCursor.getCount();
                oCursor.close();
            }
        }
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "getApplicationCount = " + icount);
        return icount;
    }

    /**
     * Remove reference to an application
     * @param a_Context the context
     * @param a_Id the application id
     * @return the number of deleted applications
     */
    public static int removeReference(Context a_Context, long a_Id)
    {
        if ( AppConfig.DEBUG ) Log.d("CLONEPHONE_SRV", TAG + "removeReference : a_Id = " + a_Id );
        // Unlike the count methods, the context is used here without a null check. For a unique
        // _id the result is 0 or 1.
        return a_Context.getContentResolver().delete(ContentUris.withAppendedId(Application.CONTENT_URI, a_Id), null, null);
    }

    /**
     * Remove applications from database which are identified by the provided ids.  
     *
     * @param a_Context the context
     * @param a_Ids
     *            of the applications to remove
     * @return <code>int</code> the number of deleted applications
     */
    protected static int removeReferences(Context a_Context, long[] a_Ids) {

		if ( AppConfig.DEBUG ) Log.d("CLONEPHONE_SRV", TAG + "deleteApplications ");

		int deletedAppCount = 0;
        StringBuilder where = new StringBuilder();

        // Build the "WHERE" clause to match the applications with given IDs
        for (long id : a_Ids) {

            // For ids {3, 8} this builds "_id=3 OR _id=8". The ids are longs, so the clause holds
            // only digits and operators.
            if (where.length() > 0) {
            	where.append(" OR ");
            }
            where.append("_id");
            where.append("=");
            where.append(id);
        }
        
        // Deletion only if the WHERE clause has been built
        if (where.length() > 0) {
            // An empty id array builds no clause and deletes nothing. Passing an empty where
            // instead would delete every row.
            deletedAppCount = a_Context.getContentResolver().delete(Application.CONTENT_URI, where.toString(), null);
        }

        return deletedAppCount;
    }

    /**
     * Check if an application name exists in database  
     * @param a_Context the context
     * @param a_ApplicationPackName the application pack name
     * @return true if the application exists in database
     */
    public static boolean isApplicationExist(Context a_Context, String a_ApplicationPackName)
    {
        boolean bExist = false;
        if ( AppConfig.DEBUG ) Log.d("CLONEPHONE_SRV", TAG + "isApplicationExist");
        Cursor  cur = a_Context.getContentResolver().query(
        		Application.CONTENT_URI, 
                APPLICATION_PROJECTION_COUNT, 
                "_packagename=?", 
                new String[] {
                    a_ApplicationPackName
                }, 
                null );
        if ( cur != null )
        {
            // Any number of rows with this package name counts as existing.
            if ( cur.getCount() > 0 )
            {
                bExist = true;
            }
            else
            {
                bExist = false;
            }
            cur.close();
        }

        return bExist;
    }
    
    /**
     * Create an application in database 
     * @param a_Context the context
     * @param a_ApplicationPackName the application pack name
     * @param a_ApplicationName the application name
     * @param a_ApplicationIcon the application icon
     * @param a_Version the application version
     * @param a_InstallationDate the installation date
     * @param a_Status the status (@see Application)
     * @return URI to the new application 
     */
    public static Uri newApplication(Context a_Context, String a_ApplicationPackName, String a_ApplicationName, byte[] a_ApplicationIcon, int a_Version, long a_InstallationDate, int a_Status)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "newApplication");
        
        // The argument is only an initial capacity. Seven keys are put.
        ContentValues cv = new ContentValues(6);

        cv.put("_packagename", a_ApplicationPackName);
        cv.put("_name", a_ApplicationName);
        cv.put("_status", a_Status);
        
        // Set icon value
        if (a_ApplicationIcon == null)
        {
            // Writes an explicit NULL icon so the column is always present in the insert.
            cv.putNull("_icon");
        }
        else
        {
            cv.put("_icon", a_ApplicationIcon);
        }
        
        cv.put("_version", a_Version);
        cv.put("_installdate", a_InstallationDate);

        // Because _packagename is in the values, the provider derives _favorite from it before
        // inserting.
        return a_Context.getContentResolver().insert(Application.CONTENT_URI, cv);
	}

	/**
	 * Update an application in database 
     * @param a_Context the context
     * @param a_ApplicationPackName the application pack name
     * @param a_ApplicationName the application name
     * @param a_ApplicationIcon the application icon
     * @param a_Version the application version
     * @param a_Status the status (@see Application)
     * @param a_UpdateModificationDate true to change the modification date
	 * @return number of items updated
	 */    
    public static int updateApplication(Context a_Context, String a_ApplicationPackName, String a_ApplicationName, byte[] a_ApplicationIcon, int a_Version, int a_Status, boolean a_UpdateModificationDate)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "updateApplication : appId = " + a_ApplicationPackName );

        ContentValues cv = new ContentValues(4);
        cv.put("_name", a_ApplicationName);
        cv.put("_status", a_Status);
        
        // Do not reset the installing value if we want to check if application correctly installed
        if (a_Status == 1)
        {
            cv.put("_installing", 0);
        }
        
        // _icon is put even when null, so an update without an icon clears the stored one.
        cv.put("_icon", a_ApplicationIcon);
        cv.put("_version", a_Version);

        // Every row with this package name is updated, and 0 is returned if none exists.
        // _packagename is not among the values, so the provider leaves _favorite unchanged.
        return a_Context.getContentResolver().update(
        		ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
                cv, 
                "_packagename=?", 
                new String[] {
                    a_ApplicationPackName
                });
   }

    /**
     * Delete (set the status to invalidated) an application in database
     * @param a_Context the context
     * @param a_ApplicationPackName the application pack name
     * @param a_UpdateModificationDate true to change the modification date
     * @return the updated items number
     */
	public static int deleteApplication(Context a_Context, String a_ApplicationPackName, boolean a_UpdateModificationDate)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "deleteApplication : appId = " + a_ApplicationPackName );

        ContentValues cv = new ContentValues(1);
        // The row is kept and only set to status 2, which getInstallableAppCount counts.
        // removeReference and removeReferences are the ones that delete rows.
        cv.put("_status", 2);

        return a_Context.getContentResolver().update(
        		ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
                cv, 
                "_packagename=?", 
                new String[] {
                    a_ApplicationPackName
                }); 
    }

	/**
	 * Update the application status
     * @param a_Context the context
     * @param a_ApplicationPackName the application pack name
     * @param a_Status the new status, see Application for status values
     * @param a_UpdateModificationDate true to change the modification date
     * @return the updated items number
	 */
    public static int updateApplicationStatus(Context a_Context, String a_ApplicationPackName, int a_Status, boolean a_UpdateModificationDate)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "updateApplicationStatus : appId = " + a_ApplicationPackName );

        ContentValues cv = new ContentValues(1);
        cv.put("_status", a_Status);
        // Do not reset the installing value if we want to check if application correctly installed
        if (a_Status == 1)
        {
            // Any status other than 1 leaves _installing as stored.
            cv.put("_installing", 0);
        }
        return a_Context.getContentResolver().update(
        		ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
                cv, 
                "_packagename=?", 
                new String[] {
                    a_ApplicationPackName
                }); 
    }

    /**
     * Update an application to set the internal status (installing value) to INSTALLING
     * @param a_Context the context
     * @param a_ApplicationPackName the application pack name
     * @return the updated items number
     */
    public static int setApplicationInstalling(Context a_Context, String a_ApplicationPackName)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "setApplicationInstalling : appId = " + a_ApplicationPackName );

        ContentValues cv = new ContentValues(1);
        cv.put("_installing", 1);

        // Only _installing changes, so the provider leaves _status and _favorite as they are.
        return a_Context.getContentResolver().update(
        		ApplicationProvider.appendModified(Application.CONTENT_URI, false),
                cv, 
                "_packagename=?", 
                new String[] {
                    a_ApplicationPackName
                }); 
    }
    
    /**
     * Reset the internal status (installing value) of all applications
     * @param a_Context the context
     * @return the number of updated items
     */
    public static int resetApplicationInternalStatus(Context a_Context)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "resetApplicationInternalStatus");

        ContentValues cv = new ContentValues(1);
        cv.put("_installing", 0);

        // A null where clause applies to every row in the table.
        return a_Context.getContentResolver().update(
        		ApplicationProvider.appendModified(Application.CONTENT_URI, false),
                cv, 
                null, 
                null); 
    }

}

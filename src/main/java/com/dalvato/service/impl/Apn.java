/*
 * Represents one row of the telephony carriers provider and moves it between Java fields and that
 * provider. load and loadCurrent query a row through APN_PROJECTION and copy it into the public
 * fields with fillData, whose column indexes follow that array's order. save writes the fields
 * back: it inserts when mId is not positive and otherwise updates the row by id. The preferred APN
 * is read through the preferapn URI, and setSelectedApn changes it by writing a row id under
 * apn_id. Provider calls need mContext; without it load, loadCurrent and save return false.
 */
package com.dalvato.service.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * APN entry of the telephony carriers provider.
 */
public class Apn implements BaseColumns {
    private static final String TAG = "Apn - ";
    /**
     * Base URI for all rows; a single row is addressed by appending its id, so id 5 becomes
     * carriers/5.
     */
    private static Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
    private static final String PREFERRED_APN_URI = "content://telephony/carriers/preferapn";
    /**
     * Querying this URI returns the preferred row's _id, and updating it with apn_id changes which
     * row is preferred.
     */
    private static final Uri PREFERAPN_URI = Uri.parse(PREFERRED_APN_URI);

    // Column names of APN table
    private static final String APN_NAME = "name";
    private static final String APN_NUMERIC = "numeric";
    private static final String APN_MCC = "mcc";
    private static final String APN_MNC = "mnc";
    private static final String APN_APN = "apn";
    private static final String APN_USER = "user";
    private static final String APN_SERVER = "server";
    private static final String APN_PASSWORD = "password";
    private static final String APN_PROXY = "proxy";
    private static final String APN_PORT = "port";
    private static final String APN_MMSPROXY = "mmsproxy";
    private static final String APN_MMSPORT = "mmsport";
    private static final String APN_MMSC = "mmsc";
    private static final String APN_TYPE = "type";
    private static final String APN_CURRENT = "current";

    /**
     * fillData reads these columns by position, so this order is a contract with it; inserting a
     * column here shifts every later index there.
     */
    private static final String[] APN_PROJECTION = {
        BaseColumns._ID,// 0
        APN_NAME,       // 1
        APN_NUMERIC,    // 2
        APN_MCC,        // 3
        APN_MNC,        // 4
        APN_APN,        // 5
        APN_USER,       // 6
        APN_SERVER,     // 7
        APN_PASSWORD,   // 8
        APN_PROXY,      // 9
        APN_PORT,       // 10
        APN_MMSPROXY,   // 11
        APN_MMSPORT,    // 12
        APN_MMSC,       // 13
        APN_TYPE,       // 14
        APN_CURRENT,    // 15
    };

    /**
     * -1 means the row is not stored yet; save treats any value of 0 or below as new and inserts.
     */
    public long mId = -1;
    public String mName;
    public String mNumeric;
    public String mMcc;
    public String mMnc;
    public String mApn;
    public String mUser;
    public String mServer;
    public String mPassword;
    public String mProxy;
    public String mPort;
    public String mMmsproxy;
    public String mMmsport;
    public String mMmsc;
    public String mType;
    /**
     * Mirrors the provider's current column, where only 1 counts as true. loadCurrent also sets it
     * after a successful read.
     */
    public boolean mbCurrent;

    /**
     * Every provider call goes through this context. The no-argument constructor leaves it null,
     * and then load, loadCurrent and save return false.
     */
    public Context mContext;

    // Constructor
    public Apn() {
    }

    public Apn( Context a_Context ) {
        mContext = a_Context;
    }

    /**
     * Whether this APN is the current one
     */
    public boolean isCurrent() {
        return mbCurrent;
    }

    /**
     * Returns the _id of the first row from the preferred-APN query, or -1 when the cursor is null
     * or empty. loadCurrent treats -1 as meaning no preferred APN.
     */
    private long getSelectedApnKey() {
        long key = -1;

        ContentResolver a_ContentResolver =
                mContext.getContentResolver();

        Cursor cr = a_ContentResolver.query( PREFERAPN_URI, new String[] { "_id" }, null, null, null );

        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                key = cr.getLong(0);
            }

            cr.close();
        }

        return key;
    }

    /**
     * Select as preferred APN the current entry matching this APN name (and proxy, if set)
     *
     * @return true if the preferred APN was updated
     */
    public boolean setSelectedApn() {
        boolean result = false;

        String where;

        String wstr[];

        // A null proxy drops the proxy condition, so rows with any proxy match, while a non-null
        // proxy, even an empty one, must match exactly. Only rows flagged current=1 are
        // candidates.
        if ( mProxy == null ) {
            where = "apn=?"
                    + " AND current=1";

            wstr = new String[] {
                   mApn,
            };
        }
        else {
            where = "apn=?"
                    + " AND proxy=?"
                    + " AND current=1";

            wstr = new String[] {
                   mApn,
                   mProxy,
            };
        }

        Cursor oCursor = null;

        oCursor = mContext.getContentResolver().query(
                CONTENT_URI,
                new String[] { "_id" },
                where,
                wstr,
                null);

        if ( oCursor != null ) {
            if ( oCursor.moveToFirst() == true ) {
                // When several rows share the apn and proxy, only the first is used. With no match
                // the preference stays unchanged and false is returned.
                result = this.setSelectedApn( oCursor.getLong( 0 ) );
            }

            oCursor.close();
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setSelectedApn - APN = " + mApn + " - proxy = " + mProxy + " - result = " + result);
        }

        return result;
    }


    /**
     * Stores the given id as the preferred APN and reports success only when the provider says
     * exactly one row was updated. The id is not checked against the carriers table here.
     */
    public boolean setSelectedApn( long a_Key ) {
        ContentValues values = new ContentValues(1);
        values.put("apn_id", a_Key);

        ContentResolver resolver =
                mContext.getContentResolver();

        int rawId = resolver.update(PREFERAPN_URI, values, null, null);

        return rawId == 1;
    }


    /**
     * Load value of current APN
     */
    public boolean loadCurrent() {
        boolean bRet = false;

        if ( AppConfig.DEBUG ) {
            Log.d( "CLONEPHONE_SRV",
                   TAG + "loadCurrent" );
        }

        if ( mContext == null ) {
            if ( AppConfig.DEBUG ) {
                Log.e( "CLONEPHONE_SRV",
                       TAG + "loadCurrent invalid context" );
            }
        } else {
            // The preferred id picks the row, and the current=1 filter also rejects a preferred
            // row that is not marked current, which makes the method return false.
            long iDef = this.getSelectedApnKey();

            if ( iDef == -1 ) {
                if ( AppConfig.DEBUG ) {
                    Log.e( "CLONEPHONE_SRV",
                           TAG + "loadCurrent invalid default apn" );
                }
            } else {
                Cursor oCursor = mContext.getContentResolver().query(
                    Uri.withAppendedPath(
                        CONTENT_URI,
                        Long.toString( iDef )
                    ),
                    APN_PROJECTION,
                    APN_CURRENT + "=1",
                    null,
                    null
                );

                if ( oCursor != null ) {
                    try {
                        if ( oCursor.moveToFirst() == true ) {
                            fillData( oCursor );
                            // bRet becomes true only here, after a row was found and copied; if no
                            // row matches, the fields keep their earlier values.
                            mbCurrent = true;
                            bRet = true;
                        }
                    } finally {
                        oCursor.close();
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * load APN from id
     */
    public boolean load() {
        boolean bRet = false;

        if ( AppConfig.DEBUG ) {
            Log.d( "CLONEPHONE_SRV",
                   TAG + "loadCurrent" );
        }

        if ( mContext == null ) {
            if ( AppConfig.DEBUG ) {
                Log.e( "CLONEPHONE_SRV",
                       TAG + "loadCurrent invalid context" );
            }
        } else {
                // Queries by mId, so mId must be set first. Unlike loadCurrent, no current filter
                // is applied.
                Cursor oCursor = mContext.getContentResolver().query(
                    Uri.withAppendedPath(
                        CONTENT_URI,
                        Long.toString( mId )
                    ),
                    APN_PROJECTION,
                    null,
                    null,
                    null
                );

                if ( oCursor != null ) {
                    try {
                        if ( oCursor.moveToFirst() == true ) {
                            fillData( oCursor );
                            bRet = true;
                        }
                    } finally {
                        oCursor.close();
                    }
                }
        }

        return bRet;
    }

    /**
     * Save [add or update] the APN using a content provider
     *
     * @return true on success
     */
    public boolean save( ) {
        boolean bRet = false;

        if ( AppConfig.DEBUG ) {
            Log.d( "CLONEPHONE_SRV", TAG + "save" );
        }

        if ( mContext == null ) {
            if ( AppConfig.DEBUG ) {
                Log.e( "CLONEPHONE_SRV", TAG + "loadCurrent invalid context" );
            }
        }
        else {
            // Every field is written, nulls included, so an update overwrites all listed columns
            // with this object's values, not just the changed ones.
            ContentValues oContentValues = new ContentValues(14);

            oContentValues.put( APN_NAME, mName );
            oContentValues.put( APN_NUMERIC, mNumeric );
            oContentValues.put( APN_MCC, mMcc );
            oContentValues.put( APN_MNC, mMnc );
            oContentValues.put( APN_APN, mApn );
            oContentValues.put( APN_USER, mUser );
            oContentValues.put( APN_SERVER, mServer );
            oContentValues.put( APN_PASSWORD, mPassword );
            oContentValues.put( APN_PROXY, mProxy );
            oContentValues.put( APN_PORT, mPort );
            oContentValues.put( APN_MMSPROXY, mMmsproxy );
            oContentValues.put( APN_MMSPORT, mMmsport );
            oContentValues.put( APN_MMSC, mMmsc );
            oContentValues.put( APN_TYPE, mType );
            // The flag goes in through ContentValues' Boolean overload; fillData reads it back as
            // an int and treats only 1 as true.
            oContentValues.put( APN_CURRENT, mbCurrent );


            if ( mId <= 0 ) {
                //Add...
                Uri oUri =
                    mContext.getContentResolver().insert(
                        CONTENT_URI, oContentValues );

                if ( oUri != null ) {
                    // The new id is the last path segment of the returned URI, so carriers/42
                    // gives 42. A later save then updates that row instead of inserting again.
                    mId =
                        Long.parseLong( oUri.getLastPathSegment() );

                    bRet = true;
                } else {
                    if ( AppConfig.DEBUG ) {
                        Log.e( "CLONEPHONE_SRV",
                               TAG + "loadCurrent failed to update apn id " + mId + "name " + mName );
                    }
                }
            } else {
                //Update
                if ( mContext.getContentResolver().update(
                    Uri.withAppendedPath(
                        CONTENT_URI,
                        Long.toString( mId )
                    ),
                    oContentValues,
                    null,
                    null
                ) > 0 ) {
                    // Success means at least one row changed; an id with no matching row yields 0
                    // and false.
                    bRet = true;
                } else {
                    if ( AppConfig.DEBUG ) {
                        Log.e( "CLONEPHONE_SRV",
                               TAG + "loadCurrent failed to update apn id " + mId + "name " + mName );
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Copies the cursor's current row into the fields by position. The cursor must already be
     * positioned and built with APN_PROJECTION.
     */
    private void fillData( Cursor a_Cursor ) {
        /*!
        *   fill the data of the source cursor
        */

        if ( AppConfig.DEBUG ) {
            Log.d( "CLONEPHONE_SRV",
                   TAG + "fillData" );
        }

        mId = a_Cursor.getInt( 0 );
        mName = a_Cursor.getString( 1 );
        mNumeric = a_Cursor.getString( 2 );
        mMcc = a_Cursor.getString( 3 );
        mMnc = a_Cursor.getString( 4 );
        mApn = a_Cursor.getString( 5 );
        mUser = a_Cursor.getString( 6 );
        mServer = a_Cursor.getString( 7 );
        mPassword = a_Cursor.getString( 8 );
        mProxy = a_Cursor.getString( 9 );
        mPort = a_Cursor.getString( 10 );
        mMmsproxy = a_Cursor.getString( 11 );
        mMmsport = a_Cursor.getString( 12 );
        mMmsc = a_Cursor.getString( 13 );
        mType = a_Cursor.getString( 14 );
        // Any stored value other than 1 clears mbCurrent.
        if ( a_Cursor.getInt( 15 ) == 1 ) {
            mbCurrent = true;
        } else {
            mbCurrent = false;
        }
    }

}

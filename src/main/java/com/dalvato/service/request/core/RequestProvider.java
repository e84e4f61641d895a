/*
 * Keeps requests in an in-memory list behind a content provider and hands each inserted one to a
 * RequestManager for execution. insert turns ContentValues into a TRequestData, appends it under
 * mLock, rebuilds its parcelled Bundle and calls addRequest, removing the entry again if that call
 * returns false. query, update and delete each address one entry through a URI ending in its
 * OperationId. RequestDataCursor shows that entry as a one-row cursor whose columns follow
 * RequestTables.RequestData. A status change is announced to observers of the item URI, and
 * setRequestManager must run before insert for any request to reach a manager.
 */
package com.dalvato.service.request.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class implements an interface class to interract with the request class.
 */

public class RequestProvider extends ContentProvider
{
    /**
     * The request provider id string.
     */
    public static final String      PROVIDER_ID = "request";
    /**
     * The request provider authortities.
     */
    public static final String      PROVIDER_AUTHORITIES = "uk.co.ee.clonephone.request.provider";
    /**
     * The request provider version.
     */
    public static final int         PROVIDER_VERSION = 1;
    /** URL for accessing request table. */
    public static final int         REQUEST_DATA = 1;
    /** URL for accessing request given by ID. */
    public static final int         REQUEST_DATA_ID = 2;
    /**
     * URL matcher.
     */
    public static UriMatcher        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Prefix joined to most log messages written under the shared log tag.
     */
    private static final String     TAG = "RequestProvider - ";

    // Array to store result list.
    private ArrayList               mRequestData = new ArrayList();

    // Lock to synchronized data from thread.
    private Object                  mLock = new Object();

    // The request manager that executes the inserted requests.
    private static RequestManager   mRequestManager;

	//=========================================================================
    // Internal classes
    //=========================================================================

    public class RequestDataCursor extends AbstractCursor
    {
        /**
         * The single row this cursor shows; null gives an empty cursor of count 0, which is what
         * query returns when no request has the asked id. Getters read this object's fields on
         * each call, so a later update to the stored entry is visible through a cursor already
         * handed out.
         */
        private TRequestData mRequestData;

        public RequestDataCursor(TRequestData a_RequestData)
        {
            mRequestData = a_RequestData;
        }

        public int getCount()
        {
            if (mRequestData != null)
            {
                // One row when an entry is held, so AbstractCursor only lets the cursor stand on
                // position 0.
                return 1;
            }
            else
            {
                return 0;
            }
        }

        public String[] getColumnNames()
        {
            // Column order is RequestData.PROJECTION, so each *_COLUMN_INDEX constant is the
            // position of its name in this array.
            return RequestTables.RequestData.PROJECTION;
        }

        /*
         * @see android.database.AbstractCursor#getType(int)
         */
        public int getType(int column)
        {
            // The type chosen here decides which typed getter fillWindow calls for the cell, so
            // this switch and the getters must agree column by column.
            switch (column)
            {
                case RequestTables.RequestData.OPERATION_ID_COLUMN_INDEX:
                case RequestTables.RequestData.REQUEST_TYPE_COLUMN_INDEX:
                case RequestTables.RequestData.REQUEST_MODE_COLUMN_INDEX:
                case RequestTables.RequestData.INTEGER_PARAM1_COLUMN_INDEX:
                case RequestTables.RequestData.INTEGER_PARAM2_COLUMN_INDEX:
                case RequestTables.RequestData.INTEGER_PARAM3_COLUMN_INDEX:
                case RequestTables.RequestData.STATUS_COLUMN_INDEX:
                case RequestTables.RequestData.ERROR_TYPE_COLUMN_INDEX:
                case RequestTables.RequestData.RETRY_POLICY_COLUMN_INDEX:
                case RequestTables.RequestData.RETRIED_COLUMN_INDEX:
                {
                    return FIELD_TYPE_INTEGER;
                }
                case RequestTables.RequestData.STRING_PARAM1_COLUMN_INDEX:
                case RequestTables.RequestData.STRING_PARAM2_COLUMN_INDEX:
                case RequestTables.RequestData.STRING_PARAM3_COLUMN_INDEX:
                case RequestTables.RequestData.STRING_PARAM4_COLUMN_INDEX:
                case RequestTables.RequestData.STRING_PARAM5_COLUMN_INDEX:
                case RequestTables.RequestData.RESPONSE_VALUE_COLUMN_INDEX:
                case RequestTables.RequestData.ERROR_MESSAGE_COLUMN_INDEX:
                {
                    return FIELD_TYPE_STRING;
                }
                // The two long fields also report FIELD_TYPE_INTEGER because Cursor has one
                // integer type for every width; fillWindow then writes them through getLong at
                // full 64-bit width.
                case RequestTables.RequestData.LONG_PARAM1_COLUMN_INDEX:
                case RequestTables.RequestData.LONG_PARAM2_COLUMN_INDEX:
                {
                    return FIELD_TYPE_INTEGER;
                }
                case RequestTables.RequestData.BUNDLE_PARAM_COLUMN_INDEX:
                {
                    return FIELD_TYPE_BLOB;
                }
                default:
                {
                    // Any index outside 0 to 19 lands here and is reported as NULL, so fillWindow
                    // writes a null cell for it.
                    Log.e("CLONEPHONE_SRV", "RequestProvider - getType UNKNOW Column");

                    return FIELD_TYPE_NULL;
                }
            }
        }

        /**
         * Fills the given window with the rows starting at the given position.
         *
         * @param position the row number
         * @param window the CursorWindow for the action
         */
        public void fillWindow(int position, CursorWindow window)
        {
            // Positions outside the row count leave the window untouched: with one row only
            // position 0 is filled, and an empty cursor fills nothing.
            if (position < 0 || position >= getCount())
            {
                return;
            }
            // The caller's position is saved because copying moves the cursor row by row; it is
            // restored after the loop.
            final int oldpos = getPosition();
            final int numColumns = getColumnCount();
            // The window is reset to hold just the rows from position onward, each with every
            // column of PROJECTION.
            window.clear();
            window.setStartPosition(position);
            window.setNumColumns(numColumns);
            if (moveToPosition(position))
            {
                do
                {
                    // allocRow fails when the window has no room left, and copying stops there.
                    if (!window.allocRow())
                    {
                        break;
                    }
                    for (int i = 0; i < numColumns; i++)
                    {
                        final int type = getType(i);
                        boolean success;
                        switch (type)
                        {
                            case Cursor.FIELD_TYPE_NULL:
                                success = window.putNull(position, i);
                                break;

                            case Cursor.FIELD_TYPE_INTEGER:
                                success = window.putLong(getLong(i), position, i);
                                break;

                            case Cursor.FIELD_TYPE_FLOAT:
                                success = window.putDouble(getDouble(i), position, i);
                                break;

                            case Cursor.FIELD_TYPE_BLOB:
                            {
                                final byte[] value = getBlob(i);
                                // A null bundle or string becomes a null cell rather than an empty
                                // value.
                                success = value != null ? window.putBlob(value, position, i)
                                                           : window.putNull(position, i);
                                break;
                            }

                            case Cursor.FIELD_TYPE_STRING:
                            default:
                            {
                                final String value = getString(i);
                                success = value != null ? window.putString(value, position, i)
                                                           : window.putNull(position, i);
                                break;
                            }
                        }
                        // A failed put drops the partly written row through freeLastRow and stops
                        // filling its columns.
                        if (!success)
                        {
                            window.freeLastRow();
                            break;
                        }
                    }
                    // Window rows are addressed by absolute cursor position, so the index advances
                    // together with the cursor.
                    position += 1;
                } while (moveToNext());
            }
            moveToPosition(oldpos);
        }

        public String getString(int column)
        {
            // Only the seven text columns have a value; any other index logs an error and yields
            // null, and an empty cursor yields null for every column.
            if (mRequestData != null)
            {
                String value;

                switch (column)
                {
                    case RequestTables.RequestData.STRING_PARAM1_COLUMN_INDEX:
                    {
                        value = mRequestData.StringParam1;

                        break;
                    }
                    case RequestTables.RequestData.STRING_PARAM2_COLUMN_INDEX:
                    {
                        value = mRequestData.StringParam2;

                        break;
                    }
                    case RequestTables.RequestData.STRING_PARAM3_COLUMN_INDEX:
                    {
                        value = mRequestData.StringParam3;

                        break;
                    }
                    case RequestTables.RequestData.STRING_PARAM4_COLUMN_INDEX:
                    {
                        value = mRequestData.StringParam4;

                        break;
                    }
                    case RequestTables.RequestData.STRING_PARAM5_COLUMN_INDEX:
                    {
                        value = mRequestData.StringParam5;

                        break;
                    }
                    case RequestTables.RequestData.RESPONSE_VALUE_COLUMN_INDEX:
                    {
                        value = mRequestData.ResponseValue;

                        break;
                    }
                    case RequestTables.RequestData.ERROR_MESSAGE_COLUMN_INDEX:
                    {
                        value = mRequestData.ErrorMessage;

                        break;
                    }
                    default:
                    {
                        Log.e("CLONEPHONE_SRV", TAG + "colum " + column + " is not of String type");

                        value = null;

                        break;
                    }
                }
                return value;
            }
            else
            {
                return null;
            }
        }

        public short getShort(int column)
        {
            /* No short type in database */
            Log.e("CLONEPHONE_SRV", TAG + "there's no colum of short type");

            // No column is stored as short, so every call logs and returns -1.
            return -1;
        }

        public int getInt(int column)
        {
            int value;

            try
            {
                // With no entry held, reading a field throws NullPointerException, which the catch
                // below turns into -1 for every column.
                switch (column)
                {
                    case RequestTables.RequestData.OPERATION_ID_COLUMN_INDEX:
                    {
                        value =  mRequestData.OperationId;

                        break;
                    }
                    case RequestTables.RequestData.REQUEST_TYPE_COLUMN_INDEX:
                    {
                        value = mRequestData.RequestType;

                        break;
                    }
                    case RequestTables.RequestData.REQUEST_MODE_COLUMN_INDEX:
                    {
                        value = mRequestData.RequestMode;

                        break;
                    }
                    case RequestTables.RequestData.INTEGER_PARAM1_COLUMN_INDEX:
                    {
                        value = mRequestData.IntegerParam1;

                        break;
                    }
                    case RequestTables.RequestData.INTEGER_PARAM2_COLUMN_INDEX:
                    {
                        value = mRequestData.IntegerParam2;

                        break;
                    }
                    case RequestTables.RequestData.INTEGER_PARAM3_COLUMN_INDEX:
                    {
                        value = mRequestData.IntegerParam3;

                        break;
                    }
                    case RequestTables.RequestData.LONG_PARAM1_COLUMN_INDEX:
                    {
                        // Long columns are narrowed by a plain cast that keeps the low 32 bits: a
                        // LongParam1 of 4294967297 reads here as 1.
                        value = (int) getLong(column);

                        break;
                    }
                    case RequestTables.RequestData.LONG_PARAM2_COLUMN_INDEX:
                    {
                        value = (int) getLong(column);

                        break;
                    }
                    case RequestTables.RequestData.STATUS_COLUMN_INDEX:
                    {
                        value = mRequestData.Status;

                        break;
                    }
                    case RequestTables.RequestData.ERROR_TYPE_COLUMN_INDEX:
                    {
                        value = mRequestData.ErrorType;

                        break;
                    }
                    case RequestTables.RequestData.RETRY_POLICY_COLUMN_INDEX:
                    {
                        value = mRequestData.RetryPolicy;

                        break;
                    }
                    case RequestTables.RequestData.RETRIED_COLUMN_INDEX:
                    {
                        value = mRequestData.Retried;

                        break;
                    }
                    default:
                    {
                        Log.e("CLONEPHONE_SRV", TAG + "colum " + column + " is not of int type");

                        // -1 is what a text, bundle or unknown column reads as through getInt.
                        value = -1;
                        break;
                    }
                }
                return value;
            }
            catch (NullPointerException npe)
            {
               Log.e("CLONEPHONE_SRV", TAG + "getInt", npe);

                return -1;
            }
        }

        public long getLong(int column)
        {
            long value;

            try
            {
                switch (column)
                {
                    case RequestTables.RequestData.OPERATION_ID_COLUMN_INDEX:
                    case RequestTables.RequestData.REQUEST_TYPE_COLUMN_INDEX:
                    case RequestTables.RequestData.REQUEST_MODE_COLUMN_INDEX:
                    case RequestTables.RequestData.INTEGER_PARAM1_COLUMN_INDEX:
                    case RequestTables.RequestData.INTEGER_PARAM2_COLUMN_INDEX:
                    case RequestTables.RequestData.INTEGER_PARAM3_COLUMN_INDEX:
                    case RequestTables.RequestData.STATUS_COLUMN_INDEX:
                    case RequestTables.RequestData.ERROR_TYPE_COLUMN_INDEX:
                    case RequestTables.RequestData.RETRY_POLICY_COLUMN_INDEX:
                    case RequestTables.RequestData.RETRIED_COLUMN_INDEX:
                    {
                        // Int-backed columns are widened from getInt, so on an empty cursor they
                        // also read -1 through getInt's own catch; the catch here covers the two
                        // long fields.
                        value = getInt(column);

                        break;
                    }
                    case RequestTables.RequestData.LONG_PARAM1_COLUMN_INDEX:
                    {
                        value = mRequestData.LongParam1;

                        break;
                    }
                    case RequestTables.RequestData.LONG_PARAM2_COLUMN_INDEX:
                    {
                        value = mRequestData.LongParam2;

                        break;
                    }
                    default:
                    {
                        Log.e("CLONEPHONE_SRV", TAG + "colum " + column + " is not of long type");

                        value = -1;

                        break;
                    }
                }
                return value;
            }
            catch (NullPointerException npe)
            {
                Log.e("CLONEPHONE_SRV", TAG + "getLong", npe);

                return -1;
            }
        }

        public float getFloat(int column)
        {
            /* No float type in database */
            Log.e("CLONEPHONE_SRV", TAG + "there's no colum of float type");

            // There is no float column either; every index reads -1.
            return -1;
        }

        public double getDouble(int column)
        {
            /* No double type in database */
            Log.e("CLONEPHONE_SRV", TAG + "there's no colum of double type");

            // fillWindow never calls this because getType never reports FIELD_TYPE_FLOAT.
            return -1;
        }

        public byte[] getBlob(int column)
        {
            if (mRequestData != null)
            {
                byte[] value;

                switch (column)
                {
                    // Only the bundle column holds bytes, as stored by insert or update.
                    case RequestTables.RequestData.BUNDLE_PARAM_COLUMN_INDEX:
                    {
                        value = mRequestData.BundleParam;

                        break;
                    }
                    default:
                    {
                        Log.e("CLONEPHONE_SRV", TAG + "colum " + column + " is not of blob type");

                        value = null;

                        break;
                    }
                }
                return value;
            }
            else
            {
                return null;
            }
        }
        public boolean isNull(int column)
        {
            if (mRequestData != null)
            {
                boolean isNull;

                // Only reference-typed columns can be null; numeric columns and every column of an
                // empty cursor report false.
                switch (column)
                {
                    case RequestTables.RequestData.STRING_PARAM1_COLUMN_INDEX:
                    {
                        isNull = (mRequestData.StringParam1 == null);

                        break;
                    }
                    case RequestTables.RequestData.STRING_PARAM2_COLUMN_INDEX:
                    {
                        isNull = (mRequestData.StringParam2 == null);

                        break;
                    }
                    case RequestTables.RequestData.STRING_PARAM3_COLUMN_INDEX:
                    {
                        isNull = (mRequestData.StringParam3 == null);

                        break;
                    }
                    case RequestTables.RequestData.STRING_PARAM4_COLUMN_INDEX:
                    {
                        isNull = (mRequestData.StringParam4 == null);

                        break;
                    }
                    case RequestTables.RequestData.STRING_PARAM5_COLUMN_INDEX:
                    {
                        isNull = (mRequestData.StringParam5 == null);

                        break;
                    }
                    case RequestTables.RequestData.BUNDLE_PARAM_COLUMN_INDEX:
                    {
                        isNull = (mRequestData.BundleParam == null);

                        break;
                    }
                    case RequestTables.RequestData.RESPONSE_VALUE_COLUMN_INDEX:
                    {
                        isNull = (mRequestData.ResponseValue == null);

                        break;
                    }
                    case RequestTables.RequestData.ERROR_MESSAGE_COLUMN_INDEX:
                    {
                        isNull = (mRequestData.ErrorMessage == null);

                        break;
                    }
                    default:
                    {
                        Log.e("CLONEPHONE_SRV", TAG + "colum " + column + " is not of String type");

                        isNull = false;

                        break;
                    }
                }
                return isNull;
            }
            else
            {
               return false;
            }
        }
    }

    //=========================================================================
    // Class Request
    //=========================================================================
    public class TRequestData
    {
        /**
         * One request with the values of one row; fields that insert is not given keep Java
         * defaults, 0 or null. Instances live in mRequestData and are read by RequestDataCursor
         * and RequestManager callers through the provider.
         */
        public int      OperationId;
        public int      RequestType;
        public int      RequestMode;
        public String   StringParam1;
        public String   StringParam2;
        public String   StringParam3;
        public String   StringParam4;
        public String   StringParam5;
        public int      IntegerParam1;
        public int      IntegerParam2;
        public int      IntegerParam3;
        public long     LongParam1;
        public long     LongParam2;
        /**
         * Marshalled Parcel bytes holding a Bundle; insert unmarshalls them from offset 0 to
         * rebuild the Bundle it passes to the manager.
         */
        public byte[]   BundleParam;
        /**
         * When insert gets no status this stays 0, the value of RequestData.STATUS_PENDING; only
         * an update that writes this field sends a change notification.
         */
        public int      Status;
        public String   ResponseValue;
        public int      ErrorType;
        public String   ErrorMessage;
        public int      RetryPolicy;
        public int      Retried;

        @Override
        public boolean equals(Object a_Other)
        {
            // Identity is OperationId alone, which lets delete and update build a probe holding
            // just the id and find the stored entry through remove and indexOf.
            if ((a_Other == null) || ((a_Other instanceof TRequestData) == false))
            {
                return false;
            }
            return (OperationId == ((TRequestData)a_Other).OperationId);
        }
    }
    //=========================================================================
    // Static initializer
    //=========================================================================
    static
    {
        // Maps the provider's authority with path request/request_data to REQUEST_DATA, and the
        // same path plus a numeric segment to REQUEST_DATA_ID. The # wildcard matches only digits,
        // so a non-numeric id matches nothing.
        URL_MATCHER.addURI(PROVIDER_AUTHORITIES, PROVIDER_ID + "/" + RequestTables.RequestData.TABLE_NAME, REQUEST_DATA);
        URL_MATCHER.addURI(PROVIDER_AUTHORITIES, PROVIDER_ID + "/" + RequestTables.RequestData.TABLE_NAME + "/#", REQUEST_DATA_ID);
    }
    //=========================================================================
    // ContentProvider component lifecycle
    //=========================================================================

    /**
     * Called when the provider is created.
     */
    @Override
    public boolean onCreate()
    {
      // Nothing to prepare: the list starts empty from the field initialisers, and the manager
      // arrives later through setRequestManager.
      return true;
    }

    /**
     * Set a request manager.
     */
    public void setRequestManager(RequestManager a_RequestManager)
    {
        // Writes a static field, so the manager given to any instance is used by every instance's
        // insert; until it is set, each inserted request is removed again.
        mRequestManager = a_RequestManager;
    }

    //=========================================================================
    // ContentProvider implementation
    //=========================================================================

    /*
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs,
            String a_Sort)
    {
        // Only single-request URIs are served; the table URI and unknown URIs fall through to the
        // IllegalArgumentException below. Projection, selection and sort order are ignored.
        int match = URL_MATCHER.match(a_Url);

        switch(match)
        {
            case REQUEST_DATA_ID:
            {
                synchronized (mLock)
                {
                    /* The request ID is the last path segment */
                    int requestId = Integer.parseInt(a_Url.getLastPathSegment());

                    // The list is scanned for the OperationId while mLock is held, so insert,
                    // update and delete cannot change it during the scan.
                    Iterator i = mRequestData.iterator();

                    while(i.hasNext())
                    {
                        TRequestData requestData = (TRequestData)i.next();

                        if (requestData.OperationId == requestId)
                        {
                            return new RequestDataCursor(requestData);
                        }
                    }
                }
                // No match gives an empty cursor rather than null: request_data/42 with no entry
                // 42 yields a cursor of count 0.
                return new RequestDataCursor(null);
            }
        }
        throw new IllegalArgumentException("query - Unknown URL " + a_Url);
    }

    /*
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri a_Url, ContentValues a_Values)
    {
        //Throw if a_Url doesn't match the expected URL
        if (URL_MATCHER.match(a_Url) != REQUEST_DATA)
        {
            // Only the table URI is accepted here; an id URI is rejected.
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        TRequestData requestData = new TRequestData();
        // Operation id, type and mode are unboxed with no null check, so these three keys must be
        // present. The other numeric fields are checked and keep 0 when absent.
        requestData.OperationId = a_Values.getAsInteger(RequestTables.RequestData.OPERATION_ID);
        requestData.RequestType = a_Values.getAsInteger(RequestTables.RequestData.REQUEST_TYPE);
        requestData.RequestMode = a_Values.getAsInteger(RequestTables.RequestData.REQUEST_MODE);

        requestData.StringParam1 = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM1);
        requestData.StringParam2 = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM2);
        requestData.StringParam3 = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM3);
        requestData.StringParam4 = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM4);
        requestData.StringParam5 = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM5);

        Integer integerParam = a_Values.getAsInteger(RequestTables.RequestData.INTEGER_PARAM1);

        if (integerParam != null)
        {
            requestData.IntegerParam1 = integerParam;
        }

        integerParam = a_Values.getAsInteger(RequestTables.RequestData.INTEGER_PARAM2);

        if (integerParam != null)
        {
            requestData.IntegerParam2 = integerParam;
        }

        integerParam = a_Values.getAsInteger(RequestTables.RequestData.INTEGER_PARAM3);

        if (integerParam != null)
        {
            requestData.IntegerParam3 = integerParam;
        }

        Long longParam = a_Values.getAsLong(RequestTables.RequestData.LONG_PARAM1);

        if (longParam != null)
        {
            requestData.LongParam1 = longParam;
        }

        longParam = a_Values.getAsLong(RequestTables.RequestData.LONG_PARAM2);

        if (longParam != null)
        {
            requestData.LongParam2 = longParam;
        }

        requestData.BundleParam = a_Values.getAsByteArray(RequestTables.RequestData.BUNDLE_PARAM);

        integerParam = a_Values.getAsInteger(RequestTables.RequestData.STATUS);

        if (integerParam != null)
        {
            requestData.Status = integerParam;
        }

        requestData.ResponseValue = a_Values.getAsString(RequestTables.RequestData.RESPONSE_VALUE);

        integerParam = a_Values.getAsInteger(RequestTables.RequestData.ERROR_TYPE);

        if (integerParam != null)
        {
            requestData.ErrorType = integerParam;
        }

        integerParam = a_Values.getAsInteger(RequestTables.RequestData.RETRY_POLICY);

        if (integerParam != null)
        {
            requestData.RetryPolicy = integerParam;
        }

        integerParam = a_Values.getAsInteger(RequestTables.RequestData.RETRIED);

        if (integerParam != null)
        {
            requestData.Retried = integerParam;
        }

        requestData.ErrorMessage = a_Values.getAsString(RequestTables.RequestData.ERROR_MESSAGE);


        //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        // Add request data at the end of the array list.
        //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        synchronized (mLock)
        {
            // The entry is listed before the manager is asked, so it can already be queried while
            // addRequest runs.
            mRequestData.add(requestData);
        }

        //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        // Return the associated request URI
        //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

        Uri result = ContentUris.withAppendedId(RequestTables.RequestData.CONTENT_URI, requestData.OperationId);

        //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        //When Added to the array list, add request to the RequestManager
        //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

        byte[] dataArray;
        // Stays false when no manager is set, which sends the request into the removal branch
        // below.
        boolean addedToManager = false;

        String[] stringParam;
        int[] intParam;
        long[] longParams;
        Bundle bundleParam = null;

        // The entry's fields are spread, in field order, into the fixed-size arrays addRequest
        // takes: five strings, three ints and two longs.
        stringParam = new String[5];

        stringParam[0] = requestData.StringParam1;
        stringParam[1] = requestData.StringParam2;
        stringParam[2] = requestData.StringParam3;
        stringParam[3] = requestData.StringParam4;
        stringParam[4] = requestData.StringParam5;

        intParam = new int[3];

        intParam[0] = requestData.IntegerParam1;
        intParam[1] = requestData.IntegerParam2;
        intParam[2] = requestData.IntegerParam3;

        longParams = new long[2];

        longParams[0] = requestData.LongParam1;
        longParams[1] = requestData.LongParam2;

        if (requestData.BundleParam != null)
        {
            dataArray = requestData.BundleParam;

            // The stored bytes are turned back into a Bundle; setDataPosition(0) rewinds the
            // Parcel so readBundle reads from the first byte.
            Parcel parcel = Parcel.obtain();

            parcel.unmarshall(dataArray, 0, dataArray.length);

            parcel.setDataPosition(0);

            bundleParam = parcel.readBundle();
        }

        if (mRequestManager != null)
        {
            // The manager gets the id, type, mode and retry policy plus the arrays and the Bundle.
            // Status, Retried and the error fields stay only in the listed entry.
            addedToManager = mRequestManager.addRequest(requestData.OperationId,
                                                        requestData.RequestType,
                                                        requestData.RequestMode,
                                                        requestData.RetryPolicy,
                                                        stringParam,
                                                        intParam,
                                                        longParams,
                                                        bundleParam);
        }


        // When addRequest returns false, or no manager is set, the entry leaves the list again;
        // the URI built above is returned either way.
        if (addedToManager == false)
        {
            Log.w("CLONEPHONE_SRV", TAG + "insert warning: request rejected because a same request is already in progress. Operation ID = " + requestData.OperationId);

            synchronized (mLock)
            {
                // remove matches through TRequestData.equals, so it takes out the first listed
                // entry with this OperationId.
                mRequestData.remove(requestData);
            }
        }

        return result;
    }

    /*
     * @see android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri a_Url, String where, String[] whereArgs)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "delete uri = " + a_Url);

        switch(URL_MATCHER.match(a_Url))
        {
            // Only one request at a time can be deleted; the table URI falls through to the
            // exception below.
            case REQUEST_DATA_ID:
            {
                int retValue = 0;

                synchronized (mLock)
                {
                    // A probe holding only the id finds the stored entry through equals; the
                    // result is 1 when an entry was removed and 0 otherwise.
                    TRequestData requestData = new TRequestData();
                    // The matcher has already ensured the last segment is digits, but a number
                    // beyond int range still makes parseInt throw NumberFormatException.
                    requestData.OperationId = Integer.parseInt(a_Url.getLastPathSegment());

                    if (mRequestData.remove(requestData) == true)
                    {
                        retValue = 1;
                    }
                }
                return retValue;
            }
        }
        throw new IllegalArgumentException("delete - Unknown URL " + a_Url);
    }

    /*
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "update URI = " + a_Url);

        // count stays 0 when no entry has the id and becomes 1 once one is found.
        int count = 0;

        boolean updated = false;

        switch (URL_MATCHER.match(a_Url))
        {
            case REQUEST_DATA_ID:
            {
                synchronized (mLock)
                {
                    /* Look the request up by the ID in the last path segment */
                    TRequestData requestData = new TRequestData();
                    requestData.OperationId = Integer.parseInt(a_Url.getLastPathSegment());


                    // indexOf also matches by id through equals; the changes below go to the
                    // stored object itself, so open cursors on it see them.
                    int index = mRequestData.indexOf(requestData);

                    if (index != -1)
                    {
                        requestData = (TRequestData)mRequestData.get(index);

                        count = 1;

                        Integer integerParam;

                        // Each key is applied only when it is present and non-null, so a null
                        // value cannot clear a field. The id itself may be rewritten, after which
                        // the entry answers only to its new id.
                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.OPERATION_ID);

                        if (integerParam != null)
                        {
                            requestData.OperationId = integerParam;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.REQUEST_TYPE);

                        if (integerParam != null)
                        {
                            requestData.RequestType = integerParam;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.REQUEST_MODE);

                        if (integerParam != null)
                        {
                            requestData.RequestMode = integerParam;
                        }

                        String stringParam;

                        stringParam = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM1);

                        if (stringParam != null)
                        {
                            requestData.StringParam1 = stringParam;
                        }

                        stringParam = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM2);

                        if (stringParam != null)
                        {
                            requestData.StringParam2 = stringParam;
                        }

                        stringParam = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM3);

                        if (stringParam != null)
                        {
                            requestData.StringParam3 = stringParam;
                        }

                        stringParam = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM4);

                        if (stringParam != null)
                        {
                            requestData.StringParam4 = stringParam;
                        }

                        stringParam = a_Values.getAsString(RequestTables.RequestData.STRING_PARAM5);

                        if (stringParam != null)
                        {
                            requestData.StringParam5 = stringParam;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.INTEGER_PARAM1);

                        if (integerParam != null)
                        {
                            requestData.IntegerParam1 = integerParam;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.INTEGER_PARAM2);

                        if (integerParam != null)
                        {
                            requestData.IntegerParam2 = integerParam;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.INTEGER_PARAM3);

                        if (integerParam != null)
                        {
                            requestData.IntegerParam3 = integerParam;
                        }

                        Long longParam;

                        longParam = a_Values.getAsLong(RequestTables.RequestData.LONG_PARAM1);

                        if (longParam != null)
                        {
                            requestData.LongParam1 = longParam;
                        }

                        longParam = a_Values.getAsLong(RequestTables.RequestData.LONG_PARAM2);

                        if (longParam != null)
                        {
                            requestData.LongParam2 = longParam;
                        }


                        byte[] data;

                        data = a_Values.getAsByteArray(RequestTables.RequestData.BUNDLE_PARAM);

                        if (data != null)
                        {
                            requestData.BundleParam = data;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.STATUS);

                        if (integerParam != null)
                        {
                            requestData.Status = integerParam;

                            // Only a status change leads to a notification: values holding just
                            // RESPONSE_VALUE update the entry and return 1 but notify no one.
                            updated = true;
                        }

                        stringParam = a_Values.getAsString(RequestTables.RequestData.RESPONSE_VALUE);

                        if (stringParam != null)
                        {
                            requestData.ResponseValue = stringParam;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.ERROR_TYPE);

                        if (integerParam != null)
                        {
                            requestData.ErrorType = integerParam;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.RETRY_POLICY);

                        if (integerParam != null)
                        {
                            requestData.RetryPolicy = integerParam;
                        }

                        integerParam = a_Values.getAsInteger(RequestTables.RequestData.RETRIED);

                        if (integerParam != null)
                        {
                            requestData.Retried = integerParam;
                        }

                        stringParam = a_Values.getAsString(RequestTables.RequestData.ERROR_MESSAGE);

                        if (stringParam != null)
                        {
                            requestData.ErrorMessage = stringParam;
                        }
                    }
                }

                // Observers of this item URI are told of the status change. Without a Context or
                // ContentResolver the fields stay changed, but 0 is returned.
                if (updated == true)
                {
                    Context context;

                    context = getContext();

                    if (context != null)
                    {
                        ContentResolver contentResolver;

                        contentResolver = context.getContentResolver();

                        if (contentResolver != null)
                        {
                            contentResolver.notifyChange(a_Url, null);
                        }
                        else
                        {
                            Log.e("CLONEPHONE_SRV", "RequestProvider - update error: ContentResolver null");

                            count = 0;
                        }
                    }
                    else
                    {
                        Log.e("CLONEPHONE_SRV", "RequestProvider - update error: Context null");

                        count = 0;
                    }
                }

                break;
            }
            default:
            {
                throw new IllegalArgumentException("update - Unknown URL " + a_Url);
            }
        }
        return count;
    }

    @Override
    public String getType(Uri a_Url)
    {
        String returnedValue;

        // The dir type names the whole request collection and the item type a single request; any
        // other URI throws.
        switch(URL_MATCHER.match(a_Url))
        {
            case REQUEST_DATA:
            {
                returnedValue = "vnd.dalvato.cursor.dir/vnd.voxsync.request";

                break;
            }
            case REQUEST_DATA_ID:
            {
                returnedValue = "vnd.dalvato.cursor.item/vnd.voxsync.request_id";

                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URL " + a_Url);
            }
        }
        return returnedValue;
    }
}

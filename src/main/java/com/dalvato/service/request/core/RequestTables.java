/*
 * Defines the names, positions and values shared by RequestProvider and its clients: the content
 * URI, the columns a request row exposes, and the status values. The provider's matcher, insert,
 * update and RequestDataCursor all key off these constants, so the column names, PROJECTION order
 * and *_COLUMN_INDEX values must change together. CONTENT_URI's path request/request_data is the
 * provider's REQUEST_DATA pattern, and insert appends the operation id to it to form a
 * REQUEST_DATA_ID URI.
 */
package com.dalvato.service.request.core;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provide a container for the request table.
 */
public class RequestTables
{

// /////////////////////////////////////////////////////////////////////////
// Inner Classes
// /////////////////////////////////////////////////////////////////////////

    /** Request table */
    public static final class RequestData implements BaseColumns
    {
        /**
         * Request content URI
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"+ RequestProvider.PROVIDER_AUTHORITIES +"/" + RequestProvider.PROVIDER_ID + "/request_data");


        /** The default sort order for this table */
        public static final String DEFAULT_SORT_ORDER = null;

        /** The table name offered by this provider */
        public static final String TABLE_NAME = "request_data";

        //-----------------------------------------------------------------
        // Column
        //-----------------------------------------------------------------
        /**
         * Request projection
         */
        public static final String[] PROJECTION = new String[]
        {
            RequestData.OPERATION_ID,
            RequestData.REQUEST_TYPE,
            RequestData.REQUEST_MODE,
            RequestData.STRING_PARAM1,
            RequestData.STRING_PARAM2,
            RequestData.STRING_PARAM3,
            RequestData.STRING_PARAM4,
            RequestData.STRING_PARAM5,
            RequestData.INTEGER_PARAM1,
            RequestData.INTEGER_PARAM2,
            RequestData.INTEGER_PARAM3,
            RequestData.LONG_PARAM1,
            RequestData.LONG_PARAM2,
            RequestData.BUNDLE_PARAM,
            RequestData.STATUS,
            RequestData.RESPONSE_VALUE,
            RequestData.ERROR_TYPE,
            RequestData.ERROR_MESSAGE,
            RequestData.RETRY_POLICY,
            RequestData.RETRIED
        };

        /**
         * Each index is the position of its name in PROJECTION, and RequestDataCursor switches on
         * these values; reordering PROJECTION without renumbering would make columns read the
         * wrong field.
         */
        public static final int OPERATION_ID_COLUMN_INDEX = 0;

        public static final int REQUEST_TYPE_COLUMN_INDEX = 1;

        public static final int REQUEST_MODE_COLUMN_INDEX = 2;

        /**
         * Indices 3 to 7 are the five text parameters, handed to RequestManager.addRequest as a
         * five-element array in this order.
         */
        public static final int STRING_PARAM1_COLUMN_INDEX = 3;

        public static final int STRING_PARAM2_COLUMN_INDEX = 4;

        public static final int STRING_PARAM3_COLUMN_INDEX = 5;

        public static final int STRING_PARAM4_COLUMN_INDEX = 6;

        public static final int STRING_PARAM5_COLUMN_INDEX = 7;

        /**
         * Indices 8 to 10 are the int parameters, which become the three-element int array given
         * to addRequest.
         */
        public static final int INTEGER_PARAM1_COLUMN_INDEX = 8;

        public static final int INTEGER_PARAM2_COLUMN_INDEX = 9;

        public static final int INTEGER_PARAM3_COLUMN_INDEX = 10;

        /**
         * Indices 11 and 12 hold 64-bit values: the cursor reports them as FIELD_TYPE_INTEGER, and
         * getInt truncates them to 32 bits.
         */
        public static final int LONG_PARAM1_COLUMN_INDEX = 11;

        public static final int LONG_PARAM2_COLUMN_INDEX = 12;

        /**
         * The bundle column is the only blob, and the only column for which getBlob returns data.
         */
        public static final int BUNDLE_PARAM_COLUMN_INDEX = 13;

        /**
         * Status reads 0, equal to STATUS_PENDING, when insert is given no value; an update that
         * writes this column triggers the provider's change notification.
         */
        public static final int STATUS_COLUMN_INDEX = 14;

        public static final int RESPONSE_VALUE_COLUMN_INDEX = 15;

        public static final int ERROR_TYPE_COLUMN_INDEX = 16;

        public static final int ERROR_MESSAGE_COLUMN_INDEX = 17;

        public static final int RETRY_POLICY_COLUMN_INDEX = 18;

        /**
         * The last index, 19, matches PROJECTION's length of 20, and the cursor takes its column
         * count from that array.
         */
        public static final int RETRIED_COLUMN_INDEX = 19;

        //-----------------------------------------------------------------
        // COLUMNS NAME
        //-----------------------------------------------------------------

        /**
         * The operation id.
         */
        public static final String OPERATION_ID = "_operation_id";

        /**
         * The request type
         */
        public static final String REQUEST_TYPE = "_request_type";

        /**
         * The request mode
         */
        public static final String REQUEST_MODE = "_request_mode";

        /**
         * String params 1.
         */
        public static final String STRING_PARAM1 = "_string_param1";

        /**
         * String params 2.
         */
        public static final String STRING_PARAM2 = "_string_param2";

        /**
         * String params 3.
         */
        public static final String STRING_PARAM3 = "_string_param3";

        /**
         * String params 4.
         */
        public static final String STRING_PARAM4 = "_string_param4";

        /**
         * String params 5.
         */
        public static final String STRING_PARAM5 = "_string_param5";

        /**
         * Integer params 1.
         */
        public static final String INTEGER_PARAM1 = "_integer_param1";

        /**
         * Integer params 2.
         */
        public static final String INTEGER_PARAM2 = "_integer_param2";

        /**
         * Integer params 3.
         */
        public static final String INTEGER_PARAM3 = "_integer_param3";

        /**
         * Long params 1.
         */
        public static final String LONG_PARAM1 = "_long_param1";

        /**
         * Long params 2.
         */
        public static final String LONG_PARAM2 = "_long_param2";

        /**
         * Bundle objet param.
         */
        public static final String BUNDLE_PARAM = "_bundle_param";

        /**
         * Status.
         */
        public static final String STATUS = "_status";

        /**
         * Response value.
         */
        public static final String RESPONSE_VALUE = "_response_value";

        /**
         * Error type.
         */
        public static final String ERROR_TYPE = "_error_type";

        /**
         * Error message.
         */
        public static final String ERROR_MESSAGE = "_error_message";

        /**
         * Retry policy.
         */
        public static final String RETRY_POLICY = "_retry_policy";

        /**
         * Retried.
         */
        public static final String RETRIED = "_retried";

        //-----------------------------------------------------------------
        // Constants
        //-----------------------------------------------------------------

        /**
         * Status pending value
         */
        public static final int STATUS_PENDING = 0;

        /**
         * Status enqueued value
         */
        public static final int STATUS_ENQUEUED = 1;

    }
}

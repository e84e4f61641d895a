/*
 * Maps table names to content URIs and serves content-provider style getType, query, insert,
 * update, delete and bulk insert against a SQLiteOpenHelper. open must be called first. It stores
 * the context and helper, then builds the UriMatcher from getTables, where each table gets an even
 * match code for the whole set and the next odd code for a single row. Every operation turns its
 * URI into a match code, finds the table with getTable, checks isId, runs on the readable or
 * writable database and notifies observers through sendNotify, which honours a notify query
 * parameter. onOpen chooses onCreate or onUpgrade by comparing getProviderVersion with a version
 * kept in preferences.
 */
package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferencesManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Base database component exposing tables through content URIs.
 */
public abstract class BAbstractDatabaseComponent implements IDatabaseComponent {
	
	/**
	 * Default provider autorithies.
	 */
	public final static String PROVIDER_AUTHORITIES = "uk.co.ee.clonephone.provider";
	
	/**
	 * Query parameter read by sendNotify; any value other than "true" suppresses change
	 * notifications. It is set with appendNotification.
	 */
	public final static String PARAMETER_NOTIFY = "notify";
	
	/**
	 * Query parameter name that appendModified sets to "true" or "false".
	 */
	public final static String PARAMETER_MODIFIED = "modified";	
	
    private static final String TAG = "BAbstractDatabaseComponent - ";
    /**
     * Unknown type for multi-database table
     */
    private static final int TYPE_UNKNOWN = 0;
    
    /**
     * Null type for multi-database table
     */
    private static final int TYPE_NULL = 1;
    
    /**
     * Integer type for multi-database table
     */
    private static final int TYPE_INTEGER = 2;
    
    /**
     * String type for multi-database table
     */
    private static final int TYPE_STRING = 3;
    
    /**
     * Long type for multi-database table
     */
    private static final int TYPE_LONG = 4;
    /**
     * Table ID.
     */
	protected int[] _databaseId;
	
	/**
	 * Provider context.
	 */
	protected Context _context;	
	/**
	 * Map of Uris.
	 */
	protected UriMatcher _urlMatcher;
	
	/**
	 * Data base connector.
	 */
	protected SQLiteOpenHelper _openHelper;
	
	/**
	 * Return tables name.
	 * Override it for multi tables' provider. 
	 * 
	 * @return tables name.
	 */
	protected String[] getTables() {
		// Null means no tables: initUrlMatcher then registers nothing and getTable throws.
		// Subclasses that serve URIs must return their table names here, and the array order fixes
		// the match codes.
		return null;	
	}	

	/**
	 * Return the default order for the current table. 
	 * Return "" if no order must be applied.
	 * 
	 * @param a_Table Table name.
	 * @return Default order.
	 */
	protected String getDefaultOrder(String a_Table) {
		// An empty string leaves query without an ORDER BY when the caller gives no sort, because
		// SQLiteQueryBuilder skips empty clauses.
		return "";
	}	
	
	/**
	 * {@inheritDoc}
	 */
	public void open(Context a_Context, SQLiteOpenHelper a_SqliteOpenHelper) {
		// Must run before any other operation, since query, insert, update and delete all use the
		// helper and matcher set here. The matcher is rebuilt from scratch on each call.
		_openHelper = a_SqliteOpenHelper;	
		_context = a_Context;
		_urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		initUrlMatcher();
	}
	
	/**
	 * Init the uri matcher.
	 */
	protected void initUrlMatcher() {
		// Example with tables {"a", "b"}: "<providerId>/a" gets code 0, "<providerId>/a/#" gets 1,
		// "<providerId>/b" gets 2 and "<providerId>/b/#" gets 3. getTable and isId recover the
		// table and the row flag from these codes. UriMatcher returns NO_MATCH (-1) for anything
		// else.
		String[] nVecTables = getTables();
		int nType = 0;
		if (nVecTables != null) {
			// Sized for the two codes registered per table.
			_databaseId = new int[2 * nVecTables.length];
			for (int nIndex = 0; nIndex < nVecTables.length; nIndex++) {							
				// <providerId>/<table>
				_urlMatcher.addURI(PROVIDER_AUTHORITIES, 
									getProviderId() + "/" +nVecTables[nIndex], nType);
				// <providerId>/<table>/#
				_urlMatcher.addURI(PROVIDER_AUTHORITIES, 
									getProviderId() + "/" +nVecTables[nIndex] + "/#", nType + 1);
				nType += 2;
			}
		}		
	}
	
	/**
	 * Retrieve table name.
	 * 
	 * @param a_Match Match index.
	 * @return the real table name.
	 */
	protected String getTable(int a_Match) {
		String[] sTable = getTables();
		// Integer division undoes the two-codes-per-table layout, so codes 2 and 3 both give index
		// 1.
		int nIndex = a_Match / 2;
		String sTableName = null;
		
		if (sTable == null) {
			throw new IllegalArgumentException("You must implement getTable in your Database provider : " + 
					getClass().getName());
		}
		// A code beyond the registered range gives null, which callers turn into an
		// IllegalArgumentException.
		if (nIndex < sTable.length) {
			sTableName = sTable[nIndex];
		}
		return sTableName;
	}
	
	/**
	 * Helper function to say if it is a query on an element
	 * or an entire set.
	 * 
	 * @param a_Match Match index.
	 * @return true if it is a query on an element.
	 */
	protected boolean isId(int a_Match) {
		// An odd code marks the "/#" single-row pattern. For 3, 3 / 2 * 2 is 2, not 3, so the
		// result is true; for 2 the product is 2, so it is false.
		int nIndex = a_Match / 2;
		if ((nIndex * 2) == a_Match) {
			return false;
		} else {
			return true;
		}
	}	
	/** {@inheritDoc} */
	public String getType(Uri a_Uri) {
		int nMatch = _urlMatcher.match(a_Uri);
		String sTable = getTable(nMatch);
		
		if (sTable == null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
	 
		// The MIME type uses the cursor item/dir form with the table name as subtype. For example,
		// a row URI on table "b" gives "vnd.clonephone.cursor.item/vnd.clonephone.b".
		if (isId(nMatch)) {			
			return "vnd.clonephone.cursor.item/vnd.clonephone." + sTable;
		} else {			
			return "vnd.clonephone.cursor.dir/vnd.clonephone." + sTable;
		}
	}
	 
	/** {@inheritDoc} */
	public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs) {
		int nMatch = _urlMatcher.match(a_Uri);		
		// A negative code means no match, so getTable is skipped and the URI is rejected.
		String sTable = nMatch < 0 ? null : getTable(nMatch);
		if (sTable == null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		} 
		
		SQLiteDatabase dBase = _openHelper.getWritableDatabase();		
		int nCount = 0;
		// Url is update/delete a specific line
		// We use _id for that
		// then use modify uri
		if (isId(nMatch)) {
			
			// The row id is the last path segment, escaped as an SQL literal. Any caller condition
			// is ANDed in brackets, so for ".../7" with where "x=1" the clause becomes "_id='7'
			// AND (x=1)".
			String strId = a_Uri.getLastPathSegment();
			nCount = dBase.delete(sTable,
								  BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(strId)
								  + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""), 
					   		      a_WhereArgs);		
			// Observers are notified on the table URI, not the row URI. sendNotify then reads the
			// notify parameter from this rebuilt URI.
			a_Uri = getContentUri(getProviderId(), sTable);
		} else {
			// Without an id the caller's where clause applies to the whole table, and a null where
			// deletes every row.
			nCount = dBase.delete(sTable, a_Where, a_WhereArgs);
		}
			
        sendNotify(a_Uri);
        return nCount;
	}

	/**
	 * Return a Uri.
	 * 
	 * @param a_ProviderId Provider ID.
	 * @param a_TableName TableName.
	 * @return Uri built.
	 */
	public static Uri getContentUri(String a_ProviderId, String a_TableName) {
		return Uri.parse("content://" + PROVIDER_AUTHORITIES + "/" 
						 + a_ProviderId + "/" + a_TableName);
	}
	
	/** {@inheritDoc} */
	public Uri insert(Uri a_Uri, ContentValues a_InitialValues) {
		int nMatch = _urlMatcher.match(a_Uri);		
		String sTable = getTable(nMatch);
		Uri insertUri = null;
		ContentValues values;
			
		// Inserts only go to a whole-table URI; a row URI or an unknown URI is rejected.
		if ((sTable == null) || (isId(nMatch))) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		} 
		if (a_InitialValues != null) {
			// The caller's ContentValues are copied, so this method does not alter them. Null
			// input becomes an empty set.
			values = new ContentValues(a_InitialValues);
		} else { 
			values = new ContentValues();
		}
		
		SQLiteDatabase dBase = _openHelper.getWritableDatabase();
		
		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
		// success.
		long nRowId = dBase.insert(sTable, sTable, values);
		if (nRowId > 0) {
			insertUri = getContentUri(getProviderId(), sTable);
		}
		
        if (nRowId > 0 && insertUri != null) {
        	sendNotify(insertUri);
            // The result is the table URI plus the new row id, for example ".../<table>/42", which
            // matches the table's odd single-row code.
            return Uri.withAppendedPath(insertUri, Long.toString(nRowId));
        }
        // Reached whenever no row id above zero was produced.
        throw new SQLException("Failed to insert row into " + a_Uri);		
	}

	/** {@inheritDoc} */
	public Cursor query(Uri a_Uri, String[] a_Projection, 
						String a_Selection, String[] a_SelectionArgs, String a_Sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		int nMatch = _urlMatcher.match(a_Uri);
		// NO_MATCH (-1) is rejected before getTable is asked for a table.
		if (nMatch < 0) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "query, bad matching, match = " + nMatch);
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		
		String sTable = getTable(nMatch);
		if (sTable == null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}	

		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "query, table = " + sTable + ", match = " + nMatch);
		// Url is a request on a line
		// We use _id for that
		if (isId(nMatch)) {
			// For a row URI the escaped id becomes the builder's own WHERE, and SQLiteQueryBuilder
			// ANDs it with the caller's selection, so both must hold.
			qb.setTables(sTable);
			qb.appendWhere(BaseColumns._ID + "=");
			qb.appendWhereEscapeString(a_Uri.getLastPathSegment());
		} else { // request on entire set of data
			qb.setTables(sTable);
		}

		String orderBy = null;
		// A caller sort wins; otherwise the subclass default from getDefaultOrder is used.
		if (TextUtils.isEmpty(a_Sort)) {
			orderBy = getDefaultOrder(sTable);
		} else {
			orderBy = a_Sort;
		}
		SQLiteDatabase dBase = _openHelper.getReadableDatabase();
		Cursor oCursor = qb.query(dBase, a_Projection, a_Selection, a_SelectionArgs, null, null, orderBy);
		if (oCursor != null) {
			// Registering the request URI on the cursor lets it learn of later changes notified
			// through the content resolver.
			oCursor.setNotificationUri(getContext().getContentResolver(), a_Uri);
		}
		return oCursor;
	}
	
	/** {@inheritDoc} */
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		int nMatch = _urlMatcher.match(a_Uri);
		String sTable = nMatch < 0 ? null : getTable(nMatch);
		
		if (sTable == null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}				
		
		SQLiteDatabase dBase = _openHelper.getWritableDatabase();
		int nCount = 0;
		// Url is update/delete a specific line
		// We use _id for that
		if (isId(nMatch)) {
			// A row update combines the escaped id with the caller's where clause the same way
			// delete does.
			String strId = a_Uri.getLastPathSegment();
			nCount = dBase.update(sTable, 
								  a_Values, 
								  BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(strId)
								  + (!TextUtils.isEmpty(a_Where) ? 
								     " AND (" + a_Where + ')' : ""), 
								  a_WhereArgs);
		} else {		
			// The whole-table branch also notifies here, whatever the notify parameter says,
			// before sendNotify runs below.
			nCount = dBase.update(sTable, a_Values, a_Where, a_WhereArgs);
			getContext().getContentResolver().notifyChange(a_Uri, null);
		}
		sendNotify(a_Uri);
        return nCount;					
	}
	
    /**
     * Callback for table upgrades; does nothing by default.
     *          
     * @param a_Db Database to upgrade.
     * @param a_OldVersion Old version.
     * @param a_NewVersion New version.
     */
    public void onTableUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
    	
    }
	    

	/**
	 * Return the current context.
	 * 
	 * @return the current context. 
	 */
	protected Context getContext() {
		return _context;
	}
	
	/**
	 * Notify to observer that database has changed.
	 * 
	 * @param a_Uri Uri of modification.
	 */
	protected void sendNotify(Uri a_Uri) {
	    // An absent parameter means notify by default; "false" or any other value suppresses it.
	    // For example, a URI built with appendNotification(uri, false) carries notify=false and
	    // triggers no notifyChange here.
	    String strNotify = a_Uri.getQueryParameter(PARAMETER_NOTIFY);
	    
	    /* Notify only if the query parameter "notify" is absent or set to "true" */
	    if (strNotify == null || "true".equals(strNotify)) {
	    	_context.getContentResolver().notifyChange(a_Uri, null);
	    }
	}
	
	/**
	 * Append the uri to enable the notification.
	 * 
	 * @param a_Uri URi to myNotify.
	 * @param bNotificationEnabled True for notification enable.
	 * @return Uri with notification param appended
	 */
	public static Uri appendNotification(Uri a_Uri, boolean bNotificationEnabled) {
		return appendUriParameter(a_Uri, PARAMETER_NOTIFY, bNotificationEnabled);
	}

	/**
	 * Append the uri to enable/disable modified request.
	 * 
	 * @param a_Uri URi to myNotify.
	 * @param bModifiedEnabled True to retrieve only modified elements.
	 * @return Uri with notification param appended.
	 */
	public static Uri appendModified(Uri a_Uri, boolean bModifiedEnabled) {
		return appendUriParameter(a_Uri, PARAMETER_MODIFIED, bModifiedEnabled);
	}

	
	/**
	 * Append the uri with a Uri parameter
	 * 
	 * @param a_Uri URi to attach.
	 * @param a_StrParam Parameter for this parameter.
	 * @param bNotificationEnabled True for positif param.
	 * @return Uri with notification param appended
	 */
	protected static Uri appendUriParameter(Uri a_Uri, String a_StrParam, 
									   		boolean bNotificationEnabled) {
		// Null input returns null. appendQueryParameter adds rather than replaces, so two calls
		// with the same name leave two values, and getQueryParameter in sendNotify reads the
		// first.
		Uri oNeuUri = null;
		
		if (a_Uri != null) {
			Uri.Builder oBuilder = a_Uri.buildUpon();
			if (bNotificationEnabled) {
				oBuilder.appendQueryParameter(a_StrParam, "true");
			} else {
				oBuilder.appendQueryParameter(a_StrParam, "false");
			}		 
			oNeuUri = oBuilder.build();	
		}
		return oNeuUri;
	}
	
    /**
     * Inserts every row through one DatabaseUtils.InsertHelper on a_strTable; a_Url is only logged
     * and is not matched. The first row fixes the column set and, where its value is non-null, the
     * bound type of each column. Keys missing from the first row are never bound, and
     * a_InitialValues must hold at least one row. The return value is the length of the input
     * array.
     */
    @SuppressWarnings("null")
    public int bulkInsert(Uri a_Url, ContentValues[] a_InitialValues, String a_strTable) {
		int nReturnCount = 0;	
		
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "bulkInsert " + a_Url.toString());
	
		DatabaseUtils.InsertHelper dbInsert = new DatabaseUtils.InsertHelper(_openHelper.getWritableDatabase(), a_strTable);		
		// get known types
		int[] nTypes = new int[a_InitialValues[0].size()];
		int[] nIndexes = new int[nTypes.length]; 
		String[] strTokensKey = new String[nTypes.length]; 
		int nCountValues = 0;
		for (Iterator<Map.Entry<String, Object>> iterator = a_InitialValues[0].valueSet().iterator();
			 iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			nIndexes[nCountValues] = dbInsert.getColumnIndex(entry.getKey());
			strTokensKey[nCountValues] = entry.getKey();
			Object value = entry.getValue();
			// A null leaves the type unknown until a later row supplies a value. Classes other
			// than String, Integer and Long also stay at 0, TYPE_UNKNOWN, and go to the default
			// branch.
			if (value != null) {
				Class< ? extends Object> clazz = value.getClass();
				if (clazz == String.class) {
					nTypes[nCountValues] = TYPE_STRING;
				} else if (clazz == Integer.class) {
					nTypes[nCountValues] = TYPE_INTEGER;
				} else if (clazz == Long.class) {
					nTypes[nCountValues] = TYPE_LONG;
				}
			} else {
				nTypes[nCountValues] = TYPE_UNKNOWN;
			}
			nCountValues++;
		}

		for (int i = 0; i < a_InitialValues.length; i++) {
			// prepareForInsert starts a fresh row, so bindings from the previous row do not carry
			// over.
			dbInsert.prepareForInsert();
			for (int index = 0; index < strTokensKey.length; index++) {
				Object value = a_InitialValues[i].get(strTokensKey[index]);
				// A null binds SQL NULL whatever the recorded type.
				if (value == null) {
					dbInsert.bindNull(nIndexes[index]);
				} else {
					// The first non-null value of an unknown column fixes its type for all later
					// rows. For example, if the first row has age=null and the second has age=5
					// (Integer), the column becomes TYPE_INTEGER, so every later value there must
					// also be an Integer for the cast below.
					if (nTypes[index] == TYPE_UNKNOWN) {
						Class< ? extends Object> clazz = value.getClass();
						if (clazz == String.class) {
							nTypes[index] = TYPE_STRING;
						} else if (clazz == Integer.class) {
							nTypes[index] = TYPE_INTEGER;
						} else if (clazz == Long.class) {
							nTypes[index] = TYPE_LONG;
						}
					}
					switch (nTypes[index]) 	{
						case TYPE_INTEGER:
							dbInsert.bind(nIndexes[index], ((Integer) value).intValue());
							break;
							
						case TYPE_STRING:
							dbInsert.bind(nIndexes[index], (String) value);
							break;
							
						case TYPE_LONG:
							dbInsert.bind(nIndexes[index], ((Long) value).longValue());
							break;
							
						default:
							// Columns never recorded as String, Integer or Long are bound by
							// runtime class on each row: Float and Double as double, Boolean and
							// byte[] directly. Any other class leaves the column unbound for that
							// row.
							if (value instanceof Float || value instanceof Double) {
								dbInsert.bind(nIndexes[index], ((Number) value).doubleValue());
							} else if (value instanceof Boolean) {
								dbInsert.bind(nIndexes[index], ((Boolean) value).booleanValue());
							} else if (value instanceof byte[]) {
								dbInsert.bind(nIndexes[index], (byte[]) value);
							}
							break;
					}
				}
			}
			// execute inserts the row, and its returned row id is not checked.
			dbInsert.execute();
		}
		dbInsert.close();
		nReturnCount = a_InitialValues.length;
		return nReturnCount;
	}

    /**
     * Creates or upgrades the provider tables depending on the stored version.
     * 
     * @param a_Db Database to open.
     * @param a_dbversion Database component configuration.
     * @param a_resetVersion True to ignore the stored version.
     */
    public void onOpen(SQLiteDatabase a_Db, ServiceParserConfig.TDatabaseComponentClass a_dbversion, boolean a_resetVersion) {    	
    	// Version records live in the "coredb" preferences, keyed by the component alias or by its
    	// class name when no alias is set. Components that share an alias therefore share one
    	// record.
    	int nNewVersion = getProviderVersion();
    	String alias = null;
    	
    	if (a_dbversion != null) {
    		if (a_dbversion._alias != null) {
    			alias = a_dbversion._alias;
    		} else {
    			 alias = a_dbversion._class;
    		}
    		// -1 means no recorded version; a_resetVersion keeps that value, so the tables are
    		// created again.
    		int nLastVersion = -1; 
    		
    		if (!a_resetVersion) {
    	   		nLastVersion = PreferencesManager.getInt(_context , "coredb", alias, nLastVersion);
    		}
    		
    		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG 
    									+ "onCreate, providerId = " + getProviderId() 
    									+ ", last version = " + nLastVersion 
    									+ ", new version = "  + nNewVersion);
    		
    		
    		// Example: a stored 2 with provider version 3 runs onUpgrade(db, 2, 3) and then stores
    		// 3. A stored -1 or 0 runs onCreate, and a stored 3 with version 3 only logs. The new
    		// version is written only after onCreate or onUpgrade returns.
    		if (nNewVersion > nLastVersion) {
    			if (nLastVersion <= 0) {
    				onCreate(a_Db);
    			} else {
    				onUpgrade(a_Db, nLastVersion, nNewVersion);
    			}
    			PreferencesManager.setInt(_context , "coredb", alias, nNewVersion);
    		} else {
    			Log.i("CLONEPHONE", "Same version for the providerid : " + getProviderId());
    		}
    	} else {
    		// Without configuration nothing is created or upgraded.
    		Log.e("CLONEPHONE", "No version for the providerid : " + getProviderId());
    	}
    }
}

/*
 * Queries the sync provider's storage table asynchronously, once per storage type mapped from the
 * given database ids and then once for the total row with token 2. Each result row is cached in
 * mStorageTables under its query token. When the token-2 query completes, the stored total
 * available space is compared with the total occupied space. That comparison sets the warning
 * status preference to 2, 1 or 0, and the listener is told about limits, storage bundles added or
 * removed, and finally that fetching is done. The context must be an Activity, because results are
 * dropped once it is finishing.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.TStorage;
import com.dalvato.tools.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class RetrievedStorage  {

	private static final String TAG = "RetrievedStorage" + " - ";
	public static final String STORAGE_WARNING_STATUS = "storage_warning_status";
	public static final String AVAILABLE_SPACE_EARLIER = "available_space_earlier";
	private static final boolean SIMULATE_LIMIT_REACHED = false;
	private static final boolean SIMULATE_LIMIT_ALMOST_REACHED = false;
	private static final boolean SIMULATE_BUNDLE_ADDED = false;
	private static final boolean SIMULATE_BUNDLE_REMOVED = false;

	// Token of the final (total storage) query.
	private static final int LAST_TOKEN = 2;
	
	QueryHandler mQueryHandler;
	Context mContext;
	MainFlowController.IMainFlowUI queryCompleteListener;

	Map<Integer, TStorage> mStorageTables = new HashMap<Integer, TStorage>();

	protected final class QueryHandler extends AsyncQueryHandler{

		/**
		 * This is a double, so the percentage at the threshold checks is not truncated. For
		 * example, 950 occupied of 1000 available gives 95.0. It is reset to 0 before each fetch.
		 */
		double occupiedSpaceAll = 0;

		public QueryHandler(Context context){
			super(context.getContentResolver());
		}

		protected void onQueryComplete(int token, Object cookie, Cursor cursor){

			TStorage storage;
			int number = -1;
			int type = token;
			long availableSpace = -1;
			long occupiedSpace = -1;
			long availableSpaceEarlier;
			long availableSpaceAll;

			// Casting to Activity means a non-Activity context throws here on the first result.
			if (!((Activity)mContext).isFinishing() && cursor != null ){

				// Every row is written under the same key, so the last row of the cursor wins.
				for (boolean exist = cursor.moveToFirst(); exist; exist = cursor.moveToNext()){

					availableSpace 	= Long.valueOf(cursor.getLong(0));
					occupiedSpace 	= Long.valueOf(cursor.getLong(1));
					number 		  	= Integer.valueOf(cursor.getInt(2));

					storage = new TStorage(type, availableSpace, occupiedSpace, number);
					mStorageTables.put(type, storage);
				}

				cursor.close();
			}

			// This runs even when the cursor was null or empty. In that case occupiedSpace stays
			// -1.
			if (LAST_TOKEN == token){

				// Check for Warning Thresholds
				availableSpaceAll = PreferencesManager.getLong(mContext, "Settings", "AvailableSpaceAll", -1);
				availableSpaceEarlier = PreferencesManager.getLong(mContext, "Settings", AVAILABLE_SPACE_EARLIER, -1);
				occupiedSpaceAll = occupiedSpace;

				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE_SRV", TAG + "Previous Available Storage  " + availableSpaceEarlier);
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE_SRV", TAG + "Current Available Storage  " + availableSpaceAll);
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE_SRV", TAG + "Total Occupied Space  " + occupiedSpaceAll);

				// A non-positive total skips both the warning and the bundle checks, but the
				// fetched callback still fires.
				if (availableSpaceAll > 0) {

					// Check if storage limit has been reached
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE_SRV", TAG + "Total percentage  " + (occupiedSpaceAll/availableSpaceAll)*100);
					
					// The limit check uses >= while the almost-reached check uses a strict >, so a
					// percentage equal to LIMIT_ALMOST_REACHED yields status 0.
					if ( (((occupiedSpaceAll/availableSpaceAll)*100) >= AppConfig.LIMIT_REACHED) || SIMULATE_LIMIT_REACHED ) {
						if ( AppConfig.DEBUG )
							Log.d("CLONEPHONE_SRV", TAG + "Storage Limit Reached");
						PreferencesManager.setInt(mContext, "Settings", STORAGE_WARNING_STATUS, 2);
						queryCompleteListener.onStorageLimitReached();
					} else
						// Check if storage limit is almost reached
						if ( (((occupiedSpaceAll/availableSpaceAll)*100) > AppConfig.LIMIT_ALMOST_REACHED) || SIMULATE_LIMIT_ALMOST_REACHED ) {
							if ( AppConfig.DEBUG )
								Log.d("CLONEPHONE_SRV", TAG + "Storage Limit Almost Reached");
							PreferencesManager.setInt(mContext, "Settings", STORAGE_WARNING_STATUS, 1);
							queryCompleteListener.onStorageLimitAlmostReached();
						} else {
							PreferencesManager.setInt(mContext, "Settings", STORAGE_WARNING_STATUS, 0);
						}

					// Check if storage bundle has been added/removed
					if (availableSpaceEarlier > 0) {
						if (SIMULATE_BUNDLE_ADDED || (availableSpaceAll > availableSpaceEarlier)) {
							if ( AppConfig.DEBUG )
								Log.d("CLONEPHONE_SRV", TAG + "Storage Bundle Added " + (availableSpaceAll - availableSpaceEarlier));
							queryCompleteListener.onStorageBundleAdded(availableSpaceAll - availableSpaceEarlier);
						} else
							if (SIMULATE_BUNDLE_REMOVED || (availableSpaceAll < availableSpaceEarlier)) {
								if ( AppConfig.DEBUG )
									Log.d("CLONEPHONE_SRV", TAG + "Storage Bundle Removed " + (availableSpaceEarlier - availableSpaceAll));
								queryCompleteListener.onStorageBundleRemoved(availableSpaceEarlier - availableSpaceAll);
							}
					}

				} 
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE_SRV", TAG + "Storage Data Fetched");
				// This is called on every completion of the token-2 query, whether or not warnings
				// fired.
				queryCompleteListener.onStorageDataFetchedRemotely();

			}
		}
	}

	public RetrievedStorage(Context context, MainFlowController.IMainFlowUI listener){
		mQueryHandler = new QueryHandler(context);
		mContext = context;
		queryCompleteListener = listener;
	}

	public void fetchStorageDataRemotely(int[] dbIds){

		if (AppConfig.DEBUG)
			Log.v("CLONEPHONE_SRV", TAG + "fetchStorageDataRemote");

		Uri uri = null;
		int type 		= -1;
		// The reset keeps a previous fetch's total from carrying over.
		mQueryHandler.occupiedSpaceAll = 0;
		
		uri = Sync.Storage.CONTENT_URI;
		String[] projection	= new String[] {"availablespace", "occupiedspace", "number"};

		// An id not listed below leaves type unchanged, so it repeats the previous type's query,
		// or queries type -1 on the first pass.
		for (int i=0; i<dbIds.length; ++i){

			// Map database id to storage type
			switch (dbIds[i]) {
			case 2:			type = 4;	break;
			case 2048:		type = 8;	break;
			case 4096:		type = 32;	break;
			case 8192:		type = 64;	break;
			case 8388608:	type = 16;	break;
			}

			if (uri != null)
				mQueryHandler.startQuery(type, null, uri, projection, "type" + "=" + type, null, null);
		} 
		// The total query is started last with token 2, selecting rows where type=2, and its
		// completion triggers the threshold evaluation.
		type = LAST_TOKEN;
		if (uri != null)
			mQueryHandler.startQuery(type, null, uri, projection, "type" + "=" + type, null, null);
	}
}

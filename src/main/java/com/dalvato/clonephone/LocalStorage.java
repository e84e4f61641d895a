/*
 * Estimates whether the content selected for copying fits in the space stored in preferences.
 * fetchStorageDataLocal maps each requested id to a content provider URI and projection, then
 * starts one asynchronous query per id on the shared QueryHandler, using the id as the token. For
 * fetches that include media, onQueryComplete adds each row's first column (the file size) into
 * localSelectedSizeAll. When the token equals lastToken, it compares that total with the stored
 * available space and reports to the IMainFlowUI listener. hadMedia and the running total are
 * reset at the start of each fetch.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.tools.PreferencesManager;

public class LocalStorage {

	private static final String TAG = "LocalStorage - ";

	QueryHandler mQueryHandler;
	MainFlowController.IMainFlowUI queryCompleteListener;
	Context mContext;
	/**
	 * Set when any photo, video or music id is requested. It switches onQueryComplete from
	 * reporting success on every completion to summing sizes and checking the limit.
	 */
	boolean hadMedia = false;
	/**
	 * Id of the last query started; stays -1 until some fetch starts a query, and is not reset
	 * between fetches.
	 */
	int lastToken = -1;

	public LocalStorage(Context a_Context, MainFlowController.IMainFlowUI a_IStorage) {

		mQueryHandler = new QueryHandler(a_Context);
		mContext = a_Context;
		queryCompleteListener = a_IStorage;
	}

	/**
	 * Ids not matched by the switch are skipped, and a null array starts nothing, so the listener
	 * is never called. Example: {2, 4096} starts a contacts query and then a photo query, leaving
	 * lastToken at 4096 and hadMedia true.
	 */
	public void fetchStorageDataLocal(int[] a_DbIds) {
		if(AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV",TAG+"fetchStorageDataLocal");
		}

		hadMedia = false;
		mQueryHandler.localSelectedSizeAll = 0;

		Uri request = null;
		String[] columnProj = null;

		if(a_DbIds != null){
			for (int i = 0; i < a_DbIds.length; i++) {
				// Cleared on each pass so an unknown id does not re-send the previous id's URI.
				request = null;
				switch (a_DbIds[i]) {
					case 2: // contacts
						request = ContactsContract.Contacts.CONTENT_URI;
						columnProj = new String[] { "lookup" };
						break;
					case 2048: // calendar
						request = CalendarTools.Events.getUri();
						columnProj = new String[] { android.provider.BaseColumns._ID };
						break;
					case 4096: // photos
						request = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						// "_size" comes first so onQueryComplete can read the size with
						// getLong(0); the music projection holds only that column.
						columnProj = new String[] { "_size", MediaStore.Images.Media._ID };
						hadMedia = true;
						break;
					case 8192: // video
						request = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						columnProj = new String[] { "_size", MediaStore.Video.Media._ID };
						hadMedia = true;
						break;
					case 8388608: // music
						request = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						columnProj = new String[] { "_size" };
						hadMedia = true;
						break;
					default:
						break;
				}

				if(AppConfig.DEBUG) {
					Log.v("CLONEPHONE_SRV",TAG+"fetchStorageDataLocal hasMedia : "+hadMedia);
				}

				if (request != null) {
					// The last id queried is the last to complete, and only the completion whose
					// token matches lastToken runs the space check. The total at that moment
					// covers only queries that have already completed.
					lastToken = a_DbIds[i];
					mQueryHandler.startQuery(a_DbIds[i], null, request, columnProj, null, null, null);
				}
			}

		}

	}

	protected final class QueryHandler extends AsyncQueryHandler {

		/**
		 * Bytes summed over the media rows of completed queries in the current fetch. It is a
		 * double, so the percentage in isLimitAlmostReached is not integer division.
		 */
		double localSelectedSizeAll = 0;

		public QueryHandler(Context a_Context) {

			super(a_Context.getContentResolver());

		}

		/**
		 * Processes the result from a query, sums the media sizes and notifies
		 * the listener once the last query has completed.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie,
				Cursor cursor) {

			if(AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG+"onQueryComplete token : " + token);

			// Calendar- and contact-only fetches report success on every completion with no space
			// check, so the listener is called once per started query.
			if(!hadMedia) { //CALENDAR, CONTACT
				// success

				queryCompleteListener.onStorageDataFetchedLocally(true);

			} else if ((token == 2048 || token == 2) && token == lastToken && !hadMedia) {

				// success
				queryCompleteListener.onStorageDataFetchedLocally(true);

			} else {
				// mContext is cast to Activity, so this class must be built with an Activity
				// context. While the activity is finishing, rows are not summed but the space
				// check below still runs.
				if (!((Activity) mContext).isFinishing()) {
					long temp = 0;
					if (cursor != null) {
						boolean goOn = cursor.moveToFirst();
						while (goOn) {

							// Contact and calendar projections have no size column, so in a fetch
							// that includes media their rows are walked but never counted.
							if(token != 2 && token != 2048 ){
								temp = temp +  Long.valueOf(cursor.getLong(0));
								localSelectedSizeAll = localSelectedSizeAll + Long.valueOf(cursor.getLong(0));
							}

							goOn = cursor.moveToNext();

						}
						cursor.close();
						if(AppConfig.DEBUG)
							Log.d("CLONEPHONE", TAG+"onQueryComplete Selected Total INDIVIDUAL : " + temp);
					}


				}

				if(AppConfig.DEBUG)
					Log.d("CLONEPHONE_SRV", TAG+"onQueryComplete Selected Total Size : " + localSelectedSizeAll);

				if(AppConfig.DEBUG)
					Log.d("CLONEPHONE_SRV", TAG+"onQueryComplete Selected Total Size in MB : " + (double) localSelectedSizeAll / (1024.0 * 1024.0));

				// Falls back to AppConfig.AVAILABLE_SPACE_T1 when nothing is stored under
				// "AvailableSpaceAll".
				long availableSizeAll = PreferencesManager.getLong(mContext, "Settings", "AvailableSpaceAll", AppConfig.AVAILABLE_SPACE_T1);
				if(AppConfig.DEBUG)
					Log.d("CLONEPHONE_SRV", TAG+"Available Storage Space : " + availableSizeAll);
				if (token == lastToken) {

					boolean isSuccess = true;

					// Allows a 1 MB margin: with 500 MB available, the limit is hit only once the
					// selection reaches 501 MB, which is 525,336,576 bytes.
					if( (localSelectedSizeAll) >=(availableSizeAll + (1 * 1024 * 1024))) {
						if(AppConfig.DEBUG)
							Log.d("CLONEPHONE_SRV", TAG+"onStorageLimitReached");

						isSuccess = false;
						queryCompleteListener.onStorageLimitReached();
						// main screen will take care of this event


					} else {
						// success
						if (isLimitAlmostReached(availableSizeAll)) {

							if(AppConfig.DEBUG)
								Log.d("CLONEPHONE_SRV", TAG+"onStorageLimitAlmostReached");
							queryCompleteListener.onStorageLimitAlmostReached();
						}
					}

					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE_SRV", TAG + "Success -- start sync");


					// Reached only for the completion whose token equals lastToken, after any
					// limit callback; it reports false only when the limit was reached.
					queryCompleteListener.onStorageDataFetchedLocally(isSuccess);
				}
			}

		}

		/**
		 * True when the total exceeds AppConfig.LIMIT_ALMOST_REACHED percent of the available
		 * space; for example, 450 MB of 500 MB gives 90. A non-positive available size never
		 * counts, which also avoids dividing by zero.
		 */
		public boolean isLimitAlmostReached(long a_availableSizeAll) {
			boolean isReached = false;
			if(a_availableSizeAll > 0){
				if((localSelectedSizeAll / a_availableSizeAll * 100) > AppConfig.LIMIT_ALMOST_REACHED ) {
					isReached = true;
				}
			}
			return isReached;
		}

	}

}

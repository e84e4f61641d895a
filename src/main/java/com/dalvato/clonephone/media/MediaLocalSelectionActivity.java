/*
 * Lets the user pick local photos (mMediaType 1) or videos (any other value) from external
 * MediaStore storage and returns the chosen ids as the activity result. onCreate builds SQL
 * selections from path filters and optional size limits, then starts an asynchronous query;
 * changeData binds each row, and UploadGalleryAdapter loads thumbnails and check marks. setTexts
 * runs a synchronous query for media added since the last backup, which the "select new" button
 * uses. Every selection change updates mSelectedIds and mSelectedSizeSum together, and the sum
 * drives a size alert. The back key calls save, which sets the result and finishes.
 */
package com.dalvato.clonephone.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.mapping.android.BMapping;
import com.dalvato.sync.client.media.IImageThumbnail;
import com.dalvato.sync.client.media.IVideoThumbnail;
import com.dalvato.sync.client.media.MediaFactory;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.widget.MyPhotoCacheAdapter;
import com.dalvato.widget.PhotoAdapter;

import java.util.ArrayList;
import java.util.Map;

import uk.co.ee.clonephone.R;

public class MediaLocalSelectionActivity extends MediaSelectionActivity {

	// Debug
	private final static String TAG = MediaLocalSelectionActivity.class
			.getSimpleName() + " - ";

	/**
	 * Bundle key for the selected byte total, so the sum survives recreation along with the count
	 * text.
	 */
	private static final String STATE_OUT_SELECTED_SIZE_SUM = "mSelectedSizeSum";

	/**
	 * The same token is used to cancel and to start, so a new startQuery drops any pending one.
	 */
	private static final int QUERY_TOKEN = 42;

	/**
	 * Both filters are wrapped in parentheses because they are appended after an AND; without them
	 * "size < x AND a OR b" would let paths matching b skip the size limit.
	 */
	public static final String PATH_FILTER_PHOTO = "(" + Media.DATA
			+ " LIKE '%DCIM%'" + " OR " + Media.DATA + " LIKE '%Images%'"
			+ ")";

	public static final String PATH_FILTER_VIDEO = "(" + Media.DATA
			+ " LIKE '%DCIM%'" + " OR " + Media.DATA + " LIKE '%Videos%'"
			+ ")";

	// Indicates if it is the first backup of this media type
	private boolean mFirstBackup;

	// Media size sum
	private long mSelectedSizeSum;

	// All new Media
	private ArrayList<String> mNewMediaIds;
	/**
	 * Total SIZE of mNewMediaIds, copied into mSelectedSizeSum when "select new" is pressed.
	 */
	private long mNewMediaSizeSum;

	// Thumbnail generator
	private IImageThumbnail photoThumbnailGenerator;
	/**
	 * onCreate creates only the generator that matches mMediaType and leaves the other null;
	 * fetchPhoto branches on the same test.
	 */
	private IVideoThumbnail videoThumbnailGenerator;

	// Map media date
	private Map<String, Long> mSyncDateMap;

	// Photo selection
	private String mPhotoSelection;

	// Video selection
	private String mVideoSelection;

	@Override
	public void onCreate(Bundle a_savedInstanceState) {
		super.onCreate(a_savedInstanceState);

		// Shows the count of whatever mSelectedIds already holds before any query returns.
		setSelectedCount();

		final TextView title = (TextView) findViewById(R.id.screen_header);
		if (mMediaType == 1) {
			title.setText(R.string.photo_selection_backup_header);
			photoThumbnailGenerator = MediaFactory.createThumbnailGenerator();
		} else {
			title.setText(R.string.video_selection_backup_header);
			videoThumbnailGenerator = MediaFactory
					.createVideoThumbnailGenerator();
		}

		// date reference = 0 => it must be select all
		mFirstBackup = MediaTools.getLastBackupDate(this, mMediaType) == 0;
		// A last backup date of 0 means no earlier backup, so the left button selects every row
		// instead of only new ones.
		if (mFirstBackup) {
			mButtonLeft.setText(R.string.media_selection_button_select_all);
		} else {
			mButtonLeft.setText(R.string.media_selection_button_select_new);
		}

		mSyncDateMap = BMapping.getSyncDateMap(this, mDbId);

		// get maximum photo and video sizes in Settings (if there are any)
		long lMaxPhotoSize = SyncCoreServices.syncMaxPhotoSize(this);
		long lMaxVideoSize = SyncCoreServices.syncMaxVideoSize(this);
		// A positive limit adds a size clause; for example, 5000000 gives "_size < 5000000 AND
		// (...)". A zero or negative value means no limit.
		if (lMaxPhotoSize > 0) {
			mPhotoSelection = Media.SIZE + " < " + lMaxPhotoSize + " AND "
					+ PATH_FILTER_PHOTO;
		} else {
			mPhotoSelection = PATH_FILTER_PHOTO;
		}
		if (lMaxVideoSize > 0) {
			mVideoSelection = Media.SIZE + " < " + lMaxVideoSize + " AND "
					+ PATH_FILTER_VIDEO;
		} else {
			mVideoSelection = PATH_FILTER_VIDEO;
		}

		// Runs after both selection strings are set, because startQuery reads them.
		startQuery();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(STATE_OUT_SELECTED_SIZE_SUM, mSelectedSizeSum);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restores only the byte sum here, then refreshes the count text.
		if (savedInstanceState != null) {
			mSelectedSizeSum = savedInstanceState
					.getLong(STATE_OUT_SELECTED_SIZE_SUM);

			// Change the texts
			setSelectedCount();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if activity has to be closed
		switch (keyCode) {
		// Back records the selection and returns RESULT_OK instead of a plain cancel; returning
		// true skips the default handling.
		case KeyEvent.KEYCODE_BACK:
			// Do what backup needs (record selection)
			save();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set the counter value for the selected media using mSelectedIds size
	 */
	protected void setSelectedCount() {
		mSelectedCount.setText(String.format(getResources().getString(
				R.string.media_selection_count), mSelectedIds.size()));
	}

	@Override
	protected void setTexts() {
		// Runs a synchronous query on the calling thread, so mNewMediaIds and mNewMediaSizeSum are
		// current before the title is built.
		retrieveNewMediaIds();

		TextView title = (TextView) findViewById(R.id.title);
		TextView text = (TextView) findViewById(R.id.text);
		TextView text2 = (TextView) findViewById(R.id.text2);

		int titleId = mFirstBackup ? R.string.media_local_selection_title_first_backup
				: R.string.media_local_selection_title_next_backup;
		int newMediaCount = mNewMediaIds == null ? 0 : mNewMediaIds.size();
		int mediaTypeId;
		int mediasId;
		if (mMediaType == 1) {
			// The plural is used only when the count is above 1, so 0 and 1 both use the singular
			// word.
			mediaTypeId = newMediaCount > 1 ? R.string.photos : R.string.photo;
			mediasId = R.string.photos;
		} else {
			mediaTypeId = newMediaCount > 1 ? R.string.videos : R.string.video;
			mediasId = R.string.videos;
		}

		title.setText(String.format(getString(titleId), newMediaCount,
				getString(mediaTypeId)));
		text.setText(String.format(getString(R.string.media_local_selection_text), getString(mediasId)));
		text2.setText(String.format(getString(R.string.media_local_selection_text2), getString(mediasId)));

		// there are no photos
		if ((mAdapter.getCursor() == null)
				|| (mAdapter.getCursor().getCount() == 0)) {
			// With no cursor or no rows, both buttons are disabled; nothing in this class enables
			// them again.
			mButtonLeft.setEnabled(false);
			mButtonRight.setEnabled(false);
		}
	}

	/**
	 * Get the last backup date for this mediaType and store the ids and the
	 * size sum of the media added since this backup date
	 */
	public void retrieveNewMediaIds() {
		Cursor cursor = null;
		long lastBackupDate;

		switch (mMediaType) {
		case 1:
			// Query all new Photos
			// We use the user setting value for last photo backup date
			// it's in ms so we have to divide it by 1000
			lastBackupDate = PreferencesManager.getLong(this,
					"preflastsync", "photo", 0L) / 1000L;
			// The preference holds milliseconds while DATE_ADDED holds seconds, so it is divided
			// by 1000 (1700000000000 becomes 1700000000). The strict ">" leaves out media added in
			// the same second, and a default of 0 counts every matching row as new.
			cursor = getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI,
					new String[] { ImageColumns._ID, ImageColumns.SIZE },
					ImageColumns.DATE_ADDED + "> ? AND " + mPhotoSelection,
					new String[] { Long.toString(lastBackupDate) }, null);
			break;

		case 2:
			// Query all new Videos
			// We use the user setting value for last video backup date
			// it's in ms so we have to divide it by 1000
			lastBackupDate = PreferencesManager.getLong(this,
					"preflastsync", "video", 0L) / 1000L;
			cursor = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { VideoColumns._ID, VideoColumns.SIZE },
					VideoColumns.DATE_ADDED + "> ? AND " + mVideoSelection,
					new String[] { Long.toString(lastBackupDate) }, null);
			break;

		// Any other type leaves cursor null, so the previous mNewMediaIds and sum are kept
		// unchanged.
		default:
			break;
		}

		// Store all ids in an ArrayList
		if (cursor != null) {
			// A fresh list and zeroed sum each call, so the results replace earlier ones and are
			// not appended.
			mNewMediaIds = new ArrayList<String>();
			mNewMediaSizeSum = 0;
			for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor
					.moveToNext()) {
				mNewMediaIds.add(String.valueOf(cursor.getLong(0)));
				// Column 1 is SIZE in both projections above.
				mNewMediaSizeSum += Long.valueOf(cursor.getLong(1));
			}
			cursor.close();
		}
	}

	/**
	 * Photos also fetch ORIENTATION as column 2, which changeData reads; both lists are ordered
	 * newest first.
	 */
	public void startQuery() {
		mQueryHandler.cancelOperation(QUERY_TOKEN);

		if (mMediaType == 1) {
			mQueryHandler.startQuery(QUERY_TOKEN, null,
					Media.EXTERNAL_CONTENT_URI, new String[] { ImageColumns._ID,
							ImageColumns.SIZE, ImageColumns.ORIENTATION }, mPhotoSelection, null,
					ImageColumns.DATE_ADDED + " DESC");
		} else {
			mQueryHandler.startQuery(QUERY_TOKEN, null,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { VideoColumns._ID,
							VideoColumns.SIZE }, mVideoSelection, null,
					VideoColumns.DATE_ADDED + " DESC");
		}
	}

	/**
	 * When the user clicks a button
	 */
	@Override
	public void onClick(final View a_View) {
		final ImageCache lCache;

		switch (a_View.getId()) {
		case R.id.button_left:
			// Select all
			if (mFirstBackup) {
				// Walks the adapter's own cursor, which moves its position; notifyDataSetChanged
				// then redraws the check marks.
				Cursor cursor = mAdapter.getCursor();
				if (cursor != null) {
					mSelectedIds.clear();
					mSelectedSizeSum = 0;
					for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor
							.moveToNext()) {
						mSelectedIds.add(String.valueOf(cursor.getLong(0)));
						mSelectedSizeSum += Long.valueOf(cursor.getLong(1));
					}
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// Select all new Media
				mSelectedIds = (ArrayList<String>) mNewMediaIds.clone();
				// The clone above keeps later toggles from changing mNewMediaIds, so "select new"
				// can be pressed again with the same result.
				mSelectedSizeSum = mNewMediaSizeSum;
				mAdapter.notifyDataSetChanged();
			}
			break;

		case R.id.button_right:
			// Clear selection
			mSelectedIds.clear();
			mSelectedSizeSum = 0;
			mAdapter.notifyDataSetChanged();
			break;

		default:

			// Toggle the selection of the clicked media
			lCache = (ImageCache) a_View.getTag();

			// remove doubles as the membership test: a false return means the item was not
			// selected, so it is added instead. The size changes by the MediaSize that changeData
			// stored.
			if (!mSelectedIds.remove(lCache.PhotoInfos.Guid)) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "onClick, selected imageId = " + lCache.PhotoInfos.Guid); //$NON-NLS-1$
				}

				mSelectedIds.add(lCache.PhotoInfos.Guid);

				// Display checked state
				this.setCheckView(lCache, true);
				mSelectedSizeSum += lCache.MediaSize;
			} else {
				// Display unchecked state
				this.setCheckView(lCache, false);
				mSelectedSizeSum -= lCache.MediaSize;
			}
		}

		// show count
		setSelectedCount();

		// check total media size
		checkSelectedSizeSum();
	}

	/**
	 * Check selected file size and open a popup if it's big. NB: The popup is
	 * shown again only after the size sum dropped below the limit.
	 */
	private void checkSelectedSizeSum() {
		// The popup fires only when the sum crosses the threshold. For example, once the sum
		// passes the limit the flag turns false, later additions stay silent, and dropping below
		// re-arms it. The size is shown in MiB by integer division, so 157286400 bytes shows as
		// 150.
		if (mShowSizeAlert) {
			if (mSelectedSizeSum >= AppConfig.ALERT_FILE_BACKUP_SIZE) {
				String lMessage = String.format(
						getString(R.string.popup_backup_time),
						mSelectedSizeSum / 1024 / 1024);
				PopupActivity.launchPopup(this, 0, lMessage, R.string.button_ok, 0, 0);
			}
		}
		mShowSizeAlert = (mSelectedSizeSum < AppConfig.ALERT_FILE_BACKUP_SIZE);

	}

	/**
	 * Return the selected ids as the activity result and close it
	 */
	protected void save() {
		// Copies the ids into an array in list order for the "syncids" extra; "mediatype" tells
		// the caller which kind they are.
		String[] lList = new String[mSelectedIds.size()];
		int i = 0;
		for (final String item : mSelectedIds) {
			lList[i++] = item;
		}

		final Intent lResult = new Intent();
		lResult.putExtra("mediatype", mMediaType);
		lResult.putExtra("syncids", lList);
		setResult(Activity.RESULT_OK, lResult);
		finish();
	}

	@Override
	protected void changeData(ImageCache aCache, Cursor aCursor) {
		// The column order follows the startQuery projection. Guid is the MediaStore _ID as text,
		// and Url reuses it.
		aCache.PhotoInfos.Guid = String.valueOf(aCursor.getLong(0));
		aCache.PhotoInfos.Url = aCache.PhotoInfos.Guid;
		aCache.MediaSize = aCursor.getLong(1);
		if (mMediaType == 1) {
			// Only the photo query has a third column.
			aCache.PhotoInfos.Orientation = aCursor.getInt(2);
		}
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "changeData a_Cache.Guid " + aCache.PhotoInfos.Guid); //$NON-NLS-1$
		}
	}

	@Override
	protected MyPhotoCacheAdapter buildPhotoAdapter() {
		return new UploadGalleryAdapter(this);
	}

	public class UploadGalleryAdapter extends MyPhotoCacheAdapter {

		public UploadGalleryAdapter(Context a_context) {
			super(a_context);
		}

		@Override
		public Bitmap fetchPhoto(PhotoAdapter.PhotoCache.PhotoInfos a_guid) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "fetchPhoto a_photoCache.Guid " + a_guid.Guid); //$NON-NLS-1$
			}
			Bitmap lBitmap = null;

			// Turns the Guid text back into the numeric MediaStore id that the thumbnail calls
			// need.
			long mediaId = Long.valueOf(a_guid.Guid);

			try {
				if (mMediaType == 1) {
					// Photos use MICRO_KIND thumbnails; videos use the generator's default size.
					lBitmap = photoThumbnailGenerator.getThumbnail(
							getContentResolver(), mediaId,
							MediaStore.Images.Thumbnails.MICRO_KIND);
					// orientation
					if (lBitmap != null && a_guid.Orientation != 0) {
						// Rotates by the stored degrees. A 90 value gives a new bitmap with width
						// and height swapped, because the bitmap is not rotated when stored.
						Matrix lMatrix = new Matrix();
						lMatrix.setRotate(a_guid.Orientation);
						lBitmap = Bitmap.createBitmap(lBitmap, 0, 0, lBitmap
								.getWidth(), lBitmap.getHeight(), lMatrix,
								false);
					}
				} else {
					lBitmap = videoThumbnailGenerator
							.getThumbnail(getContentResolver(), mediaId);
				}

				if (lBitmap != null) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "fetchPhoto retrieved"); //$NON-NLS-1$
					}
				} else {
					if (AppConfig.DEBUG) {
						Log.e("CLONEPHONE", TAG + "fetchPhoto retrieved FAILED"); //$NON-NLS-1$
					}
				}
			} catch (OutOfMemoryError e) {
				if (AppConfig.DEBUG) {
					Log.e("CLONEPHONE", TAG + "fetchPhoto Out of Memory"); //$NON-NLS-1$
				}
				// Out of memory returns null, the same result as a failed fetch.
				lBitmap = null;
			}

			return lBitmap;
		}

		@Override
		public void setPhoto(PhotoAdapter.PhotoCache a_photoCache, Bitmap a_bitmap) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "setPhoto a_photoCache.Guid " + a_photoCache.PhotoInfos.Guid); //$NON-NLS-1$
			}
			final ImageCache lCache;

			try {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "setPhoto retrieved"); //$NON-NLS-1$
				}
				a_photoCache.ImageView.setImageBitmap(a_bitmap);

				// setChecked and setVisible
				lCache = (ImageCache) a_photoCache;
				// The check mark and date are bound after the image, whether this path succeeds or
				// setDefaultPhoto is used.
				finalizeBindView(lCache);
			} catch (OutOfMemoryError e) {
				if (AppConfig.DEBUG) {
					Log.e("CLONEPHONE", TAG + "setPhoto OutOfMemoryError FAILED"); //$NON-NLS-1$
				}
				// Clearing the image is tried again so a recycled view does not keep a stale
				// bitmap; a second failure is ignored.
				try {
					a_photoCache.ImageView.setImageBitmap(null);
				} catch (OutOfMemoryError e2) {
					// Nothing to do
				}
			}
		}

		@Override
		public void setDefaultPhoto(PhotoAdapter.PhotoCache a_photoCache) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "setDefaultPhoto a_photoCache.Guid " + a_photoCache.PhotoInfos.Guid); //$NON-NLS-1$
			}
			final ImageCache lCache;

			// With no bitmap, the view is blanked but still gets its check state and date.
			a_photoCache.ImageView.setImageBitmap(null);

			// setChecked and setVisible
			lCache = (ImageCache) a_photoCache;
			finalizeBindView(lCache);
		}

		private void finalizeBindView(ImageCache lCache) {
			long mediaId = Long.valueOf(lCache.PhotoInfos.Guid);

			// Checked index
			lCache.CheckView.setVisibility(View.VISIBLE);
			// Check state is read from mSelectedIds every time, so recycled views show the current
			// selection and not an old one.
			setCheckView(lCache, mSelectedIds.contains(lCache.PhotoInfos.Guid));

			// show date
			Long date = mSyncDateMap.get(String.valueOf(mediaId));
			// Only a positive date from the sync map is shown, as a numeric date. Otherwise the
			// view is hidden with INVISIBLE, which keeps its space in the layout.
			if ((date != null) && (date > 0)) {
				lCache.DateView.setVisibility(View.VISIBLE);
				lCache.DateView.setText(DateUtils.formatDateTime(MediaLocalSelectionActivity.this, date,
						DateUtils.FORMAT_NUMERIC_DATE));
			} else {
				lCache.DateView.setVisibility(View.INVISIBLE);
			}
		}
	}
}

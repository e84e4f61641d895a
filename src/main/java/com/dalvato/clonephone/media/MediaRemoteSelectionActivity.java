/*
 * Lets the user pick remote photos or videos to restore, showing thumbnails the sync service
 * writes into the local Browsing table. A first batch of thumbnails is requested through
 * SyncCoreServices when the screen opens. The More button either widens the local query or
 * requests the next batch. A SyncEventReceiver follows sync broadcasts, keeps its own sync apart
 * from others by the cookie sent with it, and requeries the gallery as items arrive. The paging
 * counters, sync state and cookie survive recreation through the saved state. save(), run by the
 * back key, returns the selection and paging counters as the result intent so a caller can reopen
 * the screen where it was.
 */
package com.dalvato.clonephone.media;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncIntent;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.widget.MyPhotoCacheAdapter;
import com.dalvato.widget.PhotoAdapter;

import uk.co.ee.clonephone.R;

/**
 * Fields such as mGallery, mSelectedIds, mSelectAll, mQueryHandler, mAdapter, mMediaType and
 * mShowSizeAlert are not declared here and come from MediaSelectionActivity.
 */
public class MediaRemoteSelectionActivity extends MediaSelectionActivity {
	private static final String	TAG							= MediaRemoteSelectionActivity.class.getSimpleName()
																	+ " - ";
	/**
	 * Identifies the gallery query so startQuery can cancel a pending one before issuing the next.
	 */
	private static final int	QUERY_TOKEN					= 42;
	/**
	 * Number of syncstate 5 broadcasts between two cursor requeries; with 3, a requery is posted
	 * on the 3rd, 6th, 9th event and so on.
	 */
	private static final int	TRIGGER_REQUERY				= 3;
	/**
	 * Value mPopupId holds while no error popup has been launched; displayErrorIfAny opens a popup
	 * only in that case.
	 */
	private static final int	REQUEST_CODE_NONE			= -1;
	private static final int	REQUEST_CODE_NETWORK_ALERT	= 0;
	private static final int	REQUEST_CODE_SYNC_ALERT		= 1;
	private static final int	REQUEST_CODE_ALERT_BAD_ACCOUNT	= 5;
	private static final int	REQUEST_CODE_ALERT_SIZE		= 10;
	// version upgrader
	private static final int	REQUEST_CODE_VERSION_CRITICAL	= 6;
	private static final int	REQUEST_CODE_VERSION_AVAILABLE	= 7;

	/**
	 * Extra keys read from the launch intent in init and written back by save, so the paging state
	 * goes round trip through the caller.
	 */
	public static final String	PARAM_TOTAL_ITEM_COUNT		= "totalitemcount";
	public static final String	PARAM_RECEIVED_ITEM_COUNT	= "receiveditemcount";
	public static final String	PARAM_START_SYNC_POS		= "startsyncpos";
	public static final String	PARAM_ITEM_LIMIT			= "itemlimit";

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String	STATE_OUT_TOTAL_ITEM_COUNT		= "mTotalItemCount";
	private static final String	STATE_OUT_RECEIVED_ITEM_COUNT	= "mReceivedItemCount";
	private static final String	STATE_OUT_START_SYNC_POS		= "mStartSyncPos";
	private static final String	STATE_OUT_ITEM_LIMIT			= "mItemLimit";
	private static final String	STATE_OUT_SYNC_STATE			= "mSyncState";
	private static final String	STATE_OUT_SYNC_COOKIE			= "mSyncCookie";

	/**
	 * WAITING means another sync was running and this screen starts its own when that one ends;
	 * IN_PROGRESS means its own sync was started; TERMINATED means its sync ended or the data was
	 * already present.
	 */
	private static final int	SYNC_STATE_WAITING		= 0;
	private static final int	SYNC_STATE_IN_PROGRESS	= 1;
	private static final int	SYNC_STATE_TERMINATED	= 2;

	/**
	 * Number of remote items, from the launch intent or from the size extra of syncstate 13 or 24;
	 * 0 means not known yet, or that the sync could not start.
	 */
	private int					mTotalItemCount;
	/**
	 * Number of positions already present in the local table, counting the blank rows added before
	 * a batch.
	 */
	private int					mReceivedItemCount;
	/**
	 * Start position of the batch requested most recently.
	 */
	private int					mStartSyncPos;
	/**
	 * Number of rows the gallery query shows; grows by THUMB_PAGE_SIZE on each More click.
	 */
	private int					mItemLimit;
	private int					mSyncState;

	private Button				mButtonMore;
	private ProgressBar			mProgressIcon;
	/**
	 * True while mRequery is posted and has not run yet, so no more than one requery is queued at
	 * a time.
	 */
	private boolean				mRequerying;
	private SyncEventReceiver	mSyncEventReceiver;
	/**
	 * Timestamp sent with this screen's sync; set to -1 once that sync ends.
	 */
	private long				mSyncCookie;
	private PowerManager.WakeLock	mWakeLock;
	private IntentFilter		mFilter;
	private int					mPopupId	= -1;
	/**
	 * Counts syncstate 5 events since the last requery.
	 */
	private int					mCurrentItemCount	= 0;
	
	/**
	 * Created on the main thread, so mRequery runs there.
	 */
	private Handler				mHandler = new Handler();

	@Override
	public void onCreate(Bundle a_SavedInstanceState) {
		super.onCreate(a_SavedInstanceState);

		// Header management
		TextView header = (TextView) this.findViewById(R.id.screen_header);
		// Media type 1 takes the photo strings, any other value the video strings.
		if (mMediaType == 1) {
			header.setText(R.string.photo_selection_restore_header);
		} else {
			header.setText(R.string.video_selection_restore_header);
		}

		// Load view
		View footerView = mInflater.inflate(R.layout.media_gallery_footer, mGallery, false);
		// The footer added to the gallery holds button_next, which acts as the More button.
		mGallery.addFooterView(footerView);
		mButtonMore = (Button) this.findViewById(R.id.button_next);
		mButtonMore.setOnClickListener(this);

		// Wake lock to do not be disconnected by the system
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen bright, turns it on when acquired and leaves it on a short time after
		// release.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "SyncUIWakeLock");
		// Not reference counted, so one release ends the hold however many times startSync and
		// onResume acquired it.
		mWakeLock.setReferenceCounted(false);

		// Progress icon for remote sync
		mProgressIcon = (ProgressBar) this.findViewById(R.id.progressbar);

		// On recreation the counters come from onRestoreInstanceState, and the receiver is built
		// in onResume.
		if (a_SavedInstanceState == null) {
			// Initialization if the screen has been opened for the first time
			init();
		}
	}

	/**
	 * true hides the gallery and the selected count and shows the spinner; false does the reverse.
	 */
	private void setProgressIcon(boolean b) {
		int visibility = b ? View.GONE : View.VISIBLE;
		mGallery.setVisibility(visibility);
		mSelectedCount.setVisibility(visibility);
		visibility = b ? View.VISIBLE : View.GONE;
		mProgressIcon.setVisibility(visibility);
	}

	/**
	 * The More button shows while the query limit is below the total; e.g. limit 20 with total 50
	 * shows it, limit 60 with total 50 hides it.
	 */
	private void updateButtonMoreState() {
		if (mItemLimit < mTotalItemCount) {
			mButtonMore.setVisibility(View.VISIBLE);
			mButtonMore.setEnabled(true);
		} else {
			mButtonMore.setVisibility(View.GONE);
		}
	}

	/**
	 * With select all, mSelectedIds holds the items left out, so the count is total minus its
	 * size; e.g. total 40 with 3 unchecked gives 37.
	 */
	protected void setSelectedCount() {
		int selectedCount = 0;

		// Change selected count text
		if (mSelectAll) {
			selectedCount = mTotalItemCount - mSelectedIds.size();
		} else {
			selectedCount = mSelectedIds.size();
		}

		mSelectedCount.setText(String.format(getResources().getString(R.string.media_selection_count), selectedCount));
	}

	protected void setTexts() {
		TextView title = (TextView) findViewById(R.id.title);
		TextView text = (TextView) findViewById(R.id.text);
		TextView text2 = (TextView) findViewById(R.id.text2);
		int titleId = R.string.media_remote_selection_title;
		int mediaId = R.string.photo;
		int mediasId = R.string.photos;

		if (mMediaType == 1) {
			// Singular wording is used when the total is 0 or 1.
			if (mTotalItemCount <= 1) {
				mediaId = R.string.photo;
			} else {
				mediaId = R.string.photos;
			}
			mediasId = R.string.photos;
		} else {
			if (mTotalItemCount <= 1) {
				mediaId = R.string.video;
			} else {
				mediaId = R.string.videos;
			}
			mediasId = R.string.videos;
		}

		title.setText(String.format(getString(titleId), mTotalItemCount, getString(mediaId)));
		text.setText(String.format(getString(R.string.media_remote_selection_text), getString(mediasId)));
		text2.setText(String.format(getString(R.string.media_remote_selection_text2), getString(mediasId)));

		// The select all and select none buttons are useless with nothing to show, so they are
		// disabled at a total of 0.
		if (mTotalItemCount == 0) {
			mButtonLeft.setEnabled(false);
			mButtonRight.setEnabled(false);
		} else {
			mButtonLeft.setEnabled(true);
			mButtonRight.setEnabled(true);
		}
	}

	private void init() {
		// Initialize parameters
		mTotalItemCount = getIntent().getIntExtra(PARAM_TOTAL_ITEM_COUNT, 0);
		mReceivedItemCount = getIntent().getIntExtra(PARAM_RECEIVED_ITEM_COUNT, 0);
		mStartSyncPos = getIntent().getIntExtra(PARAM_START_SYNC_POS, 0);
		mItemLimit = getIntent().getIntExtra(PARAM_ITEM_LIMIT, 0);

		// Create broadcast receiver
		CreateSyncEventReceiver();

		// 0 means the caller passed no limit.
		if (mItemLimit == 0) {
			mItemLimit = AppConfig.THUMB_PAGE_SIZE;
		}

		// Fill adapter from local database
		startQuery();

		// A total of 0 means no count has been received for this screen yet.
		if (mTotalItemCount == 0) {
			// Remote media not synced locally yet
			setProgressIcon(true);

			// Check if a sync is already in progress
			if (SyncCoreServices.isSyncing(this)) {
				// The receiver starts this screen's sync on the next syncterminated carrying
				// another cookie.
				mSyncState = SYNC_STATE_WAITING;
			} else {
				// The first batch covers THUMB_PAGE_COUNT pages of THUMB_PAGE_SIZE items from
				// position 0.
				startSync(0, AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE);
			}
		} else {
			// Remote media already synced, enable the screen
			mSyncState = SYNC_STATE_TERMINATED;
			setSelectedCount();
			updateButtonMoreState();
		}
	}

	/**
	 * Builds the receiver and its filter only once; the broadcast permission makes Android deliver
	 * only broadcasts from senders holding AppConfig.PERMISSION_INTERNAL_BROADCAST.
	 */
	protected void CreateSyncEventReceiver() {
		// Create broadcast receiver
		if (mSyncEventReceiver == null) {
			mSyncEventReceiver = new SyncEventReceiver();
			mFilter = new IntentFilter("uk.co.ee.clonephone.service.sync.SyncManager.syncstate");
			mFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");
			mFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
			registerReceiver(mSyncEventReceiver, mFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			// BroadcastReceiver cannot report whether it is registered, so this flag lets
			// onResume, onPause and onDestroy avoid registering twice or unregistering an
			// unregistered receiver, which Android rejects with an exception.
			mSyncEventReceiver._bIsRegistered = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Null after onPause dropped the receiver.
		if (mSyncEventReceiver == null) {
			CreateSyncEventReceiver();
		}

		if (!mSyncEventReceiver._bIsRegistered) {
			registerReceiver(mSyncEventReceiver, mFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			mSyncEventReceiver._bIsRegistered = true;
		}

		// Wake lock to avoid to be disconnected by the system in the middle of a sync
		if (mSyncState == SYNC_STATE_IN_PROGRESS) {
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		// Unless this screen's sync is running, the receiver is dropped as well, so onResume builds
		// and registers a new one. Otherwise it stays registered to get the end of that sync.
		if (mSyncEventReceiver != null && mSyncEventReceiver._bIsRegistered && mSyncState != SYNC_STATE_IN_PROGRESS) {
			unregisterReceiver(mSyncEventReceiver);
			mSyncEventReceiver._bIsRegistered = false;
			mSyncEventReceiver = null;
		}

		// Released on each pause; with no reference counting this one call ends the hold.
		mWakeLock.release();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Also removes a receiver that onPause kept because a sync was running.
		if (mSyncEventReceiver != null && mSyncEventReceiver._bIsRegistered) {
			unregisterReceiver(mSyncEventReceiver);
			mSyncEventReceiver._bIsRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle a_SavedInstanceState) {
		// The cookie is saved as well so a recreated screen can still match the broadcasts of the
		// sync it started.
		super.onSaveInstanceState(a_SavedInstanceState);

		// Save state
		a_SavedInstanceState.putInt(STATE_OUT_TOTAL_ITEM_COUNT, mTotalItemCount);
		a_SavedInstanceState.putInt(STATE_OUT_RECEIVED_ITEM_COUNT, mReceivedItemCount);
		a_SavedInstanceState.putInt(STATE_OUT_START_SYNC_POS, mStartSyncPos);
		a_SavedInstanceState.putInt(STATE_OUT_ITEM_LIMIT, mItemLimit);
		a_SavedInstanceState.putInt(STATE_OUT_SYNC_STATE, mSyncState);
		a_SavedInstanceState.putLong(STATE_OUT_SYNC_COOKIE, mSyncCookie);
	}

	/**
	 * Chooses what to show: after an ended sync, query with More enabled if the limit is below the
	 * total; with items known but the sync not ended, query with More disabled; with nothing
	 * known, the spinner.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle a_SavedInstanceState) {
		super.onRestoreInstanceState(a_SavedInstanceState);

		// Restore state
		if (a_SavedInstanceState != null) {
			mTotalItemCount = a_SavedInstanceState.getInt(STATE_OUT_TOTAL_ITEM_COUNT);
			mReceivedItemCount = a_SavedInstanceState.getInt(STATE_OUT_RECEIVED_ITEM_COUNT);
			mStartSyncPos = a_SavedInstanceState.getInt(STATE_OUT_START_SYNC_POS);
			mItemLimit = a_SavedInstanceState.getInt(STATE_OUT_ITEM_LIMIT);
			mSyncState = a_SavedInstanceState.getInt(STATE_OUT_SYNC_STATE);
			mSyncCookie = a_SavedInstanceState.getLong(STATE_OUT_SYNC_COOKIE);

			if (mSyncState == SYNC_STATE_TERMINATED) {
				// Remote media already synced, enable the screen
				setSelectedCount();
				startQuery();
				mButtonMore.setEnabled(mItemLimit < mTotalItemCount);
			} else if (mTotalItemCount > 0) {
				// There are already media remote items
				setSelectedCount();
				startQuery();
				mButtonMore.setEnabled(false);
			} else {
				setProgressIcon(true);
			}
		}
	}

	protected void startSync(int a_StartPos, int a_ItemCount) {
		// Marked in progress before launching, so onPause keeps the receiver and onResume
		// reacquires the wake lock.
		mSyncState = SYNC_STATE_IN_PROGRESS;

		// More stays hidden until the receiver sees the sync end and calls updateButtonMoreState.
		mButtonMore.setVisibility(View.GONE);
		mWakeLock.acquire();
		mSyncCookie = startThumbnailSync(this, null, a_StartPos, a_ItemCount);
	}

	/**
	 * Sends a start-sync intent for a range of thumbnails and returns its cookie, the current time
	 * in milliseconds, which the terminated broadcasts carry back in "cookies". The thumbnail
	 * dimension is used for both width and height. startSync passes a null album guid.
	 */
	public long startThumbnailSync(Context a_Context, String a_AlbumGuid, int a_StartPos, int a_ItemCount) {
		long cookie = System.currentTimeMillis();
		int thumbnailSize = (int) a_Context.getResources().getDimension(R.dimen.thumbnail_size);

		// Start remote sync
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "startThumbnailSync - " + a_AlbumGuid + " - " + a_StartPos + " - " + a_ItemCount);
		}

		// Reset item number of current sync
		mCurrentItemCount = 0;

		SyncIntent syncIntent = SyncCoreServices.createStartSyncIntent();
		syncIntent.setSyncParameter("cookies", cookie);
		syncIntent.setSyncParameter("databases", new int[] { mDbId });
		syncIntent.setSyncParameter("syncmodes", new int[] { 205 });
		syncIntent.setSyncParameter("suspendallowed", false);
		syncIntent.setSyncParameter("mediatype", MediaTools.convertToFileType(mMediaType));
		syncIntent.setSyncParameter("folderguid", a_AlbumGuid);
		syncIntent.setSyncParameter("startpos", a_StartPos);
		syncIntent.setSyncParameter("count", a_ItemCount);
		syncIntent.setSyncParameter("width", thumbnailSize);
		syncIntent.setSyncParameter("height", thumbnailSize);
		syncIntent.setSyncParameter("synctype", 0);
		syncIntent.setSyncParameter("retryallowed", false);
		SyncCoreServices.startSync(a_Context, syncIntent);

		return cookie;
	}

	/**
	 * Replaces any pending gallery query. The LIMIT clause rides on the sort order string; e.g. a
	 * limit of 20 gives "_pos ASC  LIMIT 20". Rows are filtered on the current media type and
	 * sorted by position, and mQueryHandler receives the result.
	 */
	public void startQuery() {
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.startQuery( //
				QUERY_TOKEN, //
				null, //
				MediaTables.Browsing.CONTENT_URI, //
				new String[] { "browsing._id", "browsing._guid", "browsing._url" }, // Columns
				"_type=?", // Selection
				new String[] { Integer.toString(mMediaType) }, // Arguments
				"_pos ASC " + " LIMIT " + mItemLimit);
	}

	@Override
	public void onClick(View a_View) {
		switch (a_View.getId()) {
			case R.id.button_next:
				// When more rows are stored than shown, only the query widens; otherwise the next
				// batch is requested. E.g. limit 20 with 60 received becomes limit 40; limit 60
				// with 60 received becomes limit 80, start position moves on by one batch and a
				// sync starts.
				if (mItemLimit < mReceivedItemCount) {
					// Change visible thumbnails
					mItemLimit += AppConfig.THUMB_PAGE_SIZE;
					if (mItemLimit >= mTotalItemCount) {
						mButtonMore.setVisibility(View.GONE);
					}
					startQuery();
					// Send request to load thumbnails
					getThumbnails();
				} else {
					// Change visible thumbnails
					mItemLimit += AppConfig.THUMB_PAGE_SIZE;
					// Add blank thumbnails
					mStartSyncPos += (AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE);
					// The blank rows for the new batch are inserted on a separate thread while the
					// sync is started.
					new Thread() {
						@Override
						public void run() {
							addBlankThumbnails();
						}
					}.start();
					// Start sync
					startSync(mStartSyncPos, AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE);
				}
				break;

			case R.id.button_left:
				// From now on mSelectedIds holds the items left out; clearing it selects
				// everything.
				mSelectAll = true;
				mSelectedIds.clear();
				mAdapter.notifyDataSetChanged();
				break;

			case R.id.button_right:
				// From now on mSelectedIds holds the picked items; clearing it selects nothing.
				mSelectAll = false;
				mSelectedIds.clear();
				mAdapter.notifyDataSetChanged();
				break;

			default:
				// Thumbnail clicks: the view's tag holds its ImageCache. remove returns false when
				// the guid was absent, which toggles it on; rows without a guid are ignored.
				ImageCache cache = (ImageCache) a_View.getTag();
				if (cache.PhotoInfos.Guid != null) {
					if (!mSelectedIds.remove(cache.PhotoInfos.Guid)) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE", TAG + "onClick, selected imageId = " + cache.PhotoInfos.Guid);
						}
						mSelectedIds.add(cache.PhotoInfos.Guid);
						setCheckView(cache, true);
					} else {
						setCheckView(cache, false);
					}
				}
		}
		// Every click refreshes the count text and may raise the size alert.
		setSelectedCount();
		checkSelectedCount();
	}

	private void getThumbnails() {
		// Nothing to do
	}

	/**
	 * Inserts placeholder rows for the next batch; the count is capped by what remains. E.g. batch
	 * 60, total 100, received 60 gives 40 rows at positions 60 to 99. The rows get only _pos and
	 * _type, so their guid is null and clicks on them are ignored. The received count grows by the
	 * same amount afterwards.
	 */
	private void addBlankThumbnails() {
		int count = Math.min(AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE, mTotalItemCount - mReceivedItemCount);

		ContentValues thumbnails[] = new ContentValues[count];

		if (AppConfig.DEBUG) {
			Log.w("CLONEPHONE", TAG + "addBlankThumbnails");
		}

		// Fill new thumbnails
		for (int i = 0; i < count; i++) {
			thumbnails[i] = new ContentValues(2);
			thumbnails[i].put("_pos", mReceivedItemCount + i);
			thumbnails[i].put("_type", mMediaType);
		}

		getContentResolver().bulkInsert(MediaTables.Browsing.CONTENT_URI, thumbnails);

		startQuery();

		if (AppConfig.DEBUG) {
			Log.w("CLONEPHONE", TAG + "addBlankThumbnails - end");
		}

		// Update received item count
		mReceivedItemCount += count;
	}

	/**
	 * Shows a popup when the selection reaches the threshold for the media type. mShowSizeAlert
	 * stays true only below the threshold, so the popup shows once per crossing; e.g. with a
	 * threshold of 100, going from 99 to 100 shows it, 101 does not, and dropping back to 99
	 * re-arms it.
	 */
	private void checkSelectedCount() {
		// Check number of selected count to show alert
		int selectedCount = 0;
		int amount = 0;
		int media_type = 0;

		if (mSelectAll) {
			selectedCount = mTotalItemCount - mSelectedIds.size();
		} else {
			selectedCount = mSelectedIds.size();
		}

		if (mMediaType == 1) {
			amount = AppConfig.ALERT_PHOTO_RESTORE_COUNT;
			if (selectedCount <= 1) {
				media_type = R.string.photo;
			} else {
				media_type = R.string.photos;
			}
		} else {
			amount = AppConfig.ALERT_VIDEO_RESTORE_COUNT;
			if (selectedCount <= 1) {
				media_type = R.string.video;
			} else {
				media_type = R.string.videos;
			}
		}

		// Show popup if needed
		if (mShowSizeAlert && selectedCount >= amount) {
			String szText = "";
			szText = String.format(this.getString(R.string.popup_restore_time), selectedCount, getString(media_type));
			PopupActivity.launchPopup(this, 0, szText, R.string.button_ok, 0,
					REQUEST_CODE_ALERT_SIZE);
		}
		mShowSizeAlert = (selectedCount < amount) ? true : false;
	}

	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
		// The back key stops this screen's running sync, then returns the selection through save;
		// the key is consumed.
		if (a_KeyCode == KeyEvent.KEYCODE_BACK) {
			// Stop the sync before leaving the screen
			if (mSyncState == SYNC_STATE_IN_PROGRESS) {
				SyncCoreServices.stopSync(this, true);
			}

			save();
		} else {
			return super.onKeyDown(a_KeyCode, a_Event);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int a_requestCode, int a_resultCode, Intent a_data) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onActivityResult");
		}
	
		// Update popups: OK starts the download and returns result 10, anything else returns
		// RESULT_OK, and both close the screen. Other popups close it on RESULT_OK or 10, passing
		// that code up.
		switch (a_requestCode) {
			case REQUEST_CODE_ALERT_SIZE:
				break;
	
			case REQUEST_CODE_VERSION_AVAILABLE:
			case REQUEST_CODE_VERSION_CRITICAL:
				if (a_resultCode == RESULT_OK) {
					SyncCoreServices.startDownloadNewVersion(this);
					setResult(10);
				} else {
					setResult(RESULT_OK);
				}
	
				finish();
				break;
	
			default:
				// Check if we have to close the app
				if (a_resultCode == RESULT_OK || a_resultCode == 10) {
					setResult(a_resultCode);
					finish();
				}
		}
	}

	/**
	 * Runs on a nonzero return code, or when the spinner is still visible because nothing was
	 * shown. Code 0 with the spinner visible falls to the last branch and gives the generic sync
	 * message. Each branch opens a popup only while mPopupId is REQUEST_CODE_NONE.
	 */
	private void displayErrorIfAny(int a_SyncReturnCode) {
		if (a_SyncReturnCode != 0 || mProgressIcon.getVisibility() == View.VISIBLE) {
			int messageId = 0;
			int titleId = 0;
			int buttonLeftId = 0;

			if (a_SyncReturnCode == 8209) {
				// Bad account
				if (mPopupId == REQUEST_CODE_NONE) {
					mPopupId = REQUEST_CODE_ALERT_BAD_ACCOUNT;
					PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.popup_account_error, R.string.button_ok, mPopupId);
				}

			} else if (a_SyncReturnCode == 8206) {
				// Forbidden webservices
				if (mPopupId == REQUEST_CODE_NONE) {
					mPopupId = REQUEST_CODE_NONE;
					PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.popup_renew_token_forbidden_error, R.string.button_ok,
							mPopupId);
				}

			} else if (a_SyncReturnCode == 8196 || a_SyncReturnCode == 8233) {
				// Network issue
				titleId = 0;
				buttonLeftId = 0;

				if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
					titleId = R.string.popup_error_title;
					buttonLeftId = R.string.button_quit;
				}

				// The message wording depends on whether syncOverWifi reports that the sync goes
				// over Wi-Fi.
				if (SyncCoreServices.syncOverWifi(this)) {
					messageId = R.string.popup_network_issue_wifi_auth;
				} else {
					messageId = R.string.popup_network_issue;
				}

				if (mPopupId == REQUEST_CODE_NONE) {
					mPopupId = REQUEST_CODE_NETWORK_ALERT;
					PopupActivity.launchPopup(this, titleId, getString(messageId), R.string.button_ok, buttonLeftId, REQUEST_CODE_ALERT_SIZE, mPopupId);
				}

			} else if (a_SyncReturnCode == 8210) {
				// Device not registered
				if (mPopupId == REQUEST_CODE_NONE) {
					mPopupId = REQUEST_CODE_SYNC_ALERT;
					PopupActivity.launchPopup(this, R.string.popup_error_title, getString(R.string.popup_sync_unknown_device), R.string.button_ok,
							R.string.button_quit, REQUEST_CODE_ALERT_SIZE, mPopupId);
				}

			} else if (a_SyncReturnCode == 8215) {
				// Critical update issue
				if (mPopupId == REQUEST_CODE_NONE) {
					mPopupId = REQUEST_CODE_VERSION_CRITICAL;
					PopupActivity.launchPopup(this, R.string.update_title, R.string.update_critical_text, R.string.button_yes, R.string.button_no, mPopupId);
				}

			} else {
				// Sync issue
				if (mPopupId == REQUEST_CODE_NONE) {
					mPopupId = REQUEST_CODE_SYNC_ALERT;
					PopupActivity.launchPopup(this, R.string.popup_error_title, getString(R.string.popup_sync_issue), R.string.button_ok, R.string.button_quit,
							REQUEST_CODE_ALERT_SIZE, mPopupId);
				}
			}
		}
	}

	/**
	 * Builds the result. Without select all, syncids holds the picked guids and selectall is 0.
	 * With select all, syncids holds the excluded guids and selectall the count left; e.g. total
	 * 40 with 3 excluded gives 3 ids and 37. When nothing is left, syncids is null. The paging
	 * counters are returned as well.
	 */
	protected void save() {
		String[] ids = new String[mSelectedIds.size()];
		int i = 0;
		int nbToRestore = 0;
		for (String id : mSelectedIds) {
			ids[i++] = id;
		}
		if (mSelectAll) {
			nbToRestore = mTotalItemCount - mSelectedIds.size();
			if (nbToRestore == 0) {
				ids = null;
			}
		}
		Intent intent = new Intent();
		intent.putExtra("mediatype", mMediaType);
		intent.putExtra("syncids", ids);
		intent.putExtra("selectall", nbToRestore);
		intent.putExtra(PARAM_TOTAL_ITEM_COUNT, mTotalItemCount);
		intent.putExtra(PARAM_RECEIVED_ITEM_COUNT, mReceivedItemCount);
		intent.putExtra(PARAM_START_SYNC_POS, mStartSyncPos);
		intent.putExtra(PARAM_ITEM_LIMIT, mItemLimit);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Cursor columns 1 and 2 are _guid and _url, in the order of the projection in startQuery.
	 */
	@Override
	protected void changeData(ImageCache a_Cache, Cursor a_Cursor) {
		// Get guid
		a_Cache.PhotoInfos.Guid = a_Cursor.getString(1);
		if (TextUtils.isEmpty(a_Cache.PhotoInfos.Guid) && AppConfig.DEBUG) {
			Log.w("CLONEPHONE", TAG + "changeData a_photoCache.Guid NULL position " + a_Cursor.getPosition());
		}

		// Get url
		a_Cache.PhotoInfos.Url = a_Cursor.getString(2);

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "changeData a_photoCache.Guid " + a_Cache.PhotoInfos.Guid);
		}
	}

	@Override
	protected MyPhotoCacheAdapter buildPhotoAdapter() {
		return new AlbumGalleryAdapter(this);
	}

	/**
	 * After the superclass sets the image or the default, it shows each item's check view and sets
	 * it from whether the guid is in mSelectedIds.
	 */
	public class AlbumGalleryAdapter extends MyPhotoCacheAdapter {
		public AlbumGalleryAdapter(Context a_Context) {
			super(a_Context);
		}

		@Override
		public void setPhoto(PhotoAdapter.PhotoCache a_Cache, Bitmap a_Thumb) {
			super.setPhoto(a_Cache, a_Thumb);

			// Set thumbnail visible
			a_Cache.ImageView.setVisibility(View.VISIBLE);
			finalizeBindView(((ImageCache) a_Cache));
		}

		@Override
		public void setDefaultPhoto(PhotoAdapter.PhotoCache a_Cache) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "setdefaultPhoto a_photoCache.Guid " + a_Cache.PhotoInfos.Guid);
			}

			// Clear thumbnail
			a_Cache.ImageView.setImageBitmap(null);

			finalizeBindView(((ImageCache) a_Cache));
		}

		private void finalizeBindView(ImageCache a_Cache) {
			a_Cache.CheckView.setVisibility(View.VISIBLE);
			setCheckView(a_Cache, mSelectedIds.contains(a_Cache.PhotoInfos.Guid));
		}
	};

	/**
	 * Follows sync broadcasts: the end of this screen's sync, the end of another sync it waits
	 * for, and progress events.
	 */
	public class SyncEventReceiver extends BroadcastReceiver {
		public boolean	_bIsRegistered	= false;

		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "SyncEventReceiver action: " + a_Intent.getAction());
			}

			if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")
					|| a_Intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart")) {
				// Only the sync whose cookie this screen stored is treated as its own.
				if (mSyncCookie == a_Intent.getLongExtra("cookies", -1L)) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "SyncEventReceiver current sync");
					}

					// Get new thumbnails
					startQuery();
					mSyncCookie = -1;

					// Enable button More : if mTotalItemCount = 0 means there is an error during sync
					if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart")) {
						mTotalItemCount = 0;
					} else {
						// The batch from mStartSyncPos is now stored locally
						mReceivedItemCount = mStartSyncPos + AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE;
						updateButtonMoreState();
					}

					// Sync state is stopped
					mSyncState = SYNC_STATE_TERMINATED;

					// Release wake lock
					mWakeLock.release();

					// Display error
					displayErrorIfAny(a_Intent.getIntExtra("syncretcode", 0));
				} else if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")
						&& mSyncState == SYNC_STATE_WAITING) {
					// Another sync has ended: start our own
					setProgressIcon(true);
					// Only init sets the waiting state, so this happens for the first batch only.
					startSync(0, AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE);
				}
			} else if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.syncstate")) {
				// Get sync state
				int syncState = a_Intent.getIntExtra("syncstate", -1);

				// Take size of the first meta data received from the server
				if (syncState == 13 || syncState == 24) {
					// The long size is narrowed to int; an absent extra gives -1.
					mTotalItemCount = (int) a_Intent.getLongExtra("size", -1L);
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "SyncEventReceiver - mTotalItemCount = " + mTotalItemCount);
					}

					// Set text in selected button and in the texts
					setSelectedCount();

					// Nothing received yet: show the gallery instead of the progress icon
					if (mReceivedItemCount == 0) {
						setProgressIcon(false);
					}
				} else if (syncState == 5) {
					// Sync in progress
					mCurrentItemCount++;

					// Get new thumbnails each N meta data received
					if (mCurrentItemCount >= TRIGGER_REQUERY) {
						mCurrentItemCount = 0;
						if (!mRequerying) {
							if (AppConfig.DEBUG) {
								Log.d("CLONEPHONE", TAG + "manageSyncState requery ");
							}
							mRequerying = true;
							// Posting defers the requery to a later turn of the main thread, and
							// mRequerying keeps repeated triggers from queueing more than one.
							mHandler.post(mRequery);
						}
					}
				}
			}
		} // End of onReceive
	}; // End of SyncEventReceiver
	// Runnable to get last thumbnails from local database
	private Runnable	mRequery	= new Runnable() {
										// Refreshes the adapter's cursor in place, so rows the
										// sync wrote since the last query appear without changing
										// mItemLimit; with no cursor yet it only clears the flag.
										public void run() {
											if (mAdapter.getCursor() != null) {
												if (AppConfig.DEBUG) {
													Log.d("CLONEPHONE", TAG + "mRequery action: requery ");
												}

												mAdapter.getCursor().requery();
											}
											mRequerying = false;
										}
									};
}

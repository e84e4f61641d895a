/*
 * Lets the user tick databases and returns the choice. onCreate builds four arrays indexed by list
 * position (ids, sync modes, ticks, item counts) and hands the ids, the counts array and the
 * PickerInf view to the adapter, so later writes to them show after a refresh. countItems then
 * starts one asynchronous count per row, and each answer fills its slot by token. A click flips a
 * tick or opens the calendar or media picker, whose result comes back through onActivityResult;
 * saveAndExit folds the ticks into a bit mask, stores it and finishes.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.clonephone.media.MediaLocalSelectionActivity;
import com.dalvato.clonephone.media.MediaSelectionActivity;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.clonephone.R;

/**
 * Screen of the action uk.co.ee.clonephone.AppUiConstants.SELECT_DB: the user ticks the databases
 * to back up (or, with the extra syncType 2, to back up automatically), each shown with its
 * number of items on the phone. The choice is stored (preference "dbsselection", or
 * "dbsselectionautosync" for the automatic backup, as a mask of the database ids) and returned:
 * databasesIds, syncModes, syncMainType, synaction and, when photos and videos are picked one by
 * one, photoids and videoids.
 * <p>
 * Extras read: databasesIds (the databases offered, by default those of the sync main type),
 * syncMainType (backup, restore or sync; backup by default), databasesSelected (ticked when
 * nothing was stored yet) and syncType.
 */
public class DbSelectionActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = DbSelectionActivity.class.getSimpleName() + " - ";

	/**
	 * What the rows of the list (DbArrayAdapter) know of the selection.
	 */
	public interface PickerInf {
		/** @return true for the photo and video rows */
		boolean isMedia(int a_Position);

		boolean isMusic(int a_Position);

		boolean isEvent(int a_Position);

		boolean isChecked(int a_Position);

		/** @return the number of photos or videos picked one by one for the row */
		int getItemCount(int a_Position);

		/** @return true when the calendar chosen for the backup was removed from the phone */
		boolean IsCalendarRemoved();

		/** Opens the choice of the calendar to back up */
		void checkCalendar();
	}

	/** The automatic backup selection, from the extra syncType */
	public static final int SYNC_TYPE_AUTO_SYNC = 2;

	private static final int REQUEST_CODE_CALENDAR_SELECTION = 1;
	private static final int REQUEST_CODE_PHOTO_SELECTION = 2;
	private static final int REQUEST_CODE_VIDEO_SELECTION = 3;
	/**
	 * No case of onActivityResult handles it, so closing the popup leaves the user on this screen.
	 */
	private static final int REQUEST_CODE_NOTHING_SELECTED = 4;

	/**
	 * Row ids, one per list position; mSyncModes, mChecked and mDbSize have the same length and
	 * order. The ids handled here (2, 64, 2048, 4096, 8192, 8388608) are distinct bits, which the
	 * masks of initChecked and saveAndExit need.
	 */
	private int[] mDbIds;
	/**
	 * Holds 0 for an id that is missing from the arrays of the main type.
	 */
	private int[] mSyncModes;
	private boolean[] mChecked;
	/**
	 * The same array the adapter holds: -1 while counting, then the number of items.
	 */
	private long[] mDbSize;
	private String mSyncMainType;
	private int mSyncType;
	private int mCalendarState;
	/**
	 * Null until the media picker returns. A null list counts as no item and is returned as null.
	 */
	private String[] mPhotoIds;
	private String[] mVideoIds;
	private DbArrayAdapter mAdapter;
	private CountQueryHandler mQueryHandler;

	private final PickerInf mPickerInf = new PickerInf() {
		public boolean isMedia(int a_Position) {
			// 4096 and 8192 are the photo and video rows, as getDbName names them.
			return mDbIds[a_Position] == 4096 || mDbIds[a_Position] == 8192;
		}

		public boolean isMusic(int a_Position) {
			return mDbIds[a_Position] == 8388608;
		}

		public boolean isEvent(int a_Position) {
			return mDbIds[a_Position] == 2048;
		}

		public boolean isChecked(int a_Position) {
			return mChecked[a_Position];
		}

		public int getItemCount(int a_Position) {
			// Only the photo and video rows carry picked ids; every other row, and a row with
			// nothing picked, gives 0.
			String[] lIds = (mDbIds[a_Position] == 4096) ? mPhotoIds : (mDbIds[a_Position] == 8192) ? mVideoIds : null;
			return lIds != null ? lIds.length : 0;
		}

		public boolean IsCalendarRemoved() {
			return mCalendarState == CalendarTools.S_CALENDAR_REMOVED_TO_CHOOSE;
		}

		public void checkCalendar() {
			Intent intent = new Intent(DbSelectionActivity.this, CalendarSelection.class);
			intent.putExtra(CalendarSelection.ALLOW_SELECTION, true);
			// The answer comes back as REQUEST_CODE_CALENDAR_SELECTION, which rechecks the
			// calendar state.
			startActivityForResult(intent, REQUEST_CODE_CALENDAR_SELECTION);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");
		// Has to come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_db_activity);

		Intent intent = getIntent();
		// Defaults to 0 when absent, which is the manual selection; only 2 switches to the
		// automatic one.
		mSyncType = intent.getIntExtra("syncType", 0);
		mSyncMainType = intent.getStringExtra("syncMainType");
		if (mSyncMainType == null) {
			mSyncMainType = "backup";
		}

		int[] allDbIds;
		int[] allSyncModes;
		int headerId;
		int titleId;
		// Any main type other than restore or sync, an unknown one included, takes the backup
		// lists.
		if (mSyncMainType.equals("restore")) {
			allDbIds = getResources().getIntArray(R.array.databasesToRestore);
			allSyncModes = getResources().getIntArray(R.array.databasesRestoreSyncModes);
			headerId = R.string.database_selection_restore_header;
			titleId = R.string.database_selection_restore_list_title;
		} else if (mSyncMainType.equals("sync")) {
			allDbIds = getResources().getIntArray(R.array.databasesToSync);
			allSyncModes = getResources().getIntArray(R.array.databasesSyncSyncModes);
			headerId = R.string.database_selection_header;
			titleId = R.string.database_selection_list_title;
		} else {
			allDbIds = getResources().getIntArray(R.array.databasesToBackup);
			allSyncModes = getResources().getIntArray(R.array.databasesBackupSyncModes);
			headerId = R.string.database_selection_header;
			titleId = R.string.database_selection_list_title;
		}
		// The automatic selection changes only the texts; the lists stay those of the main type.
		if (mSyncType == SYNC_TYPE_AUTO_SYNC) {
			headerId = R.string.database_selection_autosync_header;
			titleId = R.string.database_selection_autosync_list_title;
		}
		((TextView) findViewById(R.id.sectionTitleText)).setText(headerId);
		((TextView) findViewById(R.id.heading1_select_db)).setText(titleId);

		// An extra list is used as given, so any id it holds that the main-type array lacks keeps
		// mode 0.
		mDbIds = intent.getIntArrayExtra("databasesIds");
		if (mDbIds == null) {
			mDbIds = allDbIds;
		}
		// The mode of a database is the one at its index in the arrays of the main type
		mSyncModes = new int[mDbIds.length];
		for (int i = 0; i < mDbIds.length; i++) {
			// The loop stops at the shorter of the two arrays, and with a repeated id the last
			// match wins. Example: allDbIds {2, 4096}, allSyncModes {a, b} and mDbIds {4096} give
			// mSyncModes {b}.
			for (int j = 0; j < allDbIds.length && j < allSyncModes.length; j++) {
				if (allDbIds[j] == mDbIds[i]) {
					mSyncModes[i] = allSyncModes[j];
				}
			}
		}

		// Must follow the reading of syncType and syncMainType, since the preference key and the
		// backup default depend on them.
		initChecked(intent.getIntArrayExtra("databasesSelected"));

		// Read before the adapter is built so the calendar row can show a removed calendar from
		// the start.
		mCalendarState = CalendarTools.checkCalendarState(this, null, true);

		String[] dbNames = new String[mDbIds.length];
		int[] selectedIcons = new int[mDbIds.length];
		int[] unselectedIcons = new int[mDbIds.length];
		mDbSize = new long[mDbIds.length];
		for (int i = 0; i < mDbIds.length; i++) {
			dbNames[i] = getDbName(mDbIds[i]);
			selectedIcons[i] = getDbIcon(mDbIds[i], true);
			unselectedIcons[i] = getDbIcon(mDbIds[i], false);
			// Counted below; the row shows a spinner until then
			mDbSize[i] = -1;
		}

		mAdapter = new DbArrayAdapter(this, R.layout.select_db_list_item, R.id.database_name, dbNames, mPickerInf,
				selectedIcons, unselectedIcons, mDbSize, mDbIds);
		ListView list = (ListView) findViewById(R.id.DbList);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		findViewById(R.id.one_button_main).setOnClickListener(this);

		// Created before countItems, which starts its queries at once.
		mQueryHandler = new CountQueryHandler();
		countItems();
	}

	/**
	 * Ticks the databases stored as chosen, else the given ones, else the default backup choice.
	 */
	private void initChecked(int[] a_Selected) {
		mChecked = new boolean[mDbIds.length];
		// -1 means nothing is stored yet. A stored mask wins over the extra: with 4098 stored (2 |
		// 4096), row 4096 is ticked because 4098 & 4096 is 4096, while row 2048 gives 0 and stays
		// unticked.
		int mask = PreferencesManager.getInt(this, "Settings", getPreferenceKey(), -1);
		int[] selected = a_Selected;
		// The default list applies only to backup; a restore or sync with no extra and no stored
		// mask ticks every row below.
		if (selected == null && mSyncMainType.equals("backup")) {
			selected = getResources().getIntArray(R.array.databasesSelectedForBackup);
		}
		for (int i = 0; i < mDbIds.length; i++) {
			if (mask != -1) {
				mChecked[i] = (mask & mDbIds[i]) == mDbIds[i];
			} else if (selected != null) {
				// Rows whose id is not listed stay unticked.
				for (int j = 0; j < selected.length; j++) {
					if (selected[j] == mDbIds[i]) {
						mChecked[i] = true;
					}
				}
			} else {
				mChecked[i] = true;
			}
		}
	}

	private String getPreferenceKey() {
		return (mSyncType == SYNC_TYPE_AUTO_SYNC) ? "dbsselectionautosync" : "dbsselection";
	}

	private String getDbName(int a_DbId) {
		switch (a_DbId) {
		case 2:
			return getString(R.string.database_contact);
		case 2048:
			return getString(R.string.database_event);
		case 4096:
			return getString(R.string.database_photo);
		case 8192:
			return getString(R.string.database_video);
		case 8388608:
			return getString(R.string.database_music);
		case 64:
			return getString(R.string.database_sms);
		// Any id without its own case is shown as a file database.
		default:
			return getString(R.string.database_file);
		}
	}

	private int getDbIcon(int a_DbId, boolean a_Checked) {
		switch (a_DbId) {
		case 2:
			return a_Checked ? R.drawable.contacts_checkbox_on : R.drawable.contacts_checkbox_off;
		case 2048:
			return a_Checked ? R.drawable.events_checkbox_on : R.drawable.events_checkbox_off;
		case 4096:
			return a_Checked ? R.drawable.photos_checkbox_on : R.drawable.photos_checkbox_off;
		case 8192:
			return a_Checked ? R.drawable.videos_checkbox_on : R.drawable.videos_checkbox_off;
		case 8388608:
			return a_Checked ? R.drawable.music_checkbox_on : R.drawable.music_checkbox_off;
		default:
			// No icon for a database without its own
			return 0;
		}
	}

	/**
	 * Counts the items of each database on the phone, one query each (the token is the position).
	 */
	private void countItems() {
		for (int i = 0; i < mDbIds.length; i++) {
			Uri uri = null;
			String selection = null;
			String[] selectionArgs = null;
			// Rows that get no uri here, such as 64, count as 0 at once and start no query.
			switch (mDbIds[i]) {
			case 2:
				uri = ContactsContract.Contacts.CONTENT_URI;
				break;
			case 2048:
				uri = CalendarTools.Events.getUri();
				CalendarTools.TCalendar calendar = CalendarTools.TCalendar.loadFromPrefs(this);
				if (!TextUtils.isEmpty(calendar._id)) {
					// With a saved calendar only its events are counted; without one, every event
					// is.
					selection = CalendarTools.Events.getCalendarSelection();
					selectionArgs = new String[] { calendar._id };
				}
				break;
			case 4096:
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case 8192:
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			case 8388608:
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
				break;
			}
			if (uri != null) {
				// Only _ID is fetched because the count is all that is used. The token is the row
				// position, so onQueryComplete knows which slot to fill.
				mQueryHandler.startQuery(i, null, uri, new String[] { android.provider.BaseColumns._ID }, selection,
						selectionArgs, null);
			} else {
				mDbSize[i] = 0;
			}
		}
	}

	/**
	 * An inner class, so its callback writes straight into mDbSize and the adapter of the
	 * activity.
	 */
	private final class CountQueryHandler extends AsyncQueryHandler {
		CountQueryHandler() {
			super(getContentResolver());
		}

		@Override
		protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
			// A provider that is missing counts as no item
			mDbSize[a_Token] = (a_Cursor != null) ? a_Cursor.getCount() : 0;
			if (a_Cursor != null) {
				a_Cursor.close();
			}
			// Answers can arrive after saveAndExit has called finish; the adapter is then left
			// alone.
			if (!isFinishing()) {
				mAdapter.refresh();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
		// Without multiselection, photo and video rows are ticked like the others.
		if (mPickerInf.isMedia(a_Position) && BAppConfig.MULTIMEDIA_MULTISELECTION) {
			// Photos and videos are picked one by one
			boolean photos = mDbIds[a_Position] == 4096;
			Intent intent = new Intent(this, MediaLocalSelectionActivity.class);
			// 1 asks for photos and 2 for videos; the ids picked so far go along with the request.
			intent.putExtra(MediaSelectionActivity.PARAM_MEDIA_TYPE, photos ? 1 : 2);
			intent.putExtra(MediaSelectionActivity.PARAM_DB_ID, mDbIds[a_Position]);
			intent.putExtra(MediaSelectionActivity.PARAM_SYNC_IDS, photos ? mPhotoIds : mVideoIds);
			startActivityForResult(intent, photos ? REQUEST_CODE_PHOTO_SELECTION : REQUEST_CODE_VIDEO_SELECTION);
			return;
		}
		// The flip happens before the calendar check, so the picker opens only when the row has
		// just become ticked.
		mChecked[a_Position] = !mChecked[a_Position];
		// The calendar to back up is chosen when it is ticked and none is set
		if (mChecked[a_Position] && mPickerInf.isEvent(a_Position)
				&& (mCalendarState == CalendarTools.S_CALENDAR_TO_CHOOSE || mPickerInf.IsCalendarRemoved())) {
			mPickerInf.checkCalendar();
		}
		mAdapter.refresh();
	}

	@Override
	public void onClick(View a_View) {
		if (a_View.getId() == R.id.one_button_main) {
			saveAndExit();
		}
	}

	/**
	 * Stores and returns the ticked databases; with none ticked the user is told and stays.
	 */
	private void saveAndExit() {
		// Rows are read in list order, so ids and modes stay paired. Example: rows 2 and 4096
		// ticked give ids {2, 4096} and mask 2 | 4096 = 4098.
		List<Integer> ids = new ArrayList<Integer>();
		List<Integer> modes = new ArrayList<Integer>();
		int mask = 0;
		for (int i = 0; i < mDbIds.length; i++) {
			if (mChecked[i]) {
				ids.add(mDbIds[i]);
				modes.add(mSyncModes[i]);
				mask |= mDbIds[i];
			}
		}
		// Nothing is stored and the activity stays open; onActivityResult ignores the popup's
		// answer.
		if (ids.isEmpty()) {
			PopupActivity.launchPopupNoTitle(this, R.string.popup_db_unselected, R.string.button_ok, 0,
					REQUEST_CODE_NOTHING_SELECTED);
			return;
		}
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "saveAndExit selection : " + mask);

		// Saved under the key of the current selection, which initChecked reads back next time.
		PreferencesManager.setInt(this, "Settings", getPreferenceKey(), mask);
		if (mSyncType != SYNC_TYPE_AUTO_SYNC) {
			// The automatic backup follows the backup choice
			PreferencesManager.setInt(this, "Settings", "dbsselectionautosync", mask);
		}

		Intent result = new Intent();
		result.putExtra("databasesIds", MainActivity.convertIntegers(ids));
		result.putExtra("syncModes", MainActivity.convertIntegers(modes));
		result.putExtra("syncMainType", mSyncMainType);
		// 2 for restore, 3 for sync, and 1 for backup or any other main type.
		result.putExtra("synaction", mSyncMainType.equals("restore") ? 2 : mSyncMainType.equals("sync") ? 3 : 1);
		// Sent as they stand, even when the photo or video row is unticked, and null when nothing
		// was picked.
		result.putExtra("photoids", mPhotoIds);
		result.putExtra("videoids", mVideoIds);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult req : " + a_RequestCode + ", res : " + a_ResultCode);
		switch (a_RequestCode) {
		case REQUEST_CODE_CALENDAR_SELECTION:
			// Rechecked whatever the picker answered, so the row reflects a calendar set or
			// removed in the meantime.
			mCalendarState = CalendarTools.checkCalendarState(this, null, true);
			// Without a calendar the calendar is not backed up
			for (int i = 0; i < mDbIds.length; i++) {
				// Unticks the row only when the picker was not confirmed and no calendar is saved;
				// a saved calendar keeps the tick.
				if (mDbIds[i] == 2048 && a_ResultCode != RESULT_OK
						&& TextUtils.isEmpty(CalendarTools.TCalendar.loadFromPrefs(this)._id)) {
					mChecked[i] = false;
				}
			}
			mAdapter.refresh();
			break;
		case REQUEST_CODE_PHOTO_SELECTION:
		case REQUEST_CODE_VIDEO_SELECTION:
			// A cancelled picker changes neither the ids nor the tick.
			if (a_ResultCode == RESULT_OK && a_Data != null) {
				String[] ids = a_Data.getStringArrayExtra(MediaSelectionActivity.PARAM_SYNC_IDS);
				int dbId = (a_RequestCode == REQUEST_CODE_PHOTO_SELECTION) ? 4096 : 8192;
				if (dbId == 4096) {
					mPhotoIds = ids;
				} else {
					mVideoIds = ids;
				}
				for (int i = 0; i < mDbIds.length; i++) {
					if (mDbIds[i] == dbId) {
						// The row ends up ticked exactly when at least one item was picked, so an
						// empty pick unticks it.
						mChecked[i] = ids != null && ids.length > 0;
					}
				}
				mAdapter.refresh();
			}
			break;
		default:
			break;
		}
	}
}

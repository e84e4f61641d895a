package com.dalvato.clonephone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.ee.clonephone.R;

public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		ManageCalendar.ICalendarUI {
	private Context mContext;

	private SyncProgressContainerView mUiSyncProgress;

	/*
	 * Local data (sync progress report, sync results to display in UI, and
	 * backup data)
	 */
	private boolean mSyncFinished;
	private boolean mSyncStopped;
	private boolean mSyncHasBegun;
	private int mSyncError;
	private int mSyncAction;
	private int mCurrentSyncDbId;
	private String mDbName = "";
	private int mCurrentItem;
	private int mItemsCount;
	private long mTotalSize;
	private long mCurrentSize;
	private String mText;
	private String mContactName;
	private int mBackedUpPercentage;
	private int mPopupId = -1;
	private int[] mDbIds;
	private int[] mSyncModes;

	RestoreController mRestoreController;
	StorageController mStorageController;

	/**
	 * Stored in the "Settings" preferences under "synclastaction".
	 */
	private void setLastSyncAction(int a_SyncAction) {
		PreferencesManager.setInt(this, "Settings", "synclastaction", a_SyncAction);
	}

	/**
	 * Media databases are launched before non-media ones, each with only its own ids and modes; if
	 * neither group is selected, nothing is launched.
	 */
	private void launchSyncTwice() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - launchSyncTwice");
		}

		if (isMediaSelected(mDbIds)) {
			launchSyncMedia();
		}

		if (isNonMediaSelected(mDbIds)) {
			launchSyncNonMedia();
		}
	}

	private void launchSyncNonMedia() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - launchSyncNonMedia");
		}
		launchSync(checkDb(mDbIds, true, false), checkSyncModes(mDbIds, mSyncModes, true, false), false);
	}

	private void launchSyncMedia() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - launchSyncMedia");
		}
		launchSync(checkDb(mDbIds, false, true), checkSyncModes(mDbIds, mSyncModes, false, true), false);
	}

	/**
	 * Keeps the non-media and/or media database ids among the given ones.
	 */
	public int[] checkDb(int[] allDbIds, boolean a_getNonMedia, boolean a_getMedia) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - checkDb  - allDbIds = " + Arrays.toString(allDbIds));
		}

		List<Integer> selectedDbIds = new ArrayList<Integer>();

		for (int i = 0; i < allDbIds.length; i++) {
			switch (allDbIds[i]) {
			case 2:
			case 2048:
				if (a_getNonMedia) {
					selectedDbIds.add(allDbIds[i]);
				}
				break;
			case 4096:
			case 8192:
			case 8388608:
				if (a_getMedia) {
					selectedDbIds.add(allDbIds[i]);
				}
				break;
			default:
				break;
			}
		}

		return convertIntegers(selectedDbIds);
	}

	/**
	 * Check sync mode according to selected DatabaseId
	 */
	public int[] checkSyncModes(int[] allDbIds, int[] allSyncModes, boolean a_getNonMedia, boolean a_getMedia) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - checkSyncModes  - allDbIds = " + Arrays.toString(allDbIds));
		}
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - checkSyncModes  - allSyncModes = " + Arrays.toString(allSyncModes));
		}

		List<Integer> selectedSyncModes = new ArrayList<Integer>();

		if (allSyncModes.length == allDbIds.length) {
			for (int i = 0; i < allDbIds.length; i++) {

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "MainActivity - checkSyncModes  - DB Id = " + allDbIds[i] + " ,  Sync Mode = " + allSyncModes[i]);
				}

				switch (allDbIds[i]) {
				case 2:
				case 2048:
					if (a_getNonMedia) {
						selectedSyncModes.add(allSyncModes[i]);
					}
					break;
				case 4096:
				case 8192:
				case 8388608:
					if (a_getMedia) {
						selectedSyncModes.add(allSyncModes[i]);
					}
					break;
				default:
					break;
				}
			}
		}

		return convertIntegers(selectedSyncModes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/*
		 * Clear the menu before inflating in order to switch around the menu
		 * items.
		 */
		boolean onPrepareOptionsMenu = false;
		menu.clear();

		/*
		 * Check for cancelling or resuming a sync.
		 */
		if (SyncCoreServices.isSyncing(mContext) || (mSyncAction == 2)) {
			getMenuInflater().inflate(R.menu.main_sync, menu);
			onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
		} else {
			getMenuInflater().inflate(R.menu.main, menu);
			onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
		}
		return onPrepareOptionsMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_faq:

			displayFaq();
			break;
		case R.id.menu_settings:
			displaySettings();
			break;
		case R.id.menu_about:
			displayAbout();
			break;
		}
		// Handled items still fall through to the superclass, which sees every selection.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the current UI to correspond with the sync status.
	 */
	private void updateResultsInUi() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - updateResultsInUi -- mSyncFinished : " + mSyncFinished + " ,syncError = " + mSyncError + " ,mSyncHasBegun = "
					+ mSyncHasBegun + " ,mSyncStopped = " + mSyncStopped);
		}

		// If sync is over, get the outcome, else get the progress
		if (mSyncFinished) {

			// mPopupId is -1 while no popup is open and otherwise holds its request code; every
			// popup below is guarded by it, so at most one shows at a time.
			if (mPopupId != -1) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "MainActivity - updateResultsInUi remove popup");
				}
				finishActivity(mPopupId);
				mPopupId = -1;
			}

			if (mSyncStopped) {
				// A stopped sync with mSyncAction 2 reports completion before the activity exits
				// and storage is refreshed.
				if (mSyncAction == 2) {
					mRestoreController.onRestoreCompleted(false);
				}
				exitResultOK();
				mStorageController.storageRequest();
			} else {

				mUiSyncProgress.mProgressView.setVisibility(View.INVISIBLE);

				// Errors 0, 8225, 8214 and 8224 take the completion path below, not an error
				// popup.
				if ((mSyncError != 0) && (mSyncError != 8225) && (mSyncError != 8214) && (mSyncError != 8224)) {

					// For a sync where mSyncAction is 2, each error branch also flags the restore
					// controller, so its completion report below carries the error.
					if (mSyncError == 8212) {
						PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 0);
						if (mPopupId == -1) {
							mPopupId = 16;
							PopupActivity.launchPopupNoTitle(this, R.string.popup_database_client_full, R.string.button_ok, 0, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8238) {
						PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 0);
						if (mPopupId == -1) {
							mPopupId = 38;
							PopupActivity.launchPopupNoTitle(this, R.string.history_status_daily_nb_reached, R.string.button_ok, 0, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8209) {
						if (mPopupId == -1) {
							SyncCoreServices.hideNotification(mContext, true);
							mPopupId = 18;
							PopupActivity.launchPopupNoTitle(this, R.string.popup_account_error, R.string.button_ok, 0, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if ((mSyncError == 8206) || (mSyncError == 8208)) {
						if (mPopupId == -1) {
							SyncCoreServices.hideNotification(mContext, true);
							mPopupId = 17;
							PopupActivity.launchPopupNoTitle(this, R.string.popup_account_blocked, R.string.button_ok, 0, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if ((mSyncError == 8236) || (mSyncError == 8240)) {
						// Calendar selection activity
						startActivityForResultEx(new Intent(this, CalendarSelection.class), 27);

					} else if (mSyncError == 8237) {
						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.popup_calendar_not_available, R.string.button_ok,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8241) {
						SyncCoreServices.hideNotification(mContext, true);
						// This branch has no popup guard and shows its popup whatever mPopupId
						// holds.
						showPopupForCalendarRemovedDecided();
					} else if (mSyncError == 8239) {
						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity
									.launchPopupNoNegative(this, R.string.popup_error_title, R.string.sync_error_media_storage_access, R.string.button_ok,
											mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if ((mSyncError == 8196) || (mSyncError == 8233) || (mSyncError == 8218)) {
						// Display popup for network issue
						int textId;
						int titleId = 0;
						int negativeButtonId = 0;
						// Without this flag, the title and negative button ids stay 0.
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							titleId = R.string.popup_error_title;
							negativeButtonId = R.string.button_quit;
						}

						// The popup_network_issue text is chosen only when sync is not limited to
						// Wi-Fi and the phone is on Wi-Fi; every other case gets the Wi-Fi auth
						// text.
						if (!SyncCoreServices.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(mContext)) {
							textId = R.string.popup_network_issue;
						} else {
							textId = R.string.popup_network_issue_wifi_auth;
						}

						if (mPopupId == -1) {
							mPopupId = 7;
							PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if ((mSyncError == 8242) || (mSyncError == 8226)) {
						int textId = R.string.error_server_unavailable;
						int titleId = 0;
						int negativeButtonId = 0;
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							titleId = R.string.popup_error_title;
							negativeButtonId = R.string.button_quit;
						}

						if (mPopupId == -1) {
							mPopupId = 7;
							PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					}
					// Roaming issue
					else if (mSyncError == 8216) {
						int textId = R.string.popup_network_roaming;
						int titleId = 0;
						int negativeButtonId = 0;
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							titleId = R.string.popup_error_title;
							negativeButtonId = R.string.button_quit;
						}

						if (mPopupId == -1) {
							mPopupId = 35;
							PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8194) {
						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.error_internal, R.string.button_ok, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8210) {
						int textId = R.string.popup_sync_unknown_device;

						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity.launchPopup(this, R.string.popup_error_title, getString(textId), R.string.button_ok, R.string.button_quit,
									10, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8223) {
						try {
							final Intent intent = new Intent("com.dalvato.clonephone.SYNC_NOT_ALLOWED");

							startActivity(intent);
							// The activity finishes with result 10 only if the intent resolves; if
							// no activity handles it, the failure is only logged and this screen
							// stays open.
							setResult(10);
							finish();

						} catch (ActivityNotFoundException e) {

							if (AppConfig.DEBUG)
								Log.e("CLONEPHONE", "MainActivity - No activity found for: com.dalvato.clonephone.SYNC_NOT_ALLOWED");
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8215) {
						if (mPopupId == -1) {
							mPopupId = 5;
							PopupActivity.launchPopup(this, R.string.update_title, R.string.update_critical_text, R.string.button_yes, R.string.button_no,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8227) {
						if (mPopupId == -1) {
							mPopupId = 15;
							PopupActivity.launchPopupNoNegative(this, 0, R.string.popup_low_battery, R.string.button_ok, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8197) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE", "MainActivity - STOPPED mSyncAction : " + mSyncAction);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);

							int textId;
							int titleId = 0;
							int negativeButtonId = 0;
							if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
								titleId = R.string.popup_error_title;
								negativeButtonId = R.string.button_quit;
							}

							if (!SyncCoreServices.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(mContext)) {
								textId = R.string.popup_network_issue;
							} else {
								textId = R.string.popup_network_issue_wifi_auth;
							}

							if (mPopupId == -1) {
								mPopupId = 8;
								PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
										mPopupId);
							}

						} else {
							if (mPopupId == -1) {
								boolean isInteruptedbyUser = false;

								// Check if the origin of a sync interruption is the user
								// If interruption is not from the user and if the phone is not connected
								// show the network issue message, otherwise request the storage

								int syncInterruptedBy = PreferencesManager.getInt(mContext, "Settings", "syncinterruptedby", 0);

								if (syncInterruptedBy == 1) {
									isInteruptedbyUser = true;
								} else {
									isInteruptedbyUser = false;
								}

								if (AppConfig.DEBUG) {
									Log.d("CLONEPHONE", "MainActivity -  isInteruptedbyUser : " + isInteruptedbyUser);
								}

								// A user stop, or a live connection, refreshes storage without a
								// popup; the network popup shows only when neither holds.
								if (isInteruptedbyUser || PhoneStateManager.isNetworkConnected(this)) {
									mStorageController.storageRequest();
								} else {

									int textId;
									int titleId = 0;
									int negativeButtonId = 0;
									if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
										titleId = R.string.popup_error_title;
										negativeButtonId = R.string.button_quit;
									}

									if (!SyncCoreServices.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(mContext)) {
										textId = R.string.popup_network_issue;
									} else {
										textId = R.string.popup_network_issue_wifi_auth;
									}

									mPopupId = 7;
									PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId,
											10, mPopupId);
								}
							}
							exitResultOK();
						}
					} else if (mSyncError == 8234) {
						if (mPopupId == -1) {
							mPopupId = 7;
							// The restore error is flagged only when no popup was already open.
							if (mSyncAction == 2) {
								PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.error_internal, R.string.button_quit,
										mPopupId);
								mRestoreController.setError(true);
							} else {
								PopupActivity.launchPopup(this, R.string.popup_error_title, getString(R.string.error_internal), R.string.button_ok,
										R.string.button_quit, 10, mPopupId);
							}
						}
					} else if (mSyncError == 8235) {
						if (mPopupId == -1) {
							mPopupId = 7;
							PopupActivity.launchPopup(this, R.string.popup_error_title, getString(R.string.error_delete_items), R.string.button_ok,
									R.string.button_quit, 10, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8219) {
						// Clearing both flags and going back to UI mode 1 returns to the progress
						// view; this is also the one error exempt from the restore completion
						// report below.
						mSyncFinished = false;
						mSyncStopped = false;
						setUiMode(1);
					} else {
						if (mSyncHasBegun) {
							// A failure after the sync began is stored as interruption cause 2.
							PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 2);
						}

						// Display popup for network issue
						int textId;
						int titleId = 0;
						int negativeButtonId = 0;
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							titleId = R.string.popup_error_title;
							negativeButtonId = R.string.button_quit;
						}

						if (!SyncCoreServices.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(mContext)) {
							textId = R.string.popup_network_issue;
						} else {
							textId = R.string.popup_network_issue_wifi_auth;
						}

						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					}

				} else {
					PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 0);

					if (mSyncAction == 2) {
						if (mSyncError == 0) {
							mRestoreController.setError(false);
						}

						mRestoreController.onRestoreCompleted(false);
					}
					exitResultOK();

					// Update storage view
					if (mSyncError != 8214) {
						mStorageController.storageRequest();
					}
					else if ((mSyncError == 8214) && (AppConfig.DISPLAY_ERROR_ON_SAME_REQUEST == false)) {
						mStorageController.storageRequest();
					}
				}

				// Runs after both the error and the completion branches, so every finished,
				// non-stopped sync with mSyncAction 2 reports completion, except error 8219.
				if ((mSyncAction == 2) && (mSyncError != 8219)) {
					mRestoreController.onRestoreCompleted(false);
				}
			}
		} else {
			// With no item count, or after a stop, only the general text is shown and the per-item
			// details line is hidden.
			if ((mItemsCount != 0) && !mSyncStopped) {
				mUiSyncProgress.mViewContactsDetails.setVisibility(View.VISIBLE);
				mUiSyncProgress.mViewContactsDetails.setText(getProgressDetails());
				mUiSyncProgress.mName.setText(mDbName);
			} else {
				mUiSyncProgress.mName.setText(mText);
				if (mSyncStopped) {
				}
				mUiSyncProgress.mViewContactsDetails.setVisibility(View.GONE);
			}

			// Each item is worth 100 progress units, and the current item adds its byte fraction.
			// Example: item 3 with 250 of 1000 bytes done gives 200 + 25 = 225. The product is
			// taken in long before the division, so large sizes do not overflow int.
			if (mTotalSize != 0) {
				mUiSyncProgress.mSyncProgressBar.setProgress((mCurrentItem - 1) * 100 + (int) (mCurrentSize * 100 / mTotalSize));
			} else {
				// With no byte total, progress moves in whole items, 100 units each.
				mUiSyncProgress.mSyncProgressBar.setProgress(mCurrentItem * 100);
			}
		}
	}

	private void startActivityForResultEx(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Returns the number of items synced as a percentage.
	 * 
	 * @return Percentage string to display during progress
	 */
	private String getContactProgress() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - getContactProgress");
		}
		// Integer division truncates: 7 of 9 items gives 77. With a zero item count, the previous
		// percentage is returned unchanged.
		if (mItemsCount != 0) {
			mBackedUpPercentage = (mCurrentItem * 100) / mItemsCount;
		}
		return Integer.toString(mBackedUpPercentage);
	}

	/**
	 * Set progress details
	 * 
	 * @return Status string to display during progress
	 */
	private String getProgressDetails() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - getProgressDetails");
		}
		String result;

		// Ids 2, 64 and 2048 show the current contact name; 4, 4096, 8192 and 8388608 show the
		// media prefix followed by the item number; any other id shows "nr" followed by the item
		// number.
		switch (mCurrentSyncDbId) {
		case 2:
		case 64:
		case 2048:
			result = mContactName;
			break;
		case 4:
		case 4096:
		case 8192:
		case 8388608:
			result = getString(R.string.media_sync_prefix) + mCurrentItem;
			break;

		default:
			result = "nr" + mCurrentItem;

			break;
		}

		return result;
	}
}

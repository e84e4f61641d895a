package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncCalendarObserver;
import com.dalvato.service.sync.SyncContactObserver;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncMediaObserver;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.sync.client.provider.TStorage;
import com.dalvato.tools.PreferencesManager;
import java.util.Map;

import uk.co.ee.clonephone.R;

public class MainActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ManageCalendar.ICalendarUI {

	/** Context. */
	private Context mContext;

	/** UI mode. */
	private int mCurrentMode = 0;
	
	/** Database identifiers. */
	private int[] mDbIds;
	/** Database sync mode. */
	private int[] mSyncModes;
	/** Database sync itemCount. */
	private long[] mDbCount;

	private ColorImageView colorImageView;

	private int mSyncAction;
	
	/** Whether to resume sync. */
	private boolean mResumeSync;
	
	/** Whether to auto sync phone */
	private boolean mAutoSyncActivated;

	/**
	 * List of photo identifiers.
	 */
	private String[] mPhotoIds;

	/**
	 * List of video identifiers.
	 */
	private String[] mVideoIds;
	
	private SyncProvider.TVoxSyncHistory mHistory;

	private MainDbArrayAdapter mAdapter;
	
    /** UI Main Flow Controller. */
    MainFlowController mMainFlowController; 

    /** Restore Controller. */
    RestoreController mRestoreController; 

    /** Storage Controller. */
    StorageController mStorageController; 
    
	private CheckBox mAutoSyncCheckBox;

	/**
	 * Rebuilds the storage chart and the per-database counts from the last retrieved storage
	 * tables. A table key that is absent leaves its value at zero, so a partial or missing answer
	 * draws an empty chart instead of failing.
	 */
	private void updateLastSyncHistoryDbList() {
		final int[] a_dbIds = getResources().getIntArray(
				R.array.databasesToBackup);

		final int[] a_dbColors = new int[a_dbIds.length];
		final String[] a_dbNames = new String[a_dbIds.length];
		long availableAllSpace = 0;

		long nbPhoneContactItem = 0;
		
		long nbCalendarItemDone = 0;
		
		long occupiedPhotoSpace = 0;
		long occupiedVideoSpace = 0;
		long occupiedMusicSpace = 0;
		long nbPhonePhotoItem = 0;
		long nbPhoneVideoItem=0;
		long nbPhoneMusicItem=0;
		
		long occupiedAllSpace = 0;
		
		if (mMainFlowController.mRetrievedStorage != null 
				&& mMainFlowController.mRetrievedStorage.mStorageTables != null
				&& mMainFlowController.mRetrievedStorage.mStorageTables.size() > 0) {
		
			Map<Integer, TStorage> storageTables = mMainFlowController.mRetrievedStorage.mStorageTables;
			
			// whole space
	        if (storageTables.containsKey(2)) {
			    availableAllSpace = storageTables
				   	.get(2).getAvailableSpace();
			    
			    occupiedAllSpace = storageTables
			        .get(2).getOccupiedSpace();
	        }
	        // contacts
	        if (storageTables.containsKey(4)) {
	        	nbPhoneContactItem = Long.valueOf(storageTables
			        .get(4).getNumber());
	        }
	        // events
	        if (storageTables.containsKey(8)) {
	        	nbCalendarItemDone = Long.valueOf(storageTables
				       .get(8).getNumber());
	        }
	        // photos
	        if (storageTables.containsKey(32)) {
	        	occupiedPhotoSpace = storageTables
			       .get(32).getOccupiedSpace();
	        	nbPhonePhotoItem = Long.valueOf(storageTables
				      .get(32).getNumber());
	        }
	        // videos
	        if (storageTables.containsKey(64)) {
	        	occupiedVideoSpace = storageTables
			       .get(64).getOccupiedSpace();
	        	nbPhoneVideoItem = Long.valueOf(storageTables
				      .get(64).getNumber());
	        }
	        // music
	        if (storageTables.containsKey(16)) {
	        	occupiedMusicSpace = storageTables
			       .get(16).getOccupiedSpace();
	        	nbPhoneMusicItem = Long.valueOf(storageTables
				      .get(16).getNumber());
	        }
		}

		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Available All Space " + availableAllSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Occupied All Space " + occupiedAllSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Contact Count " + nbPhoneContactItem);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Event Count " + nbCalendarItemDone);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Image Occupied Space " + occupiedPhotoSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Video Occupied Space " + occupiedVideoSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Audio Occupied Space " + occupiedMusicSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Image Occupied Count " + nbPhonePhotoItem);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Video Occupied Count " + nbPhoneVideoItem);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Audio Occupied Count " + nbPhoneMusicItem);
        }
		
		// Both arrays are in the order contacts, events, photos, videos, music. The loop below
		// reads them by the position in R.array.databasesToBackup, so that array must list at most
		// five ids in this same order, and mDbCount must be at least as long. Contacts and events
		// have no occupied space here, so their item count is passed as their size.
		final long[] a_dbSize = {nbPhoneContactItem, nbCalendarItemDone, 
				occupiedPhotoSpace,occupiedVideoSpace,occupiedMusicSpace};
		final long[] a_dbCount = {nbPhoneContactItem, nbCalendarItemDone, nbPhonePhotoItem,
				nbPhoneVideoItem, nbPhoneMusicItem};
		
		int id;
		for (int i = 0; i < a_dbIds.length; i++) {
			id = a_dbIds[i];
			a_dbNames[i] = getUserReadableDataBaseName(id);
			a_dbColors[i] = getUserReadableDataBaseColor(id);
			mDbCount[i] = a_dbCount[i];
		}
		mAdapter.refresh();

		// The chart total is the available space of table 2, not its occupied space.
		colorImageView.setTotalSize(availableAllSpace);
		colorImageView.initView(a_dbIds, a_dbSize, a_dbColors, true);
		colorImageView.invalidate();
		
		setStorageTypeVisibility(true);
	}

	

	/**
	 * Computes the exact height to use to display the list of database in the
	 * display list view.
	 * 
	 * @param listView The list view whose height is updated to display all
	 *            of its items.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// The adapter must be a MainDbArrayAdapter or the cast throws. A null adapter leaves the
		// height unchanged.
		MainDbArrayAdapter listAdapter = (MainDbArrayAdapter) listView
				.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			View listItem;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				listItem = listAdapter.getView(i, null, listView);
				// measure(0, 0) passes an UNSPECIFIED spec, so each row reports its natural
				// height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Dividers sit only between rows. For example, three rows of 60 px with a 2 px divider
			// give 3 * 60 + 2 * 2 = 184 px.
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
	}

	/**
	 * Converts a database identifier to an associated user readable color
	 * resource identifier.
	 * 
	 * @param a_DbId The source database.
	 * 
	 * @return int. Returns the corresponding database color to use in user
	 *         readable information, or -1 if the input identifier is unknown.
	 */
	public int getUserReadableDataBaseColor(int a_DbId) {
		// Known ids without their own color keep the contact color set here. Only ids missing from
		// the switch return -1. Keep this case list the same as in getUserReadableDataBaseName.
		int idColor = R.color.contact_bckg;
		switch (a_DbId) {
		case 2: // contacts
			break;
		case 2048: // events
			idColor = R.color.event_bckg;
			break;
		case 64: // SMS
			idColor = R.color.sms_bckg;
			break;
		case 4096: // photos
			idColor = R.color.photo_bckg;
			break;
		case 8192: // videos
			idColor = R.color.video_bckg;
			break;
		case 256: // messages
			break;
		case 32: // social networks
			break;	
		case 1024: // feeds
			break;
		case 512: // profile
			break;
		case 4: // files
			break;
		case 8388608: // music
			idColor = R.color.music_bckg;
			break;
		default:
			idColor = -1;
			break;
		}

		return idColor;
	}

	/**
	 * Converts a database identifier to an associated user readable name.
	 * 
	 * @param a_DbId The source database.
	 * 
	 * @return String. Returns the corresponding database name to use in user
	 *         readable information, or null if the input identifier is unknown.
	 */
	public String getUserReadableDataBaseName(int a_DbId) {
		// Returns null for any id missing from the switch, so callers that show the name must
		// handle null.
		String ret = null;
		switch (a_DbId) {
		case 2:
			ret = getString(R.string.database_contact);
			break;
		case 2048:
			ret = getString(R.string.database_event);
			break;
		case 64:
			ret = getString(R.string.database_sms);
			break;
		case 4096:
			ret = getString(R.string.database_photo);
			break;
		case 8192:
			ret = getString(R.string.database_video);
			break;
		case 256:
			ret = getString(R.string.database_message);
			break;	
		case 32:
			ret = getString(R.string.database_sn);
			break;	
		case 1024:
			ret = getString(R.string.database_feed);
			break;
		case 512:
			ret = getString(R.string.database_profile);
			
			break;
		case 4:
			ret = getString(R.string.database_file);
				
			break;
			
		case 8388608:
			ret = getString(R.string.database_music);			
			break;

		default:
			ret = null;
			break;
		}

		return ret;
	}

	private void fillSuccesfullStatus(StringBuilder a_Sb) {
		String itemName = null;
		// TextUtils.isEmpty is true for both null and "", and either case falls back to a fixed
		// string.
		if (!TextUtils.isEmpty(mHistory.ItemName)) {
			itemName = mHistory.ItemName;
			a_Sb.append(itemName).append(' ');
		} else {
			a_Sb.append(getString(R.string.confirm_pincode)).append(' ');
		}

		// Actions come in pairs (0/1, 2/3, 4/5), and each pair shares one label. Any other value
		// gets the backup header.
		switch (mHistory.ItemAction) {
		case 0:
		case 1:
			a_Sb.append(getString(R.string.confirm_pincode));
			break;
		case 2:
		case 3:
			a_Sb.append(getString(R.string.clone_setup));
			break;
		case 4:
		case 5:
			a_Sb.append(getString(R.string.clone_now));
			break;
		default:
			// Last backup ...
			a_Sb.append(getString(R.string.backup_header));
			break;
		}

	}

	private void fillErrorStatus(StringBuilder a_Sb) {
		int count = 0;
		// Only the first database in the history is counted. With no Databases list the count is
		// 0.
		if (mHistory.Databases != null) {
			TDataBaseParameters db;
			db = (TDataBaseParameters) mHistory.Databases.get(0);
			final int cd = db.ResultsValues[2][0];
			final int cu = db.ResultsValues[2][2];
			final int sd = db.ResultsValues[0][0];
			final int su = db.ResultsValues[0][2];
			// Adds four result cells, [2][0], [2][2], [0][0] and [0][2], so for example 1 + 0 + 2
			// + 0 gives 3.
			count = cd + cu + sd + su;
		}
		a_Sb.append(count).append(' ');
		// Only counts above one take the second label, so both 0 and 1 use db_status_title.
		if (count > 1) {
			a_Sb.append(getString(R.string.db_status_sync_now)).append(' ');
		} else {
			a_Sb.append(getString(R.string.db_status_title)).append(' ');
		}
		a_Sb.append(' ').append(getString(R.string.error_application));
	}

	/**
	 * Automatic sync Mode Retrieval from shared preference.
	 */
	private void getMode() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - getMode");

		// With no stored value the default is 5, which turns automatic sync on.
		int backupMode = PreferencesManager.getInt(mContext,
				"Settings",
				"backupmode",
				5);

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","MainActivity - getMode -- backupMode : "+backupMode);
		
		// Modes 1 to 4 turn automatic sync off. Any value outside 1 to 5 leaves mAutoSyncActivated
		// as it was.
		switch (backupMode) {

		case 1:
			mAutoSyncActivated = false;
			break;

		case 2:
			mAutoSyncActivated = false;
			break;

		case 3:
			mAutoSyncActivated = false;
			break;

		case 4:
			mAutoSyncActivated = false;
			break;

		case 5:
			mAutoSyncActivated = true;
			break;

		default:
			break;
		}
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - getMode  -- AutoSync Activated : "+mAutoSyncActivated);	
	}

	/**
	 * function updateSyncObserver: Automatically launch sync if contacts or
	 * media are changed in the Phone. Call setSyncObserver to launch Sync if
	 * activated
	 */
	private void updateSyncObserver() {

		if (AppConfig.DEBUG)
			Log
					.d("CLONEPHONE",
							"MainActivity - updateSyncObserver  -- AutoSync Activated : "
									+ mAutoSyncActivated);

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - updateSyncObserver  -- Current UI Mode : "
							+ mCurrentMode);
			
		// UI mode 3 always removes the observers, even when automatic sync is on.
		if (mAutoSyncActivated && mCurrentMode != 3) {
			setSyncObserver();
		} else {
			unsetSyncObserver();
		}
	}
		
	private void updateSyncObserverSelective() {
		int[] dbIds = this.mDbIds;
		boolean bContactSet = false;
		boolean bEventSet = false;
		// Only ids 2 and 2048 register observers. With sync on and mDbIds null, nothing is
		// registered or removed.
		if (mAutoSyncActivated == true && dbIds != null) {
			for (int i = 0; i < dbIds.length; i++) {
				switch (dbIds[i]) {
				case 2:
					if (AppConfig.DEBUG) {
				        Log.d("CLONEPHONE", "MainActivity - updateSyncObserverSelective CONTACT SET");
					}
					SyncContactObserver.setSyncAtChange(this);
					break;
				case 2048:
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", "MainActivity - updateSyncObserverSelective EVENT SET");
					}
					SyncCalendarObserver.setSyncAtChange(this);
					break;
				default:
					break;
				}
			}
		} else if (mAutoSyncActivated == false) {
			if (bContactSet == false) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "MainActivity - updateSyncObserverSelective CONTACT UNSET");
				}
				SyncContactObserver.unsetSyncAtChange(this);
			}
			if (bEventSet == false) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "MainActivity - updateSyncObserverSelective EVENT UNSET");
				}
				SyncCalendarObserver.unsetSyncAtChange(this);
			}
		}		
	}

	/**
	 * Function setSyncObserver: registers the contact, calendar and media
	 * change observers.
	 */
	private void setSyncObserver() {
		updateSyncObserverSelective();
		// The media observer is registered whatever databases are selected.
		SyncMediaObserver.setSyncAtChange(this.mContext);
	}

	/**
	 * function unsetSyncObserver: unregisters the contact, calendar and media
	 * change observers. Used when automatic sync is off or the UI is in mode 3.
	 */
	private void unsetSyncObserver() {
		SyncContactObserver.unsetSyncAtChange(this.mContext);
		SyncCalendarObserver.unsetSyncAtChange(this.mContext);
			
		SyncMediaObserver.unsetSyncAtChange(mContext);
	}

	/**
	 * function setMode: stores the backup mode chosen with the automatic sync
	 * check box in the shared preferences and updates the sync observers.
	 */
	private void setMode() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - setMode");

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","MainActivity - setMode --  AutoSync Checked : " + mAutoSyncCheckBox.isChecked());
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","MainActivity - setMode --  Before AutoSync Activated : " + mAutoSyncActivated);
			
			
		mAutoSyncActivated = mAutoSyncCheckBox.isChecked();
		int backupMode;
		// The check box maps to only two stored modes, 5 (on) or 1 (off).
		if (mAutoSyncActivated) {
			backupMode = 5;
		} else {
			backupMode = 1;
		}

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","MainActivity - setMode --  Backup Mode : " + backupMode);
		
		// The new mode is stored before the schedule reset and the observer update, so both run
		// after the preference holds it.
		PreferencesManager.setInt(mContext,
				"Settings",
				"backupmode", backupMode);
	
		// Initialize parameter
		PreferencesManager.setBoolean(mContext,
				"Settings", 
				"popupAfterNChanges",
				false);
		
		// Update
		SyncScheduleManager.resetSchedule(this,false);

		updateSyncObserver();

	}

	/**
	 * Handles clicks on the views of the main screen.
	 * 
	 * @param v,
	 *            the clicked view
	 */
	@Override
	public void onClick(View v) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - onClick");
		}
		// Any click cancels a pending resume of the sync.
		mResumeSync = false;
		Intent intent;
		// A missing value reads as 0, so no feature counts as set up.
		int a_setupDone = PreferencesManager.getInt(this,
				"Settings",
				"setupcomplete", 0);

		switch (v.getId()) {
        case R.id.one_button_main:
            switch (mCurrentMode) {              
              case 0:
               	if (!checkAndDisplayResume(false)) {
                    onClickStartSync();
                }
                break;
            case 1:
                doClickCancel();
                break;
            case 2:
                // After a finished restore (action 2), this leaves for the setup screen and closes
                // this activity. Otherwise it only returns to mode 0.
                if (mSyncAction == 2) {
                    onRestoreComplete();
    				mCurrentMode = 0;

    		        intent = new Intent(this, CloneSetupActivity.class);
    		        intent.putExtra("restoreComplete", true);
    		        startActivity(intent);
    		        finish();
                } else {
                    setUiMode(0);
                }
                break;
            case 3:
    			manageDB();
            	break;
            default:
                break;
            }
            break;
            
		case R.id.autosync_relativeLayout:
			// setChecked notifies a registered OnCheckedChangeListener only when the state
			// actually changes.
			mAutoSyncCheckBox.setChecked(mAutoSyncCheckBox
					.isChecked() ? false : true);
			
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE","MainActivity - onClick -- after AutoSync Checked Changed: " + mAutoSyncCheckBox.isChecked());

			break;

		case R.id.lock_wipe_layout:
		case R.id.lock_wipe_Text:
		case R.id.lock_wipe_details:
			// Opens setup for feature 4 unless setup is recorded (not -1), bit 4 is set and the
			// feature is enabled. For example, 12 has bits 4 and 8, and 8 alone sends this entry
			// to setup.
			if (a_setupDone == -1
					|| (a_setupDone & 4) != 4
					|| !AppUiConstants.isFeatureEnable(this, 4)) {
				intent = new Intent(this, CloneSetupActivity.class);
				intent.putExtra("featureId",
						4);
				startActivity(intent);
			} else {
				startActivity(new Intent(this,
						SettingsLockNWipeActivity.class));
			}
			break;

		case R.id.phone_locator_layout:
		case R.id.phone_locator_Text:
		case R.id.phone_locator_details:
			
			final boolean isLocateEnable = AppUiConstants.isFeatureEnable(this,
					8);
			
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", "MainActivity -  -- Locate Setup Done "
						+ a_setupDone);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", "MainActivity -  -- isLocateEnable "
						+ isLocateEnable);

			// Same rule as lock and wipe, using bit 8 and feature 8.
			if (a_setupDone == -1
					|| (a_setupDone & 8) != 8
					|| !isLocateEnable) {
				intent = new Intent(this,
						CloneSetupActivity.class);
				intent
						.putExtra(
								"featureId",
								8);
				startActivity(intent);
			} else {
				startActivity(new Intent(this,
						SettingsLocateActivity.class));
			}
			break;
		case R.id.insurance_layout:
		case R.id.insurance_Text:
		case R.id.insurance_details:
			AppUiConstants.opnenUrl(this, R.string.what_is_this_insurance);
			break;

		case R.id.btn_full_restore: {
			// A full restore starts only on Wi-Fi. Otherwise a popup with request code 22 offers
			// to turn Wi-Fi on.
			if (PhoneStateManager.isWifiNetWork(this)) {
			    mRestoreController.onRestoreFullStart();
			} else {
	            PopupActivity.launchPopupNoTitle(this, R.string.popup_restore_wifi_unavailable, 
	                    R.string.button_turn_wifi_on, R.string.button_cancel, 22);	            
			}			
			break;
		}

		case R.id.btn_skip_restore: {
		    mRestoreController.onRestoreSkip();
			break;
		}
		

		case R.id.viewWebHistoryURL: {
			displayHelp();
			break;
		}
		case R.id.btn_restore_later: {
		    mRestoreController.onRestoreLater();
			break;
		}		

		case R.id.btn_go_to_setup: {
            // The three preferences are written before finish(), so the setup screen starts with
            // the restore marked done and the redirect target set.
            PreferenceManagerUi.setRestoreDonePreference(this, 3);
            onRestoreComplete();
            
			// UPDATE value to say which screen will be displayed
            PreferencesManager.setInt(mContext, "Settings", 
            		"PREFS_REDIRECT_TO",  1);
            PreferenceManagerUi.setGetStorageErrorPreference(this, 4);

			mCurrentMode = 0;
			
	        intent = new Intent(this, CloneSetupActivity.class);
	        intent.putExtra("restoreComplete", true);
	        startActivity(intent);
	        finish();
			break;
		}

		case R.id.manageLink:		
			manageDB();
			break;

		case R.id.btn_upgrade:
			switch (mCurrentMode) {
			case 0:
			case 1:
			case 2:
				AppUiConstants.opnenUrl(this,
						R.string.learn_how_to_upgrade_url);
				break;

			case 3:
                if (!checkAndDisplayResume(false)) {
                    onClickStartSync();
                }
				break;
			default:
				break;
			}
			break;

		case R.id.learn_upgrade:
			AppUiConstants.opnenUrl(this, R.string.learn_how_to_upgrade_url);
			break;

		case R.id.stop_sync:
			doClickCancel();
			break;       

		case R.id.hide_application:
			/*
			 * Suspend application
			 */
			moveTaskToBack(true);
			break;

		case R.id.buyMoreLink:
			AppUiConstants.opnenUrl(this, R.string.buy_more_url);
			break;

		default:
			break;
		}
	}

    private void manageDB() {
        // Request code 19 is used here. Both extras are set to true.
        Intent intent = new Intent("uk.co.ee.clonephone.AppUiConstants.SELECT_DB");
        intent.putExtra("firstUse", true);
        intent.putExtra("managedata", true);
        startActivityForResultEx(intent, 19);
    }

    private void deleteRequest(boolean isFirstUse, boolean fromManageData) {
        // The checks run in order. First comes media over a non-Wi-Fi network, outside first use,
        // which opens the Wi-Fi screen with request 21 and action 3. Next comes roaming without
        // Wi-Fi when syncing while roaming is not allowed. Only then does the delete run.
        if (isMediaSelected(mDbIds) && 
            !PhoneStateManager.isWifiNetWork(this) && !isFirstUse) {
            showWifiRequiredScreen(mDbIds, 21, 3);
            
        } else if (!SyncCoreServices.syncWhileRoaming(mContext) && PhoneStateManager.isRoamingNetwork(mContext)
                && !PhoneStateManager.isWifiNetWork(this)) {
            showRoamingPopup();
            
        } else {
            mStorageController.deleteRequest();
        }
    }

    private void showWifiRequiredScreen(final int[] a_dbIds, final int a_requestCode, final int a_syncAction ) 
    {
        Intent intent = new Intent(this, CloneSetupDoneActivity.class);
        intent.putExtra("firstUse", false);
        intent.putExtra("databasesIds", a_dbIds);
        intent.putExtra("synaction", a_syncAction);
        startActivityForResultEx(intent, a_requestCode);
    }
    

	private void initializeResumeLastRestore() {
	    // Runs only for restore (action 2), and it also marks the sync to be resumed.
	    if (mSyncAction == 2) {
            mResumeSync = true;
            if (mRestoreController != null) {
                final int restoreDone = PreferenceManagerUi.getRestoreDonePreference(this);

                // Quick restore only when the restore state is 4 or when no media database is selected
                if ((restoreDone != 4) &&
                        (mDbIds == null || mDbIds.length <= 0 || isMediaSelected(mDbIds))) {
                    // Outside state 4, quick restore is cleared only for states 5 and 6. Other
                    // states leave the controller's setting as it was.
                    if (restoreDone == 5 || restoreDone == 6) {
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE", "MainActivity -  checkAndUpdateSyncAction calling setQuickRestore false");
                        mRestoreController.setQuickRestore(false);
                    }
                } else {
                    if (AppConfig.DEBUG) Log.d("CLONEPHONE", "MainActivity -  checkAndUpdateSyncAction calling setQuickRestore true");
                    mRestoreController.setQuickRestore(true);
                }
            } 
        }	    
	}

	/**
	 * Sets up a full restore from the restore arrays. The photo and video id lists are cleared,
	 * and the UI switches to mode 1 last.
	 */
	private void initializeFullRestore() {
		setSyncMainType("restore");
		setSyncAction(2);
		mDbIds = getResources().getIntArray(R.array.databasesToRestore);
		mSyncModes = getResources().getIntArray(
				R.array.databasesRestoreSyncModes);
		mPhotoIds = null;
		mVideoIds = null;
		setUiMode(1);

	}

	/**
	 * Same as initializeFullRestore, but with the media-only database and sync mode arrays.
	 */
	private void initializeFullRestoreMediaOnly() {
		setSyncMainType("restore");
		setSyncAction(2);
		mDbIds = getResources().getIntArray(R.array.databasesToRestoreMedia);
		mSyncModes = getResources().getIntArray(
				R.array.databasesRestoreMediaSyncModes);
		mPhotoIds = null;
		mVideoIds = null;
		setUiMode(1);
	}
	

}

package com.dalvato.service.sync;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.UiFromService;

import uk.co.ee.clonephone.R;

public class SyncManager extends BAbstractServiceComponent implements
		BSyncLauncher.ISyncLauncherEvent, BatteryExManager.BatteryEventListener {

	private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;
	protected BSyncLauncher mRemoteSyncManager;
	protected Context mContext;

	protected String mAccountLogin;
	protected String mAccountPassword;
	protected boolean mNotifyUserOnSyncError;
	protected boolean mSimSwapManagement;
	protected boolean mSyncCaresBatteryLevel;
	protected boolean mShowEnableServiceNotification;
	protected boolean mbModeAppStatus;
	protected NotificationManager mNotificationManager;
	protected UiFromService mUiFromService;
	private TSyncParam mSyncParam;
	protected TSyncParam mOngoingSyncParam;
	protected IConnectorFactory mConnectorFactory;

	/**
	 * Synchronization notification bar
	 */
	protected MyNotificationProgressBar mMyNotificationProgressBar;
	/**
	 * Stores the default VoxSyncAccount so we do not make a db lookup each time.
	 */
	private TVoxSyncAccount mVoxSyncAccount = null;

	protected static String SYNC_SERVER_URL = "";
	protected static String SYNC_SERVER_WIFI_URL = "";
	protected static boolean SYNC_WHILE_ROAMING = true;
	protected static boolean SYNC_OVER_WIFI = false;

	/**
	 * Event thread.
	 *
	 * @param a_nSyncState
	 *            the status of the sync.
	 * @param a_nDbId
	 *            the current DbId
	 * @param a_sParam
	 *            the parameter string
	 * @param a_lParam1
	 *            the first long parameter
	 * @param a_lParam2
	 *            the second long parameter
	 * @param a_lParam3
	 *            the third long parameter
	 * @param a_lParam4
	 *            the fourth long parameter
	 *
	 * @return always true
	 */
	protected boolean eventThread(final int a_nSyncState, final int a_nDbId, final String a_sParam, final long a_lParam1, final long a_lParam2, final long a_lParam3,
			final long a_lParam4) {
		boolean bSilentMode = false;
		StringBuilder strTitle = new StringBuilder(200);
		boolean bSilentProgressBarMode = false;

		// With no sync parameters set, nothing is broadcast or notified for any state, and true is
		// still returned.
		if (mSyncParam != null) {
			// A configured account type or a silent request hides both the text notifications and
			// the progress bar.
			if (!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE) || mSyncParam.SilentMode) {
				bSilentMode = true;
				bSilentProgressBarMode = true;
			}

			// No progress bar for these databases
			if (a_nDbId == 131072 || a_nDbId == 65536) {
				// For these two database ids only the progress bar is hidden; the started,
				// suspending and suspended notifications still follow bSilentMode.
				bSilentProgressBarMode = true;
			}

			// One broadcast is sent per event, even for states without a case below. Each case
			// only adds extras before the single send at the end.
			Intent i = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.syncstate");
			i.putExtra("syncstate", a_nSyncState);
			switch (a_nSyncState) {
			// Sending items
			case 4:

				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", "SyncManager - CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam = " + a_sParam + "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = "
							+ a_lParam2);
				}

				/* Pass long */
				i.putExtra("itemname", a_sParam);
				// currentitem comes from the third long, while currentsize and size come from the
				// first and second. setProgression receives them in the order item, current size,
				// total size.
				i.putExtra("currentitem", a_lParam3);
				i.putExtra("currentsize", a_lParam1);
				i.putExtra("size", a_lParam2);

				if (!bSilentProgressBarMode) {
					strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_sending),
							a_nDbId));
					if (a_sParam != null) {
						strTitle.append(" (").append(a_sParam).append(")");
					}

					if (mMyNotificationProgressBar != null) {
						boolean shouldNotify = mMyNotificationProgressBar
								.setProgression(strTitle, a_lParam3,
										a_lParam1, a_lParam2);
						// setProgression decides whether the notification needs reposting, and it
						// is posted only when it returns true.
						if (shouldNotify) {
							// Every progress update reuses the service_sync_started id, so it
							// replaces the same notification instead of adding another.
							mNotificationManager.notify(R.string.service_sync_started,
									mMyNotificationProgressBar.getNotification());
						}
					} else {
						if (AppConfig.DEBUG) {
							Log
									.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;
			// Receiving items
			case 5:
				/* Pass long */
				i.putExtra("itemname", a_sParam);
				i.putExtra("currentitem", a_lParam3);
				i.putExtra("currentsize", a_lParam1);
				i.putExtra("size", a_lParam2);

				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", "SyncManager - CLIENTENUM.SyncState.RECEIVING_ITEMS - a_sParam = " + a_sParam
									+ "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = " + a_lParam2);
				}

				if (!bSilentProgressBarMode) {

					strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_receiving),
							a_nDbId));
					if (a_sParam != null) {
						strTitle.append(" (").append(a_sParam).append(")");
					}

					if (mMyNotificationProgressBar != null) {
						boolean shouldNotify = mMyNotificationProgressBar
								.setProgression(strTitle, a_lParam3,
										a_lParam1, a_lParam2);
						if (shouldNotify) {
							mNotificationManager.notify(R.string.service_sync_started,
									mMyNotificationProgressBar.getNotification());
						}
					} else {
						if (AppConfig.DEBUG) {
							Log
									.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;
			// Sync started
			case 21:
				if (!bSilentMode) {
					String syncingText = mContext.getString(R.string.service_sync_started);
					showNotification(syncingText);
				}
				break;
			// Suspend
			case 6:
				if (!bSilentMode) {
					String synsuspendingText = mContext
							.getString(R.string.sync_sync_suspending);
					showNotification(synsuspendingText);
				}
				break;
			// End Suspend
			// Suspended
			case 7:
				if (!bSilentMode) {
					String suspendedText = mContext.getString(R.string.sync_suspended);
					showNotification(suspendedText);
				}
				break;
			// End Suspended
			// New Version available
			case 22:
				// The new-version and token-renewal states act even in silent mode.
				setNewVersionAvailable();
				break;
			// End New Version Available
			// Token to renew
			case 23:
				showSimpleNotification(mContext.getString(R.string.sync_renew_token), new Intent("android.settings.WIFI_SETTINGS"));
				break;
			// End Token to renew
			case 24:
				i.putExtra("size", a_lParam2);
				break;
			case 12:
				/* Pass long */
				i.putExtra("itemcount", a_lParam1);
				i.putExtra("size", a_lParam2);
				i.putExtra("databaseid", a_lParam3);
				// In this state the database id arrives in the third long and is narrowed to int
				// before being recorded, while the notification title still uses a_nDbId.
				updateCurrentSyncInf((int) a_lParam3);

				if (!bSilentProgressBarMode) {
					if (mMyNotificationProgressBar != null) {
						mMyNotificationProgressBar.setItemCount(a_lParam1);

						// With a count of zero or less, the item count is still stored, but the
						// text is not changed and nothing is posted.
						if (a_lParam1 > 0) {
							mMyNotificationProgressBar
									.updateText(getTextSyncNotification(
											mContext.getString(R.string.sync_sending),
											a_nDbId));
							mNotificationManager.notify(R.string.service_sync_started,
									mMyNotificationProgressBar
											.getNotification());
						}
					} else {
						if (AppConfig.DEBUG) {
							Log
									.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;
			case 13:
				/* Pass long */
				i.putExtra("itemcount", a_lParam1);
				i.putExtra("size", a_lParam2);
				i.putExtra("databaseid", a_lParam3);
				updateCurrentSyncInf((int) a_lParam3);

				if (!bSilentProgressBarMode) {
					if (mMyNotificationProgressBar != null) {
						mMyNotificationProgressBar.setItemCount(a_lParam1);

						if (a_lParam1 > 0) {
							mMyNotificationProgressBar
									.updateText(getTextSyncNotification(
											mContext.getString(R.string.sync_receiving),
											a_nDbId));
							mNotificationManager.notify(R.string.service_sync_started,
									mMyNotificationProgressBar.getNotification());
						}
					} else {
						if (AppConfig.DEBUG) {
							Log.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;
			// Finalizing
			case 14:
				if (!bSilentProgressBarMode) {
					if (mMyNotificationProgressBar != null) {
						mMyNotificationProgressBar
								.updateText(mContext.getString(R.string.sync_finalizing));
						mNotificationManager.notify(R.string.service_sync_started,
								mMyNotificationProgressBar.getNotification());
					} else {
						if (AppConfig.DEBUG) {
							Log
									.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;

			default:
				break;
			}
			sendSyncBroadcast(i);
		}

		return true;
	}

	/**
	 * Records the current database and its sync mode in CurrentSyncInf. The mode stays 0 when
	 * there is no ongoing param, no DbIds or no matching id. When an id appears more than once,
	 * the last match wins. SyncModes is read at the same index as DbIds, so it must be at least as
	 * long.
	 */
	private void updateCurrentSyncInf(int a_DbId) {
		int nSyncMode = 0;
		if (mOngoingSyncParam != null && mOngoingSyncParam.DbIds != null) {
			for (int j = 0; j < mOngoingSyncParam.DbIds.length; j++) {
				if (mOngoingSyncParam.DbIds[j] == a_DbId) {
					nSyncMode = mOngoingSyncParam.SyncModes[j];
				}
			}
		}

		ContentValues cv = new ContentValues(2);
		cv.put("dbId", Integer.valueOf(a_DbId));
		cv.put("syncMode", Integer.valueOf(nSyncMode));
		// A null selection applies the update to every row of CurrentSyncInf.
		mContext.getContentResolver().update(Sync.CurrentSyncInf.CONTENT_URI, cv, null, null);

		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "SyncManager - updateCurrentSyncInf - dbId = " + a_DbId + " syncMode = " + nSyncMode);
		}
	}

	/**
	 * Initialize the VoxSyncAccount with the current login and server settings.
	 *
	 * @param a_bDefault whether the account is the default one
	 * @return the TVoxSyncAccount
	 */
	protected TVoxSyncAccount initAccount(final boolean a_bDefault) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", "SyncManager - initAccount");
		}

		final String login = mAccountLogin;
		final String password = mAccountPassword;

		// Update sync params.
		PreferencesManager.setString(mContext, "Settings",
				"syncserverurl", SYNC_SERVER_URL);
		PreferencesManager.setString(mContext, "Settings",
				"syncserverurlwifi", SYNC_SERVER_WIFI_URL);
		final boolean overWifi = SYNC_OVER_WIFI;
		final boolean roaming = SYNC_WHILE_ROAMING;

		// The account URLs come from getSyncServerUrl() and getSyncServerUrlWifi(), called after
		// the static URLs have been written to preferences.
		final TVoxSyncAccount syncAccount = new TVoxSyncAccount(login, password, getSyncServerUrl(), getSyncServerUrlWifi(), getContactDBName(), roaming, overWifi, false);
		syncAccount.Default = a_bDefault;

		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "SyncManager - initAccount - create account");
		}
		// create "local" account to store credential.
		syncAccount.create(mContext);

		// The roaming and Wi-Fi preferences are written only after the account has been created.
		PreferencesManager.setBoolean(mContext, "Settings",
				"roaming", roaming);
		PreferencesManager.setBoolean(mContext, "Settings",
				"syncoverwifi", overWifi);
		return syncAccount;
	}

	/**
	 * Check that an account has been created otherwise create the account
	 */
	protected void checkAccount() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", "SyncManager - checkAccount");
		}

		// Only one repair is made per call. A missing account is created; otherwise an empty
		// server URL is filled; otherwise an empty Wi-Fi URL is filled. If both URLs are empty,
		// the Wi-Fi URL stays empty until a later call.
		mVoxSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);

		if (mVoxSyncAccount == null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", "SyncManager - checkAccount: no default account, creating new one.");
			}

			mVoxSyncAccount = initAccount(true);
		} else if (mVoxSyncAccount.SyncServerUrl == null || mVoxSyncAccount.SyncServerUrl.length() == 0) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", "SyncManager - checkAccount: update server URL");
			}

			mVoxSyncAccount.SyncServerUrl = getSyncServerUrl();
			mVoxSyncAccount.save(mContext);
		} else if (mVoxSyncAccount.SyncServerUrlWifi == null || mVoxSyncAccount.SyncServerUrlWifi.length() == 0) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", "SyncManager - checkAccount: update server URL WiFi");
			}
			mVoxSyncAccount.SyncServerUrlWifi = getSyncServerUrlWifi();
			mVoxSyncAccount.save(mContext);
		}

		TVoxSyncAccount androidAccount = TVoxSyncAccount.getDefault(mContext, 1);
		// if the account is not present on the device, disable autosync
		if (androidAccount != null && androidAccount.Username != null && androidAccount.Label != null) {
			ContactAccount contactAccount = ContactAccountFactory.createEmpty(mContext);
			contactAccount.name = androidAccount.Username;
			contactAccount.type = androidAccount.Label;

			if (!contactAccount.exist()) {
				mContext.sendBroadcast(
						new Intent("uk.co.ee.clonephone.service.sync.SyncManager.actionenableautosync").putExtra("value", false));
			}
		}
	}

	/**
	 * Set the account settings.
	 *
	 * @param a_Login
	 *            the login
	 * @param a_Password
	 *            the password
	 * @param a_Url
	 *            the server url
	 */
	protected void setAccountSettings(final String a_Login, final String a_Password, final String a_Url) {
		if (AppConfig.DEBUG) {
			// The password is masked in the log; the login and URL are logged as given.
			Log.d("CLONEPHONE_SRV", "SyncManager - setAccountSettings() - login = " + a_Login + " password = " + (a_Password != null ? "****" : null) + " url = " + a_Url);
		}

		// A null argument leaves the existing field unchanged, while an empty string overwrites
		// it. On creation, a null URL falls back to getSyncServerUrl(), and the Wi-Fi URL never
		// comes from the arguments.
		if (mVoxSyncAccount != null) {
			if(a_Login != null) {
				mVoxSyncAccount.Username = a_Login;
			}

			if(a_Password != null) {
				mVoxSyncAccount.Password = a_Password;
			}

			if(a_Url != null) {
				mVoxSyncAccount.SyncServerUrl = a_Url;
			}

			mVoxSyncAccount.save(mContext);
		} else {
			mVoxSyncAccount = new TVoxSyncAccount(a_Login, a_Password, a_Url != null ? a_Url : getSyncServerUrl(),
					getSyncServerUrlWifi(), getContactDBName(), SYNC_WHILE_ROAMING, SYNC_OVER_WIFI, false);

			mVoxSyncAccount.create(mContext);
		}
	}

	/**
	 * Checks whether a sync can be launched; returns 0 if it can, an error code otherwise.
	 */
	protected int canLaunchSync(final boolean a_SyncWhileRoaming, final boolean a_AutoSync) {
		// retCode starts at 8227 and the low-battery branch never reassigns it, so that branch
		// returns 8227. The other failures set their own codes, and 0 means a sync may launch.
		int retCode = 8227;

		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "SyncManager - canLaunchSync");
		}

		if (isFirstUse()) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - isFirstUse");
			}

			// Send Appstatus event if necessary
			if (mbModeAppStatus) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", "SyncManager - canLaunchSync - ask for appstatus.");
				}

				mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actiongetappstatus"));
			} else {
				mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncFirstUseManager.SYNC_FIRST_USE"));
			}

			if (mShowEnableServiceNotification) {
				showSimpleNotification(mContext.getResources().getString(R.string.sync_first_use), 8228, "uk.co.ee.clonephone.service.sync.SyncManager.ENABLE_SERVICE");

				if (mUiFromService != null) {
					mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sync_first_use_toast), Toast.LENGTH_SHORT);
				}
			}
			retCode = 8228;
		} else {
			// The SIM swap state is consulted only when mSimSwapManagement is set.
			if (mSimSwapManagement && mPhoneStateShareObject.getSimSwapped()) {
				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - SIM has been swapped");
				}
				if (mNotifyUserOnSyncError) {
					showSimpleNotification(mContext.getResources().getString(R.string.sim_swap), 8221);

					if (mUiFromService != null) {
						mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sim_swap_toast), Toast.LENGTH_SHORT);
					}
				}

				retCode = 8221;
			} else {
				// The simple notification is hidden once the first-use and SIM checks pass, before
				// the battery and network checks run.
				hideSimpleNotification();

				// Check if BatteryLevel is OK
				if (mSyncCaresBatteryLevel && BatteryExManager.isBatteryLevelBad()) {
					if (AppConfig.DEBUG) {
						Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - Battery level is too low");
					}

					showSyncCompleteErrorNotification("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_HISTORY", null, mContext.getString(R.string.sync_cannotrun_lowbattery), 8227, false, -1);
				} else {
					/* Check of netWork connected */
					if (!mPhoneStateShareObject.getConnected()) {
						if (AppConfig.DEBUG) {
							Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - No Connectivity");
						}

						retCode = 8218;
					} else {
						/* Is NETWORK is wifi */
						if (PhoneStateManager.isWifiNetWork(mContext)) {
							// We cannot start the engine except if
							// we can sync over wifi.
							if (!syncOverWifi()) {
								if (AppConfig.DEBUG) {
									Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - Wifi is activated");
								}
								return 8217;
							}
						} else if (!a_SyncWhileRoaming && mPhoneStateShareObject.getRoaming()) {
							// Even if we are roaming, we can
							// sync if the user has decided to do so.
							if (AppConfig.DEBUG) {
								Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - NetWork is roaming");
							}

							// This flag is reset to false only when every check passes. The
							// first-use, SIM, battery, no-network and Wi-Fi refusals leave it at
							// its previous value.
							PreferencesManager.setBoolean(mContext, "Settings", "prefs_roaming_error", true);

							return 8216;
						}

						if (AppConfig.DEBUG) {
							Log.v("CLONEPHONE_SRV", "SyncManager - canLaunchSync = true");
						}

						PreferencesManager.setBoolean(mContext, "Settings",
								"prefs_roaming_error", false);

						retCode = 0;
					}
				}
			}
		}
		return retCode;
	}

	/**
	 * Clean the mappings for the given DB ids.
	 *
	 * @param a_DbIds ids to clean
	 */
	protected void cleanMapping(final int[] a_DbIds) {
		mRemoteSyncManager.removeMapping(a_DbIds);
	}

	/**
	 * Clear persistent info used by the Sync
	 *
	 */
	protected void cleanPersistentInfos() {
		mRemoteSyncManager.cleanPersistentInfos();
	}

	/**
	 * Clean the mapping id's for all supported DB
	 *
	 */
	protected void cleanMapping() {
		// Removes the mappings for every database the connector factory declares.
		mRemoteSyncManager.removeMapping(mConnectorFactory.getDeclaredDbIds());
	}

	/**
	 * Reset remaining info on the resync and errors
	 */
	private void resetSyncInfos(boolean resetUrl) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - resetSyncInfos");
		}
		PreferencesManager.setInt(mContext, "Settings",
			"syncinterrupted", 0);
		PreferencesManager.setBoolean(mContext, "Settings",
			"popupAfterNChanges", false);
		SyncCoreServices.cleanService(mContext);

		// The URLs are re-read only when resetUrl is set and an account is cached. Otherwise the
		// stored account is left as it was.
		if(resetUrl) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "SyncManager - resetSyncInfos + resetUrl");
			}
			if (mVoxSyncAccount != null) {
				mVoxSyncAccount.SyncServerUrl = SyncCoreServices.getServerUrl(mContext);
				mVoxSyncAccount.SyncServerUrlWifi = SyncCoreServices.getServerUrlWifi(mContext);

				mVoxSyncAccount.save(mContext);
			}
		}
	}

	/**
	 * Login into the sync by updating the account login name
	 *
	 * @param a_username the user name
	 * @param a_password the password
	 */
	private void syncLogin(String a_username, String a_password) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - syncLogin for user " + a_username);
		}
		// The fields must be set before initAccount(), because initAccount() reads the credentials
		// from mAccountLogin and mAccountPassword, not from its arguments.
		mAccountLogin = a_username;
		mAccountPassword = a_password;

		// change server credentials on the account
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
		if (syncAccount == null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "SyncManager - syncLogin: creating new account");
			}

			// The created account is not stored in mVoxSyncAccount here; checkAccount() is what
			// assigns that field.
			initAccount(true);
		} else {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "SyncManager - syncLogin: update sync account");
			}
			// without drastic change, updating account info is enough here
			syncAccount.Username = a_username;
			syncAccount.Password = a_password;
			syncAccount.save(mContext);
		}
	}

	/**
	 * Logout from the sync by updating the account login info
	 *
	 */
	private void syncLogout() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - syncLogout");
		}
		// remove server credentials from account
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
		if (syncAccount != null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "SyncManager - syncLogout: saving changes.");
			}
			// The credentials and all six data fields are cleared, but the account itself and its
			// server URLs are kept and saved.
			syncAccount.Username = null;
			syncAccount.Password = null;
			syncAccount._data1 = null;
			syncAccount._data2 = null;
			syncAccount._data3 = null;
			syncAccount._data4 = null;
			syncAccount._data5 = null;
			syncAccount._data6 = null;
			syncAccount.save(mContext);
		} else if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - syncLogout: no account found to update.");
		}
	}
}

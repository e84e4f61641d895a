/*
 * Screen that switches the locate feature on or off. The check box holds the wanted state and the
 * main button applies it. It first checks the network and, when enabling, a location provider,
 * then shows a wait animation, freezes the controls and calls
 * PhoneBackupLocationManager.setLocate. The outcome comes back as a broadcast handled by
 * ReceiverObserver, which unfreezes the screen and either finishes with a result code or shows an
 * error. Popups and the system location settings report back through onActivityResult, keyed by
 * request code. A 401 failure clears the stored account in the background and routes the user to
 * SplashScreen to edit the login.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.service.PhoneBackupLocationManager;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.location.BAbstractLocateManager;
import com.dalvato.service.location.BLocateManager;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class SettingsLocateActivity extends Activity{

	protected static final String TAG = "SettingsLocateActivity - ";

	private CheckBox			_toggleButton;

	private View				_waitAnimation;

	private ReceiverObserver	_ReceiverObserver;

	/**
	 * Initial check box state, applied in onResume; it is forced to true on first use, whatever
	 * BLocateManager reports.
	 */
	private boolean				_locateActivated		= false;

	// Operation field
	private int					_Operation;

	private final static int	ACTIVATE_FEATURE		= 0;

	private static final int	DEACTIVATE_FEATURE		= 1;

	// Request Code field
	private static final int	REQUEST_CODE_POPUP_ACTIVATE_GPS		= 101;
	private static final int	REQUEST_CODE_ACTIVATE_PROVIDER		= 102;
	static final int			REQUEST_CODE_NO_NETWORK				= 103;
	static final int			REQUEST_CODE_BAD_AUTHENTICATION		= 22113;
	
	/**
	 * Result extra key; after bad authentication it carries 401 back to the caller.
	 */
	public static final String	LOCATE_REQUEST_STATUS				= "locaterequeststatus";

	/**
	 * Handles the single locate-feature broadcast and runs on the main thread, like the click
	 * handlers that set _Operation.
	 */
	public class ReceiverObserver extends BroadcastReceiver {

		public void onReceive(Context a_Context, Intent a_Intent) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - a_Intent.getAction() =" + a_Intent.getAction());
			}

			if (a_Intent.getAction().equalsIgnoreCase(
					"uk.co.ee.clonephone.service.impl.AdminManager.activateLocateFeature")) {
				// Defaults to false, so a broadcast without this extra is treated as a failure.
				boolean bActivated = a_Intent.getBooleanExtra("activate_locate_feature", false);

				_waitAnimation.setVisibility(View.GONE);
				freezeUI(false);

				if (bActivated) {
					String ToastText = getString(R.string.popup_features_activated);
					if (_Operation == DEACTIVATE_FEATURE) {
						ToastText = getString(R.string.popup_locate_features_deactivated);
						// A successful deactivation returns result code 104, while a successful
						// activation returns RESULT_OK, so the caller can tell them apart.
						SettingsLocateActivity.this.setResult(104);
					} else {
						SettingsLocateActivity.this.setResult(RESULT_OK);
					}
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - Toast Displayed");
					}
					Toast.makeText(SettingsLocateActivity.this, ToastText, Toast.LENGTH_LONG).show();
					SettingsLocateActivity.this.finish();
				} else {
					// If the extras are missing, fixed fallback values are passed to
					// ErrorDisplayTool.
					int statusCode = a_Intent.getIntExtra("status_code", 30);
					int requestType = a_Intent.getIntExtra("request_type", 6);
					// 401: bad credentials
					if (statusCode == 401) {
						PopupActivity.launchPopupNoTitle(SettingsLocateActivity.this,
								R.string.error_authentication_text, R.string.button_ok, 0,
								REQUEST_CODE_BAD_AUTHENTICATION);
					} else {
						ErrorDisplayTool.showError(SettingsLocateActivity.this, statusCode, requestType, null);
					}
				}
				// Re-reads the real state after both success and failure, so a failed request
				// returns the check box to what the feature actually is.
				_toggleButton.setChecked(BLocateManager.isActivated(SettingsLocateActivity.this));
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_locate_activity);

		((TextView) findViewById(R.id.sectionTitleText)).setText(R.string.settings_locate_header);

		_waitAnimation = (View) findViewById(R.id.wait_animation);

		// A missing font asset or view is logged, and the screen still opens with its default
		// fonts.
		try {
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE", "SettingsLocateActivity -  onCreate ", e);
		}

		_toggleButton = (CheckBox) findViewById(R.id.toggleButton);

		_toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!PhoneStateManager.isNetworkConnected(SettingsLocateActivity.this)) {
					// Dismissing this popup finishes the activity through REQUEST_CODE_NO_NETWORK.
					PopupActivity.launchPopupNoTitle(SettingsLocateActivity.this,
							R.string.initial_locate_setup_no_network_failed, R.string.button_ok,
							0, REQUEST_CODE_NO_NETWORK);
				}
			}
		});

		// onResume clears this listener before the user can interact, so from then on only the
		// click listener above reacts to the check box.
		_toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!PhoneStateManager.isNetworkConnected(SettingsLocateActivity.this)) {
					PopupActivity.launchPopupNoTitle(SettingsLocateActivity.this,
							R.string.initial_locate_setup_no_network_failed, R.string.button_ok,
							0, REQUEST_CODE_NO_NETWORK);
				}
			}
		});

		Button locateBt = (Button) findViewById(R.id.one_button_main);
		locateBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!PhoneStateManager.isNetworkConnected(SettingsLocateActivity.this)) {
					PopupActivity.launchPopupNoTitle(SettingsLocateActivity.this,
							R.string.initial_locate_setup_no_network_failed, R.string.button_ok,
							0, REQUEST_CODE_NO_NETWORK);
				} else {
					boolean isChecked = _toggleButton.isChecked();
					// Switching off skips the provider check. Switching on needs
					// checkNetworkOrGps, which itself opens the enable-GPS popup when it returns
					// false.
					if (!isChecked || checkNetworkOrGps()) {
						if (AppConfig.DEBUG) {
							Log.d(	"CLONEPHONE_SRV",
									TAG
											+ "onChangeLocationSettings: location system enabled, activate feature.");
						}
						// _Operation is set after the request goes out. This works because the
						// broadcast is delivered on the main thread only after this handler
						// returns.
						updateCreateProfile(isChecked);
						if (isChecked) {
							_Operation = ACTIVATE_FEATURE;
						} else {
							_Operation = DEACTIVATE_FEATURE;
						}
					} else {
						if (AppConfig.DEBUG) {
							Log.d(	"CLONEPHONE_SRV",
									TAG
											+ "onChangeLocationSettings: no location system enabled, ask user to enable it.");
						}
					}
				}

			}
		});

		// On first use the check box starts ticked, so the user only has to press the button to
		// turn the feature on.
		boolean firstUse = getIntent().getBooleanExtra("firstUse", false);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + " First Use : " + firstUse);
		if (firstUse) {
			_locateActivated = true;
		} else {
			_locateActivated = BLocateManager.isActivated(this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();

		// Detaching the listener first keeps the programmatic setChecked below from firing the
		// no-network popup.
		_toggleButton.setOnCheckedChangeListener(null);
		if (_locateActivated) {
			_toggleButton.setChecked(true);
		} else {
			_toggleButton.setChecked(false);
		}

	}

	@Override
	protected void onActivityResult(	int requestCode,
										int resultCode,
										android.content.Intent data) {
		if (AppConfig.DEBUG) {

			Log.d("CLONEPHONE_SRV", TAG + "onActivityResult requestCode  " + requestCode + "  resultCode"
					+ resultCode);
		}

		switch (requestCode) {
			case REQUEST_CODE_POPUP_ACTIVATE_GPS:
				if (AppConfig.DEBUG) {

					Log.d("CLONEPHONE_SRV", TAG + "onActivityResult - requestCode = REQUEST_CODE_POPUP_ACTIVATE_GPS");
				}
				if (resultCode == RESULT_OK) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE_SRV", TAG + "onActivityResult - result OK");
					}
					if (AppConfig.DEBUG) {
						Log.d(	"CLONEPHONE_SRV", TAG
								+ "onActivityResult - intent {action = android.settings.LOCATION_SOURCE_SETTINGS }");
					}
					// Opens the system location settings; the return is handled under
					// REQUEST_CODE_ACTIVATE_PROVIDER.
					Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					this.startActivityForResult(intent, REQUEST_CODE_ACTIVATE_PROVIDER);

				} else if (resultCode == RESULT_CANCELED) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE_SRV", TAG + "onActivityResult - result Canceled, do not activate.");
					}
				}
			break;
			case REQUEST_CODE_ACTIVATE_PROVIDER:
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "onActivityResult - requestCode = REQUEST_CODE_ACTIVATE_PROVIDER");
				}

				// After the settings screen, the network and then the provider are checked again;
				// if the provider is still off, checkNetworkOrGps shows its popup again, repeating
				// the cycle. _Operation is left unchanged on this path.
				if (!PhoneStateManager.isNetworkConnected(this)) {
					PopupActivity.launchPopupNoTitle(SettingsLocateActivity.this,
							R.string.initial_locate_setup_no_network_failed, R.string.button_ok,
							0, REQUEST_CODE_NO_NETWORK);
					// Returning here skips super.onActivityResult.
					return;
				} else if (checkNetworkOrGps()) {
					updateCreateProfile(true);

				}
			break;
			case REQUEST_CODE_NO_NETWORK:
				finish();
			break;
			case REQUEST_CODE_BAD_AUTHENTICATION:
				// Account cleanup touches preferences and account storage, so it runs off the main
				// thread.
				ClearVoxAccountAsyncTask clearVoxAccountTask = new ClearVoxAccountAsyncTask();
				clearVoxAccountTask.execute();
			break;
			default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows progress and freezes the controls until ReceiverObserver gets the result broadcast,
	 * then sends the request.
	 */
	private void updateCreateProfile(boolean a_LocateEnabled) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "updateCreateProfile activate locate = " + a_LocateEnabled);
		}

		_waitAnimation.setVisibility(View.VISIBLE);
		freezeUI(true);

		PhoneBackupLocationManager.setLocate(this, a_LocateEnabled);
	}

	private void onChangeLocationSettings(boolean a_bIsChecked) {

		if (AppConfig.DEBUG) {

			Log.d("CLONEPHONE_SRV", TAG + "onChangeLocationSettings: " + a_bIsChecked);
		}

		if (!a_bIsChecked || checkNetworkOrGps()) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG
						+ "onChangeLocationSettings: location system enabled, activate feature.");
			}
			updateCreateProfile(a_bIsChecked);
			if (!BAbstractLocateManager.isActivated(this) && a_bIsChecked) {

				_Operation = ACTIVATE_FEATURE;
			} else {

				_Operation = DEACTIVATE_FEATURE;
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG
						+ "onChangeLocationSettings: no location system enabled, ask user to enable it.");
			}

		}

	}

	/**
	 * Returns true when a network or GPS location provider is on. Otherwise it asks the user to
	 * open the location settings and returns false; the answer comes back under
	 * REQUEST_CODE_POPUP_ACTIVATE_GPS.
	 */
	private boolean checkNetworkOrGps() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "checkNetworkOrGps");
		}
		boolean bActivated = BLocateManager.isNetworkOrGPSActivated(this);
		if (bActivated) {
			return true;
		} else {
			PopupActivity.launchPopupNoTitle(SettingsLocateActivity.this, R.string.popup_activate_gps,
					R.string.location_goto_settings_activate, R.string.location_goto_settings_decline,
					REQUEST_CODE_POPUP_ACTIVATE_GPS);
			return false;
		}
	}

	/**
	 * onResume calls this on every resume, but the receiver is only unregistered in onDestroy, so
	 * any earlier instance is unregistered here first to avoid duplicate delivery.
	 */
	private void registerReceiver() {

		if (AppConfig.DEBUG) {

			Log.d("CLONEPHONE_SRV", TAG + "registerReceiver");
		}

		if (_ReceiverObserver != null) {
			Log.w("CLONEPHONE_SRV", TAG + "registerReceiver: received was not unregistered.");
			unregisterReceiver(_ReceiverObserver);
		}
		_ReceiverObserver = new ReceiverObserver();

		IntentFilter filter = new IntentFilter("uk.co.ee.clonephone.service.impl.AdminManager.activateLocateFeature");

		// From Android 13 the receiver is registered as not exported. Older versions instead limit
		// senders to holders of the internal broadcast permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(_ReceiverObserver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(_ReceiverObserver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		}
	}

	private void unregisterReceiver() {
		if (AppConfig.DEBUG) {

			Log.d("CLONEPHONE_SRV", TAG + "unregisterReceiver");
		}

		if (_ReceiverObserver != null) {
			unregisterReceiver(_ReceiverObserver);
			_ReceiverObserver = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * When the box is checked, only its clickability is toggled and it stays enabled. When
	 * unchecked, its enabled state is toggled. The property changed depends on the check state at
	 * the time of each call.
	 */
	public void freezeUI(boolean freeze) {
		if (findViewById(R.id.toggleButton) != null) {
			if (_toggleButton.isChecked()) {
				_toggleButton.setClickable(freeze == false);
			} else {
				findViewById(R.id.toggleButton).setEnabled(freeze == false);
			}
		}
		if (findViewById(R.id.one_button_main) != null) {
			findViewById(R.id.one_button_main).setEnabled(freeze == false);
		}
	}

	/**
	 * Any missing view here throws, and onCreate catches and logs it, leaving the later views with
	 * their default fonts.
	 */
	private void initFonts() {
		Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/ee_nobblee_bold.otf");

		final TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(font);

		final TextView txt1 = (TextView) findViewById(R.id.headersubtitle);
		txt1.setTypeface(font);


		final TextView txt2 = (TextView) findViewById(R.id.text_locate);
		txt2.setTypeface(font);

		final Button button = (Button) findViewById(R.id.one_button_main);
		button.setTypeface(font);

		final String arialFontName = this.getString(R.string.font_arial);
		font = AppResProxy.getFont(this, arialFontName);



		final TextView txt3 = (TextView) findViewById(R.id.text_1);
		txt3.setTypeface(font);


	}
	
	/**
	 * Clears the stored sync account and resets the first use, SIM swap, free space, user class,
	 * setup, restore and sync status settings, and admin mode to their initial values. It is
	 * called from ClearVoxAccountAsyncTask on a background thread.
	 */
	protected void cleanUserRegistration() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "cleanUserRegistration");

		// Clean TVoxSyncAccount
		VoxAccount.getVoxAccount(this).clear(true);
		TVoxSyncAccount.clearDefault(this, 0);
		
		// Clean SimSwap information
		PhoneStateManager.resetSimSwap(this);
		
		// Reset the first use
		SyncCoreServices.setFirstUse(this, false);
		
		// Restore default free space value
		PreferencesManager.setLong(this, 
				"Settings", 
				"AvailableSpaceAll", 
				AppConfig.AVAILABLE_SPACE_T1);
		
		//Reset the userClassEarlier
		PreferencesManager.setInt(	this, 
									"Settings", 
									"UserClassEarlier", 
									101);

		//Reset the setup complete
		PreferencesManager.setInt(this, 
				"Settings", 
				"setupcomplete", 
				0);
		
		//Reset the restore completed
		PreferencesManager.setInt(this, 
				"Settings", 
				"restorecompleted", 
				0);
		
		//Reset Last Sync Type
		PreferencesManager.setInt(this, 
				"Settings", 
				"lastsynctype", 
				0);
		
		//Reset deleted items in last sync
		PreferencesManager.setInt(this, 
				"Settings", 
				"deletedDbinLastSync", 
				0);
		
		//Reset sync interrupted by
		PreferencesManager.setInt(this, 
				"Settings", 
				"syncinterruptedby", 
				0);

		// Reset admin mode activation
		AdminManager.setAdmin(this, false);
	}
	
	/**
	 * Runs cleanUserRegistration in the background, then on the main thread returns RESULT_OK with
	 * LOCATE_REQUEST_STATUS 401 and hands off to the login edit.
	 */
	private class ClearVoxAccountAsyncTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			cleanUserRegistration();
			return null;
		}
		
		protected void onPostExecute(Object result) {
            
			Intent returnIntent = new Intent();
            returnIntent.putExtra(LOCATE_REQUEST_STATUS, 401);
			setResult(RESULT_OK, returnIntent);
			// SplashScreen is started with the EDIT_LOGIN action before this screen finishes, so
			// the user is taken to re-enter their credentials.
			startActivity(	new Intent(SettingsLocateActivity.this, SplashScreen.class).setAction("uk.co.ee.clonephone.service.sync.SyncManager.EDIT_LOGIN"));
			finish();
        }
	}
}

/*
 * Builds the settings menu screen and routes each visible row to its sub-screen. Each row
 * (account, backup mode, roaming, lock and wipe, locate, calendar, contact sources, password,
 * email) is shown or hidden by the settingMainMenuOrder integer array. The get methods load
 * current values into fields, and updateSubTexts copies those fields into the row sub texts.
 * onActivityResult matches each returned request code to the getter that re-reads that setting,
 * and on some results closes this screen with a START_SPLASH result. While resumed, a receiver
 * registered in onResume and removed in onPause refreshes the lock and wipe state when the update
 * check reports done.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;

import uk.co.ee.clonephone.R;

public class SettingsActivity extends Activity implements OnClickListener {

	private static final String TAG = "SettingsActivity - ";	
	/**
	 * onClick passes these request codes to startActivityForResult and onActivityResult matches
	 * them, so each must stay distinct. The lock and wipe and locate codes are also used when the
	 * setup screen opens instead of the feature screen, so both paths return to the same branch.
	 */
	public static final int REQUEST_CODE_ACCOUNT = 1;
	public static final int REQUEST_CODE_MODE = 2;
	public static final int REQUEST_CODE_ROAMING = 3;
	public static final int REQUEST_CODE_LOCKNWIPE = 4;
	public static final int REQUEST_CODE_LOCATE = 5;
	public static final int REQUEST_CODE_SELECT_CALENDAR = 6;
	private static final int REQUEST_CODE_CHANGE_PASSWORD = 7;

	private View mAccount;
	private View mMode;
	private View mRoaming;
	private View mSelectCalendar;
	private View mContactSources;
	private View mLockNwipe;
	private View _locate;
	private View _changePassword;
	private View _changeEmail;
	/**
	 * Sub text views are assigned only when their row is enabled, so they stay null for hidden
	 * rows; every place that uses them checks for null first.
	 */
	private TextView mAccountSubText;
	private TextView mModeSubText;
	private TextView mRoamingSubText;
	private TextView mLockNwipeSubText;
	private TextView _locateSubText;
	
	private TextView _changePasswordSubText;
	private TextView _changeEmailSubText;
	
	/**
	 * Starts empty so the account sub text shows nothing until getLogin finds a default account;
	 * when no account is found, the previous value is kept.
	 */
	private String mAccountLogin = "";
	/**
	 * Set by getMode; an unmatched mode number leaves it unchanged, which is null before the first
	 * match.
	 */
	private String mBackupModeStr;
	private boolean mRoamingActivated;
	private boolean _locateActivated;
	private boolean mLock_On , mWipe_On;
	/**
	 * Int extra key read from the lock and wipe result; a value of 401 there closes this screen.
	 */
	static final String LOCKWIPE_REQUEST_STATUS = "lockwipestatus";
	private ReceiverObserver  mReceiverObserver	; 
	/**
	 * Lets onPause skip unregistering when onResume finished the screen without registering the
	 * receiver.
	 */
	private	boolean mRegistered ;
	
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");
		super.onCreate(icicle);
		// Each entry switches one row: 0 hides it and any other value shows it. Index 0 is
		// account, 1 mode, 2 roaming, 3 lock and wipe, 4 locate, 5 calendar, 6 contact sources, 7
		// change password and 8 change email. A null array shows every row.
		int[] conf = this.getResources().getIntArray(R.array.settingMainMenuOrder); 
		
		// Create the UI
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.settings_activity); 
	
		((TextView) findViewById(R.id.sectionTitleText)).setText(R.string.settings_header);

		// A missing font or view here is only logged, so the rest of the menu is still built.
		try{
			initFonts();
		}catch(Exception e){
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}
		
		// Account option
		mAccount = findViewById( R.id.account);
		if (conf != null && conf[0] == 0)
		{
			// Hide the account option from the settings menu.
			mAccount.setVisibility(View.GONE);
			final View view = findViewById(R.id.account_divider);
			// The divider is made INVISIBLE rather than GONE, so it keeps its space in the layout.
			view.setVisibility(View.INVISIBLE);
		}
		else
		{
			mAccount.setOnClickListener(this);
			mAccountSubText  	= ( TextView) findViewById( R.id.text1_sub);		
			// Only the login field is loaded here; the sub text itself is written later, by
			// updateSubTexts.
			getLogin();
		}
		
		// Manual or Auto
		mMode = findViewById( R.id.mode);
		if (conf != null && conf[1] == 0)
		{
			// Hide the mode option from the settings menu.
			mMode.setVisibility(View.GONE);
		}
		else
		{
			mMode.setOnClickListener(this);
			// getMode only fills mBackupModeStr, so running it before the sub text lookup is
			// harmless.
			getMode();
			mModeSubText  	= ( TextView) findViewById( R.id.text2_sub);
		}
		
		// For a non-backup product the mode row is relabelled with the sync wording, whether or
		// not conf shows the row.
		if( !SyncCoreServices.syncBackupProduct( this)){
			((TextView)findViewById(R.id.text2)).setText(R.string.settings_mode_sync);
		}

		// Contact roaming on or off
		mRoaming = findViewById( R.id.roaming);
		if (conf != null && conf[2] == 0)
		{
			// Hide the roaming option from the settings menu.
			mRoaming.setVisibility(View.GONE);
		}
		else
		{
			mRoaming.setOnClickListener(this);
			getRoaming();
			mRoamingSubText  	= ( TextView) findViewById( R.id.text3_sub);
		}
		
		int currentapiVersion = VersionTools.getSdkVersion();
		
		// Lock and Wipe on or off
		mLockNwipe = findViewById( R.id.lockNwipe);
		if (conf != null && conf[3] == 0)
		{
			// Hide the lock and wipe option from the settings menu.
			mLockNwipe.setVisibility(View.GONE);
		}
		else
		{
			// Shown only when the build flag is on and the API level is at least 8. Otherwise the
			// row keeps the visibility the layout gives it, gets no click listener, and its sub
			// text stays null.
			if ( AppConfig.DISPLAY_LOCK_AND_WIPE && currentapiVersion >= 8)
			{
				mLockNwipe.setVisibility(View.VISIBLE);
				mLockNwipe.setOnClickListener(this);
				mLockNwipeSubText  = (TextView) findViewById( R.id.text4_sub);
			}
		}
		
		// Locate Device on or off
		_locate = findViewById( R.id.locate);
		if (conf != null && conf[4] == 0)
		{
			// Hide the locate option from the settings menu.
			_locate.setVisibility(View.GONE);
		}
		else
		{
			_locate.setOnClickListener(this);
			_locateSubText  	= ( TextView) findViewById( R.id.text5_sub);
			getLocate();
		}
		
		// Select Calendar
		mSelectCalendar = findViewById( R.id.select_calendar);
		if (conf != null && conf[5] == 0)
		{
			// Hide the calendar option from the settings menu.
			mSelectCalendar.setVisibility(View.GONE);
		}
		else
		{
			mSelectCalendar.setOnClickListener(this);
		}
		
		// Contact Sources
		mContactSources = findViewById(R.id.contact_sources);
		if (conf != null && conf[6] == 0)
		{
			mContactSources.setVisibility(View.GONE);
		}
		else
		{
			mContactSources.setOnClickListener(this);
		}
		
		// change password
		_changePassword = findViewById( R.id.change_password);
		if (conf != null && conf[7] == 0)
		{
			_changePassword.setVisibility(View.GONE);
		}
		else
		{
			_changePassword.setOnClickListener(this);
			_changePasswordSubText  	= ( TextView) findViewById( R.id.text6_sub);
		}
		
		// change email
		_changeEmail = findViewById( R.id.change_email);
		if (conf != null && conf[8] == 0)
		{
			_changeEmail.setVisibility(View.GONE);
		}
		else
		{
			_changeEmail.setOnClickListener(this);
			_changeEmailSubText  	= ( TextView) findViewById( R.id.text7_sub);
		}
		
		if ( AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + " isCRDisabled : " +AppConfig.IS_CR_DISABLED);
        }
		
		// Runs after the conf checks, so this flag hides the password and email rows even where
		// conf asked to show them.
		if(AppConfig.IS_CR_DISABLED){
			setCRVisibility(View.GONE);
		}
	}

	/**
	 * Applies one visibility to the password and email rows and to their sub texts. Each is
	 * null-checked because those sub texts are assigned only for rows that conf shows.
	 */
	private void setCRVisibility(int a_Visibility)
	{
		if ( AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "setCRVisibility : " + a_Visibility);
        }
		
		if( _changePassword != null)
		{
			_changePassword.setVisibility(a_Visibility);
		}
		if( _changePasswordSubText != null)
		{
			_changePasswordSubText.setVisibility(a_Visibility);
		}
		if(_changeEmail != null)
		{
			_changeEmail.setVisibility(a_Visibility);
		}
		if( _changeEmailSubText != null)
		{
			_changeEmailSubText.setVisibility(a_Visibility);
		}
	}
	
	/************************************************************************************
	 * Get the current login.
	 ************************************************************************************/
	private void getLogin() {
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "getLogin");
		// With no default account, mAccountLogin keeps its previous value, which is the empty
		// string on first load.
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(this, 0);
		if (syncAccount != null)
		{
			mAccountLogin = syncAccount.Username;
		}
	}
	
	/************************************************************************************
	 * Get the current backup mode.
	 ************************************************************************************/
	private void getMode() {
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "getMode");
		
		int backupMode;
		// Maps the stored mode number to its label, for example mode 3 yields the weekly string.
		// Mode 5 takes its wording from SettingsModeActivity.
		backupMode = SyncScheduleManager.getSyncMode(this);
		switch(backupMode) {
		case 1: // manual
			mBackupModeStr = getString(R.string.settings_mode_manual);
			break;
			
		case 2: // daily
			mBackupModeStr = getString(R.string.settings_mode_daily);
			break;
			
		case 3: // weekly
			mBackupModeStr = getString(R.string.settings_mode_weekly);
			break;
			
		case 4: // monthly
			mBackupModeStr = getString(R.string.settings_mode_monthly);
			break;
			
		case 5: // at changes
			mBackupModeStr = SettingsModeActivity.getAtChangesString(this);
			break;

		default:
			break;
		}
	}
	
	/************************************************************************************
	 * Get the current contacts roaming setting.
	 ************************************************************************************/
	private void getRoaming() {
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "getRoaming");
		
		// Reads the roaming flag from the Settings preferences, false if it was never stored.
		mRoamingActivated = PreferencesManager.getBoolean(this, 
			    "Settings",
			    "roaming",
			    false);
	}
	
	/************************************************************************************
	 * Get the current Lock and Wipe setting
	 ************************************************************************************/
	private void getLockNwipe() {
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "getLockNwipe");
		
		if ( AdminManager.isLockActivated( this))
		{
			mLock_On = true;
		}
		else
		{
			mLock_On = false;
		}
		
		if ( AdminManager.isWipeActivated( this))
		{
			mWipe_On = true;
		}
		else
		{
			mWipe_On = false;
		}
		  
		// Rewrites every sub text, not only the lock and wipe one. This is why the lock and wipe
		// result branch and the receiver need no separate update call.
		updateSubTexts();
		
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "getLockNwipe Lock = " + mLock_On + " Wipe = "  + mWipe_On );
	}
	
	/************************************************************************************
	 * Get the current Locate setting
	 ************************************************************************************/
	private void getLocate() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "getLocate");
		
		_locateActivated = PreferencesManager.getBoolean(this, 
			    "Settings",
			    "locateactivated",
			    false);
	}
	
	/************************************************************************************
	 * Update textview
	 ************************************************************************************/
	private void updateSubTexts() {
		// Copies each cached field into its sub text and does not re-read any setting, so the
		// matching get method must run first. Sub texts that are null, because the row is hidden
		// or not enabled, are skipped.
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "updateSubTexts");
		
		if (mAccountSubText != null) {
			mAccountSubText .setText(mAccountLogin);
		}
		
		if (mModeSubText != null) {
			mModeSubText .setText(mBackupModeStr);
		}
		
		if (mRoamingSubText != null) {
			if (mRoamingActivated) {
				mRoamingSubText.setText(getString(R.string.settings_roaming_activated));
			} else {
				mRoamingSubText.setText(getString(R.string.settings_roaming_deactivated));
			}
		}
		
		if (mLockNwipeSubText != null) {
			if (mLock_On) {
				mLockNwipeSubText.setText(getString(R.string.settings_lockNwipe_on));
			} else {
				mLockNwipeSubText.setText(getString(R.string.settings_lockNwipe_off));
			}
		}
		
		if (_locateSubText != null) {
			if (_locateActivated) {
				_locateSubText.setText(getString(R.string.settings_locate_on));
			} else {
				_locateSubText.setText(getString(R.string.settings_locate_off));
			}
		}
	}
	
	/************************************************************************************
	 * Result from sub activity
	 ************************************************************************************/
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "onActivityResult - a_RequestCode : " + a_RequestCode + ", a_ResultCode : " + a_ResultCode);
		
		switch( a_RequestCode) {
		case REQUEST_CODE_ACCOUNT:
			getLogin();
			updateSubTexts();
			break;
		case REQUEST_CODE_MODE:
			getMode();
			// The mode result re-reads the login as well as the mode before the sub texts are
			// refreshed.
			getLogin();
			updateSubTexts();
			break;
		case REQUEST_CODE_ROAMING:
			getRoaming();
			updateSubTexts();
			break;
		case REQUEST_CODE_LOCKNWIPE:
			if(a_Data != null){
				// A missing extra gives 0, which falls through to the normal refresh.
				int lockRequestStatus = a_Data.getIntExtra(LOCKWIPE_REQUEST_STATUS, 0);
				// 401: unauthorized
				if(lockRequestStatus == 401){ 
					// Passes a START_SPLASH action back to the caller and closes. The break leaves
					// the switch, so getLockNwipe is skipped.
					setResult(RESULT_OK, new Intent().setAction("com.dalvato.clonephone.START_SPLASH"));
					finish();
					break;
				}
				
			}
			// getLockNwipe also refreshes all sub texts.
			getLockNwipe();
			break;
		case REQUEST_CODE_LOCATE:
			if(a_Data != null){
				int lockRequestStatus = a_Data.getIntExtra( "locaterequeststatus", 0);
				// 401: unauthorized
				if(lockRequestStatus == 401){ 
					// Here the screen closes without setting a result, and getLocate is skipped.
					finish();
					break;
				}
				
			}
			getLocate();
			updateSubTexts();
			break;
		
		case REQUEST_CODE_SELECT_CALENDAR:
			// No sub text depends on the calendar choice, so nothing is refreshed.
			break;
			
		case REQUEST_CODE_CHANGE_PASSWORD:
			// Only a successful change closes this screen with the START_SPLASH action; any other
			// result leaves the menu open.
			if ( a_ResultCode == RESULT_OK )
			{
				setResult(RESULT_OK, new Intent().setAction("com.dalvato.clonephone.START_SPLASH"));
				finish();
			}
			break;
			
		default:
			if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult : unknown requestCode " + a_RequestCode );
			break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View a_View) {
		
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "onClick");
		
		// check setup complete
		int a_setupDone = PreferencesManager.getInt(this, "Settings", 
				"setupcomplete", 0);

		// The setup value is read on every click and defaults to 0. Only the lock and wipe row and
		// the locate row test its bits.
		switch( a_View.getId()){
		
		case R.id.account :
			startActivityForResult(new Intent(this, SettingsAccountActivity.class), REQUEST_CODE_ACCOUNT);
			break;
			
		case R.id.mode :
			// The row shows the backup mode, and its result re-reads it: it opens the mode screen.
			Intent intent = new Intent(this, SettingsModeActivity.class);
			startActivityForResult(intent, REQUEST_CODE_MODE);
			break;
			
		case R.id.select_calendar :
			 intent = new Intent(this, CalendarSelection.class);
			intent.putExtra("allow_selection", true);
			startActivityForResult(intent, REQUEST_CODE_SELECT_CALENDAR);
			break;
			
		case R.id.contact_sources:
			// Started without a result, so returning from it refreshes nothing here.
			startActivity(new Intent(this,SyncAccountStatusWizard.class)
					.setAction("uk.co.ee.clonephone.service.sync.account.CheckAccountManager.VIEW_SYNC_DB"));					
			break;
			
		case R.id.roaming :
			startActivityForResult(new Intent(this, SettingsRoamingActivity.class), REQUEST_CODE_ROAMING);
			break;
			
		case R.id.lockNwipe :
			// shows setup non completed if homescreen setup has not been completed
			if(a_setupDone != -1 && ( (a_setupDone & 4) == 4) && AppUiConstants.isFeatureEnable(this, 4)){
				startActivityForResult(new Intent(this, SettingsLockNWipeActivity.class), REQUEST_CODE_LOCKNWIPE);
			} else{
				Intent i = new Intent(this, CloneSetupActivity.class);
				i.putExtra("featureId", 4);
				startActivityForResult(i, REQUEST_CODE_LOCKNWIPE);
			}
			
			break;
			
		case R.id.locate :
			// shows setup non completed if homescreen setup has not been completed
			if(a_setupDone != -1 && ( (a_setupDone & 8) == 8) && AppUiConstants.isFeatureEnable(this, 8) ){
				startActivityForResult(new Intent(this, SettingsLocateActivity.class), REQUEST_CODE_LOCATE);
			} else{
				Intent i = new Intent(this, CloneSetupActivity.class);
				i.putExtra("featureId", 8);
				startActivityForResult(i, REQUEST_CODE_LOCATE);
			}
			
			break;
			
		case R.id.change_password:
			{
				intent = new Intent( this, ChangePasswordActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
			}
			break;
			
		case R.id.change_email:
			{
				intent = new Intent(this, ChangeEmailActivity.class);
				// Started without a result, unlike the password screen, so no branch in
				// onActivityResult handles it.
				startActivity(intent);
			}
			break;
		}
	}
	
	/************************************************************************************
	 * The Activity Method - Called when the activity is about to start interacting with 
	 * the user.
	 ************************************************************************************/
	@Override
	protected void onResume() {
		super.onResume();
		// checks if the user account still has credentials
		VoxAccount voxAccount = VoxAccount.getVoxAccount(this);
		// A null account is let through; only an account without credentials closes the screen,
		// and then no receiver is registered.
		if(voxAccount != null && !voxAccount.containsCredentials()){
			finish();
		}else{
			// The receiver is registered before the check starts, so a done broadcast sent by the
			// check arrives while it is listening.
			registerReceiver();
			AdminManager.checkUpdateLockAndWipe(this);	
		}
	}
	/********************************************************************
	 * onPause
	 *******************************************************************/
	protected void onPause() {
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG + "onPause");
		// Unregistered on every pause, which pairs with the new registration made on every resume.
		unregisterReceiver();
		super.onPause();
	}
	
	/********************************************************************
	 * registerReceiver
	 *******************************************************************/
	private void registerReceiver(){
		// A new receiver is created on each resume. Only senders holding the internal broadcast
		// permission can reach it.
		mReceiverObserver = new ReceiverObserver();
		IntentFilter _intentFilter = new IntentFilter("uk.co.ee.clonephone.service.impl.AdminManager.ACTION_CHECK_UPDATE_LOCK_WIPE_DONE");
		this.registerReceiver(mReceiverObserver, _intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		mRegistered = true;
	}
	
	/***********************************************************
	 * unregisterReceiver
	 * ************************************************************/
	private void unregisterReceiver(){
		if(mRegistered){
			if(mReceiverObserver != null){
				unregisterReceiver(mReceiverObserver);
				mReceiverObserver = null ;
			}
			mRegistered = false ;
		}
	}
	/************************************************************************************
	 *Init Fonts
	 ************************************************************************************/
	private void initFonts()
	{
		// Applies one bold font to the section title and to the row titles text1 to text9. A
		// missing view throws and stops the remaining calls, and onCreate catches that.
		final Typeface fontObject = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));

		final TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(fontObject);
		
		final TextView txt1 = (TextView) findViewById(R.id.text1);
		txt1.setTypeface(fontObject);
		
		final TextView txt2 = (TextView) findViewById(R.id.text2);
		txt2.setTypeface(fontObject);
		
		final TextView txt3 = (TextView) findViewById(R.id.text3);
		txt3.setTypeface(fontObject);
		
		final TextView txt4 = (TextView) findViewById(R.id.text4);
		txt4.setTypeface(fontObject);
		
		final TextView txt5 = (TextView) findViewById(R.id.text5);
		txt5.setTypeface(fontObject);
		
		final TextView txt6 = (TextView) findViewById(R.id.text6);
		txt6.setTypeface(fontObject);
		
		final TextView txt7 = (TextView) findViewById(R.id.text7);
		txt7.setTypeface(fontObject);
		
		final TextView txt8 = (TextView) findViewById(R.id.text8);
		txt8.setTypeface(fontObject);
		
		final TextView txt9 = (TextView) findViewById(R.id.text9);
		txt9.setTypeface(fontObject);

	}

	
	/************************************************************************************
	 * Receiver called when the lock and wipe update check is done
	 ************************************************************************************/
	public class ReceiverObserver extends BroadcastReceiver{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent){
			if (AppConfig.DEBUG)
	            Log.d("CLONEPHONE_SRV", "ReceiverObserver - a_Intent.getAction() =" + a_Intent.getAction()  );
			// The action is compared ignoring case. getLockNwipe then runs on the main thread and
			// refreshes every sub text.
			if( a_Intent.getAction().equalsIgnoreCase( "uk.co.ee.clonephone.service.impl.AdminManager.ACTION_CHECK_UPDATE_LOCK_WIPE_DONE"))
			{            
				getLockNwipe();
			}
		}
	}
}

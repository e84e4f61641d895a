/*
 * Runs the lock-and-wipe settings screen, where the user turns the remote lock-and-wipe service on
 * or off, resets its passcode and stores a reply phone number. A checkbox click passes SIM and
 * network checks, then either asks AdminManager for device-admin rights or opens
 * SetpasswordActivity for a result. The returned passcode goes to setPasscode, which asks
 * AdminManager to apply the change and freezes the UI. Outcomes arrive as broadcasts to the inner
 * ReceiverObserver, registered in onResume and setPasscode and removed in onPause, which restores
 * the UI and shows a toast or popup. A 401 status ends in ClearVoxAccountAsyncTask, which wipes
 * the stored account and opens the login flow through SplashScreen.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import uk.co.ee.clonephone.R;

/**
 * Class that represents the activity to lock and wipe settings screen. In this
 * activity you can activate the lock and wipe service.
 */
public class SettingsLockNWipeActivity extends Activity implements
        BAbstractRequestHelper.IResponseReceiver, View.OnClickListener {

    /**
     * Request code for the no-network popup; whatever that popup returns, onActivityResult closes
     * this screen.
     */
    static final int REQUEST_CODE_NO_NETWORK = 101;
    /**
     * Request code for the authentication-error popup; its result starts ClearVoxAccountAsyncTask,
     * which logs the user out.
     */
    public static final int REQUEST_CODE_AUTHENTICATION_ERROR = 102;
    /**
     * Prefix added to every log message from this class.
     */
    protected static final String TAG = "SettingsLockNWipeActivity - ";
    /**
     * Intent extra key carrying the user passcode.
     */
    public static String LOCK_WIPE_PASSCODE_EXTRA = "PASSCODE";
    /**
     * User passcode field.
     */
    public String _userPasscode;
    
    /*
     * Lock and wipe checkbox
     */
    private CheckBox mLock_Wipe_Checkbox;
    /**
     * The activity itself, used for broadcast registration, preferences and AdminManager calls, so
     * the receiver lives only as long as this screen.
     */
    private Context mContext = this;

    /**
     * Guards registration so the receiver is registered at most once: setPasscode and onResume can
     * both call registerReceiver in the same return to this screen.
     */
    private boolean mRegistered;
    private ReceiverObserver mReceiverObserver;
    /**
     * Progress view shown while a lock-and-wipe request is pending and hidden when its
     * activateLockAndWipeFeatures broadcast arrives.
     */
    private View mWaitAnimation;
    /**
     * Operation of the pending request, set by setPasscode and read by the receiver to pick the
     * success toast; -1 means no request was started here, so a success broadcast shows no toast.
     */
    private int mOperation = -1;

    /**
     * Preference key, in the "Settings" store, for the reply phone number; saveRecommendNo writes
     * it and onResume reads it back into the edit field.
     */
    public static final String PREFS_PHONE_RESPONSE_NUMBER = "PhoneResponseNumber";
    public static final String PREFS_LOCK_INFO_TEXT = "LockInfoText";

    /**
     * Operation codes kept in mOperation; they select the toast text, not request codes.
     */
    private static final int ACTIVATE_FEATURE = 0;
    private static final int DEACTIVATE_FEATURE = 1;
    private static final int RESET_PASSCODE = 2;
    private static final int DISABLE_ADMIN_OPTION = 0;

    /**
     * Reset passcode button.
     */
    public Button _ResetPasscode;
    /**
     * Request codes built on RESULT_FIRST_USER (1), giving 1, 2, 3 and 4, which stay apart from
     * 101 and 102 so the switch in onActivityResult can tell every launch apart.
     */
    static final int RESULT_ACTIVE_ADMINISTRATION = RESULT_FIRST_USER;
    static final int RESULT_SET_PASSCODE = RESULT_FIRST_USER + 1;
    static final int RESULT_DISABLE_PASSCODE = RESULT_FIRST_USER + 2;
    static final int RESULT_RESET_PASSCODE = RESULT_FIRST_USER + 3;

    /**
     * Only builds the views and wires click listeners; the checkbox, reset button and phone field
     * get their values in onResume, which runs after this and after each return from another
     * screen.
     */
    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        // requestWindowFeature must run before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_lock_wipe_activity);

        mWaitAnimation = findViewById(R.id.wait_animation);

        TextView textView = (TextView) findViewById(R.id.sectionTitleText);
        textView.setText(R.string.settings_lockNwipe_header);

        textView = (TextView) findViewById(R.id.learn_lock_wipe);
        textView.setOnClickListener(this);

        // A failure while applying fonts is logged and the screen still opens; views after the
        // failing one keep their default typeface.
        try {
            initFonts();
        } catch (Exception a_excpetion) {
            Log.e("CLONEPHONE", TAG + " onCreate ", a_excpetion);
        }

        _ResetPasscode = (Button) findViewById(R.id.btn_reset_passcode);
        _ResetPasscode.setOnClickListener(this);
        
        // The main bottom button saves the reply number and closes the screen.
        findViewById(R.id.one_button_main).setOnClickListener(this);

        // The checkbox uses a click listener rather than a check-change listener, so the
        // setChecked calls in onResume and the receiver never start a toggle; when onClick runs,
        // the box already shows the state the user asked for.
        mLock_Wipe_Checkbox = (CheckBox) findViewById(R.id.lock_wipe_check);
        mLock_Wipe_Checkbox.setOnClickListener(this);
    }

    /**
     * Register the Receiver for Lock and wipe service.
     */
    private void registerReceiver() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + " - registerReceiver");

        // A fresh observer is created only when none is registered, so repeated calls add no
        // second registration.
        if (!mRegistered) {
            mReceiverObserver = new ReceiverObserver();
            IntentFilter intentFilter = new IntentFilter(
                    "uk.co.ee.clonephone.service.impl.AdminManager.setAdminStatus");
            intentFilter
                    .addAction("uk.co.ee.clonephone.service.impl.AdminManager.activateLockAndWipeFeatures");
            intentFilter
                    .addAction("uk.co.ee.clonephone.service.impl.AdminManager.ACTION_CHECK_UPDATE_LOCK_WIPE_DONE");
            // From Android 13 the receiver is registered as not exported, so only this app's
            // broadcasts reach it; earlier versions require the sender to hold
            // AppConfig.PERMISSION_INTERNAL_BROADCAST instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiverObserver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiverObserver, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
            }
            mRegistered = true;
        }
    }

    /**
     * Unregister the Lock and wipe Receiver.
     */
    private void unregisterReceiver() {

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag is checked before the call.
        if (mRegistered) {
            if (mReceiverObserver != null) {
                mContext.unregisterReceiver(mReceiverObserver);
                mReceiverObserver = null;
            }
            mRegistered = false;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onResume");

        super.onResume();

        // An account that exists but holds no credentials closes the screen at once; a null
        // account lets the screen load normally.
        VoxAccount mAccount = VoxAccount.getVoxAccount(mContext);
        if (mAccount != null && !mAccount.containsCredentials())
            finish();
        else {
            // The receiver is registered before the status check starts, so the
            // ACTION_CHECK_UPDATE_LOCK_WIPE_DONE broadcast that refreshes the checkbox is not
            // missed.
            registerReceiver();
            // Online, the server status check always runs; offline, it runs only when
            // goForAutoUpdate allows it, for example when no account or no stored passcode exists.
            if (!PhoneStateManager.isNetworkConnected(this)) {
                if (goForAutoUpdate())
                    AdminManager.checkUpdateLockAndWipe(this);
                else if (AppConfig.DEBUG)
                    Log
                            .d("CLONEPHONE", TAG
                                    + "onResume checkUpdateLockAndWipe NOT CALLED");
            } else
                AdminManager.checkUpdateLockAndWipe(this);

            // Read again on each resume so the checkbox reflects a passcode saved or cleared
            // elsewhere.
            _userPasscode = PreferencesManager.getString(this,
                    "Settings", "userPasscode", null);
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onResume _userPasscode set - "
                        + !TextUtils.isEmpty(_userPasscode));

            // The box shows on only when AdminManager reports the feature active and a passcode is
            // stored; active but with a null or empty passcode shows it off.
            mLock_Wipe_Checkbox.setChecked(AdminManager
                    .isLockWipeActivated(mContext)
                    && !TextUtils.isEmpty(_userPasscode));

            // Reset passcode is offered only while the feature is shown as on.
            _ResetPasscode.setEnabled(mLock_Wipe_Checkbox
                    .isChecked());

            String mobilePhoneNo = PreferencesManager.getString(this,
                    "Settings",
                    SettingsLockNWipeActivity.PREFS_PHONE_RESPONSE_NUMBER, null);

            // Keeps the keyboard hidden so the phone field does not grab input when the screen
            // appears.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            
            if (TextUtils.isEmpty(mobilePhoneNo) == false) {
                EditText mobile_response = (EditText) findViewById(R.id.phone_response_edit_text);
                mobile_response.setText(mobilePhoneNo);
            }
            // Called after the stored number is restored so the screen opens at the top.
            scrollTop();
        }
    }

    /**
     * Reset the scrollView to the top.
     */
    public void scrollTop() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);

        scrollView.fullScroll(View.FOCUS_UP);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onPause");

        // The receiver is dropped while another screen such as SetpasswordActivity or a popup is
        // in front; onResume or setPasscode registers it again.
        unregisterReceiver();
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onActivityResult - resultCode ="
                    + resultCode + " requestCode  " + requestCode);

        switch (requestCode) {

        // Dismissing the no-network popup, from any of the places that launch it, closes this
        // screen.
        case REQUEST_CODE_NO_NETWORK:

            finish();
            break;

        // The account is cleared on a worker thread; onPostExecute then finishes this screen and
        // opens the login flow. Because onPostExecute runs on the main thread, it cannot run until
        // this method, including the one-second sleep, returns.
        case REQUEST_CODE_AUTHENTICATION_ERROR:
            ClearVoxAccountAsyncTask clearVoxAccountTask = new ClearVoxAccountAsyncTask();

            clearVoxAccountTask.execute();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            break;

        // Result of the system admin-activation screen started by the receiver; on success the
        // user picks a new passcode in mode 0, which comes back under RESULT_SET_PASSCODE.
        case RESULT_ACTIVE_ADMINISTRATION:

            if (resultCode == RESULT_OK) {
                // SetPasscodeActivity needs to be launched
                Intent intent = new Intent(this, SetpasswordActivity.class);
                intent.putExtra("mode", 0);
                startActivityForResult(intent,
                        SettingsLockNWipeActivity.RESULT_SET_PASSCODE);
            }

            // Cancelling only shows a toast; the onResume that follows recomputes the checkbox
            // from the stored state.
            if (resultCode == RESULT_CANCELED) {
                Toast
                        .makeText(mContext,
                                "The administrator has not been activated!",
                                Toast.LENGTH_LONG).show();
            }
            break;
        case RESULT_SET_PASSCODE:

            if (AppConfig.DEBUG)
                Log
                        .d(
                                "CLONEPHONE",
                                TAG
                                        + "onActivityResult - case RESULT_SET_PASSCODE resultCode ="
                                        + resultCode);

            // The chosen passcode arrives in the LOCK_WIPE_PASSCODE_EXTRA extra and is sent to the
            // server as an activation.
            if (resultCode == RESULT_OK) {
                _userPasscode = data
                        .getStringExtra(SettingsLockNWipeActivity.LOCK_WIPE_PASSCODE_EXTRA);
                setPasscode(true, ACTIVATE_FEATURE);
            }

            // Cancelling passcode entry drops the admin rights granted for this attempt, unless
            // the feature was already active, so admin is not left on without the feature.
            if (resultCode == RESULT_CANCELED) {
                if (!AdminManager.isLockWipeActivated(mContext))
                    AdminManager.setAdmin(mContext, false);
            }
            break;
        case RESULT_DISABLE_PASSCODE:

            if (AppConfig.DEBUG)
                Log
                        .d(
                                "CLONEPHONE",
                                TAG
                                        + "onActivityResult - case RESULT_DISABLE_PASSCODE resultCode = "
                                        + resultCode);

            // The passcode confirmed for turning the feature off is sent with enable false.
            if (resultCode == RESULT_OK) {
                _userPasscode = data
                        .getStringExtra(SettingsLockNWipeActivity.LOCK_WIPE_PASSCODE_EXTRA);
                setPasscode(false, DEACTIVATE_FEATURE);
            }
            break;

        case RESULT_RESET_PASSCODE:

            if (AppConfig.DEBUG)
                Log
                        .d(
                                "CLONEPHONE",
                                TAG
                                        + "onActivityResult - case RESULT_RESET_PASSCODE resultCode = "
                                        + resultCode);

            // A reset is sent as an enable with the new passcode; only the toast text differs from
            // activation.
            if (resultCode == RESULT_OK) {
                _userPasscode = data
                        .getStringExtra(SettingsLockNWipeActivity.LOCK_WIPE_PASSCODE_EXTRA);
                setPasscode(true, RESET_PASSCODE);
            }

            break;}
        // The superclass sees every result, whatever the switch did with it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * set the passcode.
     * 
     * @param a_Enable
     * @param a_Operation
     */
    private void setPasscode(boolean a_Enable, int a_Operation) {

        // Offline, no request is sent; the popup's result closes the screen.
        if (!PhoneStateManager.isNetworkConnected(this)) {
            PopupActivity.launchPopupNoTitle(this,
                    R.string.initial_setup_no_network_failed,
                    R.string.button_ok, 0, REQUEST_CODE_NO_NETWORK);
            return;
        }

        // A null passcode, for example when the result extra was absent, sends nothing and leaves
        // the UI unfrozen.
        if (_userPasscode != null) {
            // Stored before the request so the receiver picks the matching toast when the answer
            // arrives.
            mOperation = a_Operation;
            mWaitAnimation.setVisibility(View.VISIBLE);
            // onActivityResult runs before onResume, so at this point the receiver is still
            // unregistered from onPause; registering here catches the result broadcast, and
            // onResume's later call is then skipped by the flag.
            registerReceiver();
            AdminManager.setLockAndWipe(this, a_Enable, a_Enable, _userPasscode);
            // Input stays frozen until the activateLockAndWipeFeatures broadcast calls
            // freezeUI(false).
            freezeUI(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.request.core.BAbstractRequestHelper
     * .IResponseReceiver
     * #onResponseReceived(com.dalvato.service.request
     * .connector.IResponse)
     */
    @Override
    public void onResponseReceived(IResponse a_Response) {

        // Only logs; request outcomes reach this screen through ReceiverObserver broadcasts
        // instead.
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onResponseReceived");
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View
     * )
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
        case R.id.one_button_main:

            // The reply number is stored only through this button; leaving by another route does
            // not save edits.
            saveRecommendNo();

            finish();

            break;

        case R.id.lock_wipe_check:
            
            // showSimMissingError returns true, and has already unticked the box and shown a
            // toast, when the SIM is missing and the feature is not active; in that case nothing
            // else runs.
            if ( ! showSimMissingError() ) {
                if (!PhoneStateManager
                        .isNetworkConnected(SettingsLockNWipeActivity.this)) {
                    // Offline, the popup's result closes the screen, so the checkbox keeps its
                    // clicked state only until then.
                    PopupActivity.launchPopupNoTitle(
                            SettingsLockNWipeActivity.this,
                            R.string.initial_setup_no_network_failed,
                            R.string.button_ok, 0,
                            REQUEST_CODE_NO_NETWORK);
                } else {
                    // The checkbox already holds the new state, so true means the user is turning
                    // the feature on.
                    toggleLockNWipe(mLock_Wipe_Checkbox.isChecked());                   
                }
            }
            break;

        case R.id.btn_reset_passcode:
            /*
             * Once reset passcode has been hit, start the SetpasswordActivity
             * with Mode = RESET_PASSCODE and pass the user passcode. When the
             * activity has finished the onActivityResult is called which saves
             * the passcode for the user and activates the lock and wipe
             * service.
             */
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onClick: reset passcode");
            // Resetting needs both a network connection and active device-admin rights.
            if (!PhoneStateManager
                    .isNetworkConnected(SettingsLockNWipeActivity.this)) {
                PopupActivity.launchPopupNoTitle(
                        SettingsLockNWipeActivity.this,
                        R.string.initial_setup_no_network_failed,
                        R.string.button_ok, 0,
                        REQUEST_CODE_NO_NETWORK);
            } else {

                if (AdminManager.isAdminActive(mContext)) {
                    intent = new Intent(this, SetpasswordActivity.class);
                    // The stored passcode is read fresh and passed along with mode 4; the result
                    // returns under RESULT_RESET_PASSCODE with the new passcode.
                    _userPasscode = PreferencesManager.getString(this,
                            "Settings",
                            "userPasscode", null);

                    intent.putExtra("mode", 4);
                    intent
                            .putExtra("passcode",
                                    _userPasscode);
                    startActivityForResult(intent,
                            SettingsLockNWipeActivity.RESULT_RESET_PASSCODE);

                } else {

                    Toast.makeText(this,
                            getString(R.string.popup_admin_unactive),
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;

        case R.id.learn_lock_wipe:
            // Opens the URL held in the learn_how_to_lock_wipe_url string.
            AppUiConstants.opnenUrl(this, R.string.learn_how_to_lock_wipe_url);
            break;}
    }

    /**
     * Shows the help screen.
     */
    private void displayHelp() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "displayHelp");

        // Starts HelpActivity on top of this screen.
        Intent myIntent = new Intent(this, HelpActivity.class);

        startActivity(myIntent);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#dispatchKeyEvent(android.view
     * .KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "dispatchKeyEvent");

        // Only the key-down half of Enter hides the keyboard; every event is still passed to the
        // superclass so normal handling goes on.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keycode = event.getKeyCode();
            switch (keycode) {
            case KeyEvent.KEYCODE_ENTER:
                // The keyboard is hidden using the phone field's window.
                EditText mobilePhoneNo = (EditText) findViewById(R.id.phone_response_edit_text);
                Utils.hideKeyBoard(this, mobilePhoneNo);
                break;}
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Get the text from cell number EditText box and save the recommended
     * number against the key PREFS_PHONE_RESPONSE_NUMBER
     */
    private void saveRecommendNo() {

        EditText recommendNo = (EditText) findViewById(R.id.phone_response_edit_text);

        // Empty text is stored as null rather than an empty string, so onResume's isEmpty check
        // leaves the field blank.
        if (recommendNo != null) {
            CharSequence phoneNo = recommendNo.getText();
            if (TextUtils.isEmpty(phoneNo)) {
                PreferencesManager.setString(mContext, "Settings",
                        PREFS_PHONE_RESPONSE_NUMBER, null);
            } else {
                PreferencesManager.setString(mContext, "Settings",
                        PREFS_PHONE_RESPONSE_NUMBER, phoneNo.toString());
            }

        }
    }

    /**
     * Ask password for unlock and activate or desactive Lock and Wipe.
     * 
     * @param a_Enabled
     *            Enabled or not.
     */
    private void toggleLockNWipe(final boolean a_Enabled) {

        // a_Enabled is the checkbox state after the click, not before it.
        if (a_Enabled) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onClick: lock & wipe toggled on");
            boolean bAlreadyActivated = AdminManager
                    .isLockWipeActivated(mContext);
            boolean bSimIsPresent = PhoneStateManager
                    .isSimCardPresent(SettingsLockNWipeActivity.this);

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG
                        + "onClick: already activated = "
                        + bAlreadyActivated + ", SIM present = "
                        + bSimIsPresent);

            // Turning on without a SIM is refused unless the feature is already active: the box is
            // unticked, reset is disabled and a toast explains why.
            if (!bAlreadyActivated && !bSimIsPresent) {
                // they're trying to turn on Lock and Wipe but there is no
                // SIM!
                mLock_Wipe_Checkbox.setChecked(false);                 
                _ResetPasscode.setEnabled(mLock_Wipe_Checkbox
                        .isChecked());

                Log.e("CLONEPHONE", TAG
                        + "onClick: no SIM card detected, so don't allow profile update.");
                Toast t = Toast.makeText(mContext,
                        R.string.error_no_sim_to_lock_wipe,
                        Toast.LENGTH_LONG);
                t.show();

            } else {
                // With admin rights already held, the user goes straight to passcode entry in mode
                // 0, answered under RESULT_SET_PASSCODE.
                if (AdminManager.isAdminActive(mContext)) {

                    if (AppConfig.DEBUG)
                        Log
                                .d(
                                        "CLONEPHONE",
                                        TAG
                                                + "onClick: admin active, ask passcode.");
                    Intent intent = new Intent(this, SetpasswordActivity.class);
                    intent.putExtra("mode", 0);

                    startActivityForResult(intent,
                            SettingsLockNWipeActivity.RESULT_SET_PASSCODE);

                } else {
                    if (AppConfig.DEBUG)
                        Log
                                .d(
                                        "CLONEPHONE",
                                        TAG
                                                + "onClick: admin NOT active, ask to become admin.");
                    // Without admin rights, AdminManager is asked to grant them; its
                    // setAdminStatus broadcast then leads the receiver to open the admin screen or
                    // passcode entry.
                    AdminManager.setAdmin(mContext, a_Enabled);
                }
            }
        } else {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onClick: lock & wipe toggled off");
            // Turning off needs admin rights; the stored passcode is passed with mode 3 and the
            // answer returns under RESULT_DISABLE_PASSCODE.
            if (AdminManager.isAdminActive(mContext)) {
                if (AppConfig.DEBUG)
                    Log
                            .d(
                                    "CLONEPHONE",
                                    TAG
                                            + "onClick: no button and admin active, ask passcode to disable.");
                Intent intent = new Intent(this, SetpasswordActivity.class);

                _userPasscode = PreferencesManager.getString(this,
                        "Settings", "userPasscode",
                        null);

                intent.putExtra("mode", 3);
                intent
                        .putExtra("passcode",
                                _userPasscode);
                startActivityForResult(intent,
                        SettingsLockNWipeActivity.RESULT_DISABLE_PASSCODE);

            } else {

                // Without admin rights the feature cannot be turned off here; only a toast is
                // shown.
                Toast.makeText(SettingsLockNWipeActivity.this,
                        getString(R.string.popup_admin_unactive),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * check whether sim is present or not, if sim is not present and the lock
     * and wipe service needs to stay active then it displays a toast message.
     * 
     * @return true if SIM not present.
     */
    public boolean showSimMissingError() {
        // Starts true and becomes false when the feature is already active or a SIM is present;
        // only the case with no SIM and feature inactive returns true.
        boolean result = true;

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onClick: lock & wipe toggled on");
        boolean bAlreadyActivated = AdminManager
                .isLockWipeActivated(mContext);
        boolean bSimIsPresent = PhoneStateManager
                .isSimCardPresent(SettingsLockNWipeActivity.this);

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG
                    + "onClick: already activated = "
                    + bAlreadyActivated + ", SIM present = "
                    + bSimIsPresent);

        // Same rule as in toggleLockNWipe: without a SIM, only an already-active feature may be
        // changed.
        if (!bAlreadyActivated && !bSimIsPresent) {
            // they're trying to turn on Lock and Wipe but there is no
            // SIM!
            mLock_Wipe_Checkbox.setChecked(false);              
            _ResetPasscode.setEnabled(mLock_Wipe_Checkbox
                    .isChecked());

            Log.e("CLONEPHONE", TAG
                    + "onClick: no SIM card detected, so don't allow profile update.");
            Toast t = Toast.makeText(mContext,
                    R.string.error_no_sim_to_lock_wipe, Toast.LENGTH_LONG);
            t.show();

        } else
            result = false;
        return result;
    }

    /**
     * Check whether to auto update lock and wipe status from server.
     * 
     * @return true if there is no account or no passcode stored, or if the
     *         user is device admin.
     */
    public boolean goForAutoUpdate() {

        // Starts true and turns false only when an account with a non-empty passcode exists and
        // admin rights are not active; for example, no account gives true, and an account with a
        // passcode but no admin rights gives false.
        boolean bAutoUpdate = true;
        VoxAccount oVoxAccount = VoxAccount.getVoxAccount(mContext);

        if (oVoxAccount != null && !TextUtils.isEmpty(oVoxAccount.getPassCode())) {
            // Check if user is admin
            if (!AdminManager.isAdminActive(mContext))
                bAutoUpdate = false;
        }
        return bAutoUpdate;
    }

    /**
     * Initialize the fonts for the TextViews
     */
    private void initFonts() {

        // The bold font loaded from assets styles the headings and both buttons; a missing asset
        // or view throws, which onCreate catches.
        Typeface font = Typeface.createFromAsset(getAssets(),
                "fonts/ee_nobblee_bold.otf");

        // Section title
        TextView txt = (TextView) findViewById(R.id.sectionTitleText);
        txt.setTypeface(font);

        // Lock n Wipe Text
        txt = (TextView) findViewById(R.id.text_lockNwipe);
        txt.setTypeface(font);

        // Phone response heading
        txt = (TextView) findViewById(R.id.heading1_phone_response);
        txt.setTypeface(font);

        // Reset passcode button
        Button button = (Button) findViewById(R.id.btn_reset_passcode);
        button.setTypeface(font);

        button = (Button) findViewById(R.id.one_button_main);
        button.setTypeface(font);

        // The second font, fetched through AppResProxy by the font_arial name, styles the body
        // text and the phone field.
        font = AppResProxy.getFont(this, getString(R.string.font_arial));

        TextView text = (TextView) findViewById(R.id.explanation_text_lockNwipe);
        text.setTypeface(font);

        text = (TextView) findViewById(R.id.learn_lock_wipe);
        text.setTypeface(font);

        text = (TextView) findViewById(R.id.phone_response_text);
        text.setTypeface(font);

        EditText editText = (EditText) findViewById(R.id.phone_response_edit_text);
        editText.setTypeface(font);
    }

    /**
     * Freeze input while waiting for result from server.
     * 
     * @param freeze
     */
    public void freezeUI(boolean freeze) {

        // Freezing hides the keyboard first so it does not stay open over the progress view.
        if (freeze) {
            EditText view = (EditText) findViewById(R.id.phone_response_edit_text);
            Utils.hideKeyBoard(mContext, view);
        }
        // Each view is looked up and null-checked so the call is harmless if a view is missing
        // from the layout.
        if (findViewById(R.id.one_button_main) != null) {
            findViewById(R.id.one_button_main).setEnabled(!freeze);
        }
        if (findViewById(R.id.learn_lock_wipe) != null) {
            findViewById(R.id.learn_lock_wipe).setEnabled(!freeze);
        }
        if (mLock_Wipe_Checkbox != null) {
            mLock_Wipe_Checkbox.setEnabled(!freeze);
        }
        if (_ResetPasscode != null) {
            // Unfreezing enables the reset button whatever the checkbox shows; the success branch
            // of the receiver sets it again from the checkbox.
            _ResetPasscode.setEnabled(!freeze ? true : false);
        }
    }

    /**
     * Runs on the worker thread of ClearVoxAccountAsyncTask and returns the app to its signed-out
     * state before the login flow starts.
     */
    protected void cleanUserRegistration() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "cleanUserRegistration");

        // Clear user credentials
        VoxAccount.getVoxAccount(this).clear(true);
        // The default sync account is cleared along with the stored credentials.
        TVoxSyncAccount.clearDefault(this, 0);

        // SIM-swap state and the setup, restore and sync preferences are reset to their starting
        // values so setup runs again after login.
        PhoneStateManager.resetSimSwap(this);
        PreferencesManager.setLong(this, "Settings", "AvailableSpaceAll",
                AppConfig.AVAILABLE_SPACE_T1);
        // Sets the UserClassEarlier preference to 101.
        PreferencesManager.setInt(this, "Settings", "UserClassEarlier", 101);
        // Clear the completion flags
        PreferencesManager.setInt(this, "Settings", "setupcomplete", 0);
        PreferencesManager.setInt(this, "Settings", "restorecompleted", 0);

        PreferencesManager.setInt(this, "Settings", "lastsynctype", 0);
        PreferencesManager.setInt(this, "Settings", "deletedDbinLastSync", 0);

        PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 0);

        // disable admin privileges
        AdminManager.setAdmin(this, false);
    }

    /**
     * Receiver class for receiving admin status, activate lock and wipe feature
     * and check lock and wipe update results
     * 
     */
    public class ReceiverObserver extends BroadcastReceiver {

        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            // Handles the three actions registered in registerReceiver, compared ignoring case.
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE_SRV", TAG
                        + "ReceiverObserver - a_Intent.getAction() ="
                        + a_Intent.getAction());
            if (a_Intent.getAction().equalsIgnoreCase(
                    "uk.co.ee.clonephone.service.impl.AdminManager.setAdminStatus")) {
                // When enabled_admin is missing or false, this branch does nothing.
                final boolean bActivated = a_Intent.getBooleanExtra(
                        "enabled_admin", false);

                final Intent oIntent = a_Intent;
                // Runs on a new thread. With no action_extra the passcode screen opens in mode 0;
                // otherwise the received intent itself is relaunched with its action replaced by
                // action_extra, keeping its extras, and its result returns as
                // RESULT_ACTIVE_ADMINISTRATION.
                Thread oThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (bActivated) {
                            if (TextUtils.isEmpty(oIntent
                                    .getStringExtra("action_extra"))) {
                                Intent intent = new Intent(SettingsLockNWipeActivity.this,
                                        SetpasswordActivity.class);
                                intent.putExtra("mode", 0);
                                startActivityForResult(intent,
                                        SettingsLockNWipeActivity.RESULT_SET_PASSCODE);
                            } else {
                                oIntent
                                        .setAction(oIntent
                                                .getStringExtra("action_extra"));
                                startActivityForResult(oIntent,
                                        SettingsLockNWipeActivity.RESULT_ACTIVE_ADMINISTRATION);
                            }
                        }
                    }
                });
                oThread.start();
            } else if (a_Intent.getAction().equalsIgnoreCase(
                    "uk.co.ee.clonephone.service.impl.AdminManager.activateLockAndWipeFeatures")) {
                if (AppConfig.DEBUG)
                    Log
                            .d(
                                    "CLONEPHONE",
                                    TAG
                                            + "onReceive - ACTION_ACTIVATE_LOCK_WIPE_FEATURES");

                // -1 when the broadcast carries no status code.
                int a_StatusCode = a_Intent.getIntExtra(
                        "status_code", -1);

                if (AppConfig.DEBUG)
                    Log
                            .d(
                                    "CLONEPHONE",
                                    TAG
                                            + "onReceive - ACTION_ACTIVATE_LOCK_WIPE_FEATURES Status  "
                                            + a_StatusCode);

                boolean bActivated = a_Intent
                        .getBooleanExtra(
                                "activate_features",
                                false);

                // Every completion, success or failure, hides the progress view and unfreezes
                // input before the outcome is shown.
                mWaitAnimation.setVisibility(View.GONE);

                freezeUI(false);

                // 401: authentication error
                if (a_StatusCode == 401) {
                    // Dismissing this popup returns REQUEST_CODE_AUTHENTICATION_ERROR, which
                    // clears the account and sends the user to log in again.
                    PopupActivity.launchPopupNoTitle(
                            SettingsLockNWipeActivity.this,
                            R.string.error_authentication_text,
                            R.string.button_ok, 0,
                            REQUEST_CODE_AUTHENTICATION_ERROR);
                } else if (bActivated) {
                    // Toast text: activation by default, deactivation for DEACTIVATE_FEATURE, new
                    // passcode saved for RESET_PASSCODE; with mOperation at -1 no toast appears.
                    String toastText = getString(R.string.popup_features_activated);
                    if (mOperation == DEACTIVATE_FEATURE)
                        toastText = getString(R.string.popup_features_deactivated);
                    else if (mOperation == RESET_PASSCODE)
                        toastText = getString(R.string.lock_n_wipe_new_passcode_saved_toaster);

                    if (mOperation != -1)
                        Toast.makeText(mContext, toastText,
                                Toast.LENGTH_SHORT).show();
                    // Unlike onResume, this refresh uses only AdminManager's state and does not
                    // check for a stored passcode.
                    mLock_Wipe_Checkbox
                            .setChecked(AdminManager
                                    .isLockWipeActivated(a_Context));
                    _ResetPasscode.setEnabled(mLock_Wipe_Checkbox.isChecked());
                } else {
                    int a_textId;

                    // Status 32 shows the low-battery text; any other failure, including a missing
                    // code of -1, shows the no-network text. Both use REQUEST_CODE_NO_NETWORK, so
                    // dismissing either popup closes the screen.
                    switch (a_StatusCode) {
                    case 32:
                        a_textId = R.string.popup_low_battery;
                        break;
                    default:
                        a_textId = R.string.initial_setup_no_network_failed;
                        break;
                    }

                    PopupActivity.launchPopupNoTitle(
                            SettingsLockNWipeActivity.this, a_textId,
                            R.string.button_ok, 0, REQUEST_CODE_NO_NETWORK);
                }
            } else if (a_Intent
                    .getAction()
                    .equalsIgnoreCase(
                            "uk.co.ee.clonephone.service.impl.AdminManager.ACTION_CHECK_UPDATE_LOCK_WIPE_DONE")) {

                // The server check finished, so the checkbox and reset button are recomputed with
                // the same rule as onResume.
                _userPasscode = PreferencesManager.getString(mContext,
                        "Settings", "userPasscode",
                        null);
                mLock_Wipe_Checkbox
                        .setChecked(AdminManager.isLockWipeActivated(mContext)
                                && !TextUtils.isEmpty(_userPasscode));
                _ResetPasscode.setEnabled(mLock_Wipe_Checkbox.isChecked());
                if (AppConfig.DEBUG)
                    Log
                            .d(
                                    "CLONEPHONE",
                                    TAG
                                            + "ACTION_CHECK_UPDATE_LOCK_WIPE_DONE done");
            }

        }
    }

    /**
     * AsyncTask for clearing VoxAccount
     * 
     */
    private class ClearVoxAccountAsyncTask extends AsyncTask {

        /**
         * Uses the raw AsyncTask type, so parameters and result are plain Objects.
         */
        @Override
        protected Object doInBackground(Object... params) {

            // Runs on a background thread, so the preference writes and account clearing stay off
            // the main thread.
            cleanUserRegistration();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // The result carrying lockwipestatus 401 is set before finish so the calling activity
            // receives it.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("lockwipestatus", 401);
            setResult(RESULT_OK, returnIntent);

            // Opens SplashScreen with the EDIT_LOGIN action so the user signs in again, then
            // closes this screen.
            Intent intent = new Intent(SettingsLockNWipeActivity.this,
                    SplashScreen.class).setAction("uk.co.ee.clonephone.service.sync.SyncManager.EDIT_LOGIN");
            startActivity(intent);
            finish();

        }
    }
}

/*
 * Lets the user edit the sync account's login and password, and the sync server URLs when
 * AppConfig flags allow it, then stores them in the default TVoxSyncAccount. fillViews loads the
 * stored values into the fields on create. onClickSave requires a non-empty login and password and
 * otherwise opens a popup, whose answer arrives in onActivityResult. Every save goes through
 * saveAndExit, which calls fillSettings to create or update the account and to reset sync
 * information when the credentials or URL changed, then finishes with a result code. Field text
 * survives recreation through onSaveInstanceState and onRestoreInstanceState.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import uk.co.ee.clonephone.R;

public class SettingsAccountActivity extends SettingsStandardActivity {

    /**
     * Request codes that tell onActivityResult which missing-field popup has answered.
     */
    private final static int REQUEST_LOGIN_MISSING = 0;
    private final static int REQUEST_PASSWORD_MISSING = 1;

    private static final String TAG = "SettingsAccountActivity - ";

    public static final String INTENT_SAVE_ANYWAY = "emptyField";
    public static final String INTENT_EMPTY_FIELD = "emptyField";

    @Override
    protected void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onCreate");
        super.onCreate(icicle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_account_activity);

        // The URL rows are shown only when AppConfig allows editing them. The same flags govern
        // loading, saving and instance state for those fields.
        if (AppConfig.EDIT_SYNC_URL) {
            View view = findViewById(R.id.account_url_text);
            view.setVisibility(View.VISIBLE);
            view = findViewById(R.id.account_url);
            view.setVisibility(View.VISIBLE);
        }

        if (AppConfig.EDIT_SYNC_URL_WIFI) {
            View view = findViewById(R.id.account_url_wifi_text);
            view.setVisibility(View.VISIBLE);
            view = findViewById(R.id.account_url_wifi);
            view.setVisibility(View.VISIBLE);
        }

        fillViews();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // 1: login is missing, 2: password is missing
            switch (extras.getInt(INTENT_EMPTY_FIELD, 0)) {
                case 1: {
                    View view = findViewById(R.id.account_login);
                    view.requestFocus();
                    break;
                }
                case 2: {
                    View view = findViewById(R.id.account_password);
                    view.requestFocus();
                    break;
                }
                default:
                    break;
            }
        }

        setSaveCancelButtons();
    }

    /**
     * Set a text in the parameter EditText.
     * 
     * @param a_ViewId
     *            is the EditText to be modify.
     * @param a_Value
     *            is the string value.
     */
    protected void setText(int a_ViewId, String a_Value) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "setText");

        // A null value leaves the field untouched, so a key absent from a restored Bundle changes
        // nothing.
        if (a_Value != null) {
            EditText text = (EditText) findViewById(a_ViewId);

            if (text != null)
                text.setText(a_Value);
        }
    }

    /**
     * Get the value of the parameter EditText.
     * 
     * @param a_ViewId
     *            is the id of the EditText.
     * @return the string value of the EditText.
     */
    protected String getEditText(int a_ViewId) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "getEditText");
        // Returns null when the view is missing; onClickSave treats null the same as an empty
        // string.
        String _Text = null;
        EditText text = (EditText) findViewById(a_ViewId);

        if (text != null)
            _Text = text.getText().toString();

        return _Text;
    }

    /**
     * Initialise synchronisation settings variables with field variables.
     */
    protected void fillSettings() {

        // The previous credentials and URL are kept so they can be compared after the fields
        // overwrite the account.
        String _Username = null, _Password = null, _SyncServerUrl = null;
        boolean _needToResetSyncInfos = false;

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "fillSettings");
        boolean _isNewAccount = false;

        // Without a default account a new one is built and created rather than saved, and no sync
        // reset is run for it.
        TVoxSyncAccount _AccountInfos = TVoxSyncAccount.getDefault(this, 0);

        if (_AccountInfos == null) {
            _AccountInfos = new TVoxSyncAccount();
            _isNewAccount = true;
        } else {
            _Username = _AccountInfos.Username;
            _Password = _AccountInfos.Password;
            _SyncServerUrl = _AccountInfos.SyncServerUrl;
        }

        _AccountInfos.Username = getEditText(R.id.account_login);
        _AccountInfos.Password = getEditText(R.id.account_password);

        // With URL editing off, an existing account keeps its stored URL, and only a new account
        // gets the URL from SyncCoreServices.
        if (AppConfig.EDIT_SYNC_URL) {
            _AccountInfos.SyncServerUrl = getEditText(R.id.account_url);
            _AccountInfos.SyncServerUrlWifi = getEditText(R.id.account_url);
        } else if (_isNewAccount) {
            _AccountInfos.SyncServerUrl = SyncCoreServices
                    .getServerUrl(SettingsAccountActivity.this);
        }

        if (AppConfig.EDIT_SYNC_URL_WIFI) {
            _AccountInfos.SyncServerUrlWifi = getEditText(R.id.account_url_wifi);
        }

        _AccountInfos.Default = true;
        if (_isNewAccount) {
            _AccountInfos.Database = BConnectorFactoryBase
                    .getVoxDefaultDataBaseName(2);
            _AccountInfos.create(this);
        } else {
            _AccountInfos.save(this);

            // A reset is needed when the old login or password was empty or differs from the new
            // one, or, with URL editing on, when the old URL was empty or changed. Example: old
            // and new login both user1, with the same password and URL, so there is no reset.
            if (_Username == null || _Username.length() == 0
                    || !_Username.equals(_AccountInfos.Username)
                    || _Password == null || _Password.length() == 0
                    || !_Password.equals(_AccountInfos.Password)) {
                _needToResetSyncInfos = true;
            } else if (AppConfig.EDIT_SYNC_URL && (_SyncServerUrl == null
                    || _SyncServerUrl.length() == 0 || !_SyncServerUrl
                    .equals(_AccountInfos.SyncServerUrl))) {
                _needToResetSyncInfos = true;
            }

            if (_needToResetSyncInfos)
                SyncCoreServices
                        .resetSyncInfos(SettingsAccountActivity.this, false);
        }
    }

    /**
     * Fill fields with synchronisation infos.
     */
    protected void fillViews() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "fillView");

        TVoxSyncAccount _AccountInfos = TVoxSyncAccount.getDefault(this, 0);

        if (_AccountInfos != null) {
            setText(R.id.account_login, _AccountInfos.Username);

            setText(R.id.account_password, _AccountInfos.Password);
            if (AppConfig.EDIT_SYNC_URL)
                setText(R.id.account_url, _AccountInfos.SyncServerUrl);
            if (AppConfig.EDIT_SYNC_URL_WIFI)
                setText(R.id.account_url_wifi, _AccountInfos.SyncServerUrlWifi);

        } else {

            setText(R.id.account_login, "");
            setText(R.id.account_password, "");
            if (AppConfig.EDIT_SYNC_URL)
                setText(R.id.account_url,
                        SyncCoreServices.getServerUrl(SettingsAccountActivity.this));
            if (AppConfig.EDIT_SYNC_URL_WIFI)
                setText(R.id.account_url_wifi,
                        SyncCoreServices.getServerUrlWifi(SettingsAccountActivity.this));

        }
    }

    @Override
    protected void onClickSave() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onClickSave");

        // Login is checked first, so a form missing both fields reports only the missing login.
        String _Value = getEditText(R.id.account_login);

        if (_Value == null || _Value.length() == 0) {
            PopupActivity.launchPopup(this, R.string.popup_error_title,
                    R.string.popup_no_login, R.string.button_ok,
                    R.string.button_cancel, REQUEST_LOGIN_MISSING);
        } else {
            _Value = getEditText(R.id.account_password);
            if (_Value == null || _Value.length() == 0) {
                PopupActivity.launchPopup(this, R.string.popup_error_title,
                        R.string.popup_no_password, R.string.button_ok,
                        R.string.button_cancel, REQUEST_PASSWORD_MISSING);
            } else {
                saveAndExit(Activity.RESULT_OK);
            }
        }
    }

    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode,
            Intent a_Data) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onActivityResult");

        // In both popups RESULT_OK saves anyway but reports RESULT_CANCELED to the caller; any
        // other answer returns focus to the empty field.
        if (a_RequestCode == REQUEST_LOGIN_MISSING) {
            if (a_ResultCode == Activity.RESULT_OK) {
                saveAndExit(Activity.RESULT_CANCELED);
            } else {
                findViewById(R.id.account_login).requestFocus();
            }
        } else if (a_RequestCode == REQUEST_PASSWORD_MISSING) {
            if (a_ResultCode == Activity.RESULT_OK) {
                saveAndExit(Activity.RESULT_CANCELED);
            } else {
                findViewById(R.id.account_password).requestFocus();
            }
        } else {
            // Any other request code saves and exits with RESULT_OK.
            saveAndExit(Activity.RESULT_OK);
        }
    }

    /**
     * Save settings and exit this activity.
     * 
     * @param activityResult
     *            declares at caller the result of this activity.
     */
    private void saveAndExit(int activityResult) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "saveAndExit");

        // The account is written first, and setResult and finish run only after fillSettings
        // returns.
        fillSettings();

        setResult(activityResult);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These keys must match the ones read in onRestoreInstanceState; the URL fields are stored
        // only when their flags are on.
        outState.putString("login", getEditText(R.id.account_login));
        outState.putString("password", getEditText(R.id.account_password));
        if (AppConfig.EDIT_SYNC_URL)
            outState.putString("server_url", getEditText(R.id.account_url));
        if (AppConfig.EDIT_SYNC_URL_WIFI)
            outState.putString("server_url_wifi",
                    getEditText(R.id.account_url_wifi));

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after super, so these values overwrite the text the framework restored into the
        // views.
        setText(R.id.account_login, savedInstanceState.getString("login"));
        setText(R.id.account_password, savedInstanceState.getString("password"));
        if (AppConfig.EDIT_SYNC_URL)
            setText(R.id.account_url,
                    savedInstanceState.getString("server_url"));
        if (AppConfig.EDIT_SYNC_URL_WIFI)
            setText(R.id.account_url_wifi,
                    savedInstanceState.getString("server_url_wifi"));
    }
}

/*
 * Lets the user change the account password. Three fields collect the current password, the new
 * one and its confirmation, and the Done button is enabled only while all three are non-empty. A
 * tap checks the current password against the one stored in the account, then the new password's
 * format and match, and only then asks the flow controller to change it. The controller reports
 * through IChangePSWUserUi. On success, the account's resetPassword runs and a done panel appears;
 * its OK button, like Back while that panel shows, finishes with RESULT_OK. Back from the form
 * records RESULT_CANCELED.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.clonephone.tools.PasswordTools;
import com.dalvato.service.request.controller.ChangePasswordFlowController;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.Utils;

import uk.co.ee.clonephone.R;

/**
 * Acts as the focus and text listener of all three password fields, so any change re-evaluates the
 * Done button.
 */
public class ChangePasswordActivity extends Activity implements ChangePasswordFlowController.IChangePSWUserUi,
        View.OnFocusChangeListener, TextWatcher {

    private static final String TAG = ChangePasswordActivity.class.getSimpleName() + " - ";

    EditText mOldPasswordET;
    EditText mNewPasswordET;
    EditText mNewPasswordConfET;
    VoxAccount mAccount;
    private Button btnDone;

    private ChangePasswordFlowController mChangePasswordFlowController;

    protected Context mContext;
    private View mWaitAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_password_activity);

        mContext = this;
        TextView headerTitle = (TextView) findViewById(R.id.sectionTitleText);
        headerTitle.setText(R.string.change_password_title);

        // Animation
        mWaitAnimation = findViewById(R.id.wait_animation);

        // password
        mOldPasswordET = (EditText) findViewById(R.id.account_password);
        mOldPasswordET.setOnFocusChangeListener(this);
        mOldPasswordET.addTextChangedListener(this);

        // New password
        mNewPasswordET = (EditText) findViewById(R.id.account_new_password);
        mNewPasswordET.setOnFocusChangeListener(this);
        mNewPasswordET.addTextChangedListener(this);

        // New confirmation password
        mNewPasswordConfET = (EditText) findViewById(R.id.account_new_password_conf);
        mNewPasswordConfET.setOnFocusChangeListener(this);
        mNewPasswordConfET.addTextChangedListener(this);

        // Next button
        btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick();
            }
        });

        // Built after all view fields are assigned, so callbacks such as freezeUI find them set.
        mChangePasswordFlowController = new ChangePasswordFlowController(this, savedInstanceState, this, this);

        // A failure while loading fonts is logged and onCreate continues, so mAccount below is
        // still assigned.
        try {
            initFonts();
        } catch (Exception ee) {
            Log.e("CLONEPHONE", TAG + " onCreate ", ee);
        }
        // Assigned last in onCreate, but before any tap can reach checkCredential, which reads it.
        mAccount = VoxAccount.getVoxAccount(mContext);
    }

    // Check password
    public boolean checkCredential(final String a_OldPsw, String a_Psw, String a_Psw2) {
        // Checks stop at the first failure and show exactly one toast. A wrong current password
        // hides every other error. With the correct current password, an empty new password gets
        // its own message. A new password that fails PasswordTools validation gets the format
        // message. One that passes but differs from the confirmation, such as "abc1" against
        // "abc2", gets the mismatch message.
        boolean valid = false;
        String oldPass_psw = mAccount.getPassword();
        // The stored password must be non-null, because equals is called on it.
        if (!oldPass_psw.equals(a_OldPsw)) // old password incorrect
        {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onNextClick - old password incorrect ");
            showToastForLongerDuration(R.string.error_password_wrong);
        } else if (TextUtils.isEmpty(a_Psw)) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onNextClick - password empty");
            showToastForLongerDuration(R.string.error_password_empty);
        } else if (a_Psw != null && PasswordTools.passwordIsAlphaNumericValidated(a_Psw)) {
            if (!a_Psw.equals(a_Psw2)) // passwords are different
            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", TAG + "onNextClick - Not same password ");
                showToastForLongerDuration(R.string.error_password_mismatch);
            } else {
                valid = true;
            }
        } else // password format incorrect
        {
            // Reached when the new password is non-empty but fails the PasswordTools check.
            showToastForLongerDuration(R.string.error_password_format_incorrect);
        }
        return valid;
    }

    private void showToastForLongerDuration(int textId) {
        // Hides the keyboard from all three fields before the message is shown.
        Utils.hideKeyBoard(mContext, mOldPasswordET);
        Utils.hideKeyBoard(mContext, mNewPasswordET);
        Utils.hideKeyBoard(mContext, mNewPasswordConfET);
        final Toast tag = Toast.makeText(this, textId, Toast.LENGTH_LONG);
        tag.show();
        // Re-show the toast every second so it stays visible longer
        new CountDownTimer(7000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                tag.show();
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    public void onNextClick() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onNextClick ");
        String a_Psw = mNewPasswordET.getText().toString();
        if (checkCredential(mOldPasswordET.getText().toString(), a_Psw, mNewPasswordConfET.getText().toString())) {
            // Only the new password goes to the controller; the current one is checked locally
            // against the account.
            mChangePasswordFlowController.changePassword(a_Psw);
        }
    }

    /**
     * Same scheme as the form's other text: the title uses AppResProxy, password_send and both
     * buttons use the bundled asset font, and password_send1 uses Arial. btn_ok lives in the done
     * panel but must be in this content view.
     */
    private void initFonts() {
        // Fonts
        Typeface font;
        font = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));
        TextView txt = (TextView) findViewById(R.id.sectionTitleText);
        txt.setTypeface(font);

        font = Typeface.createFromAsset(getAssets(), "fonts/ee_nobblee_bold.otf");
        TextView txt1 = (TextView) findViewById(R.id.password_send);
        txt1.setTypeface(font);

        Button button = (Button) findViewById(R.id.btn_done);
        button.setTypeface(font);

        button = (Button) findViewById(R.id.btn_ok);
        button.setTypeface(font);

        font = AppResProxy.getFont(this, getString(R.string.font_arial));
        TextView txt2 = (TextView) findViewById(R.id.password_send1);
        txt2.setTypeface(font);
    }

    /**
     * Requires all three fields to be non-empty; content is checked only when Done is tapped.
     */
    private void enableValidButton() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "enableValidButton");
        boolean isEnable = true;
        if (TextUtils.isEmpty(mOldPasswordET.getText())) {
            enableButton(false);
            return;
        }
        if (TextUtils.isEmpty(mNewPasswordET.getText())) {
            enableButton(false);
            return;
        }
        if (TextUtils.isEmpty(mNewPasswordConfET.getText())) {
            enableButton(false);
            return;
        }
        enableButton(isEnable);
        return;
    }

    private void enableButton(boolean enabled) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "enableButton : " + enabled);
        btnDone.setEnabled(enabled);
    }

    /**
     * When freeze is true, shows the wait animation, hides the keyboard and disables the three
     * fields and the button. When freeze is false, hides the animation and re-enables them.
     */
    @Override
    public void freezeUI(boolean freeze) {
        enableValidButton();

        if (freeze) {
            mWaitAnimation.setVisibility(View.VISIBLE);
        } else {
            mWaitAnimation.setVisibility(View.GONE);
        }

        // freeze the UI
        if (freeze) {
            Utils.hideKeyBoard(mContext, mOldPasswordET);
            Utils.hideKeyBoard(mContext, mNewPasswordET);
            Utils.hideKeyBoard(mContext, mNewPasswordConfET);
        }

        if (mOldPasswordET != null) {
            mOldPasswordET.setEnabled(freeze ? false : true);
        }

        if (mNewPasswordET != null) {
            mNewPasswordET.setEnabled(freeze ? false : true);
        }

        if (mNewPasswordConfET != null) {
            mNewPasswordConfET.setEnabled(freeze ? false : true);
        }

        if (btnDone != null) {
            btnDone.setEnabled(freeze ? false : true);
        }
    }

    /**
     * Generic request errors leave the screen unchanged; only onServerError shows a popup.
     */
    @Override
    public void onError(int statusCode, int requestType) {
    }

    /**
     * Request code given to the server-error popup.
     */
    public static final int REQUEST_CODE_SERVER_ERROR = 2119;

    @Override
    public void onServerError() {
        PopupActivity.launchPopupNoTitle(ChangePasswordActivity.this, R.string.error_server_system_error,
                R.string.button_ok, 0, REQUEST_CODE_SERVER_ERROR);
    }

    /**
     * Hides the form and shows the done panel, whose OK button finishes the activity through
     * redirectToLoginScreen.
     */
    public void doPasswordResetUi() {
        ScrollView viewChangePswDone = (ScrollView) findViewById(R.id.changePasswordLayout);
        viewChangePswDone.setVisibility(View.GONE);

        viewChangePswDone = (ScrollView) findViewById(R.id.changePasswordDoneLayout);
        viewChangePswDone.setVisibility(View.VISIBLE);

        Button button = (Button) findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectToLoginScreen();
            }
        });
    }

    @Override
    public void changePasswordDone() {
        // Runs before the done panel appears, so the account has already been changed even if the
        // user leaves without tapping OK.
        mAccount.resetPassword();
        // Done
        doPasswordResetUi();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the done panel is visible, Back is consumed and finishes with RESULT_OK, as OK
        // does. Otherwise RESULT_CANCELED is recorded and the event passes on to the default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // For go back
            ScrollView viewChangePswDone = (ScrollView) findViewById(R.id.changePasswordDoneLayout);
            if (viewChangePswDone.getVisibility() == View.VISIBLE) {
                redirectToLoginScreen();
                return true;
            } else {
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void redirectToLoginScreen() {
        // An empty Intent goes with RESULT_OK; the caller learns only that the change finished.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (AppConfig.DEBUG)
            Log.v("CLONEPHONE", TAG + "onFocusChange");
        enableValidButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
        enableValidButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

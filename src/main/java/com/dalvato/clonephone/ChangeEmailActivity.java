/*
 * Lets the user replace the account email. The screen shows the current address from VoxAccount
 * and keeps the Done button enabled only while both new-email fields contain text. On click it
 * validates the input and passes the address to ChangeEmailFlowController, which works with this
 * activity through the IChangeEmailUserUi callbacks implemented here. Focus and text changes on
 * both fields all lead to enableValidButton. On success the new address is written to the account
 * and saved, the form is swapped for a confirmation layout, and that layout's OK button finishes
 * with RESULT_OK.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.dalvato.service.request.controller.ChangeEmailFlowController;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.EmailTools;
import com.dalvato.tools.Utils;

import uk.co.ee.clonephone.R;

public class ChangeEmailActivity extends Activity implements ChangeEmailFlowController.IChangeEmailUserUi,
        View.OnFocusChangeListener, TextWatcher {

    /**
     * Holds the class name plus " - ". It is prefixed to every log message, while the log tag
     * itself stays the fixed "CLONEPHONE".
     */
    private static final String TAG = ChangeEmailActivity.class.getSimpleName() + " - ";

    EditText mNewEmailET;
    EditText mNewEmailConfET;
    /**
     * Loaded once in onCreate. It is read to show the current email and updated in
     * changeEmailDone.
     */
    VoxAccount mAccount;
    private Button btnDone;

    private ChangeEmailFlowController mChangeEmailFlowController;

    protected Context mContext;
    private View mWaitAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_email_activity);

        mContext = this;
        mAccount = VoxAccount.getVoxAccount(mContext);
        TextView headerTitle = (TextView) findViewById(R.id.sectionTitleText);
        headerTitle.setText(R.string.change_email_title);
        String email = mAccount.getUserEmail();
        TextView accountEmailTxt = (TextView) findViewById(R.id.account_email_text);
        accountEmailTxt.setText(email);

        // Animation
        mWaitAnimation = findViewById(R.id.wait_animation);

        // New email
        mNewEmailET = (EditText) findViewById(R.id.account_new_email);
        mNewEmailET.setOnFocusChangeListener(this);
        mNewEmailET.addTextChangedListener(this);

        // New confirmation email
        mNewEmailConfET = (EditText) findViewById(R.id.account_new_email_cnf);
        mNewEmailConfET.setOnFocusChangeListener(this);
        mNewEmailConfET.addTextChangedListener(this);

        // Next button
        btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick();
            }
        });

        // Created only after all views are bound, because UI callbacks such as freezeUI and
        // enableValidButton dereference the fields and the wait animation. This activity is passed
        // for several of the constructor's parameters, along with the saved state.
        mChangeEmailFlowController = new ChangeEmailFlowController(this, savedInstanceState, this, this);

        // Font setup is wrapped so that a failing asset or view lookup is only logged and the
        // screen still opens.
        try {
            initFonts();
        } catch (Exception ee) {
            Log.e("CLONEPHONE", TAG + " onCreate ", ee);
        }
    }

    // Check Email
    public boolean checkCredential(String a_Email, String a_Email2) {
        boolean valid = false;
        if (TextUtils.isEmpty(a_Email)) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onNextClick - email empty");
            showToastForLongerDuration(R.string.error_email_format_incorrect);
        } else if (!EmailTools.isEmailValid(a_Email)) { // email incorrect
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onNextClick - invalid email - " + a_Email);
            showToastForLongerDuration(R.string.error_email_format_incorrect);
        } else if (!EmailTools.isValidCharacters(a_Email)) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onNextClick - isValidCharacters email - " + a_Email);
            showToastForLongerDuration(R.string.error_email_format_incorrect);
        } else if (!a_Email.equals(a_Email2)) { // emails are different
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onNextClick - Not same email ");
            showToastForLongerDuration(R.string.error_email_mismatch);
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * The keyboard is hidden for both fields before the message is shown.
     */
    private void showToastForLongerDuration(int textId) {
        Utils.hideKeyBoard(mContext, mNewEmailET);
        Utils.hideKeyBoard(mContext, mNewEmailConfET);
        // The same Toast instance is shown again on each tick of a 7000 ms timer with 1000 ms
        // ticks. This keeps the message up for about seven more seconds; onFinish does nothing.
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
        // The confirmation text is read again for the controller call. The controller only
        // receives the values after checkCredential accepts them.
        String a_Email = mNewEmailET.getText().toString();
        if (checkCredential(a_Email, mNewEmailConfET.getText().toString())) {
            mChangeEmailFlowController.changeEmail(a_Email, mNewEmailConfET.getText().toString());
        }
    }

    /**
     * Four fonts are applied. The title gets a font from AppResProxy. The password_send text and
     * both buttons get the bundled otf asset. The current email gets Arial. btn_ok belongs to the
     * done layout but is styled here up front.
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
        TextView txt2 = (TextView) findViewById(R.id.account_email_text);
        txt2.setTypeface(font);
    }

    /**
     * Only checks that the fields are non-empty. Format and match checks wait for onNextClick, so
     * a half-typed address still enables Done.
     */
    private void enableValidButton() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "enableValidButton");
        // Stays true here, because any empty field returns early with the button disabled.
        boolean isEnable = true;
        if (TextUtils.isEmpty(mNewEmailET.getText())) {
            enableButton(false);
            return;
        }
        if (TextUtils.isEmpty(mNewEmailConfET.getText())) {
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

    @Override
    public void freezeUI(boolean freeze) {
        // Runs first, but the setEnabled on btnDone at the end overrides its result. After this
        // method the button is always !freeze, whatever the fields contain.
        enableValidButton();

        if (freeze) {
            mWaitAnimation.setVisibility(View.VISIBLE);
        } else {
            mWaitAnimation.setVisibility(View.GONE);
        }

        // freeze the UI
        if (freeze) {
            Utils.hideKeyBoard(mContext, mNewEmailET);
            Utils.hideKeyBoard(mContext, mNewEmailConfET);
        }

        if (mNewEmailET != null) {
            mNewEmailET.setEnabled(freeze ? false : true);
        }

        if (mNewEmailConfET != null) {
            mNewEmailConfET.setEnabled(freeze ? false : true);
        }

        if (btnDone != null) {
            btnDone.setEnabled(freeze ? false : true);
        }
    }

    /**
     * Errors delivered here leave the screen unchanged. Server and conflict cases have their own
     * callbacks below.
     */
    @Override
    public void onError(int statusCode, int requestType) {
    }

    /**
     * Request code for the server-error popup, so a result from that popup can be told apart from
     * the conflict popup's.
     */
    public static final int REQUEST_CODE_SERVER_ERROR = 2119;

    @Override
    public void onServerError() {
        PopupActivity.launchPopupNoTitle(ChangeEmailActivity.this, R.string.error_server_system_error,
                R.string.button_ok, 0, REQUEST_CODE_SERVER_ERROR);
    }

    /**
     * Request code for the conflict popup, separate from REQUEST_CODE_SERVER_ERROR.
     */
    private static final int REQUEST_CODE_CONFLICT = 102;

    @Override
    public void gotoConflictError() {
        PopupActivity.launchPopupNoTitle(ChangeEmailActivity.this, R.string.error_change_email_persistence_error,
                R.string.button_ok, 0, REQUEST_CODE_CONFLICT);
    }

    @Override
    public void changeEmailDone() {
        // Done
        ScrollView viewChangePswDone = (ScrollView) findViewById(R.id.changeEmailLayout);
        // Hides the form and shows the confirmation layout in its place. Both are ScrollViews in
        // the same content view.
        viewChangePswDone.setVisibility(View.GONE);

        viewChangePswDone = (ScrollView) findViewById(R.id.changeEmailDoneLayout);
        viewChangePswDone.setVisibility(View.VISIBLE);

        // Takes the new address from the first field, which onNextClick has already checked
        // against the confirmation. It is stored and saved before OK can be tapped.
        mAccount.setUserEmail(mNewEmailET.getText().toString());
        mAccount.save();

        Button button = (Button) findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller receives RESULT_OK only through this button. Leaving any other way
                // sets no result here.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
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

/*
 * Screen that takes a mobile number and starts a password reset through
 * ForgotPasswordFlowController. onCreate builds the form, wires the send button to onNextClick and
 * creates the controller, passing it the saved-state bundle and this activity. onNextClick checks
 * the number, rewrites it and hands it to forgotPassword. The controller then drives the screen
 * through the interface methods: freezeUI while a request is running, onError or onServerError for
 * popups, and forgotPasswordDone to swap to a confirmation panel whose OK button returns
 * RESULT_OK.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.request.controller.ForgotPasswordFlowController;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.Utils;
import com.dalvato.widget.EmailAccountAutoCompleteTextView;

import uk.co.ee.clonephone.R;

public class ForgotPasswordActivityWithCR extends Activity implements ForgotPasswordFlowController.IForgotPSWUserUi {

    private final static String TAG = ForgotPasswordActivityWithCR.class
	    .getSimpleName() + " - ";

    /**
     * These request codes go to PopupActivity.launchPopupNoTitle: 2119 with the server-error
     * popup, and 213 and 215 with the popups for HTTP 400 and 404 in onError.
     */
    public static final int REQUEST_CODE_SERVER_ERROR = 2119;

    public static final int REQUEST_CODE_MISSING_PARAMETER = 213;

    public static final int REQUEST_MSIDN_NOT_VALID_FORMAT = 310;

    public static final int REQUEST_ERROR_LOGIN_NOT_FOUND = 215;

    /**
     * Progress view that freezeUI(true) shows and freezeUI(false) sets to GONE, so it takes no
     * layout space while idle.
     */
    private View mWaitAnimation;

    /**
     * Number entry field, read by onNextClick and disabled while the UI is frozen.
     */
    EmailAccountAutoCompleteTextView mMsisdnET;

    private Button btnSend;

    private ForgotPasswordFlowController mForgotPasswordFlowController;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	// requestWindowFeature has to run before setContentView, because Android rejects window
	// features once content has been added.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	this.setContentView(R.layout.forgot_password_with_cr);
	// Kept for showToastForLongerDuration, which hides the keyboard through this context.
	mContext = this;
	TextView headTitle = (TextView) findViewById(R.id.sectionTitleText);
	headTitle.setText(R.string.setup_clonephone);

	mWaitAnimation = findViewById(R.id.wait_animation);
	mMsisdnET = (EmailAccountAutoCompleteTextView) findViewById(R.id.account_username);
	btnSend = (Button) findViewById(R.id.btn_send);
	btnSend.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		onNextClick();
	    }
	});

	// onNextClick calls this controller without a null check, so it has to be created here before
	// any click can arrive.
	mForgotPasswordFlowController = new ForgotPasswordFlowController(this,
		icicle, this, this);

	// Any exception from font setup is only logged. Views styled before the failure keep their
	// typeface, and the screen still opens.
	try {
	    initFonts();
	} catch (Exception e) {
	    Log.e("CLONEPHONE", TAG + " onCreate ", e);
	}
    }

    public void onNextClick() {

	if (AppConfig.DEBUG)
	    Log.d("CLONEPHONE", TAG + "onNextClick ");
	String a_Login = mMsisdnET.getText().toString();

	if (AppConfig.MSIDN_NATIONAL_FORMAT) {
	    // A number goes out only if it is non-empty and passes checkMsisdn. For example,
	    // "07123456789" with MSISDN_LENGTH 11 passes, and its first character is replaced, so
	    // "447123456789" is sent.
	    if (!TextUtils.isEmpty(a_Login) && checkMsisdn(a_Login)) {
		a_Login = "44" + a_Login.substring(1);
		mForgotPasswordFlowController.forgotPassword(a_Login);
	    } else {
		// Empty or rejected input gets a long toast instead of a request.
		showToastForLongerDuration(R.string.error_forgot_psw_invalid_msisdn);
	    }
	}
    }

    /**
     * Hides the soft keyboard, then shows the message and shows it again on every timer tick;
     * mContext must already be set by onCreate.
     */
    private void showToastForLongerDuration(int stringResource) {
	Utils.hideKeyBoard(mContext, mMsisdnET);

	final Toast tag = Toast.makeText(this, stringResource,
		Toast.LENGTH_LONG);
	tag.show();

	// Re-show the toast every second so it stays visible for about 7 seconds
	new CountDownTimer(7000, 1000) {

	    public void onTick(long millisUntilFinished) {
		tag.show();
	    }

	    public void onFinish() {
	    }
	}.start();
    }

    /**
     * Returns true only for a non-null string that PhoneNumberTools accepts as a national number
     * with a leading zero and whose length equals AppConfig.MSISDN_LENGTH. The null test comes
     * first, so length() is never reached on null.
     */
    public boolean checkMsisdn(String a_msisdn) {
	if (a_msisdn == null || !PhoneNumberTools.isNationalPhoneNumberWithZero(a_msisdn))
	    return false;
	else
	    return (a_msisdn.length() == AppConfig.MSISDN_LENGTH);
    }

    /**
     * Headers get the bold font from AppResProxy. password_send and the send button get a copy
     * loaded straight from assets/fonts/ee_nobblee_bold.otf, password_send1 gets Arial Bold, and
     * the message and password_send2 to password_send6 get Arial. A missing view throws a
     * NullPointerException, which onCreate catches.
     */
    private void initFonts() {
	Typeface ee_nobblee_bold_font = AppResProxy.getFont(this,
		getString(R.string.font_ee_nobblee_bold));

	TextView headerTitle = (TextView) findViewById(R.id.sectionTitleText);
	headerTitle.setTypeface(ee_nobblee_bold_font);
	TextView headersubtitle = (TextView) findViewById(R.id.sectionTitleText2);
	headersubtitle.setTypeface(ee_nobblee_bold_font);

	TextView headersubtitle1 = (TextView) findViewById(R.id.headersubtitle);
	headersubtitle1.setTypeface(ee_nobblee_bold_font);
	ee_nobblee_bold_font = Typeface.createFromAsset(getAssets(),
		"fonts/ee_nobblee_bold.otf");
	TextView password_send = (TextView) findViewById(R.id.password_send);
	password_send.setTypeface(ee_nobblee_bold_font);

	Button btn_send = (Button) findViewById(R.id.btn_send);
	btn_send.setTypeface(ee_nobblee_bold_font);

	Typeface arial_bold_font = AppResProxy.getFont(this,
		getString(R.string.font_arial_bold));
	TextView password_send1 = (TextView) findViewById(R.id.password_send1);
	password_send1.setTypeface(arial_bold_font);
	Typeface arial_font = AppResProxy.getFont(this,
		getString(R.string.font_arial));
	TextView forgotten_password_message = (TextView) findViewById(R.id.forgot_password_message);
	forgotten_password_message.setTypeface(arial_font);

	TextView password_send2 = (TextView) findViewById(R.id.password_send2);
	password_send2.setTypeface(arial_font);

	TextView password_send3 = (TextView) findViewById(R.id.password_send3);
	password_send3.setTypeface(arial_font);

	TextView password_send4 = (TextView) findViewById(R.id.password_send4);
	password_send4.setTypeface(arial_font);

	TextView password_send5 = (TextView) findViewById(R.id.password_send5);
	password_send5.setTypeface(arial_font);

	TextView password_send6 = (TextView) findViewById(R.id.password_send6);
	password_send6.setTypeface(arial_font);

    }

    /** {@inheritDoc} */
    public void freezeUI(boolean toFreeze) {
	// Freezing shows the spinner, hides the keyboard and disables the field and button. Unfreezing
	// hides the spinner and enables both again but does not reopen the keyboard.
	if (toFreeze) {
	    mWaitAnimation.setVisibility(View.VISIBLE);
	} else {
	    mWaitAnimation.setVisibility(View.GONE);
	}

	if (toFreeze) {
	    Utils.hideKeyBoard(this, mMsisdnET);
	}

	if (mMsisdnET != null) {
	    mMsisdnET.setEnabled(!toFreeze);
	}

	if (btnSend != null)
	    btnSend.setEnabled(!toFreeze);
    }

    /**
     * Picks a popup from the HTTP status alone: 400 gives the missing-parameter message and 404
     * the not-registered message. requestType is not read, and any other status shows nothing.
     */
    public void onError(int statusCode, int requestType) {
	if (statusCode == 400) {
	    PopupActivity.launchPopupNoTitle(this,
		    R.string.error_forgot_password_missing_parameter,
		    R.string.button_ok, 0, REQUEST_CODE_MISSING_PARAMETER);
	} else if (statusCode == 404) {
	    PopupActivity.launchPopupNoTitle(this,
		    R.string.error_forgot_pass_msisdn_not_registered,
		    R.string.button_ok, 0, REQUEST_ERROR_LOGIN_NOT_FOUND);
	}
    }

    public void onServerError() {
	PopupActivity.launchPopupNoTitle(this,
		R.string.error_server_system_error, R.string.button_ok, 0,
		REQUEST_CODE_SERVER_ERROR);
    }

    /**
     * Hides the form panel and shows the confirmation panel. Its OK button returns RESULT_OK to
     * the caller and closes the screen.
     */
    public void forgotPasswordDone() {
	ScrollView forgotPasswordLayout = ((ScrollView) findViewById(R.id.forgotPasswordLayout));
	forgotPasswordLayout.setVisibility(View.GONE);
	ScrollView forgotPasswordDoneLayout = ((ScrollView) findViewById(R.id.forgotPasswordDoneLayout));
	forgotPasswordDoneLayout.setVisibility(View.VISIBLE);
	Button btn_ok = (Button) findViewById(R.id.btn_ok);
	btn_ok.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		setResult(Activity.RESULT_OK);
		finish();
	    }
	});
    }

    protected Context mContext;
}

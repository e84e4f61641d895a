/*
 * Collects a four-digit passcode through four single-character password boxes and uses the MODE_
 * constants as a state machine to activate, deactivate or reset it. An accepted passcode goes back
 * to the caller as a result extra. Every text change goes through passwordTextWatcher to
 * focusNextPwdChar, which focuses the first empty box and, once all four hold text, hands off to
 * beforeCheckPasscodes and checkPasscodes. checkPasscodes picks the next mode and calls
 * manageMode, which stores mMode and mPasscode, updates the prompt and clears the boxes, then
 * calls setMode, which toggles the reason texts and may rewrite mMode. dispatchKeyEvent intercepts
 * enter, back and delete.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

public class SetpasswordActivity extends Activity implements OnClickListener,
        OnFocusChangeListener {

    /**
     * The four boxes are joined in order 1 to 4 into mPasscodeInput, and the focus logic assumes
     * they fill from left to right.
     */
    private EditText mPassword_char1;
    private EditText mPassword_char2;
    private EditText mPassword_char3;
    private EditText mPassword_char4;
    /**
     * The prompt's text and colour change with each mode, and setMode may overwrite what
     * manageMode has just set.
     */
    private TextView mPromptText;
    /**
     * mReasonText is shown only after a confirmation mismatch, and mReasonFormatErrorText only
     * after an entry that fails the numeric test.
     */
    private TextView mReasonText;
    private TextView mReasonFormatErrorText;

    /**
     * Holds the value the next complete entry is compared against: the passcode from the intent
     * for deactivate and reset, or the first entry while confirming. It is null right after the
     * old passcode is accepted in a reset.
     */
    private String mPasscode;

    /**
     * Current step of the state machine; checkPasscodes switches on it to decide what a complete
     * entry means.
     */
    private int mMode;
    /**
     * Built by beforeCheckPasscodes immediately before checkPasscodes reads it.
     */
    private String mPasscodeInput;

    /**
     * PARAM_MODE selects the starting MODE_ value, and PARAM_PASSCODE gives the passcode to
     * compare against.
     */
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_PASSCODE = "passcode";

    /**
     * Activation: ACTIVATE takes the new code and CONFIRM takes it again. MISMATCH and
     * INCORRECT_FORMAT are passing states that setMode turns back into ACTIVATE.
     */
    public static final int MODE_ACTIVATE = 0;
    public static final int MODE_ACTIVATE_CONFIRM = 1;
    public static final int MODE_ACTIVATE_MISMATCH = 2;
    public static final int MODE_ACTIVATE_INCORRECT_FORMAT = 9;

    /**
     * Deactivation asks for the current passcode and stays in DEACTIVATE_MISMATCH until an entry
     * matches, with no limit on retries.
     */
    public static final int MODE_DEACTIVATE = 3;

    public static final int MODE_DEACTIVATE_MISMATCH = 8;

    /**
     * Reset: RESET checks the old code, RESET_NEW takes the new one and RESET_CONFIRM repeats it.
     * OLD_MISMATCH stays on the old-code check, while INCORRECT_FORMAT and a confirmation mismatch
     * return to RESET_NEW.
     */
    public static final int MODE_RESET = 4;
    public static final int MODE_RESET_NEW = 5;
    public static final int MODE_RESET_CONFIRM = 6;
    public static final int MODE_RESET_OLD_MISMATCH = 7;
    public static final int MODE_RESET_INCORRECT_FORMAT = 10;

    /** Tag for debug */
    public static final String TAG = "SetpasswordActivity - ";

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     *            if the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it
     *            is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onCreate");

        /* Remove the title bar */
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.set_password_activity);

        TextView _SectionTitleText = (TextView) findViewById(R.id.sectionTitleText);
        /* Set the title text */
        _SectionTitleText.setText(R.string.settings_lockNwipe_header);

        // Font loading is guarded, so a failure is only logged and the views not yet handled keep
        // their layout fonts.
        try {
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }

        mPromptText = (TextView) findViewById(R.id.text_enter_password);

        mReasonText = (TextView) findViewById(R.id.text_reason);
        mReasonFormatErrorText = (TextView) findViewById(R.id.text_passcode_format_error);
        mPassword_char1 = (EditText) findViewById(R.id.pwd_char1);
        mPassword_char2 = (EditText) findViewById(R.id.pwd_char2);
        mPassword_char3 = (EditText) findViewById(R.id.pwd_char3);
        mPassword_char4 = (EditText) findViewById(R.id.pwd_char4);

        // One watcher serves all four boxes, so any edit reruns focusNextPwdChar, including the
        // clearing done by clearPasscodeField.
        mPassword_char1.addTextChangedListener(passwordTextWatcher);
        mPassword_char2.addTextChangedListener(passwordTextWatcher);
        mPassword_char3.addTextChangedListener(passwordTextWatcher);
        mPassword_char4.addTextChangedListener(passwordTextWatcher);

        // Masks each typed character as in a password field.
        mPassword_char1.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        mPassword_char2.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        mPassword_char3.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        mPassword_char4.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        mPassword_char1.setFocusable(true);
        mPassword_char2.setFocusable(true);
        mPassword_char3.setFocusable(true);
        mPassword_char4.setFocusable(true);
        // Focus changes go to onFocusChange, which stops the user from jumping ahead to an empty
        // later box.
        mPassword_char1.setOnFocusChangeListener(this);
        mPassword_char2.setOnFocusChangeListener(this);
        mPassword_char3.setOnFocusChangeListener(this);
        mPassword_char4.setOnFocusChangeListener(this);
        // A missing mode extra gives -1, which matches no case in manageMode, setMode or
        // checkPasscodes. The prompt then keeps its layout text and complete entries change
        // nothing.
        manageMode(getIntent().getIntExtra(PARAM_MODE, -1), getIntent()
                .getStringExtra(PARAM_PASSCODE));

        TextView login_forgot_password = (TextView) findViewById(R.id.learn_passcode_link);

        login_forgot_password.setOnClickListener(new OnClickListener() {
            /**
             * There is not need to check the identifier of the caller view as
             * this is the only object on the activity calling this listener
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // Opens HelpActivity without asking for a result.
                SetpasswordActivity.this.startActivity(new Intent(
                        SetpasswordActivity.this, HelpActivity.class));
            }
        });

        /* show the keyboard by default */
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, hence the check; SHOW_FORCED raises the keyboard
        // without waiting for a tap.
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(5);
    }

    /**
     * Moves the cursor focus to the next character EditText.
     */
    private void focusNextPwdChar() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "focusNextPwdChar");

        // Focuses the first empty box so entry always continues left to right, and triggers the
        // check only when all four hold text. Example: boxes 1 and 2 filled and 3 and 4 empty, so
        // box 3 gets focus.
        if (mPassword_char1.getText().toString().equals("")) {
            mPassword_char1.requestFocus();

        } else if (mPassword_char2.getText().toString().equals("")) {
            mPassword_char2.requestFocus();

        } else if (mPassword_char3.getText().toString().equals("")) {
            mPassword_char3.requestFocus();

        } else if (mPassword_char4.getText().toString().equals("")) {
            mPassword_char4.requestFocus();

        } else {

            // Reached from afterTextChanged once the fourth box is filled, so a completed entry is
            // checked without pressing enter.
            beforeCheckPasscodes();

        }

    }

    /**
     * Runs checkPasscodes only when box 4 is non-empty and the joined text is exactly four
     * characters, and otherwise does nothing. Example: 1, 2, 3 and 4 join to 1234, length 4, so it
     * is checked.
     */
    private void beforeCheckPasscodes() {

        if (!mPassword_char4.getText().toString().equals("")) {
            mPasscodeInput = mPassword_char1.getText().toString()
                    + mPassword_char2.getText().toString()
                    + mPassword_char3.getText().toString()
                    + mPassword_char4.getText().toString();
            if (mPasscodeInput.length() == 4) {
                checkPasscodes();
            }
        }
    }

    /**
     * Moves the cursor focus to the prev character EditText.
     */
    private void focusPrevPwdChar() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "focusPrevPwdChar");

        // Focuses the last filled box, so the delete key, which super.dispatchKeyEvent then
        // delivers, acts on it. Example: boxes 1 and 2 hold text and box 3 is empty, so box 2 gets
        // focus and loses its character; an empty box 1 keeps the focus on box 1.
        if (mPassword_char1.getText().toString().equals("")) {
            mPassword_char1.requestFocus();

        } else if (mPassword_char2.getText().toString().equals("")) {
            mPassword_char1.requestFocus();

        } else if (mPassword_char3.getText().toString().equals("")) {
            mPassword_char2.requestFocus();

        } else if (mPassword_char4.getText().toString().equals("")) {
            mPassword_char3.requestFocus();

        } else {
            mPassword_char4.requestFocus();

        }
    }

    /**
     * Checks the entered passcode according to the current mode.
     */

    private void checkPasscodes() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "checkPasscodes " + " mMode -  "
                    + mMode);

        // Each branch either finishes with RESULT_OK or calls manageMode to move to the next mode;
        // a mode outside these cases does nothing.
        switch (mMode) {
            case MODE_DEACTIVATE:
            case MODE_DEACTIVATE_MISMATCH: {
                // Deactivation succeeds only on an exact match. On failure manageMode is given the
                // same stored passcode, so the next try compares against it again.
                if (mPasscodeInput.equals(mPasscode)) {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE", TAG + "checkPasscodes "
                                + " passcode equal" + " mMode -  " + mMode);
                    final Intent intent = new Intent();
                    intent.putExtra(
                            SettingsLockNWipeActivity.LOCK_WIPE_PASSCODE_EXTRA,
                            mPasscodeInput);
                    // setResult comes before finish, so the caller receives RESULT_OK together
                    // with the passcode extra.
                    this.setResult(RESULT_OK, intent);
                    finish();
                } else {
                    manageMode(MODE_DEACTIVATE_MISMATCH, mPasscode);
                }
            }
                break;

            case MODE_ACTIVATE: {

                // Integer.parseInt is used only as a validity test and its value is discarded.
                // Input it rejects, such as 12a4, leads to MODE_ACTIVATE_INCORRECT_FORMAT, and the
                // return skips the confirmation step.
                try {
                    Integer.parseInt(mPasscodeInput);

                } catch (NumberFormatException nfe) {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE", TAG
                                + "entered password should be an integer");
                    manageMode(MODE_ACTIVATE_INCORRECT_FORMAT, mPasscodeInput);
                    return;
                }

                // The first entry becomes mPasscode, the value the confirming entry must equal.
                manageMode(MODE_ACTIVATE_CONFIRM, mPasscodeInput);

            }
                break;

            case MODE_ACTIVATE_CONFIRM:
            case MODE_ACTIVATE_MISMATCH:
            case MODE_RESET_CONFIRM:
                // Compares the second entry with the first. Example: 1234 then 1234 finishes with
                // RESULT_OK, while 1234 then 1243 goes to MODE_ACTIVATE_MISMATCH, which setMode
                // turns back into a first-entry mode.
                if (mPasscodeInput.equals(mPasscode)) {
                    // success: set the same passcode as the input to the caller

                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE", TAG + "checkPasscodes "
                                + " passcode equal" + " mMode -  " + mMode);
                    final Intent intent = new Intent();
                    intent.putExtra(
                            SettingsLockNWipeActivity.LOCK_WIPE_PASSCODE_EXTRA,
                            mPasscodeInput);
                    this.setResult(RESULT_OK, intent);
                    finish();
                } else {
                    manageMode(MODE_ACTIVATE_MISMATCH, mPasscode); // passcodes
                    // don't
                    // match
                }

                break;

            case MODE_RESET:
            case MODE_RESET_OLD_MISMATCH:

                // On a match the stored passcode is set to null, since the new code has not been
                // entered yet. A mismatch keeps the old code for the retry.
                if (mPasscodeInput.equals(mPasscode)) {
                    // old passcode is correct, ask for the new one
                    manageMode(MODE_RESET_NEW, null);

                } else {
                    manageMode(MODE_RESET_OLD_MISMATCH, mPasscode);
                }

                break;
            case MODE_RESET_NEW:

                // Same numeric test as activation. A rejected new code goes to
                // MODE_RESET_INCORRECT_FORMAT, which setMode turns back into MODE_RESET_NEW.
                try {
                    Integer.parseInt(mPasscodeInput);

                } catch (NumberFormatException nfe) {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE", TAG
                                + "entered password should be an integer");
                    manageMode(MODE_RESET_INCORRECT_FORMAT, mPasscodeInput);
                    return;
                }

                // The new code becomes mPasscode for MODE_RESET_CONFIRM, which shares the
                // confirmation branch above.
                manageMode(MODE_RESET_CONFIRM, mPasscodeInput);
                break;
            default:
                break;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "dispatchKeyEvent " + " EventAction -  "
                    + event.getAction() + " EventKeycode -  "
                    + event.getKeyCode());

        // Only key-down events are acted on, so each key press runs these steps once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    // Enter runs the same check as filling the last box, and returning true keeps
                    // the key from going further.
                    beforeCheckPasscodes();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // The cancel result is set and the event still goes on to super, so leaving
                    // with back reports RESULT_CANCELED without a passcode.
                    this.setResult(RESULT_CANCELED);
                    break;
                case KeyEvent.KEYCODE_DEL:
                    // Focus moves before super delivers the key, so the deletion lands in the last
                    // filled box.
                    focusPrevPwdChar();
                    break;

                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each setText fires the watcher, and the first call already empties box 1, so focus returns
     * to box 1 for the next entry.
     */
    private void clearPasscodeField() {
        mPassword_char1.setText("");
        mPassword_char2.setText("");
        mPassword_char3.setText("");
        mPassword_char4.setText("");
    }

    /**
     * configures the activity UI according to the given mode
     * 
     * @param a_Mode
     *            the mode of this activity (one of the MODE_ constants)
     */
    private void manageMode(int a_Mode, String a_Passcode) {

        // The previous mode is passed to setMode, which needs it to tell a confirmation mismatch
        // in activation from one in reset.
        int _oldMode = mMode;
        // mMode is assigned before setMode runs, so any rewrite setMode makes, such as mismatch
        // back to MODE_ACTIVATE, is the value that stays.
        mMode = a_Mode;
        mPasscode = a_Passcode;
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "manageMode " + " mMode -  " + mMode);

        // Sets the prompt text, uses the mismatch colour for the three mismatch modes, and clears
        // the boxes for every mode that expects a new entry. DEACTIVATE, ACTIVATE and RESET leave
        // the boxes and colour as they are.
        switch (a_Mode) {
            case MODE_DEACTIVATE:
                /* set the prompt text according to the passcode activation */
                mPromptText.setText(R.string.enter_passcode_deactivate);
                break;
            case MODE_ACTIVATE:
                /* set the prompt text according to the passcode activation */

                mPromptText.setText(R.string.enter_pincode);
                break;
            case MODE_ACTIVATE_CONFIRM:
                mPromptText.setText(R.string.confirm_pincode);
                mPromptText.setTextColor(getResources().getColor(
                        R.color.paragraph_text));

                clearPasscodeField();
                break;
            case MODE_ACTIVATE_MISMATCH:
                mPromptText.setText(R.string.pincode_mismatch);
                mPromptText.setTextColor(getResources().getColor(
                        R.color.passcode_mismatch_color));
                clearPasscodeField();

                break;

            case MODE_DEACTIVATE_MISMATCH:
                mPromptText.setText(R.string.pincode_mismatch);
                mPromptText.setTextColor(getResources().getColor(
                        R.color.passcode_mismatch_color));
                clearPasscodeField();
                break;
            case MODE_RESET:
                mPromptText.setText(R.string.pincode_old);
                break;
            case MODE_RESET_NEW:

                mPromptText.setText(R.string.enter_passcode_reset_new);
                mPromptText.setTextColor(getResources().getColor(
                        R.color.paragraph_text));
                clearPasscodeField();
                break;
            case MODE_RESET_OLD_MISMATCH:
                mPromptText.setText(R.string.pincode_mismatch);
                mPromptText.setTextColor(getResources().getColor(
                        R.color.passcode_mismatch_color));
                clearPasscodeField();

                break;
            case MODE_RESET_CONFIRM:
                mPromptText.setText(R.string.confirm_passcode_reset_new);
                mPromptText.setTextColor(getResources().getColor(
                        R.color.paragraph_text));

                clearPasscodeField();
                break;
            // Only the boxes are cleared here; setMode sets the prompt and error text for both
            // format cases.
            case MODE_ACTIVATE_INCORRECT_FORMAT:
                clearPasscodeField();
                break;
            case MODE_RESET_INCORRECT_FORMAT:
                clearPasscodeField();
                break;

            default:
                break;
        }

        setMode(a_Mode, _oldMode, a_Passcode);
    }

    /**
     * Second half of a mode change: shows or hides the two reason texts. For the passing mismatch
     * and format modes it also resets the prompt and sets mMode back to an entry step.
     */
    private void setMode(int _newMode, int _oldMode, String _passcode) {

        switch (_newMode) {

            case MODE_ACTIVATE:
                mReasonText.setVisibility(View.GONE);
                mReasonFormatErrorText.setVisibility(View.GONE);
                break;
            case MODE_ACTIVATE_CONFIRM:
                mReasonText.setVisibility(View.GONE);
                mReasonFormatErrorText.setVisibility(View.GONE);
                break;
            case MODE_ACTIVATE_MISMATCH:
                // Example: in MODE_RESET_CONFIRM the entry 1111 fails against 2222, so mReasonText
                // shows, the prompt asks for the new code again and mMode becomes MODE_RESET_NEW.
                // This replaces the mismatch prompt that manageMode set.
                if (_oldMode == MODE_RESET_CONFIRM) {

                    mReasonText.setVisibility(View.VISIBLE);
                    mPromptText.setText(R.string.enter_passcode_reset_new);
                    mPromptText.setTextColor(getResources().getColor(
                            R.color.paragraph_text));
                    mMode = MODE_RESET_NEW;
                } else if (_oldMode == MODE_ACTIVATE_CONFIRM) {
                    mReasonText.setVisibility(View.VISIBLE);
                    mPromptText.setText(R.string.enter_pincode);
                    mPromptText.setTextColor(getResources().getColor(
                            R.color.paragraph_text));
                    mMode = MODE_ACTIVATE;
                } else {
                    // Any other previous mode restarts activation with both reason texts hidden.
                    mReasonText.setVisibility(View.GONE);
                    mReasonFormatErrorText.setVisibility(View.GONE);
                    mMode = MODE_ACTIVATE;
                }

                break;

            case MODE_DEACTIVATE:
                mReasonText.setVisibility(View.GONE);
                mReasonFormatErrorText.setVisibility(View.GONE);
                break;
            case MODE_ACTIVATE_INCORRECT_FORMAT:
                // Shows the format error and returns to the first activation entry, so the next
                // complete entry is tested again.
                mReasonFormatErrorText.setVisibility(View.VISIBLE);
                mReasonText.setVisibility(View.GONE);
                mPromptText.setText(R.string.enter_pincode);
                mPromptText.setTextColor(getResources().getColor(
                        R.color.paragraph_text));
                mMode = MODE_ACTIVATE;

                break;

            case MODE_DEACTIVATE_MISMATCH:
                mReasonText.setVisibility(View.GONE);
                mReasonFormatErrorText.setVisibility(View.GONE);
                break;
            case MODE_RESET_INCORRECT_FORMAT:
                // Same as the activation format case, but resumes at MODE_RESET_NEW.
                mReasonFormatErrorText.setVisibility(View.VISIBLE);
                mReasonText.setVisibility(View.GONE);
                mPromptText.setText(R.string.enter_passcode_reset_new);
                mPromptText.setTextColor(getResources().getColor(
                        R.color.paragraph_text));
                mMode = MODE_RESET_NEW;
                break;

            case MODE_RESET_OLD_MISMATCH:
                mReasonText.setVisibility(View.GONE);
                mReasonFormatErrorText.setVisibility(View.GONE);
                break;
            case MODE_RESET_CONFIRM:
                mReasonText.setVisibility(View.GONE);
                mReasonFormatErrorText.setVisibility(View.GONE);

                break;
            case MODE_RESET:
                mReasonText.setVisibility(View.GONE);
                mReasonFormatErrorText.setVisibility(View.GONE);
                break;

            case MODE_RESET_NEW:
                mReasonText.setVisibility(View.GONE);
                mReasonFormatErrorText.setVisibility(View.GONE);
                break;

        }

    }

    /**
     * Initialize all UI fonts for this activity.
     */
    private void initFonts() {

        // The bold asset font goes to the title and subtitle. The later fonts come from
        // AppResProxy under names held in string resources.
        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/ee_nobblee_bold.otf");

        TextView _SectionTitleTxt = (TextView) findViewById(R.id.sectionTitleText);
        _SectionTitleTxt.setTypeface(typeFace);

        TextView _SectionHeadsubtitleTxt = (TextView) findViewById(R.id.headersubtitle);
        _SectionHeadsubtitleTxt.setTypeface(typeFace);

        typeFace = AppResProxy
                .getFont(this, getString(R.string.font_arial_bold));

        TextView _UIhintEditText = (TextView) findViewById(R.id.text_enter_password);
        _UIhintEditText.setTypeface(typeFace);

        _UIhintEditText = (TextView) findViewById(R.id.text_reason);
        _UIhintEditText.setTypeface(typeFace);

        _UIhintEditText = (TextView) findViewById(R.id.text_passcode_format_error);
        _UIhintEditText.setTypeface(typeFace);

        _UIhintEditText = (TextView) findViewById(R.id.text_1);
        _UIhintEditText.setTypeface(typeFace);

        // Regular font for the help link and the four password boxes.
        typeFace = AppResProxy.getFont(this, getString(R.string.font_arial));
        TextView _UIhintTextView = (TextView) findViewById(R.id.learn_passcode_link);
        _UIhintTextView.setTypeface(typeFace);
        EditText _UIPasswordEditText = (EditText) findViewById(R.id.pwd_char1);
        _UIPasswordEditText.setTypeface(typeFace);

        _UIPasswordEditText = (EditText) findViewById(R.id.pwd_char2);
        _UIPasswordEditText.setTypeface(typeFace);
        _UIPasswordEditText = (EditText) findViewById(R.id.pwd_char3);
        _UIPasswordEditText.setTypeface(typeFace);
        _UIPasswordEditText = (EditText) findViewById(R.id.pwd_char4);
        _UIPasswordEditText.setTypeface(typeFace);

    }

    /**
     * Only afterTextChanged does work, and it runs after every edit of any box, whether typed,
     * deleted or set in code.
     */
    public TextWatcher passwordTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        public void afterTextChanged(Editable s) {

            focusNextPwdChar();

        }

    };

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.View.OnFocusChangeListener#onFocusChange(android.view.View,
     * boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + " onFocusChange : " + v.getId());
        // Boxes 2 to 4 that gain focus while empty pass it to the first empty box, so a tap cannot
        // leave a gap. Tapping a filled box is not redirected.
        switch (v.getId()) {

            case R.id.pwd_char2:
            case R.id.pwd_char3:
            case R.id.pwd_char4:
                if (hasFocus
                        && ((EditText) v).getText().toString()
                                .equalsIgnoreCase(""))
                    focusNextPwdChar();
                break;

            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

    }

}

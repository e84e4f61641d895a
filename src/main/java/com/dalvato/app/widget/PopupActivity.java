/*
 * Shows a small dialog-style activity with an optional title and icon, a message, and one or two
 * buttons, then reports the pressed button through the activity result. The static launchPopup and
 * launchPopupNoTitle overloads all funnel into two base methods. Those put resource ids and text
 * into Intent extras and call startActivityForResult. onCreate reads the extras and hides the
 * title, icon or negative button when their ids are 0. onClick returns RESULT_OK for the positive
 * button or the configured code for the negative one. The back key can be suppressed, so that only
 * a button closes the popup.
 */
package com.dalvato.app.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

/**
 * Display a small popup with a title (optional), text and two buttons. Negative buttion behavior can be change
 * by setting an int in parameters.
 *
 */
public class PopupActivity extends Activity implements View.OnClickListener {
    // LOG
    private static final String TAG = "PopupActivity - ";

    // Intent extras
    public static final String INTENT_TITLE = "popuptitle";
    /**
     * onCreate reads all of these extras: ints for resource ids and codes, INTENT_TEXT_STR for
     * literal text, and booleans for the icon and back flags. A missing int reads as 0, which
     * hides the title or the negative button.
     */
    public static final String INTENT_TEXT = "popuptext";
    public static final String INTENT_TEXT_STR = "popuptextstr";
    public static final String INTENT_HIDE_ICON = "popuphideicon";
    public static final String INTENT_BUTTON_POSITIVE = "button_positive";
    public static final String INTENT_BUTTON_NEGATIVE = "button_negative";
    public static final String INTENT_BUTTON_CODE_NEGATIVE = "button_code_negative";
    public static final String INTENT_DISABLE_BACK_BUTTON = "disable_back_button";

    // Parameters
    private int _buttonCodeNegative;
    /**
     * All resource ids use 0 to mean absent in every check in onCreate.
     */
    private int _buttonPositiveResID;
    private int _buttonNegativeResID;
    private int _titleID;
    private int _textResID;
    private String _textString;
    private boolean _disableBack;

    // Views
    private Button _positiveButton;
    private Button _negativeButton;
    private TextView _popupTextView;
    private TextView _popupTitleView;

    /**
     * Display a popup. Startactivity without STARTFLAGS. Be sure to pass as parameters Activity with valid ressource Id
     *
     * @param p_Activity: activity
     * @param title: resource id for title
     * @param str: String for popup text
     * @param button_positive: resource id for ok button
     * @param button_negative: resource id for second button (cancel)
     * @param button_negative_resultCode: button_negative button status code
     * @param resultCode: request code to pass to startActivityForResult()
     */
    public static void launchPopup (Activity p_Activity, int title, String str,
                                    int button_positive, int button_negative, int button_negative_resultCode, int resultCode) {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "launchPopup");

        // Launch this popup
        Intent intent = new Intent(p_Activity, PopupActivity.class);

        // A title id of 0 makes onCreate hide both the title and the icon.
        intent.putExtra(PopupActivity.INTENT_TITLE, title);
        intent.putExtra(PopupActivity.INTENT_TEXT_STR, str);
        intent.putExtra(PopupActivity.INTENT_BUTTON_POSITIVE, button_positive);
        intent.putExtra(PopupActivity.INTENT_BUTTON_NEGATIVE, button_negative);
        intent.putExtra(PopupActivity.INTENT_BUTTON_CODE_NEGATIVE, button_negative_resultCode);

        // resultCode is the request code the caller gets back in onActivityResult; the result
        // value itself comes from onClick.
        p_Activity.startActivityForResult(intent, resultCode);
    }

    /**
     * Display a popup. Startactivity without STARTFLAGS. Be sure to pass as parameters Activity with valid ressource Id
     *
     * @param p_Activity: activity
     * @param title: resource id for title
     * @param str: String for popup text
     * @param button_positive: resource id for ok button
     * @param button_negative: resource id for second button (cancel)
     * @param button_negative_resultCode: button_negative button status code
     * @param resultCode: request code to pass to startActivityForResult()
     * @param disableBack: disable back buttons
     */
    public static void launchPopup (Activity p_Activity, int title, String str,
                                    int button_positive, int button_negative, int button_negative_resultCode, int resultCode, boolean disableBack) {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "launchPopup");

        // Launch this popup
        Intent intent = new Intent(p_Activity, PopupActivity.class);

        intent.putExtra(PopupActivity.INTENT_TITLE, title);
        intent.putExtra(PopupActivity.INTENT_TEXT_STR, str);
        intent.putExtra(PopupActivity.INTENT_BUTTON_POSITIVE, button_positive);
        intent.putExtra(PopupActivity.INTENT_BUTTON_NEGATIVE, button_negative);
        intent.putExtra(PopupActivity.INTENT_BUTTON_CODE_NEGATIVE, button_negative_resultCode);
        // Without this extra, onCreate defaults to false and the back key works normally.
        intent.putExtra(PopupActivity.INTENT_DISABLE_BACK_BUTTON, disableBack);

        p_Activity.startActivityForResult(intent, resultCode);
    }

    /**
     * {@inheritDoc}
     * If no parameters found, onCreate logs an error in debug mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onCreate");

        // requestWindowFeature must run before setContentView, so the title bar is removed right
        // after super.onCreate and before the layout is set.
        super.onCreate(savedInstanceState);

        // Launch the no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the content popup
        setContentView(R.layout.popup_activity);

        // Set fonts
        try {
            // If font setup fails, the error is logged and the popup still shows with default
            // typefaces.
            initFonts();
        }
        catch (Exception e) {
            Log.e("CLONEPHONE", TAG + "onCreate exception", e);
        }

        // Get extras from intent
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
        	_titleID = extras.getInt(INTENT_TITLE);

            // A text resource id takes priority over a literal string. The launchers in this class
            // only send INTENT_TEXT_STR, so for them this reads 0 and the string is used.
            _textResID = extras.getInt(INTENT_TEXT);
            if (_textResID == 0) {
                _textString = extras.getString(INTENT_TEXT_STR);
            }

            _disableBack = extras.getBoolean(INTENT_DISABLE_BACK_BUTTON, false);

            _buttonPositiveResID = extras.getInt(INTENT_BUTTON_POSITIVE);
            _buttonNegativeResID = extras.getInt(INTENT_BUTTON_NEGATIVE);
            // Defaults to 0, which equals Activity.RESULT_CANCELED, so without a code the negative
            // button looks like a cancel to the caller.
            _buttonCodeNegative = extras.getInt(INTENT_BUTTON_CODE_NEGATIVE, 0);

            // The icon is hidden here only on request; a missing title hides it again below
            // regardless of this flag.
            if (extras.getBoolean(INTENT_HIDE_ICON, false)) {
                View viewIcon = findViewById(R.id.popup_icon);
                viewIcon.setVisibility(View.GONE);
            }

        }
        else {
            if (AppConfig.DEBUG)
                Log.e("CLONEPHONE", TAG + "onCreate: no extras in intent");
        }

        // Find view for the title
        _popupTitleView = (TextView) findViewById (R.id.popup_title);
        // _titleID stays 0 when there are no extras, so the title and icon are also hidden in that
        // case.
        if (_titleID == 0) {
            _popupTitleView.setVisibility(View.GONE);

            // No title: hide the icon too
            View viewIcon = findViewById(R.id.popup_icon);
            viewIcon.setVisibility(View.GONE);
        }
        else {
            _popupTitleView.setText(_titleID);
        }

        _popupTextView = (TextView) findViewById (R.id.popup_text);

        // If neither a text id nor a string arrived, the text view keeps whatever text the layout
        // gives it.
        if (_textResID > 0) {
            _popupTextView.setText(_textResID);
        }
        else if (_textString != null) {
           _popupTextView.setText(_textString);

        }
        else{
        	if (AppConfig.DEBUG)
            	Log.e("CLONEPHONE", TAG + "onCreate fail _popupTextView");
        }

        // Configure the positive button
        _positiveButton = (Button) findViewById (R.id.button_positive);
        // The positive button is always shown, so every launch must carry a valid id here; the
        // short overloads supply R.string.button_quit.
        _positiveButton.setText(_buttonPositiveResID);
        _positiveButton.setOnClickListener(this);

        // Configure the Negative button
        _negativeButton = (Button) findViewById (R.id.button_negative);
        if (_buttonNegativeResID == 0){
            _negativeButton.setVisibility(View.GONE);
        }
        else{
            // The label is underlined over its whole length so the negative button reads like a
            // link. The click listener is attached only when the button is visible.
            SpannableString sp = new SpannableString(getResources().getString(_buttonNegativeResID));
            sp.setSpan(new UnderlineSpan(),0, sp.length(), 0);
            _negativeButton.setText(sp);
            _negativeButton.setOnClickListener(this);
        }
    }

    /**
     * {@inheritDoc}
     * Return Activity.RESULT_OK if positive button clicked, else return _buttonCodeNegative on negative button
     */
    @Override
    public void onClick(View view) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onClick");

        // A listener is set only on these two buttons, so no other view id reaches this switch.
        switch(view.getId()){
        case R.id.button_positive:
            // RESULT_OK is -1, distinct from the default negative code 0, so the caller can tell
            // the two buttons apart.
            setResult(Activity.RESULT_OK);
            finish();
            break;
        case R.id.button_negative:
            setResult(_buttonCodeNegative);
            finish();
            break;
        }

    }

    /**
     * See launchPopup method (activity, int, String, int, int, int, int)
     * @param p_Activity
     * @param title
     * @param str
     * @param button_positive
     * @param button_negative
     * @param resultCode
     */
    public static void launchPopup(Activity p_Activity, int title, String str, int button_positive, int button_negative, int resultCode){
        // Passes negative code 0, so the negative button returns RESULT_CANCELED to the caller.
        PopupActivity.launchPopup (p_Activity, title, str, button_positive, button_negative, 0, resultCode);
    }

    /**
     * Display a popup with a default positive button (R.string.button_quit).
     *
     * @param p_Activity
     * @param title: resource int Id
     * @param str
     */
    public static void launchPopup(Activity p_Activity, int title, String str){
        // Negative id 0 hides the second button, and request code 0 is what the caller's
        // onActivityResult receives.
        PopupActivity.launchPopup (p_Activity, title, str, R.string.button_quit,  0, 0, 0);
    }

    /**
     * Display a popup with a default positive button (R.string.button_quit). Does nothing if the text resource is 0.
     *
     * @param activity
     * @param title: resource int Id
     * @param p_TextResourceId
     */
    public static void launchPopup(Activity activity, int title, int p_TextResourceId){
        // With no text resource nothing is launched, so the caller never gets an activity result
        // for this call.
        if (p_TextResourceId == 0){
            if (AppConfig.DEBUG)
                Log.w("CLONEPHONE", TAG + "launchPopup ressource=0");
            return;
        }
        // Resolves the text here so the popup receives a literal string through INTENT_TEXT_STR.
        launchPopup(activity, title, activity.getString(p_TextResourceId));
    }

    /**
     * Display a popup. Be sure to pass as parameters Activity with valid ressource Id.
     *
     * @param p_Activity
     * @param title: resource id for title
     * @param p_TextResourceId: resource id for popup text
     * @param button_positive: resource id for ok button
     * @param button_negative: resource id for cancel button
     * @param resultCode: request code to pass to startActivityForResult()
     */
    public static void launchPopup(Activity p_Activity, int title, int p_TextResourceId, int button_positive,int button_negative, int resultCode){
        if (p_TextResourceId == 0){
            if (AppConfig.DEBUG)
                Log.w("CLONEPHONE", TAG + "launchPopup ressource=0");
            return;
        }

        // Resolves the text to a string and delegates with negative code 0.
        PopupActivity.launchPopup (p_Activity, title, p_Activity.getString(p_TextResourceId), button_positive,button_negative, resultCode);
    }

    /**
     * Display a popup with no title. Be sure to pass as parameters Activity with valid ressource Id.
     *
     * @param p_Activity
     * @param p_TextResourceId: resource id for popup text
     * @param button_positive: resource id for ok button
     * @param button_negative: resource id for cancel button
     * @param resultCode: request code to pass to startActivityForResult()
     */
    public static void launchPopupNoTitle (Activity p_Activity, int p_TextResourceId, int button_positive,int button_negative, int resultCode){
        // Title 0 hides both title and icon. The overload called here returns early when the text
        // id is 0.
        PopupActivity.launchPopup (p_Activity,  ((int)0), p_TextResourceId, button_positive,button_negative, resultCode);
    }

    /**
     * Display a popup with no title. Be sure to pass as parameters Activity with valid ressource Id.
     *
     * @param p_Activity
     * @param p_TextResourceId: resource id for popup text
     * @param button_positive: resource id for ok button
     * @param button_negative: resource id for cancel button
     * @param button_negative_resultCode: button_negative button status code
     * @param resultCode: request code to pass to startActivityForResult()
     */
    public static void launchPopupNoTitle (Activity p_Activity, int p_TextResourceId, int button_positive,int button_negative, int button_negative_resultCode, int resultCode){
        if (p_TextResourceId == 0){
            if (AppConfig.DEBUG)
                Log.w("CLONEPHONE", TAG + "launchPopup ressource=0");
            return;
        }

        // The same zero check as the other resource overloads, then a launch with title 0 that
        // keeps the caller's own negative code.
        PopupActivity.launchPopup (p_Activity,  ((int)0), p_Activity.getString(p_TextResourceId), button_positive,button_negative, button_negative_resultCode, resultCode);
    }

    public static void launchPopupNoTitle (Activity p_Activity, String p_sText, int button_positive,int button_negative, int resultCode){
        // A null text reaches onCreate as an absent string, so the layout's own text stays in
        // place.
        PopupActivity.launchPopup (p_Activity,  ((int)0), p_sText, button_positive,button_negative, resultCode);
    }

    /**
     * Display a popup with no negative button
     * @param activity
     * @param title: resource id for title
     * @param p_textResourceId: resource id for popup text
     * @param button_positive: resource id for ok button
     * @param resultCode: request code to pass to startActivityForResult()
     */
    public static void launchPopupNoNegative(Activity activity, int title, int p_textResourceId, int button_positive, int resultCode) {
        // Negative id 0 hides the second button. The caller then gets RESULT_OK from the button,
        // or RESULT_CANCELED if back closes the popup.
        launchPopup (activity, title, p_textResourceId, button_positive, 0, resultCode);
    }

    /**
     * Set fonts role for this activity
     */
    private void initFonts() {
		// The bold font goes to the title and both buttons, then a second lookup applies Arial to
		// the message and to popup_secondary_link. A view missing from the layout makes
		// findViewById return null, and the resulting exception is caught in onCreate.
		Typeface theGTWRegular = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));

		TextView wText = (TextView) findViewById(R.id.popup_title);
		wText.setTypeface(theGTWRegular);

		Button wButton = (Button) findViewById(R.id.button_negative);
		wButton.setTypeface(theGTWRegular);
		wButton = (Button) findViewById(R.id.button_positive);
		wButton.setTypeface(theGTWRegular);
		
		theGTWRegular = AppResProxy.getFont(this, getString(R.string.font_arial));

		wText = (TextView) findViewById(R.id.popup_text);
		wText.setTypeface(theGTWRegular);
		wButton = (Button) findViewById(R.id.popup_secondary_link);
		wButton.setTypeface(theGTWRegular);
		
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Only the down event of the back key is checked. Returning false without calling super
        // keeps that press from the default handling, so the popup stays open; every other key
        // passes through to super.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    {
                        // Deal with navigating back/previous
                        if (_disableBack) // returns false so the back key is ignored.
                            return false;
                        break;
                    }
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }
}

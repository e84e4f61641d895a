/*
 * Lets the user enter the phone response number. onCreate loads the layout, fonts and header and
 * pre-fills the field from the PhoneResponseNumber setting. The Next button and the Enter key both
 * go through saveResponseNumber, which writes the field back to that setting and finishes with
 * RESULT_OK. onResume keeps the soft keyboard open.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class PhoneResponseActivity extends Activity {

    private static final String TAG = PhoneResponseActivity.class.getSimpleName() + " - ";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onCreate");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_lost_phone_response_activity);
        mContext = this;
        // Font errors are only logged so the screen still appears; views after the failing lookup
        // keep their default typeface.
        try {
            this.initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }
        TextView headerText = (TextView) findViewById(R.id.sectionTitleText);
        headerText.setText(R.string.settings_lockNwipe_header);
        
        String phoneResponseNumber = PreferencesManager.getString(this, "Settings",
                "PhoneResponseNumber",null);
        EditText editText = (EditText) this.findViewById(R.id.phone_response_edit_text);
        // A stored null or empty value leaves the field as laid out.
        if(!TextUtils.isEmpty(phoneResponseNumber)){
            editText.setText(phoneResponseNumber);
        }

        Button button = (Button) findViewById(R.id.one_button_main);
        button.setText(R.string.button_next);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "onClick");
                }
                saveResponseNumber();
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is applied on each resume, so the keyboard is shown again whenever the user returns
        // to this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void saveResponseNumber(){
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "saveResponseNumber");
        }
        EditText editText = (EditText) this.findViewById(R.id.phone_response_edit_text);
        //store textView value in preferences
        if(editText!=null){
            CharSequence text = editText.getText();
            // An empty field is saved as null, so the next onCreate treats it exactly like a
            // number that was never set.
            if(TextUtils.isEmpty(text)){
                PreferencesManager.setString(mContext, "Settings",
                        "PhoneResponseNumber", null);
            }  else {
                PreferencesManager.setString(mContext, "Settings",
                        "PhoneResponseNumber",text.toString());
            }
        }
        
        // RESULT_OK is returned even when the number was cleared.
        this.setResult(Activity.RESULT_OK);
        finish();
        
    }

    private void initFonts() {
        Typeface font;
        // Title, subtitle and button get the bold font from the assets; the body text and the edit
        // field get the font named by font_arial.
        font = Typeface.createFromAsset(getAssets(), "fonts/ee_nobblee_bold.otf");
        TextView txt = (TextView) findViewById(R.id.sectionTitleText);
        txt.setTypeface(font);
        TextView txt1 = (TextView) findViewById(R.id.headersubtitle);
        txt1.setTypeface(font);
        Button button = (Button) findViewById(R.id.one_button_main);
        button.setTypeface(font);
        //for text
        font = AppResProxy.getFont(this, getString(R.string.font_arial));
        TextView txt2 = (TextView) findViewById(R.id.text_set_lost_phone_number);
        txt2.setTypeface(font);
        //edit text font
        EditText editText = (EditText) findViewById(R.id.phone_response_edit_text);
        editText.setTypeface(font);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of Enter saves, so a single press saves once; a held key's
        // repeated down events would call saveResponseNumber again.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
                saveResponseNumber();
                break;

            default:
                break;
            }
        }
        // The event is still passed on after saving, so the default Enter handling runs as well.
        return super.dispatchKeyEvent(event);
    }
    
    
    
}

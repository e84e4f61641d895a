/*
 * Shows the forgotten password screen with a button that returns RESULT_OK to the caller and
 * closes it. onCreate sets the layout and title, wires the button, and then applies fonts, logging
 * rather than failing if a font or view cannot be found.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

/**
 * This activity shows the forgotten password screen.
 */

public class ForgotPasswordActivity extends Activity {
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName() + " - ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forgot_password);

        // init Text
        ((TextView) findViewById(R.id.sectionTitleText)).setText(R.string.setup_clonephone);

        Button btnToLogin = (Button) findViewById(R.id.btn_go_to_login);

        btnToLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // init fonts
        try {
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }
    }

    private void initFonts() {
        Typeface font;

        // The title, subtitle and button use the bold font; the password_send text gets the font
        // that AppResProxy loads by the file name "arial.ttf".
        font = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));
        TextView txtTitle = (TextView) findViewById(R.id.sectionTitleText);
        txtTitle.setTypeface(font);

        TextView txtSubTitle = (TextView) findViewById(R.id.headersubtitle);
        txtSubTitle.setTypeface(font);

        Button btnToLogin = (Button) findViewById(R.id.btn_go_to_login);
        btnToLogin.setTypeface(font);

        font = AppResProxy.getFont(this, "arial.ttf");
        TextView pwdSend = (TextView) findViewById(R.id.password_send);
        pwdSend.setTypeface(font);

    }

}

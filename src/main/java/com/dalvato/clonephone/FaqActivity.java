/*
 * Opens the address in R.string.faq_url in an app that handles ACTION_VIEW, then closes. onCreate
 * sets up the title, fonts and a close button on the faq_activity layout, then calls
 * setWebViewIfNeeded, which finishes the activity on every path, so the layout stays up only until
 * the activity closes.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

public class FaqActivity extends Activity {
    private static final String TAG = FaqActivity.class.getSimpleName() + " - ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.faq_activity);

        // init Text
        ((TextView) findViewById(R.id.sectionTitleText)).setText(R.string.setup_clonephone);

        // init fonts
        try {
            // Missing fonts or views are logged and do not stop onCreate.
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }

        // Set buttons
        Button button = (Button) findViewById(R.id.one_button_main);
        button.setText(R.string.close_text);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        setWebViewIfNeeded();
      
    }

    private void setWebViewIfNeeded() {
        String faqUrl = getResources().getString(R.string.faq_url);
        if(AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "setWebViewIfNeeded url - " + faqUrl);
        if(faqUrl != null && (faqUrl.startsWith("http://") || faqUrl.startsWith("https://"))) {
            if(AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "setWebViewIfNeeded - valid url ");
            Intent faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl));  
            startActivity(faqIntent);  
        }
        finish();
    }

    private void initFonts() {
        Typeface font;

        // Title
        font = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));
        TextView txtTitle = (TextView) findViewById(R.id.sectionTitleText);
        txtTitle.setTypeface(font);

        TextView movingword_subtitle1 = (TextView) findViewById(R.id.headersubtitle);
        movingword_subtitle1.setTypeface(font);

        // button
        Button btn = (Button) findViewById(R.id.one_button_main);
        btn.setTypeface(font);
    }

    
}

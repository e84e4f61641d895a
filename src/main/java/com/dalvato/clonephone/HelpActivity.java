/*
 * Help screen that hands the help_url string to an external viewer with ACTION_VIEW when it is an
 * http or https address, then closes itself. onCreate sets up the title, the fonts and a close
 * button before setWebViewIfNeeded runs. That method finishes the activity whether or not a URL
 * was opened.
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

/**
 * Activity to display application help.
 */
public class HelpActivity extends Activity {

    private static final String TAG = HelpActivity.class.getSimpleName() + " - ";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.help_activity);

        TextView sectionTitleText = (TextView) findViewById(R.id.sectionTitleText);
        sectionTitleText.setText(R.string.setup_clonephone);

        // A font failure is only logged, so the close button below is still wired.
        try {
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }

        Button btnClose = (Button) findViewById(R.id.one_button_main);

        btnClose.setText(R.string.close_text);
        btnClose.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        setWebViewIfNeeded();
    }

    private void setWebViewIfNeeded() {
        String help_file_url = this.getResources().getString(R.string.help_url);

        if (help_file_url != null && (help_file_url.startsWith("http://") || help_file_url.startsWith("https://"))) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(help_file_url)));
        }
        finish();
    }

    /**
     * Sets the bold font on the title, subtitle and close button; a missing view throws, and
     * onCreate catches it.
     */
    private void initFonts() {
        Typeface ee_nobblee_bold_font = AppResProxy.getFont(this,
                getString(R.string.font_ee_nobblee_bold));

        TextView headerTitle = (TextView) findViewById(R.id.sectionTitleText);
        headerTitle.setTypeface(ee_nobblee_bold_font);
        TextView headersubtitle = (TextView) findViewById(R.id.headersubtitle);
        headersubtitle.setTypeface(ee_nobblee_bold_font);
        Button btnDone = (Button) findViewById(R.id.one_button_main);
        btnDone.setTypeface(ee_nobblee_bold_font);
    }
}

/*
 * Shows the About screen, whose layout and version view come from the ids returned by the
 * overrides below. On creation it applies custom fonts to the title, both body texts and the
 * version line. When the about URL string is non-empty, it also fills the second body text with
 * that URL.
 */
package com.dalvato.clonephone;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.widget.AboutAbstractActivity;

import uk.co.ee.clonephone.R;

public class AboutActivity extends AboutAbstractActivity {

    private static final String TAG = "AboutActivity - ";

    @Override
    public void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE", TAG + "onCreate");
        }
        super.onCreate(icicle);

        String aboutUrl = getString(R.string.about_url);
        try {
            // Font loading is wrapped so that a failure (for example a missing asset or view) is
            // only logged and the screen still opens with default fonts.
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }

        // With an empty about URL, the second body text keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(aboutUrl)) {

            TextView aboutText = (TextView) findViewById(R.id.about_text2);
            // The about_text2 string is used as a format, with the URL as its argument.
            String aboutTextString = getString(R.string.about_text2, aboutUrl);
            aboutText.setText(aboutTextString);

        }
    }

    @Override
    public int getLayoutRes() {
        // Layout resource handed to the base class through this override.
        return R.layout.about_activity;
    }

    @Override
    public int getVersionViewResId() {
        return R.id.version;
    }

    @Override
    public int getVersionPrefixStringId() {
        return R.string.version_prefix;
    }

    /**
     * init fonts for display texts
     */
    private void initFonts() {

        // The title uses an asset font file, the two body texts share one font, and the version
        // line uses a bold variant looked up by name through AppResProxy.
        Typeface font;

        // Title
        font = Typeface.createFromAsset(getAssets(), "fonts/ee_nobblee_bold.otf");
        TextView txt = (TextView) findViewById(R.id.about_title);
        txt.setTypeface(font);

        // font for body
        font = AppResProxy.getFont(this, getString(R.string.font_arial));

        // Body 1
        TextView txt1 = (TextView) findViewById(R.id.about_text1);
        txt1.setTypeface(font);

        // Body 2
        TextView txt2 = (TextView) findViewById(R.id.about_text2);
        txt2.setTypeface(font);

        font = AppResProxy.getFont(this, getString(R.string.font_arial_bold));
        // version
        TextView txt3 = (TextView) findViewById(R.id.version);
        txt3.setTypeface(font);
    }
}

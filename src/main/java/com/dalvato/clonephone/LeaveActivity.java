/*
 * Shows a page whose body is built from the leave_text_1 template with the web link and its
 * display name, rendered as HTML so the link can be tapped. onCreate sets the title, applies the
 * fonts and then fills in the body; the page has no buttons and sets no result.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

public class LeaveActivity extends Activity {

    private final static String TAG = LeaveActivity.class.getSimpleName() + " - ";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Setup window features & display settings
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.leave_activity);

        TextView sectionTitleText = (TextView) findViewById(R.id.sectionTitleText);
        sectionTitleText.setText(R.string.header_clone_phone);

        // A font failure is only logged, so the body text below is still filled in.
        try {
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }

        TextView textBodyText = (TextView) findViewById(R.id.leave_text_1);
        // leave_text_1 is a format string that takes the link target and the display name.
        // Html.fromHtml turns its markup into styled text, and LinkMovementMethod makes the
        // anchors respond to taps.
        String help_text = this.getResources().getString(R.string.leave_text_1,
                this.getResources().getString(R.string.web_link),
                this.getResources().getString(R.string.web_link_display_name));
        textBodyText.setText(Html.fromHtml(help_text));
        textBodyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Bold font on the title and about_title, Arial on the body paragraph; a missing view throws,
     * and onCreate catches it.
     */
    private void initFonts() {
        Typeface ee_nobblee_bold_font = AppResProxy.getFont(this,
                getString(R.string.font_ee_nobblee_bold));

        TextView headerTitle = (TextView) findViewById(R.id.sectionTitleText);
        headerTitle.setTypeface(ee_nobblee_bold_font);
        TextView about_title = (TextView) findViewById(R.id.about_title);
        about_title.setTypeface(ee_nobblee_bold_font);

        Typeface arial_font = AppResProxy.getFont(this, getString(R.string.font_arial));
        TextView normalText1 = (TextView) findViewById(R.id.leave_text_1);
        normalText1.setTypeface(arial_font);

    }

}

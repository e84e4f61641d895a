/*
 * Shows the notice for a customer who cannot use the service, in one of two wordings chosen by the
 * isServerError intent extra. onCreate reads that flag, sets the title and paragraph texts, and
 * renders a paragraph with a link from the web_url template. It then applies the fonts and wires
 * the single button to return RESULT_OK and finish. onClick opens HelpActivity through displayHelp
 * when it gets a click from the third paragraph.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

/** Activity if user is Inelligible */
public class InelligibleUserActivity extends Activity implements
        android.view.View.OnClickListener {

    /** Default visibility of the second heading */
    public static final boolean HEADER_2_VISIBLE = true;

    /** Default visibility of the section title */
    public static final boolean SECTION_TITLE_VISIBLE = true;

    /** Default visibility of the header subtitle */
    public static final boolean HEADER_SUB_TITLE_VISIBLE = true;

    /** TAG log */
    private static final String TAG = "InelligibleUserActivity - ";

    /**
     * Boolean extra key: true selects the server-error wording; false or absent selects the local
     * wording.
     */
    public static final String INTENT_IS_SERVER_ERROR = "isServerError";

    /**
     * Method called on on activity creation.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + " onCreate ");
        }

        // Setup window features & display settings
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Defines UI according XML layout file
        setContentView(R.layout.inelligible_customer);
        // Defaults to false, so a missing intent or extra gives the local wording.
        boolean isServerError = false;
        if (getIntent() != null) {
            isServerError = getIntent().getBooleanExtra(INTENT_IS_SERVER_ERROR, false);
        }

        TextView textView;
        TextView sectionTitleText = (TextView) findViewById(R.id.sectionTitleText);
        // The title text is set only when SECTION_TITLE_VISIBLE is true; as declared, all three
        // visibility constants are true.
        if (SECTION_TITLE_VISIBLE) {
            sectionTitleText.setText(R.string.welcome_header);
        }

        textView = (TextView) findViewById(R.id.inelligible_warning_paragraph2);
        // Each branch sets headersubtitle's visibility from a constant (HEADER_2_VISIBLE on server
        // error, HEADER_SUB_TITLE_VISIBLE otherwise) and picks text_2 or text_2_local. If the
        // paragraph view is absent, neither the text nor the subtitle is touched.
        if (textView != null) {
            if (isServerError) {
                findViewById(R.id.headersubtitle).setVisibility(
                        HEADER_2_VISIBLE ? View.VISIBLE : View.GONE);
                textView.setText(R.string.inelligible_customer_text_2);
            } else {
                findViewById(R.id.headersubtitle).setVisibility(
                        HEADER_SUB_TITLE_VISIBLE ? View.VISIBLE : View.GONE);
                textView.setText(R.string.inelligible_customer_text_2_local);
            }
        }

        // heading2's visibility does not depend on isServerError.
        findViewById(R.id.heading2).setVisibility(HEADER_2_VISIBLE ? View.VISIBLE : View.GONE);
        // A font failure is only logged, so the link and the button below are still set up.
        try {
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }

        final Button btnDone = (Button) findViewById(R.id.one_button_main);
        btnDone.setText(R.string.button_done);

        // web_url is a format string filled with the link target and its display name, then parsed
        // as HTML. LinkMovementMethod makes the resulting anchor respond to taps.
        final String modelWebUrl = this.getResources().getString(R.string.web_url,
                this.getResources().getString(R.string.web_link),
                this.getResources().getString(R.string.web_link_display_name));
        final TextView tvWeb = (TextView) findViewById(R.id.inelligible_warning_paragraph3);
        tvWeb.setText(Html.fromHtml(modelWebUrl));
        tvWeb.setMovementMethod(LinkMovementMethod.getInstance());

        btnDone.setText(R.string.close_text);

        // Returns RESULT_OK to the caller and closes the screen.
        btnDone.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

    }

    /**
     * Puts the bold font on the headings and the button and Arial on both paragraphs; a missing
     * view throws, and onCreate catches it.
     */
    private void initFonts() {
        Typeface ee_nobblee_bold_font = AppResProxy.getFont(this,
                getString(R.string.font_ee_nobblee_bold));

        TextView headerTitle = (TextView) findViewById(R.id.sectionTitleText);
        headerTitle.setTypeface(ee_nobblee_bold_font);
        TextView headersubtitle = (TextView) findViewById(R.id.headersubtitle);
        headersubtitle.setTypeface(ee_nobblee_bold_font);
        TextView heading2 = (TextView) findViewById(R.id.heading2);
        heading2.setTypeface(ee_nobblee_bold_font);

        Button btnDone = (Button) findViewById(R.id.one_button_main);
        btnDone.setTypeface(ee_nobblee_bold_font);

        Typeface arial_font = AppResProxy.getFont(this, getString(R.string.font_arial));
        TextView inelligible_warning_paragraph2 = (TextView) findViewById(R.id.inelligible_warning_paragraph2);
        inelligible_warning_paragraph2.setTypeface(arial_font);
        TextView inelligible_warning_paragraph3 = (TextView) findViewById(R.id.inelligible_warning_paragraph3);
        inelligible_warning_paragraph3.setTypeface(arial_font);
    }

    /**
     * Opens the help screen.
     */
    private void displayHelp() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "displayHelp");
        }
        // HelpActivity opens its help URL externally when it is http or https, and it finishes
        // itself in any case.
        Intent help = new Intent(this, HelpActivity.class);
        startActivity(help);
    }

    /**
     * Handle the click event on views.
     *
     * {@inheritDoc}
     */
    public void onClick(View view) {
        // Only clicks from inelligible_warning_paragraph3 are handled; any other id falls through
        // the switch and does nothing.
        int id = view.getId();
        switch (id) {

        case R.id.inelligible_warning_paragraph3:
            displayHelp();
            break;

        }
    }
}

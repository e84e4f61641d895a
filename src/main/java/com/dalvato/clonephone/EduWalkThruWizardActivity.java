/*
 * Shows a paged feature walkthrough in a web view, driven by an ordered list of entries parsed
 * from an XML resource. onCreate picks upgrade or first-use mode from the "upgrade" extra, loads
 * the list, shows entry 0 and builds one indicator dot per enabled entry. Next and previous clicks
 * follow the current entry's _next and _prev links or step by one page, and loadWebnPageIndiator
 * checks isFeatureEnable before a page is shown. mCurrentPosition and mCurrentActivity are shared
 * state that the navigation methods and loadWebview update together. The main button hands off to
 * CloneSetupActivity with the same upgrade flag.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.activity_ex.ActivityParserConfig;
import com.dalvato.activity_ex.ActivityParserConfig.TActivityComponentClass;
import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.UITools;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import uk.co.ee.clonephone.R;

/***
 * This activity is used to display a number of pages showing the offered features in the upgrade and first use flows.
 */

public class EduWalkThruWizardActivity extends WizardActivity {
    private static final String TAG = EduWalkThruWizardActivity.class.getSimpleName() + " - ";
    /**
     * Index into mActivityClasses of the page being shown; it starts at 0, so onCreate shows the
     * first entry.
     */
    private int mCurrentPosition = 0;
    /**
     * Ordered page entries from loadConfig; when this is null, onCreate loads no page and builds
     * no dots.
     */
    private List<TActivityComponentClass> mActivityClasses;
    private LinearLayout pageIndicator;
    /**
     * Entry whose _next and _prev links onNextClick and onPrevClick follow; loadWebview sets it,
     * or loadWebnPageIndiator sets it for an entry that is not shown.
     */
    private TActivityComponentClass mCurrentActivity;
    /**
     * Either UPGRADE_EDU or FIRST_USE_EDU, fixed in onCreate and read by updateUI.
     */
    private int mCurrentMode;
    public static final int UPGRADE_EDU = 0;
    public static final int FIRST_USE_EDU = 1;
    /**
     * Feature id handled in isFeatureEnable, enabled only for class 102 or 103 when the launch
     * still counts as an upgrade.
     */
    public static final int IF_USER_UPGRADED_FROM_LITE = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.web_view_wizard);
        // A missing "upgrade" extra defaults to false, which gives first-use mode.
        boolean isUpgrade = getIntent().getBooleanExtra("upgrade", false);
        if (isUpgrade) {
            mCurrentMode = UPGRADE_EDU;
        } else
            mCurrentMode = FIRST_USE_EDU;
        // init Text
        ((TextView) findViewById(R.id.sectionTitleText)).setText(R.string.setup_clonephone);

        Button startClonephone = (Button) findViewById(R.id.one_button_main);
        startClonephone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result is set first so it is delivered when finish runs, and the setup
                // screen is started before this activity finishes.
                setResult(Activity.RESULT_OK);
                gotoCloneSetup();
                finish();
            }

        });

        // init fonts
        try {
            // Font failures are only logged, so the screen still opens.
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }

        // The page and the dots need the list, so they are skipped when loadConfig returns null;
        // the button setup and updateUI still run.
        mActivityClasses = loadConfig();
        if (mActivityClasses != null) {
            loadWebview(mCurrentPosition);
            loadIndicator(mCurrentPosition);
        }
        activeButtons();

        updateUI(mCurrentMode);

    }

    /**
     * Passes on the same "upgrade" flag this activity was started with.
     */
    public void gotoCloneSetup() {
        Intent i = new Intent(EduWalkThruWizardActivity.this, CloneSetupActivity.class);
        boolean isUpgrade = getIntent().getBooleanExtra("upgrade", false);
        i.putExtra("upgrade", isUpgrade);
        startActivity(i);

    }

    /**
     * A caller can name an XML resource through the "xmlressourceid" extra; a missing extra or -1
     * falls back to R.xml.touractivityfactory. The parser's component list is returned unchanged.
     */
    public List<TActivityComponentClass> loadConfig() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "loadconfig");

        ActivityParserConfig myParser = new ActivityParserConfig();

        Intent i = getIntent();
        int xmlRessourceID = -1;
        if (i.hasExtra("xmlressourceid")) {
            xmlRessourceID = i.getIntExtra("xmlressourceid", -1);
        }
        if (xmlRessourceID != -1) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "loadconfig: use a specific file");
            myParser.loadAndParse(getResources(), xmlRessourceID);
        } else {
            myParser.loadAndParse(getResources(), R.xml.touractivityfactory);
        }

        return myParser.getServiceComponents();
    }

    /**
     * Makes entry a_id current, then loads its "file" parameter from assets or else its "url"
     * parameter; when both are present the file wins, and when neither is, the web view keeps its
     * previous page. a_id must be an index within the list.
     */
    public void loadWebview(int a_id) {

        String assetsFileName = null;
        String url = null;

        if (mActivityClasses != null) {
            mCurrentActivity = mActivityClasses.get(a_id);

            if (mCurrentActivity._parameters.containsKey("file"))
                assetsFileName = mCurrentActivity._parameters.get("file");

            if (mCurrentActivity._parameters.containsKey("url"))
                url = mCurrentActivity._parameters.get("url");

        }

        WebView webView = (WebView) findViewById(R.id.webview);

        // Both callbacks are empty; setting a WebViewClient keeps link navigation inside this web
        // view instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        final String language = Locale.getDefault().getLanguage();
        if (assetsFileName != null) {

            // Assets are grouped by language folder: with a French default locale and file
            // "p1.html", this first tries "fr/p1.html", and if opening it throws IOException it
            // uses "en/p1.html" without checking that one.
            String completFileName = language + "/" + assetsFileName;
            AssetManager assetManager = getAssets();
            try {
                assetManager.open(completFileName);

            } catch (IOException e) {
                completFileName = "en" + "/" + assetsFileName;
            }

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onCreate fileName=" + completFileName);

            webView.loadUrl("file:///android_asset/" + completFileName);
        } else if (url != null) {
            // The URL is loaded as configured; no language is added to it.
            String urlwithlang = url;
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onCreate url=" + urlwithlang);

            webView.loadUrl(urlwithlang);
        }

    }

    /***
     * load indicator view based on total number of activity as defined in xml file
     * 
     * @param currentPosition
     */
    public void loadIndicator(int currentPosition) {
        // Adds a dot for each entry whose numeric "featureId" is enabled; entries without one, or
        // with a disabled one, get no dot, so there can be fewer dots than entries. A non-numeric
        // featureId throws NumberFormatException.
        int size = -1;
        if (mActivityClasses != null)
            size = mActivityClasses.size();
        pageIndicator = (LinearLayout) ((RelativeLayout) findViewById(R.id.web_wizard)).findViewById(R.id.page_state_indicator);
        for (int i = 0; i < size; i++) {
            int featureId = -1;
            TActivityComponentClass currentActivity = mActivityClasses.get(i);
            if (currentActivity._parameters.containsKey("featureId"))
                featureId = Integer.valueOf(currentActivity._parameters.get("featureId"));

            if ((featureId != -1) && (isFeatureEnable(this, featureId))) {
                ImageView tv = (ImageView) getLayoutInflater().inflate(R.layout.textview, null);
                tv.setBackgroundResource(R.drawable.indicator_circle_off);
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tabParams.setMargins(0, 0, (int) getResources().getDimensionPixelSize(R.dimen.signup_tc_padding_right), 0);
                // The insert position is capped by the current child count: with entries 0 and 2
                // enabled and entry 1 not, entry 2's dot goes to min(2, 1) = 1, right after entry
                // 0's dot.
                pageIndicator.addView(tv, Math.min(i, pageIndicator.getChildCount()), tabParams);
            }
        }
        // Highlights the starting dot once all dots are added.
        pageIndicator(currentPosition);
    }

    /***
     * Highlights the indicator at the current position
     * 
     * @param currentPosition
     */
    public void pageIndicator(int currentPosition) {
        // Turns every dot off except child currentPosition; a position past the last child leaves
        // all dots off. pageIndicator must already have been set by loadIndicator.
        for (int i = 0; i < pageIndicator.getChildCount(); i++) {
            ImageView txt = (ImageView) pageIndicator.getChildAt(i);
            if (i == currentPosition) {
                txt.setBackgroundResource(R.drawable.indicator_circle_on);
            } else
                txt.setBackgroundResource(R.drawable.indicator_circle_off);
        }
    }

    /**
     * Fades the view with the platform's stock animations only when its visibility actually
     * changes: INVISIBLE and GONE fade out and any other value fades in. The new visibility is set
     * right after the animation starts.
     */
    public static void setVisibility(View pView, int pVisibility) {

        Animation anim = null;
        if (pView.getVisibility() != pVisibility) {
            if ((pVisibility == View.INVISIBLE) || (pVisibility == View.GONE)) {
                anim = null;
                if (anim == null) {
                    anim = AnimationUtils.loadAnimation(pView.getContext(), android.R.anim.fade_out);
                }
                pView.startAnimation(anim);
            } else {
                anim = null;
                if (anim == null) {
                    anim = AnimationUtils.loadAnimation(pView.getContext(), android.R.anim.fade_in);
                }
                pView.startAnimation(anim);
            }
            pView.setVisibility(pVisibility);
        }
    }

    /**
     * A null or empty _prev steps back one page; "-1" leaves the walkthrough through the base
     * class; any other value must be a page index to jump to, and a non-numeric one throws
     * NumberFormatException. Every path applies the backward slide transition.
     */
    private void startPreviousActivity(String intent_extra_prev) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "startPreviousActivity");
        String _prev = intent_extra_prev;

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "startPreviousActivity _prev " + _prev);

        if (_prev == null || _prev.equals("")) {
            // On the first page there is nothing to step back to, so control passes to the base
            // class's previous handling.
            if (mCurrentPosition <= 0) {
                setEndActivity(true);
                super.onPrevClick();
            }

            else if (mCurrentPosition < mActivityClasses.size()) {
                setEndActivity(false);
                mCurrentPosition--;
                loadWebnPageIndiator(mCurrentPosition, false);
            }
            UITools.overrideTransition(EduWalkThruWizardActivity.this, R.anim.slide_prev_in, R.anim.slide_prev_out);
        } else if (_prev.equals("-1")) {
            setEndActivity(true);
            super.onPrevClick();
            UITools.overrideTransition(EduWalkThruWizardActivity.this, R.anim.slide_prev_in, R.anim.slide_prev_out);
        } else {

            int temp = Integer.parseInt(_prev);
            setEndActivity(false);
            mCurrentPosition = temp;
            loadWebnPageIndiator(mCurrentPosition, false);
            UITools.overrideTransition(EduWalkThruWizardActivity.this, R.anim.slide_prev_in, R.anim.slide_prev_out);
        }

    }

    /**
     * A null or empty _next steps forward one page unless already on the last one; otherwise _next
     * is parsed and used as the target index. The size check tests the current position, so the
     * parsed value must itself name an existing entry.
     */
    public void startNextActivity(String intent_extra_next) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "startNextActivity");
        String _next = intent_extra_next;

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "startPreviousActivity _next " + _next);
        if (_next == null || _next.equals("")) {
            // With 3 entries, positions 0 and 1 advance; at position 2 the page stays and only the
            // transition runs.
            if (mCurrentPosition < mActivityClasses.size() - 1) {
                setEndActivity(false);
                mCurrentPosition++;
                loadWebnPageIndiator(mCurrentPosition, true);

            }
            UITools.overrideTransition(EduWalkThruWizardActivity.this, R.anim.slide_next_in, R.anim.slide_next_out);
        } else {
            int temp = Integer.parseInt(_next);

            if (mCurrentPosition < mActivityClasses.size()) {
                setEndActivity(false);
                mCurrentPosition = temp;
                loadWebnPageIndiator(mCurrentPosition, true);
            }
            UITools.overrideTransition(EduWalkThruWizardActivity.this, R.anim.slide_next_in, R.anim.slide_next_out);
        }
    }

    /**
     * Shows the entry at currentPosition only if its numeric featureId is enabled and the
     * featureId of mCurrentActivity, the entry shown before the move, is also enabled; loadWebview
     * then makes the new entry current.
     */
    private void loadWebnPageIndiator(int currentPosition, boolean isNext) {
        int firstFeatureId = -1;
        TActivityComponentClass firstActivity = mActivityClasses.get(currentPosition);
        if (firstActivity._parameters.containsKey("featureId"))
            firstFeatureId = Integer.valueOf(firstActivity._parameters.get("featureId"));

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "loadWebnPageIndiator a_id =  " + currentPosition + " mCurrentActivity id  " + mCurrentActivity._id);
        if ((firstFeatureId != -1) && (isFeatureEnable(this, firstFeatureId)) && (isFeatureEnable(this, Integer.valueOf(mCurrentActivity._parameters.get("featureId"))))) {

            loadWebview(currentPosition);
            pageIndicator(currentPosition);

        } else {
            // An entry that is not shown still becomes mCurrentActivity, so later onNextClick or
            // onPrevClick calls follow its own _next or _prev links; isNext picks which base-class
            // step runs.
            mCurrentActivity = mActivityClasses.get(currentPosition);
            if (isNext)
                goToNext();
            else
                goToPrev();
        }
    }

    @Override
    public void onPrevClick() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onPrevClick");
        // mCurrentActivity must already be set, as it is once onCreate has loaded the first page.
        startPreviousActivity(mCurrentActivity._prev);
    }

    @Override
    public void onNextClick() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onNextClick");
        startNextActivity(mCurrentActivity._next);
    }

    private void initFonts() {
        Typeface font;

        // The bold font covers the title, the congratulation label and the main button;
        // upgrade_text gets the font named by R.string.font_arial.
        font = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));
        TextView txtTitle = (TextView) findViewById(R.id.sectionTitleText);
        txtTitle.setTypeface(font);

        TextView tvSubTitle = (TextView) findViewById(R.id.congratulation_label);
        tvSubTitle.setTypeface(font);

        Button btn = (Button) findViewById(R.id.one_button_main);
        btn.setTypeface(font);

        font = AppResProxy.getFont(this, getString(R.string.font_arial));
        TextView upgrade_text = (TextView) findViewById(R.id.upgrade_text);
        upgrade_text.setTypeface(font);
    }

    private void updateUI(int currentMode) {

        View congratulation_layout = findViewById(R.id.congratulation_layout);

        Button btn = (Button) findViewById(R.id.one_button_main);

        // Upgrade mode shows the congratulation block and the start label; first-use mode removes
        // the block from the layout with GONE; any other mode changes nothing.
        switch (currentMode) {
            case UPGRADE_EDU:
                congratulation_layout.setVisibility(View.VISIBLE);
                btn.setText(R.string.button_start);
                break;
            case FIRST_USE_EDU:
                congratulation_layout.setVisibility(View.GONE);
                btn.setText(R.string.start_clonephone);
                break;
            default:
                break;
        }

    }

    /**
     * Decides from the stored user class settings whether a page's feature applies; both settings
     * default to 101 when absent. Example: with current class 102, ids 4 and 8 are enabled but 16
     * is not, and id 32 also needs the "upgrade" extra plus no earlier class other than 101.
     */
    public boolean isFeatureEnable(Context context, int a_featureId) {
        boolean featureEnable = false;
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "isFeatureEnable a_featureId =  " + a_featureId);

        boolean isUpgrade = getIntent().getBooleanExtra("upgrade", false);

        // an earlier user class other than the default one means this is not treated as an upgrade
        if (isUpgrade) {
            int earlierUserClass = PreferencesManager.getInt(this, "Settings", "UserClassEarlier", 101);
            if (earlierUserClass != 101) {
                isUpgrade = false;
            }
        }

        // User_Class current
        int user_class_current = PreferencesManager.getInt(context, "Settings", "userClassCurrent", 101);
        // Id 2 is enabled for every class; ids not listed here stay false.
        switch (a_featureId) {
            case 2:
                // feature clone is always enable
                featureEnable = true;
                break;
            case 4:
            case 8:
                featureEnable = (((user_class_current == 102) || (user_class_current == 103)));
                break;
            case 16:
                featureEnable = (((user_class_current == 103)));
                break;
            case IF_USER_UPGRADED_FROM_LITE:
                featureEnable = (((user_class_current == 102) || (user_class_current == 103)) && (isUpgrade));
                break;
            default:
                break;
        }

        return featureEnable;
    }
}

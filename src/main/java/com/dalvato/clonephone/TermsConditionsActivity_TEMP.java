package com.dalvato.clonephone;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

/**
 * Temporary terms and conditions screen
 */
public class TermsConditionsActivity_TEMP extends Activity {

  /**
   * Tag of the logs
   */
  private final static String TAG = "TermsConditionsActivity - ";

  /**
   * Waiting mobile data connection
   */
  private boolean mWaitFor3g;
  /**
   * Name of the extra corresponding to the sim country
   */
  public final static String PARAM_SIM_COUNTRY = "simCountry";
  /**
   * Name of the extra corresponding to the validation screen status
   */
  public final static String PARAM_VALIDATE_SCREEN = "validateScreen";

  /** request code to initialize the action about the checking the account. */
  public static final int REQUEST_CODE_CHECK_ACCOUNT = 1;
  /** request code to initialize the action about the synchronization. */
  public static final int REQUEST_CODE_SYNC = 2;
  /** request code to initialize the action about the sim import */
  public static final int REQUEST_CODE_SIM_IMPORT = 3;
  /** request code to ask for the sim import */
  public static final int REQUEST_CODE_ASK_FOR_SIM_IMPORT = 4;
  /** request code used when an authentication is needed. */
  public static final int REQUEST_CODE_AUTH_NEEDED = 5;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Logs use the same tag as TermsConditionsActivity, so lines from the two screens read the
    // same.
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "onCreate");
    }
    super.onCreate(savedInstanceState);
    
    // Get the activity parameters
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.main_sync_activity);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResume() {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "onResume");
    }
    
    super.onResume();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPause() {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "onPause");
    }
    super.onPause();
  }

  /**
   * Initializes the UI fonts
   */
  private void initFonts() {
    // This looks up sectionTitle rather than sectionTitleText; every view used here must be
    // present in the current layout, otherwise setTypeface is called on null.
    Typeface tf = AppResProxy.getFont(this,
        getString(R.string.font_ee_nobblee_bold));

    TextView txt = (TextView) findViewById(R.id.sectionTitle);
    txt.setTypeface(tf);
    txt = (TextView) findViewById(R.id.headersubtitle);
    txt.setTypeface(tf);

  }


}

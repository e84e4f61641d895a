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
 * Displays the terms and conditions
 */
public class TermsConditionsActivity extends Activity
                                     implements View.OnClickListener {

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
    // requestWindowFeature must run before setContentView, which is why the window setup comes
    // before any layout work.
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "onCreate");
    }
    super.onCreate(savedInstanceState);
    
    // Get the activity parameters
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.terms_conditions_activity);
    
    TextView titleView = (TextView) findViewById(R.id.sectionTitleText);
    titleView.setText(R.string.welcome_header);
    
    Button btn = (Button) findViewById(R.id.one_button_main);
    btn.setText(R.string.close_text);
    btn.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        finish();
      }
    });
    
    // A failure while applying fonts, such as a missing view or font, is logged and creation
    // carries on.
    try {
      initFonts();

    } catch (Exception e) {
      Log.e("CLONEPHONE", TAG + " onCreate ", e);
    }

    // This always calls finish(), so the activity closes right after it is created.
    setWebViewIfNeeded();
  }
  
  /**
   * Opens the terms URL in a browser if it is a web address,
   * then closes the activity
   */
  private void setWebViewIfNeeded() {
    final String termsUrl = getResources().getString(R.string.terms_url);
    
    if (termsUrl != null && (termsUrl.startsWith("http://") || termsUrl.startsWith("https://"))) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)));
    }
    
    finish();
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
   * {@inheritDoc}
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "onActivityResult");
    }

    switch (requestCode) {
    case REQUEST_CODE_CHECK_ACCOUNT:
      
      // Only a cancelled account check ends this screen, returning 10; any other result keeps it
      // open.
      if (resultCode == RESULT_CANCELED) {
        setResult(10);
        finish();
      }

      break;

    case REQUEST_CODE_SYNC:
    
      // Any sync result other than 10 opens the main screen and reports RESULT_OK; 10 is passed
      // back unchanged.
      if (resultCode != 10) {
        // Display the main activity
        startActivity(new Intent(this, MainActivity.class)
                      .putExtra("dontshowpopup", true));
        setResult(RESULT_OK);
        finish();
      } else {
        setResult(resultCode);
        finish();
      }

      break;
    default:
      // Results of other requests are passed back to the caller as they are.
      setResult(resultCode);
      finish();
      break;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void onClick(View v) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "onClick");
    }

    switch (v.getId()) {
      case R.id.button_accept:
        setResult(RESULT_OK);
        finish();
        break;
        
      case R.id.button_decline:
        // Declining returns result code 11 to the caller, not RESULT_CANCELED.
        doPreviewStep();
        break;
      }
  }
  
  private void doPreviewStep() {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "doPreviewStep");
    }
    
    setResult(11);
    finish();
  }

  /**
   * Initializes the UI fonts
   */
  private void initFonts() {
    Typeface tf = AppResProxy.getFont(this,
        getString(R.string.font_ee_nobblee_bold));

    TextView txt = (TextView) findViewById(R.id.sectionTitleText);
    txt.setTypeface(tf);
    txt = (TextView) findViewById(R.id.headersubtitle);
    txt.setTypeface(tf);

    
    Button button = (Button) findViewById(R.id.one_button_main);
    button.setTypeface(tf);
  }


}

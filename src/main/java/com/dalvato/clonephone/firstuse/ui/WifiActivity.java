/*
 * Activity offering two ways forward: open the system Wi-Fi settings and close the wizard once
 * Wi-Fi is found off, or log in. Login either starts a discovery request through the controller or
 * goes straight to the next wizard step. While a request runs, the controller calls freezeUI to
 * show the wait animation and disable both buttons. When it finishes, onRequestCompleted advances
 * the wizard.
 */
package com.dalvato.clonephone.firstuse.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.request.controller.ForgotPasswordDiscoverController;
import com.dalvato.service.sync.VoxAccount;

import uk.co.ee.clonephone.R;

public class WifiActivity extends WizardActivity implements
													View.OnClickListener,
													ForgotPasswordDiscoverController.IDiscoverWifiUserUi {

	private static final String TAG = WifiActivity.class.getSimpleName()+" - ";
	/**
	 * Passed with the Wi-Fi settings intent in onClick and matched in onActivityResult to start
	 * the Wi-Fi polling.
	 */
	public static final int REQUEST_CODE_WIFI_SETTINGS = 1;
	public static final int REQUEST_CODE_LOG_IN        = 2;
	public static final int RESULT_WIFI_OFF = 11;
	/**
	 * Created in onCreate with this activity as its callback target, so its progress comes back
	 * through freezeUI and onRequestCompleted.
	 */
	ForgotPasswordDiscoverController mForgotPasswordDiscoverController;
    
	/**
	 * Looked up once in onCreate and may be null, which onClick checks before reading it.
	 */
	VoxAccount   mAccount;
	
	/**
	 * Shown or hidden only by freezeUI.
	 */
	private View mWaitAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "onCreate") ;
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must run before the findViewById calls below, which need this layout loaded.
		setContentView(R.layout.wifi_activity);
		((TextView)findViewById(R.id.sectionTitleText)).setText(R.string.welcome_header);
		mWaitAnimation = findViewById(R.id.wait_animation);
		mAccount = VoxAccount.getVoxAccount(this);
		Button setUpButton=(Button)findViewById(R.id.btn_wifi_off);
		setUpButton.setOnClickListener(this);
		
		Button btn_login = (Button)findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		
		activeButtons();
		
		// Receives the application context, while this activity is passed as the listener and UI
		// it reports to.
		mForgotPasswordDiscoverController = new ForgotPasswordDiscoverController(getApplicationContext(), savedInstanceState, this, this);

		// A failure while applying fonts is only logged, so the screen still opens with default
		// typefaces.
		try {
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "onActivityResult") ;
		switch (requestCode) {
			// Polls up to 10 times and sleeps 500 ms after each check that still finds Wi-Fi on,
			// about 5 seconds in all. Example: Wi-Fi found off on the third check ends the loop
			// with isConnected false and closes the wizard; on for all 10 checks ends the thread
			// with nothing done.
			case REQUEST_CODE_WIFI_SETTINGS:
				// Poll the wifi state for a while; leave the wizard once wifi is off
				new Thread(){

					@Override
					public void run() {
						int i = 0;
						boolean isConnected = false;

						do {
							isConnected = PhoneStateManager.isWifiNetWork(WifiActivity.this);
							if (isConnected)
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									if (AppConfig.DEBUG)
										Log.e("CLONEPHONE", TAG + "onActivityResult", e);
								}
							i++;
						} while (isConnected && i < 10);

						// Only the last check decides whether the wizard closes.
						if (!isConnected) {
							finishFactory(6);
							finish();
						}
					}
				}.start();
			break;
		default: break;
		}
	}
	
	@Override
    public void onClick(View v) {
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "onClick") ;
        switch( v.getId() ) {
        	case R.id.btn_login:
        		if (AppConfig.DEBUG)
        			Log.d ("CLONEPHONE", TAG + "Login Button Clicked");
        		// Discovery runs only when CR is enabled, an account exists and its getData6 value
        		// is empty; in every other case login moves straight on.
        		if( !AppConfig.IS_CR_DISABLED && mAccount != null &&
        				TextUtils.isEmpty(mAccount.getData6()) ){
        			mForgotPasswordDiscoverController.discoverInWifi();
        		}else{
        			goToNext2();
        		}
        		break;
        		
        	case R.id.btn_wifi_off:
        		// The user's return from settings comes back through onActivityResult with this
        		// request code.
        		startActivityForResult(new Intent( android.provider.Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS );
        		break;
        	
        	default:
        		break;
        }
    }
	
	private void initFonts() {
		Typeface typeface = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));
		TextView sectionTitleText =(TextView)findViewById(R.id.sectionTitleText);
		sectionTitleText.setTypeface(typeface);

        TextView headerSubTitle = (TextView)findViewById(R.id.headersubtitle);
        headerSubTitle.setTypeface(typeface);

        TextView newUserText = (TextView)findViewById(R.id.heading2_newUser);
        newUserText.setIncludeFontPadding(false);
        newUserText.setTypeface(typeface);
        
        TextView alreadyUserText = (TextView)findViewById(R.id.heading2_alreadyUser);
        alreadyUserText.setTypeface(typeface);
        
        Button btnWifiOff=(Button)findViewById(R.id.btn_wifi_off);
        btnWifiOff.setTypeface(typeface);
        
        Button btnLogin=(Button)findViewById(R.id.btn_login);
        btnLogin.setTypeface(typeface);
        
        typeface = AppResProxy.getFont(this, getString(R.string.font_arial));
        TextView wifiWarningText = (TextView)findViewById(R.id.wifi_warning_paragraph1);
        wifiWarningText.setIncludeFontPadding(false);
        wifiWarningText.setTypeface(typeface);
        
        TextView loginWarningText = (TextView)findViewById(R.id.login_warning_paragraph1);
        loginWarningText.setTypeface(typeface);
        
        typeface = AppResProxy.getFont(this, getString(R.string.font_arial_bold));
        TextView alreadyUserText_2 = (TextView)findViewById(R.id.heading2);
        alreadyUserText_2.setTypeface(typeface);
       
	}
	
	@Override
	public void onRequestCompleted() {
		// Called when the discovery request ends, and takes the same next step as a direct login.
		goToNext2();
	}
	@Override
	public void onSwipe(int move) {
	}

	@Override
	public void freezeUI(boolean aYes) {
		// Buttons are disabled while frozen, so neither action can start again until the
		// controller unfreezes the UI.
		enableValidButton(!aYes);
		
        if (aYes){
            mWaitAnimation.setVisibility(View.VISIBLE);
        }
        else{
        	mWaitAnimation.setVisibility(View.GONE);
        }			
	}
	/**
	 * Sets both buttons together, because freezeUI treats them as one state.
	 */
	private void enableValidButton(final boolean a_state){
		Button btnWifiOff=(Button)findViewById(R.id.btn_wifi_off);
		btnWifiOff.setEnabled(a_state);
		
        Button btnLogin=(Button)findViewById(R.id.btn_login);
        btnLogin.setEnabled(a_state);
    }
	
}

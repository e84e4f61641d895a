package com.dalvato.widget;

import android.app.Application;
import android.util.Log;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import uk.co.ee.clonephone.R;

/**
 * Extended application class used to define extended method callback for the
 * complete library which must inherit from this class.
 * 
 * @see android.app.Application
 */
public class ApplicationEx extends Application {
	
	
	/** TAG. */
	private static final String TAG = ApplicationEx.class.getSimpleName()
			+ " - ";

	/** Contains all contact accounts loaded from the default configuration. */
	private ContactAccountParserConfig mContactAccountConfig;

	/** Contains all contact accounts excluded when filtering raw contact data. */
	private ContactAccountParserConfig mExcludedContactAccountConfig;

	
	@Override
	public void onCreate() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate:");
		}

		// The account config is loaded once at startup; the getter rebuilds it only if it is still
		// null.
		mContactAccountConfig = new ContactAccountParserConfig();
		mContactAccountConfig.loadAndParse(this);
	}

	@Override
	public void onTerminate (){
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onTerminate:");
		}
	}

	public ContactAccountParserConfig getContactAccountParserConfig() {
		// Loads on demand if the getter runs while the config is still unset.
		if (mContactAccountConfig == null) {
			mContactAccountConfig = new ContactAccountParserConfig();
			mContactAccountConfig.loadAndParse(this);
		}

		return mContactAccountConfig;
	}

	/**
	 * Load accounts to exclude from filtering contact accounts.
	 */
	public ContactAccountParserConfig getExcludedContactAccountParserConfig() {

		// Loaded on first request from R.xml.excluded_account, then cached for the life of the
		// process.
		if (mExcludedContactAccountConfig == null) {
			mExcludedContactAccountConfig = new ContactAccountParserConfig();
			mExcludedContactAccountConfig.loadAndParse(this,
					R.xml.excluded_account);
		}

		return mExcludedContactAccountConfig;
	}
}

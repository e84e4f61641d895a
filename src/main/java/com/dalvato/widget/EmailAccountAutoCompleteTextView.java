/*
 * An AutoCompleteTextView that, once startProcessing is called, loads contact accounts on a
 * background task and offers the distinct account names containing "@" as dropdown suggestions.
 * The inner task reads the parser config from the application, queries the accounts, and then,
 * back on the UI thread, installs an adapter and may prefill the field. stopProcessing cancels the
 * running task. The Application passed in is cast to ApplicationEx, so any other type throws
 * ClassCastException.
 */
package com.dalvato.widget;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class EmailAccountAutoCompleteTextView extends AutoCompleteTextView {
	private static final String TAG = EmailAccountAutoCompleteTextView.class.getSimpleName() + " - ";
	
	private Context mContext;
	private LoadContactAccountTask mContactAccountsTask;
	
	public EmailAccountAutoCompleteTextView(Context context) {
		super(context);
		init(context);
	}
	public EmailAccountAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public EmailAccountAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
	}
	
	/**
	 * Each call creates and runs a new task; a task from an earlier call keeps running unless
	 * stopProcessing was called first.
	 */
	public void startProcessing(Application a_Application) {
		mContactAccountsTask = new LoadContactAccountTask(mContext, a_Application, this, AppConfig.AUTO_COMPLETE_EMAIL);
		mContactAccountsTask.execute();
	}
	
	/**
	 * Clearing the field makes repeated calls harmless and lets a later startProcessing begin
	 * fresh.
	 */
	public void stopProcessing() {
		if (mContactAccountsTask != null) {
			mContactAccountsTask.cancel(true);
			mContactAccountsTask = null;
		}
	}
	
	public class LoadContactAccountTask extends AsyncTask<Void, Void, Void>{
		
		private List<ContactAccount> mContactAccounts;
		private ContactAccountParserConfig mContactAccountConfig; 	//(optional) note that can get it from the application
		private Context mContext;
		private List<String> emailAddresses;
		private AutoCompleteTextView actv;
		private String mAutoCompleteEmail;
		private ApplicationEx mApplication;
		
		public LoadContactAccountTask(Context context, Application application, AutoCompleteTextView autoCompleteTV, String a_AutoCompleteEmail){
			this.mContext = context;
			this.mApplication = (ApplicationEx) application;
			this.actv = autoCompleteTV;
			this.mAutoCompleteEmail = a_AutoCompleteEmail;
		}

		@Override
		protected Void doInBackground(Void... params) {
			//Get the contact config
			if(mContactAccountConfig == null){
				mContactAccountConfig = mApplication.getContactAccountParserConfig();
			}
			//Get the contact accounts
			mContactAccounts = ContactAccountFactory.queryContactAccounts(mContext, null, false, mContactAccountConfig);
			//Then collect the email addresses for the actv
			emailAddresses = new ArrayList<String>();
			// A null query result leaves the list empty, so the adapter shows no suggestions
			// instead of failing.
			if(mContactAccounts != null) {
				Log.d("CLONEPHONE", TAG + "LoadContactAccountTask - doInBackground - Contact Account :" + mContactAccounts.size());
				for(ContactAccount ca : mContactAccounts){
					//For each contact account name, if it has @, take the email address
					if(ca.name.contains("@")){
						if(emailAddresses.contains(ca.name) == false) {
							emailAddresses.add(ca.name);
						}
					}
				}
			}
			// In debug builds this address skips the duplicate check, so it can appear twice and
			// counts toward the single-address prefill below.
			if(AppConfig.DEBUG && !TextUtils.isEmpty(mAutoCompleteEmail)) {
				emailAddresses.add(mAutoCompleteEmail);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			//If no text were already typed in the actv and there is only one email address => Display the email address
			if(TextUtils.isEmpty(actv.getText()) && emailAddresses.size() == 1){
				// The field is filled only when it is empty and there is exactly one candidate, so
				// typed text is never overwritten; with zero or two or more addresses the user
				// picks from the dropdown.
				actv.setText(emailAddresses.get(0));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, emailAddresses);
			actv.setAdapter(adapter);
		}
		
	}

}

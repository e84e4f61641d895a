/*
 * Shows which saved contact accounts are synced and which are not, loading them off the main
 * thread and reloading whenever the saved-account content changes. onCreate picks between wizard
 * mode, where the "later" and "now" buttons become the wizard's next buttons, and a view-only mode
 * reached through the VIEW_SYNC_DB action, where all three buttons are hidden. onResume registers
 * a content observer and starts a LoadContactAccountTask, and each change cancels the running task
 * and starts a new one. In wizard mode, "now" starts a sync, while "later" or back shows a popup
 * whose result sets the backup mode and advances the wizard.
 */
package com.dalvato.clonephone;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.account.ContactAccount;
import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncIntent;
import com.dalvato.service.sync.account.SyncAccount;
import com.dalvato.service.sync.account.SyncAccountTool;
import com.dalvato.tools.PreferencesManager;

import java.util.List;

import uk.co.ee.clonephone.R;

public class SyncAccountStatusWizard extends WizardActivity {

	private static final String TAG = SyncAccountStatusWizard.class
			.getSimpleName() + " - ";
	/**
	 * Request codes tell popup results apart in onActivityResult, which acts on
	 * REQUEST_CODE_AUTOSYNC_OFF alone and ignores REQUEST_CODE_SHOW_POPUP results.
	 */
	private static final int REQUEST_CODE_AUTOSYNC_OFF = 1;
	private static final int REQUEST_CODE_SHOW_POPUP = 2;
	private TextView mSyncedAccountsTV;
	private TextView mNotSyncedAccountsTV;
	private TextView mSyncedAccountsTitleTV;
	private TextView mNotSyncedAccountsTitleTV;
	/**
	 * Current loader; it is replaced on every resume and every observed change, and onChange
	 * cancels whichever instance is stored here.
	 */
	private LoadContactAccountTask mTask;
	private Context mContext;
	private ContentObserver mContentObserver;
	/**
	 * Stays true unless the launching intent carries the VIEW_SYNC_DB action; it selects button
	 * handling in onCreate and back-key handling in onKeyDown.
	 */
	private boolean mInsideFactory = true;
	/**
	 * Set only after the autosync-off popup returns; once true, onNextClick and onNext2Click do
	 * nothing.
	 */
	private boolean mProcessCompleted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate");
		}
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate - "
					+ getIntent().getAction());
		}
		String a_intentAction = getIntent().getAction();
		// The comparison ignores case, and a null or empty action counts as wizard mode, so a
		// plain launch with no action gives true.
		mInsideFactory = TextUtils.isEmpty(a_intentAction)
				|| !(a_intentAction
						.equalsIgnoreCase("uk.co.ee.clonephone.service.sync.account.CheckAccountManager.VIEW_SYNC_DB"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.db_status_activity);

		((TextView) findViewById(R.id.sectionTitleText))
				.setText(R.string.settings_contact_sources);

		// A font failure is only logged, so the screen still opens; views not yet reached by
		// initFonts keep their default font.
		try {
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}

		mContext = this;
		mSyncedAccountsTV = (TextView) findViewById(R.id.status_synced_dbs);
		mNotSyncedAccountsTV = (TextView) findViewById(R.id.status_not_synced_dbs);
		mSyncedAccountsTitleTV = (TextView) findViewById(R.id.status_synced_dbs_title);
		mNotSyncedAccountsTitleTV = (TextView) findViewById(R.id.status_not_synced_dbs_title);

		final Button syncLaterButton = (Button) findViewById(R.id.db_status_sync_later);
		final Button syncNowButton = (Button) findViewById(R.id.db_status_sync_now);
		final Button syncOkButton = (Button) findViewById(R.id.db_status_sync_ok);

		// The buttons go into the inherited mButtonNext and mButtonNext2 fields before
		// activeButtons() runs, and first use is cleared here.
		if (mInsideFactory) {
			mButtonNext = syncLaterButton;
			mButtonNext2 = syncNowButton;
			activeButtons();

			SyncCoreServices.setFirstUse(this, false);

		} else {
			// hide the account check notifications
			sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.account.CheckAccountManager.hideaccountchecknotifs"));
			syncLaterButton.setVisibility(View.GONE);
			syncNowButton.setVisibility(View.GONE);
			syncOkButton.setVisibility(View.GONE);
		}
		// An optional "notificationmessage" extra is shown at once in a popup under
		// REQUEST_CODE_SHOW_POPUP.
		String a_msg = getIntent().getStringExtra("notificationmessage");
		if (!TextUtils.isEmpty(a_msg)) {
			showPopup(a_msg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onResume");
		}
		// The Handler is created on the main thread, so onChange runs there and can safely swap
		// mTask; cancelling first keeps a stale task from filling the views.
		mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "onChange");
				}
				mTask.cancel(true);
				mTask = new LoadContactAccountTask(mContext, getApplication());
				mTask.execute();
			}
		};
		// mTask is assigned before the observer is registered, so onChange never finds it null.
		mTask = new LoadContactAccountTask(mContext, getApplication());

		// With notifyForDescendants false, only notifications on CONTENT_URI itself trigger a
		// reload.
		mContext.getContentResolver().registerContentObserver(
				SyncAccount.CONTENT_URI, false, mContentObserver);

		mTask.execute();
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onPause");
		}
		// Unregistering stops reloads while the screen is paused; a task already running continues
		// until it finishes or onDestroy cancels it.
		if (mContentObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(
					mContentObserver);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt doInBackground, and AsyncTask then skips onPostExecute, so no
		// view is touched after destroy.
		if (mTask != null) {
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	public void onClickOkButton(View v) {
		finish();
	}

	@Override
	public void onNext2Click() {
		// Starts a sync with backup mode 5, the database list from R.array.databasesToSync and the
		// roaming choice from SyncCoreServices; the intent is sent to SyncCoreServices.startSync.
		if (!mProcessCompleted) {
			PreferencesManager.setInt(mContext, "Settings", "backupmode", 5);
			SyncIntent i = SyncCoreServices.createStartSyncIntent();
			i.setSyncParameter("synccmd", 1);
			i.setSyncParameter("databases", mContext.getResources()
					.getIntArray(R.array.databasesToSync));
			i.setSyncParameter("syncmaintype", "sync");
			i.setSyncParameter("resume", true);
			i.setSyncParameter("roaming",
					SyncCoreServices.syncWhileRoaming(mContext));
			i.setSyncParameter("synctype", 0);
			i.setSyncParameter("retrysync", false);
			i.setSyncParameter("stopifnochange", false);

			SyncCoreServices.startSync(mContext, i);
		}
	}

	@Override
	public void onNextClick() {
		if (!mProcessCompleted) {
			// setEndActivity(false) is set before the popup opens; onActivityResult later sets it
			// to true and advances.
			setEndActivity(false);
			PopupActivity.launchPopupNoTitle(this, R.string.autosync_off_notification_text, R.string.button_ok, 0, REQUEST_CODE_AUTOSYNC_OFF);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// resultCode is not checked, so any way of closing this popup stores backup mode 1, marks
		// the process completed and calls goToNext().
		if (REQUEST_CODE_AUTOSYNC_OFF == requestCode) {
			PreferencesManager.setInt(mContext, "Settings", "backupmode", 1);
			mProcessCompleted = true;
			setEndActivity(true);
			goToNext();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventResult;

		// In wizard mode, back behaves like the "later" button and is consumed; in view-only mode
		// it gets default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mInsideFactory == true)) {
			onNextClick();
			eventResult = true;
		} else {
			eventResult = super.onKeyDown(keyCode, event);
		}
		return eventResult;
	}

	/**
	 * Swipes are ignored, so this screen cannot be left by gesture.
	 */
	@Override
	public void onSwipe(int swipeDirection) {
	}

	public void showPopup(String a_msg) {
		PopupActivity.launchPopupNoTitle(this, a_msg,
				R.string.button_ok, 0, REQUEST_CODE_SHOW_POPUP);
	}

	/**
	 * Every looked-up view must exist in db_status_activity; a missing one throws, and onCreate
	 * catches the exception.
	 */
	@SuppressWarnings("deprecation")
	private void initFonts() {
		// Fonts for Title and Buttons
		Typeface font = AppResProxy.getFont(this,
				getString(R.string.font_ee_nobblee_bold));

		TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(font);

		Button btn = (Button) findViewById(R.id.db_status_sync_later);
		btn.setTypeface(font);

		btn = (Button) findViewById(R.id.db_status_sync_now);
		btn.setTypeface(font);

		btn = (Button) findViewById(R.id.db_status_sync_ok);
		btn.setTypeface(font);

		// Other fonts
		font = AppResProxy.getFont(this, getString(R.string.font_arial));

		txt = (TextView) findViewById(R.id.status_synced_dbs);
		txt.setTypeface(font);

		txt = (TextView) findViewById(R.id.status_not_synced_dbs);
		txt.setTypeface(font);

		txt = (TextView) findViewById(R.id.sim_db_title);
		txt.setTypeface(font);

		txt = (TextView) findViewById(R.id.sync_status_note);
		txt.setTypeface(font);

		txt = (TextView) findViewById(R.id.status_not_synced_dbs_more_details);
		txt.setTypeface(font);

		font = AppResProxy.getFont(this, getString(R.string.font_arial_bold));
		txt = (TextView) findViewById(R.id.status_not_synced_dbs_title);
		txt.setTypeface(font);

		txt = (TextView) findViewById(R.id.status_synced_dbs_title);
		txt.setTypeface(font);

	}
	/**
	 * An inner class, so onPostExecute can write straight into the activity's text views on the UI
	 * thread after doInBackground builds both lists.
	 */
	class LoadContactAccountTask extends AsyncTask<Void, Void, Void> {

		private Context mContext;
		private List<ContactAccount> mContactAccounts;
		private StringBuilder sbSynced;
		private StringBuilder sbNotSynced;

		public LoadContactAccountTask(Context context, Application application) {
			this.mContext = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE",
						TAG + "doInBackground");
			}

			// Hidden accounts are skipped, and each remaining account goes into exactly one
			// builder, chosen by its excluded flag.
			mContactAccounts = SyncAccountTool.getSavedAccount(mContext);
			sbSynced = new StringBuilder();
			sbNotSynced = new StringBuilder();

			for (ContactAccount acc : mContactAccounts) {
				if (!acc.hidden) {
					final StringBuilder sb = acc.excluded ? sbNotSynced
							: sbSynced;

					// Replace name string by intern string (ex :
					// google_account).
					int id = mContext.getResources().getIdentifier(
							acc.displayLabel.toString(), "string",
							mContext.getPackageName());
					// check if it exists an intern string
					if (id > 0) {
						// getIdentifier returns 0 when no string resource has that name, so a
						// positive id means the label is a resource key and is swapped for its
						// localized text.
						acc.displayLabel = mContext.getResources().getString(id);
					} else {
						// Labels that are not resource keys get the account_text string appended
						// after a space; either way the ContactAccount object itself is changed.
						acc.displayLabel = acc.displayLabel
								+ " "
										+ mContext
												.getResources()
												.getString(
														R.string.account_text);
					}

					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE",
								TAG
										+ "doInBackground Acc displayLabel : "
										+ acc.displayLabel);
					}
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE",
								TAG
										+ "doInBackground Acc type : "
										+ acc.type);
					}
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE",
								TAG
										+ "doInBackground Acc name : "
										+ acc.name);
					}
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE",
								TAG
										+ "doInBackground Acc authority : "
										+ acc.authority);
					}
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE",
								TAG
										+ "doInBackground Acc manufacturer : "
										+ acc._manufacturer);
					}
					// Each entry is "- label", then ": name" when the name is visible, then a
					// newline; for two accounts A and B the builder holds "- A\n- B\n".
					sb.append("- " + acc.displayLabel);

					// If username is not displayed in account settings then
					// no display it in the activity
					if (acc.isNameVisible()) {
						sb.append(": ").append(acc.name);
					}
					sb.append("\n");

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE",
						TAG + "onPostExecute");
			}
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE",
						TAG + "onPostExecute synced : " + sbSynced);
			}
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE",
						TAG + "onPostExecute not synced : "
								+ sbNotSynced);
			}
			// This is a second guard after AsyncTask's own skip, so a replaced task never
			// overwrites newer results.
			boolean cancelled = isCancelled();
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE",
						TAG + "onPostExecute cancelled : " + cancelled);
			}
			if (!cancelled) {
				// Both section titles and the list views are shown first; empty sections are
				// hidden again below.
				mSyncedAccountsTitleTV.setText(getString(
						R.string.status_synced_db_title,
						getString(R.string.app_name)));
				mSyncedAccountsTitleTV.setVisibility(View.VISIBLE);
				mSyncedAccountsTV.setVisibility(View.VISIBLE);
				mNotSyncedAccountsTitleTV
						.setText(getString(
								R.string.status_not_synced_db_title,
								getString(R.string.app_name)));
				mNotSyncedAccountsTV.setVisibility(View.VISIBLE);

				TextView syncStatusNote = (TextView) findViewById(R.id.sync_status_note);
				syncStatusNote.setText(getString(R.string.sync_status_note,
						getString(R.string.app_name)));
				
                TextView sim_db_title = (TextView) findViewById(R.id.sim_db_title);
                sim_db_title.setText("- " + getResources().getString(R.string.status_sim_db_title));

				// The text is parsed as HTML and given LinkMovementMethod so the embedded link can
				// be tapped.
				String cloneText = "- " + getResources().getString(R.string.not_synced_dbs_more_details_text, getResources().getString(R.string.not_synced_dbs_more_details_link));
				TextView clonedLink = (TextView) findViewById(R.id.status_not_synced_dbs_more_details);
				clonedLink.setText(Html.fromHtml(cloneText));
				clonedLink.setMovementMethod(LinkMovementMethod.getInstance());
				// Non-empty means length is at least 1, so deleteCharAt(length - 1) safely drops
				// the trailing newline: "- A\n- B\n" becomes "- A\n- B".
				if (!TextUtils.isEmpty(sbSynced)) {
					mSyncedAccountsTV.setText(sbSynced.deleteCharAt(sbSynced
							.length() - 1));
				} else {
					mSyncedAccountsTitleTV.setVisibility(View.GONE);
					mSyncedAccountsTV.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(sbNotSynced)) {
					mNotSyncedAccountsTV
							.setText(sbNotSynced.deleteCharAt(sbNotSynced
									.length() - 1));
					mNotSyncedAccountsTV.setVisibility(View.VISIBLE);
				} else {
					mNotSyncedAccountsTV.setVisibility(View.GONE);
				}

				// When both lists are empty, the synced title view, hidden just above, is reused
				// to show the no-contact-account message.
				if (TextUtils.isEmpty(sbSynced) && TextUtils.isEmpty(sbNotSynced)) {
					mSyncedAccountsTitleTV
							.setText(R.string.status_no_contact_account);
					mSyncedAccountsTitleTV.setVisibility(View.VISIBLE);
				}
			}

		}

	}
}

package com.dalvato.clonephone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.tools.Utils;

import uk.co.ee.clonephone.R;

/**
 * Activity Displaying a Reminder message issued from the notification bar.
 */
public class ReminderActivity extends Activity implements OnClickListener {

	// SyncAction explicit type extra tag
	public static final String INTENT_SYNC_ACTION = "synaction"; //$NON-NLS-1$
	/**
	 * These values travel in the INTENT_SYNC_ACTION extra. An absent extra is read as
	 * SYNC_ACTION_SYNC.
	 */
	public static final int SYNC_ACTION_BACKUP = 1;
	public static final int SYNC_ACTION_RESTORE = 2;
	public static final int SYNC_ACTION_SYNC = 3;

	// Tag for this Activity
	private static final String TAG = "ReminderActivity - ";

    /**
     * This must be the same id used when the reminder notification is posted, or the cancel below
     * leaves it in the bar.
     */
    public final static int NOTIFICATION_ID = R.string.notification_reminder_text;

	// Backup button
	private Button mButtonBackup;

	// Cancel button
	private Button mButtonCancel;

	// Current SyncAction Value
	private int mSyncAction = SYNC_ACTION_SYNC;

	@Override
	protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate"); //$NON-NLS-1$
		}

		super.onCreate(icicle);

		/* Set Window features */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* Set contentView */
		setContentView(R.layout.reminder_activity);

		// Get Buttons
		// Backup button
		mButtonBackup = (Button) findViewById(R.id.button_accept);
		mButtonBackup.setOnClickListener(this);

		// Cancel button
		mButtonCancel = (Button) findViewById(R.id.button_decline);
		mButtonCancel.setOnClickListener(this);

		// Get Start Intent
		mSyncAction = getIntent().getIntExtra(INTENT_SYNC_ACTION, SYNC_ACTION_SYNC);

		TextView header = (TextView) findViewById(R.id.screen_header);
		TextView mBackupTextView = (TextView) findViewById(R.id.backup_reminder_text);

        // SYNC_ACTION_RESTORE and unknown values fall through, so the header and body keep the
        // layout's own texts.
        switch (mSyncAction) {
        case SYNC_ACTION_BACKUP:
            header.setText(R.string.backup_reminder_header);
            mBackupTextView.setText(R.string.backup_reminder_text);
            break;
        case SYNC_ACTION_SYNC:
			header.setText(R.string.sync_reminder_header);
			mBackupTextView.setText(R.string.sync_reminder_text);
			break;
		default:
			break;
		}

		// cancel notification from this application
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The reminder is dismissed as soon as this screen opens, whichever button the user then
		// presses.
		nm.cancel(ReminderActivity.NOTIFICATION_ID);

	}

	/**
	 * Report the result to the application that started this activity.
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onActivityResult"); //$NON-NLS-1$
		}

		// Only the result code is passed back. The data intent is dropped.
		setResult(a_ResultCode);
		finish();
	}

	/**
	 * Map Button click.
	 * 
	 * @param v
	 *            The button's View.
	 */
	public void onClick(View v) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onClick"); //$NON-NLS-1$
		}

		switch (v.getId()) {
		case R.id.button_accept:
			doNextStep();
			break;

		case R.id.button_decline:
			doPreviewStep();
			break;

		default:
			break;
		}
	}

	/**
	 * Start the MainActivity Sync or backup screen.
	 */
	private void doNextStep() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "doNextStep"); //$NON-NLS-1$
		}

		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("syncMainType", "sync");
		// Add the action
		if (SyncCoreServices.syncBackupProduct(this)) {
			i.putExtra(INTENT_SYNC_ACTION, SYNC_ACTION_BACKUP);
		} 

		// Passed on as given by Utils, holding database ids and sync modes.
		int[] dbIdsAndSyncModes = Utils.getDbIdsForAutoSync(this);
		i.putExtra("databasesIds", dbIdsAndSyncModes);
		startActivity(i);
		// Finishing here keeps Back from returning to the reminder.
		finish();
	}

	/**
	 * Cancel this ReminderActivity.
	 */
	private void doPreviewStep() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "doPreviewStep"); //$NON-NLS-1$
		}
		// Set result to cancel to signify action was not performed
		setResult(Activity.RESULT_CANCELED);
		// Returns RESULT_CANCELED to the caller.
		finish();

	}

}

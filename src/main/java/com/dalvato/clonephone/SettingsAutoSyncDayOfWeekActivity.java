/*
 * Lets the user choose the weekday for weekly automatic sync. onCreate reads the stored day from
 * the "Settings" preferences under "autonewsyncdayofweek", falling back to today's day, and checks
 * the matching radio button. onClickSave maps the checked button back to a Calendar day constant.
 * setSyncDayAndExit then saves that day, rebuilds the schedule only when weekly mode is active,
 * and returns RESULT_OK. mDayOfWeek carries the day from loading through to saving.
 */
package com.dalvato.clonephone;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;

import java.util.Calendar;

import uk.co.ee.clonephone.R;

/**
 * <p>
 * Description : Auto Synchronization Weekly Activity Class
 * </p>
 */
public class SettingsAutoSyncDayOfWeekActivity extends SettingsStandardActivity {

	private static final String TAG = "SettingsAutoSyncDayOfWeekActivity - ";

	/**
	 * Holds a Calendar day constant, from SUNDAY (1) to SATURDAY (7); it is loaded in onCreate and
	 * may be overwritten in onClickSave before it is saved.
	 */
	private int mDayOfWeek;

	@Override
	public void onCreate(Bundle icicle) {

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate");
		}

		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settings_autosync_dayofweek_activity);

		mDayOfWeek = PreferencesManager.getInt(this, "Settings",
				"autonewsyncdayofweek", DateTools.getCurrentDayOfWeek());

		RadioButton selectedRadio = null;
		// A stored value outside 1..7 matches no case, so selectedRadio stays null and no button
		// starts checked.
		switch (mDayOfWeek) {
			case Calendar.SUNDAY:
				selectedRadio = (RadioButton) findViewById(R.id.buttondaysunday);
				break;
			case Calendar.MONDAY:
				selectedRadio = (RadioButton) findViewById(R.id.buttondaymonday);
				break;
			case Calendar.TUESDAY:
				selectedRadio = (RadioButton) findViewById(R.id.buttondaytuesday);
				break;
			case Calendar.WEDNESDAY:
				selectedRadio = (RadioButton) findViewById(R.id.buttondaywednesday);
				break;
			case Calendar.THURSDAY:
				selectedRadio = (RadioButton) findViewById(R.id.buttondaythursday);
				break;
			case Calendar.FRIDAY:
				selectedRadio = (RadioButton) findViewById(R.id.buttondayfriday);
				break;
			case Calendar.SATURDAY:
				selectedRadio = (RadioButton) findViewById(R.id.buttondaysaturday);
				break;
		}

		if (selectedRadio != null) {
			selectedRadio.setChecked(true);
			selectedRadio.requestFocus();
		}

		setSaveCancelButtons();
	}

	@Override
	protected void onClickSave() {

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onClickSave");
		}

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		// getCheckedRadioButtonId returns -1 when nothing is checked; no case below then matches,
		// and mDayOfWeek keeps the value loaded in onCreate, so the previous day is written back
		// unchanged.
		int selectedButton = radioGroup.getCheckedRadioButtonId();
		switch (selectedButton) {

			case R.id.buttondaysunday:
				mDayOfWeek = Calendar.SUNDAY;
			break;

			case R.id.buttondaymonday:
				mDayOfWeek = Calendar.MONDAY;
			break;

			case R.id.buttondaytuesday:
				mDayOfWeek = Calendar.TUESDAY;
			break;

			case R.id.buttondaywednesday:
				mDayOfWeek = Calendar.WEDNESDAY;
			break;

			case R.id.buttondaythursday:
				mDayOfWeek = Calendar.THURSDAY;
			break;

			case R.id.buttondayfriday:
				mDayOfWeek = Calendar.FRIDAY;
			break;

			case R.id.buttondaysaturday:
				mDayOfWeek = Calendar.SATURDAY;
			break;
		}

		setSyncDayAndExit();
	}

	/**
	 * Persists mDayOfWeek, reschedules if needed and closes the screen; it must run after
	 * mDayOfWeek has been updated from the radio group.
	 */
	private void setSyncDayAndExit() {

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "setSyncDayAndExit");
		}

		PreferencesManager.setInt(this, "Settings",
				"autonewsyncdayofweek", mDayOfWeek);

		// Sync mode 3 is the weekly schedule
		if (SyncScheduleManager.getSyncMode(this) == 3) {
			// In any other mode the day is only stored, and the current schedule is left as it is.
			SyncScheduleManager.resetSchedule(this, false);
		}

		setResult(RESULT_OK);
		finish();
	}

}

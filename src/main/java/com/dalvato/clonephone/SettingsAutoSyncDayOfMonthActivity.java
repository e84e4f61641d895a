/*
 * Lets the user pick the day of the month for monthly automatic sync, stored under
 * autonewsyncdayofmonth in the Settings preferences. onCreate tries to reduce a DatePicker to its
 * day field by walking its child layouts. If a day field is found the picker is used; otherwise a
 * seek bar is used, whose progress plus one is the day. onClickSave reads the day from the active
 * control, then setSyncDayAndExit stores it, reschedules when the mode is monthly, and closes with
 * RESULT_OK.
 */
package com.dalvato.clonephone;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class SettingsAutoSyncDayOfMonthActivity extends SettingsStandardActivity implements
		OnSeekBarChangeListener, OnDateChangedListener {
	
	private static final String TAG = "SettingsAutoSyncDayOfMonthActivity - ";
	private SeekBar mSeekBar;
	private TextView mSeekText;
	private DatePicker mDatePicker;
	/**
	 * Day 1 to 31; it defaults to today's day of the month when nothing is stored.
	 */
	private int mDayOfMonth;
	private TextView mPickerText;
	/**
	 * True once a day field is found in the DatePicker. It chooses which control onClickSave
	 * reads.
	 */
	private boolean mPickerMode;

	/**
	 * The picker starts at day 31 of month 0 of 2010. Its day field then shows 31, which
	 * isDayPicker uses to tell it from the other fields, and any stored day from 1 to 31 is valid
	 * in that month.
	 */
	private static final int YEAR_FIELD = 2010;
	private static final int MONTH_FIELD = 0;
	private static final int DAY_FIELD = 31;

	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE",
					TAG + "onCreate");
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_autosync_dayofmonth_activity);

		// Get the first day of month
		mDayOfMonth = PreferencesManager.getInt(this,
				"Settings",
				"autonewsyncdayofmonth",
				DateTools.getCurrentDayOfMonth());

		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		mSeekBar.setMax(30); // Progress 0..30 maps to days 1..31
		// For example, a stored day of 15 sets progress 14.
		mSeekBar.setProgress(mDayOfMonth - 1);
		mSeekBar.setOnSeekBarChangeListener(this);

		mSeekText = (TextView) findViewById(R.id.seek_text);
		
		mDatePicker = (DatePicker) findViewById(R.id.date_picker);

		mDatePicker.init(YEAR_FIELD, MONTH_FIELD, DAY_FIELD, this);
		mPickerText = (TextView) findViewById(R.id.picker_text);
		
		try {
		// Hide the month field and the year field, to display only the day field.
	    LinearLayout pickerLayout = ((LinearLayout)mDatePicker.getChildAt(0));
	    if (pickerLayout != null )
	    {
	    	for ( int i = 0 ; i < pickerLayout.getChildCount() ; i++ )
	    	{
	    		if ( pickerLayout.getChildAt(i) instanceof LinearLayout )
	    		{
	    			
					LinearLayout view = (LinearLayout)pickerLayout.getChildAt(i);
					
	    			if ( isPicker( view) )
	    			{
	    				if( isDayPicker( view))
	    				{
	    					mPickerMode = true;
	    				}
	    				else
	    				{
	    					view.setVisibility(View.GONE);
	    				}
	    			}
	    			else
	    			{
	    				for ( int j = 0 ; j < view.getChildCount() ; j++ )
				    	{
	    					if ( view.getChildAt(j) instanceof LinearLayout )
	    					{
	    						LinearLayout view2 = (LinearLayout)view.getChildAt(j);
	    						if ( isPicker( view2) )
	    		    			{
	    		    				if( isDayPicker( view2))
	    		    				{
	    		    					mPickerMode = true;
	    		    				}
	    		    				else
	    		    				{
	    		    					view2.setVisibility(View.GONE);
	    		    				}
	    		    			}
	    					}
				    	}
	    			}
	    		}
	    	}
	    }
		}
		catch( Exception e )
		{
			// Any failure in the walk is logged, and mPickerMode keeps whatever was set before the
			// failure.
			Log.e( "CLONEPHONE", TAG + "onCreate can not use DatePicker");
		}

		if (mPickerMode) {
			mSeekBar.setVisibility(View.GONE);
			mSeekText.setVisibility(View.GONE);

			// Shows the stored day in the visible day field; the year and month stay fixed.
			mDatePicker.updateDate(YEAR_FIELD, MONTH_FIELD,mDayOfMonth);
			mDatePicker.requestFocus(View.FOCUS_DOWN);
			
		} else {
			// Without a day field, only the seek bar and its label are shown.
			mDatePicker.setVisibility(View.GONE);
			mPickerText.setVisibility(View.GONE);

			// Display the current day
			updateDay();
		}
		setSaveCancelButtons();
	}

	private static boolean isPicker( LinearLayout layout)
	{
		boolean a_pickerField = false;
		if( layout != null)
		{
			for( int i =  0 ; i < layout.getChildCount() ; i++)
			{
				if( layout.getChildAt(i) instanceof EditText)
				{
					a_pickerField = true;
				}
			}
		}
		
		return a_pickerField;
	}
	
	private static boolean isDayPicker( LinearLayout picker)
	{
		boolean dayField = false;
		if( picker != null)
		{
			for( int i = 0 ; i < picker.getChildCount() ;i++)
			{
				if( picker.getChildAt(i) instanceof EditText)
				{
					final EditText editText = (EditText) picker.getChildAt(i);
					String str = editText.getText().toString();
					
					// Matches the field whose text is 31, the day set by init.
					if( str.equals( Integer.toString(DAY_FIELD)))
					{
						dayField = true;
					}
				}
			}
		}
		
		return dayField;
	}
	
	/**
	 * Changes are ignored here; the day is read only when saving.
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalvato.clonephone.SettingsStandardActivity#onClickSave()
	 */
	@Override
	protected void onClickSave() {
		if (AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG
				+ "onClickSave");
		if (mPickerMode) {
			// Force value update.
	        mDatePicker.clearFocus();

			mDayOfMonth = mDatePicker.getDayOfMonth();
		} else {
			// For example, progress 30 saves day 31.
			mDayOfMonth = mSeekBar.getProgress() + 1;
		}

		setSyncDayAndExit();
	}

	private void updateDay() {
		if (!mPickerMode) {
			// Keeps mDayOfMonth in step with the bar and shows it through the format string; for
			// example, progress 0 shows day 1.
			mDayOfMonth = mSeekBar.getProgress() + 1;
			final String textFormat = getString(R.string.settings_dayofmonth_format);
			mSeekText.setText(String.format(textFormat, mDayOfMonth));
		}
	}

	private void setSyncDayAndExit() {
		if (AppConfig.DEBUG)
		Log
				.d("CLONEPHONE", TAG
						+ "setSyncDayAndExit");

		// The day is stored first, so any rescheduling below runs after the new day is saved.
		PreferencesManager
				.setInt(
						this,
						"Settings",
						"autonewsyncdayofmonth",
						mDayOfMonth);

		// Recalculate the date and set the scheduler if in monthly mode
		if (SyncScheduleManager.getSyncMode(this) == 4) {
			SyncScheduleManager.resetSchedule(this, false);
		}
		setResult(RESULT_OK);
		finish();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android
	 * .widget.SeekBar, int, boolean)
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Updates mDayOfMonth and the label on every progress change, whether or not the user made
		// it.
		updateDay();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android
	 * .widget.SeekBar)
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android
	 * .widget.SeekBar)
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

/*
 * Shows one toggle for the "reminder" preference, reusing the roaming layout with reminder texts.
 * Save stores the toggle and returns RESULT_OK. SettingsModeActivity then reads the same
 * preference to decide whether to go on to database selection.
 */
package com.dalvato.clonephone;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class SettingsReminderActivity extends SettingsStandardActivity implements View.OnTouchListener
{
 
    private static final String TAG = "SettingsReminderActivity - ";

    private View mToggleView;

    private ToggleButton mButton;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onCreate");
        }
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The roaming layout is reused, so its title, header and toggle label are overwritten
        // below.
        setContentView(R.layout.settings_roaming_activity);

        ((TextView) findViewById(R.id.mode_title)).setText(R.string.settings_reminder_text);
        ((TextView) findViewById(R.id.screen_header)).setText(R.string.reminder_header);
        mToggleView = findViewById(R.id.toggle_layout);
        mToggleView.setOnClickListener(this);
        mToggleView.setOnTouchListener(this);

        ((TextView) findViewById(R.id.toggle_text)).setText(R.string.settings_reminder);

        mButton = (ToggleButton) findViewById(R.id.toggle_button);

        // The default is true, matching the default SettingsModeActivity uses when it reads this
        // preference.
        mButton.setChecked(PreferencesManager.getBoolean(this, "Settings", "reminder", true));

        setSaveCancelButtons();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume()
    {
        
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onResume");
        }
        
        super.onResume();
        
        View divider = findViewById(R.id.divider);
        // Focus goes to the divider each time the screen returns to the front.
        divider.requestFocus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClickSave()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onClickSave");
        }

        boolean reminder = mButton.isChecked();

        // The preference is written before anything else, so the schedule reset and the calling
        // screen both see the new value.
        PreferencesManager.setBoolean(this, "Settings", "reminder", reminder);
        // 1 is the manual sync mode
        if (SyncScheduleManager.getSyncMode(this) == 1)
        {
            // The reset happens only while the stored sync mode is manual; for any other mode the
            // schedule is left as it is.
            SyncScheduleManager.resetSchedule(this, false);
        }
        setResult(RESULT_OK);
        finish();
    }
    
    /**
     * {@inheritDoc}
     */
    public void onClick(View a_View)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onClick");
        }

        switch (a_View.getId())
        {
        case R.id.toggle_layout:
        case R.id.toggle_button:
            // A tap on the row or on the button flips the toggle; nothing is stored until save.
            mButton.setChecked(!mButton.isChecked());
            break;
        default:
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean onTouch(View a_View, MotionEvent event)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onTouch");
        }
        switch (a_View.getId())
        {
        case R.id.toggle_layout:
        case R.id.toggle_button:
            // On ACTION_DOWN the row takes focus. Returning false leaves the event unconsumed, so
            // the click still follows and flips the toggle.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            { 
                mToggleView.requestFocus();
            }
            break;
        default:
        }
        return false;
    }
}

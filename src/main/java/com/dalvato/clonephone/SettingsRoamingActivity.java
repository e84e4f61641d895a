/*
 * Shows one toggle for the "roaming" preference, which defaults to off. A tap on the row flips the
 * toggle. Save stores the value and closes with RESULT_OK.
 */
package com.dalvato.clonephone;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class SettingsRoamingActivity extends SettingsStandardActivity implements View.OnTouchListener
{
 
    private static final String TAG = "SettingsRoamingActivity - ";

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

        setContentView(R.layout.settings_roaming_activity);

        mToggleView = findViewById(R.id.toggle_layout);
        mToggleView.setOnClickListener(this);
        mToggleView.setOnTouchListener(this);

        mButton = (ToggleButton) findViewById(R.id.toggle_button);

        // With no stored value the toggle starts off.
        mButton.setChecked(PreferencesManager.getBoolean(this, "Settings", "roaming", false));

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
        // Focus goes to the divider each time the screen comes back to the front.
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

        boolean roaming = mButton.isChecked();

        // Only the preference is written here; the change touches no schedule.
        PreferencesManager.setBoolean(this, "Settings", "roaming", roaming);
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
            // A tap on the row or on the button flips the toggle; cancelling leaves the stored
            // value as it was.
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
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            { 
                mToggleView.requestFocus();
            }
            break;
        default:
        }
        // Returning false keeps the touch unconsumed, so the click listener still fires and flips
        // the toggle.
        return false;
    }
}

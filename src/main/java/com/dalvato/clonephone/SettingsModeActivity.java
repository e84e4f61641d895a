/*
 * Lets the user pick one backup or sync mode from five radio buttons: manual, daily, weekly,
 * monthly and at changes. It can also open a detail screen for each mode from the icon beside it.
 * onCreate takes the mode from preferences, or from the saved bundle after a restart, and lays out
 * the rows in the order a resource array gives. Checking a button unchecks the others and opens
 * that mode's detail screen. Results come back through onActivityResult, which can chain on to
 * database selection. Save checks the account for any mode but manual, then stores the mode and
 * turns the change observers on or off. The flag msubActivityStarted is shared by the click, touch
 * and result paths so that only one sub-screen opens at a time.
 */
package com.dalvato.clonephone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncCalendarObserver;
import com.dalvato.service.sync.SyncContactObserver;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncMediaObserver;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class SettingsModeActivity extends SettingsStandardActivity implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener
{
    private static final String TAG = "SettingsModeActivity - ";

    /**
     * Each request code routes a sub-screen's result to its own branch in onActivityResult.
     */
    protected static final int REQUEST_CODE_REMINDER = 1;

    protected static final int REQUEST_CODE_CHECK_ACCOUNT = 2;
    
    protected static final int REQUEST_CODE_DAY_OF_WEEK = 3;
    
    protected static final int REQUEST_CODE_DAY_OF_MONTH = 4;

    protected static final int REQUEST_CODE_SELECT_DBS = 5;
    
    /**
     * Opens the reminder screen. It is enabled only while the manual button is the checked one.
     */
    protected ImageView mReminder;
    
    /**
     * Opens database selection again. onCreate hides it when there are fewer than two databases or
     * selection for auto sync is off.
     */
    private ImageView mDaily;
    
    private ImageView mWeekly;
    
    private ImageView mMonthly;
    
    private RadioButton mButtonManual;
    
    private RadioButton mButtonDaily;
    
    private RadioButton mButtonWeekly;
    
    private RadioButton mButtonMonthly;
    
    private RadioButton mButtonAtChanges;

    private TextView mTextWeekly;

    private TextView mTextMonthly;

    /**
     * Set when a sub-screen is opened from an icon or by selectDbs, and cleared in
     * onActivityResult. While it is true, onClick ignores the icons, so a fast double tap cannot
     * start two screens.
     */
    protected boolean msubActivityStarted = false;

    /**
     * 1 manual, 2 daily, 3 weekly, 4 monthly, 5 at changes. It holds -1 if onClickSave finds no
     * button checked.
     */
    private int mBackupMode;

    /**
     * While true, the next checked-change event only sets which icons are enabled and opens no
     * sub-screen. That event is the one from the programmatic check at the end of onCreate.
     */
    private boolean mSkeepFirst;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String WEEKLY_IS_CHECKED = "weeklyIsChecked";

    private static final String MONTHLY_IS_CHECKED = "monthlyIsChecked";

    private static final String DAILY_IS_CHECKED = "dailyIsChecked";

    private static final String AT_CHANGES_IS_CHECKED = "AtChangesIsChecked";

    private static final String MANUAL_IS_CHECKED = "ManualIsChecked";

    private static final String BACKUP_MODE = "backupMode";

    @Override
    public void onCreate(Bundle icicle)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onCreate");
        }
        
        // Holds the indexes of the mode rows to show, in display order; reorganizeItems uses it at
        // the end of onCreate.
        int [] configuration = getResources().getIntArray(R.array.scheduledSyncMenuOrder);
        
        super.onCreate(icicle);

        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.settings_mode_activity);

        // With no stored value the mode falls back to 1, which is manual.
        mBackupMode = PreferencesManager.getInt(this, "Settings", "backupmode", 1);
        
        // Products without backup get sync wording for the header, the title and the prompt.
        if(!SyncCoreServices.syncBackupProduct(this))
        {
            ((TextView)findViewById(R.id.screen_header)).setText(R.string.settings_mode_sync_header);
            ((TextView)findViewById(R.id.mode_title)).setText(R.string.settings_mode_sync);
            ((TextView)findViewById(R.id.mode_text)).setText(R.string.settings_choose_sync_mode);
        }
        
        // Each icon gets both listeners. onTouch turns ACTION_DOWN into onClick for reminder,
        // weekly and monthly, and daily is left to the normal click.
        mReminder = (ImageView) findViewById(R.id.reminder);
        mReminder.setOnClickListener(this);
        mReminder.setOnTouchListener(this);
        
        mDaily = (ImageView) findViewById(R.id.daily);
        mDaily.setOnClickListener(this);
        mDaily.setOnTouchListener(this);
        
        mWeekly = (ImageView) findViewById(R.id.weekly);
        mWeekly.setOnClickListener(this);
        mWeekly.setOnTouchListener(this);
        
        mMonthly = (ImageView) findViewById(R.id.monthly);
        mMonthly.setOnClickListener(this);
        mMonthly.setOnTouchListener(this);
        
        mButtonManual = (RadioButton) findViewById(R.id.buttonmodemanual);
        mButtonDaily = (RadioButton) findViewById(R.id.buttonmodedaily);
        mButtonWeekly = (RadioButton) findViewById(R.id.buttonmodeweekly);
        mButtonMonthly = (RadioButton) findViewById(R.id.buttonmodemonthly);
        mButtonAtChanges = (RadioButton) findViewById(R.id.buttonmodeatchanges);

        boolean restored = false;
        mSkeepFirst = true;
        // After a restart the bundle wins over preferences. The checked states are restored here
        // while no change listener is attached yet, so none of these setChecked calls opens a
        // sub-screen. Each icon is enabled only when its own button was checked.
        if (icicle != null)
        {
            mBackupMode = icicle.getInt(BACKUP_MODE, mBackupMode);
            mButtonAtChanges.setChecked(icicle.getBoolean(AT_CHANGES_IS_CHECKED));
            mButtonManual.setChecked(icicle.getBoolean(MANUAL_IS_CHECKED));
            mButtonDaily.setChecked(icicle.getBoolean(DAILY_IS_CHECKED));
            mButtonWeekly.setChecked(icicle.getBoolean(WEEKLY_IS_CHECKED));
            mButtonMonthly.setChecked(icicle.getBoolean(MONTHLY_IS_CHECKED));
            
            mReminder.setEnabled(icicle.getBoolean(MANUAL_IS_CHECKED));
            mDaily.setEnabled(icicle.getBoolean(DAILY_IS_CHECKED));
            mWeekly.setEnabled(icicle.getBoolean(WEEKLY_IS_CHECKED));
            mMonthly.setEnabled(icicle.getBoolean(MONTHLY_IS_CHECKED));

            restored = true;
            // The restored state is already final, so no event should be skipped.
            mSkeepFirst = false;
        }
        else 
        {
            // Uses the same test as selectDbs. The daily icon would do nothing when selectDbs
            // cannot open its screen, so it is hidden.
            int [] dbIds = getResources().getIntArray(R.array.databasesForAutoSync);
            if(!AppConfig.SELECT_DBS_FOR_AUTO_SYNC || dbIds == null || dbIds.length < 2)
            {
                mDaily.setVisibility(View.GONE);
            }
        }
        
        // The listeners are attached only after the restore above. From here on every checked
        // change goes through onCheckedChanged.
        mButtonManual.setOnCheckedChangeListener(this);
        mButtonDaily.setOnCheckedChangeListener(this);
        mButtonWeekly.setOnCheckedChangeListener(this);
        mButtonMonthly.setOnCheckedChangeListener(this);
        mButtonAtChanges.setOnCheckedChangeListener(this);
        
        mTextWeekly = (TextView) findViewById(R.id.textmodeweekly);
        
        mTextMonthly = (TextView) findViewById(R.id.textmodemonthly);
        
        // Starts as the at-changes button, which is also the button used for mode 5 and for any
        // mode value outside 1..5.
        RadioButton button = (RadioButton) findViewById(R.id.buttonmodeatchanges);
        

        updateSubTexts();

        // A null label means the at-changes mode is off for this build, so its row button is
        // hidden.
        String atChangesText = getAtChangesString(this); 
        if(atChangesText == null)
        {
            button.setVisibility(View.GONE);
        }
        else
        {
            button.setText(atChangesText);
        }
       
        // Sets the initial enabled state for the first-launch path. For mode 1, the reminder icon
        // is enabled so it can take focus below.
        mReminder.setEnabled(mBackupMode == 1);

        // 1: manual, 2: daily, 3: weekly, 4: monthly, 5: at changes
        switch (mBackupMode)
        {
        case 1:
            mReminder.requestFocus();
            button = (RadioButton) findViewById(R.id.buttonmodemanual);
            break;
        case 2:
            button = (RadioButton) findViewById(R.id.buttonmodedaily);
            button.requestFocus();
            break;
        case 3:
            mWeekly.requestFocus();
            button = (RadioButton) findViewById(R.id.buttonmodeweekly);
            break;
        case 4:
            mMonthly.requestFocus();
            button = (RadioButton) findViewById(R.id.buttonmodemonthly);
            break;
        case 5:
            button.requestFocus();
            break;
         default:
        }
        
        // Only on first launch. This check fires onCheckedChanged while mSkeepFirst is still true,
        // so it sets which icons are enabled without opening a detail screen.
        if(!restored)
        {
            button.setChecked(true);
        }

        // Runs last, because it moves views that the code above has already looked up and set up.
        reorganizeItems(configuration);

        setSaveCancelButtons();
    }

    /**
     * Rebuilds the mode list in the given order, with separators between items.
     * @param a_configuration indexes of the items to show, in display order
     */
    private void reorganizeItems(int [] a_configuration)
    {
        // The position in this array is the index that entries of the configuration array refer
        // to; for example, 0 is manual and 4 is at changes.
        int [] itemIds = {
            R.id.item_mode_manual,
            R.id.item_mode_daily,
            R.id.item_mode_weekly,
            R.id.item_mode_monthly,
            R.id.item_mode_at_changes,
    };
    
        
        
        View [] itemViews = new View[itemIds.length];
        
        LinearLayout list = (LinearLayout) findViewById(R.id.mode_list);
        
        // The views are collected before removeAllViews, because findViewById cannot find them
        // once they are detached. An index outside 0..4 in the configuration throws.
        for(int i = 0; i < itemIds.length; i++)
        {
            itemViews[i] = findViewById(itemIds[i]);
        }
        
        list.removeAllViews();
        
        // Rows not listed are left out. Separators go only between rows, so {0, 2, 4} gives
        // manual, separator, weekly, separator, at changes.
        for(int i = 0; i < a_configuration.length; i++)
        {
            if(i != 0)
            {
                list.addView(View.inflate(this, R.layout.menu_item_separator, null));    
            }
            
            list.addView(itemViews[a_configuration[i]]);
        }
    }

    
    /**
     * {@inheritDoc}
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
           
        // Handles the first event from onCreate: it clears the flag and enables only the icon
        // matching this button, whether it was checked or unchecked.
        if (mSkeepFirst)
        {
            mSkeepFirst = false;
            
            int id = buttonView.getId();
            mReminder.setEnabled(id == R.id.buttonmodemanual);
            mDaily.setEnabled(id == R.id.buttonmodedaily);
            mWeekly.setEnabled(id == R.id.buttonmodeweekly);
            mMonthly.setEnabled(id == R.id.buttonmodemonthly);
        }
        else if (isChecked)
        {
            // Unchecked events are ignored, including the ones unsetOthers itself fires. Only a
            // newly checked button clears the others and opens its screen.
            unsetOthers(buttonView.getId());

            switch (buttonView.getId())
            {
            case R.id.buttonmodemanual:
            {
                startActivityForResult(new Intent(this, SettingsReminderActivity.class), REQUEST_CODE_REMINDER);
               
            }
                break;
            // Daily has no settings screen of its own, so it goes straight to database selection,
            // which may do nothing.
            case R.id.buttonmodedaily:
            {
                mDaily.requestFocus();
                selectDbs();
            }
                break;
            case R.id.buttonmodeweekly:
            {
                startActivityForResult(new Intent(this, SettingsAutoSyncDayOfWeekActivity.class), REQUEST_CODE_DAY_OF_WEEK); 
            }
                break;
            case R.id.buttonmodemonthly:
            {
                startActivityForResult(new Intent(this, SettingsAutoSyncDayOfMonthActivity.class), REQUEST_CODE_DAY_OF_MONTH); 
            }
                break;
            // At changes opens no sub-screen; it takes effect only when saved.
            default:
             }
        }
    }

    /**
     * @param a_ButtonId id of the radio button that stays checked
     */
    private void unsetOthers(int a_ButtonId)
    {
        
        // Enables only the icon beside the chosen button. At changes has no icon, so choosing it
        // disables all four.
        mReminder .setEnabled(a_ButtonId == R.id.buttonmodemanual);
        mDaily .setEnabled(a_ButtonId == R.id.buttonmodedaily);
        mWeekly .setEnabled(a_ButtonId == R.id.buttonmodeweekly);
        mMonthly .setEnabled(a_ButtonId == R.id.buttonmodemonthly);
        
        // Keeps a single selection by hand: every button but the chosen one is unchecked, and each
        // of those fires an unchecked event that onCheckedChanged ignores.
        if(mButtonManual.getId() != a_ButtonId)
        {
            mButtonManual.setChecked(false);
        }
        
        if(mButtonDaily.getId() != a_ButtonId)
        {
            mButtonDaily.setChecked(false);
        }
        
        if(mButtonWeekly.getId() != a_ButtonId)
        {
            mButtonWeekly.setChecked(false);
        }
        
        if(mButtonMonthly.getId() != a_ButtonId)
        {
            mButtonMonthly.setChecked(false);
        }
        
        if(mButtonAtChanges.getId() != a_ButtonId)
        {
            mButtonAtChanges.setChecked(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean onTouch(View a_View, MotionEvent a_Event)
    {
        // Only ACTION_DOWN on the three icons that open their own screen is handled. Returning
        // true consumes the gesture, so the click listener does not also fire. Every other view
        // and action returns false and keeps normal handling.
        if (a_Event.getAction() == MotionEvent.ACTION_DOWN)
        {
            switch (a_View.getId())
            {
            case R.id.reminder:
            case R.id.weekly:
            case R.id.monthly:
                onClick(a_View);
                return true;
            default:
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View a_View)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onClick");
        }

        switch (a_View.getId())
        {
        case R.id.reminder:
            // The guard stops a second launch while a sub-screen is open. The flag is cleared
            // again in onActivityResult.
            if (!msubActivityStarted)
            {
                startActivityForResult(new Intent(this, SettingsReminderActivity.class), REQUEST_CODE_REMINDER);
                msubActivityStarted = true;
            }
            break;
        case R.id.daily:
            if (!msubActivityStarted)
            {
                // selectDbs sets the guard flag itself, and only when it actually opens a screen.
                selectDbs();
            }
            break;
        case R.id.weekly:
            if (!msubActivityStarted)
            {
                startActivityForResult(new Intent(this, SettingsAutoSyncDayOfWeekActivity.class), REQUEST_CODE_DAY_OF_WEEK); 
                msubActivityStarted = true;
            }
            break;
        case R.id.monthly:
            if (!msubActivityStarted)
            {
                startActivityForResult(new Intent(this, SettingsAutoSyncDayOfMonthActivity.class), REQUEST_CODE_DAY_OF_MONTH); 
                msubActivityStarted = true;
            }
            break;
        default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onActivityResult");
        }
        // Each branch clears the guard. Except for the account check, an OK result chains on to
        // database selection, so setting a day or a reminder is followed by picking databases.
        if (a_RequestCode == REQUEST_CODE_REMINDER)
        {
            mReminder.requestFocus();
            msubActivityStarted = false;
            if (a_ResultCode == RESULT_OK)
            {
                // Database selection follows only when the reminder stayed on; the pref defaults
                // to true, as in SettingsReminderActivity.
                if(PreferencesManager.getBoolean(this, "Settings", "reminder", true))
                {
                    selectDbs();
                }
            }
        }
        else if (a_RequestCode == REQUEST_CODE_DAY_OF_WEEK)
        {
            mWeekly.requestFocus();
            // The subtext is refreshed whatever the result code, so it always shows the stored
            // day.
            updateWeeklySubText();
            msubActivityStarted = false;
            if (a_ResultCode == RESULT_OK)
            {
                selectDbs();
            }
        }
        else if (a_RequestCode == REQUEST_CODE_DAY_OF_MONTH)
        {
            mMonthly.requestFocus();
            updateMonthlySubText();
            msubActivityStarted = false;
            if (a_ResultCode == RESULT_OK)
            {
                selectDbs();
            }
        }
        else if (a_RequestCode == REQUEST_CODE_CHECK_ACCOUNT)
        {
            // The account check was opened by onClickSave. On success the mode is stored;
            // otherwise the screen closes without storing it but still returns RESULT_OK to its
            // caller.
            if (a_ResultCode == RESULT_OK)
            {
                setModeAndExit();
            }
            else
            {
                setResult(RESULT_OK);
                finish();
            }
        }
        else if (a_RequestCode == REQUEST_CODE_SELECT_DBS)
        {
            // Database selection only returns here; its result code is not read.
            msubActivityStarted = false;
        }
    }

    private void updateSubTexts()
    {
        updateWeeklySubText();
        updateMonthlySubText();
    }

    private void updateWeeklySubText()
    {
        // Without a stored day, today's day of the week is shown.
        int dayOfWeek = PreferencesManager.getInt(this, "Settings", "autonewsyncdayofweek", DateTools.getCurrentDayOfWeek());

        String textFormat = getString(R.string.settings_weekly_format);
        String dayName = null;

        // 1 is Sunday, 7 is Saturday
        switch(dayOfWeek)
        {
        case 1:
            dayName = getString(R.string.settings_sunday);
            break;
        case 2:
            dayName = getString(R.string.settings_monday);
            break;
        case 3:
            dayName = getString(R.string.settings_tuesday);
            break;
        case 4:
            dayName = getString(R.string.settings_wednesday);
            break;
        case 5:
            dayName = getString(R.string.settings_thursday);
            break;
        case 6:
            dayName = getString(R.string.settings_friday);
            break;
        case 7:
            dayName = getString(R.string.settings_saturday);
            break;
        default:
        }

        // A stored value outside 1..7 leaves dayName null, and the subtext is cleared rather than
        // formatted.
        if(dayName != null)
        {
            mTextWeekly.setText(String.format(textFormat, dayName));
        }
        else
        {
            mTextWeekly.setText("");
        }
    }

    private void updateMonthlySubText()
    {
        // Without a stored day, today's day of the month is shown. The number and an ordinal
        // suffix are the format's two arguments.
        int dayOfMonth = PreferencesManager.getInt(this, "Settings", "autonewsyncdayofmonth", DateTools.getCurrentDayOfMonth());
        String dayNumber = Integer.toString(dayOfMonth);

        String textFormat = getString(R.string.settings_monthly_format);
        String suffix;

        // The teens are covered by the else branch: 11, 12 and 13 get th, and 21, 22 and 23 get
        // st, nd and rd.
        if (dayOfMonth == 1 || dayOfMonth == 21 || dayOfMonth == 31)
        {
            suffix = getString(R.string.settings_mode_monthly_st);
        }
        else if (dayOfMonth == 2 || dayOfMonth == 22)
        {
            suffix = getString(R.string.settings_mode_monthly_nd);
        }
        else if (dayOfMonth == 3 || dayOfMonth == 23)
        {
            suffix = getString(R.string.settings_mode_monthly_rd);
        }
        else
        {
            suffix = getString(R.string.settings_mode_monthly_th);
        }

        mTextMonthly.setText(String.format(textFormat, dayNumber, suffix));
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
        // Takes the first checked button in the order manual, daily, weekly, monthly, at changes,
        // or -1 if none is checked.
        mBackupMode = getCheckedMode();
        // Every mode but manual, including -1, first goes through the account check, whose result
        // lands in the REQUEST_CODE_CHECK_ACCOUNT branch. Manual is stored at once.
        if(mBackupMode != 1)
        {
            startActivityForResult(new Intent(this,SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
        }
        else
        {
            setModeAndExit();
        }
    }


    /**
     * Opens the database selection for auto sync when several databases can be chosen.
     */
    public void selectDbs()
    {
       int [] dbIds = this.getResources().getIntArray(R.array.databasesForAutoSync);
       int [] dbSelected = this.getResources().getIntArray(R.array.databasesSelectedForAutoSync);
       
       // Does nothing unless selection is on and there are at least two databases, so callers go
       // on without this step. The screen gets the full id list, the preselected ids, sync as the
       // main type and sync type 2.
       if(AppConfig.SELECT_DBS_FOR_AUTO_SYNC && dbIds != null && dbIds.length > 1)
       {
           Intent intent = new Intent(this, DbSelectionActivity.class);
           intent.putExtra("databasesIds", dbIds);
           intent.putExtra("syncMainType", "sync");
           intent.putExtra("databasesSelected", dbSelected);
           intent.putExtra("syncType", 2);
           startActivityForResult(intent, REQUEST_CODE_SELECT_DBS);
           msubActivityStarted = true;
       }
    }
    
    /**
     * @return the mode of the checked radio button, or -1 if none is checked
     */
    protected int getCheckedMode()
    {
        // The first checked button in this order decides the result, so if two were somehow
        // checked, the earlier one wins.
        return   mButtonManual.isChecked()?
                    1:
                        mButtonDaily.isChecked()?
                            2:
                                mButtonWeekly.isChecked()?
                                    3:
                                        mButtonMonthly.isChecked()? 
                                            4:
                                                mButtonAtChanges.isChecked() ?
                                                        5:
                                                        -1;
    }

private void setModeAndExit()
{
    if (AppConfig.DEBUG)
    {
        Log.d("CLONEPHONE", TAG + "setModeAndExit");
    }
    // Stores the mode and clears the popupAfterNChanges flag before the schedule is reset, so the
    // reset sees the new settings.
    PreferencesManager.setInt(this, "Settings", "backupmode", mBackupMode);
    PreferencesManager.setBoolean(this, "Settings", "popupAfterNChanges", false);
    SyncScheduleManager.resetSchedule(this, false);
    // The contact, calendar and media observers are registered only for mode 5. Any other mode
    // unregisters them, so leaving at changes stops them.
    if(mBackupMode == 5)
    {
        SyncContactObserver.setSyncAtChange(this);
        SyncCalendarObserver.setSyncAtChange(this);
        SyncMediaObserver.setSyncAtChange(this);
    }
    else
    {
        
        SyncContactObserver.unsetSyncAtChange(this);
        SyncCalendarObserver.unsetSyncAtChange(this);
        SyncMediaObserver.unsetSyncAtChange(this);        
    }
    // Closes the screen and reports OK to the caller.
    setResult(RESULT_OK);
    finish();
}

    /**
     * @param a_Context context used to read the strings
     * @return the label of the "at changes" mode, or null if that mode is not available
     */
    public static String getAtChangesString(Context a_Context)
    {
        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "getAtChangesString");
        }
             
        String result = null;
        
        // With N above 1 the label is prefix, N, suffix; for N = 10 the number 10 sits between the
        // two strings. N = 1 uses the any-change text, and 0 or less gives null, which hides the
        // row.
        if(AppConfig.AFTER_N_CHANGES > 1)
        {
            result =  a_Context.getString(R.string.settings_mode_at_every_n_changes_prefix) +
                    AppConfig.AFTER_N_CHANGES + 
                    a_Context.getString(R.string.settings_mode_at_every_n_changes_suffix);
        }
        else if(AppConfig.AFTER_N_CHANGES == 1)
        {
            result =  a_Context.getString(R.string.settings_mode_at_any_change);
        }
        
        return result;
    }
   
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stores every checked state and the mode, which onCreate restores before attaching
        // listeners. The enabled state of each icon is rebuilt from these flags rather than saved.
        outState.putBoolean(DAILY_IS_CHECKED, mButtonDaily.isChecked());
        outState.putBoolean(AT_CHANGES_IS_CHECKED, mButtonAtChanges.isChecked());
        outState.putBoolean(MANUAL_IS_CHECKED, mButtonManual.isChecked());
        outState.putBoolean(MONTHLY_IS_CHECKED, mButtonMonthly.isChecked());
        outState.putBoolean(WEEKLY_IS_CHECKED, mButtonWeekly.isChecked());
        outState.putInt(BACKUP_MODE , mBackupMode);
        super.onSaveInstanceState(outState);
    }
}

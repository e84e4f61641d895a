/*
 * Runs a repeating alarm, daily by default, that wakes the device and hands a scheduled action to
 * subclasses, then follows that action's outcome through broadcasts. open() builds two intent
 * filters, registers the single receiver with the narrow one, and creates the partial wake lock
 * and the alarm's PendingIntent; close() cancels the alarm and unregisters. When the alarm
 * broadcast arrives, manageAction holds the wake lock and re-registers the receiver with the full
 * filter so it hears started, cannot-start and terminated broadcasts. Those broadcasts release the
 * lock, and the last two switch back to the narrow filter. open() has to run before any broadcast
 * handling or scheduling, because it sets the alarm manager, PendingIntent and wake lock.
 */
package com.dalvato.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Manage a scheduled action
 */
public abstract class BScheduleManager extends BAbstractServiceComponent {

    private static final String TAG = "BScheduleManager - ";

    public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";

    protected static final int REQUEST_CODE_INTENT = 1;
    /**
     * A count of days added to the calendar, not a millisecond interval; it is also the default
     * for PARAM_FIRST_DELAY when the extra is missing.
     */
    private static final int ONE_DAY = 1;
    /**
     * Extras read by the receiver from set-schedule and on/off broadcasts.
     */
    public static final String PARAM_ON_OFF = "onoff";
    public static final String PARAM_FIRST_TIME = "firstTime";
    public static final String PARAM_FIRST_DELAY = "firstDelay";

    /**
     * Hour of day (0-23) used with Calendar.HOUR_OF_DAY; onCreate sets it and the minute to 0, so
     * the alarm time is 00:00 unless a subclass changes them.
     */
    protected int mReminderHour;

    protected int mReminderMinute;

    protected Context mContext;

    protected AlarmManager mAlarmManager;
    /**
     * The same PendingIntent object is used to set and to cancel the alarm, so cancel removes the
     * alarm that setRepeating registered.
     */
    protected PendingIntent mIntent;
    protected long mReminderTime;
    protected long mReminderPeriod;
    /**
     * Created with reference counting off, so one release ends the hold however many times acquire
     * ran.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * Narrow filter used while idle; the full filter adds the started, cannot-start and terminated
     * actions and is used only while an action runs.
     */
    protected IntentFilter mIntentFilter;
    protected IntentFilter mIntentFilterFull;

    /**
     * Created in open(), so getShareObject returns null before the component starts.
     */
    private ScheduleShareObject mScheduleShareObject;
    // Started/Stopped
    private boolean mbStarted = false;
    // Receiver Registered
    private boolean mbRegisteredReceiver = false;

    /**
     * Only the context is kept; the config parameters and share-object map are ignored here.
     */
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
        mContext = (Context) serviceManager.getContext();
        mReminderHour = 0;
        mReminderMinute = 0;
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {

    }

    /**
     * The start parameter is ignored; open() does all the setup.
     */
    @Override
    public void onStart(Object a_Params) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"onStart");
        open();
    }

    @Override
    public boolean isStarted() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"isStarted mbStarted " + mbStarted);
        return mbStarted;
    }

    @Override
    public void onDestroy() {
        close();
    }

    @Override
    public ShareObject getShareObject() {
        return mScheduleShareObject;
    }

    /**
     * Returns null rather than an empty list, since this component declares no database
     * components.
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    /**
     * Actions are compared case-insensitively in a fixed order, and unmatched actions are ignored.
     * Changing filters means unregistering this one instance and registering it again, because a
     * registered receiver's filter cannot be changed in place.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            if (AppConfig.DEBUG)
                Log.v("CLONEPHONE_SRV", TAG+"onReceive = " + a_Intent.getAction());
                
            if (a_Intent.getAction().equalsIgnoreCase(getActionResetSettings())) {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG+"==========> ACTION_RESET_SETTINGS <==========");
                // Reset settings
                resetSettings();
            // APPLICATION IS ALARMED FROM THE OS
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionReminderAlarm())) {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE_SRV", TAG+"==========> ALARM <==========");
                    manageAction(a_Context, a_Intent);
                    // STOPPED
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionTerminated())) {
                    // The action has finished, so the receiver goes back to the narrow filter and
                    // stops hearing outcome broadcasts until the next alarm.
                    mContext.unregisterReceiver(this);
                    registerOwnReceiver(mIntentFilter);

                    // Ends the wake period that manageAction began before launching the action.
                    if (mWakeLock.isHeld()) {
                        if (AppConfig.DEBUG)
                            Log.v("CLONEPHONE_SRV", TAG+"onReceive Release WakeLock " + mWakeLock.toString());
                        mWakeLock.release();
                    }

                    manageActionTerminated(a_Intent);
            // CANCELED
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionCannotStart())) {
                    mContext.unregisterReceiver(this);
                    registerOwnReceiver(mIntentFilter);

                    if (mWakeLock.isHeld()) {
                        if (AppConfig.DEBUG)
                            Log.v("CLONEPHONE_SRV", TAG+"onReceive Release WakeLock " + mWakeLock.toString());
                        mWakeLock.release();
                    }

                    manageActionCannotStart(a_Intent);
            // STARTED
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionStarted())) {

                    // Only the lock is released here; the full filter stays, so the later
                    // terminated or cannot-start broadcast is still received.
                    if (mWakeLock.isHeld()) {
                        if (AppConfig.DEBUG)
                            Log.v("CLONEPHONE_SRV", TAG+"onReceive Release WakeLock " + mWakeLock.toString());
                        mWakeLock.release();
                    }

                    manageActionStarted(a_Intent);
            // SET SCHEDULE
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionSetSchedule())) {
                    // Resets by cancelling the current alarm first, and uses a one-day first delay
                    // when the extra is absent.
                    scheduleNextAction(true, a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false), a_Intent.getIntExtra(PARAM_FIRST_DELAY, ONE_DAY));
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionSetOnOffSchedule())) {
                    boolean bOnOff = a_Intent.getBooleanExtra(PARAM_ON_OFF, false);
                    if (AppConfig.DEBUG)
                        Log.v("CLONEPHONE_SRV", TAG+"onReceive bOnOff " + bOnOff);
                    // Turning off only cancels the alarm; the receiver stays registered so a later
                    // "on" broadcast can reschedule.
                    if (!bOnOff) {
                        mAlarmManager.cancel(mIntent);
                    } else {
                        scheduleNextAction(true, a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false), a_Intent.getIntExtra(PARAM_FIRST_DELAY, ONE_DAY));
                    }
            }
        }
    };

    public abstract void manageActionStarted(Intent a_Intent);
    public abstract void manageActionCannotStart(Intent a_Intent);
    public abstract void manageActionTerminated(Intent a_Intent);

    /**
     * May return an empty string, in which case open() leaves it out of both filters; every other
     * action string is added unconditionally.
     */
    public abstract String getActionResetSettings();
    public abstract String getActionReminderAlarm();
    public abstract String getActionStarted();
    public abstract String getActionCannotStart();
    public abstract String getActionTerminated();
    public abstract String getActionSetSchedule();
    public abstract String getActionSetOnOffSchedule();
    protected abstract void resetSettings();
    protected abstract void launchAction(Context a_Context);

    /**
     * Can launch depending on android states
     * @param a_Context
     * @return always true by default
     */
    public boolean canLaunchAction(Context a_Context) {
        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"canLaunchAction NOT implempented");
        return true;
    }

    /**
     * Acquire the wake lock, listen to all actions and launch the action
     * @param a_Context
     * @param a_Intent
     */
    protected void manageAction(Context a_Context, Intent a_Intent) {
        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"manageAction ");
        mWakeLock.acquire();

        mContext.unregisterReceiver(mBroadcastReceiver);
        registerOwnReceiver(mIntentFilterFull);

        launchAction(a_Context);
    }

    /**
     * Convenience overload that sets the first alarm one day ahead.
     */
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
        scheduleNextAction(a_Reset, a_FirstTime, ONE_DAY);
    }

    /**
     * Schedule a repeating alarm at the reminder hour and minute,
     * firstDelayFromToday days from now
     */
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime, int firstDelayFromToday) {
        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());

        if (a_Reset) {
            mAlarmManager.cancel(mIntent);
        }

        // Adding to DAY_OF_YEAR rolls over month and year boundaries.
        calReminder.add(Calendar.DAY_OF_YEAR, firstDelayFromToday);

        {
            calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
            calReminder.set(Calendar.MINUTE, mReminderMinute);
            mReminderTime = calReminder.getTimeInMillis();
            // The period comes from getRepeatInterval, which is INTERVAL_DAY unless a subclass
            // overrides it.
            mReminderPeriod = getRepeatInterval();
        }
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);
    }

    /**
     * Builds today's reminder time but returns getScheduleDelay's value, a day count (1 by
     * default), not a millisecond time. The calendar is passed along so overrides can compute the
     * count from it.
     */
    protected long getNextAlarmTime() {
        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"getNextAlarmTime mReminderHour " + mReminderHour + " mReminderMinute " + mReminderMinute);

        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());
        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"Current Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + " Month " + (calReminder.get(Calendar.MONTH)+1) + " Year " +  calReminder.get(Calendar.YEAR) + " Hour of Day " + calReminder.get(Calendar.HOUR_OF_DAY) + " M " + calReminder.get(Calendar.MINUTE));
        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
        calReminder.set(Calendar.MINUTE, mReminderMinute);

        return getScheduleDelay(calReminder);
    }

    /**
     * Could be overriden
     *
     * @param a_Calendar
     * @return
     */
    protected int getScheduleDelay(Calendar a_Calendar) {
        // Default schedule in one day
        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"getScheduleDelay ONE_DAY");
        return ONE_DAY;
    }

    protected long getRepeatInterval() {
        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"getRepeatInterval");
        return AlarmManager.INTERVAL_DAY;
    }

    /**
     * Open
     */
    protected void open() {
        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"open");
        mbStarted = true;

        if (mbRegisteredReceiver == false) {
            mIntentFilter = new IntentFilter(getActionReminderAlarm());
            if (!TextUtils.isEmpty(getActionResetSettings())) {
                mIntentFilter.addAction(getActionResetSettings());
            }
            mIntentFilter.addAction(getActionSetSchedule());
            mIntentFilter.addAction(getActionSetOnOffSchedule());

            mIntentFilterFull = new IntentFilter(getActionTerminated());
            mIntentFilterFull.addAction(getActionReminderAlarm());
            if (!TextUtils.isEmpty(getActionResetSettings())) {
                mIntentFilterFull.addAction(getActionResetSettings());
            }
            mIntentFilterFull.addAction(getActionSetSchedule());
            mIntentFilterFull.addAction(getActionCannotStart());
            mIntentFilterFull.addAction(getActionStarted());
            mIntentFilterFull.addAction(getActionSetOnOffSchedule());

            registerOwnReceiver(mIntentFilter);
            mbRegisteredReceiver = true;
        }
        mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
        mWakeLock.setReferenceCounted(false);

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Broadcast fired by the alarm
        Intent i = new Intent(getActionReminderAlarm());
        // Flags of 0 with a fixed request code and action mean that later getBroadcast calls
        // resolve to the same pending broadcast, so cancel also matches alarms set through earlier
        // objects.
        mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, i, 0);

        mScheduleShareObject = new ScheduleShareObject(SCHEDULE_SHARE_OBJECT, this);
    }

    /**
     * Close
     */
    protected void close() {
        // The cancel is guarded because mAlarmManager is null if open() never ran. The receiver is
        // always registered under one filter or the other, so a single unregister covers both
        // states.
        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"close");
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mIntent);
        }

        if (mbRegisteredReceiver) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mbRegisteredReceiver = false;
        }
        mbStarted = false;
    }

    /**
     * On API 33 and above the receiver is not exported; on earlier versions, senders must hold the
     * app's internal broadcast permission.
     */
    private void registerOwnReceiver(IntentFilter a_Filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, a_Filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, a_Filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        }
    }

    /**
     * Exposes launchAction to other components through the share object. runAction skips the wake
     * lock and filter swap that manageAction performs.
     */
    public class ScheduleShareObject extends ShareObject {

        public ScheduleShareObject(String name, Object object) {
            super(name, object);
        }

        public void runAction(Context a_Context) {
            launchAction(a_Context);
        }

    }
}

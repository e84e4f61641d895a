package com.dalvato.app.service.custom;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.clonephone.SplashScreen;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import uk.co.ee.clonephone.R;

public class BackupSmsOrangeObserver extends BAbstractServiceComponent {
    private static final String TAG				= "BackupSmsOrangeObserver - ";

    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String ACTION2 = "android.intent.action.DATA_SMS_RECEIVED";
    /** Service Id version number **/
    protected static final int	SERVICE_VERSION	= 5000;

    /** context application **/
    private Context				mContext		= null;

    /** is the broadcast receiver registered **/
    private boolean				mRegistered		= false;

    /** Filters **/
    private IntentFilter mSmsFilter;
    private IntentFilter mAlarmFilter;

    private NotificationManager mNotificationManager;
    private boolean mIncentiveOncePerDay;
    private long	mIncentiveDelay;

    private PendingIntent	mIntent;
    private AlarmManager	mAlarmManager;
    public static final String ACTION_STIMULATION_ALARM	=	"com.dalvato.app.service.stimulationalarm";

    private static final int	REQUEST_CODE_INTENT				= 1;

    /**
     * Schedules the incentive alarm on incoming SMS and shows the notification when the alarm fires.
     */
    private BroadcastReceiver mBroadcastReceiver	= new BroadcastReceiver(){

        @Override
        public void onReceive(Context a_Context, Intent a_Intent){
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG
                        + "a_Intent.getAction() = "
                        + a_Intent.getAction());
            }
            if(a_Intent.getAction().equalsIgnoreCase(ACTION_STIMULATION_ALARM)){
                if (PreferencesManager.getBoolean(mContext, "Settings", "neverlaunched", true))
                {
                    registerSmsObserver();
                    showNotification();
                }
                else
                {
                    // App already launched: stop listening.
                    unregisterObserver();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION)
                       || a_Intent.getAction().equalsIgnoreCase(ACTION2)) {
                if (PreferencesManager.getBoolean(mContext, "Settings", "neverlaunched", true))
                {
                    mAlarmManager = (AlarmManager)a_Context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(ACTION_STIMULATION_ALARM);
                    mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, intent, PendingIntent.FLAG_ONE_SHOT);

                    long nextAlarmTime = -1;

                    if (mIncentiveOncePerDay) {
                        long lastAlarmTime = PreferencesManager.getLong(mContext, "Settings", "lastalarmtime", -1);
                        long now = System.currentTimeMillis();

                        if (lastAlarmTime == -1 || now - lastAlarmTime >= (1000 * 60 * 60 * 24))
                        {
                            nextAlarmTime = System.currentTimeMillis() + mIncentiveDelay;
                        }
                        else
                        {
                            // Last notification sent less than 24 hours ago.
                            // Check whether it's the same day.
                            Calendar savedTime = Calendar.getInstance();
                            savedTime.setTimeInMillis(lastAlarmTime);
                            Calendar current = Calendar.getInstance();
                            current.setTimeInMillis(System.currentTimeMillis());
                            if (savedTime.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR))
                            {
                                // Same day: send the alarm tomorrow.
                                current.add(Calendar.DAY_OF_YEAR, 1);
                                nextAlarmTime = current.getTimeInMillis();
                            }
                            else
                            {
                                nextAlarmTime = System.currentTimeMillis() + mIncentiveDelay;
                            }
                        }
                    } else {
                        nextAlarmTime = System.currentTimeMillis() + mIncentiveDelay;

                    }

                    if (nextAlarmTime != -1)
                    {
                        if (AppConfig.DEBUG)
                        {
                            Calendar triggerCal = Calendar.getInstance();
                            triggerCal.setTimeInMillis(nextAlarmTime);
                            Log.v("CLONEPHONE_SRV", TAG
                                                         + "Scheduled Alarm"
                                                         + " Day of Month " + triggerCal.get(Calendar.DAY_OF_MONTH)
                                                         + " Day of Week " + (triggerCal.get(Calendar.DAY_OF_WEEK) - 1) // Note Calendar.DayOfWeek starts at 1
                                                         + " Month " + (triggerCal.get(Calendar.MONTH) + 1) // Calendar.Month starts at 0
                                                         + " Year " + triggerCal.get(Calendar.YEAR)
                                                         + " HoD " + triggerCal.get(Calendar.HOUR_OF_DAY)
                                                         + " M " + triggerCal.get(Calendar.MINUTE)
                                    );
                        }
                        PreferencesManager.setLong(mContext, "Settings", "lastalarmtime", nextAlarmTime);
                        registerAlarmObserver();
                        mAlarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, mIntent);
                    }
                    else
                    {
                        if (AppConfig.DEBUG)
                            Log.v("CLONEPHONE_SRV",
                                TAG + " Alarm not scheduled ");
                    }
                }
            }
        }
    };

    @Override
    public int getServiceVersion(){
        return SERVICE_VERSION;
    }

    /**
     * @{inheritedDoc
     */
    @Override
    public void onCreate(IServiceManager serviceManager,
                         ServiceParserConfig.TServiceParameters parameters,
                         Map arg2) {

        mContext = (Context) serviceManager.getContext();
        mIncentiveOncePerDay = Boolean.parseBoolean(parameters.get("IncentiveOncePerDay"));

        String incentiveDelay = parameters.get("IncentiveDelay");
        if (incentiveDelay != null) {
            // Delay is configured in minutes
            mIncentiveDelay = 1000 * 60 * Integer.parseInt(incentiveDelay);
        } else {
            mIncentiveDelay = 1000 * 60 * 60;
        }

        if (PreferencesManager.getBoolean(mContext, "Settings", "neverlaunched", true))
        {
            mSmsFilter  = new IntentFilter(ACTION);
            mSmsFilter.addAction(ACTION2);

            mAlarmFilter = new IntentFilter(ACTION_STIMULATION_ALARM);
            mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            long lastAlarmTime = PreferencesManager.getLong(mContext, "Settings", "lastalarmtime", -1);

            if (lastAlarmTime != -1 && lastAlarmTime > System.currentTimeMillis())
            {
                Intent intent = new Intent(ACTION_STIMULATION_ALARM);
                mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, intent, PendingIntent.FLAG_ONE_SHOT);
                if (AppConfig.DEBUG) {
                    Calendar triggerCal = Calendar.getInstance();
                    triggerCal.setTimeInMillis(lastAlarmTime);
                    Log.v("CLONEPHONE_SRV", TAG
                                                 + " Set again previous alarm Scheduled Alarm"
                                                 + " Day of Month " + triggerCal.get(Calendar.DAY_OF_MONTH)
                                                 + " Day of Week " + (triggerCal.get(Calendar.DAY_OF_WEEK) - 1) // Note Calendar.DayOfWeek starts at 1
                                                 + " Month " + (triggerCal.get(Calendar.MONTH) + 1) // Calendar.Month starts at 0
                                                 + " Year " + triggerCal.get(Calendar.YEAR)
                                                 + " HoD " + triggerCal.get(Calendar.HOUR_OF_DAY)
                                                 + " M " + triggerCal.get(Calendar.MINUTE)
                            );
                }
                mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, lastAlarmTime, mIntent);
                registerAlarmObserver();
            }
            else
            {
                registerSmsObserver();
            }
        }
    }

    /**
     * @{inheritedDoc
     */
    @Override
    public IBinder onBind(Object paramObject){
        return null;
    }

    /**
     * @{inheritedDoc
     */
    @Override
    public void onDestroy(){
        close();
    }

    @Override
    public void onStart(Object paramObject){
        // nop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStarted(){
        return true;
    }

    /**
     * @{inheritedDoc
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents(){
        return null;
    }

    /**
     * @{inheritedDoc
     */
    @Override
    public void onUpgrade(int arg0,
                          int arg1){
        // nop
    }

    /**
     * @{inheritedDoc
     */
    @Override
    public ShareObject getShareObject(){
        return null;
    }

    /**
     * Register for SMS listening
     */
    private void registerSmsObserver(){
        // Unregister if needed
        unregisterObserver();

        // Register
        mContext.registerReceiver(mBroadcastReceiver, mSmsFilter);
        mRegistered = true;
    }

    /**
     * Register for alarm
     */
    private void registerAlarmObserver(){
        // Unregister if needed
        unregisterObserver();

        // Register
        mContext.registerReceiver(mBroadcastReceiver, mAlarmFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        mRegistered = true;
    }

    /**
     * Unregister
     */
    private void unregisterObserver(){
        if(mRegistered){
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * Unregisters the receiver and cancels any pending alarm.
     */
    public void close(){
        unregisterObserver();
        if(mAlarmManager != null) {
            mAlarmManager.cancel(mIntent);
        }
    }

    public void showNotification(){

        Notification notification = new Notification(R.drawable.status_notification,
                mContext.getText(R.string.app_name), System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(mContext , SplashScreen.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                intent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name),
                mContext.getText(R.string.notification_discover), contentIntent);

        // Send the notification.
        // The string resource id is used to uniquely identify it.
        mNotificationManager.notify(R.string.notification_discover, notification);

    }
}

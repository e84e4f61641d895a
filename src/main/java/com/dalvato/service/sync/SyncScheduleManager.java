/*
 * Schedules automatic syncs with a repeating AlarmManager alarm and decides, when the alarm fires,
 * whether to start a sync or only show a notification. onCreate loads defaults from the service
 * config, migrates the chosen day preferences and fixes a per-device hour and minute. onStart adds
 * the actions to the full filter and arms the alarm through scheduleNextAction. scheduleNextAction
 * gets the trigger time from getNextAlarmTime, which calls getScheduleDelay, and gets the period
 * from getRepeatInterval. State is shared through the "Settings" preferences and through static
 * defaults that onCreate overwrites, and the static helpers let other code send this manager's
 * actions as broadcasts.
 */
package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * Extends the base schedule manager, which owns mContext, mAlarmManager, mIntent, mWakeLock, the
 * receiver and filters, and the reminder fields used below.
 */
public class SyncScheduleManager extends BScheduleManager {

	private final static String TAG = "SyncScheduleManager - ";
	// Broadcast receiver Action Events
	public static final String ACTION_RESET_SETTINGS 			  = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.resetsettings";
	/**
	 * onStart adds the set-schedule, on/off, reminder-alarm and reset actions to the full filter.
	 * None of the show/hide notification actions is added to it; the code here only sends some of
	 * them.
	 */
	public static final String ACTION_SET_SCHEDULE 			      = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.setschedule";
	public static final String ACTION_SET_ONOFF_SCHEDULE 		  = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.setonoffschedule";
	public static final String ACTION_REMINDER_ALARM 			  = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.reminderalarm";
	public static final String ACTION_SHOW_NOTIFICATION      	  = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.shownotification";
	public static final String ACTION_HIDE_NOTIFICATION      	  = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.hidenotification";
	public static final String ACTION_SHOW_AUTHNEEDED_NOTIFICATION = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.showauthneedednotification";
	public static final String ACTION_HIDE_AUTHNEEDED_NOTIFICATION = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.hideauthneedednotification";
	public static final String ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.showcannotsyncschedulenotification";
	public static final String ACTION_HIDE_CANNOTSYNCSCHEDULE_NOTIFICATION = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.hidecannotsyncschedulenotification";


	// Backup modes
	public final static int SCHEDULE_MODE_AT_CHANGES_OFF     = 1;
	/**
	 * Values stored under the "backupmode" preference. Mode 5 relies on mScheduleModeAtChanges to
	 * choose a periodic fallback (2 to 4) or no alarm at all (1).
	 */
	public final static int SCHEDULE_MODE_AT_CHANGES_DAILY   = 2;
	public final static int SCHEDULE_MODE_AT_CHANGES_WEEKLY  = 3;
	public final static int SCHEDULE_MODE_AT_CHANGES_MONTHLY = 4;
	public final static int SCHEDULE_MODE_AT_ANY_CHANGES     = 5;
	/**
	 * Set from the "ScheduleAtAnyChanges" config entry and read only while backupmode is 5.
	 */
	public int              mScheduleModeAtChanges = SCHEDULE_MODE_AT_CHANGES_OFF;

	/**
	 * Day counts stay in days, because getNextAlarmTime adds the result to DAY_OF_YEAR.
	 */
	private static final int ONE_DAY = 1;	   	

	/**
	 * Cached copy of the "backupmode" preference. manageAction and scheduleNextAction reread it
	 * before use, and getScheduleDelay and getRepeatInterval read this field, so they reflect the
	 * last refresh.
	 */
	private int             mScheduleMode;
	/**
	 * Both are taken from the share-object map in onCreate. mSyncManager supplies modification
	 * counts and the launch check.
	 */
	private SyncManager.SyncShareObject mSyncManager;
	private PhoneStateManager.PhoneStateShareObject mPhoneStateManager;
	
	/**
	 * When true, canLaunchAction also requires at least one auto-sync database with a modification
	 * count above zero.
	 */
	private boolean         mbCheckForModificationBeforeAction = false;


	/** Number of days in a week */
	private static final int DAYS_IN_WEEK  = 7;
	
	/** Number of days in a month*/
	private static final int DAYS_IN_MONTH = 30;

	/**
	 * Indexed by the zero-based Calendar month. getLastDayOfMonth works out February itself, so
	 * the February entry is not read there.
	 */
	public static final int[] NUMBER_OF_DAYS = {
		31, // JAN
		28, // FEV
		31, // MARCH
		30, // APRIL
		31, // MAY
		30, // JUNE
		31, // JULY
		31, // AOUT
		30, // SEPTEMBER
		31, // OCTOBER
		30, // NOVEMBER
		31  // DECEMBER
	};

	/**
	 * The defaults are static and non-final because onCreate overwrites them from config. They are
	 * shared by every instance and by the static getSyncMode. A day value of 0 means "use today"
	 * in resetSettings and in the upgrade path.
	 */
	private static int DEFAULT_AUTOSYNC_MODE = 1;
	private static int DEFAULT_AUTOSYNC_DAY_OF_MONTH = 0;
	/**
	 * Compared with Calendar.DAY_OF_WEEK, where 1 is Sunday and 2 is Monday.
	 */
	private static int DEFAULT_AUTOSYNC_DAY_OF_WEEK = 2;
	
	private static boolean DEFAULT_ENABLE_SYNC_REMINDER = false;


	/**
	 * BOOT_MIN_DELAY is compared with milliseconds since boot in canLaunchAction. In
	 * scheduleNextAction it serves as a wall-clock margin, together with BOOT_NEXT_ALARM_DELAY.
	 */
	private static final int BOOT_MIN_DELAY = 60000; // 1 minute
	private static final int BOOT_NEXT_ALARM_DELAY = 300000; // 5 minutes

	@Override
	public String getActionSetSchedule() {
		return ACTION_SET_SCHEDULE;
	}

	@Override
	public String getActionReminderAlarm() {
		return ACTION_REMINDER_ALARM;
	}

	/**
	 * These strings are written inline rather than as constants. onStart adds the started and
	 * cannot-start strings to the full filter.
	 */
	@Override
	public String getActionStarted() {
		return "uk.co.ee.clonephone.service.sync.SyncManager.syncstarted";
	}

	@Override
	public String getActionTerminated() {
		return "uk.co.ee.clonephone.service.sync.SyncManager.syncterminated";
	}

	@Override
	public String getActionCannotStart() {
		return "uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart";
	}

	@Override
	public String getActionSetOnOffSchedule() {
		return ACTION_SET_ONOFF_SCHEDULE;
	}

	@Override
	public String getActionResetSettings() {
		return ACTION_RESET_SETTINGS;
	}

	/**
	 * Only return code 8232 has an effect. A missing extra reads as -1 and is ignored, like any
	 * other code.
	 */
	@Override
	public void manageActionTerminated(Intent a_Intent) {
		int iRetCode = a_Intent.getIntExtra("syncretcode", -1);
		// 8232: authentication needed
		if(iRetCode == 8232) {
			if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", TAG +  "manageActionTerminated - show auth needed notification");
			mContext.sendBroadcast(new Intent(ACTION_SHOW_AUTHNEEDED_NOTIFICATION));
		}
		
	}

	/**
	 * Every sync start clears the auth-needed notification that a previous 8232 result may have
	 * shown.
	 */
	@Override
	public void manageActionStarted(Intent a_Intent) {
		mContext.sendBroadcast(new Intent(ACTION_HIDE_AUTHNEEDED_NOTIFICATION));
	}

	@Override
	public void manageActionCannotStart(Intent a_Intent) {
	}

	/**
	 * Works by broadcast, so any Context can ask the running manager to reschedule without holding
	 * a reference to it. The flag travels in the "firstTime" extra.
	 */
	public static void resetSchedule(Context a_Context, boolean a_FirstTime) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_SCHEDULE).putExtra("firstTime", a_FirstTime));
	}
	
	public static void resetSettings(Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_RESET_SETTINGS));
	}

	/**
	 * The enabled state travels in the "onoff" extra.
	 */
	public static void setScheduleOnOff(Context a_Context, boolean a_Enabled) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_ONOFF_SCHEDULE).putExtra("onoff", a_Enabled));
	}


	/**
	 * Each numeric config entry goes through Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException and onCreate stops there. Empty or missing entries keep the current
	 * default.
	 */
	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {
		super.onCreate(serviceManager, configParams, a_ShareObjects);
		String sValue;
		//Read defaut values from configuration file

		sValue = configParams.get("DefaultAutoSyncMode");
		if(!TextUtils.isEmpty(sValue)) {
			DEFAULT_AUTOSYNC_MODE = Integer.parseInt(sValue);
		}

		sValue = configParams.get("DefaultAutoSyncDayOfMonth");
		if(!TextUtils.isEmpty(sValue)) {
			DEFAULT_AUTOSYNC_DAY_OF_MONTH = Integer.parseInt(sValue);
		}

		sValue = configParams.get("DefaultAutoSyncDayOfWeek");
		if(!TextUtils.isEmpty(sValue)) {
			DEFAULT_AUTOSYNC_DAY_OF_WEEK = Integer.parseInt(sValue);
		}

		sValue = configParams.get("EnableSyncReminder");
		if(!TextUtils.isEmpty(sValue)) {
			DEFAULT_ENABLE_SYNC_REMINDER = PlatformLib.Boolean.parseBoolean(sValue);
		}

		// If it's the first time the application is launch,
		// Initialize schedule parameters with default values from config file  
		boolean bfirstuse = PreferencesManager.getBoolean(mContext, "Settings", "firstLaunch", true);
		// This must follow the config parsing, because resetSettings writes the DEFAULT_* values.
		// It runs whenever "firstLaunch" reads true, and true is also the result when the key is
		// unset.
		if(bfirstuse) { 			
			resetSettings();			
		}

		// ScheduleAtAnyChanges is read after the first-launch reset, but resetSettings does not
		// use it.
		sValue = configParams.get("ScheduleAtAnyChanges");
		if(!TextUtils.isEmpty(sValue)) {
			mScheduleModeAtChanges = Integer.parseInt(sValue);
		}

		sValue = configParams.get("CheckForModificationBeforeAction");
		if(!TextUtils.isEmpty(sValue)) {
			mbCheckForModificationBeforeAction = PlatformLib.Boolean.parseBoolean(sValue);
		}
		
		// Get ShareObjects
		mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
		// A key missing from the map leaves the field null.
		mPhoneStateManager = (PhoneStateManager.PhoneStateShareObject) a_ShareObjects.get("PhoneStateShareObject");
		// In case of Upgrade , init events time
		//
		int day = PreferencesManager.getInt(mContext, "Settings", "autonewsyncdayofmonth", 0);		
		// A stored 0 means the new key was never written. The value is copied from the old key,
		// whose default is 1. When the config default is 0 and the old value is 1, today's date is
		// used instead. Example: no old key, default 0, today the 17th, so 17 is stored.
		if(day == 0) {	
			// Upgrade case
			day = PreferencesManager.getInt(mContext, "Settings", "autosyncdayofmonth", 1);
			if(DEFAULT_AUTOSYNC_DAY_OF_MONTH == 0 && day == 1) {
				day = DateTools.getCurrentDayOfMonth();
			}
			PreferencesManager.setInt(mContext, "Settings", "autonewsyncdayofmonth", day);				
		}
		day = PreferencesManager.getInt(mContext, "Settings", "autonewsyncdayofweek", 0);		
		// Same migration for the weekday. Here the old default is 2, and today's weekday replaces
		// it when the config default is 0.
		if(day == 0) {	
			// Upgrade case
			day = PreferencesManager.getInt(mContext, "Settings", "autosyncdayofweek", 2);
			if(DEFAULT_AUTOSYNC_DAY_OF_WEEK == 0 && day == 2) {
				day = DateTools.getCurrentDayOfWeek();
			}
			PreferencesManager.setInt(mContext, "Settings", "autonewsyncdayofweek", day);				
		}
		int iRandomMinuts;
		// -1 marks an unset time. Once both values are stored, each later onCreate reuses them, so
		// a device keeps the same time of day.
		mReminderHour = PreferencesManager.getInt(mContext, "Settings", "schedulehour", -1);
		mReminderMinute = PreferencesManager.getInt(mContext, "Settings", "scheduleminute", -1);
		if( mReminderHour == -1 || mReminderMinute == -1) {
			// Spread the auto-sync on all clients. Hour between ScheduleMinHour & ScheduleMaxHour. 
			String sMinhour  = configParams.get("ScheduleMinHour");
			String sMaxhour  = configParams.get("ScheduleMaxHour");
			if((sMinhour != null) && (sMaxhour != null)){

				int iMin = Integer.parseInt(sMinhour);
				int iMax = Integer.parseInt(sMaxhour);

				// Picks an hour in the inclusive range. Example: min 1 and max 4 give nextInt(4),
				// which is 0 to 3, so the hour is 1 to 4. Max must be at least min, or nextInt
				// throws IllegalArgumentException.
				mReminderHour = (int)(new Random().nextInt(iMax-iMin+1)+iMin); 
			}
			PreferencesManager.setInt(mContext, "Settings", "schedulehour", mReminderHour);

			// Spread the auto-sync on all clients. Minute between 0 & 58. 
			iRandomMinuts = 60;
			mReminderMinute = new Random().nextInt(iRandomMinuts - 1);
			PreferencesManager.setInt(mContext, "Settings", "scheduleminute", mReminderMinute);
		}

		// The initial mode, used until manageAction or scheduleNextAction rereads the preference.
		mScheduleMode = PreferencesManager.getInt(mContext, "Settings", "backupmode", DEFAULT_AUTOSYNC_MODE);

		if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", TAG +  "onCreate mScheduleMode " + mScheduleMode +" mReminderHour "+mReminderHour+" mReminderMinute "+ mReminderMinute);

	}   

	@Override
	public void onStart(Object a_Params) {
		// a_Params must be a Bundle (or null), or the cast throws ClassCastException.
		super.onStart((Bundle) a_Params);    
		// These actions go only into the full filter, which manageAction registers just before
		// launching a sync.
		mIntentFilterFull.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
		mIntentFilterFull.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted");
		mIntentFilterFull.addAction(ACTION_REMINDER_ALARM);
		mIntentFilterFull.addAction(ACTION_SET_SCHEDULE);
		mIntentFilterFull.addAction(ACTION_SET_ONOFF_SCHEDULE);
		mIntentFilterFull.addAction(ACTION_RESET_SETTINGS);
		// super.onStart has registered the reduced filter; the full one is swapped in when an
		// action launches.

		//Create the next schedule alarm if needed
		scheduleNextAction(false, false); 
	}

	/**
	 * No binding is offered; callers reach this manager through broadcasts.
	 */
	@Override
	public Object onBind(Object intent) {
		return null;  
	}
	
	/**
	 * Stops at the first database with a positive modification count. If the id array is empty, it
	 * returns false.
	 */
	private boolean isContentModified() {
	
		if(AppConfig.DEBUG)Log.d("CLONEPHONE_SRV", TAG +  "isContentModified mbCheckForModificationBeforeAction ");
		//Get database id for autoSynch
		int dbids[] = SyncCoreServices.getDbIdsForAutoSync(mContext);
		boolean ret = false;
		for(int i=0; i<dbids.length; i++){
			int iModificationNumber = mSyncManager.getModificationNumber(dbids[i]);
			if(iModificationNumber > 0){
				if(AppConfig.DEBUG)Log.d("CLONEPHONE_SRV", TAG +  "isContentModified modifications detected for dbid " + dbids[i]);
				ret = true;
				break;
			}
		}
		
		if(ret == false)
			if(AppConfig.DEBUG)Log.d("CLONEPHONE_SRV", TAG +  "isContentModified no modification => no notification");
		
		return ret;
	}

	/**
	 * With the check disabled, it always returns true, so only the boot delay and the sync
	 * manager's answer can block a launch.
	 */
	private boolean checkIfContentMustBeModified() {
		boolean ret;
		if(AppConfig.DEBUG)Log.d("CLONEPHONE_SRV", TAG +  "checkIfContentMustBeModified mbCheckForModificationBeforeAction "+mbCheckForModificationBeforeAction);
		if(mbCheckForModificationBeforeAction){
			ret = isContentModified();
		}
		else{
			if(AppConfig.DEBUG)Log.d("CLONEPHONE_SRV", TAG +  "isContentModified retrun true");
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Three gates are checked in order: uptime of at least one minute, the modification check,
	 * then the sync manager's code. Code 0 allows the launch. Code 8216 refuses it silently. Any
	 * other code refuses it and broadcasts the cannot-sync notification.
	 */
	@Override
	public boolean canLaunchAction(Context a_Context) {
		boolean ret = false;
		long current = SystemClock.elapsedRealtime();
		// elapsedRealtime counts from boot, so an alarm in the first minute is dropped here, and
		// the next repeat of the alarm is the next chance.
		if(current < BOOT_MIN_DELAY){
			if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", TAG +  "canLaunchAction delay since boot is too short drop action");
		}
		else if(checkIfContentMustBeModified() == false){
			if(AppConfig.DEBUG)Log.d("CLONEPHONE_SRV", TAG +  "canLaunchAction no modification => no notification");
		}
		else{
			int iRet = mSyncManager.getCanLaunchSync(mContext, true);

			if(iRet == 0){
				ret = true;
			}
			else if(iRet == 8216){
				// No notification for this return code
			}
			else {
				if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", TAG +  "onReceive Wifi activated drop the sync");
				mContext.sendBroadcast(new Intent(ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION)); 
			}
		}
		return ret;
	}

	@Override
	public void manageAction(Context a_Context, Intent a_Intent) {
		// The default 1 equals SCHEDULE_MODE_AT_CHANGES_OFF, so an unset mode never syncs.
		mScheduleMode = PreferencesManager.getInt(a_Context, "Settings", "backupmode", 1);				

		// With auto-sync off, no sync runs. Pending changes only raise a notification, and the
		// reset reschedule cancels the alarm and rearms it for the reminder delay, if the reminder
		// is enabled.
		if(mScheduleMode == SCHEDULE_MODE_AT_CHANGES_OFF) {
			if(isContentModified()) {
				a_Context.sendBroadcast(new Intent(ACTION_SHOW_NOTIFICATION))	;									
			}
			scheduleNextAction(true, false);	          		
		}
		else	{          		

			// The order matters. The wake lock is taken first, then the reduced receiver is
			// swapped for the full filter, with the internal permission, so the sync broadcasts
			// that launchAction leads to are received. unregisterReceiver requires the receiver to
			// be registered, as super.onStart does.
			if (canLaunchAction(a_Context)) {

				// For the Sync Service
				//
				if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", TAG +  "onReceive Acquire WakeLock "+mWakeLock.toString());
				mWakeLock.acquire();
				mContext.unregisterReceiver(mBroadcastReceiver);
				mContext.registerReceiver(mBroadcastReceiver, mIntentFilterFull, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
				launchAction(a_Context);
			}
		}
	}



	/**
	 * Uses the same database ids that isContentModified checks. The numeric sync parameters are
	 * passed as they stand.
	 */
	@Override
	protected void launchAction(Context context){
		if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", TAG +  "launchAction ");
		//Get database id for autoSynch
		int dbids[] = SyncCoreServices.getDbIdsForAutoSync(context);
		
		SyncIntent oIntent = SyncCoreServices.createStartSyncIntent()
		.setSyncParameter("synccmd", 1)
		.setSyncParameter("databases", dbids)
		.setSyncParameter("syncmaintype", "sync")
		.setSyncParameter("resume", false)
		.setSyncParameter("roaming", SyncCoreServices.syncWhileRoaming(context))
		.setSyncParameter("synctype", 1)
		.setSyncParameter("retrysync", false)
		.setSyncParameter("stopifnochange", false);
	
		// Synchronization launch
		SyncCoreServices.startSync(context, oIntent);
	}


	/**
	 * With reset false, a stored trigger time is reused, so a restart does not move the schedule.
	 * A stored time less than a minute away, or in the past, becomes now plus 5 minutes. Example:
	 * stored 10:00 and now 10:30 give 10:35. With reset true, or with nothing stored, the time is
	 * recomputed.
	 */
	@Override
	public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
		long oldReminderTime = PreferencesManager.getLong(mContext, "Settings", "scheduletime", -1L);

		mScheduleMode = PreferencesManager.getInt(mContext, 
				"Settings", "backupmode", SCHEDULE_MODE_AT_CHANGES_OFF);

		// No more schedule in case of synch on any changes
		
		if((mScheduleMode == SCHEDULE_MODE_AT_ANY_CHANGES) && (mScheduleModeAtChanges == SCHEDULE_MODE_AT_CHANGES_OFF)) {
			
			// Mode 5 with no fallback gets no alarm. The stored time is cleared, so a later switch
			// back to a periodic mode computes a fresh time.
			if(a_Reset) {
				mAlarmManager.cancel(mIntent);
			}
			
			if(oldReminderTime != -1L)  {
				PreferencesManager.setLong(mContext, "Settings", "scheduletime", -1L);
			}
		}
		else {
			// Only off mode cancels first, because off mode may produce no new alarm. In the other
			// modes setRepeating replaces the alarm held for the same PendingIntent.
			if(a_Reset && (mScheduleMode == SCHEDULE_MODE_AT_CHANGES_OFF)) {
				mAlarmManager.cancel(mIntent);
			}

			if(!a_Reset){
				mReminderTime = oldReminderTime;
				if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", TAG +  "scheduleNextSync previous schedule at "+mReminderTime+ " current time "+System.currentTimeMillis());

				if(mReminderTime != -1) {                     
					if(mReminderTime < System.currentTimeMillis() + BOOT_MIN_DELAY){
						if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", TAG +  "scheduleNextSync previous schedule in the past ");
						mReminderTime = System.currentTimeMillis() +  BOOT_NEXT_ALARM_DELAY;
					}   
				}               
				else{                           
					//Compute a default reminder time
					mReminderTime = getNextAlarmTime(a_FirstTime);
				}

			}
			else 
			{
				//Compute a default reminder time
				mReminderTime = getNextAlarmTime(a_FirstTime);
			}

			// The preference is written only on change. -1 is stored too, which clears the old
			// time.
			if(mReminderTime != oldReminderTime ){                
				PreferencesManager.setLong(mContext, "Settings", "scheduletime", mReminderTime);                 
			}

			// -1 means getScheduleDelay found no delay, for example off mode with the reminder
			// disabled, so no alarm is set.
			if (mReminderTime != -1) {
				mReminderPeriod = getRepeatInterval();
				if(AppConfig.DEBUG) {
					long reminderInterval = mReminderTime - System.currentTimeMillis();                
					Log.v("CLONEPHONE_SRV", TAG +  "scheduleNextSync in " + reminderInterval/1000/60 + " minutes then repeat every "
							+ mReminderPeriod/1000/60 + " minutes");
				}
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
						mReminderTime,
						mReminderPeriod,
						mIntent);

			}
		}
	}

	/**
	 * The first-delay argument is ignored.
	 */
	@Override
	public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime, int firstDelayFromToday) {
		scheduleNextAction(a_Reset, a_FirstTime);
	}


	/**
	 * Computes the next reminder time according to a number of parameters
	 * like time of day and day of month for monthly reminder
	 * 
	 * @param a_FirstTime  : true when the schedule is computed for the first time
	 * 
	 * @return The next reminder time, or -1 if no reminder is scheduled
	 */
	protected long getNextAlarmTime(boolean a_FirstTime) {

		Calendar calReminder = Calendar.getInstance();		
		calReminder.setTimeInMillis(System.currentTimeMillis());								
		if(AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG +  "Current Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + 
				" Month " + (calReminder.get(Calendar.MONTH) + 1) + " Year " + calReminder.get(Calendar.YEAR) +
				" Hour of Day " + calReminder.get(Calendar.HOUR_OF_DAY) + " M " + calReminder.get(Calendar.MINUTE));

		// Compute day on month
		// Compute the relative number of scheduled day from today. Depending on the schedule mode
		// if hour and minute are already set, so change it
		calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
		// Seconds and milliseconds keep their current values; only the hour and minute are
		// replaced.
		calReminder.set(Calendar.MINUTE, mReminderMinute);
		// The delay is added even when today's reminder time is still ahead. Example: Wednesday at
		// 14:00 with a 03:20 reminder in daily mode gives a delay of 1, so Thursday at 03:20.
		int reminderDay = getScheduleDelay(calReminder, a_FirstTime);
		// Add the resulting number of day

		if(reminderDay == -1) {
			return -1;				
		} else {		        
			// Adding to DAY_OF_YEAR rolls over month and year ends.
			calReminder.add(Calendar.DAY_OF_YEAR, reminderDay);			
			if(AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG +  "Scheduled Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + " Day of Week " + (calReminder.get(Calendar.DAY_OF_WEEK) - 1) +
					" Month " + (calReminder.get(Calendar.MONTH) + 1) + " Year " + calReminder.get(Calendar.YEAR) + 
					" HoD " + calReminder.get(Calendar.HOUR_OF_DAY) + " M " + calReminder.get(Calendar.MINUTE));

			return calReminder.getTimeInMillis();
		}
	}

	/**
	 * Computes the delay between today and the next alarm depending
	 * on the today date and the schedule mode
	 * 
	 * @param a_Calendar : The calendar object to create the alarm 
	 * 
	 * @return The number of days between today and the next alarm.
	 * If the reminder mode is daily then return 1
	 * If the reminder mode is weekly then return the remaining number of days  
	 * until the next reminder week day
	 * If the reminder mode is monthly then return the remaining number of days until the next
	 * reminder month day    
	 */
	protected int getScheduleDelay(Calendar a_Calendar, boolean a_FirstTime) {				
		// -1 is kept for unknown modes and for mode 5 without a periodic fallback, which
		// getNextAlarmTime turns into "no alarm".
		int ret = -1;

		switch (mScheduleMode) {
		case SCHEDULE_MODE_AT_CHANGES_OFF:
			// Off mode schedules only a reminder, after the "reminderdelay" preference (30 days by
			// default), and only when the reminder is enabled.
			if(isScheduleReminderEnabled()) {
				ret = PreferencesManager.getInt(mContext, "Settings", "reminderdelay", 30);
			}
			break;

		case SCHEDULE_MODE_AT_CHANGES_DAILY:
			ret = getDailyDelay(a_FirstTime);
			break;

		case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
			ret = getWeeklyDelay(a_Calendar, a_FirstTime);
			break;

		case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
			ret = getMonthlyDelay(a_Calendar, a_FirstTime);
			break;

		case SCHEDULE_MODE_AT_ANY_CHANGES :
			switch (mScheduleModeAtChanges) {
			case SCHEDULE_MODE_AT_CHANGES_DAILY:
				ret = getDailyDelay(a_FirstTime);
				break;

			case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
				ret = getWeeklyDelay(a_Calendar, a_FirstTime);
				break;

			case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
				ret = getMonthlyDelay(a_Calendar, a_FirstTime);
				break;
			}

			break;

		default:
			break;                    
		}

		return ret;        
	}

	@Override
	protected long getRepeatInterval() {

		// Follows the same mode mapping as getScheduleDelay. Off mode always repeats every 30
		// days, whatever "reminderdelay" holds.
		long ret = -1;

		switch (mScheduleMode) {
		case SCHEDULE_MODE_AT_CHANGES_OFF:
			ret = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
			break;

		case SCHEDULE_MODE_AT_CHANGES_DAILY:
			ret = AlarmManager.INTERVAL_DAY;
			break;

		case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
			ret = AlarmManager.INTERVAL_DAY * DAYS_IN_WEEK;
			break;

		case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
			ret = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
			break;

		case SCHEDULE_MODE_AT_ANY_CHANGES :
			switch (mScheduleModeAtChanges) {
			case SCHEDULE_MODE_AT_CHANGES_DAILY:
				ret = AlarmManager.INTERVAL_DAY;
				break;

			case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
				ret = AlarmManager.INTERVAL_DAY * DAYS_IN_WEEK;
				break;

			case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
				ret = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
				break;
			}
			break;

		default:
			break;                    
		}

		return ret;

	}

	/**
	 * When unset, it falls back to the "EnableSyncReminder" config value read in onCreate.
	 */
	protected boolean isScheduleReminderEnabled() {
		return PreferencesManager.getBoolean(mContext, "Settings", "reminder", DEFAULT_ENABLE_SYNC_REMINDER);
	}


	/**
	 * Always one day, so the first trigger is tomorrow even when a_FirstTime is true.
	 */
	protected int getDailyDelay(boolean a_FirstTime) {
		return ONE_DAY;
	}

	/**
	 * Example with Sunday as 1: today Wednesday (4) and stored Friday (6) give 2 days. Stored
	 * Monday (2) becomes 9, so 5 days. The same day gives 7. On the first run 7 is always added,
	 * so Wednesday to Friday gives 9. The result runs from 1 to 7, or 1 to 13 on the first run.
	 */
	protected int getWeeklyDelay(Calendar a_Calendar, boolean a_FirstTime) {
		int reminderDay;
		final int currentDayOfWeek = a_Calendar.get(Calendar.DAY_OF_WEEK);
		reminderDay = PreferencesManager.getInt(mContext, "Settings", "autonewsyncdayofweek", DEFAULT_AUTOSYNC_DAY_OF_WEEK);
		if(a_FirstTime) { 
			reminderDay += DAYS_IN_WEEK;                                    
		} else {
			if(currentDayOfWeek >= reminderDay) {
				reminderDay += DAYS_IN_WEEK;                
			}
		}
		return (reminderDay - currentDayOfWeek) * ONE_DAY;
	}

	/**
	 * Reads the lengths of this month and the next by adding a month and taking it away again.
	 */
	protected int getMonthlyDelay(Calendar a_Calendar, boolean a_FirstTime) {
		int reminderDay;

		final int currentDayOfMonth = a_Calendar.get(Calendar.DAY_OF_MONTH);
		final int nbDayInCurrentMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		a_Calendar.add(Calendar.MONTH, 1);
		final int nbDayInNextMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		a_Calendar.add(Calendar.MONTH, -1);
		// Adding and removing a month can clamp the day, for example January 31 to February 28 and
		// back to January 28, so the original day is set again.
		a_Calendar.set(Calendar.DAY_OF_MONTH, currentDayOfMonth);

		reminderDay = PreferencesManager.getInt(mContext, "Settings", "autonewsyncdayofmonth", DEFAULT_AUTOSYNC_DAY_OF_MONTH);

		int numberOfDays;
		// The first run always skips to next month. It counts the days left in this month plus the
		// reminder day, clamped to next month's length. Example: the 10th of a 30-day month with
		// reminder day 5 gives 25 days.
		if(a_FirstTime) { 
			if(reminderDay > nbDayInNextMonth) {
				reminderDay = nbDayInNextMonth;
			}
			numberOfDays = nbDayInCurrentMonth - currentDayOfMonth + reminderDay;
		} else {
			// A reminder day that is today or already past moves to next month. Example: January
			// 31, reminder day 31, and a 28-day February give 0 + 28 = 28 days, so February 28.
			if(currentDayOfMonth >= reminderDay) {
				if(reminderDay > nbDayInNextMonth) {
					reminderDay = nbDayInNextMonth;
				}
				numberOfDays = nbDayInCurrentMonth - currentDayOfMonth + reminderDay;
			} else {

				// A reminder day beyond this month's length targets this month's last day. Only
				// today being that last day gives 0.
				if(reminderDay > nbDayInCurrentMonth) {
					numberOfDays = nbDayInCurrentMonth - currentDayOfMonth;
					// Example: April 30 with reminder day 31 gives May 30, and the millisecond
					// gap, rounded to whole days, is about 30.
					if(numberOfDays == 0) {
						int year = a_Calendar.get(Calendar.YEAR);
						int month = a_Calendar.get(Calendar.MONTH);
						int day = a_Calendar.get(Calendar.DAY_OF_MONTH);
						if(month == 11) {
							month = 0;
							year = year + 1;
						} else {
							month = month + 1;
						}
						day = Math.min(day,SyncScheduleManager.getLastDayOfMonth(month, year));
						Calendar nextCal = Calendar.getInstance();
						nextCal.set(Calendar.YEAR, year);
						nextCal.set(Calendar.MONTH, month);
						nextCal.set(Calendar.DAY_OF_MONTH, day);
						numberOfDays = (int) Math.round((nextCal.getTimeInMillis() - a_Calendar.getTimeInMillis())/(24*60*60*1000d));
					}

				} else {
					// Example: the 10th with reminder day 25 gives 15 days.
					numberOfDays = reminderDay - currentDayOfMonth;
				}
			}
		}
		return numberOfDays * ONE_DAY;        

	}

	/**
	 * The month is zero-based as in Calendar. The Gregorian rule gives 29 for 2000 and 28 for
	 * 1900. A month outside 0 to 11 throws ArrayIndexOutOfBoundsException.
	 */
	public static int getLastDayOfMonth(int month, int year) {

		if(month == Calendar.FEBRUARY) {
			if(((year%4) == 0) && ((((year%100) != 0) || (year % 400) == 0))) {
				return 29;
			} else {
				return 28;
			}
		}
		return NUMBER_OF_DAYS[month];
	}

	/**
	 * A default day of 0 is replaced by today. The schedule hour, minute and stored trigger time
	 * are not touched.
	 */
	@Override
	protected void resetSettings() {                
		PreferencesManager.setInt(mContext, "Settings", "backupmode", DEFAULT_AUTOSYNC_MODE);
		PreferencesManager.setInt(mContext, "Settings", "autonewsyncdayofweek", (DEFAULT_AUTOSYNC_DAY_OF_WEEK == 0)? DateTools.getCurrentDayOfWeek(): DEFAULT_AUTOSYNC_DAY_OF_WEEK);
		PreferencesManager.setInt(mContext, "Settings", "autonewsyncdayofmonth", (DEFAULT_AUTOSYNC_DAY_OF_MONTH == 0)? DateTools.getCurrentDayOfMonth(): DEFAULT_AUTOSYNC_DAY_OF_MONTH);
	}


	/**
	 * The default reflects the config only after an instance's onCreate has run in this process;
	 * before that it is 1.
	 */
	public static int getSyncMode(Context a_Context) {
		int mod = PreferencesManager.getInt(a_Context, "Settings", "backupmode", DEFAULT_AUTOSYNC_MODE);
		return mod;
	}

}

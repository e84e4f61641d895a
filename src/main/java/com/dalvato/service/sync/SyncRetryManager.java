/*
 * Persists and drives retries of failed sync runs by reacting to broadcasts about sync start,
 * termination, failure to start, network activation, alarm firing and retry abort. onCreate reads
 * the stored retry count, parses the retry delays and retryable error codes from configuration,
 * registers the receiver, and creates the wake lock, alarm manager and pending intent. It then
 * calls setRetry to re-arm a retry saved before a restart. When a sync fails with a listed code,
 * or cannot start with a code outside the excluded ones, the databases and modes are saved to
 * preferences and scheduleRetry sets a wake-up alarm whose delay grows with the retry count. The
 * alarm broadcast takes a wake lock, bumps and persists the count, and starts a sync built from
 * the saved data; a successful sync or an abort broadcast resets the count and cancels the alarm.
 */
package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

public class SyncRetryManager
extends BAbstractServiceComponent
{
    private static final String TAG = "SyncRetryManager - ";

    /**
     * Action of the intent wrapped in mIntent; the receiver's filter also lists it, so the retry
     * alarm is delivered back to this class.
     */
    private static final String ACTION_RETRY_ALARM = "uk.co.ee.clonephone.service.sync.SyncRetryManager.syncretryalarm";

    /**
     * Public action that resets the retry count to zero, cancels a pending alarm and clears the
     * stored retry time when broadcast.
     */
    public static final String ACTION_SYNC_ABORT_RETRY ="uk.co.ee.clonephone.service.sync.SyncRetryManager.syncabortretry";

    /**
     * Every set and cancel goes through the single mIntent built with this code, so arming a new
     * alarm replaces any earlier one with the same intent.
     */
    private static final int    REQUEST_CODE_INTENT =1;

    /**
     * Delimiter for the configured delay and error-code lists and for the database and mode lists
     * stored in preferences, e.g. "15;30;60".
     */
    private static final String SEPARATOR =";";

    /**
     * Set from the service manager in onCreate; every preference helper and the receiver
     * registration use it, so no other method may run before onCreate.
     */
    protected Context           mContext;

    // retry duration in minutes
    private int[]               mRetryDelays;

    /**
     * Created once in onCreate, before setRetry may need it, and used for every alarm set and
     * cancel.
     */
    private PendingIntent       mIntent;


    private AlarmManager        mAlarmManager;

    /**
     * Partial wake lock taken when the retry alarm fires and released by a later sync broadcast or
     * by close; it is not reference counted, so one release frees it however many times it was
     * acquired.
     */
    private PowerManager.WakeLock   mWakeLock;

    /**
     * True while a retry alarm is pending; it stops scheduleRetry and setRetry from arming a
     * second one. It lives only in memory, so after a restart setRetry rebuilds it from the stored
     * retry time.
     */
    private boolean mAlarmSet;

    /**
     * Retries already made, used as the index into mRetryDelays; loaded in onCreate, incremented
     * when the alarm fires and reset to zero on success or abort.
     */
    private int mRetryCount;

    /**
     * Set when a sync cannot start with return code 8217; the next network-activated broadcast
     * clears it and launches the retry directly, without an alarm.
     */
    private boolean             mbStartSyncWhen3GActivated = false;

    /**
     * Return codes of a terminated sync that lead to a retry; onCreate replaces them from
     * "RetriesErrors" and falls back to these same two values.
     */
    private int[]               mArraySyncRetryErrorCode = {8231
    , 8226};

    /**
     * 15 × 60 × 1000 = 900,000 ms; setRetry recomputes any restored retry time closer than this
     * instead of reusing it.
     */
    private static final int INTERVAL_FIFTEEN_MINUTES = 15 * 60 * 1000;


    /**
     * One receiver handles every action registered in onCreate; all branches except the alarm and
     * abort ones release the wake lock taken when the alarm fired.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if(AppConfig.DEBUG)
            {
                Log.v("CLONEPHONE_SRV" ,TAG + "onReceive = "+a_Intent.getAction());
            }

            // The alarm is no longer pending, so the flag is cleared first, letting a failure of
            // this retry schedule the next one.
            if(a_Intent.getAction().equalsIgnoreCase(ACTION_RETRY_ALARM)) {
                mAlarmSet = false;

                if(AppConfig.DEBUG)
                {
                    Log.v("CLONEPHONE_SRV" ,TAG + "onReceive Acquire WakeLock "+mWakeLock.toString());
                }

                // Keeps the CPU awake until the retry reports back through the started, terminated
                // or cannot-start broadcasts, which release it.
                mWakeLock.acquire();

                if(AppConfig.DEBUG)
                {
                    Log.v("CLONEPHONE_SRV" ,TAG + "run start sync, retry number "+mRetryCount);
                }

                // The count update, preference writes and sync launch run on a new thread rather
                // than on the receiver's thread.
                Thread t = new Thread(){

                    @Override
                    public void run() {

                        // Incrementing before the launch makes a failure of this retry use the
                        // next delay: with the default list the first retry waits 15 minutes and,
                        // once the count is 1, the next waits 30. Clearing the stored time stops
                        // setRetry from re-arming this alarm after a restart.
                        mRetryCount ++;
                        saveRetryTime(-1);
                        saveRetryCount(mRetryCount);

                        launchRetryAction();
                    }

                };
                t.start();

            }
            else if(a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_ABORT_RETRY)) {

                if(AppConfig.DEBUG)
                {
                    Log.v("CLONEPHONE_SRV" ,TAG + "onReceive Retry is canceled due to specific scenario");
                }

                // Resets the cycle so neither a pending alarm nor a restart can launch the saved
                // retry.
                mRetryCount = 0;
                cancelAlarm();
                saveRetryTime(-1);
                saveRetryCount(mRetryCount);

            }
            else if(a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")) {

                // A missing "syncok" extra counts as success and also resets the retry cycle.
                if(a_Intent.getBooleanExtra("syncok", true)) {

                    if(AppConfig.DEBUG)
                    {
                        Log.v("CLONEPHONE_SRV" ,TAG + "onReceive stop retry due to successfull sync");
                    }

                    mRetryCount = 0;

                    cancelAlarm();
                    saveRetryTime(-1);
                    saveRetryCount(mRetryCount);
                }
                else {

                    // A missing code reads as 0; only codes listed in mArraySyncRetryErrorCode
                    // lead to a retry, and any other failure leaves count, alarm and stored data
                    // unchanged.
                    int retCode = a_Intent.getIntExtra("syncretcode", 0);
                    boolean bErrorFound = errorFound(retCode);

                    if(bErrorFound) {
                        // A retry is set only when none is pending and the sender did not forbid
                        // it; a missing "retryallowed" extra allows it. The databases and modes
                        // are saved first because launchRetryAction reads them back when the alarm
                        // fires.
                        if( (!mAlarmSet) && a_Intent.getBooleanExtra("retryallowed", true)){

                            saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
                            saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));

                            scheduleRetry();
                        }
                        else {
                            if(AppConfig.DEBUG)
                            {
                                Log.d("CLONEPHONE_SRV" ,TAG + "retry already set, or retry not allowed.");
                            }
                        }
                    }
                }
                // Ends the wake lock taken for the retry, whatever the sync outcome.
                if(mWakeLock.isHeld()){

                    if(AppConfig.DEBUG)
                    {
                        Log.v("CLONEPHONE_SRV" ,TAG + "onReceive Release WakeLock "+mWakeLock.toString());
                    }
                    mWakeLock.release();
                }
            }
            else if(a_Intent.getAction().equals("uk.co.ee.clonephone.service.impl.PhoneStateManager.3gnetworkactivated")) {

                if(AppConfig.DEBUG)
                {
                    Log.i("CLONEPHONE_SRV" ,TAG + "ACTION_3G_NETWORK_ACTIVATED ");
                }

                // Only a cannot-start with code 8217 sets this flag; the retry then starts at once
                // with the databases and modes saved at that time, leaving the retry count and
                // alarm untouched.
                if(mbStartSyncWhen3GActivated)
                {
                    if(AppConfig.DEBUG)
                    {
                        Log.i("CLONEPHONE_SRV" ,TAG + "ACTION_3G_NETWORK_ACTIVATED mbStartSyncWhen3GActivated");
                    }

                    mbStartSyncWhen3GActivated = false;
                    launchRetryAction();
                }

                if(mWakeLock.isHeld()){

                    if(AppConfig.DEBUG)
                    {
                        Log.v("CLONEPHONE_SRV" ,TAG + "onReceive Release WakeLock "+mWakeLock.toString());
                    }
                    mWakeLock.release();
                }

            }
            else if(a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart")) {
                // While an alarm is pending, a sync that cannot start is ignored and the pending
                // retry still runs.
                if(!mAlarmSet) {
                    int retCode = a_Intent.getIntExtra("syncretcode", 0);
                    // Codes 8228, 8221, 8217 and 8216, or a forbidden retry, never arm an alarm
                    // here; every other code does, unlike the terminated case, which needs a
                    // listed code.
                    if( (retCode != 8228) &&
                            (retCode != 8221) &&
                            (retCode != 8217) &&
                            (retCode != 8216) &&
                            a_Intent.getBooleanExtra("retryallowed", true)) {

                        boolean bOK1 = saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
                        boolean bOK2 = saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));

                        // The alarm is set only when both the databases and modes extras were
                        // present; a null extra makes the matching save return false.
                        if (bOK1 && bOK2) {
                            scheduleRetry();
                        }
                        else {

                            Log.e("CLONEPHONE_SRV" ,TAG + "sync cannot start: wrong sync params, schedule aborted.");
                        }

                    }
                    else {
                        // wait for 3g activeted
                        if(retCode == 8217)
                        {
                            if(AppConfig.DEBUG)
                            {
                                Log.v("CLONEPHONE_SRV" ,TAG + "retry will be done when 3g will be activated");
                            }
                            // Reached for an excluded code or a forbidden retry; only code 8217
                            // saves the sync data and arms the flag, even when "retryallowed" was
                            // false, and the other cases drop the failure.
                            saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
                            saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
                            mbStartSyncWhen3GActivated = true;
                        }


                    }
                }
                else {
                    if(AppConfig.DEBUG)
                    {
                        Log.v("CLONEPHONE_SRV" ,TAG + "retry yet set : dont set another one");
                    }
                }
                if(mWakeLock.isHeld()){

                    if(AppConfig.DEBUG)
                    {
                        Log.v("CLONEPHONE_SRV" ,TAG + "onReceive Release WakeLock "+mWakeLock.toString());
                    }
                    mWakeLock.release();
                }

            }
            else if(a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted")){
                // A sync that actually started, including one launched by the alarm, no longer
                // needs the wake lock.
                if(mWakeLock.isHeld()){

                    if(AppConfig.DEBUG)
                    {
                        Log.v("CLONEPHONE_SRV" ,TAG + "onReceive Release WakeLock "+mWakeLock.toString());
                    }

                    mWakeLock.release();
                }
            }
        }
    };

    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"onCreate");
        }

        mContext = (Context)serviceManager.getContext();
        // Restores the count so the delay sequence continues across restarts.
        mRetryCount = getRetryCount();

        try {
            // Parses e.g. "5;10" into {5, 10} minutes. Any non-integer entry, including an empty
            // one as in "" or "5;;10", throws and the whole list reverts to the defaults; a
            // missing key or a list like ";" that splits to nothing is caught by the finally
            // block, so the list is never empty afterwards.
            String delays = configParams.get("RetriesDelays");
            if (delays!=null) {
                String[] delaysArray = delays.split(SEPARATOR);
                if (delaysArray!=null && delaysArray.length>0) {
                    mRetryDelays = new int[delaysArray.length];
                    for (int i=0; i<delaysArray.length; i++) {
                        mRetryDelays[i] = Integer.parseInt(delaysArray[i]);
                    }
                }
            }
        } catch (NumberFormatException e) {
            Log.e("CLONEPHONE_SRV" , TAG+"error parsing sync retries delays");
            // default
            mRetryDelays = new int[] {15, 30, 60, 1440};
        }
        finally {
            if (mRetryDelays==null) {
                // default
                mRetryDelays = new int[] {15, 30, 60, 1440};
            }
        }

        try {
            // Same parsing for the retryable codes, with {8231, 8226} as the fallback for a
            // missing key or an unparsable entry.
            String retrys = configParams.get("RetriesErrors");
            if (retrys!=null) {
                String[] errorsArray = retrys.split(SEPARATOR);
                if (errorsArray!=null && errorsArray.length>0) {
                    mArraySyncRetryErrorCode = new int[errorsArray.length];
                    for (int i=0; i<errorsArray.length; i++) {
                        mArraySyncRetryErrorCode[i] = Integer.parseInt(errorsArray[i]);
                    }
                }
            }
        } catch (NumberFormatException e) {
            Log.e("CLONEPHONE_SRV" , TAG+"error parsing sync retries delays");
            // default
            mArraySyncRetryErrorCode = new int[] {8231, 8226};
        }
        finally {
            if (mArraySyncRetryErrorCode==null) {
                // default
                mArraySyncRetryErrorCode = new int[] {8231, 8226};
            }

        }

        // The filter includes this class's own alarm and abort actions, so those broadcasts come
        // back to the same receiver.
        IntentFilter intentFilter = new IntentFilter("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");
        intentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
        intentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted");
        intentFilter.addAction(ACTION_SYNC_ABORT_RETRY);
        intentFilter.addAction(ACTION_RETRY_ALARM);
        intentFilter.addAction("uk.co.ee.clonephone.service.impl.PhoneStateManager.3gnetworkactivated");
        // From Android 13 the receiver is registered as not exported; on older versions only
        // senders holding the internal broadcast permission reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        }

        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
        // Non-reference-counted, so the several release points need no matching count of acquires.
        mWakeLock.setReferenceCounted(false);

        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        // Must exist before setRetry, which may arm an alarm with it.
        Intent alarmIntent = new Intent(ACTION_RETRY_ALARM);
        mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, alarmIntent, 0);

        // Re-arms a retry stored before this component was last destroyed.
        setRetry();

    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {}

    @Override
    public void onDestroy() {
        // Releases the wake lock, cancels the alarm and unregisters the receiver; the stored retry
        // time is kept, so the next onCreate can restore the retry.
        close();
    }

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    /******************************************************************/
    /*
     *  Create a retry or set the existing retry.
     */
    /******************************************************************/
    private void setRetry() {

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"setRetry");
        }

        long currentTime 	= System.currentTimeMillis();

        if (mAlarmSet) {
            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV" , TAG+"retry already set: dont set another one");
            }
        }
        else {

            // A stored value of 0 or below, such as -1, means no retry is pending.
            long retryTime = getRetryTime();

            if ( retryTime > 0) {

                if(AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE_SRV" , TAG+"setRetry: schedule new retry.");
                }

                // A time under fifteen minutes ahead, or already past, is recomputed by
                // scheduleRetry from the current count: stored 10 minutes ahead with count 1 gives
                // an alarm 30 minutes from now with the default list. A time 2 hours ahead is
                // armed unchanged.
                if((retryTime - currentTime) < INTERVAL_FIFTEEN_MINUTES) {

                    if(AppConfig.DEBUG)
                    {
                        Log.d("CLONEPHONE_SRV" , TAG+"setRetry: short retry.");
                    }
                    scheduleRetry();
                }
                else {
                    if(AppConfig.DEBUG)
                    {
                        Log.d("CLONEPHONE_SRV" , TAG+"setRetry: schedule retry in "+(retryTime - currentTime) / 1000 / 60 +" minutes");
                    }
                    mAlarmManager.set(AlarmManager.RTC_WAKEUP, retryTime, mIntent);
                    mAlarmSet = true;
                }
            }
            else {

                if(AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE_SRV" , TAG+"setRetry: schedule not needed.");
                }
            }
        }
    }

    /**************************************************************/
    /* Schedule the new retry mechanism.                     	  */
    /**************************************************************/
    public void scheduleRetry() {

        // Returns without change while an alarm is pending, so a second failure can neither push
        // the retry further out nor reset its delay.
        if (mAlarmSet) {
            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV" , TAG+"scheduleRetry: alarmm already set.");
            }
        }
        else {
            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV" , TAG+"scheduleRetry: new schedule.");
            }

            // getRetryDelay returns seconds; times 1000 gives milliseconds. With count 2 and the
            // default list: 60 minutes → 3600 s → 3,600,000 ms after now.
            long retryDelay 	= getRetryDelay() * 1000L;
            long retryTime 	= System.currentTimeMillis() + retryDelay;
            // The absolute time is stored so setRetry can restore this alarm after a restart.
            saveRetryTime(retryTime);
            saveRetryCount(mRetryCount);

            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV" , TAG+"scheduleRetry in "+ retryDelay/1000 /60 +" minutes");
            }

            // RTC_WAKEUP wakes the device at this wall-clock time to deliver the broadcast.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, retryTime, mIntent);
            mAlarmSet = true;
        }

    }

    /**************************************************************/
    /* Closes the service component and unregister the receiver   */
    /**************************************************************/
    public void close(){

        if(AppConfig.DEBUG)
        {
            Log.v("CLONEPHONE_SRV" ,TAG + "close");
        }

        if(mWakeLock.isHeld()){

            if(AppConfig.DEBUG)
            {
                Log.v("CLONEPHONE_SRV" ,TAG + "onReceive Release WakeLock "+mWakeLock.toString());
            }
            mWakeLock.release();
        }

        cancelAlarm();
        
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so close must run only once per onCreate.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**************************************************************/
    /* Cancels the retry alarm if set and not fired yet			  */
    /**************************************************************/
    private void cancelAlarm() {

        // Cancels only when this instance holds a pending alarm; clearing the flag lets
        // scheduleRetry arm a new one.
        if (mAlarmSet) {

            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV" , TAG+"cancelAlarm");
            }
            mAlarmManager.cancel(mIntent);
            mAlarmSet = false;
        }
        else {
            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV" , TAG+"cancelAlarm: already cancelled.");
            }
        }

    }

    /********************************************************/
    /*
     *  Get the array of delays between each retries, return
     *  the one corresponding to the actual sync retry number,
     *  in seconds.
     */
    /********************************************************/
    private int getRetryDelay(){

        int retryDelay ;

        // Counts past the end of the list reuse its last entry. Default list, count 1 → 30 minutes
        // → 1800 s; count 6 → 1440 minutes → 86,400 s.
        if (mRetryCount >= mRetryDelays.length) {
            retryDelay = mRetryDelays[mRetryDelays.length-1];
        }
        else {
            retryDelay = mRetryDelays[mRetryCount];
        }

        // Converts minutes to seconds.
        return (retryDelay*60);

    }

    @Override
    public List getDatabaseComponents() {
        return null;
    }

    @Override
    public boolean isStarted() {

        return true;
    }

    @Override
    public Object onBind(Object intent) {

        return null;
    }

    @Override
    public void onStart(Object params) {}


    /************************************************************************/
    /* Save the database ids of the sync to retry                           */
    /************************************************************************/
    protected boolean saveRetryDbs(int[] a_Dbs){

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"saveRetryDbs");
        }

        boolean bReturn = true;
        if (a_Dbs==null) {
            Log.e("CLONEPHONE_SRV" , TAG+"saveRetryDbs: Database IDs null.");
            bReturn =false;
        }
        else {
            // Joins the ids with ";", e.g. {3, 7} → "3;7"; an empty array stores an empty string,
            // which getRetryDbs reads back as null.
            StringBuilder dbs = new StringBuilder();

            for (int i=0; i<a_Dbs.length; i++) {
                if (i>0) dbs.append(SEPARATOR);
                dbs.append(String.valueOf(a_Dbs[i]));
            }
            PreferencesManager.setString(mContext, "SRVSettings", "retrydbs", dbs.toString());
        }
        return bReturn; 
    }

    /************************************************************************/
    /* Get the database ids of the sync to retry                            */
    /************************************************************************/
    private int[] getRetryDbs() {

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"getRetryDbs");
        }

        int[] dbs = null;

        // Returns null when nothing or an empty string is stored; otherwise reverses saveRetryDbs,
        // turning "3;7" into {3, 7}.
        String dbsList = PreferencesManager.getString(mContext, "SRVSettings", "retrydbs", null);

        if (dbsList!=null && dbsList.length()>0) {
            String[] dbsArray = dbsList.split(SEPARATOR);
            if (dbsArray!=null && dbsArray.length>0) {
                dbs = new int[dbsArray.length];
                for (int i=0; i<dbsArray.length; i++) {
                    dbs[i] = Integer.parseInt(dbsArray[i]);
                }
            }
        }

        return dbs; 
    }

    /************************************************************************/
    /* Save the sync modes of the sync to retry                             */
    /************************************************************************/
    protected boolean saveRetryModes(int[] a_Modes){

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"saveRetryModes");
        }

        boolean bReturn = true;
        if (a_Modes==null) {
            Log.e("CLONEPHONE_SRV" , TAG+"saveRetryModes : Modes null.");
            bReturn = false;
        }
        else {
            // Same encoding as saveRetryDbs, stored under "retrymodes".
            StringBuilder modes = new StringBuilder();

            for (int i=0; i<a_Modes.length; i++) {
                if (i>0) modes.append(SEPARATOR);
                modes.append(String.valueOf(a_Modes[i]));
            }
            PreferencesManager.setString(mContext, "SRVSettings", "retrymodes", modes.toString());
        }
        return bReturn; 
    }

    /************************************************************************/
    /* Get the sync modes of the sync to retry                              */
    /************************************************************************/
    private int[] getRetryModes() {

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"getRetryModes");
        }

        int[] modes = null;

        // Mirror of getRetryDbs for the modes; null when none are stored.
        String modesList = PreferencesManager.getString(mContext, "SRVSettings", "retrymodes", null);

        if (modesList!=null && modesList.length()>0) {
            String[] modesArray = modesList.split(SEPARATOR);
            if (modesArray!=null && modesArray.length>0) {
                modes = new int[modesArray.length];
                for (int i=0; i<modesArray.length; i++) {
                    modes[i] = Integer.parseInt(modesArray[i]);
                }
            }
        }

        return modes; 
    }

    /************************************************************************/
    /* Save the time of the next retry (-1 if none)                         */
    /************************************************************************/
    protected void saveRetryTime(long a_retryTime){

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"saveRetryTime: " + a_retryTime);
        }

        // -1 marks no pending retry; setRetry treats any value not above zero as none.
        PreferencesManager.setLong(mContext, "SRVSettings", "retrytime", a_retryTime);
    }


    /************************************************************************/
    /* Get the time of the next retry (-1 if none)                          */
    /************************************************************************/
    protected long getRetryTime() {

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"getRetryTime");
        }

        long result = -1;
        try
        {
            // If the read throws ClassCastException, the entry is overwritten with -1 and -1 is
            // returned, so setRetry schedules nothing.
            result = PreferencesManager.getLong(mContext, "SRVSettings", "retrytime", -1L);
        }
        catch (ClassCastException e)
        {
            Log.e("CLONEPHONE_SRV" , TAG+"getRetryTime: error retrieving retry time", e);
            saveRetryTime(-1);
        }

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"getRetryTime: return "+result);
        }

        return result; 
    }

    /************************************************************************/
    /* Save the number of retries already done                              */
    /************************************************************************/
    protected void saveRetryCount(int a_Count){

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"saveRetryCount: " + a_Count);
        }

        // Written whenever the count changes or an alarm is scheduled, so the next onCreate
        // resumes from it.
        PreferencesManager.setInt(mContext, "SRVSettings", "retrycount", a_Count);
    }


    /************************************************************************/
    /* Get the number of retries already done                               */
    /************************************************************************/
    protected int getRetryCount() {

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"getRetryCount");
        }

        int result = 0;
        // Defaults to 0 when nothing is stored, so the delay list starts at its first entry.
        result = PreferencesManager.getInt(mContext, "SRVSettings", "retrycount", 0);

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"getRetryCount: return "+result);
        }

        return result; 
    }

    protected void launchRetryAction() {

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"launchRetryAction");
        }

        // Builds a start request from the databases and modes saved by the failed attempt, either
        // of which may be null; apart from these and the roaming setting, the parameters are the
        // same for every retry.
        SyncIntent i = SyncCoreServices.createStartSyncIntent();

        i.setSyncParameter("synccmd", 1);
        i.setSyncParameter("databases", getRetryDbs());
        i.setSyncParameter("syncmodes", getRetryModes());
        i.setSyncParameter("resume", true);
        i.setSyncParameter("roaming", SyncCoreServices.syncWhileRoaming(mContext));
        i.setSyncParameter("synctype", 1);
        i.setSyncParameter("retrysync", true);
        i.setSyncParameter("stopifnochange", false);

        SyncCoreServices.startSync(mContext, i);

    }

    private boolean errorFound(int a_iRetCode) {

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"errorFound a_iRetCode "+a_iRetCode);
        }

        boolean bFound = false;
        // Linear scan of the configured codes, stopping at the first match, e.g. 8226 with the
        // defaults.
        for(int i=0; i<mArraySyncRetryErrorCode.length; i++) {
            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV" , TAG+"bErrorFound mArraySyncRetryErrorCode "+mArraySyncRetryErrorCode[i]);
            }
            if (a_iRetCode == mArraySyncRetryErrorCode[i]) {
                bFound = true;
                break;
            }
        }

        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV" , TAG+"errorFound found=" +bFound);
        }

        return bFound;

    }


}

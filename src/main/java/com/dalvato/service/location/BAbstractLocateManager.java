package com.dalvato.service.location;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.ScreenSaverManager;
import com.dalvato.tools.FileTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.ee.clonephone.R;

public abstract class BAbstractLocateManager implements ScreenSaverManager.ScreenSaverEventListener
{
    private static final String    TAG                 = "BAbstractLocateManager - ";
    private static final String    LOG_LOCATION_FILE   = "PBLogLocation.txt";
    
    /**
     * Actions handled by the broadcast receiver
     */
    protected static final String  ACTION_ACTIVATE_LOCATE  = "uk.co.ee.clonephone.service.location.BAbstractLocateManager.activate";
    protected static final String  ACTION_UNACTIVATE_LOCATE = "uk.co.ee.clonephone.service.location.BAbstractLocateManager.unactivate";
    protected static final String  ACTION_UPDATE_LOCATION   = "uk.co.ee.clonephone.service.location.BAbstractLocateManager.ACTION_UPDATE_LOCATION";
    
    public static final String ACTION_LOCATION_SOURCE_SETTINGS = "uk.co.ee.clonephone.service.location.BAbstractLocateManager.ACTION_LOCATION_SOURCE_SETTINGS";
    
    /**
     * Listeners notified of location changes
     */
    protected List                 _locationListenerList = null;
    
    protected int                  _minTime              = -1;
    protected int                  _minDistance          = -1;
    protected int                  _schedule             = LOCATION_SCHEDULE;
    protected String               _SdCardPath           = "";
    
    protected AlarmManager         _alarmManager;
    
    /**
     * Best location known so far
     */
    protected TLocation            _CurrentBestLocation;
    protected Context              _context;
    
    protected PowerManager.WakeLock mWakeLock;
    
    private boolean                _bIsAlarmSet;
    private PendingIntent          _alarmUpdateLocationIntent;
    private static int             LOCATION_SCHEDULE     = -1;
    private ScreenSaverManager.ScreenSaverShareObject mScreenSaverShareObject;
    
    
    
    public void onCreate(Context a_Context, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "onCreate");
        _context = a_Context;
        
        _locationListenerList = new ArrayList();
        
        //Read the specific params :
        String paramValue = a_ConfigParams.get("MinTime");
        if (paramValue != null)
        {
            _minTime = Integer.parseInt(paramValue);
        }
        
        paramValue = a_ConfigParams.get("MinDistance");
        if (paramValue != null)
        {
            _minDistance = Integer.parseInt(paramValue);
        }

        paramValue = a_ConfigParams.get("Schedule");
        if (paramValue != null)
        {
            _schedule = Integer.parseInt(paramValue);
        }

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "onCreate: MinTime=" + _minTime + " MinDistance=" + _minDistance + " _schedule " + _schedule);
        if (_schedule > 0)
        {
            // Retrieve the reference of the ScreenSaver system share object
            mScreenSaverShareObject = (ScreenSaverManager.ScreenSaverShareObject)a_ShareObjects.get("ScreenSaverShareObject");
            mScreenSaverShareObject.registerScreenSaverEventListener(this);
        }

        registerReceiver();
        
        // Alarm used to send the update location intent periodically
        _alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        
        _alarmUpdateLocationIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_UPDATE_LOCATION), 0);
        
        // Must we activate the location ?
        if(isActivated(_context))
        {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE_SRV", TAG + "onCreate: location must be activated.");
            activate(false);
        }
                
        PowerManager powerManager = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);        
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ACTION_UPDATE_LOCATION");     
        mWakeLock.setReferenceCounted(false);    
    }

    public void onDestroy()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "onDestroy");
        unregisterReceiver();
    }

    /**
     * Register a listener for location changes
     * 
     * @param a_LocationListener listener
     */
    public void registerLocationEventListener(ILocationListener a_LocationListener)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "registerSmsEventListener");
        _locationListenerList.add(a_LocationListener);
    }

    /**
     * Unregister a listener for location changes
     * 
     * @param a_LocationListener listener
     */
    public void unregisterLocationEventListener(ILocationListener a_LocationListener)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "unregisterSmsEventListener");
        _locationListenerList.remove(a_LocationListener);
    }

    /**
     * Ask the locateManager to activate, through a broadcast. The activated state is then saved in preferences.
     * @param a_Context
     */
    public static void activate(Context a_Context)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "activate");
        a_Context.sendBroadcast(new Intent(ACTION_ACTIVATE_LOCATE));
        
    }

    /**
     * Ask the locateManager to unactivate, through a broadcast
     * @param a_Context
     */
    public static void unactivate(Context a_Context)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "unactivate");
        a_Context.sendBroadcast(new Intent(ACTION_UNACTIVATE_LOCATE));
    }

    /**
     * Get the activated state saved in the preferences.
     * @param a_Context
     * @return the activated state registered in the preference.
     */
    public static boolean isActivated(Context a_Context)
    {
        boolean bValue = false;
        if (a_Context == null)
        {
            Log.e("CLONEPHONE_SRV", TAG + "isLocateActivated error: context is null");
        }else
        {
            bValue = PreferencesManager.getBoolean(a_Context, "Settings", "locateactivated", false);
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "isLocateActivated: " + bValue);
        }
        return (bValue);
    }

    // =================== Life cycle function =====================
    /**
     * to release the wakelock after each location acquisition
     */
    public void endCreateLocationResource()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "endCreateLocationResource");
        if (mWakeLock.isHeld()) 
        {
            if (AppConfig.DEBUG)
                Log.v("CLONEPHONE_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
            mWakeLock.release();
        }        
    }
    
    public void awake()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "awake");
        this.unscheduleLocationRetrieval();
    }

    public void sleep()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "awake");
        this.scheduleLocationRetrieval();  
    }
    
    /**
     * To program a retrieval location
     */
    private void scheduleLocationRetrieval()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "scheduleLocationRetrieval");
        if(isActivated(_context))
        {
            if (!_bIsAlarmSet && _schedule > 0)
            {
                long retryDelay = (_schedule * 60 * 1000);
                if (AppConfig.DEBUG)
                    Log.v("CLONEPHONE_SRV", TAG + "scheduleLocationRetrieval from now, and each " + _schedule + " minutes");
                  _alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, retryDelay, _alarmUpdateLocationIntent);
                _bIsAlarmSet = true;
            } else {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG + "schedulePendingCommandsRetrieval: already under schedule.");
            }
        }
    }

    /**
     * To remove schedule location retrieval
     */
    private void unscheduleLocationRetrieval()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "unschedulePendingCommandsRetrieval");
        if (_bIsAlarmSet)
        {
            _alarmManager.cancel(_alarmUpdateLocationIntent);
            _bIsAlarmSet = false;
        }
    }

    /**
     * To unregister Broadcast receiver
     * 
     */

    private void unregisterReceiver()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "unregisterReceiver");
        if(_context == null)
        {
            Log.e("CLONEPHONE_SRV", TAG + "unregisterReceiver");
        }else {
            _context.unregisterReceiver(mBroadcastReceiver);
        }
    }
    
    /**
     * Indicate if the new location is more relevant than the current best one: position, accuracy and distance based.
     * Return true if the new location is more relevant, return false otherwise. 
     * 
     * compare with current best location :
     * - test latitude and longitude
     * - compare the accuracies
     * 
     * @param a_Location new location : GPS or Network
     */
    protected boolean hasLocationChanged(TLocation a_Location)
    {
        boolean bHasChanged = false;
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged");
        
        if(a_Location == null)
        {
            Log.e("CLONEPHONE_SRV", TAG + "hasLocationChanged: location null");
        }else
        {
    
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG + "**************************************************************");
                Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged - NEW LOCATION latitude  = " + a_Location._latitude);
                Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged - NEW LOCATION longitude = " + a_Location._longitude);
                Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged - NEW LOCATION accuracy  = " + a_Location._accuracy);
                Log.d("CLONEPHONE_SRV", TAG + "**************************************************************");
            }
            // A new location is always better than no location
            if (_CurrentBestLocation == null) 
            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged - NEW LOCATION wins (current location is null).");
                bHasChanged = true;
            }else 
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged - Current LOCATION latitude  = " + _CurrentBestLocation._latitude);
                    Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged - Current LOCATION longitude = " + _CurrentBestLocation._longitude);
                    Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged - Current LOCATION accuracy  = " + _CurrentBestLocation._accuracy);
                    Log.d("CLONEPHONE_SRV", TAG + "**************************************************************");
                }
                        
                boolean bLocationChanged;
                if(_CurrentBestLocation._latitude == a_Location._latitude
                    && _CurrentBestLocation._longitude == a_Location._longitude) 
                    bLocationChanged = false;
                else {
                    bLocationChanged = true;
                }
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: location changed: " + bLocationChanged);
                
                // If BOTH accuracies are NaN, only the position change decides
                if (Float.isNaN(_CurrentBestLocation._accuracy) && Float.isNaN(a_Location._accuracy)) {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: both accuracy are NaN, return " + bLocationChanged);
                    bHasChanged = bLocationChanged;
                }
                // old accuracy is NaN while new is valid: the location is changed !
                else if (Float.isNaN(_CurrentBestLocation._accuracy)) {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: old accuracy is NaN: return true.");
                    bHasChanged = true;
                }
                // new accuracy is NaN while old is valid: the location is NOT changed !!
                else if (Float.isNaN(a_Location._accuracy)) {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: new accuracy is NaN: return false.");
                }
                // all accuracies are valid numerical values.
                else {
                    float oldAccuracy = _CurrentBestLocation._accuracy;
                    float newAccuracy = a_Location._accuracy;
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: accuracies: old=" +oldAccuracy + ", new=" + newAccuracy);
            
                    // one position is more accurate than the other one
                    if (newAccuracy < oldAccuracy) {
                        if (AppConfig.DEBUG)
                            Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: new accuracy is better, return true.");
                        bHasChanged = true;
                    }
                    // The new position is less accurate than the old one.
                    // It is kept only if the previous fix lies outside the new accuracy area.
                    else {
                        if (!bLocationChanged)
                        {
                            // Nothing new, do nothing.
                            if (AppConfig.DEBUG)
                                Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: worst accuracy and same location, return false.");
                        } else {
                            float distance = geodeticDistance(_CurrentBestLocation._latitude, _CurrentBestLocation._longitude, a_Location._latitude, a_Location._longitude);
                            if (AppConfig.VERBOSE)
                                Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: distance between the two locations (m): " + distance);
                            
                            if (distance > newAccuracy) {
                                if (AppConfig.DEBUG)
                                    Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: previous fix (with better accuracy) is outside the new area, return true.");
                                bHasChanged = true;
                            } else {
                                if (AppConfig.VERBOSE)
                                    Log.d("CLONEPHONE_SRV", TAG + "hasLocationChanged: previous fix (with better accuracy) is inside the new area, return false.");
                            }
                        }
                    }
                }
            }
        }
        return bHasChanged;
    }

    /**
     * Notify the listeners.
     * And save the location state (as current, for futur checks).
     * 
     * @param a_Location Last computed location
     */
    protected void changeLocationCalls(TLocation a_Location)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "changeLocationCalls");
        
        if(hasLocationChanged(a_Location))
        {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE_SRV", TAG + "changeLocationCalls: location has changed: send it.");
            // the new location becomes the current one
            setCurrentLocation(a_Location);

            //Log
            this.Log("PUSH LOCATION", a_Location);
            for (int i = 0; i < _locationListenerList.size(); i++)
            {
                ILocationListener locationListener = (ILocationListener)_locationListenerList.get(i);
                locationListener.onLocationChanged(_context, a_Location);
            }
        } else
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "changeLocationCalls: location has not changed. send nothing.");
    }

    /**
     * Save the activated state in the preferences. It will be used as state reference.
     * 
     * @param a_Activated
     */
    private void setActivateSaved(Context a_Context, boolean a_Activated)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "setActivate activate = " + a_Activated);
        
        if(a_Context == null)
        {
            Log.e("CLONEPHONE_SRV", TAG + "setActivate error: context is null");
        }else
        {
            PreferencesManager.setBoolean(a_Context, "Settings", "locateactivated", a_Activated);
        }
    }
    
    /**
     * activate the locateManager
     * 
     * @param a_MustPreferencesSave
     */
    private void activate(boolean a_MustPreferencesSave)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "activate: save = " + a_MustPreferencesSave);
        
        if(a_MustPreferencesSave)
        {
            setActivateSaved(_context, true);
        }
        activateLocation();        
    }
    
    /**
     * deactivate the locateManager
     */
    private void unactivate()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "unactivate");
        unactivateLocation();        
        
        setActivateSaved(_context, false);
    }
    
    /**
     * To register Broadcast receiver
     * 
     */
    private void registerReceiver()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "registerReceiver");
        if(_context == null)
        {
            Log.e("CLONEPHONE_SRV", TAG + "registerReceiver");
        }else
        {
            IntentFilter intentFilter = new IntentFilter(ACTION_ACTIVATE_LOCATE);
            intentFilter.addAction(ACTION_UNACTIVATE_LOCATE);
            intentFilter.addAction(ACTION_UPDATE_LOCATION);

            _context.registerReceiver(mBroadcastReceiver, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        }
    }
    
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
                                                   {
                                                       public void onReceive(Context a_Context, Intent a_Intent)
                                                       {
                                                           if (a_Intent.getAction().equalsIgnoreCase(ACTION_ACTIVATE_LOCATE))
                                                           {
                                                               if (AppConfig.DEBUG)
                                                                   Log.d("CLONEPHONE_SRV", TAG + "receive ACTION_ACTIVATE_LOCATE");
                                                               activate(true);
                                                           } else
                                                           if (a_Intent.getAction().equalsIgnoreCase(ACTION_UNACTIVATE_LOCATE))
                                                           {
                                                               if (AppConfig.DEBUG)
                                                                   Log.d("CLONEPHONE_SRV", TAG + "receive ACTION_UNACTIVATE_LOCATE");
                                                               unactivate();
                                                           }else
                                                            // Send location
                                                            if (a_Intent.getAction().equalsIgnoreCase(ACTION_UPDATE_LOCATION)) 
                                                            {
                                                                if (AppConfig.DEBUG)
                                                                    Log.d("CLONEPHONE_SRV", TAG + "receive ACTION_UPDATE_LOCATION");
                                                               // The update location is NOT an autonomous catching positionning task. 
                                                               // No update of the location is caught... just compare the last location with the new one.
                                                                manageAction();
                                                            }
                                                       }
                                                   };

    /**
     * Save the current location in a prev variable
     * @param a_CurrentBestLocation
     */
    protected void setCurrentLocation(TLocation a_CurrentBestLocation)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "setCurrentLocation");
        _CurrentBestLocation = a_CurrentBestLocation;
    }
    
    /**
     * @param a_bEnableCompare 
     * @return the last position fixed by the system, one way or another.
     */
    private TLocation getLastestPosition(boolean a_bEnableCompare)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "getLastestPosition, compare=" + a_bEnableCompare);
        
        Location location = getSpecificLastBetterPosition();
        
        TLocation loc;
        if ( location != null) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE_SRV", TAG + "getLastestPosition: location not null");
            loc = getTLocation(location);
            if (a_bEnableCompare && !isBetterLocation(loc, _CurrentBestLocation))
            {
                // Keep the old more accurate (with good provider) position
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG + "getLastestPosition: prev location better.");
                loc = _CurrentBestLocation;                
            } else 
            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG + "getLastestPosition: use new location.");
            }
        }else 
        {
            // No new location: fall back on the previous one when comparing
            if (a_bEnableCompare)
            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG + "getLastestPosition: new location null, use prev one.");
                loc = _CurrentBestLocation;
            }
            else // no new location
            {
                Log.w("CLONEPHONE_SRV", TAG + "getLastestPosition: new location null. Failed.");
                loc = null;
            }
        }
        return loc;
    }
    
    /**
     * @return the last known position, without comparison with the current one
     */
    public TLocation getLastBetterPosition()
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "getLastBetterPosition");

        // Make sure the specific listener is enabled
        enableSpecificListener();
        return getLastestPosition(false);
    }
    
    /**
     * <p>
     * Retrieve the latest location, compare it with the current one
     * and notify the listeners if it has changed.
     * <p>
     * If there is no new location, keep the old one.
     */
    protected void manageAction()
    {
        if (AppConfig.DEBUG)
            Log.v("CLONEPHONE_SRV", TAG + "manageAction ");
        
        // Keep the CPU running until endCreateLocationResource()
        mWakeLock.acquire(); 
        
        // Manage location:
        // 1/ Retrieve the best location data currently available
        TLocation lastLocation = getLastestPosition(true);
        
        if(lastLocation != null)
            changeLocationCalls(lastLocation);
    }
    
    /**
     * Calculate the distance between two points, using geodetic calculations
     * 
     * @param a_Latitude1 Latitude from point 1
     * @param a_Longitude1 Longitude from point 1
     * @param a_Latitude2 Latitude from point 2
     * @param a_Longitude2 Longitude from point 2
     * @return the distance in meters
     */
    private static float geodeticDistance(double a_Latitude1, double a_Longitude1, double a_Latitude2, double a_Longitude2)
    {
        float[] results = new float[1];
        Location.distanceBetween(a_Latitude1, a_Longitude1, a_Latitude2, a_Longitude2, results);
        float distance = results[0];
        if (AppConfig.VERBOSE) Log.d("CLONEPHONE", TAG + "CalculationByDistance" + " a_Latitude1 " + a_Latitude1 + " a_Longitude1 "
                + a_Longitude1 + " a_Latitude2 " + a_Latitude2 + " a_Longitude2 " + a_Longitude2 + " distance " + distance);
        return distance;
    }
    
    /**
     * Log the location to logcat and, if enabled, to a file on the SD card.
     */
    protected void Log(String sAction, TLocation a_location)
    {
        if(a_location == null)
        {
            Log.e("CLONEPHONE_SRV", "LOG - location null.");
        }else
        {
                
            if (AppConfig.DEBUG){
                Log.d("CLONEPHONE_SRV", "LOG - mode debug - must log in file");
                Log.d("CLONEPHONE_SRV", "*********************************************************");
                Log.d("CLONEPHONE_SRV", "**********************" + sAction + "*******************");
                Log.d("CLONEPHONE_SRV", "*********************************************************");
                Log.d("CLONEPHONE_SRV", TAG + "LOG - latitude  = " + a_location._latitude);
                Log.d("CLONEPHONE_SRV", TAG + "LOG - longitude = " + a_location._longitude);
                Log.d("CLONEPHONE_SRV", TAG + "LOG - accuracy  = " + Float.toString(a_location._accuracy));
                Log.d("CLONEPHONE_SRV", TAG + "LOG - fixTime   = " + a_location.getDate());
                Log.d("CLONEPHONE_SRV", TAG + "LOG - Provider  = " + a_location._provider);
                Log.d("CLONEPHONE_SRV", "*********************************************************");
            }
            
            // Log position to the SDcard
            if(BAppConfig.DEBUG_LOG_LOCATION_SDCARD)
            {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("\r\n- *********************************************************");
                stringBuffer.append("\r\n- **********************" + sAction + "*******************");
                stringBuffer.append("\r\n- *********************************************************");
                stringBuffer.append("\r\n- latitude  = " + a_location._latitude);
                stringBuffer.append("\r\n- longitude = " + a_location._longitude);
                stringBuffer.append("\r\n- accuracy  = " + a_location._accuracy);
                stringBuffer.append("\r\n- fixTime   = " + a_location.getDate());
                stringBuffer.append("\r\n- Provider  = " + a_location._provider);
                stringBuffer.append("\r\n/************************************************/\r\n");
                FileTools.Log(_SdCardPath + LOG_LOCATION_FILE, stringBuffer);
            }
        }
    }
    
    /**
     * Activate everything relative to the location process.
     */
    protected abstract void activateLocation();
    
    /**
     * Deativate everything relative to the location process.
     */
    protected abstract void unactivateLocation();
    
    public static boolean checkIfSystemNotActivated(Context a_context, boolean a_bSendNotification)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "alertUserIfSystemNotActivated");
        boolean bLocationSystemNeedsToBeActivated = false;
        
        //If the system must be activated, but location sources are disabled, alert the user
        if (BAbstractLocateManager.isActivated(a_context) && !BLocateManager.isNetworkOrGPSActivated(a_context))
        {
            Log.w("CLONEPHONE_SRV", TAG + "alertUserIfSystemNotActivated: no location provider activated, while needed.");
            bLocationSystemNeedsToBeActivated = true;
            if (a_bSendNotification)
            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG + "alertUserIfSystemNotActivated: send notification.");
                NotificationManager notificationManager = (NotificationManager)a_context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                {
                    Notification notif = new Notification(R.drawable.icon_status_bar_warning, a_context.getString(R.string.location_service_must_be_enabled_msg), System.currentTimeMillis());
                    
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    PendingIntent contentIntent = PendingIntent.getActivity(a_context, 0, intent, 0);
                    
                    notif.setLatestEventInfo(a_context, a_context.getText(R.string.app_name), a_context.getText(R.string.location_service_must_be_enabled_msg), contentIntent);
                    
                    notif.flags |= Notification.FLAG_AUTO_CANCEL;
                    Log.i("CLONEPHONE_SRV", TAG + "alertUserIfSystemNotActivated: notify.");
                    notificationManager.notify(R.string.location_service_must_be_enabled_msg, notif);
                }
            }
        }
        
        return bLocationSystemNeedsToBeActivated;
    }
    
    public static void clearNotification(Context a_context)
    {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "clearNotification");
        NotificationManager notificationManager = (NotificationManager)a_context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.location_service_must_be_enabled_msg);    
    }
    
    protected abstract TLocation getTLocation(Location a_Location);
    
    /**
     * Indicates if the new location is globally better (accurency)
     * 
     * @param a_NewLocation
     * @param a_CurrentLocation
     * @return true if new location is better, false otherwise
     */
    protected abstract boolean isBetterLocation(TLocation a_NewLocation, TLocation a_CurrentLocation);
   
    /**
     * Enable the specific listener
     */
    protected abstract void enableSpecificListener();
    
    /**
     * Get specific last better position
     * @return Location the last location
     */
    protected abstract Location getSpecificLastBetterPosition();
    
}

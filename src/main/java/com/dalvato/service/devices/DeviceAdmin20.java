package com.dalvato.service.devices;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.List;

/**
 * Device admin built on DevicePolicyManager. Lock, wipe and password calls only work while
 * DeviceAdminController is active as device admin.
 */
public class DeviceAdmin20 extends DeviceAdmin
{
    private static final String TAG = "DeviceAdmin20 - ";
    private static final String INACTIVITY_TIME = "inactivity_time";

    private DevicePolicyManager mDPM;
    private ComponentName mComponentName;
    
    /** 
     * For the use of lockAndWipe */
    private long _lWipeMask = -1;
    private String _PrefixModuleAvoid = null; 
    
    public DeviceAdmin20(Context a_Context)
    {
        super(a_Context);
        mContext = a_Context;
        mDPM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // isAdminActive, activateAdmin and unactivateAdmin all check this same component, so they
        // all refer to DeviceAdminController.
        mComponentName = new ComponentName(mContext, DeviceAdminController.class);
    }

    /**
     * Tells if the application has admin permissions to the device
     * @return
     */
    @Override
    public boolean isAdminActive()
    {
        boolean bResult = false;
        if (mDPM != null)
        {
            bResult = mDPM.isAdminActive(mComponentName);
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", TAG+"isAdminActive: "+bResult);
            }
        }
        else
        {
            Log.w("CLONEPHONE", TAG+"isAdminActive: DPM is null.");
        }
        
        return bResult;
    }
    
    /**
     * Returns true as soon as lockNow() has been called, without knowing whether the screen
     * actually locked; lockAndWipe checks that separately. A SecurityException from the platform
     * is not caught here.
     */
    public boolean lock()
    {
        boolean bResult = false;
        
        if (mDPM != null)
        {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"lock: call DevicePolicyManager.lockNow()");
            mDPM.lockNow();
            bResult = true;
        }
        else
        {
            Log.e("CLONEPHONE", TAG+"lock: DevicePolicyManager is null.");
        }        
        
        return bResult;
    }
    
    /**
     * Same contract as lock(): true only means wipeData(flag) was issued, and false only means
     * there is no DevicePolicyManager.
     */
    public boolean wipeData(int flag)
    {
        boolean bResult = false;
        
        if (mDPM != null)
        {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"wipe: call DevicePolicyManager.wipeData()");
            mDPM.wipeData(flag);
            bResult = true;
        }
        else
        {
            Log.e("CLONEPHONE", TAG+"wipe: DevicePolicyManager is null.");
        }        
        
        return bResult;
    }
    
    /**
     * Put device in locked state
     */
    @Override
    public boolean lockNow()
    {
        // Locks only. Nothing is wiped, whatever mask is stored.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"lockNow");
        
        // ready to lock
        return lockAndWipe(true,false);
    }

    /**
     * Clear personal data
     */
    @Override
    public boolean wipeData()
    {
        // Wipes without locking first. The stored mask decides the wipe flag.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"wipeData");
        
        // ready to wipe
        return lockAndWipe(false,true);
    }

    /**
     * Lock first and wipe data
     */
    @Override
    public boolean lockandWipe()
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"lockandWipe");
        
        // ready to lock and wipe
        return lockAndWipe(true,true);
    }

    
    
    /**
     * Wipe data depending on parameters
     * @param a_lWipeMask mask of the data to wipe
     * @param a_PrefixModuleAvoid prefix of the modules to avoid
     * @return
     */
    @Override
    public boolean wipeData(long a_lWipeMask, String a_PrefixModuleAvoid)
    {
    	//set the current masks
    	_lWipeMask = a_lWipeMask;
        // Both values stay set after this call returns, so a later wipeData() or lockandWipe()
        // reuses this mask instead of the default of -1.
        _PrefixModuleAvoid = a_PrefixModuleAvoid;
        
        // ready to wipe
        return wipeData();
    }
    
    /**
     * 
     * @param a_bLock TRUE to request device lock attempt
     * @param a_bWipe TRUE to wiped data
     * @return TRUE in case of no error    FALSE is an error occured 
     */
    public boolean lockAndWipe(boolean a_bLock, boolean a_bWipe)
    {
        // result starts true and only failures clear it. Once one lock attempt fails, a later
        // successful attempt does not set it back.
        boolean  result = true;
        boolean  bWipe = a_bWipe;
        PowerManager powerManager;
        
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"lockAndWipe a_bWipe "+ a_bWipe);
        // get power manager
        powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        // lock requested
        if( a_bLock )
        {
            // we try 3 times to lock the phone
            for (int nTries=0 ; nTries <3 ; nTries++ )
            {
                // At most 3 attempts. Each attempt that leaves the screen on waits 1 s, so locking
                // takes about 3 s at most. If the screen is still on after the third attempt, the
                // method carries on without reporting it.
                if (AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", TAG+"try locking, attempt #"+(nTries+1));
                
                // The inactivity setting is reset before every attempt, not only once.
                enableLockPhone();
                if (!lock())
                {
                    // exception lock
                    result = false;
                    // A failed lock() skips both the screen check and the sleep, so three failures
                    // return almost at once.
                    continue;
                }
                
                
                // we loop until screen is off
                if( powerManager.isScreenOn() )
                {
                    // An interrupted sleep is only logged, and the loop moves on to the next
                    // attempt.
                    try {
	                    //try to sleep yet 
	                    Thread.sleep(1000);
                    } 
                    catch (InterruptedException e)
                    {
                        Log.e("CLONEPHONE", TAG+"lockAndWipe: sleep exception",e);
                    }
                }
                else
                {
                    // the phone is now locked
                    break;
                }
            }           
        }

        // if we have to wipe
        if( bWipe )
        {
            //get the mask if defined
            boolean bWipe_All = (_lWipeMask&0x10) > 0;
            
			// Only bit 0x10 of the mask is read: set gives flag 1, clear gives 0. The default mask
			// of -1 has every bit set and so passes 1, while a mask of 0x0F passes 0. The wipe
			// runs whether or not locking succeeded.
			Boolean bResult = wipeData( bWipe_All ? 1 : 0 );
            
            if(!bResult)
            {
                result = false;
            }
        }
        
        return result;
    }

    @Override
    public Intent activateAdmin()
    {
        // Returns the intent that asks the user to enable DeviceAdminController, and the caller
        // has to start it. Returns null when the admin is already active or when the context or
        // DPM is missing.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"activateAdmin");
        
        Intent intent = null;
        
        // checks preconditions
        if( mContext == null )
        {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"activateAdmin invalid context");
        }
        else if( mDPM == null || mComponentName == null )
        {
            // can't do anything
        }
        else if( !mDPM.isAdminActive(mComponentName) )
        {
            intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
        }
        else
        {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"activateAdmin already active");
        }
        
        return intent;
    }

    @Override
    public void unactivateAdmin()
    {
        // Does nothing when the admin is not active. A SecurityException from removal is logged,
        // and in debug builds the active admins are listed to show what is registered.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"unactivateAdmin");
        
        // checks preconditions
        if( mContext == null )
        {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"unactivateAdmin invalid context");
        }
        else if( mDPM == null || mComponentName == null )
        {
            // can't do anything
        }
        else if( mDPM.isAdminActive(mComponentName) )
        {
            try {
                mDPM.removeActiveAdmin(mComponentName);
            } catch (SecurityException e) {
                Log.e("CLONEPHONE", TAG+"unactivateAdmin: SecurityException - "+e.getMessage(), e);
                if (AppConfig.DEBUG) dumpComponents();
            }
        }
    }

    private void dumpComponents()
    {
        List<ComponentName> list = mDPM.getActiveAdmins();
        if (list != null)
        {
            Log.d("CLONEPHONE", TAG+"dumpComponents: list of components - # "+list.size());
            Iterator<ComponentName> it = list.iterator();
            while ( it.hasNext())
            {
                ComponentName c = it.next();
                Log.d("CLONEPHONE", TAG+"dumpComponents: pkg="+c.getPackageName()+", class="+c.getClassName());
            }
        }
        else
        {
            Log.d("CLONEPHONE", TAG+"dumpComponents: list is null.");
        }
    }
    
    

    /**
     * Change the current password
     * @param a_PinCode new password
     * @return TRUE if the operation was successful or FALSE if an error occurred.
     */
    @Override
    public boolean resetPassword(String a_PinCode)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"resetPassword");
        
        boolean bResult = false;

        if (mDPM != null)
        {
            // The platform returns false when the password does not meet the current password
            // policy. That outcome is only logged here.
            bResult = mDPM.resetPassword(a_PinCode, 1);
            
            if(!bResult)
            {
                Log.e("CLONEPHONE", TAG+"resetPassword: failed to reset password.");
            }
        }
        else
        {
            Log.e("CLONEPHONE", TAG+"resetPassword: DPM not defined.");
        }

        return bResult;
    }

    /**
     * Resets the inactivity time setting if the device defines it
     */
    @Override
    public void enableLockPhone()
    {
        // The "inactivity_time" key is written only if it already exists, so devices that don't
        // define it get no new system setting. Any existing value is replaced by 0.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"enableLockPhone");

        String inactivityTime = Settings.System.getString(mContext.getContentResolver(), INACTIVITY_TIME);
        if( inactivityTime != null )
        {
            Settings.System.putInt(mContext.getContentResolver(), INACTIVITY_TIME, 0);
        }
    }

	/**
     * tells if the location provider is enabled
     */
    @Override
    public boolean isLocationProviderEnabled(String a_Provider)
    {
        boolean bResult = false;
            // retrieve security settings
        bResult = Settings.Secure.isLocationProviderEnabled( mContext.getContentResolver(), a_Provider);
        	
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"isLocationProviderEnabled: provider="+a_Provider+", enabled="+bResult);
        
        return bResult;
    }
    
}

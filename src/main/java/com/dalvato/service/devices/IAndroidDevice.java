package com.dalvato.service.devices;

import android.content.Context;

/**
 * This class hold the list of related properties to the android smartphone
 *
 */
public interface IAndroidDevice
{
    /**
     * Load default accounts
     * @param a_Context
     */
    public void loadContactDefaultAccounts(Context a_Context);
    /**
     * Give the default account name for contact type
     */
    public String getDefaultAccountName();
    
    /**
     * Give the default account type for contact type
     */
    public String getDefaultAccountType();

    
    /**
     * Read only account type
     * @return
     */
    public boolean isContactAccountTypeReadOnly(String a_AccountType);

    
    /**
     * Specify wether or not the display name should be
     * reversed when processing
     * @return true if the name has to be reversed
     */
    public boolean reverseFormattedName();

    /**
     * Specify that a Contact field is supported by
     * Android or not so we can avoid to insert it
     * @param a_ProviderAttribute constant of the android attribute
     * @return true if the device supports it
     */
    public boolean supportField(int a_ProviderAttribute);
    
    
    /**
     * Get the android manufacturer related key when building an intent from a manufacturer
     * @return
     */
    public String getManufacturerKey();
    
    /**
     * Give the device number of camera
     */
    public int getNumberOfCameras();

    /**
     * Display orientation
     */
    public boolean supportCameraDisplayOrientation();
    
    /**
     * Converts a birthday from the device format to a time value
     */
    public long birthdayFromDeviceFormat(String a_Birthday);
    
    /**
     * Converts a time value to the device birthday format
     */
    public String birthdayToDeviceFormat(long timeMillis);
}

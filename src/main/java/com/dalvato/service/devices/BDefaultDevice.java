/*
 * Default adaptation, chosen when no manufacturer rule matches: birthdays use the base yyyy-MM-dd
 * helpers, every field is supported, one camera is reported and no account type is read-only.
 */
package com.dalvato.service.devices;

import com.dalvato.tools.VersionTools;

import java.util.Locale;

/**
 * Standard Android adaptation 
 */
public class BDefaultDevice extends BAndroidDevice implements IAndroidDevice {
	private static final String TAG = "BDefaultDevice - ";

    public BDefaultDevice() {
	}

    /**
     * Converts time from Long (millisecond) to String yyyy-MM-dd
     * @param a_Time Birthday timestamp (ms from 01/01/1970 00:00)
     * @return the birthday as yyyy-MM-dd
     */
	@Override
	public String birthdayToDeviceFormat(long a_Time) {
		return birthdayToDateFormat(a_Time);
	}

	@Override
	public long birthdayFromDeviceFormat(String a_Birthday) {
		return birthdayFromDateTimeFormat(a_Birthday);
	}
	
	@Override
	public boolean supportField(int a_Field) {
		return true;
	}

	@Override
	public int getNumberOfCameras() {
		return 1;
	}

	@Override
	public String getManufacturerKey() {
		// No manufacturer key is reported for this default adaptation.
		return null;
	}

	@Override
	public boolean isContactAccountTypeReadOnly(String a_ContactAccountType) {
		return false;
	}

	@Override
	public boolean reverseFormattedName() {
		// False only for an exact match with Locale.FRANCE or Locale.FRENCH; en_US and fr_CA give
		// true, fr_FR gives false.
		return !((Locale.getDefault().equals(Locale.FRANCE)) || 
				(Locale.getDefault().equals(Locale.FRENCH)));
	}

	@Override
	public boolean supportCameraDisplayOrientation() {
		return (VersionTools.getSdkVersion() >= 8);
	}

}

package com.dalvato.service.devices;

import java.util.Locale;

/**
 * Nexus One adaptation 
 */
public class BNexusOneDevice extends BAndroidDevice implements IAndroidDevice {
	private static final String TAG = "BNexusOneDevice - ";

	public BNexusOneDevice() {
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
		// Unparsable text yields 0.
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
		// The key equals the model string the factory matches for this adaptation.
		return AndroidDeviceFactory.NEXUSONE_KEY;
	}

	@Override
	public boolean isContactAccountTypeReadOnly(String a_ContactAccountType) {
		return false;
	}	
	
	@Override
	public boolean reverseFormattedName() {	
		// Reversed unless the default locale is exactly fr_FR or bare fr.
		return !((Locale.getDefault().equals(Locale.FRANCE)) || 
				(Locale.getDefault().equals(Locale.FRENCH)));
	}
	
}

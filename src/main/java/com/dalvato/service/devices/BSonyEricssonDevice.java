package com.dalvato.service.devices;

/**
 * Sony Ericsson adaptation 
 */
public class BSonyEricssonDevice extends BAndroidDevice implements IAndroidDevice {

    public BSonyEricssonDevice() {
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
		// Returns "semc" even when the factory picked this adaptation through the "sony" key.
		return AndroidDeviceFactory.SONYERICSSON_KEY;
	}

	@Override
	public boolean isContactAccountTypeReadOnly(String a_ContactAccountType) {
		return false;
	}
	
	@Override
	public boolean reverseFormattedName() {
		// Always reversed whatever the locale, unlike the other adaptations.
		return true;
	}

}

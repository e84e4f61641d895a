/*
 * Samsung adaptation: birthdays use the base yyyy-MM-dd helpers, every field is supported, name
 * order follows the French-locale rule, and the camera count depends on the model.
 */
package com.dalvato.service.devices;

import java.util.Locale;

/**
 * Samsung adaptation 
 */
public class BSamsungDevice extends BAndroidDevice implements IAndroidDevice {
	private static final String TAG = "BSamsungDevice - ";

	public BSamsungDevice() {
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
		String model = BAndroidDevice.getDeviceModel();
		// getDeviceModel lower-cases the model, so any model containing "gt-s5830", such as
		// "gt-s5830i", reports 1 camera; every other Samsung model reports 2.
		return model.contains("gt-s5830") ? 1 : 2;
	}

	@Override
	public String getManufacturerKey() {
		return AndroidDeviceFactory.SAMSUNG_KEY;
	}

	@Override
	public boolean isContactAccountTypeReadOnly(String a_ContactAccountType) {
		return false;
	}
	
	@Override
	public boolean reverseFormattedName() {
		return !((Locale.getDefault().equals(Locale.FRANCE)) || 
				(Locale.getDefault().equals(Locale.FRENCH)));
	}	

}

package com.dalvato.service.devices;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Locale;

/**
 * Motorola adaptation 
 */
public class BMotorolaDevice extends BAndroidDevice implements IAndroidDevice {
	private static final String TAG = BMotorolaDevice.class.getSimpleName() + " - ";

    public BMotorolaDevice() {
	}

    /**
     * Converts time from Long (millisecond) to String
     * @param a_Time Birthday timestamp (ms from 01/01/1970 00:00)
     * @return the timestamp as a String
     */
	@Override
	public String birthdayToDeviceFormat(long a_Time) {
		// The birthday is kept as raw millisecond text, so 0 becomes "0", with no date format or
		// time zone involved.
		return Long.toString(a_Time);
	}

	/**
     * Converts time from String to Long (millisecond)
     * @param a_Birthday timestamp (ms from 01/01/1970 00:00) in String
     * @return Birthday timestamp (ms from 01/01/1970 00:00), 0 if it cannot be parsed
     */
	@Override
	public long birthdayFromDeviceFormat(String a_Birthday) {
		// Null, blank, spaced or non-numeric text yields 0, which cannot be told apart from a real
		// timestamp of 0.
		long birthday = 0;
		try {
			birthday = Long.parseLong(a_Birthday);
		} catch (NumberFormatException e) {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "birthdayFromDeviceFormat", e);
            }
        }
		return birthday;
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
		return AndroidDeviceFactory.MOTOROLA_KEY;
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

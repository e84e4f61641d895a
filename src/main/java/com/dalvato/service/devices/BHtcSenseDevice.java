/*
 * Device adaptation that replaces BAndroidDevice behaviour with fixed answers: every field is
 * supported, there is one camera, no account type is read-only, and birthdays are written as a
 * date but read back as a date-time.
 */
package com.dalvato.service.devices;

import java.util.Locale;

/**
 * HTC Sense adaptation
 */
public class BHtcSenseDevice extends BAndroidDevice implements IAndroidDevice {

	public BHtcSenseDevice() {
	}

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
		return AndroidDeviceFactory.HTCSENSE_KEY;
	}

	@Override
	public boolean isContactAccountTypeReadOnly(String a_ContactAccountType) {
		return false;
	}

	@Override
	public boolean reverseFormattedName() {
		// Names are reversed for every default locale except Locale.FRANCE and Locale.FRENCH. For
		// example, en_GB gives true and fr_FR gives false, while fr_CA matches neither and so also
		// gives true.
		return !((Locale.getDefault().equals(Locale.FRANCE)) ||
				(Locale.getDefault().equals(Locale.FRENCH)));
	}
}

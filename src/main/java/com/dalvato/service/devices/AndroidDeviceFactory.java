package com.dalvato.service.devices;

import android.content.Context;

import com.dalvato.tools.Utils;

/**
 * Create the device object to apply proper adaption 
 */
public class AndroidDeviceFactory {
	public static final String NEXUSONE_KEY = "nexus one";
	public static final String SAMSUNG_KEY = "samsung";
	public static final String HTCSENSE_KEY = "htcsense";
	public static final String SONYERICSSON_KEY = "semc";
	public static final String SONY_KEY = "sony";
	public static final String MOTOROLA_KEY = "motorola";

	/**
	 * Return the appropriate adaptation using the manufacturer and the model.
	 * The checks are made in a fixed order; the first match wins.
	 * @param a_Context the context used to detect an HTC Sense phone
	 * @return The phone adaptation
	 */
	public static IAndroidDevice createDevice(Context a_Context) {
		// Both values come back lower-cased, which the lower-case keys below rely on.
		String man = BAndroidDevice.getDeviceManufacturer();
		String model = BAndroidDevice.getDeviceModel();
		
		// Checks run in this order and the first match wins, so an HTC Sense phone gets its
		// adaptation whatever its manufacturer or model say.
		if (Utils.isHtcSensePhone(a_Context)) {
			return new BHtcSenseDevice();
		} else if (man.equalsIgnoreCase(SAMSUNG_KEY) || man.contains(SAMSUNG_KEY)) {
			return new BSamsungDevice();
		} else if (model.equalsIgnoreCase(NEXUSONE_KEY) || model.contains(NEXUSONE_KEY)) {
			return new BNexusOneDevice();
		} else if (man.contains(SONYERICSSON_KEY)) {
			return new BSonyEricssonDevice();
		} else if (man.contains(SONY_KEY)) {
			return new BSonyEricssonDevice();
		} else if (man.contains(MOTOROLA_KEY)) {
			return new BMotorolaDevice();
		} else {
			return new BDefaultDevice();
		}
	}
}

/*
 * Plain holder for one entry of the devices list, filled through its setters; no matching happens
 * here. The model and manufacturer are the keys an entry is matched on, the device class names the
 * adaptation to create, and the contact account belongs to that device. Every field starts as null
 * or false until it is set.
 */
package com.dalvato.service.devices;

import com.dalvato.account.ContactAccount;

/**
 * A device entry of the devices list: the model and manufacturer it matches, the device class to
 * use for it and its contact account.
 */
public class Device {

	/** model name, empty or "*" for any */
	private String _deviceModel;

	/** manufacturer name, empty or "*" for any */
	private String _deviceManufacturer;

	/** class of the device adaptation */
	private String _deviceClass;

	/** true if the application is embedded on the device */
	private boolean _embedded;

	/** the contact account of the device */
	private ContactAccount _contactAccount;

	public Device() {
	}

	/**
	 * Returned exactly as set; the empty and "*" wildcards are not interpreted here.
	 */
	public String getDeviceModel() {
		return _deviceModel;
	}

	public void setDeviceModel(String a_DeviceModel) {
		_deviceModel = a_DeviceModel;
	}

	public String getDeviceManufacturer() {
		return _deviceManufacturer;
	}

	public void setDeviceManufacturer(String a_DeviceManufacturer) {
		_deviceManufacturer = a_DeviceManufacturer;
	}

	/**
	 * The class is held as a name only; nothing here checks that it exists.
	 */
	public String getDeviceClass() {
		return _deviceClass;
	}

	public void setDeviceClass(String a_DeviceClass) {
		_deviceClass = a_DeviceClass;
	}

	public void setEmbedded(boolean a_Embedded) {
		_embedded = a_Embedded;
	}

	public ContactAccount getContactAccount() {
		return _contactAccount;
	}

	public void setContactAccount(ContactAccount a_ContactAccount) {
		_contactAccount = a_ContactAccount;
	}
}

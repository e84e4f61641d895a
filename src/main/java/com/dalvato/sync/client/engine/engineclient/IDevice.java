package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.http.ITransportParams;

/**
 * The device the sync runs on: its identity, its software and the traits the sync depends on.
 */
public interface IDevice
{
	/**
	 * Initializes the device.
	 * 
	 * @param a_Context application context
	 * @param a_ProductName name of the product
	 */
	public void init(Context a_Context, String a_ProductName);

	/** @return unique id of the device */
	public String getDeviceId();

	/** @return key of the device given by the server, empty if none */
	public String getDeviceKey();

	/** @return name of the platform */
	public String getPlateformName();

	/** @return manufacturer and model */
	public String getFullModelName();

	/** @return maker of the device */
	public String getOEM();

	/** @return maker of the software */
	public String getSoftwareManufacturer();

	/** @return version of the system */
	public String getSoftwareVersion();

	/** @return system information */
	public TDeviceInfo getSystemInfo();

	/** @return true on an emulator */
	public boolean isEmulator();

	/** @return true if contacts use the old (pre 2.0 contacts API) encoding */
	public boolean oldEncoding();

	/** @return true if the contacts written must be put in a visible group */
	public boolean forceContactAsVisible();

	/** @return delay (ms) between a server alert and the sync it starts */
	public long getSyncDelayAfterSan();

	/**
	 * @param a_Url request URL
	 * @param a_Params transport parameters of the request
	 * @return the URL with the parameters the device adds
	 */
	public String addUrlParameters(String a_Url, ITransportParams a_Params);
}

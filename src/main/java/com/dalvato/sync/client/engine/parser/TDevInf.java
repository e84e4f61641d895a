/*
 * Plain holder for the device description; the three flags default to false, and DataStores stays
 * null until the caller fills it.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Device information (DevInf 1.2) of a device and its datastores.
 */
public class TDevInf
{
	public String		Manufacturer;
	public String		Model;
	public String		OEM;
	public String		Firmware;
	public String		Software;
	public String		Hardware;
	public String		DeviceId;
	public String		DeviceType;
	public boolean		Utc;
	public boolean		SupportLargeObjs;
	public boolean		SupportNumberOfChanges;
	public TDataStore[]	DataStores;

	public TDevInf()
	{
		super();
	}
}

/*
 * Plain holder; the device information sits in DevInf and is addressed by Source, and CmdId starts
 * at 0.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Put command carrying a device information (Source ./devinf12, Type its content type).
 */
public class TPut
{
	public int				CmdId;
	public String			Type;
	public TSourceTarget	Source;
	public TDevInf			DevInf;

	public TPut()
	{
		super();
	}
}

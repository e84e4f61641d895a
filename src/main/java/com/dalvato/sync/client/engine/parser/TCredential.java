/*
 * Plain holder of the header credential; the constructor leaves all three fields null.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * SyncML Cred: Type (syncml:auth-basic, syncml:auth-md5), Format (b64, md5) and the data.
 */
public class TCredential
{
	public String	Format;
	public String	Type;
	public String	Data;

	public TCredential()
	{
		super();
	}
}

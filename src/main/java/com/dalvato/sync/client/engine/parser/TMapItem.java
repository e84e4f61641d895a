/*
 * Unlike most holders here, the constructor creates both ends, so callers can set LocUri directly.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * MapItem: Source is the client id, Target the server id.
 */
public class TMapItem
{
	public TSourceTarget	Source;
	public TSourceTarget	Target;

	public TMapItem()
	{
		super();
		Source = new TSourceTarget();
		Target = new TSourceTarget();
	}
}

package com.dalvato.sync.client.engine.engineclient;

/**
 * A server item id given to a database of a sync (used by the command tasks 2001 and 2003).
 */
public class TUids
{
	/** Server id of the item */
	public String ServerUid;
}

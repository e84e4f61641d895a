package com.dalvato.sync.client.engine.engineclient;

/**
 * Mapping entry of a client item: its server id and the date it was last synchronized.
 */
public class TMappingEntry
{
	/** Server id of the item */
	public String ServerId;
	/** Date of the last sync of the item (ms) */
	public long SyncDate;
}

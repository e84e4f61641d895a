package com.dalvato.sync.client.engine.engineclient;

/**
 * Result of one item operation of a sync, kept per database in TDataBaseParameters and saved as
 * the last operations.
 */
public class TSyncResult
{
	/** Item id (client id, or server id when no client id exists) */
	public String Id;
	/** Display name of the item, may be null */
	public String DisplayName;
	/**
	 * Operation: 0 add sent, 1 add received, 2 delete sent, 3 delete received, 4 update sent,
	 * 5 update received
	 */
	public int Type;
	/** Status code of the operation, 2 while no status has been received */
	public int nError;
}

/*
 * Groups the map items sent for one source and target pair.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Map command of a datastore.
 */
public class TMap
{
	public int				CmdId;
	public TSourceTarget	Source;
	public TSourceTarget	Target;
	public TMapItem[]		Items;

	public TMap()
	{
		super();
	}
}

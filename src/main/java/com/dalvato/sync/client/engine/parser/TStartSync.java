/*
 * Holder of a Sync start; ItemsCount is a long so that sizes beyond the int range fit.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Start of a Sync command. NumberOfChanges is sent when not negative (-1 when absent);
 * ItemsCount is the size of the data to come, sent as the Sync meta Size when positive.
 */
public class TStartSync
{
	public int				CmdId;
	public boolean			NoResponse;
	public TSourceTarget	Source;
	public TSourceTarget	Target;
	public int				NumberOfChanges;
	public long				ItemsCount;

	public TStartSync()
	{
		super();
		// -1 marks the count as absent, because 0 is a count that would still be sent.
		NumberOfChanges = -1;
	}
}

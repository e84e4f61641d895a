/*
 * Plain holder of a Get; CmdId and MsgId start at 0 and Items at null.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Get command. MsgId is the id of the message that carried it.
 */
public class TGet
{
	public int		CmdId;
	public int		MsgId;
	public boolean	NoResponse;
	public String	Type;
	public TItem[]	Items;

	public TGet()
	{
		super();
	}
}

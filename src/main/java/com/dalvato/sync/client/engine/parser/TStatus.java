/*
 * Plain holder of one status answer; it points back to the answered command by message, command id
 * and kind, and may carry items.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Status command: the return code RetCode of command CmdRef (of kind Cmd, a PARSERENUM.SyncCmd
 * number) of message MsgRef. Chal carries the authentication challenge of a 401/407.
 */
public class TStatus
{
	public int			CmdId;
	public int			MsgRef;
	public int			CmdRef;
	public int			Cmd;
	public int			RetCode;
	public String		TargetRef;
	public String		SourceRef;
	public TMetaInf		Chal;
	public TItem[]		Items;

	public TStatus()
	{
		super();
	}
}

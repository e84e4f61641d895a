/*
 * Answer holder built on TCmd; the second constructor sets only TargetRef and leaves CmdRef and
 * MsgRef at 0.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Results command, the answer to the Get CmdRef of message MsgRef.
 */
public class TResults extends TCmd
{
	public int		CmdRef;
	public int		MsgRef;
	public String	TargetRef;

	public TResults()
	{
		super();
	}

	public TResults(String a_TargetRef)
	{
		super();
		TargetRef = a_TargetRef;
	}
}

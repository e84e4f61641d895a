/*
 * Holder shared by four commands, which are told apart only by the Cmd number fixed at
 * construction.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Add, Replace, Delete or Move command, Cmd being its PARSERENUM.SyncCmd number.
 */
public class TSyncCmd extends TCmd
{
	public int		Cmd;
	public boolean	SoftDelete;

	public TSyncCmd(int a_Cmd)
	{
		super();
		Cmd = a_Cmd;
	}
}

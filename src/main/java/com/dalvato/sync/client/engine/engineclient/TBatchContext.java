package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains the context of a batch command
 */
public class TBatchContext 
{
	TBatchCmd Cmd;
    TSyncCmd SyncCmd;
    TStatus Status;
    
    /**
     * Get an array of commands from context
     * @param a_Contexts the batch contexts
     * @return the array of commands
     */
	public static TBatchCmd[] getCmds(Vector a_Contexts)
	{
		TBatchCmd[] Cmds;
		
		if (a_Contexts == null)
		{
			Cmds = null;
		}
		else
		{
			int Index = 0;

			Cmds = new TBatchCmd[a_Contexts.size()];
			Enumeration e = a_Contexts.elements();
			while (e.hasMoreElements())
			{
				Cmds[Index++] = ((TBatchContext) e.nextElement()).Cmd;
			}
		}
		return Cmds;
	}
}

/*
 * Callbacks BSyncMLReader invokes as it reads a message: startMessage for the header, one call per
 * command, and endMessage with the Final flag. startSync brackets each Sync with endSync. Of all
 * the methods, only listSyncCmd and results declare IOException; these are the two calls where a
 * handler may attach an output stream.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.IOException;

/**
 * Receiver of the commands BSyncMLReader reads from a SyncML message, in message order.
 */
public interface ISyncHandler
{
	/** the SyncHdr has been read */
	public void startMessage(TSyncHeader a_Param);

	/** the SyncBody has been read; a_Final tells whether it held Final */
	public void endMessage(boolean a_Final);

	public void alert(TAlert a_Param);

	/** a Sync starts (called before its first command) */
	public void startSync(TStartSync a_StartSync);

	public void endSync();

	/**
	 * an Add, Replace, Delete or Move of one item. For Add and Replace the handler may call
	 * BSyncMLReader.setOutputStream: the data of a later chunk of the same item is then streamed
	 * into it instead of being held in TItem.Data.
	 */
	public void listSyncCmd(TSyncCmd a_Item) throws IOException;

	public void status(TStatus a_Status);

	public void map(TMap a_Param);

	public void put(TPut a_Param);

	public void get(TGet a_Param);

	/** Results; setOutputStream works as for listSyncCmd */
	public void results(TResults a_Param) throws IOException;
}

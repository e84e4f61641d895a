/*
 * Defines what the sync engine calls on one database's connector. The factory creates it and calls
 * initConnector; a sync then goes through init, open, createListIds with its id iteration, entry
 * reads and writes with itemStatus reports, and close, and terminate releases it. State written by
 * close to its stream comes back to init on a resume, so both must agree on its format.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Access of the sync engine to the items of one database.
 */
public interface IDataConnector
{
	/**
	 * Called by the connector factory once the connector is created.
	 * 
	 * @param a_Param context
	 * @param a_DbId database id
	 * @param a_StrXMLParam configuration parameters of the connector
	 * @param a_AdditionalParam factory of the additional PIMs, may be null
	 */
	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam)
	        throws IOException;

	/**
	 * @return true if the database is synchronized by the native sync adapter
	 */
	public boolean useNatifSyncAdapter();

	/**
	 * @return the capabilities of the connector
	 */
	public TConnectorCapabilities getCapabilities();

	/**
	 * Initializes the connector for a sync.
	 * 
	 * @param a_Parameters "SYNC" (Boolean), "SE" (ISyncEvent), "UI" (connector parameters), and
	 *            when removing suspended data "CR" (Integer task) and "DEVICE" (IDevice)
	 * @param a_DataInput state saved by close(DataOutputStream) when resuming, else null
	 */
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException;

	/**
	 * Releases the connector.
	 */
	public void terminate();

	/**
	 * @return true if the devinf must be exchanged with the server
	 */
	public boolean sendDevInf();

	/**
	 * Opens the database.
	 * 
	 * @param a_SyncMode sync mode (225 for a resume)
	 * @return true if a refresh (slow sync) is needed
	 */
	public boolean open(int a_SyncMode) throws SyncException;

	/**
	 * @return parameters appended to the server database name, may be null
	 */
	public String getParameters();

	/**
	 * Closes the database.
	 * 
	 * @param a_DataOutput stream receiving the state to resume with, may be null
	 */
	public void close(DataOutputStream a_DataOutput) throws SyncException;

	public boolean hasNextFolderId();

	public TSyncId nextFolderId();

	/**
	 * createListIds must run first, since it makes the list that hasNextId and nextSyncId read.
	 */
	public boolean hasNextId();

	public String nextId();

	/**
	 * @return the next id of the list made by createListIds
	 */
	public TSyncId nextSyncId(boolean a_ExitOnError) throws SyncException;

	/**
	 * Adds an item.
	 * 
	 * @return the id of the new item, null while a truncated item is not complete
	 */
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException;

	/**
	 * Replaces an item.
	 * 
	 * @return the new hash code of the item
	 */
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException;

	/**
	 * One overload takes the engine's TSyncId, the other a bare id text.
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException;

	public void deleteEntry(String a_Id) throws SyncException;

	/**
	 * a_ParentId is the new parent, given as in addEntry.
	 */
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException;

	/**
	 * Reads an item.
	 * 
	 * @param a_Id item, null to go on with the item whose data is not all sent
	 * @param a_MaxSize room left in the message
	 * @param a_Partial field level
	 */
	public TSyncItem getEntry(TSyncId a_Id, int a_MaxSize, boolean a_Partial) throws SyncException;

	/**
	 * Unlike the other getEntry, it takes several ids and no field-level flag; a_MaxSize is again
	 * the room left in the message.
	 */
	public TSyncItem getEntry(String[] a_Ids, int a_MaxSize) throws SyncException;

	/**
	 * @return true while the data of the last item read is not all sent
	 */
	public boolean hasMoreData();

	/**
	 * Reports the status received for an item.
	 */
	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_Status);

	/**
	 * Makes the list of ids read by hasNextId/nextSyncId.
	 * 
	 * @param a_SlowSync all items are listed
	 * @param a_Refresh refresh forced by the server
	 * @param a_LastSync date of the last sync, 0 for all
	 */
	public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException;

	/**
	 * @return number of items of the database
	 */
	public int getCount();

	public TDataStore getDataStore();

	public void setDataStore(TDataStore a_DataStore);

	/**
	 * @return the sync name of the database (as "./Address")
	 */
	public String getLocalName();

	public TProperty[] getFilterFields();

	public String getFilterRecord();

	public boolean isBatchMode();

	public void startBatchMode();

	/**
	 * The only batch call that declares an exception, so a caller ending batch mode has to deal
	 * with BatchModeException.
	 */
	public void endBatchMode() throws BatchModeException;
}

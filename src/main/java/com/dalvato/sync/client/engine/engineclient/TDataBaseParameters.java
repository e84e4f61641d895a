package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TProperty;

import java.util.LinkedHashMap;

/**
 * Parameters and results of one database of a sync.
 */
public class TDataBaseParameters
{
	/** Database id */
	public int DbId;
	/** Sync task (sync mode, or 2001 to 2003 for the command tasks) */
	public int nSyncTask;
	/** Error of this database, 0 when none */
	public int LastError;
	/** 1 when this is the first sync of the database, else 0 */
	public int FirstSync;
	/** Parameters handed to the connector ("UI") */
	public Object ConnectorParameters;
	/** Server item ids the command tasks work on, may be null */
	public TUids[] Uids;
	/** Filter record sent with the Alert when the connector has none */
	public String FilterRecord;
	/** Filter fields sent with the Alert when the connector has none */
	public TProperty[] FilterFields;
	/** Results of the items, by id (TSyncResult) */
	public LinkedHashMap ItemsStatus;
	/** Results of the folders, by id (TSyncResult) */
	public LinkedHashMap FoldersStatus;
	/**
	 * Counts of the session. Rows: 0 sent to the server with a success status, 1 sent to the
	 * server in all, 2 received and applied on the device, 3 received in all. Columns: 0 added,
	 * 1 deleted, 2 updated.
	 */
	public int[][] ResultsValues = new int[4][3];
}

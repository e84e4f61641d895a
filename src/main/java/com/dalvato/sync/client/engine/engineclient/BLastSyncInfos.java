/*
 * Holds the state of one sync session between runs and feeds the sync history. During a sync,
 * addDatabase builds the database list, the setters record the session values, and
 * determineSyncResult counts each database's item and folder results and settles the errors. The
 * next save, overridden here, stores the object through BPersistentObject and, because
 * determineSyncResult raised a pending flag, also hands the session to SyncProvider once. A load
 * reads back only the scalar values, the first-sync flags and, per database, its id, task, error,
 * first-sync value and twelve counts.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Information on the last sync: its databases with their results, date, duration, error and
 * size, and the first-sync flag of each database. Saving it also writes the session to the sync
 * history and the last operations of SyncProvider.
 */
public class BLastSyncInfos extends BPersistentObject
{
	/**
	 * Joined to the custom prefix in getObjectId to form the storage id; with no prefix set, the
	 * id is this text alone.
	 */
	private static final String OBJECT_ID = "lastsyncinfos";

	/** Status codes from this one to MAX_OK_CODE are successes */
	private static final int MIN_OK_CODE = 200;
	private static final int MAX_OK_CODE = 299;

	/**
	 * Kept for the SyncProvider calls in save; the base class uses the context only to build its
	 * persistence manager.
	 */
	private Object _context;

	/**
	 * Databases (TDataBaseParameters) of the running sync, or after a load or a save those of
	 * the last one
	 */
	private ArrayList _databases = new ArrayList();

	/** First-sync flag (Boolean) by database id (Integer) */
	private HashMap _firstSync = new HashMap();

	/**
	 * These six values open the stored record, in this order, and each setter also raises
	 * _hasChanged.
	 */
	private long _lastSyncDate;
	private long _lastSyncDuration;
	private int _lastSyncError;
	private int _lastSyncSize;
	private int _lastSyncType;
	private boolean _lastSyncAuto;

	/** Maximum number of successful and of failed operations kept per database */
	private int _syncLastOperationsListSize;

	/** Set by determineSyncResult: the next save writes the session to the history */
	private boolean _resultPending;

	/**
	 * @param a_Context application context
	 */
	public BLastSyncInfos(Object a_Context)
	{
		super(a_Context);
		_context = a_Context;
	}

	/**
	 * Adds a database to the running sync.
	 * 
	 * @return the parameters of the database
	 */
	public TDataBaseParameters addDatabase(int a_DbId, int a_nSyncTask, Object a_ConnectorParam, TUids[] a_Uids)
	{
		TDataBaseParameters dbParam = new TDataBaseParameters();
		dbParam.DbId = a_DbId;
		dbParam.nSyncTask = a_nSyncTask;
		dbParam.ConnectorParameters = a_ConnectorParam;
		dbParam.Uids = a_Uids;
		Boolean firstSync = getFirstSync(a_DbId);
		// A missing flag (database never synced) and a true flag both give 1, so only a flag set
		// to false gives 0.
		dbParam.FirstSync = (firstSync == null || firstSync.booleanValue()) ? 1 : 0;
		// The list is not checked for the id, so adding the same database twice lists it twice and
		// both entries reach the history.
		_databases.add(dbParam);
		_hasChanged = true;
		return dbParam;
	}

	/**
	 * @return iterator on the databases (TDataBaseParameters)
	 */
	public Iterator getDatabases()
	{
		return _databases.iterator();
	}

	public int getNbDatabases()
	{
		return _databases.size();
	}

	public TDataBaseParameters getDatabase(int a_Index)
	{
		return (TDataBaseParameters) _databases.get(a_Index);
	}

	public TDataBaseParameters getLastDatabase(int a_Index)
	{
		return (TDataBaseParameters) _databases.get(a_Index);
	}

	public int getLastNbDatabases()
	{
		return _databases.size();
	}

	/**
	 * The live list is returned, so changes a caller makes to it are written by the next save.
	 */
	public ArrayList getLastDatabases()
	{
		return _databases;
	}

	/**
	 * Removes every database.
	 */
	public void freeDataBases()
	{
		// A new list is assigned rather than the old one cleared, so a list returned earlier by
		// getLastDatabases keeps its entries.
		_databases = new ArrayList();
		_hasChanged = true;
	}

	/**
	 * @return the first-sync flag of a database, null if the database never synced
	 */
	public Boolean getFirstSync(int a_DbId)
	{
		return (Boolean) _firstSync.get(Integer.valueOf(a_DbId));
	}

	public void setFirstSync(int a_DbId, boolean a_FirstSync)
	{
		// put returns the previous flag, so one lookup both stores and tests; setting the same
		// value again neither marks a change nor saves.
		Boolean old = (Boolean) _firstSync.put(Integer.valueOf(a_DbId), Boolean.valueOf(a_FirstSync));
		if (old == null || old.booleanValue() != a_FirstSync) {
			// Because save is overridden, a change made after determineSyncResult also writes the
			// pending history at this point.
			_hasChanged = true;
			// Saved at once: the flag is cleared after the session and its save.
			save();
		}
	}

	public void setLastSyncAuto(boolean a_Auto)
	{
		_lastSyncAuto = a_Auto;
		_hasChanged = true;
	}

	public void setLastSyncDate(long a_Date)
	{
		_lastSyncDate = a_Date;
		_hasChanged = true;
	}

	public void setLastSyncDuration(long a_Duration)
	{
		_lastSyncDuration = a_Duration;
		_hasChanged = true;
	}

	public void setLastSyncError(int a_Error)
	{
		_lastSyncError = a_Error;
		_hasChanged = true;
	}

	public int getLastSyncError()
	{
		return _lastSyncError;
	}

	public void setLastSyncSize(int a_Size)
	{
		_lastSyncSize = a_Size;
		_hasChanged = true;
	}

	/**
	 * @param a_Type 0 backup, 1 restore, 2 sync
	 */
	public void setLastSyncType(int a_Type)
	{
		_lastSyncType = a_Type;
		_hasChanged = true;
	}

	public int getLastSyncType()
	{
		return _lastSyncType;
	}

	/**
	 * Neither stored nor reset by setDefaultValues; zero or less makes save skip the last
	 * operations.
	 */
	public void setSyncLastOperationsListSize(int a_Size)
	{
		_syncLastOperationsListSize = a_Size;
	}

	/**
	 * Counts the results of each database into its ResultsValues and sets the errors. A database
	 * without error takes the sync error, or 8225 (partial sync) when an item failed; a sync
	 * without error takes the first error of its databases.
	 */
	public void determineSyncResult()
	{
		for (int i = 0; i < _databases.size(); i++) {
			TDataBaseParameters dbParam = (TDataBaseParameters) _databases.get(i);
			// New counts on each call, so calling twice does not double them; rows 0 and 1 are
			// sent successes and totals, rows 2 and 3 received successes and totals, columns add,
			// delete, update.
			dbParam.ResultsValues = new int[4][3];
			int failed = countResults(dbParam.ResultsValues, dbParam.ItemsStatus)
			        + countResults(dbParam.ResultsValues, dbParam.FoldersStatus);
			// A database keeps its own error, else takes the session error, else gets 8225 when
			// anything failed; for example session error 0, no database error and 2 failed items
			// give 8225.
			if (dbParam.LastError == 0) {
				if (_lastSyncError != 0) {
					dbParam.LastError = _lastSyncError;
				}
				else if (failed > 0) {
					dbParam.LastError = 8225;
				}
			}
		}
		// The session error is filled in only when empty, with the first non-zero database error
		// in list order; in the example it becomes 8225 unless an earlier database had an error.
		if (_lastSyncError == 0) {
			for (int i = 0; i < _databases.size(); i++) {
				int error = ((TDataBaseParameters) _databases.get(i)).LastError;
				if (error != 0) {
					_lastSyncError = error;
					break;
				}
			}
		}
		// Read and cleared by the next save, so the history is written once per call.
		_resultPending = true;
		_hasChanged = true;
	}

	/**
	 * Adds results (TSyncResult) to the counts: the type gives the row pair (sent or received)
	 * and the column (added, deleted, updated).
	 * 
	 * @return number of failed results
	 */
	private static int countResults(int[][] a_Values, LinkedHashMap a_Results)
	{
		int failed = 0;
		if (a_Results != null) {
			Iterator it = a_Results.values().iterator();
			while (it.hasNext()) {
				TSyncResult result = (TSyncResult) it.next();
				// Types 0, 2, 4 are sent, 1, 3, 5 received; 0/1 add, 2/3 delete, 4/5 update
				int row = (result.Type % 2 == 0) ? 0 : 2;
				int column = result.Type / 2;
				// Types 6 and above have no column and are neither counted nor reported as failed.
				if (column > 2) {
					continue;
				}
				a_Values[row + 1][column]++;
				if (isOk(result.nError)) {
					a_Values[row][column]++;
				}
				else {
					// Any code outside 200 to 299 counts as failed, 0 included.
					failed++;
				}
			}
		}
		return failed;
	}

	private static boolean isOk(int a_Code)
	{
		return a_Code >= MIN_OK_CODE && a_Code <= MAX_OK_CODE;
	}

	/**
	 * Stores the infos. After determineSyncResult, it also writes the session to the sync
	 * history and the last operations of each database.
	 */
	@Override
	public void save()
	{
		// The object is stored before the history, so a failure in the SyncProvider calls below
		// leaves the stored infos in place.
		super.save();
		if (_resultPending) {
			// Cleared before the calls, so a failure is not retried by a later save.
			_resultPending = false;
			try {
				// Only item statuses go to the last operations; folder statuses only feed the
				// counts.
				if (_syncLastOperationsListSize > 0) {
					for (int i = 0; i < _databases.size(); i++) {
						TDataBaseParameters dbParam = (TDataBaseParameters) _databases.get(i);
						SyncProvider.saveSyncLastOperations(_context, dbParam.DbId, _lastSyncDate,
						        dbParam.ItemsStatus, _syncLastOperationsListSize);
					}
				}
				// With no successful item, -1 and null are passed as the type and name.
				TSyncResult last = getLastResult();
				SyncProvider.saveHistory(_context, 0, _lastSyncDate, _lastSyncDuration, _lastSyncType,
				        _lastSyncAuto, _lastSyncError, _lastSyncSize, _databases, true,
				        (last != null) ? last.Type : -1, (last != null) ? last.DisplayName : null);
			} catch (RuntimeException ex) {
				// The history is not needed to go on with the sync
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
				}
			}
		}
	}

	/**
	 * @return the last successful item result of the session, null if none
	 */
	private TSyncResult getLastResult()
	{
		TSyncResult last = null;
		// Each success replaces the one before, so the result kept is the last success of the last
		// database having one, in list order and in its LinkedHashMap insertion order.
		for (int i = 0; i < _databases.size(); i++) {
			LinkedHashMap results = ((TDataBaseParameters) _databases.get(i)).ItemsStatus;
			if (results != null) {
				Iterator it = results.values().iterator();
				while (it.hasNext()) {
					TSyncResult result = (TSyncResult) it.next();
					if (isOk(result.nError)) {
						last = result;
					}
				}
			}
		}
		return last;
	}

	@Override
	public String getObjectId()
	{
		return _objectIdCustomPrefix + OBJECT_ID;
	}

	@Override
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException
	{
		// The read order must match writeInfosToOutputStream exactly; a change to one must be made
		// to the other or stored objects are misread.
		_lastSyncDate = a_DataInputStream.readLong();
		_lastSyncDuration = a_DataInputStream.readLong();
		_lastSyncError = a_DataInputStream.readInt();
		_lastSyncSize = a_DataInputStream.readInt();
		_lastSyncType = a_DataInputStream.readInt();
		_lastSyncAuto = a_DataInputStream.readBoolean();

		int count = a_DataInputStream.readInt();
		_firstSync = new HashMap();
		for (int i = 0; i < count; i++) {
			int dbId = a_DataInputStream.readInt();
			_firstSync.put(Integer.valueOf(dbId), Boolean.valueOf(a_DataInputStream.readBoolean()));
		}

		// Databases are rebuilt from the stored fields only; statuses, uids and connector
		// parameters are not restored.
		count = a_DataInputStream.readInt();
		_databases = new ArrayList(count);
		for (int i = 0; i < count; i++) {
			TDataBaseParameters dbParam = new TDataBaseParameters();
			dbParam.DbId = a_DataInputStream.readInt();
			dbParam.nSyncTask = a_DataInputStream.readInt();
			dbParam.LastError = a_DataInputStream.readInt();
			dbParam.FirstSync = a_DataInputStream.readInt();
			for (int row = 0; row < 4; row++) {
				for (int column = 0; column < 3; column++) {
					dbParam.ResultsValues[row][column] = a_DataInputStream.readInt();
				}
			}
			_databases.add(dbParam);
		}
	}

	@Override
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException
	{
		a_DataOutputStream.writeLong(_lastSyncDate);
		a_DataOutputStream.writeLong(_lastSyncDuration);
		a_DataOutputStream.writeInt(_lastSyncError);
		a_DataOutputStream.writeInt(_lastSyncSize);
		a_DataOutputStream.writeInt(_lastSyncType);
		a_DataOutputStream.writeBoolean(_lastSyncAuto);

		// HashMap order is arbitrary, but the flags are read back into a HashMap, so the order
		// does not matter.
		a_DataOutputStream.writeInt(_firstSync.size());
		Iterator it = _firstSync.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			a_DataOutputStream.writeInt(((Integer) entry.getKey()).intValue());
			a_DataOutputStream.writeBoolean(((Boolean) entry.getValue()).booleanValue());
		}

		// Each database takes four ints plus the 4 by 3 counts, 16 ints in all; ResultsValues is
		// read for every database, as determineSyncResult sets it.
		a_DataOutputStream.writeInt(_databases.size());
		for (int i = 0; i < _databases.size(); i++) {
			TDataBaseParameters dbParam = (TDataBaseParameters) _databases.get(i);
			a_DataOutputStream.writeInt(dbParam.DbId);
			a_DataOutputStream.writeInt(dbParam.nSyncTask);
			a_DataOutputStream.writeInt(dbParam.LastError);
			a_DataOutputStream.writeInt(dbParam.FirstSync);
			for (int row = 0; row < 4; row++) {
				for (int column = 0; column < 3; column++) {
					a_DataOutputStream.writeInt(dbParam.ResultsValues[row][column]);
				}
			}
		}
	}

	@Override
	public void setDefaultValues()
	{
		// Only stored values are reset; the last-operations size and the pending-history flag keep
		// their values.
		_lastSyncDate = 0;
		_lastSyncDuration = 0;
		_lastSyncError = 0;
		_lastSyncSize = 0;
		_lastSyncType = 0;
		_lastSyncAuto = false;
		_firstSync = new HashMap();
		_databases = new ArrayList();
	}
}

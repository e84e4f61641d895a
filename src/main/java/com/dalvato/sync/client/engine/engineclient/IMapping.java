/*
 * Declares the stored sync mapping of one database, where each TSyncId entry links a client id to
 * a server id, a hash code and a status. Entries can be written at once or kept pending until
 * commit, commit(String) or commitIfNeeded stores them. The start and end dates live in memory
 * until save or revert writes them. During a sync the caller can take each known client id with
 * getAndRemove; whatever getLastEntries still returns afterwards are loaded entries that were
 * never taken.
 */
package com.dalvato.sync.client.engine.engineclient;

import java.util.Iterator;

/**
 * Stored mapping of the items of one database: client id, server id, hash code and status of
 * each item synced, and the dates of the last sync.
 */
public interface IMapping
{
	/** Loads the dates and the stored entries */
	public void load();

	/** Stores the dates */
	public void save();

	/** Stores the dates held in memory, dropping the other changes not committed */
	public void revert();

	/** Removes every entry and the dates */
	public void removeAll();

	/** @return true when no stored entry is left to compare with */
	public boolean isEmpty();

	/**
	 * Start date of the last sync, as held in memory; save() or revert() stores it.
	 */
	public long getLastStartSyncDate();

	/**
	 * Changes only the in-memory value until save() or revert() stores the dates.
	 */
	public void setLastStartSyncDate(long a_Date);

	/**
	 * End date of the last sync, as held in memory; save() or revert() stores it.
	 */
	public long getLastEndSyncDate();

	/**
	 * Changes only the in-memory value until save() or revert() stores the dates.
	 */
	public void setLastEndSyncDate(long a_Date);

	/** Stores an entry at once */
	public void add(TSyncId a_SyncId);

	/** Adds an entry, stored at once or, when deferred, by commit */
	public void add(TSyncId a_SyncId, boolean a_Deferred);

	/** Updates an entry, stored at once or, when deferred, by commit */
	public void update(TSyncId a_SyncId, boolean a_Deferred);

	/** Updates the stored entry of a client id */
	public void update(String a_LocalId, String a_SyncId, long a_Hashcode, int a_Status, long a_SyncDate);

	/** Removes a stored entry at once */
	public void delete(TSyncId a_SyncId);

	/** Removes an entry, at once or, when deferred, by commit */
	public void delete(TSyncId a_SyncId, boolean a_Deferred);

	/** Marks an entry as unchanged since the last sync */
	public void setUnchanged(TSyncId a_SyncId);

	/** @return the entry of a client id, pending or loaded, null if unknown */
	public TSyncId get(String a_Id);

	/** @return the loaded entry of a client id, removed from the loaded ones, null if unknown */
	public TSyncId getAndRemove(String a_Id);

	/** @return the loaded entries not taken by getAndRemove, null if nothing is loaded */
	public Iterator getLastEntries();

	/** @return true if a client id is stored */
	public boolean exist(String a_Id);

	/** Removes the stored entry of a client id */
	public void removeWithValue(String a_Id);

	/** @return the client id stored for a server id, null if none */
	public String getItemIdWithSyncId(String a_SyncId);

	/** Stores every pending entry */
	public void commit();

	/** Stores the pending entry of a client id */
	public void commit(String a_Id);

	/**
	 * Stores the pending entries that no status will commit.
	 * 
	 * @param a_OutOfFilterOnly true to store only the entries outside the filter, which are not
	 *            sent; false to store all of them
	 */
	public void commitIfNeeded(boolean a_OutOfFilterOnly);

	/** Logs the stored mapping */
	public void dump();
}

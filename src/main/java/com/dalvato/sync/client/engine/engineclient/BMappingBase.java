/*
 * Keeps a database's sync mapping in memory: entries loaded by the subclass sit in _syncIdsMap,
 * while add, update and delete with a_Deferred set only queue the entry in _syncIds. commit and
 * commitIfNeeded later take queued entries out and pass them to store, which stamps the current
 * time and dispatches on the entry state to the immediate add, update or delete that the subclass
 * backs with storage. Lookups check the queue before the loaded entries, so a queued change
 * shadows the stored one.
 */
package com.dalvato.sync.client.engine.engineclient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory part of a mapping: the dates, the entries loaded from the storage and the pending
 * entries. The storage is left to the subclass.
 */
public abstract class BMappingBase implements IMapping
{
	/** Database id, as the text stored in the dbId column */
	protected String mDbId;

	/** Server mode: the server id of each entry is stored too */
	protected boolean mModeServer;

	protected long _lastStartSyncDate;

	protected long _lastEndSyncDate;

	/** True until stored entries are loaded, and again after removeAll */
	protected boolean _empty;

	/** Entries loaded from the storage, by client id */
	protected HashMap<String, TSyncId> _syncIdsMap;

	/** Pending entries, by client id; their state (1 add, 2 update, 3 delete) says how to store them */
	protected Map<String, TSyncId> _syncIds;

	/**
	 * @param a_Context context of the storage
	 * @param a_DbId database id
	 * @param a_ModeServer server mode
	 */
	public BMappingBase(Object a_Context, int a_DbId, boolean a_ModeServer)
	{
		mDbId = Integer.toString(a_DbId);
		mModeServer = a_ModeServer;
		_empty = true;
		_syncIdsMap = new HashMap<String, TSyncId>();
		_syncIds = new LinkedHashMap<String, TSyncId>();
	}

	@Override
	public boolean isEmpty()
	{
		return _empty || _syncIdsMap == null || _syncIdsMap.isEmpty();
	}

	@Override
	public long getLastStartSyncDate()
	{
		return _lastStartSyncDate;
	}

	@Override
	public void setLastStartSyncDate(long a_Date)
	{
		_lastStartSyncDate = a_Date;
	}

	@Override
	public long getLastEndSyncDate()
	{
		return _lastEndSyncDate;
	}

	@Override
	public void setLastEndSyncDate(long a_Date)
	{
		_lastEndSyncDate = a_Date;
	}

	@Override
	public void add(TSyncId a_SyncId, boolean a_Deferred)
	{
		if (a_Deferred) {
			// Keyed by id, so a later deferred call for the same item replaces the queued entry
			// while keeping its first place in the LinkedHashMap order.
			_syncIds.put(a_SyncId.getId(), a_SyncId);
		}
		else {
			add(a_SyncId);
		}
	}

	@Override
	public void update(TSyncId a_SyncId, boolean a_Deferred)
	{
		if (a_Deferred) {
			_syncIds.put(a_SyncId.getId(), a_SyncId);
		}
		else {
			update(a_SyncId);
		}
	}

	/**
	 * Updates the stored entry of an item at once.
	 */
	public void update(TSyncId a_SyncId)
	{
		update(a_SyncId.getId(), a_SyncId.mSyncId, a_SyncId.getHashcode(), a_SyncId.getStatus(),
		        a_SyncId.getSyncDate());
	}

	@Override
	public void delete(TSyncId a_SyncId, boolean a_Deferred)
	{
		if (a_Deferred) {
			_syncIds.put(a_SyncId.getId(), a_SyncId);
		}
		else {
			delete(a_SyncId);
		}
	}

	@Override
	public TSyncId get(String a_Id)
	{
		TSyncId syncId = _syncIds.get(a_Id);
		if (syncId == null && _syncIdsMap != null) {
			syncId = _syncIdsMap.get(a_Id);
		}
		return syncId;
	}

	@Override
	public TSyncId getAndRemove(String a_Id)
	{
		// Only loaded entries are removed; a queued entry with the same id stays pending.
		return (_syncIdsMap != null) ? _syncIdsMap.remove(a_Id) : null;
	}

	@Override
	public Iterator getLastEntries()
	{
		return (_syncIdsMap != null) ? _syncIdsMap.values().iterator() : null;
	}

	@Override
	public void commit(String a_Id)
	{
		TSyncId syncId = _syncIds.remove(a_Id);
		if (syncId != null) {
			store(syncId);
		}
	}

	@Override
	public void commitIfNeeded(boolean a_OutOfFilterOnly)
	{
		// Entries leave through the iterator's remove, since removing through the map inside the
		// loop would throw ConcurrentModificationException; with a_OutOfFilterOnly set, entries in
		// the filter stay queued.
		Iterator<TSyncId> it = _syncIds.values().iterator();
		while (it.hasNext()) {
			TSyncId syncId = it.next();
			if (!a_OutOfFilterOnly || !syncId.isInFilter()) {
				it.remove();
				store(syncId);
			}
		}
	}

	/**
	 * Stores a pending entry as its state says: 1 adds, 2 updates, 3 deletes.
	 */
	private void store(TSyncId a_SyncId)
	{
		// The commit time overwrites any earlier sync date; an entry whose state is not 1, 2 or 3
		// has already left the queue and is dropped without being stored.
		a_SyncId.setSyncDate(System.currentTimeMillis());
		switch (a_SyncId.getState()) {
			case 1:
				add(a_SyncId);
				break;
			case 2:
				update(a_SyncId);
				break;
			case 3:
				delete(a_SyncId);
				break;
			default:
				break;
		}
	}
}

package com.dalvato.sync.client.engine.engineclient;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.mapping.BMappingFactory;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Sits between the sync engine and the connector of one database id. It decides whether a session
 * is a refresh and finds changes with or without the id mapping. It feeds items and deletions to
 * the engine, applies received commands, and keeps the mapping and sync dates.
 */
public class BDataManager
{
	private static final String TAG = "BDatamanager - ";
	
	/**
	 * Refresh unknown
	 */
	public static final int UNKNOWN 	= -1;
	
	/**
	 * Save the last sync state
	 */
	public static final int SAVE 		= 0;
	
	/**
	 * reset the last sync state
	 */
	public static final int CLEAR 		= 1;
	
	/**
	 * Do Nothing
	 */
	public static final int NOTHING 	= 2;
	
	private IMapping _syncIdsMapping;
	private TConnectorCapabilities _coCapabilities;
	
	private IDataConnector _connector;
	
	private long _lastSyncDate;
	private long _newSyncDate;
	
	private Iterator _deletedItems;
	private Iterator _replacedItems;
	private int _itemsDeletedCount;	// just to know the number of items deleted (not a number of available items)
	private int _itemsChanges;
	private int _syncMode;
	private ISyncEvent _syncEvent;
	private int _dbId;

	private boolean _partial;
	private TSyncInf _eventInf;

	private boolean _refresh = false;
	private boolean _refreshForced = false;
	private boolean _refreshIfEmpty = false;

	private boolean _suspend = false;
	private boolean _resume = false;

	/**
	 * the dataManager constructor (link a sync event and a factory)
	 * 
	 * @param a_ConnectorFactory
	 *            the factory use to create the connector
	 * @param a_SyncEvent
	 *            the sync event (use for progress bars)
	 * @param a_DbId
	 *            the database id
	 * @throws SyncException
	 * @throws IOException
	 */
	public BDataManager(final IConnectorFactory a_ConnectorFactory, final ISyncEvent a_SyncEvent, boolean a_ModeServer, final int a_DbId, final HashMap a_Parameters, 
							final DataInputStream a_DataInput, String a_ClientId, final Object a_Context) throws IOException, SyncException
	{
		super();
		_dbId = a_DbId;
		_syncEvent = a_SyncEvent;
		_connector = a_ConnectorFactory.newConnector(a_DbId, a_Context);
		if ( _connector != null ) {
			try {
				// The partial flag comes before the connector state in the stream. close() writes
				// them in the same order, so both sides must change together.
				if ( a_DataInput != null )
					_partial = a_DataInput.readBoolean();
				_connector.init(a_Parameters, a_DataInput);
			} catch (final SyncException ex) {
				_connector = null;
			}  catch (final Exception ex) {
				_connector = null;
				if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
			}
		}
		// Reached both when the factory returned no connector and when init failed, so no instance
		// is ever built without a connector.
		if ( _connector == null ) {
			BSyncDBLogger.error("BDataManager: failed to initialise connector for db " + a_DbId);
			throw new SyncException(22);
		}
		
		_syncIdsMapping = BMappingFactory.createInstance(a_Context, a_DbId, a_ModeServer);
		_itemsChanges = 0;
		_coCapabilities = _connector.getCapabilities();
	}
	
	/**
	 * Remove mapping for the specified database
	 * 
	 * @param a_Context
	 * @param a_DbId
	 */
	public static void removeMapping(final Object a_Context, final int a_DbId) {
		// Always opens the mapping with server mode false.
		final IMapping mapping = BMappingFactory.createInstance(a_Context, a_DbId, false);
		mapping.removeAll();
	}

	/**
	 * open call the connector open. After the open has been done, be sur that the connector refresh or not.
	 * 
	 * @param a_SyncTask
	 *            the type of sync ( one way.....)
	 * @param resume
	 *            true if the sync is resumed
	 * @throws SyncException
	 * @throws IOException
	 */
	public void open(final int a_SyncTask, final boolean resume) throws SyncException, IOException
	{
		boolean typeRefresh;
		_resume = resume;
		_syncMode = a_SyncTask;
		
		if(AppConfig.DEBUG) BSyncDBLogger.debug(TAG + "open() begin for dbids " + _dbId + ", syncTask=" + a_SyncTask + ", resume=" + resume);
		
		if(_connector == null)
			throw new SyncException(5);	
		
		// refresh only if no resume and this is a refresh sync mode
		if (!_resume && PARSERENUM.SyncMode.isSlowMode(a_SyncTask)) {
			_refresh = true;	
		} else {
			_refresh = false;
		}

		// Taken before any item is read. close(SAVE) stores it as the last start date.
		_newSyncDate = System.currentTimeMillis();
			
		if(!_refresh) {
			
			if(AppConfig.DEBUG) BSyncDBLogger.debug("Mapping load");
			_syncIdsMapping.load();
			
			if(AppConfig.DEBUG) BSyncDBLogger.debug("Mapping /load");
			
			// A start date of 0 means no close(SAVE) has stored a start date since an earlier open
			// saved 0. The old state cannot be trusted, so the session becomes a refresh and the
			// mapping is emptied.
			final long lastStartSyncDate = _syncIdsMapping.getLastStartSyncDate();
			if (lastStartSyncDate == 0) {
				_refresh = true;

				_syncIdsMapping.removeAll();
			} else {
				_lastSyncDate = _syncIdsMapping.getLastEndSyncDate();
			}
			// set last start date to 0 when start to receive different
			// commands
			_syncIdsMapping.setLastStartSyncDate(0);

			// clear all suspends item
			_syncIdsMapping.save();
			// The 0 is persisted by the save above, and only this in-memory copy is restored. The
			// stored value stays 0 unless a later save writes another, and getLastSyncDate() keeps
			// returning the previous start date.
			_syncIdsMapping.setLastStartSyncDate(lastStartSyncDate);
		} else {
			// set last start date to 0 when start to receive different
			// commands
			_syncIdsMapping.setLastStartSyncDate(0);
		}

		int connectorSyncMode;
		
		if (_refresh) {
			connectorSyncMode = PARSERENUM.SyncMode.toSlowSync(a_SyncTask);
		} else {
			// A resumed session that is not a refresh opens the connector with 225, whatever the
			// task.
			if(_resume) {
				// resume mode
				connectorSyncMode = 225;				
			} else {
				connectorSyncMode = a_SyncTask;
			}
		}
		try {
			typeRefresh = _connector.open(connectorSyncMode);
			// refresh ?
			if (!_refresh) {
				_refresh = typeRefresh;
			} else {
				typeRefresh = false;
			}
		} catch (final Exception ex) {
			BSyncDBLogger.error("Error opening database " + _connector.getLocalName(), ex);
			throw new SyncException(5);
		}

		// if this is a refresh
		if (_refresh) {
			// check if the Engine support partial item payload (and the mode
			// twway only is correspond)
			if (_coCapabilities.SupportTruncatedItem
					&& a_SyncTask == 205) {
				_partial = true;
			}

			if (typeRefresh) {
				// if there is many items already know into the connector we
				// have to delete them.
				_refreshIfEmpty = !_syncIdsMapping.isEmpty();

			} else {
				// delete all for both slow sync and refresh from server
				_refreshIfEmpty = true;
			}

			// This runs after _refreshIfEmpty has been computed from the mapping size. Clearing
			// first would make that test always false.
			if (_coCapabilities.ClearMappingIfNeeded)
				_syncIdsMapping.removeAll();
		}

		// if the connector support partial item payload
		// then send partial item (only field) yes with this and the mapping
		// capacity be sure that we will not have to check for MOVED items
		// because we can receive only a firstname modification, so we have to
		// compare with a cache of the item.
		if (_coCapabilities.FieldLevel)
			_partial = true;
	}

	/**
	 * get the number of item deleted
	 * 
	 * @return the number of item delete on after checkModifications();
	 * @see checkModifications();
	 */
	public int getItemsDeletedCount() {
		return _itemsDeletedCount;
	}

	/**
	 * return the number of Items Changes
	 * 
	 * @return the number of Items Changes
	 */
	public int getItemsChanges() {
		return _itemsChanges;
	}

	/**
	 * Get folders changes count
	 * 
	 * @return the number of Folders Changes
	 */
	public int getFoldersChanges() {
		return 0;
	}

	/**
	 * Determine is sending a empty (without any items) on refresh is alowed (to delete all.....)
	 * 
	 * @return if the refresh but empty is alowed in psyncml
	 */
	public boolean refreshIfEmptyChanges() {
		return _refreshIfEmpty;
	}

	/**
	 * call checkModificationWithConnector or checkModificationsWithMapping depending of their use
	 */
	public void checkModifications(final boolean a_ReturnOnFirstChange) throws SyncException
	{
		// UseMapping selects between comparing against the stored mapping and trusting the states
		// the connector reports.
		if(_coCapabilities.UseMapping)
			checkModificationsWithMapping(a_ReturnOnFirstChange);
		else
			checkModificationsWithConnector();
	}

	/**
	 * check modifications on the itemsConnector
	 */
	public void checkModificationsWithConnector() throws SyncException
	{
		if(!_refresh) {
			// search for updated items (the new ones are caught after the get),
			// and delete not retraited items (including delete in slow sync)
			// we have to order delete first becose of losing some updated

			// prepare all items
			final ArrayList deletedItemsList = new ArrayList();
			final ArrayList replacedItemsList = new ArrayList();
	
			prepareItems();
			TSyncId syncId;
			
			final TSyncInf eventInf = new TSyncInf();
			eventInf.ItemCount = _connector.getCount();
			if(_syncEvent!=null)
				_syncEvent.event(19, _dbId, eventInf);	
			//get the next one
			while(_connector.hasNextId()) {
				
				syncId = _connector.nextSyncId(false);
				if(eventInf!=null) {
					eventInf.SendedItem++;
					
					// A progress event fires every 5 ids, counted before the null check. One more
					// event after the loop reports the final count.
					if((eventInf.SendedItem%5)==0) {
						if(_syncEvent != null)
								_syncEvent.event(20, _dbId, eventInf);				
					}
				}
				
				if (syncId == null)
					break;
				if (syncId.isInFilter()) {
					// State 0 only refreshes the mapping, and states 1 and 2 are sent as replaced.
					// State 3 is listed for deletion and is not added to the mapping.
					switch (syncId.getState()) {
						case 0:
							// Add item to mapping
							_syncIdsMapping.add(syncId, true);
							break;
						case 1:
						case 2:
							// Add item to modified items list
							replacedItemsList.add(syncId);
							// Add item to mapping
							_syncIdsMapping.add(syncId, true);
							_itemsChanges++;
							break;
						case 3:
							// Add item to deleted items list
							deletedItemsList.add(syncId);
							_itemsChanges++;
							break;
						default:
							break;
					}
				}
			}
			// set replaced items iterator
			if(replacedItemsList != null && replacedItemsList.size() > 0)
				_replacedItems = replacedItemsList.iterator();
			else
				_replacedItems = null;
			
			if(eventInf!=null && _syncEvent!=null)
				_syncEvent.event(20, _dbId, eventInf);
				
			// set deleted items iterator
			_itemsDeletedCount = deletedItemsList.size();
			if (deletedItemsList.size() > 0)
				_deletedItems = deletedItemsList.iterator();
			else
				_deletedItems = null;
		} else {
			// On refresh the change count is the full connector count, except on resume, where it
			// is left unchanged.
			if(!_resume)
				_itemsChanges = _connector.getCount();
			
			if(AppConfig.DEBUG) BSyncDBLogger.debug("checkModificationsWithConnector, Refresh");
		}
	}
	
	/**
	 * check modifications using mapping
	 * 
	 * @see checkModifications();
	 */
	private void checkModificationsWithMapping(final boolean a_ReturnOnFirstChange) throws SyncException
	{
		long lt = 0;
		
		if(AppConfig.DEBUG) {
			lt = System.currentTimeMillis();
			BSyncDBLogger.debug("checkModificationsWithMapping, Start at : " + lt);
		}

		if (!_refresh) {
			// search for updated items (the new ones are caught after the get), and delete not retraited items (including delete in slow sync)
			// we have to order delete first becose of losing some updated

			boolean isNew = false;
			
			// prepare all items
			final ArrayList replacedItemsList = new ArrayList();
			final ArrayList idsList = new ArrayList();
	
			prepareItems();
			TSyncId syncId;
			TSyncId oldSyncId;

			if(AppConfig.DEBUG) BSyncDBLogger.debug("checkModificationsWithMapping, Last modification date = " + _lastSyncDate);
			
			final TSyncInf eventInf = new TSyncInf();
			eventInf.ItemCount = _connector.getCount();
			if(_syncEvent!=null)
				_syncEvent.event(19, _dbId, eventInf);	

			// stop() ends this scan early. checkModificationsWithConnector does not read _suspend.
			while(_connector.hasNextId() && !_suspend) {
				
				isNew = false;
			
				syncId = _connector.nextSyncId(false);
				
				if(eventInf!=null) {
					eventInf.SendedItem++;
					if((eventInf.SendedItem%5)==0) {
						if(_syncEvent != null)
							_syncEvent.event(20, _dbId, eventInf);	
					}					
				}
				
				if (syncId == null)
					break;

				// Add actual item id into list for deleted items search
				idsList.add(syncId.getId());
				
				if (!_syncIdsMapping.isEmpty()) { 	// mapping size > 0
					// getAndRemove takes each matched entry out of the mapping. When the loop
					// ends, the entries still left (getLastEntries) are those whose ids the
					// connector did not return, and they are the deletion candidates below.
					oldSyncId = _syncIdsMapping.getAndRemove(syncId.getId());
					if (oldSyncId != null) { 	// an entry exists in mapping for current item
						// Used to server sync id cache
						syncId.mSyncId = oldSyncId.mSyncId;
						if (_coCapabilities.UseHashCode) {
							if(AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + syncId.getId() + " Old hash code = " +
									oldSyncId.getHashcode() + " New hash code = " + syncId.getHashcode()); 
						}
					} else {
						if (_coCapabilities.UseHashCode) {
							if(AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - New Id = " + syncId.getId() +  " New hash code = " + syncId.getHashcode());
						}
					}
					if (_coCapabilities.UseHashCode) {
						// Same type of mapping than old psyncml
						if (oldSyncId == null) { // no old entry exists for current item, so it's a new one
							_syncIdsMapping.add(syncId, true);
							isNew = true;
							syncId.setState(1);
						} else if (oldSyncId.getHashcode() != syncId.getHashcode()) { // current item has been updated
							if(AppConfig.DEBUG) BSyncDBLogger.debug(oldSyncId.getId() + " UPDATED, Old hashcode = " + oldSyncId.getHashcode() + ", new hashcode = " + syncId.getHashcode());
							_syncIdsMapping.update(syncId, true);
							isNew = true;
							syncId.setState(2);
						} else if(oldSyncId.getStatus() == 2) {
							// An error occurred during last modification. It must be retried.
							_syncIdsMapping.update(syncId, true);
							isNew = true;
							if(AppConfig.DEBUG) Log.d("CLONEPHONE", "SYNC - getNextReplaced() - Id = " + syncId.getId() + " hashcode = " + syncId.getHashcode() + " STATE_UPDATED (TRY AGAIN)");
							syncId.setState(2);
						} else { // no change for the current item
							_syncIdsMapping.setUnchanged(syncId);
							syncId.setState(0);
						}
					} else {
						if (oldSyncId == null) { // no entry exists in mapping for current item
							_syncIdsMapping.add(syncId, true);
							isNew = true;
							syncId.setState(1);
							if(AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + syncId.getId() + " Modification date = " + 
									syncId.getModificationDate() + " STATE_NEW");
						} else if (syncId.getModificationDate() > _lastSyncDate) {	// current item has been updated
							_syncIdsMapping.update(syncId, true);	
							isNew = true;
							// update psyncml status
							syncId.setState(2);
							if(AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + syncId.getId() + " Modification date = " + 
										syncId.getModificationDate() + " STATE_UPDATED");
						} else if(oldSyncId.getStatus() == 2) {
							// An error occurred during last modification. It must be retried.
							_syncIdsMapping.update(syncId, true);
							isNew = true;
							syncId.setState(2);
							if(AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + syncId.getId() + " Modification date = " + 
									syncId.getModificationDate() + " STATE_UPDATED (TRY AGAIN)");
						} else { // no change for the current item
							_syncIdsMapping.setUnchanged(syncId);
							syncId.setState(0);
							if(AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + syncId.getId() + " Modification date = " + 
										syncId.getModificationDate() + " STATE_NO_CHANGE");
						}
					}
				} else {	// mapping is empty
					_syncIdsMapping.add(syncId, true);
					syncId.setState(1);
					isNew = true;
					if(AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + syncId.getId() + " Modification date = " + 
							syncId.getModificationDate() + " STATE_NEW");
				}
				// Out-of-filter items still enter or update the mapping, but they are neither
				// counted nor sent.
				if(syncId.isInFilter() && isNew) {
					_itemsChanges++; 
					// With a_ReturnOnFirstChange the method returns on the first counted change.
					// This happens before the iterators are set and before commitIfNeeded, so
					// _replacedItems and _deletedItems keep their earlier values.
					if(!a_ReturnOnFirstChange)
						replacedItemsList.add(syncId);
					else
						return;
				}
		
			}
			// set replaced items iterator
			if(replacedItemsList != null && replacedItemsList.size() > 0)
				_replacedItems = replacedItemsList.iterator();
			else
				_replacedItems = null;
			
			if(eventInf!=null && _syncEvent!=null)
				_syncEvent.event(20, _dbId, eventInf);
				
			
			// Deletion detection is skipped after stop(), because unvisited items would still be
			// in the mapping and look deleted. It is also skipped when resuming a slow-mode sync.
			if(!_suspend && !_syncIdsMapping.isEmpty() && 
						(!_resume || !PARSERENUM.SyncMode.isSlowMode(_syncMode))) {
				// There are remaining entries in mapping: investigate if they match with available items (if not, they were probably deleted)
				
				// set deleted items iterator
				final ArrayList deletedItemsIdList = new ArrayList();
				
				final Iterator entryIterator = _syncIdsMapping.getLastEntries();
				if (entryIterator != null) { 	// If operation has not been suspended
					
					int i;
					boolean find;
					final String[] ids = new String[idsList.size()];
					idsList.toArray(ids);
					
					while (entryIterator.hasNext()) {
						// get the item id
						syncId = (TSyncId)entryIterator.next();
						find = false;
						
						// A matched id is nulled so that each scanned id can account for at most
						// one leftover entry. The cost is leftover entries times scanned ids.
						for(i=0;i<ids.length;i++) {
							if((ids[i]!= null) && (ids[i].compareTo(syncId.getId())==0)) {
								ids[i] = null;
								find = true;
								break;
							}
						}

        				if(!find) {
							// Item has not been found so it has been deleted
							_itemsChanges++;
							if(!a_ReturnOnFirstChange) {
								deletedItemsIdList.add(syncId);
								syncId.setState(3);
								_syncIdsMapping.delete(syncId, true);
							} else
								return;
						}
					}
				}
				_itemsDeletedCount = deletedItemsIdList.size();
				if (deletedItemsIdList.size() > 0)
					_deletedItems = deletedItemsIdList.iterator();
			}
			
			if(!_suspend)
				_syncIdsMapping.commitIfNeeded(true);
			
			if(AppConfig.DEBUG) {
				long lt2 = System.currentTimeMillis();
				BSyncDBLogger.debug("checkModificationsWithMapping, end at : " + lt2);
				BSyncDBLogger.debug("checkModificationsWithMapping, Duration (in ms) : " + (lt2-lt) );
			}
		} else {
			// A refresh counts every connector item as a change, resumed or not.
			_itemsChanges = _connector.getCount();
			
			if(AppConfig.DEBUG) BSyncDBLogger.debug("checkModificationsWithMapping, Refresh (" + (_refresh ? "_refresh" : "no mapping") + ")");
			
			_syncIdsMapping.commitIfNeeded(false);
		}
	}
	
	/**
	 * Commit all mapping
	 */
	public void commitAll() {
		_syncIdsMapping.commit();
	}
	
	/**
	 * Commit an entry
	 * 
	 * @param a_Id
	 *            the item id (unique in the database) to be commit
	 */
	public void commit(final String a_Id) {
		_syncIdsMapping.commit(a_Id);
	}

	/**
	 * Prepare the itemsConnector
	 * 
	 * @see IDataConnector#createListIds();
	 */
	public void prepareItems() throws SyncException
	{
		// if is a refresh the date is 0 else get last date sync to
		long dateSync = 0;
		if (!_refresh && !_refreshForced)
			dateSync = _lastSyncDate;
	
		_connector.createListIds(_refresh, _refreshForced, dateSync);
	}

	/**
	 * Get the infomations on the next TSyncItem containing the data (or atom data) that have been replaced or added (new ones).
	 * 
	 * @param a_FreeSize
	 * @return 
	 * @throws SyncException
	 */
	public TSyncItem getNextReplaced(final int a_FreeSize) throws SyncException
	{
		TSyncItem entry;
		
		// A partially sent item is continued before any new item, and its chunk is marked state 4.
		// If fetching it fails, the error is logged and the next item is sent instead.
		if (_connector.hasMoreData()) {
			try {
				entry = _connector.getEntry(null, a_FreeSize, false);
				entry.State = 4;
				return entry;
			} catch(final SyncException se) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(se);
			}
		}
		TSyncId syncId;
				
		if (_refresh) {
			while (_connector.hasNextId()) {
				
				syncId = _connector.nextSyncId(true);

				// Null ids are skipped here, whereas the check loops stop at the first null id.
				if (syncId == null)
					continue;
				if (syncId.isInFilter()) {
					
					if(_syncEvent!=null) {
						final TSyncInf info = new TSyncInf();
						info.ItemId = syncId.getId();
						_syncEvent.event(15, _dbId, info);
					}
					entry = _connector.getEntry(syncId, a_FreeSize, _partial);
					// The mapping gains the item only when the connector returned an entry. A null
					// entry is still returned to the caller.
					if ( entry != null ) {
						syncId.setState(1); 
						_syncIdsMapping.add(syncId, true);
						// update psyncml status
						entry.State = 1;
					}
					return entry;
				}
			}
		} else if (_replacedItems != null) {
			while (_replacedItems.hasNext()) {
				syncId = (TSyncId)_replacedItems.next();
				
				if(_syncEvent!=null) {
					final TSyncInf info = new TSyncInf();
					info.ItemId = syncId._id;
					_syncEvent.event(15, _dbId, info);
				}
				entry = _connector.getEntry(syncId, a_FreeSize, _partial);
				// Items the connector cannot produce are skipped, and the next replaced item is
				// tried.
				if (entry != null) {
					// update psyncml status
					entry.State = syncId.getState();
					entry.SyncId = syncId.mSyncId;
					return entry;
				}
			}
		}
		
		if(AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced - no more id");
		
		// Once exhausted, the iterator is dropped so later calls go straight to null.
		_replacedItems = null;

		return null;
	}

	/**
	 * Get the informations on the next TSyncItem containing ids informations of deleted items
	 * 
	 * @return a DeletedItem that have been deleted just after a slow sync or a deleted one.
	 * @see TSyncItem
	 */
	public TSyncId getNextDeleted() {
		TSyncId item = null;
		// During a refresh no deletions are reported, and any pending list is discarded.
		if (_deletedItems != null && !_refresh) {
			if (_deletedItems.hasNext())
				item = (TSyncId)_deletedItems.next();
			else
				_deletedItems = null;
		} else {
			_deletedItems = null;
		}
		return item;
	}

	/**
	 * Get the infomations on the next TItem containing ids informations of
	 * moved items
	 * 
	 * @return always null, moved items are not supported
	 * @see TSyncItem
	 */
	public TSyncItem getNextMoved() {
		return null;
	}

	/**
	 * Commit all changes on the connector and the mapping
	 * 
	 * @see IDataConnector#close();
	 * @see IMapping#save()
	 */
	public void close(final int a_Action, final HashMap a_ItemsSuspendInf, final HashMap a_FoldersSuspendInf, final DataOutputStream a_DataOutput)
	{
        Iterator errorItems;
		TSyncResult errorItem;
		String id;
		
		if (_syncIdsMapping != null) {
			switch (a_Action) {
				case SAVE:
					if(AppConfig.DEBUG) BSyncDBLogger.debug("close(): SAVE");
					
					// first iterate on errorItems  for delete all  item suspend error not retraited
					if (a_ItemsSuspendInf != null) {
						
						if(AppConfig.DEBUG) BSyncDBLogger.debug("close(): SAVE: suspend info");
					
						errorItems = a_ItemsSuspendInf.keySet().iterator();
						while (errorItems.hasNext()) {
							id = (String) errorItems.next();
							errorItem = (TSyncResult) a_ItemsSuspendInf.get(id);
							// Suspended items reported with error 2 or 213 lose their mapping
							// entry, so the next mapping check treats them as new.
							if (errorItem.nError == 2
							        || errorItem.nError == 213) {
						         if(AppConfig.DEBUG) BSyncDBLogger.debug("close(): SAVE: suspend info: remove " + errorItem.Id);
								_syncIdsMapping.removeWithValue(errorItem.Id);
							}
						}
					}

					// then  iterate on errorFolders  for delete all  item suspend error not retraited
					if (a_FoldersSuspendInf != null) {
						// retrieve the item for the error
						errorItems = a_FoldersSuspendInf.keySet().iterator();
						while (errorItems.hasNext()) {
							id = (String) errorItems.next();
							errorItem = (TSyncResult) a_FoldersSuspendInf.get(id);
							if (errorItem.nError == 2
							        || errorItem.nError == 213) {
								_syncIdsMapping.removeWithValue(errorItem.Id);
							}
						}
					}
					if(!_coCapabilities.UseMapping && _coCapabilities.ClearMappingIfNeeded) {
						_syncIdsMapping.removeAll();
					}
					// Writing nonzero dates replaces the 0 stored by open(), so the next open()
					// does not force a refresh for that reason.
					_syncIdsMapping.setLastStartSyncDate(_newSyncDate);
					_syncIdsMapping.setLastEndSyncDate(System.currentTimeMillis());
					_syncIdsMapping.save();
					break;
				case CLEAR:
					if(_coCapabilities.ClearMappingIfNeeded)
						_syncIdsMapping.removeAll();
					break;
				case NOTHING:
					// Discards unsaved mapping changes; no dates are written.
					_syncIdsMapping.revert();
					break;
				default:
					break;
			}
		}

		// Same order as the constructor reads: the partial flag first, then the connector state.
		try {
			if ( a_DataOutput != null )
				a_DataOutput.writeBoolean(_partial);
			_connector.close(a_DataOutput);
		} catch(final SyncException se) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(se);
		} catch (final IOException e) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(e);
		}
		// Terminate runs even when the write or the connector close failed with a sync or I/O
		// error.
		_connector.terminate();
		_partial = false;
	}

	/**
	 * create the list of item id that will be use to get all items
	 * 
	 */
	public void refresh()
	{
		// A forced refresh makes prepareItems pass date 0, and the change count becomes the full
		// connector count.
		_refresh = true;
		_refreshForced = true;
		_itemsChanges = 0;
		if (_replacedItems != null)
			_replacedItems = null;
		if(_coCapabilities.ClearMappingIfNeeded)
			_syncIdsMapping.removeAll();
		_itemsChanges = _connector.getCount();
	}

	/**
	 * return if it's a refresh
	 * 
	 * @return if it's a refresh
	 */
	public boolean isResfresh() {
		return _refresh;
	}

	/**
	 * return the last sync date
	 * 
	 * @return the last sync date
	 */
	public long getLastSyncDate() {
		// This is the start date of the previous completed sync as restored by open(). It is not
		// _lastSyncDate, which holds the previous end date.
		return _syncIdsMapping.getLastStartSyncDate();
	}

	/**
	 * return the new sync date
	 * 
	 * @return the new sync date
	 */
	public long getNewSyncDate() {
		return _newSyncDate; 
	}

	/**
	 * delete a methode for deleting an item
	 * 
	 * @param a_Id
	 *            the of of the item to be deleted
	 * @return the error code of the delete operation
	 */
	public int deleteEntry(final String a_Id, final TBatchContext a_BatchContext) throws IOException 
	{
		int ret = 0;
	
		// In batch mode the delete is only queued and 0 is returned; commitBatchCmds changes the
		// connector and the mapping. Otherwise the mapping entry is removed only after a
		// successful delete, and a failure gives 8200.
		if( a_BatchContext != null ) {
			a_BatchContext.Cmd = new TBatchCmd( 3, null, a_Id, null );
		} else {
			try {
				_connector.deleteEntry(a_Id);
				_syncIdsMapping.removeWithValue(a_Id);
			} catch (final SyncException e) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(e);
				ret = 8200;
			}
		}
		return ret;
	}


	/**
	 * move the item into a new parent folder (the codec parse the two differents folders (client's for from and server's for to))
	 * 
	 * @param a_Id
	 *            the id of the item to be moved
	 * @param a_ClientParentId
	 *            the id of the client's folder id
	 * @param a_ServerParentId
	 *            the id
	 * @return the status of the move operation
	 */
	public int moveEntry(final String a_Id, final String a_ClientParentId, final String a_ServerParentId)
	{
		int ret = 0;
		return ret;
	}

	/**
	 * replace an item. the codec creates two TSyncItem , the one is the source the other the target (for each operation replace, add, copy).
	 * if the mapping includes the item source the operation is a replace.
	 * Else a copy the target has to be added into the database.
	 * 
	 * @param a_Item
	 *            the item to be replace
	 * @param a_BatchContext The batch context
	 * @return the status of the replace operation
	 */
	public int replaceEntry(final TSyncItem a_Item, final TBatchContext a_BatchContext) throws IOException
	{
		int ret = 200;
		
		boolean replace;
		
		// Replace only when the client id is non-empty and already mapped. Anything else,
		// including a null id, is added.
		replace = a_Item.ClientId != null && a_Item.ClientId.length() > 0 && _syncIdsMapping.exist(a_Item.ClientId);
	
		if( a_BatchContext != null ) {
			a_BatchContext.Cmd = new TBatchCmd( (replace ? 2 : 1), null, null, a_Item );
		} else {
			TSyncId syncId;
			
			// if there is an item for that id replace it else add it
			if (replace) {
				try {
					final long hashcode = _connector.replaceEntry(null, a_Item);
					if (_coCapabilities != null) {
						// Only with hash codes is the mapping refreshed after a replace, with
						// status 0 and the current time.
						if (_coCapabilities.UseHashCode)
							_syncIdsMapping.update(a_Item.ClientId, a_Item.ServerId, hashcode, 0, System.currentTimeMillis());
					}
				} catch(final SyncException se) {
					if(AppConfig.DEBUG) BSyncDBLogger.error(se);
					// Exception type 18 gives 420. Type 21 also drops the mapping entry, and every
					// other type gives 500.
					if (se.getExceptionType() == 18)
						ret = 420;
					else {
						if (se.getExceptionType() == 21)
							_syncIdsMapping.removeWithValue(a_Item.ClientId);
						ret = 500;			
					}
				}
			} else {
				try {
					syncId = _connector.addEntry(null, a_Item);
				} catch(final SyncException se) {
					if(AppConfig.DEBUG) BSyncDBLogger.error(se);
					if (se.getExceptionType() == 18)
						return 420;
					return 500;			
				}
				if (syncId != null) {
					// get the new id
					a_Item.ClientId = syncId.getId();
					syncId.mSyncId = a_Item.SyncId; 
					syncId.setSyncDate(System.currentTimeMillis());
					// add the new id into the cache
					_syncIdsMapping.add(syncId);
					ret = 201;			
				} else {
					// if the connector dont support any partial we can have a null syncitem because the data was truncated
					if (a_Item.Truncated)
						ret = 213;
					else
						ret = 500;			
				}
			}
		}
		
		return ret;
	}
	
		/**
	 * get if the connector support partial item (atomdata)
	 * 
	 * @return if the connector support partial item (atomdata)
	 */
	public boolean supportTruncatedItem() {
		return _coCapabilities.SupportTruncatedItem;
	}

	/**
	 * get if the codec (or engine) support on item per package.
	 * Most connectors will supports more than one items, but on mobily support only one items per sync. SO BE SUR A ONLY  ONE getEntry() is called 
	 * 
	 * @return iif the codec (or engine) support on item per package
	 */
	public boolean oneItemPerPackage() {
		return _coCapabilities.OneItemPerPackage;
	}

	/**
	 * Notify itemconnector of item status (for mapping specifically)
	 * 
	 * @param a_Id
	 *            the TSyncId of the messsage
	 * @param a_nError
	 *            the error of data manipulation
	 * @see itemStatus()
	 */
	public void itemStatus(final TSyncId a_Id, final int a_nError)
	{
		_connector.itemStatus(a_Id, null, a_nError);
	}

	/**
	 * Method to set error into mapping in case of itemtstatus is some way error which make the commit of status is impossible
	 * 
	 * @param a_Id the source ID of the item (cclient Id)
	 */
	public void itemStatusError(final String a_Id) {
		
		TSyncId syncId;
		 
		if(a_Id != null) {
			 syncId = _syncIdsMapping.get(a_Id);
			 if(syncId != null) {
				 // In a refresh the entry is reset to state 1. Status 1 records the error before
				 // the commit.
				 if(_refresh )
					 syncId.setState(1);
				 
				 syncId.setStatus(1);				 
				 commit(syncId.getId());
			 }
		 }
	}

	/**
	 * Notify itemconnector of item status (for mapping specifically)
	 * 
	 * @param a_Status
	 *            the status received for the item
	 * @see itemStatus()
	 */
	public void itemStatus(final TStatus a_Status)
	{
		// if is a delete we don't need to have a field into the mapping
		TSyncId syncId;
		// Deletes are reported with a fresh TSyncId in state 3 and are never looked up in the
		// mapping.
		if (a_Status.Cmd == 3) {
			syncId = new TSyncId(a_Status.SourceRef,3,null);
            _connector.itemStatus(syncId, a_Status.TargetRef, a_Status.RetCode);
			commit(a_Status.SourceRef);
		} else {
			syncId = _syncIdsMapping.get(a_Status.SourceRef);

			// An unmapped source ref gets a temporary TSyncId in state 1 so the connector can
			// still be notified.
			if (syncId == null) {
				syncId = new TSyncId(a_Status.SourceRef, null);
				syncId.setState(1);
			}
			else {
				if(_refresh)
					syncId.setState(1);
			}

			// 611 sets status 2, which the next mapping check turns into a resend as updated.
			// Other codes from 500 up set status 1, and codes below 500 keep the existing status.
			if(a_Status.RetCode == 611)
				syncId.setStatus(2);
			else if(a_Status.RetCode >= 500)
				syncId.setStatus(1);

			// Statuses 215 and 213 are not committed. 420 resets the state to 0 before committing.
			if ((a_Status.RetCode != 215)
					&& (a_Status.RetCode != 213)) {
				if(a_Status.RetCode == 420)
					syncId.setState(0);
				commit(a_Status.SourceRef);
			}
			
			// We can have several items with different type int the package with the hashcode
			if(a_Status.Items != null && a_Status.Items.length > 0) {
				for(int i=0;i < a_Status.Items.length;i++) {
					if(a_Status.Items[i] != null &&
							a_Status.Items[i].Meta != null &&
							a_Status.Items[i].Meta.Type != null &&
							a_Status.Items[i].Meta.Type.equals("dalvato/stream-hash") &&
							a_Status.Items[i].Data != null) {
						// A failing conversion is logged, and the remaining items are still read.
						try {
							syncId.setStreamHashCode(new String(a_Status.Items[i].Data, "UTF-8"));
						} catch (final NumberFormatException e) {
							BSyncDBLogger.error(e);
						} catch (final UnsupportedEncodingException e) {
							BSyncDBLogger.error(e);
						}
					}
				}
			}
			
			// The connector is notified last, after the commit, with the possibly updated syncId.
			_connector.itemStatus(syncId, a_Status.TargetRef, a_Status.RetCode);
		}
	}

	/**
	 * Get the connector local name
	 * @return the connector local name
	 */
	public String getLocalName()
	{
		return _connector.getLocalName();
	}

	/**
	 * Get the remote name (the connector local name)
	 * @return the connector local name
	 */
	public String getRemoteName()
	{
		return _connector.getLocalName();
	}

	/**
	 * get parsed parameters
	 * 
	 * @return the connector parameters
	 */
	public String getParameters() {
		return _connector.getParameters();
	}

	/**
	 * get filter record
	 * 
	 * @return the connector filter record
	 */
	public String getFilterRecord() {
		return _connector.getFilterRecord();
	}

	/**
	 * get filter fields
	 * 
	 * @return the connector filter field array
	 */
	public TProperty[] getFilterFields() {
		return _connector.getFilterFields();
	}

	/**
	 * get DataStore informations
	 * 
	 * @return the DataStore
	 */
	public TDataStore getDataStore() {
		return _connector.getDataStore();
	}

	/**
	 * set DataStore informations
	 * 
	 */
	public void setDataStore(final TDataStore a_DataStore) {
		_connector.setDataStore(a_DataStore);
	}

	/**
	 * returns true if the connector support sending devinf
	 * @return true if devinf needs to be sent
	 */
	public boolean sendDevInf() {
		return _connector.sendDevInf();
	}

	/**
	 * returns true if the connector use mapping data
	 * @return true if mapping is used
	 */
	public boolean useMapping() 
	{
		return _coCapabilities.UseMapping;
	}

	/**
	 * returns true if we need to send the mapping
	 * @return true if we need to send the mapping
	 */
	public boolean sendMapping() 
	{
		return _coCapabilities.SendMapping;
	}

	/**
	 * returns if we need to use soft delete
	 * @return true if we need to use soft delete
	 */
	public boolean useSoftDelete()
	{
		return _coCapabilities.UseSoftDelete;
	}

	/**
	 * returns if we need to use batch mode
	 * @return true if we need to use batch mode
	 */
	public boolean isBatchMode() {
		return _connector.isBatchMode();
	}

	/**
	 * Get the entry data corresponding to the specified id.
	 * @param a_Id The id (client id)
	 * @param a_FreeSize Space available for data in the payload
	 * @return The entry
	 */
	public TSyncItem getEntry(final String a_Id, final int a_FreeSize) throws SyncException {
		
        // A pending continuation is returned ahead of a_Id, whatever a_Id is.
        if (_connector.hasMoreData())
        {
            try
            {
                return _connector.getEntry(null, a_FreeSize, false);
            }
            catch (final SyncException se)
            {
                if(AppConfig.DEBUG) BSyncDBLogger.error(se);
            }
        }
        
		return _connector.getEntry(new TSyncId(a_Id, true), a_FreeSize, false);
	}
	
	/**
	* Stop current operation
	*/
	public void stop() {
		// Only checkModificationsWithMapping reads this flag, and nothing here clears it.
		_suspend = true;
	}

	/** 
	 * Get client id corresponding to the specified server id
	 * @param a_SyncId The server id
	 * @return The client id corresponding to this server id, null if mapping entry is not found
	 */
	public String getItemIdWithSyncId(String a_SyncId) {
		return _syncIdsMapping.getItemIdWithSyncId(a_SyncId);
	}

	/**
	 * Replace mapping entry
	 * @param a_ItemId The item id (client item id)
	 * @param a_SyncId The sync id (server item id)
	 * @param a_HashCode The associated hash code
	 * @param a_Status the associated status
	 */
	public void replaceMapEntry(String a_ItemId, String a_SyncId, int a_HashCode, int a_Status) {
		_syncIdsMapping.update(a_ItemId, a_SyncId, a_HashCode, a_Status, 0);
	}

	/**
	 * Remove mapping entry
	 * @param a_SyncId the sync id (server item id)
	 */
	public void removeMapEntry(TSyncId a_SyncId) {
		_syncIdsMapping.delete(a_SyncId);
	}

	public void dumpMapping() {
		_syncIdsMapping.dump();
	}

	/**
	 * Commit commands received on batch mode
	 * @param a_BatchContexts The command list
	 * @param a_DatabaseParameters The parameters (may be used to report errors and/or specifiy next commands behavior)
	 * @param a_TotalItemCount The total item count that will be received
	 */
	public void commitBatchCmds( Vector a_BatchContexts, TDataBaseParameters a_DatabaseParameters, int a_TotalItemCount ) {
		
		if( a_BatchContexts != null ) {
			Enumeration e;
			TBatchCmd cmd;
			TBatchContext ctx;
			TSyncId syncId;
			Integer error;
			HashMap errors;
			long hashcode;
			
			// _eventInf is kept across calls, so SendedItem keeps counting over every package
			// while ItemCount is replaced by each call's total.
			if( _eventInf == null ) {
				_eventInf = new TSyncInf();
			}
			// Every command runs between startBatchMode and the endBatchMode below.
			_connector.startBatchMode();
			
			_eventInf.ItemCount = a_TotalItemCount;
			
			if(AppConfig.DEBUG) BSyncDBLogger.debug("Commiting commands in batch mode");
			
			e = a_BatchContexts.elements();
			while( e.hasMoreElements() ) {
				ctx = (TBatchContext)e.nextElement();
				cmd = ctx.Cmd;
				if(cmd.Type == 3 && cmd.DeleteUid != null ) {
					try {
						if(AppConfig.DEBUG) BSyncDBLogger.debug("batch-delete item with client id " + cmd.DeleteUid);
						_connector.deleteEntry(cmd.DeleteUid);
						cmd.RetCode = 200;
					} catch (SyncException se) {
						Log.w("CLONEPHONE_SRV", "commitBatchCmds: sync exception while batch-deleting item " + cmd.DeleteUid, se);
						cmd.RetCode = 8200;
					} catch (IOException ioe) {
						Log.w("CLONEPHONE_SRV", "commitBatchCmds: io exception while batch-deleting item " + cmd.DeleteUid, ioe);
						cmd.RetCode = 8200;
					}
					// The mapping entry is removed whether or not the connector delete succeeded.
					_syncIdsMapping.removeWithValue(cmd.DeleteUid);
				} else if  (cmd.SyncItem != null && (cmd.Type == 1 || cmd.Type == 2) ) {
					// if the last add or replace in error due to some cause then no more need to commit anything on this db 
					// back on track at next package
					if (a_DatabaseParameters.LastError == 8212) {
						cmd.RetCode = 420;
					} else {
						syncId = null;
						try {
							// The default of 500 stays when the exception type is neither 18 nor
							// 19.
							cmd.RetCode = 500;  // set a default return code
							if(cmd.Type == 1) {
								if(AppConfig.DEBUG) BSyncDBLogger.debug("batch-add item with server id " + cmd.SyncItem.ServerId);
								syncId = _connector.addEntry(null, cmd.SyncItem);
								cmd.RetCode = 201;
							} else if(cmd.Type == 2) {
								if(AppConfig.DEBUG) BSyncDBLogger.debug("batch-add item with client id " + cmd.SyncItem.ClientId);
								hashcode = _connector.replaceEntry(cmd.SyncId, cmd.SyncItem);
								if(AppConfig.DEBUG) BSyncDBLogger.debug("batch-add item with client id " + cmd.SyncItem.ClientId + ", new hashcode = " + hashcode);
								if(_coCapabilities != null) {
									if (_coCapabilities.UseHashCode)
										_syncIdsMapping.update(cmd.SyncItem.ClientId, cmd.SyncItem.ServerId, hashcode, 0, System.currentTimeMillis());
								}
								cmd.RetCode = 200;
							}
						} catch( SyncException se ) {
							BSyncDBLogger.error("SyncException when " + (cmd.Type == 1 ? "add" : "replace") + " in batch mode with type " + se.getExceptionType(), se);
							if (se.getExceptionType() == 18) {
								cmd.RetCode = 420;
								a_DatabaseParameters.LastError = 8212; 	// no need to continue to commit for this db
							} else if (se.getExceptionType() == 19) {	// impossible to apply commit 
								cmd.RetCode = 424;
							}
						} catch( IOException ioe ) {
							BSyncDBLogger.error("IOException when " + (cmd.Type == 1 ? "add" : "replace") + " in batch mode", ioe);
							cmd.RetCode = 500;							
						}
						// Only a successful add yields a syncId. Its new client id goes back into
						// the item and into the mapping.
						if( syncId != null ) {
							cmd.SyncItem.ClientId = syncId.getId();
							_syncIdsMapping.add(syncId);
						}
					}
					_eventInf.Display = cmd.SyncItem.Display;
				}
				// Counted and reported for every command, including deletes and commands of other
				// types.
				_eventInf.SendedItem++;
				if(_syncEvent!=null) {
					_syncEvent.event(5, _dbId, _eventInf);
				}
			}
			
			try {
				_connector.endBatchMode();
			} catch( BatchModeException bme ) {
				errors = bme.getErrors();
				if( errors != null && errors.size() > 0 ) {
					e = a_BatchContexts.elements();
					while( e.hasMoreElements() ) {
						ctx = (TBatchContext)e.nextElement();
						cmd = ctx.Cmd;
						// Only delete commands take their code from the batch errors, which are
						// looked up by client id.
						if(cmd.Type == 3 && cmd.DeleteUid != null ) {
							error = (Integer)errors.get(cmd.DeleteUid);
							if( error != null ) {
								cmd.RetCode = error.intValue();
							}
						}
					}
				}
			}
		}
	}
}

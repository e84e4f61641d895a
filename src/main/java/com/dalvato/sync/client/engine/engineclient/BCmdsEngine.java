/*
 * Runs one command task for a database beside a sync session and tracks it through a small state
 * machine. sendCmd writes the task's commands into the first message and records each Get by
 * command and message id. For each server message the session then calls startMessage, results for
 * every matching Results, endMessage, and sendMap while it builds the reply. Items fetched by Get
 * are applied through a data manager opened in the constructor, and their map items and statuses
 * are queued for the next message. The engine leaves SENDING once all commands are out and
 * terminates at the first final server message, or after the following sendMap when maps are
 * pending.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStartSync;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Engine of the command tasks of a database, run beside the sync engines:
 * <ul>
 * <li>2001 gets the server items whose ids are given (one Get each) and adds them through the
 * connector;</li>
 * <li>2002 asks the server for the number of changes of the database (Get on the database) and
 * reports it with event 11;</li>
 * <li>2003 deletes the server items whose ids are given (Delete commands in a Sync).</li>
 * </ul>
 * The engine ends with the first final message of the server, once its maps are sent.
 */
public class BCmdsEngine
{
	/**
	 * States only move forward, from SENDING through WAITING and, if maps remain at the final
	 * message, FINALIZING, to TERMINATED; only sendCmd returns to SENDING.
	 */
	private static final int STATE_SENDING = 0;
	private static final int STATE_WAITING = 1;
	private static final int STATE_FINALIZING = 2;
	private static final int STATE_TERMINATED = 3;

	private BSyncManager _manager;
	private TDataBaseParameters _databaseParameter;
	private ISyncEvent _syncEvent;
	private BDataManager _dataManager;
	/**
	 * True from the constructor until close or terminate closes the data manager, so the data
	 * manager is closed at most once.
	 */
	private boolean _dbOpen;
	private int _state;

	/** Commands sent (TCmdRef) whose results are expected */
	private ArrayList _cmdRefs;

	/** Map items of the items added, sent with the next message */
	private ArrayList _mapList;

	/** Index of the next server id to send a command for */
	private int _nextUid;

	/**
	 * Progress passed with events 13 and 5. It is reused and cleared only after each whole item,
	 * so SendedSize sums all chunks of one item.
	 */
	private TSyncInf _eventInf;
	/**
	 * Whole items applied so far, reported as SendedItem.
	 */
	private int _itemCount;
	/**
	 * True until the first item results arrive, which raise event 13 once.
	 */
	private boolean _firstResults;

	/** Data of a truncated item, gathered here when the connector takes whole items only */
	private ByteArrayOutputStream _truncatedData;

	/**
	 * Opens the data manager of the database.
	 */
	public BCmdsEngine(BSyncManager a_Manager, TDataBaseParameters a_Database, ISyncEvent a_SyncEvent, DataInputStream a_DataInput, String a_ClientId) throws IOException, SyncException
	{
		_manager = a_Manager;
		_databaseParameter = a_Database;
		_syncEvent = a_SyncEvent;
		_cmdRefs = new ArrayList();
		_mapList = new ArrayList();
		_eventInf = new TSyncInf();
		_firstResults = true;

		// "SYNC" is always false here, while "SE" and "UI" are set only when there is a value for
		// them.
		HashMap parameters = new HashMap();
		parameters.put("SYNC", Boolean.FALSE);
		if (_syncEvent != null) {
			parameters.put("SE", _syncEvent);
		}
		if (_databaseParameter.ConnectorParameters != null) {
			parameters.put("UI", _databaseParameter.ConnectorParameters);
		}

		_dataManager = new BDataManager(a_Manager.getConnectorFactory(), _syncEvent, false, a_Database.DbId, parameters, a_DataInput, a_ClientId, _manager.getSyncInfos().getContext());
		// The data manager stays open until close or terminate, so one of them must run before the
		// engine is dropped.
		_dataManager.open(_databaseParameter.nSyncTask, false);
		_dbOpen = true;
		_state = STATE_SENDING;
	}

	/**
	 * Writes the commands of the task in the first message. It is called again when the first
	 * message is sent again, and then writes them all again.
	 */
	public void sendCmd(BSyncMLWriter a_Writer) throws SyncException, IOException
	{
		// Old references are cleared because the resent commands get new command ids. _nextUid
		// restarts so every id is written again.
		_cmdRefs.clear();
		_nextUid = 0;
		_state = STATE_SENDING;
		writeCmds(a_Writer);
	}

	/**
	 * Writes the commands not sent yet: the Gets of 2001 and 2002 all go in one message, the
	 * Deletes of 2003 as many as fit.
	 */
	private void writeCmds(BSyncMLWriter a_Writer) throws IOException
	{
		// In WAITING or later states nothing is written, so sendMap calls after the last command
		// add only maps.
		if (_state != STATE_SENDING) {
			return;
		}
		TUids[] uids = _databaseParameter.Uids;
		switch (_databaseParameter.nSyncTask) {
			case 2001:
				if (uids != null) {
					// All Gets go into this one message with no size check. Each is recorded so
					// that its Results can be matched by isSyncCmd.
					for (; _nextUid < uids.length; _nextUid++) {
						TGet get = new TGet();
						get.CmdId = _manager.getCmdId();
						get.Items = new TItem[1];
						get.Items[0] = new TItem();
						get.Items[0].Target = new TSourceTarget();
						get.Items[0].Target.LocUri = _dataManager.getRemoteName() + "/" + uids[_nextUid].ServerUid;
						a_Writer.get(get);
						_cmdRefs.add(new TCmdRef(get.CmdId, _manager.getMsgId()));
					}
				}
				break;

			case 2002:
				TGet get = new TGet();
				get.CmdId = _manager.getCmdId();
				get.Items = new TItem[1];
				get.Items[0] = new TItem();
				get.Items[0].Target = new TSourceTarget();
				get.Items[0].Target.LocUri = _dataManager.getRemoteName();
				if (_dataManager.getParameters() != null) {
					// The parameters are appended directly to the database name, with no separator
					// added.
					get.Items[0].Target.LocUri += _dataManager.getParameters();
				}
				a_Writer.get(get);
				_cmdRefs.add(new TCmdRef(get.CmdId, _manager.getMsgId()));
				break;

			case 2003:
				if (uids != null && _nextUid < uids.length) {
					TStartSync startSync = new TStartSync();
					startSync.CmdId = _manager.getCmdId();
					startSync.Source = new TSourceTarget();
					startSync.Source.LocUri = _dataManager.getLocalName();
					startSync.Target = new TSourceTarget();
					startSync.Target.LocUri = _dataManager.getRemoteName();
					// Only the first Sync carries the total, e.g. 10 for ten ids; a Sync continued
					// in a later message gives -1.
					startSync.NumberOfChanges = (_nextUid == 0) ? uids.length : -1;
					a_Writer.startSync(startSync);
					// A break leaves _nextUid on the delete that did not fit, so the next sendMap
					// starts a new Sync from that delete.
					for (; _nextUid < uids.length; _nextUid++) {
						TSyncCmd delete = new TSyncCmd(3);
						delete.CmdId = _manager.getCmdId();
						delete.Items = new TItem[1];
						delete.Items[0] = new TItem();
						delete.Items[0].Target = new TSourceTarget();
						delete.Items[0].Target.LocUri = uids[_nextUid].ServerUid;
						try {
							a_Writer.delete(delete);
						} catch (SyncParserException ex) {
							if (ex.getExceptionType() != 7) {
								throw new IOException(ex.getMessage());
							}
							// Message full: the rest goes with the next message
							break;
						}
					}
					// The Sync is closed even after a break, so each message holds a complete
					// Sync.
					a_Writer.endSync();
				}
				break;

			default:
				break;
		}
		// 2001 and 2002 wait after a single pass. 2003 stays SENDING while deletes remain: with 50
		// ids and 30 written, _nextUid is 30 and the next message carries the other 20.
		if (_databaseParameter.nSyncTask != 2003 || uids == null || _nextUid >= uids.length) {
			_state = STATE_WAITING;
		}
	}

	/**
	 * Writes the commands left and the map of the items added in the last server message. A
	 * finalizing engine ends here.
	 */
	public void sendMap(BSyncMLWriter a_Writer) throws IOException
	{
		writeCmds(a_Writer);
		// The maps come from the results of the last server message. None are written when no item
		// got 201 or the data manager sends no mappings.
		if (_mapList.size() > 0) {
			TMap map = new TMap();
			map.CmdId = _manager.getCmdId();
			map.Source = new TSourceTarget();
			map.Source.LocUri = _dataManager.getLocalName();
			map.Target = new TSourceTarget();
			map.Target.LocUri = _dataManager.getRemoteName();
			map.Items = new TMapItem[_mapList.size()];
			_mapList.toArray(map.Items);
			a_Writer.map(map);
		}
		// Closing only after the map is written lets the items added in the final server message
		// still get their map.
		if (_state == STATE_FINALIZING) {
			close();
		}
	}

	/**
	 * Called when a server message starts: the map items of the last message were sent with the
	 * answer to it.
	 */
	public void startMessage()
	{
		// Clearing here relies on sendMap having written the previous list into the reply before
		// the next server message starts.
		_mapList.clear();
	}

	/**
	 * Called when a server message ends. With the final one, the engine ends, or waits for its
	 * map to be sent.
	 */
	public void endMessage(boolean a_Final)
	{
		// A final message while still SENDING is ignored, so a 2003 task with deletes left keeps
		// going. Only a WAITING engine ends or finalizes here.
		if (a_Final && _state == STATE_WAITING) {
			if (_mapList.size() > 0) {
				if (_syncEvent != null) {
					_syncEvent.event(14, _databaseParameter.DbId, null);
				}
				_state = STATE_FINALIZING;
			}
			else {
				close();
			}
		}
	}

	public boolean isTerminated()
	{
		return _state == STATE_TERMINATED;
	}

	/**
	 * @return true if the results of a command of this engine are expected for these ids
	 */
	public boolean isSyncCmd(int a_CmdId, int a_MsgId)
	{
		Iterator it = _cmdRefs.iterator();
		while (it.hasNext()) {
			TCmdRef ref = (TCmdRef) it.next();
			// A command id counts only together with the message id it was sent in.
			if (ref.CmdId == a_CmdId && ref.MsgId == a_MsgId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the results of a command: the number of changes for 2002, an item for 2001, added
	 * or replaced through the data manager, with its status queued.
	 * 
	 * @return the stream the reader writes the item data into, null if the data comes in the
	 *         results
	 */
	public TOutputStream results(TResults a_Results)
	{
		TItem item = a_Results.Items[0];
		// For 2002 the data is the count as text: " 42 " gives 42, and missing or non-numeric data
		// is logged and gives -1.
		if (_databaseParameter.nSyncTask == 2002) {
			TSyncInf syncInf = new TSyncInf();
			try {
				syncInf.ItemCount = Integer.parseInt(new String(item.Data, "UTF-8").trim());
			} catch (Exception ex) {
				BSyncDBLogger.error("number of changes not readable", ex);
				syncInf.ItemCount = -1;
			}
			if (_syncEvent != null) {
				_syncEvent.event(11, _databaseParameter.DbId, syncInf);
			}
			removeRef(a_Results.CmdRef, a_Results.MsgRef);
			return null;
		}

		// Event 13 is raised once, before the first item, with the number of ids asked for.
		if (_firstResults) {
			_firstResults = false;
			_eventInf.ItemCount = (_databaseParameter.Uids != null) ? _databaseParameter.Uids.length : 0;
			if (_syncEvent != null) {
				_syncEvent.event(13, _databaseParameter.DbId, _eventInf);
			}
			_eventInf.clear();
		}

		TSyncItem syncItem = new TSyncItem();
		if (item.Source != null) {
			syncItem.ServerId = item.Source.LocUri;
		}
		if (item.Target != null) {
			syncItem.ClientId = item.Target.LocUri;
		}
		if (item.SourceParent != null) {
			syncItem.ServerParentId = item.SourceParent.LocUri;
		}
		syncItem.EncodingType = a_Results.EncodingType;
		// The type given by the Results wins; the item's meta type is used only when the Results
		// give none.
		if (syncItem.EncodingType == null && item.Meta != null) {
			syncItem.EncodingType = item.Meta.Type;
		}
		syncItem.Data = item.Data;
		syncItem.Truncated = item.Truncated;
		syncItem.Offset = a_Results.Offset;
		syncItem.Size = a_Results.Size;
		syncItem.FieldLevel = a_Results.FieldLevel;

		TStatus status = new TStatus();
		status.Cmd = 9;
		status.CmdRef = a_Results.CmdId;
		status.MsgRef = _manager.getMsgId();
		status.SourceRef = syncItem.ServerId;
		status.TargetRef = syncItem.ClientId;

		TOutputStream output = null;
		// When the connector takes only whole items, chunks are gathered here. A truncated chunk
		// is appended and answered 213 without reaching the data manager. The next untruncated
		// chunk, caught because _truncatedData is set, completes the item: chunks of 1000 and 400
		// bytes give one replaceEntry with 1400 bytes.
		if (!_dataManager.supportTruncatedItem() && (item.Truncated || _truncatedData != null)) {
			// The connector takes whole items: the chunks are gathered here
			if (_truncatedData == null) {
				_truncatedData = new ByteArrayOutputStream();
			}
			if (item.Data != null) {
				_truncatedData.write(item.Data, 0, item.Data.length);
			}
			if (item.Truncated) {
				status.RetCode = 213;
			}
			else {
				syncItem.Data = _truncatedData.toByteArray();
				_truncatedData = null;
			}
		}
		// Every other chunk or item goes to the data manager. An IOException there is logged and
		// answered 500.
		if (status.RetCode != 213) {
			try {
				status.RetCode = _dataManager.replaceEntry(syncItem, null);
			} catch (IOException ex) {
				BSyncDBLogger.error("results not applied", ex);
				status.RetCode = 500;
			}
			// An output stream with no id gets the server id.
			if (syncItem.Output != null && syncItem.Output.id == null) {
				syncItem.Output.id = syncItem.ServerId;
			}
			output = syncItem.Output;
		}

		// This bookkeeping runs once per item, on its last chunk. The command reference is
		// dropped, and a map item is queued only for status 201 when the data manager sends
		// mappings.
		if (!item.Truncated) {
			_itemCount++;
			removeRef(a_Results.CmdRef, a_Results.MsgRef);
			if (status.RetCode == 201 && _dataManager.sendMapping()) {
				TMapItem mapItem = new TMapItem();
				mapItem.Source.LocUri = syncItem.ClientId;
				mapItem.Target.LocUri = syncItem.ServerId;
				_mapList.add(mapItem);
			}
			// The result is keyed by the client id, or by the server id when there is none. Status
			// 201 records type 1; any other status records type 5.
			addSyncResult((syncItem.ClientId != null) ? syncItem.ClientId : syncItem.ServerId,
			        (status.RetCode == 201) ? 1 : 5, status.RetCode, syncItem.Display);
		}

		// Event 5 is raised for every chunk. Size is updated only when the Results give one, and
		// SendedSize grows by each chunk's length.
		_eventInf.ItemCount = (_databaseParameter.Uids != null) ? _databaseParameter.Uids.length : 0;
		_eventInf.SendedItem = _itemCount;
		_eventInf.Display = syncItem.Display;
		_eventInf.ItemId = syncItem.ServerId;
		if (a_Results.Size > 0) {
			_eventInf.Size = a_Results.Size;
		}
		if (item.Data != null) {
			_eventInf.SendedSize += item.Data.length;
		}
		if (_syncEvent != null) {
			_syncEvent.event(5, _databaseParameter.DbId, _eventInf);
		}
		if (!item.Truncated) {
			_eventInf.clear();
		}

		// No status is queued when the server asked for no response.
		if (!a_Results.NoResponse) {
			_manager.addStatus(status);
		}
		if (AppConfig.DEBUG) {
			BSyncDBLogger.debug("BCmdsEngine results for " + syncItem.ServerId + " : " + status.RetCode);
		}
		return output;
	}

	/**
	 * Closes the data manager; an engine already closed is left as it is.
	 */
	public void terminate()
	{
		// Unlike close, this raises no event 17 and closes with NOTHING instead of SAVE.
		if (_dbOpen) {
			_dataManager.close(BDataManager.NOTHING, null, null, null);
			_dbOpen = false;
		}
		_state = STATE_TERMINATED;
	}

	/**
	 * Ends the task: event 17 and the data manager closed with its state saved.
	 */
	private void close()
	{
		if (_syncEvent != null) {
			_syncEvent.event(17, _databaseParameter.DbId, null);
		}
		if (_dbOpen) {
			_dataManager.close(BDataManager.SAVE, null, null, null);
			_dbOpen = false;
		}
		_state = STATE_TERMINATED;
	}

	private void removeRef(int a_CmdId, int a_MsgId)
	{
		Iterator it = _cmdRefs.iterator();
		while (it.hasNext()) {
			TCmdRef ref = (TCmdRef) it.next();
			// Only the first matching reference is removed.
			if (ref.CmdId == a_CmdId && ref.MsgId == a_MsgId) {
				it.remove();
				break;
			}
		}
	}

	private void addSyncResult(String a_Id, int a_Type, int a_Error, String a_DisplayName)
	{
		// Results with neither a client id nor a server id are not recorded.
		if (a_Id != null) {
			TSyncResult result = new TSyncResult();
			result.Id = a_Id;
			result.Type = a_Type;
			result.nError = a_Error;
			result.DisplayName = a_DisplayName;
			// The map is created on first use. LinkedHashMap keeps the order in which items were
			// applied, and a repeated id replaces the earlier result at its first position.
			if (_databaseParameter.ItemsStatus == null) {
				_databaseParameter.ItemsStatus = new LinkedHashMap();
			}
			_databaseParameter.ItemsStatus.put(a_Id, result);
		}
	}

	/**
	 * A command sent, by command id and message id.
	 */
	private static class TCmdRef
	{
		public int CmdId;
		public int MsgId;

		public TCmdRef(int a_CmdId, int a_MsgId)
		{
			CmdId = a_CmdId;
			MsgId = a_MsgId;
		}
	}
}

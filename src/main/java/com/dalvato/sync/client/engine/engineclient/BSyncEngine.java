/*
 * Runs the client side of one database's synchronization session as a state machine. It sits
 * between a caller that builds and parses SyncML messages and a BDataManager that reads and writes
 * the local store. For each outgoing message the caller brackets the work with startMessage and
 * endMessage, and in between asks sendAlert, sendItems, sendResults or the map senders to write
 * commands through a BSyncMLWriter. Incoming commands arrive through startSync, listReplace,
 * listDeleted, listMoved, get, status and endSync. Written commands are recorded as
 * command/message id pairs so isSyncCmd can match them later. A command that does not fit is kept
 * in fields and resumed in the next message, and terminate can save the state and pending mappings
 * for the constructor or skipData to read back.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TAlert;
import com.dalvato.sync.client.engine.parser.TCmd;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TFilter;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStartSync;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class BSyncEngine {

    /**
     * The state values are written by terminate with writeInt and read back by the constructor, so
     * their numbers are part of the saved format. A saved 0 restarts from STATE_WAITING_FOR_SYNC,
     * and a saved 2 (STATE_RECEIVING_ITEMS) resumes with no items to send.
     */
    private static final int STATE_WAITING_FOR_SYNC = 0;
    private static final int STATE_SENDING_ITEMS = 1;
    private static final int STATE_RECEIVING_ITEMS = 2;
    private static final int STATE_SYNC_FINALIZING = 3;
    private static final int STATE_SYNC_TERMINATED = 4;
    private static final int STATE_ERROR = 5;
    private static final int STATE_RESUME = 6;
    private static final int STATE_SENDING_RESULTS = 7;
    private TDataBaseParameters _databaseParameter;
    /**
     * Outstanding outgoing commands as TItemRef pairs of command id and message id. The send paths
     * append here, and isSyncCmd removes the first pair that matches.
     */
    private ArrayList _syncItemRef;
    /**
     * Map items for entries that the data manager added in this message (status 201 with
     * sendMapping). sendMap sends them and saveMap writes them on terminate. startMessage clears
     * the list unless the engine is suspended.
     */
    private ArrayList _mapList;
    private boolean _dbOpen;
    private int _state;
    private boolean _upload;
    private BSyncManager _manager;
    private BDataManager _dataManager;
    private ISyncEvent _syncEvent;
    private TSyncInf _eventInf;
    /**
     * Set when a chunked incoming item was matched to a client id through the resume map, so the
     * reassembled item is finally answered with 201 instead of 200.
     */
    private boolean _truncatedAdd;
    private int _itemCount;
    private int _folderCount;
    /**
     * Starts at -1 so that checkNumberOfChanges asks the data manager for a modification scan only
     * while no total is known. Afterwards it holds the total for the current phase: sent changes,
     * Get results or announced incoming changes.
     */
    private int _totalItems;
    private int _totalFolders;
    private boolean _firstSendSync;
    private boolean _firstReceiveSync;
    private boolean _suspend;
    /**
     * The command, or its unsent remainder, that did not fit in the previous message. The next
     * getItems or sendResults call writes it first, before fetching anything new.
     */
    private TCmd _truncatedCmd;

    /**
     * Built once by sendAlert and reused with a fresh command id on later calls, so the filter and
     * sync mode stay the same across messages.
     */
    private TAlert mAlert;

    /**
     * Buffer for reassembling an incoming chunked item when the data manager cannot take chunks
     * itself. _truncatedItemPos is the number of bytes filled and _truncatedItemSize is the size
     * announced by the first chunk.
     */
    private TSyncItem _truncatedItem;
    private int _truncatedItemPos;
    private long _truncatedItemSize;

    private boolean _firstSendResult;
    private ArrayList _getList;
    /**
     * Array form of _getList used by sendResultsByArray. Entries are set to null once answered,
     * and the array is dropped when the queue is done or suspended.
     */
    private TGetItem[] _getItems;

    /**
     * Server id to client id pairs loaded from a saved session. listReplace removes entries as
     * matching items arrive, and the map becomes null once it is empty.
     */
    private HashMap _mapResume;
    private boolean _sendMapResume;
    private boolean _batchMode;
    private boolean _receiveStartSync;
    /**
     * A deletion or move that did not fit in the previous message. It is retried first on the next
     * getItems call instead of asking the data manager for the next entry.
     */
    private TSyncId _deletedId;
    private TSyncItem _movedItem;
    /**
     * False while an outgoing item is only partly sent, so getItems keeps its progress info
     * instead of clearing it. True when the next item starts fresh.
     */
    private boolean _newItem;
    private boolean _sendNoItems;
    /**
     * Cleared by startSync for each Sync after the first, and set by every incoming command
     * handler. endMessage uses it to detect a Sync that carried no command while receiving.
     */
    private boolean mReceivedCmd;
    /**
     * Per-command contexts queued in batch mode, committed and turned into statuses by endSync.
     */
    private Vector _batchContexts;

    /**
     * The resume data must be read in order: the engine's state int and map come first, and then
     * the same stream goes to BDataManager, which reads whatever follows. If the read fails,
     * _state keeps its default of 0, the value of STATE_WAITING_FOR_SYNC.
     */
    public BSyncEngine(BSyncManager a_Manager, TDataBaseParameters a_Database, ISyncEvent a_SyncEvent, DataInputStream a_DataInput, String a_ClientId, boolean a_Sync) throws IOException, SyncException {
        _manager = a_Manager;
        _databaseParameter = a_Database;
        _syncItemRef = new ArrayList();
        _mapList = new ArrayList();
        _getList = new ArrayList();
        _syncEvent = a_SyncEvent;
        _eventInf = new TSyncInf();
        _dbOpen = false;
        _firstSendSync = true;
        _firstReceiveSync = true;
        _firstSendResult = true;
        _upload = false;
        _totalItems = -1;
        mReceivedCmd = true;

        // Options handed to the data manager: the sync flag always, and the event sink and
        // connector parameters only when they are present.
        HashMap parameters = new HashMap();
        parameters.put("SYNC", a_Sync ? Boolean.TRUE : Boolean.FALSE);

        if (_syncEvent != null) {
            parameters.put("SE", _syncEvent);
        }

        if (_databaseParameter.ConnectorParameters != null) {
            parameters.put("UI", _databaseParameter.ConnectorParameters);
        }

        if (a_DataInput != null) {
            // Resume mode
            try {
                // A saved 0 means the session had not started. Any other value resumes, and 2
                // (STATE_RECEIVING_ITEMS) means the outgoing items had already gone, so sendItems
                // later writes an empty Sync.
                int state = a_DataInput.readInt();
                if (state == 0) {
                    _state = STATE_WAITING_FOR_SYNC;
                } else {
                    _state = STATE_RESUME;
                    if (state == 2) {
                        _sendNoItems = true;
                    }
                    // we load the map
                    _mapResume = BSyncEngine.loadMap(a_DataInput);
                }
            } catch (IOException ex) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(ex);
                }
            }
        } else {
            _state = STATE_WAITING_FOR_SYNC;
        }

        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("BDataManager Open");
        }
        // Constructed only after the engine's own resume data has been read, so that it reads the
        // following part of a_DataInput.
        _dataManager = new BDataManager(a_Manager.getConnectorFactory(), _syncEvent, false, a_Database.DbId, parameters, a_DataInput, a_ClientId, _manager.getSyncInfos().getContext());

        _batchMode = _dataManager.isBatchMode();
        if (_batchMode) {
            _batchContexts = new Vector();
        }

        // The resume flag given to open follows the state. _newItem false on resume keeps the
        // first getItems call from clearing progress info.
        if (_state == STATE_RESUME) {
            _newItem = false;
            _dataManager.open(_databaseParameter.nSyncTask, true);
        } else {
            _newItem = true;
            _dataManager.open(_databaseParameter.nSyncTask, false);
        }
        _dbOpen = true;
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("BDataManager /Open");
        }
    }

    /**
     * Reads past one engine's saved block without building an engine: the state int, then the map
     * unless the state is 0, then one further boolean. Read failures are logged in debug builds
     * and otherwise ignored.
     */
    public static void skipData(DataInputStream a_DataInput)
    {
        if (a_DataInput != null) {
            try {
                int state = a_DataInput.readInt();
                if (state != BSyncEngine.STATE_WAITING_FOR_SYNC) {
                    BSyncEngine.loadMap(a_DataInput);
                }
                a_DataInput.readBoolean();
            } catch (IOException ex) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(ex);
                }
            }
        }
    }

    /**
     * Closes the data manager only once, guarded by _dbOpen. With an output stream it saves a
     * resumable block: the state int, then the pending map list unless still waiting for sync,
     * then whatever close writes. Item and folder results go to close only while items were being
     * sent. Without a stream, the caller's a_Action is passed to close instead.
     */
    public void terminate(int a_Action, DataOutputStream a_DataOutput)
    {
        if (_dbOpen) {
            if (a_DataOutput != null) {
                // isWaitingForSync is also true before the first sendItems call, whatever the
                // state, so a session stopped before any Sync was written saves 0 and no map.
                if (isWaitingForSync()) {
                    try {
                        a_DataOutput.writeInt(STATE_WAITING_FOR_SYNC);
                    } catch (IOException ex) {
                        if (AppConfig.DEBUG) {
                            BSyncDBLogger.error(ex);
                        }
                    }
                    _dataManager.close(2, null, null, a_DataOutput);
                } else {
                    try {
                        a_DataOutput.writeInt(_state);
                    } catch (IOException ex) {
                        if (AppConfig.DEBUG) {
                            BSyncDBLogger.error(ex);
                        }
                    }
                    saveMap(a_DataOutput);
                    if (isSendingItems()) {
                        _dataManager.close(0, _databaseParameter.ItemsStatus, _databaseParameter.FoldersStatus, a_DataOutput);
                    } else {
                        _dataManager.close(0, null, null, a_DataOutput);
                    }
                }
            } else {
                _dataManager.close(a_Action, null, null, null);
            }
            _dbOpen = false;
        }
    }

    /**
     * Only raises the suspend flag and forwards the stop. The send loops check _suspend between
     * commands and end early, and startMessage then leaves _mapList and the state untouched.
     */
    public void stop()
    {
        _suspend = true;
        _dataManager.stop();
    }

    public void startMessage()
    {
        _upload = false;
        if (!_suspend) {
            _mapList.clear();
            // Applies only after the first Sync has been written. Once the sent counts reach the
            // totals, with no remainder pending and no item in progress, the engine switches to
            // receiving and zeroes the counters for the incoming phase. Example: 7 items and 2
            // folders announced, with 7 and 2 sent and no remainder, moves the engine to
            // STATE_RECEIVING_ITEMS.
            if (!_firstSendSync && _state == STATE_SENDING_ITEMS) {
                // if we have send all items and we are waiting for response, we need to return to receiving state
                if ((_folderCount + _itemCount >= _totalItems + _totalFolders) && (_truncatedCmd == null) && _eventInf.isEmpty()) {
                    _state = STATE_RECEIVING_ITEMS;
                    _itemCount = 0;
                    _folderCount = 0;
                    _totalItems = 0;
                    _totalFolders = 0;
                }
            }
        }
    }

    /**
     * Decides, after a message is complete, whether this database is finished. It returns true
     * only when a pending suspend was cancelled: the final packet arrived while receiving and no
     * suspend alert had been sent.
     */
    public boolean endMessage(boolean a_Final, boolean a_OtherEngine, boolean a_SuspendAlertSent)
    {
        boolean cancelSuspend = false;
        _receiveStartSync = false;
        if ((_suspend) && a_Final && !a_SuspendAlertSent && (_state == STATE_RECEIVING_ITEMS)) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("suspend cancelled for this engine because we just received last packet for this database");
            }
            _suspend = false;
            cancelSuspend = true;
        }

        if (!_suspend) {
            // While Get results are still queued, the datastore stays open in
            // STATE_SENDING_RESULTS. Otherwise the database finishes on the final message while
            // receiving or finalizing, or in export mode once receiving with _syncItemRef emptied
            // by isSyncCmd. It then closes at once when no mappings are pending, or waits in
            // STATE_SYNC_FINALIZING for the Map status.
            if (a_Final && _state == STATE_RECEIVING_ITEMS && isSendingResult()) {
                // wait until end of sending results state to close datastore
                _state = STATE_SENDING_RESULTS;
            } else if (!isSendingResult() && ((a_Final && (_state == STATE_RECEIVING_ITEMS || _state == STATE_SYNC_FINALIZING)) || (!_firstSendSync && _state == STATE_RECEIVING_ITEMS && PARSERENUM.SyncMode.isExportMode(_databaseParameter.nSyncTask) && _syncItemRef.size() == 0))) {
                if (_mapList.size() == 0) {
                    close();
                } else {
                    if (_syncEvent != null && !a_OtherEngine) {
                        _syncEvent.event(14, _databaseParameter.DbId, null);
                    }
                    _state = STATE_SYNC_FINALIZING;
                }
            }
        }
        // A later Sync with no command leaves mReceivedCmd false (see startSync), so the whole
        // session is stopped with code 8213.
        if (_state == STATE_RECEIVING_ITEMS && !mReceivedCmd) {
            // the server didn't send any cmd.
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error("no command was received: setting state to STATE_ERROR and stopping sync");
            }
            _state = STATE_ERROR;
            _manager.stopSync(8213);
        }
        return (cancelSuspend);
    }

    public TDataBaseParameters getDataBaseParameters()
    {
        return (_databaseParameter);
    }

    public TDataStore getDataStore()
    {
        return (_dataManager.getDataStore());
    }

    public void setDataStore(TDataStore a_DataStore)
    {
        _dataManager.setDataStore(a_DataStore);
    }

    public void setLastError(int a_RetCode)
    {
        _databaseParameter.LastError = a_RetCode;
    }

    public boolean sendDevInf()
    {
        return (_dataManager.sendDevInf());
    }

    public String getServerDbName()
    {
        return (_dataManager.getRemoteName());
    }

    public boolean isTerminatedEx()
    {
        // Also treats an export-mode database as done as soon as it reaches the receiving state.
        return (isTerminated() || (_state == STATE_RECEIVING_ITEMS && PARSERENUM.SyncMode.isExportMode(_databaseParameter.nSyncTask)));
    }

    public boolean isTerminated()
    {
        return (_state == STATE_SYNC_TERMINATED || _state == STATE_ERROR);
    }

    public boolean isWaitingForSync()
    {
        return (_state == STATE_WAITING_FOR_SYNC || _firstSendSync);
    }

    public boolean isSendingItems()
    {
        return (_state == STATE_SENDING_ITEMS);
    }

    public boolean isUploading()
    {
        return (_upload);
    }

    public boolean isSendingResults()
    {
        return (_state == STATE_SENDING_RESULTS);
    }

    public boolean isReceivingItems()
    {
        return (_state == STATE_RECEIVING_ITEMS || _state == STATE_SYNC_FINALIZING);
    }

    /**
     * Matches a status to an outgoing command by command id and message id and forgets the first
     * matching reference. A second status for the same pair therefore returns false.
     */
    public boolean isSyncCmd(int a_CmdId, int a_MsgId)
    {
        boolean found = false;
        Iterator enumeration = _syncItemRef.iterator();

        while (enumeration.hasNext()) {
            TItemRef itemRef = (TItemRef) enumeration.next();
            if (itemRef.CmdId == a_CmdId && itemRef.MsgId == a_MsgId) {
                _syncItemRef.remove(itemRef);
                found = true;
                break;
            }
        }
        return (found);
    }

    /**
     * The first call builds the alert with local and remote names, sync dates, filter and sync
     * mode; later calls only renew the command id. Every call records a reference and moves the
     * engine to STATE_SENDING_ITEMS.
     */
    public TAlert sendAlert() throws IOException, SyncException
    {
        if (mAlert == null) {
            mAlert = new TAlert();
            mAlert.CmdId = _manager.getCmdId();
            mAlert.Source = new TSourceTarget();
            mAlert.Source.LocUri = _dataManager.getLocalName();
            mAlert.Target = new TSourceTarget();
            mAlert.Target.LocUri = _dataManager.getRemoteName();
            if (_dataManager.getParameters() != null) {
                mAlert.Target.LocUri += _dataManager.getParameters();
            }

            mAlert.NewSync = BUtils.dateToUTC(_dataManager.getNewSyncDate());
            String filterRecord = _dataManager.getFilterRecord();
            TProperty[] filterFields = _dataManager.getFilterFields();
            // A filter record from the data manager wins and is marked INCLUSIVE. The record from
            // the database parameters is used only when the data manager gives none, and its field
            // properties are copied with it.
            if (filterRecord != null) {
                mAlert.Target.Filter = new TFilter();
                mAlert.Target.Filter.Record = filterRecord;
                mAlert.Target.Filter.FilterType = "INCLUSIVE";
            } else if (_databaseParameter.FilterRecord != null && _databaseParameter.FilterRecord.length() > 0) {
                mAlert.Target.Filter = new TFilter();
                mAlert.Target.Filter.Record = _databaseParameter.FilterRecord;
                mAlert.Target.Filter.FieldProperties = _databaseParameter.FilterFields;
            }

            if (_manager.isBackupMode()) {
                // force backup filter
                if (_databaseParameter.nSyncTask == 202) {
                    if (mAlert.Target.Filter == null) {
                        mAlert.Target.Filter = new TFilter();
                    }
                    mAlert.Target.Filter.FilterType = "BACKUP";
                }
            }

            // Field properties from the data manager replace any set above. Otherwise non-empty
            // field properties from the parameters are used, in both cases with the devinf field
            // type.
            if (filterFields != null) {
                if (mAlert.Target.Filter == null) {
                    mAlert.Target.Filter = new TFilter();
                }
                mAlert.Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
                mAlert.Target.Filter.FieldProperties = filterFields;
            } else {
                // get properties from filter fields of database parameters
                if (_databaseParameter.FilterFields != null && _databaseParameter.FilterFields.length > 0) {
                    if (mAlert.Target.Filter == null) {
                        mAlert.Target.Filter = new TFilter();
                    }
                    mAlert.Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
                    mAlert.Target.Filter.FieldProperties = _databaseParameter.FilterFields;
                }
            }

            // if resume is needed
            if (_state == STATE_RESUME) {
                // Resume sends the fixed mode 225 without a LastSync date. When the data manager
                // reports a refresh on a non-slow task, the task is turned into its slow form and
                // stored back in the parameters, so later code sees the slow mode. Only non-slow
                // modes carry LastSync.
                mAlert.SyncMode = 225;
            } else if (_dataManager.isResfresh() && !PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask)) {
                // if connector notify for slow sync
                _databaseParameter.nSyncTask = PARSERENUM.SyncMode.toSlowSync(_databaseParameter.nSyncTask);
                mAlert.SyncMode = _databaseParameter.nSyncTask;
            } else {
                mAlert.SyncMode = _databaseParameter.nSyncTask;
                if (!PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask)) {
                    mAlert.LastSync = BUtils.dateToUTC(_dataManager.getLastSyncDate());
                }
            }
        } else {
            mAlert.CmdId = _manager.getCmdId();
        }

        // Keep reference
        _syncItemRef.add(new TItemRef(mAlert.CmdId, _manager.getMsgId()));
        _state = STATE_SENDING_ITEMS;

        if (AppConfig.DEBUG) {
            String display = "sendAlert() - Target.LocUri = " + mAlert.Target.LocUri + " - SyncMode = " + mAlert.SyncMode;
            BSyncDBLogger.debug(display);
        }

        return (mAlert);
    }

    /**
     * Fires event 17, closes the data manager with action 0 and marks the database terminated.
     * endMessage calls it when no mappings are pending, and status calls it when a 200 Map status
     * arrives in STATE_SYNC_FINALIZING.
     */
    private void close()
    {
        if (_syncEvent != null) {
            _syncEvent.event(17, _databaseParameter.DbId, null);
        }

        _dataManager.close(0, null, null, null);

        _dbOpen = false;
        _state = STATE_SYNC_TERMINATED;
    }

    /**
     * Splits a command's single item at a_Size bytes. a_TruncatedCmd gets the first a_Size bytes,
     * flagged truncated, with Size set to the full length, and a_SyncCmd keeps the rest as
     * _truncatedCmd for the next message. Example: 1000 bytes with a_Size 300 give a 300-byte
     * chunk with Size 1000 and a 700-byte remainder. With a_Size 0 or less, the whole command is
     * deferred and null is returned.
     */
    protected TCmd fillTruncatedItem(TCmd a_SyncCmd, int a_Size, TCmd a_TruncatedCmd)
    {
        if (a_Size > 0) {
            a_TruncatedCmd.CmdId = a_SyncCmd.CmdId;
            a_TruncatedCmd.Items = new TItem[1];
            a_TruncatedCmd.Items[0] = new TItem();

            a_TruncatedCmd.Items[0].Source = a_SyncCmd.Items[0].Source;
            a_TruncatedCmd.Items[0].SourceParent = a_SyncCmd.Items[0].SourceParent;
            a_TruncatedCmd.EncodingType = a_SyncCmd.EncodingType;
            a_TruncatedCmd.Size = a_SyncCmd.Items[0].Data.length;
            a_TruncatedCmd.Items[0].Data = new byte[a_Size];
            a_TruncatedCmd.Items[0].Truncated = true;
            byte[] data = new byte[a_SyncCmd.Items[0].Data.length - a_Size];
            for (int i = 0; i < a_SyncCmd.Items[0].Data.length; i++) {
                if (i < a_Size) {
                    a_TruncatedCmd.Items[0].Data[i] = a_SyncCmd.Items[0].Data[i];
                } else {
                    data[i - a_Size] = a_SyncCmd.Items[0].Data[i];
                }
            }

            // Keep remaining data to be sent on next packet
            _truncatedCmd = a_SyncCmd;
            _truncatedCmd.Items[0].Data = data;
        } else {
            _truncatedCmd = a_SyncCmd;
            a_TruncatedCmd = null;
        }

        return (a_TruncatedCmd);
    }

    /**
     * Both counters go through checkNumberOfChanges, so the scan runs only while _totalItems is
     * -1. a_ReturnOnFirstChange is passed on to that scan.
     */
    public int getItemNumberOfChanges(boolean a_ReturnOnFirstChange) throws SyncException
    {
        checkNumberOfChanges(a_ReturnOnFirstChange);
        return (_totalItems);
    }

    public int getFolderNumberOfChanges(boolean a_ReturnOnFirstChange) throws SyncException
    {
        checkNumberOfChanges(a_ReturnOnFirstChange);
        return (_totalFolders);
    }

    public boolean refreshIfEmptyChanges()
    {
        return (_dataManager.refreshIfEmptyChanges());
    }

    private void checkNumberOfChanges(boolean a_ReturnOnFirstChange) throws SyncException
    {
        // The scan happens only while _totalItems is -1, but the totals are always refreshed from
        // the data manager.
        if (_totalItems == -1) {
            _dataManager.checkModifications(a_ReturnOnFirstChange);
        }
        _totalItems = _dataManager.getItemsChanges();
        _totalFolders = _dataManager.getFoldersChanges();
    }

    /**
     * Writes one Sync command for this message. The first call counts changes, announces their
     * total, prepares items in slow mode and fires event 12; later calls announce -1. It returns
     * getItems' result, which is true when nothing is left to send, and returns true directly when
     * a resumed session has no items to send.
     */
    public boolean sendItems(BSyncMLWriter a_Writer) throws SyncException, IOException
    {
        TStartSync startParam = new TStartSync();

        startParam.CmdId = _manager.getCmdId();
        // In light mode the Source is omitted and no response is requested for the Sync.
        if (!_manager.isSyncMLLight()) {
            startParam.Source = new TSourceTarget();
            startParam.Source.LocUri = _dataManager.getLocalName();
        } else {
            startParam.NoResponse = true;
        }
        startParam.Target = new TSourceTarget();
        startParam.Target.LocUri = _dataManager.getRemoteName();

        if (_firstSendSync) {
            _firstSendSync = false;
            if (!_sendNoItems) {
                checkNumberOfChanges(false);
                startParam.NumberOfChanges = _totalItems + _totalFolders;

                if (PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask)) {
                    _dataManager.prepareItems();
                }
                _itemCount = 0;
                _folderCount = 0;

                _eventInf.ItemCount = _totalItems;
                _eventInf.FolderCount = _totalFolders;
                if (_syncEvent != null) {
                    _syncEvent.event(12, _databaseParameter.DbId, _eventInf);
                }
                _eventInf.clear();
            } else {
                _totalItems = 0;
                _totalFolders = 0;
            }
        } else {
            startParam.NumberOfChanges = -1;
        }

        a_Writer.startSync(startParam);
        // The Sync itself is recorded so its status can be matched by isSyncCmd.
        _syncItemRef.add(new TItemRef(startParam.CmdId, _manager.getMsgId()));

        boolean moreItems = false;
        if (!_sendNoItems) {
            moreItems = getItems(a_Writer);
        } else {
            moreItems = true;
        }

        a_Writer.endSync();
        _truncatedItem = null;

        return (moreItems);
    }

    /**
     * Chooses the results path by whether the data manager handles truncated items. Both paths
     * return true when the Get queue is done or the engine is suspended, and false when more
     * results remain for the next message.
     */
    public boolean sendResults(BSyncMLWriter a_Writer) throws SyncException, IOException
    {
        if (_dataManager.supportTruncatedItem()) {
            return (sendResultsByUid(a_Writer));
        } else {
            return (sendResultsByArray(a_Writer));
        }
    }

    /**
     * Works on _getList directly. i counts the entries taken from its head in this call, and only
     * those are removed at the end, so a Get that was put back is fetched again next time.
     */
    public boolean sendResultsByUid(BSyncMLWriter a_Writer) throws SyncException, IOException
    {
        boolean result = false;
        boolean moreItems = false;
        TGetItem item = null;
        TSyncItem syncItem = null;
        TResults syncCmd = null;
        Iterator enumeration;
        int i;
        boolean autoAdaptative = false;

        // On the first call the totals switch to results counting: one item per queued Get and no
        // folders.
        if (_firstSendResult) {
            _firstSendResult = false;
            _itemCount = 0;
            _folderCount = 0;
            _totalItems = _getList.size();
            _totalFolders = 0;

            _eventInf.ItemCount = _totalItems;
            _eventInf.FolderCount = 0;
            if (_syncEvent != null) {
                _syncEvent.event(12, _databaseParameter.DbId, _eventInf);
            }
        }
        i = 0;
        enumeration = _getList.iterator();
        // A remainder from fillTruncatedItem is written first with no item behind it. The loop
        // then continues from the head of the list, which already holds the next unanswered Get.
        if (_truncatedCmd == null) {
            if (!enumeration.hasNext()) {
                // Nothing to send
                return (true);
            }
            item = (TGetItem) enumeration.next();
            i++;
            _itemCount++;
        } else {
            // The first element should just add truncated data
            syncCmd = (TResults) _truncatedCmd;
            _truncatedCmd = null;
        }

        while (true) {
            if (item != null) {
                try {
                    // The free size lets the data manager return a partial item. A failed lookup
                    // still yields a Results command without an item, so the Get is answered.
                    syncItem = _dataManager.getEntry(item.Id, a_Writer.getFreeSize());
                } catch (SyncException ex) {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.error(ex);
                    }
                    syncItem = null;
                }
                if (syncItem != null) {
                    // Progress restarts at the item's offset only when a different item begins, so
                    // continued parts of one item add to the same byte count.
                    if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(syncItem.ClientId)) {
                        _eventInf.SendedSize = syncItem.Offset;
                    }
                    _eventInf.Display = syncItem.Display;
                    _eventInf.ItemId = syncItem.ClientId;
                    _eventInf.Folder = syncItem.Folder;
                }
                syncCmd = new TResults();
                syncCmd.CmdId = _manager.getCmdId();
                syncCmd.CmdRef = item.CmdRef;
                syncCmd.MsgRef = item.MsgRef;
                syncCmd.TargetRef = item.TargetRef;
                if (syncItem != null) {
                    syncCmd.Items = new TItem[1];
                    syncCmd.Items[0] = new TItem();
                    syncCmd.Items[0].Truncated = false;
                    syncCmd.Items[0].Source = new TSourceTarget();
                    syncCmd.Items[0].Source.LocUri = syncItem.ClientId;
                    syncCmd.Items[0].Data = syncItem.Data;
                    syncCmd.Items[0].Writer = syncItem.Writer;
                    syncCmd.EncodingType = syncItem.EncodingType;
                    if (syncItem.ClientParentId != null && syncItem.ClientParentId.length() > 0) {
                        syncCmd.Items[0].SourceParent = new TSourceTarget();
                        syncCmd.Items[0].SourceParent.LocUri = syncItem.ClientParentId;
                    }
                    if (syncItem.Truncated) {
                        _eventInf.Size = syncItem.Size;
                        syncCmd.Items[0].Truncated = true;
                        syncCmd.Size = syncItem.Size;
                        syncCmd.Offset = syncItem.Offset;
                    } else {
                        if (syncItem.Data != null) {
                            _eventInf.Size = syncItem.Data.length;
                        } else if (syncItem.Writer != null) {
                            _eventInf.Size = syncItem.Writer.getDataSize();
                        }
                    }
                }
            }
            try {
                a_Writer.result(syncCmd);
                _syncItemRef.add(new TItemRef(syncCmd.CmdId, _manager.getMsgId()));
                if (syncCmd.Items != null) {
                    if (syncCmd.Items[0].Data != null) {
                        _eventInf.SendedSize += syncCmd.Items[0].Data.length;
                    } else if (syncCmd.Items[0].Writer != null) {
                        _eventInf.SendedSize += syncCmd.Items[0].Writer.getDataSize();
                    }
                }
                _eventInf.SendedItem = _itemCount;
                _eventInf.SendedFolder = _folderCount;
                _eventInf.ItemCount = _totalItems;
                _eventInf.FolderCount = _totalFolders;
                if (_syncEvent != null) {
                    _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                }

                // A part supplied by the data manager is put back: i and _itemCount are
                // decremented, so the same Get stays at the head and its id is requested again in
                // the next message.
                if (syncItem != null && syncItem.Truncated) {
                    i--;
                    _itemCount--;
                    moreItems = true;
                    break;
                }
                _eventInf.clear();
            } catch (SyncParserException ex) {
                // 7: not enough room left in the message
                if (ex.getExceptionType() == 7) {
                    // The exception carries the space still available. Below the writer's lower
                    // size, the Get is put back for the next message. Otherwise an item is split
                    // with fillTruncatedItem and its first part written, or a command without an
                    // item is held whole in _truncatedCmd; either way its Get leaves the list.
                    int size = ex.getIntParameter();
                    if (size < a_Writer.getLowerSize()) {
                        i--;
                        _itemCount--;
                    } else {
                        if (syncCmd.Items != null) {
                            syncCmd = (TResults) fillTruncatedItem(syncCmd, size, new TResults(syncCmd.TargetRef));

                            try {
                                a_Writer.result(syncCmd);
                            } catch (SyncParserException ex2) {
                                if (AppConfig.DEBUG) {
                                    BSyncDBLogger.error(ex2);
                                }
                                throw new IOException();
                            }
                        } else {
                            _truncatedCmd = syncCmd;
                        }
                        _syncItemRef.add(new TItemRef(syncCmd.CmdId, _manager.getMsgId()));

                        if (syncCmd.Items != null) {
                            _eventInf.SendedSize += syncCmd.Items[0].Data.length;
                        }
                        _eventInf.SendedItem = _itemCount;
                        _eventInf.SendedFolder = _folderCount;
                        _eventInf.ItemCount = _totalItems;
                        _eventInf.FolderCount = _totalFolders;
                        if (_syncEvent != null) {
                            _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                        }
                    }
                    moreItems = true;
                    break;
                } else {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.error(ex);
                    }
                    throw new IOException();
                }
            }
            // Stops when less than the writer's lower size is left. When the data manager handles
            // truncation, it also stops after each non-folder, non-field-level item while parts or
            // further items remain, so such items go one per message.
            if (!autoAdaptative && a_Writer.getFreeSize() < a_Writer.getLowerSize()
             )/* not enough room for putting next command */ {
                moreItems = true;
                break;
            } else {
                if (_dataManager.supportTruncatedItem() && syncItem != null && !syncItem.Folder && !syncItem.FieldLevel && (syncItem.Truncated || _folderCount + _itemCount < _totalItems + _totalFolders)) {
                    moreItems = true;
                    break;
                }

                syncCmd = null;
                if (enumeration.hasNext()) {
                    item = (TGetItem) enumeration.next();
                    i++;
                    _itemCount++;
                } else {
                    item = null;
                }
                // A suspend ends the loop between Gets, and the end of the list ends it with
                // moreItems still false.
                if (_suspend || item == null) {
                    break;
                }
            }
        }

        // A suspended engine drops the remaining Gets and reports done. A finished list moves the
        // engine to STATE_SYNC_FINALIZING. Otherwise the i entries consumed are removed from the
        // head: for example, four taken with the fourth put back leaves i at 3, so three are
        // removed.
        if (_suspend) {
            _getList.clear();
            _truncatedItem = null;
            result = true;
        } else {
            if (!moreItems) {
                _getList.clear();
                _truncatedItem = null;
                _state = STATE_SYNC_FINALIZING;
                result = true;
            } else {
                int count = i;
                for (i = 0; i < count; i++) {
                    _getList.remove(0);
                }
                result = false;
            }
        }
        return (result);
    }

    /**
     * Turns _getList into _getItems on the first call and sets _getList to null, then uses
     * _itemCount as the index of the next Get. Answered entries are nulled. A command that did not
     * fit is kept whole or split through _truncatedCmd and written first next time.
     */
    public boolean sendResultsByArray(BSyncMLWriter a_Writer) throws SyncException, IOException
    {
        boolean result = false;
        boolean moreItems = false;
        TSyncItem syncItem = null;
        TResults syncCmd = null;
        int i;

        if (_firstSendResult) {
            _firstSendResult = false;
            _itemCount = 0;
            _folderCount = 0;
            _totalItems = _getList.size();
            _totalFolders = 0;

            _eventInf.ItemCount = _totalItems;
            _eventInf.FolderCount = 0;
            if (_syncEvent != null) {
                _syncEvent.event(12, _databaseParameter.DbId, _eventInf);
            }

            _getItems = new TGetItem[_totalItems];
            _getList.toArray(_getItems);
            _getList.clear();
            _getList = null;
        }
        i = 0;
        if (_truncatedCmd != null) {
            // The first element should just add truncated data
            syncCmd = (TResults) _truncatedCmd;
            _truncatedCmd = null;
        }

        do {
            // i follows _itemCount, which is advanced right after the lookup. For a put-back part,
            // _itemCount is decremented so it points at the same Get again.
            i = _itemCount;
            if (syncCmd == null) {
                try {
                    syncItem = _dataManager.getEntry(_getItems[i].Id, a_Writer.getFreeSize());
                } catch (SyncException ex) {
                    BSyncDBLogger.error(ex);
                    syncItem = null;
                }
                _itemCount++;
                if (syncItem != null) {
                    if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(syncItem.ClientId)) {
                        _eventInf.SendedSize = syncItem.Offset;
                    }
                    _eventInf.Display = syncItem.Display;
                    _eventInf.ItemId = syncItem.ClientId;
                    _eventInf.Folder = syncItem.Folder;
                } else {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.debug("imposiible to load item with id = " + _getItems[i].Id);
                    }
                }
                syncCmd = new TResults();
                syncCmd.CmdId = _manager.getCmdId();
                syncCmd.CmdRef = _getItems[i].CmdRef;
                syncCmd.MsgRef = _getItems[i].MsgRef;
                syncCmd.TargetRef = _getItems[i].TargetRef;

                if (syncItem != null) {
                    syncCmd.Items = new TItem[1];
                    syncCmd.Items[0] = new TItem();
                    syncCmd.Items[0].Truncated = false;
                    syncCmd.Items[0].Source = new TSourceTarget();
                    syncCmd.Items[0].Source.LocUri = syncItem.ClientId;
                    syncCmd.Items[0].Data = syncItem.Data;
                    syncCmd.Items[0].Writer = syncItem.Writer;
                    syncCmd.EncodingType = syncItem.EncodingType;
                    if (syncItem.ClientParentId != null && syncItem.ClientParentId.length() > 0) {
                        syncCmd.Items[0].SourceParent = new TSourceTarget();
                        syncCmd.Items[0].SourceParent.LocUri = syncItem.ClientParentId;
                    }
                    if (syncItem.Truncated) {
                        _eventInf.Size = syncItem.Size;
                        syncCmd.Items[0].Truncated = true;
                        syncCmd.Size = syncItem.Size;
                        syncCmd.Offset = syncItem.Offset;
                    } else {
                        if (syncItem.Data != null) {
                            _eventInf.Size = syncItem.Data.length;
                        } else if (syncItem.Writer != null) {
                            _eventInf.Size = syncItem.Writer.getDataSize();
                        }
                    }
                }
            }
            try {
                a_Writer.result(syncCmd);
                _syncItemRef.add(new TItemRef(syncCmd.CmdId, _manager.getMsgId()));
                if (syncCmd.Items != null) {
                    if (syncCmd.Items[0].Data != null) {
                        _eventInf.SendedSize += syncCmd.Items[0].Data.length;
                    } else if (syncCmd.Items[0].Writer != null) {
                        _eventInf.SendedSize += syncCmd.Items[0].Writer.getDataSize();
                    }
                }
                _eventInf.SendedItem = _itemCount;
                _eventInf.SendedFolder = _folderCount;
                _eventInf.ItemCount = _totalItems;
                _eventInf.FolderCount = _totalFolders;
                if (_syncEvent != null) {
                    _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                }

                if (syncItem != null && syncItem.Truncated) {
                    // Try to resend this item later
                    _itemCount--;
                    moreItems = true;
                    break;
                }
                if (syncItem != null) {
                    _getItems[i] = null;
                }
                _eventInf.clear();
            } catch (SyncParserException ex) {
                // 7: not enough room left in the message
                if (ex.getExceptionType() == 7) {
                    int size = ex.getIntParameter();
                    // With too little space, or no item to split, the whole command waits in
                    // _truncatedCmd. _itemCount already points past it, so the next call rewrites
                    // it and then moves on to the next Get.
                    if (size < a_Writer.getLowerSize() || syncCmd.Items == null) {
                        _truncatedCmd = syncCmd;
                    } else {
                        syncCmd = (TResults) fillTruncatedItem(syncCmd, size, new TResults(syncCmd.TargetRef));

                        try {
                            a_Writer.result(syncCmd);
                        } catch (SyncParserException ex2) {
                            if (AppConfig.DEBUG) {
                                BSyncDBLogger.error(ex);
                            }
                            throw new IOException();
                        }
                        _getItems[i] = null;
                        _syncItemRef.add(new TItemRef(syncCmd.CmdId, _manager.getMsgId()));
                        _eventInf.SendedSize += syncCmd.Items[0].Data.length;
                        _eventInf.SendedItem = _itemCount;
                        _eventInf.SendedFolder = _folderCount;
                        _eventInf.ItemCount = _totalItems;
                        _eventInf.FolderCount = _totalFolders;
                        if (_syncEvent != null) {
                            _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                        }
                    }
                    moreItems = true;
                    break;
                } else {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.error(ex);
                    }
                    throw new IOException();
                }
            }
            if (a_Writer.getFreeSize() < a_Writer.getLowerSize()
             )/* not enough room for putting next command */ {
                moreItems = true;
                break;
            } else {
                // Same space and one-item-per-message stop rules as sendResultsByUid, without the
                // adaptive exception.
                if (_dataManager.supportTruncatedItem() && syncItem != null && !syncItem.Folder && !syncItem.FieldLevel && (syncItem.Truncated || _folderCount + _itemCount < _totalItems + _totalFolders)) {
                    moreItems = true;
                    break;
                }
                syncCmd = null;
            }
        } while (!_suspend && _itemCount < _getItems.length);

        // Suspend or completion drops the array, and only completion moves to
        // STATE_SYNC_FINALIZING. isSendingResult stays true until the array is dropped, because
        // nulled entries keep its length.
        if (_suspend) {
            _truncatedItem = null;
            _getItems = null;
            result = true;
        } else {
            if (!moreItems) {
                _truncatedItem = null;
                _state = STATE_SYNC_FINALIZING;
                _getItems = null;
                result = true;
            } else {
                result = false;
            }
        }

        return (result);
    }

    /**
     * Writes outgoing changes into the current Sync in three phases, each resuming where the
     * previous message stopped: replaced items, then deleted ids, then moved items. An early stop
     * in the first phase skips the others for this message. It returns true only when all phases
     * are done, or when that early stop came with _itemCount equal to _totalItems, engine-side
     * truncation and no remainder pending.
     */
    private boolean getItems(BSyncMLWriter a_Writer) throws IOException
    {
        TSyncItem syncItem = null;
        boolean result = false;
        TSyncCmd syncCmd = null;
        boolean autoAdaptative = false;

        if (_truncatedCmd == null) {
            if (_newItem) {
                _eventInf.clear();
            }
            boolean error;

            do {
                error = false;
                try {
                    // When the data manager splits items and an adaptive size is set, items are
                    // requested at that size, and autoAdaptative turns off the free-space stop
                    // below. For a new item in export mode (task 203), only 1024 bytes are
                    // requested.
                    if (_dataManager.supportTruncatedItem() && (_manager.getSyncInfos().getAdaptativeMaxMsgSize() > 0)) {
                        if (_newItem && _databaseParameter.nSyncTask == 203) {
                            // export mode. just need the first part of item data (to get the itemid from the item)
                            syncItem = _dataManager.getNextReplaced(1024);
                        } else {
                            syncItem = _dataManager.getNextReplaced(_manager.getSyncInfos().getAdaptativeMaxMsgSize());
                            autoAdaptative = true;
                        }
                    } else {
                        syncItem = _dataManager.getNextReplaced(a_Writer.getFreeSize());
                    }
                } catch (SyncException ex) {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.error(ex);
                    }
                    // A failing entry is marked in error when it has an id, counted as processed,
                    // and the next one is requested, so one bad entry does not end the phase.
                    if (ex.getId() != null) {
                        _dataManager.itemStatusError(ex.getId());
                    }
                    _itemCount++;
                    error = true;
                }
            } while (error);

            // An item is counted only when it differs from the one in progress, so later parts of
            // a partly sent item are not counted twice.
            if (syncItem != null && syncItem.ClientId != null && (_eventInf == null || _eventInf.ItemId == null || !_eventInf.ItemId.equals(syncItem.ClientId))) {
                if (syncItem.Folder) {
                    _folderCount++;
                } else {
                    _itemCount++;
                }
            }
        } else {
            // A remainder from fillTruncatedItem, or a whole command kept for the connector, goes
            // out first with a fresh command id.
            syncCmd = (TSyncCmd) _truncatedCmd;
            syncCmd.CmdId = _manager.getCmdId();
            _truncatedCmd = null;
        }

        if (syncItem != null || syncCmd != null) {
            do {
                if (syncItem != null) {
                    // Progress info and the Replace command are built only when not suspended. The
                    // result entry below is recorded either way, before the suspend check ends the
                    // loop.
                    if (!_suspend) {
                        if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(syncItem.ClientId)) {
                            _eventInf.SendedSize = syncItem.Offset;
                        }
                        _eventInf.Display = syncItem.Display;
                        _eventInf.ItemId = syncItem.ClientId;
                        _eventInf.Folder = syncItem.Folder;

                        syncCmd = new TSyncCmd(4);
                        syncCmd.CmdId = _manager.getCmdId();
                        syncCmd.FieldLevel = syncItem.FieldLevel;
                        syncCmd.Items = new TItem[1];
                        syncCmd.Items[0] = new TItem();
                        syncCmd.Items[0].Truncated = false;
                        syncCmd.Items[0].Source = new TSourceTarget();
                        syncCmd.Items[0].Source.LocUri = syncItem.ClientId;
                        syncCmd.Items[0].Data = syncItem.Data;
                        syncCmd.Items[0].Writer = syncItem.Writer;
                        syncCmd.EncodingType = syncItem.EncodingType;
                        syncCmd.EncodingVersion = syncItem.EncodingVersion;
                        if (syncItem.ClientParentId != null && syncItem.ClientParentId.length() > 0) {
                            syncCmd.Items[0].SourceParent = new TSourceTarget();
                            syncCmd.Items[0].SourceParent.LocUri = syncItem.ClientParentId;
                        }
                        if (syncItem.Truncated) {
                            _eventInf.Size = syncItem.Size;
                            syncCmd.Items[0].Truncated = true;
                            syncCmd.Size = syncItem.Size;
                            syncCmd.Offset = syncItem.Offset;
                        } else {
                            if (syncItem.Data != null) {
                                _eventInf.Size = syncItem.Data.length;
                            } else if (syncItem.Writer != null) {
                                _eventInf.Size = syncItem.Writer.getDataSize();
                            }
                        }
                    }
                    // Results are recorded with type 0 for State 1, with type 4 for any other
                    // State except 4, and not at all for State 4. Each starts with error 2 until a
                    // status updates it.
                    if (syncItem.State == 1) {
                        addSyncResult(syncItem.ClientId, syncItem.Folder, 0, 2, syncItem.Display);
                    } else {
                        if (syncItem.State != 4) {
                            addSyncResult(syncItem.ClientId, syncItem.Folder, 4, 2, syncItem.Display);
                        }
                    }
                    if (_suspend) {
                        result = true;
                        break;
                    }
                }
                try {
                    a_Writer.replace(syncCmd);
                    _syncItemRef.add(new TItemRef(syncCmd.CmdId, _manager.getMsgId()));
                    if (syncCmd.Items[0].Data != null) {
                        _eventInf.SendedSize += syncCmd.Items[0].Data.length;
                    } else if (syncCmd.Items[0].Writer != null) {
                        _eventInf.SendedSize += syncCmd.Items[0].Writer.getDataSize();
                    }
                    _eventInf.SendedItem = _itemCount;
                    _eventInf.SendedFolder = _folderCount;
                    _eventInf.ItemCount = _totalItems;
                    _eventInf.FolderCount = _totalFolders;
                    if (_syncEvent != null) {
                        _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                    }
                    // A part supplied by the connector ends this message. _newItem false tells the
                    // next call to keep the progress info for the same item.
                    if (syncItem != null && syncItem.Truncated) {
                        // Try to resend this item later
                        _newItem = false;
                        result = true;
                        break;
                    }
                    _newItem = true;
                    _eventInf.clear();
                } catch (SyncParserException ex) {
                    // 7: not enough room left in the message
                    if (ex.getExceptionType() == 7) {
                        // When the connector handles truncation, the whole command is kept for
                        // next time. Otherwise the engine writes the first ex.getIntParameter()
                        // bytes and keeps the rest, or defers the whole command if that size is 0
                        // or less.
                        if (_dataManager.supportTruncatedItem()) {
                            if (AppConfig.DEBUG) {
                                BSyncDBLogger.debug("truncated item managed by the connector");
                            }
                            _truncatedCmd = syncCmd;
                        } else {
                            BSyncDBLogger.debug("truncated item managed by the syncengine");
                            syncCmd = (TSyncCmd) fillTruncatedItem(syncCmd, ex.getIntParameter(), new TSyncCmd(syncCmd.Cmd));

                            if (syncCmd != null) {
                                _eventInf.SendedSize += syncCmd.Items[0].Data.length;
                                _eventInf.SendedItem = _itemCount;
                                _eventInf.SendedFolder = _folderCount;
                                _eventInf.ItemCount = _totalItems;
                                _eventInf.FolderCount = _totalFolders;
                                if (_syncEvent != null) {
                                    _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                                }
                                try {
                                    a_Writer.replace(syncCmd);
                                } catch (SyncParserException ex2) {
                                    if (AppConfig.DEBUG) {
                                        BSyncDBLogger.error(ex);
                                    }
                                    throw new IOException();
                                }
                                _syncItemRef.add(new TItemRef(syncCmd.CmdId, _manager.getMsgId()));
                            }
                        }
                        result = true;
                        break;
                    } else {
                        if (AppConfig.DEBUG) {
                            BSyncDBLogger.error(ex);
                        }
                        throw new IOException();
                    }
                }
                // Stops when fewer than 200 remain in the writer, unless the adaptive size is in
                // use. It also stops when the data manager wants one item per package and such an
                // item still has parts or others remain. Otherwise the next item is fetched at the
                // free size.
                if ((!autoAdaptative && a_Writer.getFreeSize() < 200) || (_dataManager.oneItemPerPackage() && syncItem != null && !syncItem.Folder && !syncItem.FieldLevel && (syncItem.Truncated || _folderCount + _itemCount < _totalItems + _totalFolders))) {
                    // not enough room for putting next command
                    result = true;
                    break;
                } else {
                    boolean error;

                    do {
                        error = false;
                        try {
                            syncItem = _dataManager.getNextReplaced(a_Writer.getFreeSize());
                        } catch (SyncException ex) {
                            if (AppConfig.DEBUG) {
                                BSyncDBLogger.error(ex);
                            }
                            // Failed fetches here are counted and skipped without marking an item
                            // error.
                            _itemCount++;
                            error = true;
                        }
                    } while (error);
                    if (syncItem != null) {
                        if (syncItem.Folder) {
                            _folderCount++;
                        } else {
                            _itemCount++;
                        }
                    }
                    if (syncItem != null && _suspend) {
                        result = true;
                        break;
                    }
                }
            } while (syncItem != null);
        }

        // the connector returned no more items before the expected count: adjust the counter
        if (!result && syncItem == null && _itemCount < _totalItems - _dataManager.getItemsDeletedCount()) {
            // Example: 10 expected, 3 of them deletions, and 5 counted when the connector ran out
            // gives 7, so only the deletions remain in the count.
            _itemCount = _totalItems - _dataManager.getItemsDeletedCount();
            _eventInf.clear();
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error("we stop the synchronization on the database "+ _dataManager.getRemoteName() + " because the connector return null on a getEntrie call");
            }
        }

        if (AppConfig.DEBUG) {
            String display = "end send items, itemCount = " + _itemCount + " itemDeleted = " + _dataManager.getItemsDeletedCount() + " totalItems = " + _totalItems + " Stop = " + result + " Free = " + a_Writer.getFreeSize();
            BSyncDBLogger.debug(display);
        }

        if (result) {
            // After an early stop, the phase reports done only when every change is counted, the
            // engine does its own truncation and nothing is pending; deletions and moves wait for
            // a later message.
            result = (_itemCount == _totalItems && !_dataManager.supportTruncatedItem() && _truncatedCmd == null);
        } else {
            TSyncId deletedItem;

            // A deletion that did not fit last time is retried before new ones are requested.
            if (_deletedId == null) {
                deletedItem = _dataManager.getNextDeleted();
            } else {
                deletedItem = _deletedId;
            }
            if (deletedItem != null) {
                do {
                    _itemCount++;
                    try {
                        syncCmd = new TSyncCmd(3);
                        syncCmd.CmdId = _manager.getCmdId();
                        syncCmd.Items = new TItem[1];
                        syncCmd.Items[0] = new TItem();
                        syncCmd.Items[0].Source = new TSourceTarget();
                        syncCmd.Items[0].Source.LocUri = deletedItem.getId();
                        if (_dataManager.useSoftDelete()) {
                            // soft delete requested by the connector
                            syncCmd.SoftDelete = true;
                        }
                        a_Writer.delete(syncCmd);
                        _eventInf.SendedItem = _itemCount;
                        _eventInf.ItemCount = _totalItems;
                        _eventInf.FolderCount = _totalFolders;
                        if (_syncEvent != null) {
                            _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                        }
                    } catch (SyncParserException ex) {
                        BSyncDBLogger.error("SyncParserException : " + ex.getExceptionType());
                        // Only lack of space is tolerated: the count is undone and the loop stops
                        // with deletedItem kept. Any other writer failure becomes an IOException.
                        if (ex.getExceptionType() != 7) {
                            throw new IOException();
                        }
                        _itemCount--;
                        result = true;
                        break;
                    }
                    _syncItemRef.add(new TItemRef(syncCmd.CmdId, _manager.getMsgId()));
                    // Each written deletion records a type 2 result with error 2 until its status
                    // arrives.
                    addSyncResult(deletedItem.getId(), false, 2, 2, null);
                    deletedItem = _dataManager.getNextDeleted();
                    if (deletedItem != null && _suspend) {
                        result = true;
                        break;
                    }
                    _eventInf.clear();
                } while (deletedItem != null);
            }
            if (result) {
                // Not enough space need to be retry later
                _deletedId = deletedItem;
                result = false;
            } else {
                // Moves run only once all deletions are written, and a move that did not fit last
                // time is retried first.
                if (_movedItem == null) {
                    syncItem = _dataManager.getNextMoved();
                } else {
                    syncItem = _movedItem;
                }
                if (syncItem != null) {
                    do {
                        // Each move is counted as a folder or an item before it is written, and
                        // carries the item's new parent id.
                        if (syncItem.Folder) {
                            _folderCount++;
                        } else {
                            _itemCount++;
                        }
                        try {
                            syncCmd = new TSyncCmd(14);
                            syncCmd.CmdId = _manager.getCmdId();
                            syncCmd.Items = new TItem[1];

                            syncCmd.Items[0] = new TItem();
                            syncCmd.Items[0].Source = new TSourceTarget();
                            syncCmd.Items[0].Source.LocUri = syncItem.ClientId;
                            syncCmd.Items[0].SourceParent = new TSourceTarget();
                            syncCmd.Items[0].SourceParent.LocUri = syncItem.ClientParentId;
                            syncCmd.EncodingType = syncItem.EncodingType;
                            a_Writer.move(syncCmd);
                            _eventInf.SendedItem = _itemCount;
                            _eventInf.SendedFolder = _folderCount;
                            _eventInf.ItemCount = _totalItems;
                            _eventInf.FolderCount = _totalFolders;
                            if (_syncEvent != null) {
                                _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                            }
                        } catch (SyncParserException ex) {
                            BSyncDBLogger.error("SyncParserException : " + ex.getExceptionType());
                            if (ex.getExceptionType() != 7) {
                                throw new IOException();
                            }
                            result = true;
                            break;
                        }
                        syncItem = _dataManager.getNextMoved();
                        if (syncItem != null && _suspend) {
                            result = true;
                            break;
                        }
                        _eventInf.clear();
                    } while (syncItem != null);
                }
                if (result) {
                    // Not enough space need to be retry later
                    _movedItem = syncItem;
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        return (result);
    }

    /**
     * Sends the pairs restored from a saved session as one Map command, at most once per engine.
     * The server id goes in the target and the client id in the source. Nothing is sent when
     * listReplace has already consumed every pair.
     */
    public void sendMapResume(BSyncMLWriter a_Writer) throws IOException
    {
        if (!_sendMapResume && _mapResume != null && _mapResume.size() > 0) {
            int j = 0;
            Iterator enumeration = _mapResume.keySet().iterator();
            TMap map = new TMap();

            map.CmdId = _manager.getCmdId();
            map.Source = new TSourceTarget();
            map.Source.LocUri = _dataManager.getLocalName();
            map.Target = new TSourceTarget();
            map.Target.LocUri = _dataManager.getRemoteName();

            map.Items = new TMapItem[_mapResume.size()];
            while (enumeration.hasNext()) {
                map.Items[j] = new TMapItem();
                map.Items[j].Target.LocUri = (String) enumeration.next();
                map.Items[j].Source.LocUri = (String) _mapResume.get(map.Items[j].Target.LocUri);
                j++;
            }

            // Keep reference
            _syncItemRef.add(new TItemRef(map.CmdId, _manager.getMsgId()));
            a_Writer.map(map);
            _sendMapResume = true;
        }
    }

    /**
     * Sends every mapping collected in this message in one Map command, recorded for status
     * matching. startMessage clears the list unless suspended, so a suspended engine resends the
     * same mappings.
     */
    public void sendMap(BSyncMLWriter a_Writer) throws IOException
    {
        if (_mapList.size() > 0) {
            int j = 0;
            Iterator enumeration = _mapList.iterator();
            TMap map = new TMap();

            map.CmdId = _manager.getCmdId();
            map.Source = new TSourceTarget();
            map.Source.LocUri = _dataManager.getLocalName();
            map.Target = new TSourceTarget();
            map.Target.LocUri = _dataManager.getRemoteName();

            map.Items = new TMapItem[_mapList.size()];

            while (enumeration.hasNext()) {
                map.Items[j++] = (TMapItem) enumeration.next();
            }

            // Keep reference
            _syncItemRef.add(new TItemRef(map.CmdId, _manager.getMsgId()));
            a_Writer.map(map);
        }
    }

    /**
     * Called for each incoming Sync. Only the first takes NumberOfChanges as the total, resets the
     * counters and fires event 13. Later ones clear mReceivedCmd so endMessage can tell whether
     * any command followed.
     */
    public void startSync(TStartSync a_StartSync)
    {
        _receiveStartSync = true;
        _upload = false;
        mReceivedCmd = false;
        if (_firstReceiveSync) {
            mReceivedCmd = true;
            _firstReceiveSync = false;
            _totalItems = a_StartSync.NumberOfChanges;
            _itemCount = 0;
            _folderCount = 0;

            _eventInf.ItemCount = _totalItems;
            _eventInf.FolderCount = _totalFolders;
            _eventInf.Size = a_StartSync.ItemsCount;

            if (_syncEvent != null) {
                _syncEvent.event(13, _databaseParameter.DbId, _eventInf);
            }
        }
    }

    /**
     * In batch mode, commits the queued commands, then reports each one. Commands with no item
     * produce a type 3 result, and the others go through endListReplace. The queue is emptied
     * afterwards.
     */
    public void endSync()
    {
        if (_batchMode) {
            _dataManager.commitBatchCmds(_batchContexts, _databaseParameter, _totalItems);

            TBatchContext context;

            Enumeration contextEnum = _batchContexts.elements();
            while (contextEnum.hasMoreElements()) {
                context = (TBatchContext) contextEnum.nextElement();
                // A status keeps its own code only when it is 201 and the command returned 200;
                // otherwise it takes the command's code. Example: status 200 with command code 500
                // is sent as 500.
                if (context.Status.RetCode != 201 || context.Cmd.RetCode != 200) {
                    context.Status.RetCode = context.Cmd.RetCode;
                }
                _manager.addStatus(context.Status);
                if (context.Cmd.SyncItem == null) {
                    if (context.Status.TargetRef != null) {
                        addSyncResult(context.Status.TargetRef, false, 3, context.Status.RetCode, null);
                    }
                } else {
                    endListReplace(context.SyncCmd, context.Status, context.Cmd.SyncItem);
                }
            }
            _batchContexts.removeAllElements();
        }
    }

    /**
     * Deletes the target item and answers with 200 or the data manager's code. In batch mode the
     * status is queued for endSync. Otherwise progress event 5 fires, and the status and a type 3
     * result are added now. _itemCount is not advanced here.
     */
    public void listDeleted(TSyncCmd a_Item) throws IOException
    {
        TBatchContext batchContext = null;

        mReceivedCmd = true;
        TStatus syncStatus = new TStatus();
        syncStatus.Cmd = a_Item.Cmd;
        syncStatus.CmdRef = a_Item.CmdId;
        syncStatus.MsgRef = _manager.getMsgId();
        syncStatus.TargetRef = a_Item.Items[0].Target.LocUri;
        if (_batchMode) {
            batchContext = new TBatchContext();
            batchContext.Status = syncStatus;
        }

        int returnCode = _dataManager.deleteEntry(a_Item.Items[0].Target.LocUri, batchContext);
        if (returnCode == 0) {
            syncStatus.RetCode = 200;
        } else {
            BSyncDBLogger.error("deleteEntry failed : " + returnCode);
            syncStatus.RetCode = returnCode;
        }
        if (batchContext != null) {
            _batchContexts.addElement(batchContext);
        } else {
            _eventInf.SendedItem = _itemCount;
            _eventInf.SendedFolder = _folderCount;
            _eventInf.ItemCount = _totalItems;
            _eventInf.FolderCount = _totalFolders;
            if (_syncEvent != null) {
                _syncEvent.event(5, _databaseParameter.DbId, _eventInf);
            }

            _manager.addStatus(syncStatus);
            if (syncStatus.TargetRef != null) {
                addSyncResult(syncStatus.TargetRef, false, 3, syncStatus.RetCode, null);
            }
        }
    }

    /**
     * Moves the target under a new parent. A TargetParent of "/" gives no parent, and any other
     * TargetParent is taken as a client id. Only when no TargetParent is given is the SourceParent
     * passed as a server id.
     */
    public final void listMoved(TSyncCmd a_Item)
    {
        mReceivedCmd = true;
        _itemCount++;
        String clientParentId = null;
        String serverParentId = null;
        TStatus syncStatus = new TStatus();
        syncStatus.Cmd = a_Item.Cmd;
        syncStatus.CmdRef = a_Item.CmdId;
        syncStatus.MsgRef = _manager.getMsgId();
        syncStatus.TargetRef = a_Item.Items[0].Target.LocUri;

        if (a_Item.Items[0].TargetParent != null && a_Item.Items[0].TargetParent.LocUri != null) {
            if (!a_Item.Items[0].TargetParent.LocUri.equals("/")) {
                clientParentId = a_Item.Items[0].TargetParent.LocUri;
            }
        } else if (a_Item.Items[0].SourceParent != null && a_Item.Items[0].SourceParent.LocUri != null) {
            serverParentId = a_Item.Items[0].SourceParent.LocUri;
        }

        int returnCode = _dataManager.moveEntry(a_Item.Items[0].Target.LocUri, clientParentId, serverParentId);
        if (returnCode == 0) {
            syncStatus.RetCode = 200;
        } else {
            BSyncDBLogger.error("moveEntry failed : " + returnCode);
            syncStatus.RetCode = returnCode;
        }

        _eventInf.SendedItem = _itemCount;
        _eventInf.SendedFolder = _folderCount;
        _eventInf.ItemCount = _totalItems;
        _eventInf.FolderCount = _totalFolders;

        if (_syncEvent != null) {
            _syncEvent.event(5, _databaseParameter.DbId, _eventInf);
        }

        _manager.addStatus(syncStatus);
        if (syncStatus.TargetRef != null) {
            addSyncResult(syncStatus.TargetRef, false, 3, syncStatus.RetCode, null);
        }
    }

    /**
     * Updates progress for an incoming item. A complete item advances _itemCount, while a chunk
     * only reports the count, plus one when the data manager handles chunks. Received bytes start
     * at the item's offset and grow by each chunk, or follow the output stream's current size when
     * data goes to a stream. Progress info is cleared only after the last chunk.
     */
    private void receivingItem(TSyncCmd a_SyncCmd, TSyncItem a_SyncItem)
    {
        if (!a_SyncCmd.Items[0].Truncated) {
            _itemCount++;
            _eventInf.SendedItem = _itemCount;
        } else {
            _eventInf.SendedItem = _itemCount;
            if (_dataManager.supportTruncatedItem()) {
                _eventInf.SendedItem++;
            }
        }
        if (a_SyncCmd.Size > 0) {
            _eventInf.Size = a_SyncCmd.Size;
        }
        _eventInf.Display = a_SyncItem.Display;
        _eventInf.ItemId = a_SyncItem.ServerId;
        if (_eventInf.SendedSize == 0) {
            _eventInf.SendedSize = a_SyncItem.Offset;
        }
        if (a_SyncCmd.Items[0].Data != null) {
            _eventInf.SendedSize += a_SyncCmd.Items[0].Data.length;
        } else {
            if (a_SyncItem.Output != null) {
                _eventInf.SendedSize = a_SyncItem.Output.currentSize;
            }
        }
        _eventInf.ItemCount = _totalItems;
        _eventInf.FolderCount = _totalFolders;
        _eventInf.Folder = a_SyncItem.Folder;

        if (_syncEvent != null) {
            _syncEvent.event(5, _databaseParameter.DbId, _eventInf);
        }
        if (!a_SyncItem.Truncated) {
            _eventInf.clear();
        }
    }

    /**
     * Applies an incoming add or replace and answers it. It returns the output stream that the
     * data manager attached for streamed data. The result is null in the reassembly path, while
     * items are being refused, or when no stream was attached.
     */
    public TOutputStream listReplace(TSyncCmd a_SyncCmd) throws IOException
    {
        boolean update = false;
        TSyncItem syncItem = null;
        TOutputStream output = null;
        TBatchContext batchContext = null;

        mReceivedCmd = true;
        TStatus syncStatus = new TStatus();

        syncStatus.Cmd = a_SyncCmd.Cmd;
        syncStatus.CmdRef = a_SyncCmd.CmdId;
        syncStatus.MsgRef = _manager.getMsgId();
        if (a_SyncCmd.Items[0].Source != null) {
            syncStatus.SourceRef = a_SyncCmd.Items[0].Source.LocUri;
        }
        if (a_SyncCmd.Items[0].Target != null) {
            syncStatus.TargetRef = a_SyncCmd.Items[0].Target.LocUri;
        }

        // In a resumed session, an item with a server id but no client id is looked up in
        // _mapResume. A hit supplies the client id, removes the pair, and makes the status 201
        // when the item is stored with 200.
        if ((_mapResume != null) && (a_SyncCmd.Items[0].Source != null) && (a_SyncCmd.Items[0].Source.LocUri != null) && ((a_SyncCmd.Items[0].Target == null) || (a_SyncCmd.Items[0].Target.LocUri == null))) {
            if (a_SyncCmd.Items[0].Target == null) {
                a_SyncCmd.Items[0].Target = new TSourceTarget();
            }
            a_SyncCmd.Items[0].Target.LocUri = (String) _mapResume.remove(a_SyncCmd.Items[0].Source.LocUri);
            if (a_SyncCmd.Items[0].Target.LocUri != null) {
                if (a_SyncCmd.Items[0].Truncated) {
                    _truncatedAdd = true;
                }
                update = true;
            }
            if (_mapResume.size() == 0) {
                _mapResume = null;
            }
        }

        // Engine-side reassembly is used when the data manager cannot take chunks. A chunk starts
        // it, and later commands continue it until one arrives that is not flagged truncated.
        if (!_dataManager.supportTruncatedItem() && (a_SyncCmd.Items[0].Truncated || _truncatedItem != null)) {
            if (_truncatedItem == null) {
                _truncatedItem = new TSyncItem();
                if (a_SyncCmd.Items[0].Target != null) {
                    _truncatedItem.ClientId = a_SyncCmd.Items[0].Target.LocUri;
                }
                if (a_SyncCmd.Items[0].Source != null) {
                    _truncatedItem.ServerId = a_SyncCmd.Items[0].Source.LocUri;
                }
                if (a_SyncCmd.Items[0].TargetParent != null) {
                    _truncatedItem.ClientParentId = a_SyncCmd.Items[0].TargetParent.LocUri;
                }
                if (a_SyncCmd.Items[0].SourceParent != null) {
                    _truncatedItem.ServerParentId = a_SyncCmd.Items[0].SourceParent.LocUri;
                }
                _truncatedItem.EncodingType = a_SyncCmd.EncodingType;
                _truncatedItemSize = a_SyncCmd.Size;
                _truncatedItem.Data = new byte[0];
            }

            int chunkLength = a_SyncCmd.Items[0].Data.length;
            // The announced size bounds the buffer. It must lie between 0 and Integer.MAX_VALUE,
            // and the total received must not exceed it, which also keeps the int cast of the
            // capacity in range. On a violation the partial item is dropped with 424 and the
            // reassembly state is reset.
            if (_truncatedItemSize < 0 || _truncatedItemSize > Integer.MAX_VALUE || _truncatedItemPos + (long) chunkLength > _truncatedItemSize) {
                // the received data does not match the announced size
                BSyncDBLogger.error("truncated item larger than announced size : " + _truncatedItemSize);
                syncStatus.RetCode = 424;
                update = _truncatedAdd;
                syncItem = _truncatedItem;
                _truncatedItemPos = 0;
                _truncatedItemSize = 0;
                _truncatedItem = null;
                _truncatedAdd = false;
            } else {
                if (_truncatedItem.Data.length < _truncatedItemPos + chunkLength) {
                    // Grows to at least the bytes needed, doubling when possible but never past
                    // the announced size. Example: announced 10000 with chunks of 3000, 3000 and
                    // 4000 gives capacities 3000, 6000 and 10000.
                    long capacity = Math.max((long) _truncatedItemPos + chunkLength, Math.min(_truncatedItemSize, (long) _truncatedItem.Data.length * 2));
                    byte[] data = new byte[(int) capacity];
                    System.arraycopy(_truncatedItem.Data, 0, data, 0, _truncatedItemPos);
                    _truncatedItem.Data = data;
                }
                System.arraycopy(a_SyncCmd.Items[0].Data, 0, _truncatedItem.Data, _truncatedItemPos, chunkLength);
                _truncatedItemPos += chunkLength;
                if (!a_SyncCmd.Items[0].Truncated) {
                    // the item has just been totally received
                    if (_truncatedItem.Data.length != _truncatedItemPos) {
                        byte[] data = new byte[_truncatedItemPos];
                        System.arraycopy(_truncatedItem.Data, 0, data, 0, _truncatedItemPos);
                        _truncatedItem.Data = data;
                    }
                    // Once LastError is 8212, every later item is answered with 420 without being
                    // stored, and a 420 from replaceEntry sets that value.
                    if (_databaseParameter.LastError == 8212) {
                        // do not accept any item
                        syncStatus.RetCode = 420;
                    } else {
                        if (_batchMode) {
                            batchContext = new TBatchContext();
                            batchContext.SyncCmd = a_SyncCmd;
                            batchContext.Status = syncStatus;
                        }
                        syncStatus.RetCode = _dataManager.replaceEntry(_truncatedItem, batchContext);
                        if (syncStatus.RetCode == 420) {
                            _databaseParameter.LastError = 8212;
                        }
                    }
                    update = _truncatedAdd;
                    syncItem = _truncatedItem;
                    _truncatedItemPos = 0;
                    _truncatedItemSize = 0;
                    _truncatedItem = null;
                    _truncatedAdd = false;
                    if (!_batchMode) {
                        receivingItem(a_SyncCmd, syncItem);
                    }
                } else {
                    // A non-final chunk is answered with 213, and endListReplace records no result
                    // for it.
                    syncStatus.RetCode = 213;
                }
            }
        } else {
            // copy data into a TSyncItem
            syncItem = new TSyncItem();
            // In this path chunks, if any, go to the data manager as they arrive, with their
            // truncated flag and offset.
            if (a_SyncCmd.Items[0].Target != null) {
                syncItem.ClientId = a_SyncCmd.Items[0].Target.LocUri;
            }
            if (a_SyncCmd.Items[0].Source != null) {
                syncItem.ServerId = a_SyncCmd.Items[0].Source.LocUri;
            }
            if (a_SyncCmd.Items[0].TargetParent != null) {
                syncItem.ClientParentId = a_SyncCmd.Items[0].TargetParent.LocUri;
            }
            if (a_SyncCmd.Items[0].SourceParent != null) {
                syncItem.ServerParentId = a_SyncCmd.Items[0].SourceParent.LocUri;
            }
            syncItem.EncodingType = a_SyncCmd.EncodingType;
            syncItem.Data = a_SyncCmd.Items[0].Data;
            syncItem.Truncated = a_SyncCmd.Items[0].Truncated;
            syncItem.Offset = a_SyncCmd.Offset;
            syncItem.FieldLevel = a_SyncCmd.FieldLevel;

            if (_databaseParameter.LastError == 8212) {
                // eat the file but do not accept any item
                syncStatus.RetCode = 420;
            } else {
                if (_batchMode) {
                    batchContext = new TBatchContext();
                    batchContext.SyncCmd = a_SyncCmd;
                    batchContext.Status = syncStatus;
                }
                syncStatus.RetCode = _dataManager.replaceEntry(syncItem, batchContext);
                if (syncStatus.RetCode == 420) {
                    _databaseParameter.LastError = 8212;
                }
                // A stream without an id is named after the server id.
                if (syncItem.Output != null && syncItem.Output.id == null) {
                    syncItem.Output.id = syncItem.ServerId;
                }
                output = syncItem.Output;
            }

            if (!_batchMode) {
                receivingItem(a_SyncCmd, syncItem);
            }
        }

        if (syncStatus.RetCode != 200) {
            BSyncDBLogger.error("replaceEntry failed : " + syncStatus.RetCode);
        }
        // Resume-map hits turn a 200 into 201.
        if (update && syncStatus.RetCode == 200) {
            syncStatus.RetCode = 201;
        }

        // Batched commands report their status later from endSync; the others report now.
        if (batchContext != null) {
            _batchContexts.addElement(batchContext);
        } else {
            _manager.addStatus(syncStatus);

            endListReplace(a_SyncCmd, syncStatus, syncItem);
        }

        return (output);
    }

    /**
     * Records the result of an add or replace, and records nothing for 213. Without a client id,
     * the status becomes 500 unless it is 420, the server id serves as the result id, and the type
     * is 5 only when a target was given. A 201 with mapping enabled queues a map item and records
     * type 1; other outcomes record type 5.
     */
    private void endListReplace(TSyncCmd a_SyncCmd, TStatus a_Status, TSyncItem a_SyncItem)
    {
        boolean update = true;

        if ((a_Status.RetCode != 213) && (a_SyncItem.ClientId == null || a_SyncItem.ClientId.length() == 0)) {
            if ((a_SyncCmd.Items[0].Target != null) && (a_SyncCmd.Items[0].Target.LocUri != null) && (a_SyncCmd.Items[0].Target.LocUri.length() > 0)) {
                update = true;
            } else {
                update = false;
            }
            if (a_Status.RetCode != 420) {
                a_Status.RetCode = 500;
            }
            a_SyncItem.ClientId = a_SyncCmd.Items[0].Source.LocUri;
            // A failed chunk is counted as one item here, since receivingItem does not count
            // chunks.
            if (a_SyncCmd.Items[0].Truncated) {
                _itemCount++;
            }
        } else {
            if (a_Status.RetCode == 201) {
                // item has been added
                if (_dataManager.sendMapping()) {
                    update = false;
                    TMapItem mapItem = new TMapItem();

                    mapItem.Source = new TSourceTarget();
                    mapItem.Source.LocUri = a_SyncItem.ClientId;
                    mapItem.Target = new TSourceTarget();
                    mapItem.Target.LocUri = a_SyncItem.ServerId;
                    _mapList.add(mapItem);
                }
            }
        }

        if (a_Status.RetCode != 213) {
            if (update) {
                addSyncResult(a_SyncItem.ClientId, a_SyncItem.Folder, 5, a_Status.RetCode, a_SyncItem.Display);
            } else {
                addSyncResult(a_SyncItem.ClientId, a_SyncItem.Folder, 1, a_Status.RetCode, a_SyncItem.Display);
            }
        }
    }

    /**
     * Handles a status from the server according to the type of command it answers.
     */
    public void status(TStatus a_Param)
    {
        switch (a_Param.Cmd) {
            case 1:
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug("Handling status for cmd : Alert - cmdId :\t" + a_Param.CmdId + " - retcode : " + a_Param.RetCode);
                }
                // 508 for the alert restarts the database as a slow sync: the resume map is
                // dropped, sendItems will send items again, and the data manager is refreshed. Any
                // other non-200 status puts the engine in error.
                if (a_Param.RetCode == 508) {
                    // we receive a resynch alert
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.debug("Alert cmd : a slow sync is required");
                    }
                    _newItem = true;
                    _sendNoItems = false;
                    _mapResume = null;
                    _dataManager.refresh();
                    _databaseParameter.nSyncTask = PARSERENUM.SyncMode.toSlowSync(_databaseParameter.nSyncTask);
                } else if (a_Param.RetCode != 200) {
                    _state = STATE_ERROR;
                }
                break;

            case 2:
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug("Handling status for cmd : StartSync - cmdId :\t" + a_Param.CmdId + " - retcode : " + a_Param.RetCode);
                }
                if (a_Param.RetCode != 200) {
                    _state = STATE_ERROR;
                }
                break;

            case 3:
                // Per-item statuses update the recorded result by source id and are forwarded to
                // the data manager.
                if (a_Param.SourceRef != null && a_Param.SourceRef.length() > 0) {
                    updateSyncResult(a_Param.SourceRef, a_Param.RetCode);
                    _dataManager.itemStatus(a_Param);
                }

                break;

            case 4:
            case 9:
                if (a_Param.SourceRef != null && a_Param.SourceRef.length() > 0) {
                    updateSyncResult(a_Param.SourceRef, a_Param.RetCode);
                    _dataManager.itemStatus(a_Param);
                    if (a_Param.RetCode == 420) {
                        // the maximum number of items is reached
                        _databaseParameter.LastError = 8224;
                    }
                    // With connector-side truncation, a final status for an item in progress
                    // (anything except 213, 0 or 201) marks it fully sent and fires progress. 418
                    // also makes the next getItems treat its item as new.
                    if (_dataManager.supportTruncatedItem()) {
                        if ((!_eventInf.isEmpty()) && a_Param.RetCode != 213 && a_Param.RetCode != 0 && a_Param.RetCode != 201) {
                            // truncated item has been completely sent
                            _eventInf.SendedSize = _eventInf.Size;
                            if (_syncEvent != null) {
                                _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                                _eventInf.clear();
                            }
                            if (a_Param.RetCode == 418) {
                                _newItem = true;
                            }
                        }
                    }
                }
                break;

            case 5:
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug("Handling status for Map -  cmdId :\t" + a_Param.CmdId + " - retcode : " + a_Param.RetCode);
                }
                // A 200 Map status closes a database waiting in STATE_SYNC_FINALIZING. Any other
                // code puts the engine in error and leaves the database open.
                if (a_Param.RetCode != 200) {
                    BSyncDBLogger.error("Map cmd : error status : " + a_Param.RetCode);
                    _state = STATE_ERROR;
                }
                if (_state == STATE_SYNC_FINALIZING) {
                    close();
                }
                break;
        }
    }

    /**
     * Stores one result per id in the folder or item map of the parameters, creating the
     * LinkedHashMap on first use. A repeated id replaces the earlier result but keeps its first
     * position, and a null id is ignored.
     */
    private void addSyncResult(String a_Id, boolean a_Folder, int a_nType, int a_nError, String a_DisplayName)
    {
        if (a_Id != null) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("addSyncResult() - DbId = " + _databaseParameter.DbId + " Type = " + a_nType + " Id = " + a_Id + " Error = " + a_nError);
            }
            TSyncResult status = new TSyncResult();

            status.Id = a_Id;
            status.nError = a_nError;
            status.Type = a_nType;
            status.DisplayName = a_DisplayName;

            if (a_Folder) {
                if (_databaseParameter.FoldersStatus == null) {
                    // Create a new container to store main status
                    _databaseParameter.FoldersStatus = new LinkedHashMap();
                }
                _databaseParameter.FoldersStatus.put(status.Id, status);
            } else {
                if (_databaseParameter.ItemsStatus == null) {
                    // Create a new container to store main status
                    _databaseParameter.ItemsStatus = new LinkedHashMap();
                }
                _databaseParameter.ItemsStatus.put(status.Id, status);
            }
        }
    }

    /**
     * Looks in folders first, then in items, and changes only the error code; unknown ids are
     * ignored.
     */
    private void updateSyncResult(String a_Id, int a_nError)
    {
        TSyncResult status = null;

        if (a_Id != null) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("updateSyncResult() - DbId = " + _databaseParameter.DbId + " Id = " + a_Id + " Error = " + a_nError);
            }
            if (_databaseParameter.FoldersStatus != null) {
                status = (TSyncResult) _databaseParameter.FoldersStatus.get(a_Id);
            }
            if (status == null && _databaseParameter.ItemsStatus != null) {
                status = (TSyncResult) _databaseParameter.ItemsStatus.get(a_Id);
            }

            if (status != null) {
                status.nError = a_nError;
            }
        }
    }

    /**
     * Writes the count, then for each map item the client id and the server id as UTF strings,
     * with null written as an empty string. Errors are logged in debug builds only.
     */
    private void saveMap(DataOutputStream a_DataOutput)
    {
        try {
            a_DataOutput.writeInt(_mapList.size());

            Iterator enumeration = _mapList.iterator();
            TMapItem mapItem;

            while (enumeration.hasNext()) {
                mapItem = (TMapItem) enumeration.next();

                if (mapItem != null) {
                    if (mapItem.Source.LocUri != null) {
                        a_DataOutput.writeUTF(mapItem.Source.LocUri);
                    } else {
                        a_DataOutput.writeUTF("");
                    }
                    if (mapItem.Target.LocUri != null) {
                        a_DataOutput.writeUTF(mapItem.Target.LocUri);
                    } else {
                        a_DataOutput.writeUTF("");
                    }
                }
            }
        } catch (IOException ex) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(ex);
            }
        }
    }

    /**
     * Reads the pairs written by saveMap into a map keyed by server id, with the client id as
     * value. Pairs read before an IOException are kept, and an empty result is returned as null.
     */
    private static HashMap loadMap(DataInputStream a_DataInput)
    {
        HashMap mapResume = new HashMap();
        try {
            int size = a_DataInput.readInt();
            String serverId;
            String clientId;

            for (int i = 0; i < size; i++) {
                clientId = a_DataInput.readUTF();
                serverId = a_DataInput.readUTF();
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug("loadMap(), resume - serverId = " + serverId + " clientId = " + clientId);
                }
                mapResume.put(serverId, clientId);
            }
        } catch (IOException ex) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(ex);
            }
        }
        if (mapResume.size() == 0) {
            mapResume = null;
        }
        return (mapResume);
    }

    /**
     * Queues a Get request, which sendResults answers in later messages.
     */
    public void get(TGetItem a_Param)
    {
        _getList.add(a_Param);
    }

    public boolean hasReceiveStartSync()
    {
        return _receiveStartSync;
    }

    private boolean isSendingResult()
    {
        // Pending while either the list form or the array form of the Get queue has entries;
        // endMessage uses this to keep the datastore open.
        return (_getList != null && _getList.size() > 0) || (_getItems != null && _getItems.length > 0);
    }

    /**
     * Command id and message id of one outgoing command, kept in _syncItemRef until isSyncCmd
     * matches it.
     */
    private static class TItemRef {

        public int CmdId;
        public int MsgId;

        public TItemRef(int a_CmdId, int a_MsgId)
        {
            CmdId = a_CmdId;
            MsgId = a_MsgId;
        }
    }
}

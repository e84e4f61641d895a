package com.dalvato.sync.client.media.connector.file;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TFilterCapabilities;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.TAdditionalField;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.BUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Base file connector: sends files from the media store or the file system
 * and stores the received files.
 * 
 */
public abstract class BAbstractFileConnector implements IDataConnector {

  private static final String TAG = "BAstractFileConnector - ";

  // offset is reinitialize each time it is equal to 0
  // our filter can have offset equal to 0 without doing nothing so it can
  // force reinitialization of our offset
  private boolean _SuspendModeOffset = true;

  private String[] _ExtensionsParam = null;

  /**
   * One fixed name in the app's private storage, so only one incoming file can be in progress at a
   * time. Resume relies on it surviving between sessions.
   */
  private final static String TMP_FILE_NAME = "download.tmp";

  private static final int HASHCODE_NBYTES = 10000; // Take the first 10000
  // bytes (enough to be
  // different
  // in almost case)

  private TConnectorCapabilities _capabilities = new TConnectorCapabilities();
  protected TFileParams _params;
  private Integer _itemsCount;
  private BFileObjectEncoder _fileEncoder;
  private Iterator<TSyncId> _idsEnum;
  protected LinkedList<TSyncId> _ids;
  protected ArrayList<TFileId> _fileIds;
  private int _listIdCount;
  private String _lastServerId, _clientDbName;
  private ArrayList<String> _savedFileList;
  private TSyncId _currentId;
  private long _lastClientId, _lastOffset, _lastSize, _lastIdValue;
  protected String _lastFileName;
  private int _syncMode, _dbId;
  private boolean _restore, _resume, _statusReceived;
  private long _lastInstantUploadDate;
  protected boolean _bSelectiveMode;

  // Add an additional field in autosync database that link
  // a server id with a hashcode and a last modified time.
  protected boolean _bUseAdditionalField;

  /**
   * Indices into LOAD_PROJECTION; the first two also match LIST_ID_PROJECTION. Reordering either
   * array requires changing these.
   */
  protected static final int ID_COLUMN_INDEX = 0;
  protected static final int MODIF_DATE_COLUMN_INDEX = 1;
  private static final int ADD_DATE_COLUMN_INDEX = 2;
  private static final int SIZE_COLUMN_INDEX = 3;
  private static final int NAME_COLUMN_INDEX = 4;
  private static final int TYPE_COLUMN_INDEX = 5;
  private static final int DATA_COLUMN_INDEX = 6;

  // Retrieve only also id and modification time for list ID optimization
  protected static String[] LIST_ID_PROJECTION = new String[] {
      BaseColumns._ID, // 0
      MediaStore.MediaColumns.DATE_MODIFIED // 1
      };

  private static String[] LOAD_PROJECTION = new String[] {
      BaseColumns._ID, // 0
      MediaStore.MediaColumns.DATE_MODIFIED, // 1
      MediaStore.MediaColumns.DATE_ADDED, // 2
      MediaStore.MediaColumns.SIZE, // 3
      MediaStore.MediaColumns.DISPLAY_NAME, // 4
      MediaStore.MediaColumns.MIME_TYPE, // 5
      MediaStore.MediaColumns.DATA // 6
      };

  public BAbstractFileConnector() {
    // init capabilities
    _capabilities.UseHashCode = false;
    _capabilities.UseMapping = true;
    _capabilities.UseSoftDelete = false;
    _capabilities.IsHierarchical = false;
    _capabilities.SupportTruncatedItem = true;
    _capabilities.OneItemPerPackage = true;
    _capabilities.FolderContentType = null;
    _capabilities.ContentType = "application/vnd.omads-file+wbxml";
    _capabilities.ClearMappingIfNeeded = true;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam,
      Object a_AdditionalParam) throws IOException {

    _dbId = a_DbId;
    _bSelectiveMode = false;

    String propValue = (String) a_StrXMLParam.get("DbName");
    if (!TextUtils.isEmpty(propValue)) {
      _clientDbName = propValue;
    } else {
      // Retrieve default client database name.
      _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
    }

    propValue = (String) a_StrXMLParam.get("SendMapping");
    if (propValue != null) {
      _capabilities.SendMapping = Boolean.parseBoolean(propValue);
    }

    propValue = (String) a_StrXMLParam.get("CompareItems");
    if (propValue != null) {
      _capabilities.CompareItems = Boolean.parseBoolean(propValue);
    }

    // Set the SuspendModeOffset option, enabled by default.
    _SuspendModeOffset = true;
    propValue = (String) a_StrXMLParam.get("SuspendModeOffset");
    if (null != propValue) {
      _SuspendModeOffset = Boolean.parseBoolean(propValue);
    }

    // Additional fields are on unless the parameter says otherwise. SendMapping and CompareItems
    // keep their defaults when absent.
    propValue = (String) a_StrXMLParam.get("UseAdditionalField");
    if (null != propValue) {
      _bUseAdditionalField = Boolean.parseBoolean(propValue);
    } else {
      _bUseAdditionalField = true;
    }

    // Retrieve the extension filter parameters
    _ExtensionsParam = TFileParams.getExtensionsParams(a_StrXMLParam);
  }

  @Override
  public boolean useNatifSyncAdapter() {
    return false;
  }

  @Override
  public final TConnectorCapabilities getCapabilities() {
    return _capabilities;
  }

  /**
   * Reads the resume state in exactly the order close() writes it: sync mode, last client id, last
   * server id, offset, received size, id value, file name, file id pairs, file guids, exclude
   * flag. Changing one side without the other misreads every later field. With no saved state, the
   * ItemIds from the UI parameters become the selective list.
   */
  @Override
  public void init(HashMap a_Parameters, DataInputStream a_DataInput)
      throws SyncException {
    _lastOffset = _lastSize = 0;
    _lastIdValue = -1;
    _syncMode = 0;
    _params = (TFileParams) a_Parameters.get("UI");
    if (a_DataInput != null) {
      try {
        int count, index = 0;
        String s;

        _syncMode = a_DataInput.readInt();
        _lastClientId = a_DataInput.readLong();
        _lastServerId = a_DataInput.readUTF();
        _lastOffset = a_DataInput.readLong();
        _lastSize = a_DataInput.readLong();
        _lastIdValue = a_DataInput.readLong();
        s = a_DataInput.readUTF();
        _lastFileName = s;
        count = a_DataInput.readInt();
        if (count != 0) {
          _fileIds = new ArrayList<TFileId>(count);
          for (index = 0; index < count; index++) {
            _fileIds.add(
                new TFileId(a_DataInput.readLong(), a_DataInput.readInt()));
          }
        }
        count = a_DataInput.readInt();
        if (count != 0) {
          _params.FileGuids = new String[count];
          for (index = 0; index < count; index++) {
            _params.FileGuids[index] = a_DataInput.readUTF();
          }
        }
        _params.ExcludeFiles = a_DataInput.readBoolean();
        // An empty name stands for no interrupted download. Left empty, it would send addItemEntry
        // down the resume path.
        if (_lastFileName.length() == 0) {
          _lastFileName = null;
        }
      } catch (IOException e) {
        AndroidDBLogger.error(e);
        // Fields read before the failure keep their values; only the id value is reset.
        _lastIdValue = -1;
      }
    } else if (_params.ItemIds != null) {
      _fileIds = new ArrayList<TFileId>(_params.ItemIds.length);
      for (int index = 0; index < _params.ItemIds.length; index++) {
        _fileIds.add(_params.ItemIds[index]);
      }
    }
    if (_fileIds != null) {
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("Using selective mode ");
      }
      _bSelectiveMode = true;
    }
    Integer primary = (Integer) a_Parameters.get("CR");
    // Discards the partial temporary file left by an interrupted download.
    if (primary != null && _lastFileName != null && _params != null) {
      // Delete the incomplete temporary download file.
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("Delete " + _lastFileName + " because is not complete");
      }
      try {
        ((Context) _params.mContext).deleteFile(TMP_FILE_NAME);
      } catch (Exception ex) {
        AndroidDBLogger.error("Failed to delete file.", ex);
      }
      _lastFileName = null;
      _lastSize = 0;
    }

  }

  @Override
  public void terminate() {
  }

  /**
   * Tests whether or not there is no record available in this store.
   * 
   * @return always true
   */
  public boolean isEmpty() {
    return true;
  }

  @Override
  public boolean sendDevInf() {
    return false;
  }

  @Override
  public boolean open(int a_SyncMode) throws SyncException {
    boolean forceReset = false;
    if (_params == null) {
      throw new SyncException(5);
    }
    _listIdCount = 0;

    // Re-use of a saved resume SyncMode
    if (a_SyncMode == 225) {
      _resume = true;
    }

    // A mode read back by init() takes precedence over the requested one. Mode 225 sets _resume,
    // which lets itemStatus keep the state of an interrupted import.
    if (_syncMode == 0) {
      _syncMode = a_SyncMode;
    }
    if (PARSERENUM.SyncMode.isImportMode(_syncMode)) {
      _restore = true;
    }

    // In selective mode we must always set reset request to server
    if (_bSelectiveMode) {
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("open: selective mode, force slow sync.");
      }
      forceReset = true;
    }

    return forceReset;
  }

  @Override
  public String getParameters() {
    StringBuilder parameters = new StringBuilder();
    if (!PARSERENUM.SyncMode.isExportMode(_syncMode)) {
      addParameter(parameters, "hierachical", "false");
    }
    addParameter(parameters, "folder", _params.FolderGuid);
    addParameter(parameters, "owner", _params.OwnerUid);

    if (!_capabilities.SendMapping) {
      addParameter(parameters, "mapping", "false");
      addParameter(parameters, "server-mapping", "temporary");
    }
    if (!_capabilities.CompareItems && !_restore) {
      addParameter(parameters, "compare-items", "false");
    }
    return parameters.toString();
  }

  /**
   * Writes the state that init() reads back, in the same order. writeUTF cannot take null, so null
   * strings are written as empty strings. init() turns an empty file name back into null but keeps
   * an empty server id as it is. After this call _params is null, so the connector needs init()
   * again before reuse.
   */
  @Override
  public void close(DataOutputStream a_DataOutput) throws SyncException {
    int index;

    if (a_DataOutput != null) {
      try {
        a_DataOutput.writeInt(_syncMode);
        a_DataOutput.writeLong(_lastClientId);
        // _lastServerId can be null in case of fast sync
        if (_lastServerId != null) {
          a_DataOutput.writeUTF(_lastServerId);
        } else {
          a_DataOutput.writeUTF("");
        }
        a_DataOutput.writeLong(_lastOffset);
        a_DataOutput.writeLong(_lastSize);
        a_DataOutput.writeLong(_lastIdValue);
        if (_lastFileName != null) {
          a_DataOutput.writeUTF(_lastFileName);
        } else {
          a_DataOutput.writeUTF("");
        }
        if (_fileIds == null) {
          a_DataOutput.writeInt(0);
        } else {
          a_DataOutput.writeInt(_fileIds.size());
          for (TFileId id : _fileIds) {
            a_DataOutput.writeLong(id.id);
            a_DataOutput.writeInt(id.type);
          }
        }
        if (_params.FileGuids == null) {
          a_DataOutput.writeInt(0);
        } else {
          a_DataOutput.writeInt(_params.FileGuids.length);
          for (index = 0; index < _params.FileGuids.length; index++) {
            a_DataOutput.writeUTF(_params.FileGuids[index]);
          }
        }
        a_DataOutput.writeBoolean(_params.ExcludeFiles);
      } catch (IOException e) {
        AndroidDBLogger.error("close: IOException", e);
      }
    }
    if (_fileEncoder != null) {
      _fileEncoder.close();
      _fileEncoder = null;
    }
    if (_params.EventHandler != null) {
      _params.EventHandler.end(false);
    }
    if (_savedFileList != null) {
      Intent i;

      // Carries every path written by saveToFileSystem during the session so the receiver can
      // refresh the media store.
      i = new Intent("uk.co.ee.clonephone.sync.client.media.MediaManager.ActionRefreshMedia");
      i = i.putExtra("MediaFilenameList", _savedFileList);
      // Broadcast the Intent.
      ((Context) _params.mContext).sendBroadcast(i);
      _savedFileList = null;
    }

    // Store the last instant upload date to preferences.
    if (_lastInstantUploadDate != 0) {

      // Store the last instant upload date only if a status was received.
      if (_statusReceived) {
        PreferencesManager.setLong((Context) _params.mContext,
            "Settings",
            "lastinstantuploaddate",
            _lastInstantUploadDate);
      }
    }

    _params = null;
  }

  public void closeListeIds() {
  }

  public void disableCache() {
  }

  @Override
  public boolean hasNextFolderId() {
    return false;
  }

  @Override
  public boolean hasNextId() {
    return (_idsEnum == null ? false : _idsEnum.hasNext());
  }

  @Override
  public String nextId() {
    return null;
  }

  @Override
  public TSyncId nextFolderId() {
    return null;
  }

  @Override
  public TSyncId nextSyncId(boolean a_ExitOnError) {
    // Valid only after hasNextId() returned true, which needs a list built by createListIds.
    TSyncId result = _idsEnum.next();
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE_SRV", TAG + "nextSyncId: " + result._id);
    }
    return result;
  }

  @Override
  public TSyncId addEntry(TSyncId a_Folder, TSyncItem a_Entry)
      throws SyncException {
    // Only the chunk that opens a new file must carry the file content type. Later chunks of an
    // open download are accepted as they are.
    if ((_fileEncoder == null)
        && ((a_Entry.EncodingType == null)
            || !a_Entry.EncodingType.equals("application/vnd.omads-file+wbxml"))) {
      throw new SyncException(9);
    }
    return addItemEntry(a_Folder, a_Entry);
  }

  @Override
  public void deleteEntry(TSyncId a_Id) throws SyncException {
  }

  @Override
  public void deleteEntry(String a_Id) throws SyncException {
  }

  @Override
  public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry)
      throws SyncException {
    return 0;
  }

  @Override
  public TSyncItem getEntry(String[] a_Ids, int a_MaxSize)
      throws SyncException {
    return null;
  }

  /**
   * Get an item from identifier
   * 
   * @param a_Id
   *        Identifier
   * @param a_MaxSize
   *        Max. size
   * @param a_FieldLevel
   *        Field level (true) or object level (false)
   * @return FileSyncItem
   * @throws SyncException
   *         SyncException
   */
  @Override
  public TSyncItem getEntry(TSyncId a_Id, int a_MaxSize,
      boolean a_FieldLevel) throws SyncException {
    // A null id continues the item whose chunks are still being sent.
    return getItemEntry(a_Id == null ? _currentId : a_Id, a_MaxSize,
        a_FieldLevel);
  }

  /**
   * Report item status
   * 
   * @param a_Id
   *        Identifier
   * @param a_ServerId
   *        Server identifier
   * @param a_Status
   *        Status
   */
  @Override
  public void itemStatus(TSyncId a_Id, String a_ServerId, int a_Status) {
    // State 3 removes the item's row from the sync id table. Status 213 keeps the encoder open for
    // the next chunk. Otherwise the item is finished in import mode on 200, and in export mode on
    // anything but 200 or 201. In export mode a 200 or 201 marks it published instead. An import
    // status other than 200 or 213 only clears the size. Ids must be numeric strings for
    // Long.parseLong.
    long clientId;
    int objectType;

    if (AppConfig.DEBUG) {
      AndroidDBLogger.debug("itemStatus : " + a_Id.getId() + ", error = "
          + a_Status
          + ", serverId = " + a_ServerId);
    }
    clientId = Long.parseLong(a_Id.getId());
    objectType = -1;
    if (a_Id.getParameters() != null) {
      TFileId id;

      id = (TFileId) a_Id.getParameters();
      objectType = id.type;
    }

    // delete item if need
    if (a_Id.getState() == 3) {
      ((Context) _params.mContext).getContentResolver().delete(
          Sync.Ids.CONTENT_URI, "itemId=?",
          new String[] {
              a_Id.getId()
          });
    } else {
      if ((_fileEncoder != null) && (a_Status == 213)) {

        // offset is reinitialize each time it is equal to 0
        // our filter can have offset equal to 0 without doing nothing so it can
        // force reinitialization of our offset
        // So we can allow (or not) the user to use this mode
        if (_SuspendModeOffset) {

          // Partial item
          _lastOffset = _fileEncoder.getOffset();
        }
      } else if ((((_restore) && (a_Status == 200))
          || (!_restore && (a_Status != 200)))
          && (a_Status != 201)) {

        if (AppConfig.DEBUG) {
          AndroidDBLogger.debug("itemStatus : close");
        }

        if (_fileEncoder != null) {
          _fileEncoder.close();
          _fileEncoder = null;
        }
        _currentId = null;
        // A resumed import keeps its id value and offset so the interrupted download can continue.
        if (!_restore || !_resume) {
          _lastIdValue = -1;
          _lastOffset = 0;
        }

        if ((a_Id != null) && !a_Id.isFolder()
            && (_params.EventHandler != null)) {
          _params.EventHandler.endFile(clientId, objectType, a_Status,
              a_ServerId);
        }
      } else if ((a_Id != null) && !_restore && !a_Id.isFolder()) {

        if (AppConfig.DEBUG) {
          AndroidDBLogger.debug("setPublished : " + a_Id.getId());
        }
        if (_fileIds != null) {
          // The published file leaves the selective list, and close() saves that list, so a
          // resumed session does not send it again.
          _fileIds.remove(a_Id.getParameters());
        }
        if (_params.EventHandler != null) {
          _params.EventHandler.endFile(clientId, objectType, a_Status,
              a_ServerId);
        }
        if (_fileEncoder != null) {
          _fileEncoder.close();
          _fileEncoder = null;
        }
        _currentId = null;
        _lastIdValue = -1;
        _lastOffset = 0;
      }
    }
    // Cleared on every status so the next getItemEntry uses the engine's max size. _statusReceived
    // lets close() save the instant upload date.
    _lastSize = 0;
    _statusReceived = true;
  }

  @Override
  public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
  }

  /**
   * When FileGuids are set or ExcludeFiles is on, no list is built here and _itemsCount keeps its
   * earlier value.
   */
  @Override
  public void createListIds(boolean a_SlowSync, boolean a_Refresh,
      long a_LastSync) throws SyncException {

    // SelectiveMode
    if (_bSelectiveMode) {
      _itemsCount = createSelectiveListIds();
    } else if (_params.FileGuids == null && !_params.ExcludeFiles) {
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("createSyncListIds - no file has been specified for backup or restore");
      }
      _itemsCount = createSyncListIds(a_SlowSync || a_Refresh);
    }
  }

  @Override
  public int getCount() {
    // _itemsCount from createListIds comes first, then the selective list, then the id list, then
    // the subclass count.
    int count;

    if (_itemsCount != null) {
      count = _itemsCount;
    } else {
      if (_fileIds != null) {
        count = _fileIds.size();
      } else if (_ids != null) {
        count = _ids.size();
      } else if (_params.FileGuids == null && !_params.ExcludeFiles) {
        count = getItemCount();
      } else {
        // not implemented
        count = 0;
        AndroidDBLogger.error("getCount: no items count defined.");
      }
    }
    return count;
  }

  @Override
  public TDataStore getDataStore() {
    TDataStore datastore = new TDataStore();
    datastore.SourceRef = _clientDbName;
    datastore.DisplayName = datastore.SourceRef;
    datastore.EncodingPref = new TEncodingInf();
    datastore.EncodingPref.ContentType = "application/vnd.omads-file+wbxml";
    datastore.EncodingPref.Version = "1.2";
    datastore.DecodingPref = datastore.EncodingPref;

    datastore.FilterRx = new TEncodingInf();
    datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
    datastore.FilterRx.Version = "1.0";
    datastore.FilterCapabilities = new TFilterCapabilities();
    datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
    datastore.FilterCapabilities.Version = "1.0";
    datastore.FilterCapabilities.PropNames = new String[] {
        "size"
    };

    datastore.SyncModes = new int[] {
        3, 4, 6
    };
    datastore.SyncCapabilities = new TSyncCapabilities[] {
      getSyncFileCapabilities()
    };
    datastore.FilterCapabilities = null;
    datastore.SupportHierarchicalSync = false;
    datastore.MaxGuidSize = 0;
    datastore.Memory = null;
    return datastore;
  }

  @Override
  public void setDataStore(TDataStore a_DataStore) {
  }

  @Override
  public String getLocalName() {
    return _clientDbName;
  }

  @Override
  public TProperty[] getFilterFields() {
    return null;
  }

  @Override
  public String getFilterRecord() {

    // Joins the parts with &AND;. For example SizeMax 1000, extensions jpg and png, and guids a
    // and b with ExcludeFiles give "size&LT;1000&AND;EXT&EQ;jpg,png&AND;ID&NE;a,b". With none of
    // them the result is empty.
    String[] extensions = _params.getExt();
    String temp = "";
    StringBuilder filter = new StringBuilder(100);
    if (_params.SizeMax > 0) {
      filter.append("size&LT;");
      filter.append(Long.toString(_params.SizeMax));
    }

    if (extensions != null && extensions.length > 0) {
      if (filter.length() > 0) {
        filter.append("&AND;");
      }
      filter.append("EXT&EQ;");
      for (int index = 0; index < extensions.length; index++) {
        if (index > 0) {
          filter.append(',');
        }
        filter.append(extensions[index]);
      }
    }
    if (_params.FileGuids != null && _params.FileGuids.length > 0) {
      if (filter.length() > 0) {
        filter.append("&AND;");
      }
      if (_params.ExcludeFiles) {
        filter.append("ID&NE;");
      } else {
        filter.append("ID&EQ;");
      }
      for (int index = 0; index < _params.FileGuids.length; index++) {
        if (index > 0) {
          filter.append(',');
        }
        filter.append(_params.FileGuids[index]);
      }
    }
    temp = filter.toString();
    return temp;
  }

  /**
   * Request if more data in connector
   * 
   * @return boolean
   */
  @Override
  public boolean hasMoreData() {
    return _fileEncoder == null ? false : _fileEncoder.moreData();
  }

  /**
   * Test if connector is in batch mode
   * 
   * @return boolean True is connector is in batch mode or false otherwise
   */
  @Override
  public boolean isBatchMode() {
    return false;
  }

  /**
   * Start batch mode
   */
  @Override
  public void startBatchMode() {
  }

  /**
   * End batch mode
   */
  @Override
  public void endBatchMode() {
  }

  /**
   * Create list of identifiers (for Selective Mode)
   * 
   * @return int Number of items in list
   * @throws SyncException
   *         SyncException
   */
  private int createSelectiveListIds() throws SyncException {
    int total;

    total = 0;
    // Calls come in pairs. The first builds _ids; the second only makes a new iterator over the
    // same list, then drops it and resets the counter so the next call rebuilds. open() also
    // resets the counter.
    if (_listIdCount == 0) {
      long now;

      _ids = new LinkedList<TSyncId>();
      now = System.currentTimeMillis();
      for (TFileId id : _fileIds) {
        TSyncId syncId;

        if (id.path != null) {
          // Items given by path use the path's hash code as id. It may be negative but stays a
          // numeric string, as itemStatus requires.
          syncId = new TSyncId(String.valueOf(id.path.hashCode()), now, id);
        } else {
          syncId = new TSyncId(String.valueOf(id.id), now, id);
        }
        _ids.add(syncId);
      }

      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug(_ids.size() + " files");
      }
    }
    if ((_ids != null) && (_ids.size() > 0)) {
      _idsEnum = _ids.iterator();
      total = _ids.size();
    }
    _listIdCount++;
    if (_listIdCount == 2) {
      _ids = null;
      _listIdCount = 0;
    }
    return total;
  }

  protected String getExtensionSelection() {
    // jpg and png give "_display_name LIKE '%.jpg' OR _display_name LIKE '%.png'". The terms are
    // not bracketed, so a caller adding this to an AND condition has to bracket it. No extensions
    // give an empty string.
    String[] extensions = _params.getExt();
    StringBuilder ext = new StringBuilder("");
    String tmpExt;

    if ((extensions != null) && (extensions.length > 0)) {
      for (int index = 0; index < extensions.length; index++) {
        tmpExt = ".";
        tmpExt += extensions[index];

        ext.append(MediaStore.MediaColumns.DISPLAY_NAME);
        ext.append(" LIKE ");
        ext.append("'%").append(tmpExt).append("'");

        if (index != extensions.length - 1) {
          ext.append(" OR ");
        }
      }
    }
    if (AppConfig.DEBUG) {
      AndroidDBLogger.debug("Extension: " + ext.toString());
    }
    return ext.toString();
  }

  /**
   * Same build-then-reuse pairing as createSelectiveListIds. Rows with no name or a zero size are
   * left out. On a slow sync the stored hash codes of this media type are also cleared, so
   * loadAdditionalFields recomputes them.
   */
  private int createSyncListIds(boolean a_SlowSync) throws SyncException {
    String selection;
    int total = 0;

    // restrict selection (media excluding images still in creation process)
    selection = "_display_name IS NOT NULL AND _size > 0 ";
    if (_listIdCount == 0) {

      // If RefreshSyncDate is set, we must append a filter on the creation date
      // in order to retrieve only files added since a given date
      if (_params.RefreshSyncDate > 0) {
        // DATE_ADDED is in seconds, so the bound and _lastInstantUploadDate are in seconds too;
        // e.g. 1234567 ms becomes 1234.
        long lastInstantUploadDate;

        // A slow sync or refresh restarts from the stored base date. The default of 1 selects
        // every file added after the first second.
        if (a_SlowSync) {

          // Get base instant upload date.
          lastInstantUploadDate = PreferencesManager
              .getLong(
                  (Context) _params.mContext,
                  "Settings",
                  "baseinstantuploaddate", 1);
        } else {

          // Else we take the last sync date for time comparison.
          lastInstantUploadDate = _params.RefreshSyncDate;
        }

        // Setting main selection.
        selection += " AND " + MediaStore.MediaColumns.DATE_ADDED + ">="
            + Long.toString(lastInstantUploadDate);

        // Current date in seconds, stored in preferences on close if a status
        // was received.
        _lastInstantUploadDate =
            System.currentTimeMillis() / 1000L;
      }

      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("createSyncListIds - RefreshSyncDate = "
            + _params.RefreshSyncDate);
      }

      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("createSyncListIds - MEDIA SELECTION = "
            + selection);
      }

      // Use connector-specific method to retrieve ids list.
      queryIds(_params.MediaType, LIST_ID_PROJECTION, selection);

      // In case of slow sync, clean the stored additional fields of this
      // media type.
      if (a_SlowSync && _bUseAdditionalField) {

        // Clean old metadata.
        TAdditionalField.delete((Context) _params.mContext,
            TFileParams.getDbIdFromType(_params.MediaType));
      }
    }
    if ((_ids != null) && (_ids.size() > 0)) {
      _idsEnum = _ids.iterator();
      total = _ids.size();
    }
    _listIdCount++;
    if (_listIdCount == 2) {
      _ids = null;
      _listIdCount = 0;
    }

    return total;
  }

  private TSyncCapabilities getSyncFileCapabilities() {
    TSyncCapabilities syncCapabilities = new TSyncCapabilities();
    syncCapabilities.ContentType = "application/vnd.omads-file+wbxml";
    syncCapabilities.Version = "1.2";
    syncCapabilities.FieldLevel = true;
    syncCapabilities.Properties = new TProperty[3];
    syncCapabilities.Properties[0] = new TProperty();
    syncCapabilities.Properties[0].Name = "name";

    syncCapabilities.Properties[1] = new TProperty();
    syncCapabilities.Properties[1].Name = "size";

    syncCapabilities.Properties[2] = new TProperty();
    syncCapabilities.Properties[2].Name = "body";

    return syncCapabilities;
  }

  /**
   * Null values are skipped. The first parameter gets "?" and later ones "&"; e.g. hierachical and
   * folder F give "?hierachical=false&folder=F".
   */
  private void addParameter(StringBuilder a_Builder, String a_Parameter,
      String a_Value) {
    if (a_Value != null) {
      if (a_Builder.length() == 0) {
        a_Builder.append("?");
      } else {
        a_Builder.append("&");
      }
      a_Builder.append(a_Parameter);
      a_Builder.append("=");
      a_Builder.append(a_Value);
    }
  }

  private FileOutputStream openFile(String a_Path, int mode) {
    FileOutputStream result;
    try {
      result = ((Context) _params.mContext).openFileOutput(a_Path, mode);
    } catch (FileNotFoundException e) {
      AndroidDBLogger.error("Failed to open file", e);
      result = null;
    }
    return result;
  }

  /**
   * Writes an incoming file chunk by chunk into the private temp file. The first chunk decodes the
   * header and checks space. If _lastFileName is already known, an interrupted download is resumed
   * by appending after _lastSize bytes. On the last chunk the file goes through insertItem, the
   * temp file is deleted and the name is cleared. Returns null for a truncated chunk, and also
   * when insertion throws, because that exception is only logged.
   */
  private TSyncId addItemEntry(TSyncId a_Folder, TSyncItem a_Entry)
      throws SyncException {
    FileOutputStream file;
    long size;
    File tmpFile;
    TSyncId id;

    if (AppConfig.DEBUG) {
      AndroidDBLogger.debug("addItemEntry: add file on " + _clientDbName);
    }

    if (_fileEncoder == null) {
      _lastServerId = a_Entry.ServerId;
      _fileEncoder = new BFileObjectEncoder();

      boolean resumeMode;
      long offset;

      resumeMode = false;
      offset = 0;
      if (_lastFileName != null) { // Resume download
        resumeMode = true;
        offset = _lastSize;
        _fileEncoder.setName(_lastFileName);
      } else {
        _fileEncoder.decode(a_Entry.Data, false);
        _lastFileName = _fileEncoder.getFileName();
        size = _fileEncoder.getFileSize();
        if (!hasEnoughSpace(size)) {
          _fileEncoder = null;
          throw new SyncException(18);
        }
      }
      if (_lastFileName == null) {
        _fileEncoder = null;
        if (AppConfig.DEBUG) {
          AndroidDBLogger.debug("addItemEntry: _lastFileName is null");
        }
        throw new SyncException(9);
      }
      try {
        boolean first = false;

        if (resumeMode) {
          file = openFile(TMP_FILE_NAME, Context.MODE_APPEND);
          // first is true only when the engine restarts at the offset saved for the interrupted
          // download.
          if (a_Entry.Offset == _lastOffset) {
            first = true;
          }
        } else {
          file = openFile(TMP_FILE_NAME, Context.MODE_PRIVATE);
        }
        if (file == null) {
          _fileEncoder = null;
          if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("addItemEntry: file is null");
          }
          throw new SyncException(9);
        }

        _fileEncoder.setOutput(file, offset, a_Entry.Offset);
        if (resumeMode) {
          _fileEncoder.decode(a_Entry.Data, first);
        }

        _fileEncoder.decode();
        a_Entry.Display = _lastFileName;
        a_Entry.Folder = false;
        a_Entry.Output = _fileEncoder.getOutput();

      } catch (SyncException e) {
        _fileEncoder = null;
        _lastFileName = null;
        throw e;
      } catch (IllegalArgumentException e) {
        _fileEncoder = null;
        Log.e("CLONEPHONE_SRV", TAG + "addItemEntry: IllegalArgumentException", e);
        AndroidDBLogger.error(e);
        throw new SyncException(9);
      }
    } else {
      a_Entry.Display = _fileEncoder.getFileName();
      a_Entry.Output = _fileEncoder.getOutput();
    }
    // Saved on every chunk so close() can store where the download stopped.
    _lastOffset = a_Entry.Offset;

    // Insert the media item only if download was complete
    long lastModified = 0;
    id = null;
    if (!a_Entry.Truncated) {

      // Get some additional field values.
      size = _fileEncoder.getFileSizeReceive();
      lastModified = DateTools
          .UTCToDate(_fileEncoder.getModified()).getTime();

      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("BFileConnector: received LAST-MODIFIED = "
            + new Date(lastModified));
      }
      String mediaMimeType = _fileEncoder.getMimeType();
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("BFileConnector: received MIME-TYPE = " + mediaMimeType);
      }

      _fileEncoder.closeOutput();
      _fileEncoder = null;

      _lastSize = 0;

      int fileType = -1;
      try {
        tmpFile = ((Context) _params.mContext)
            .getFileStreamPath(TMP_FILE_NAME);
        fileType = TFileParams.getFileType(_ExtensionsParam, _lastFileName);

        Uri itemUri = insertItem(tmpFile, fileType, size, lastModified,
            mediaMimeType);

        if (itemUri == null) {

          Log.i("CLONEPHONE_SRV",
              TAG + "addItemEntry: no URI created (unknown type) for file "
                  + _lastFileName);

          // provide a "fake ID" based on filename hashcode
          // this will avoid duplicate restorations
          id = new TSyncId(Integer.toString(_lastFileName.hashCode()), null);

          if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("addItemEntry: " + _lastFileName
                + " saved to filesystem");
          }

        } else {
          // Be careful, last path segment is the id.
          String id2 = itemUri.getLastPathSegment();

          id = new TSyncId(id2, null);

          // Store some additional informations
          if (_bUseAdditionalField) {
            storeAdditionalFields((Context) _params.mContext, tmpFile,
                fileType, id2, lastModified);
          }
        }
        // Delete the temporary file.
        tmpFile.delete();
      } catch (Exception e) {
        Log.e("CLONEPHONE_SRV",
            TAG
                + "addItemEntry: no URI created (unknown type) for file "
                + _lastFileName);
        AndroidDBLogger.error(e);
      }
      _lastFileName = null;
    } else {
      // Bytes written so far. A resumed session appends after this many bytes.
      _lastSize = _fileEncoder.getFileSizeReceive();
    }
    return id;
  }

  /**
   * Retrieve or create the additional fields for the TFileItem and store
   * them. Internal connector files tend to call this method to set correctly
   * the needed additional fields.
   * 
   * @param a_context
   * @param a_fileType
   *        One of the file types of TFileParams
   * @param a_FileItem
   *        The file item to store the values for.
   */
  public void loadAdditionalFields(Context a_context, int a_fileType,
      TFileItem a_FileItem) {
    // Fills Hashcode and Modified from the stored additional field. The hash is recomputed when
    // none is stored or the file's modification time differs. Modified then holds the file system
    // time, replacing a value taken from the media store. On the early returns both fields stay as
    // they were. The stored hash must be a decimal long, or Long.valueOf throws
    // NumberFormatException. The values are assigned even when the database update failed.
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE_SRV", TAG + "loadAdditionalFields: file id "
          + a_FileItem.Id);
    }
    // Default values (invalid, will be calculated).
    long lastModified = -1;
    String hashcode = "";
    TAdditionalField additionalMetadata;

    int dbId = TFileParams.getDbIdFromType(a_fileType);
    if (dbId == -1) {
      Log.w("CLONEPHONE_SRV",
          TAG + "loadAdditionalFields: can't store field since no DB id found for "
              + "file type " + a_fileType);
      return;
    }

    // First retrieve the stored fields of the item. This will allow to:
    // - known if we already computed the hashcode or not
    // - compare the lastmodified of the file and the one in database in order
    // to know if something changed and we have to recompute the hashcode
    additionalMetadata = TAdditionalField.getFirstFieldById(a_context,
        dbId, String.valueOf(a_FileItem.Id));

    if (null == additionalMetadata) {
      if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV",
            TAG + "loadAdditionalFields: cannot find field for item "
                + a_FileItem.Id + ", create a new one.");
      }
      // This is a new item, create a new one with default values that we
      // explain earlier in the method.
      additionalMetadata = new TAdditionalField();
      additionalMetadata._itemId = String.valueOf(a_FileItem.Id);
    } else {
      hashcode = additionalMetadata._hashcode;
      lastModified = additionalMetadata._lastModified;
    }

    // Retrieve the file so we can do the hashcode.
    if (TextUtils.isEmpty(a_FileItem.DataUri)) {
      Log.w("CLONEPHONE_SRV",
          TAG + "loadAdditionalFields: no data Uri for file id " + a_FileItem.Id);
      return;
    }

    boolean toRefresh = false;
    File file = new File(a_FileItem.DataUri);

    // Check if we need to update the hash value.
    // Case 1: no hash code at all.
    if (TextUtils.isEmpty(hashcode)) {
      if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV",
            TAG + "loadAdditionalFields: no hashcode, compute it.");
      }
      toRefresh = true;
    } else if (lastModified != file.lastModified()) {
      // Case 2: hash exists but different lastModified, recompute it.
      if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV",
            TAG + "loadAdditionalFields: different times (" + lastModified
                + ", " + file.lastModified() + "), recompute hashcode.");
      }
      toRefresh = true;
    } else {
      // Case 3: hash exists with same modified time, no change.
      if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV",
            TAG + "loadAdditionalFields: no change, don't compute hashcode.");
      }
    }

    // The 10000 bytes match HASHCODE_NBYTES, so the hash stored on receipt and the one computed on
    // send agree for the same content.
    if (toRefresh) {
      // (re)Compute the hashcode.
      hashcode = String.valueOf(BUtils.createFileHash(file, 10000));

      // Prepare new values.
      additionalMetadata._hashcode = hashcode;
      additionalMetadata._lastModified = file.lastModified();

      // Store it to the database.
      if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV",
            TAG + "loadAdditionalFields: store new field values for item "
                + a_FileItem.Id);
      }

      boolean updated = TAdditionalField.update(a_context, dbId,
          String.valueOf(a_FileItem.Id), additionalMetadata);
      if (updated) {
        if (AppConfig.DEBUG) {
          Log.d("CLONEPHONE_SRV",
              TAG + "loadAdditionalFields: store new field values for item "
                  + a_FileItem.Id);

        }
      } else {
        Log.e("CLONEPHONE_SRV",
            TAG
                + "loadAdditionalFields: failed to store new field values for item "
                + a_FileItem.Id);
      }
    }
    // Associate field to item.
    a_FileItem.Hashcode = Long.valueOf(additionalMetadata._hashcode);
    a_FileItem.Modified = additionalMetadata._lastModified;
  }

  /**
   * Store additional fields in the additional table. The time we store is the
   * one given in parameter because we know this is the file modification time
   * set at creation. This avoids creating a difference in the "modified" field
   * which will be transfered to server and have the server know there is a
   * change in our file (while it's not).
   * 
   * @param a_context
   * @param a_tmpFile
   * @param a_fileType
   * @param a_itemId
   * @param a_lastModified
   */
  private void storeAdditionalFields(Context a_context, File a_tmpFile,
      int a_fileType, String a_itemId, long a_lastModified) {

    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE_SRV", TAG
          + "storeAdditionalFields: set hashcode for file "
          + a_tmpFile.getAbsolutePath());
    }

    if (a_tmpFile == null) {
      Log.e("CLONEPHONE_SRV",
          TAG + "storeAdditionalFields: bad arguements.");
      return;
    }

    // Retrieve the additional field type in the database.
    boolean updated;
    int dbId = TFileParams.getDbIdFromType(a_fileType);

    // If there is no associated database for this file type, we will not be
    // able to store anything for this file connector.
    if (dbId == -1) {
      Log.w("CLONEPHONE_SRV",
          TAG + "storeAdditionalFields: can't store field since no DB id found for "
              + "file type " + a_fileType);
      return;
    }
    TAdditionalField additionalMetadata = new TAdditionalField();

    // Store the hashcode of the file, given the size of HASHCODE_NBYTES.
    additionalMetadata._hashcode = String.valueOf(BUtils.createFileHash(a_tmpFile,
        HASHCODE_NBYTES));
    additionalMetadata._lastModified = a_lastModified;

    // Perform the storage action.
    updated = TAdditionalField.update((Context) _params.mContext,
        dbId, a_itemId, additionalMetadata);

    if (updated) {
      if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV", TAG
            + "storeAdditionalFields: update field succeeded.");
      }
    } else {
      Log.e("CLONEPHONE_SRV", TAG + "storeAdditionalFields: update failed.");
    }
  }

  /**
   * Measures free space on external storage and requires the file size plus two blocks; e.g.
   * 4096-byte blocks and a 10000-byte file need 18192 free bytes.
   */
  private boolean hasEnoughSpace(long a_FileSize) {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    int blockSize = stat.getBlockSize();
    long freeSize = (long) blockSize * stat.getAvailableBlocks();
    boolean result;

    // Keep a margin of two blocks.
    if (freeSize >= blockSize * 2 + a_FileSize) {
      result = true;
    } else {
      if (AppConfig.DEBUG) {
        AndroidDBLogger.warn("Not enough space, available " + freeSize
            + " and we need " + (blockSize * 2 + a_FileSize));
      }
      result = false;
    }
    return result;
  }

  /**
   * Produces the next chunk of an outgoing file. The encoder opens on the first call for an item
   * and serves the following chunks until itemStatus closes it, or in import mode until the last
   * chunk. Truncated stays true while the encoder still has data.
   */
  private TSyncItem getItemEntry(TSyncId a_Id, int maxSize,
      boolean a_FieldLevel) throws SyncException {
    TFileId id;
    long index;
    TSyncItem item;

    if (AppConfig.DEBUG) {
      AndroidDBLogger.debug("getItemEntry, " + a_Id.getId() + ", " + maxSize + ", "
          + a_FieldLevel);
    }
    // Once a chunk size is set for an item, the later chunks keep it and ignore the engine's max
    // size.
    if (_lastSize != 0) {
      maxSize = (int) _lastSize;
    }
    index = -1;
    item = new TSyncItem();
    if (_fileEncoder == null) {
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("open file " + a_Id.getId());
      }
      id = (TFileId) a_Id.getParameters();
      if (_params.EventHandler != null) {
        _params.EventHandler.startFile(id.id, id.type);
      }
      TFileItem i = new TFileItem();
      if (i.load(id)) {
        _fileEncoder = new BFileObjectEncoder();
        _fileEncoder.setName(i.Name);
        try {
          _fileEncoder.setModificationDate(i.Modified);
          _fileEncoder.setSize(i.Size);
          // Only send the hashcode when additional fields are used.
          if (_bUseAdditionalField) {
            _fileEncoder.setHashcode(i.Hashcode);
          }

          if (!a_FieldLevel) {
            if (AppConfig.DEBUG) {
              AndroidDBLogger.debug("load file " + i.DataUri + ", size = " + i.Size);
            }
            // The body starts at _lastOffset, so a resumed send skips the bytes already accepted.
            _fileEncoder
                .setBody(((Context) _params.mContext).getContentResolver()
                    .openInputStream(Uri.parse("file://" + i.DataUri)),
                    _lastOffset);
          }
        } catch (IOException e) {
          AndroidDBLogger.error(e);
          _fileEncoder = null;
          throw new SyncException(12);
        }
        index = id.id;
        _currentId = a_Id;
        item.EncodingType = "application/vnd.omads-file+wbxml";
        item.Size = _fileEncoder.getSize();
      } else {
        AndroidDBLogger.debug("open failed");
        throw new SyncException(9,
            "Item load failed", a_Id.getId());
      }
    }
    item.Display = _fileEncoder.getFileName();
    item.ClientId = a_Id.getId();
    if (a_FieldLevel) {
      item.Data = _fileEncoder.encode();
      item.FieldLevel = true;
    } else {
      item.Offset = _lastOffset;
      _fileEncoder.setAvailableSize(maxSize);
      item.Writer = _fileEncoder;
      item.FieldLevel = false;
    }
    if (_fileEncoder.moreData()) {
      // index is set only when the encoder was opened in this call, so the id value is recorded on
      // the first chunk of a truncated item.
      if (index != -1) {
        _lastIdValue = index;
      }
      item.Truncated = true;
    } else {
      item.Truncated = false;
      if (_restore) {
        _fileEncoder = null;
        _currentId = null;
      }
    }
    _lastSize = maxSize;
    return item;
  }

  /**
   * Build the new proposed filename in case it already exist.
   * 
   * @param a_FileName
   *        The original filename
   * @return The proposed filename, or null if the name has no extension
   */
  private String getNewFileName(String a_FileName) {
    // The extension starts at the first dot, so "a.tar.gz" keeps ".tar.gz", and a name without a
    // dot gives null.
    int sep = a_FileName.indexOf('.');
    String s = null;
    if (sep > -1) {
      String ext = a_FileName.substring(sep);
      String name = a_FileName.substring(0, sep);
      int begin = name.lastIndexOf('(');
      int end = name.lastIndexOf(')');
      int version;
      version = -1;

      // Checks here if the name already ends with a version number in round
      // brackets, placed just before the extension.
      if ((begin != -1) && (end != -1) && (end > begin) && (end + 1 == sep)) {
        String value;

        value = name.substring(begin + 1, end);
        try {
          version = Integer.parseInt(value);
        } catch (NumberFormatException e) {
          begin = -1;
        }
      }
      if (version == -1) {
        version = 1;
      } else {
        version++;
      }
      if (begin != -1) {
        name = name.substring(0, begin);
      } else {
        name += ' ';
      }
      // "photo.jpg" becomes "photo (1).jpg". "photo (1).jpg" becomes "photo (2).jpg" because the
      // space before the bracket is kept. "x(a).jpg" becomes "x(a) (1).jpg".
      s = name + "(" + Integer.toString(version) + ")" + ext;
    }
    return s;
  }

  /**
   * Save received item into File system.
   * 
   * @param a_TmpFile
   *        A temporary file containing the file content. It has to be created
   *        by the caller.
   * @param a_Filename
   *        The filename to be used to save the item in the Android File system.
   * @param a_FileType
   *        The type of file in TFileParams, used to find the public directory
   *        of this item.
   * @param a_lastModified
   *        The lastModified date to be set in the saved file.
   * @return The saved file
   */
  protected File saveToFileSystem(File a_TmpFile, String a_Filename,
      int a_FileType, long a_lastModified) throws SyncException,
      FileNotFoundException, IOException {
    if (_params == null) {
      AndroidDBLogger.error("_params is null");
    } else {
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("DirectoryName: " + _params.DirectoryName);
      }
    }
    if ((_params == null) || (_params.DirectoryName == null)) {
      throw new SyncException(14);
    }
    File rep;
    // A directory name of "." selects the public directory of the file type
    if (_params.DirectoryName.equals(".")) {
      // Per-type public directories need SDK 8 or later. Older systems get the root of external
      // storage.
      if (VersionTools.getSdkVersion() >= 8) {
        rep = getExternalStoragePublicDirectory(a_FileType);
        // if this fileType is not covered by
        // getExternalStoragePublicDirectory, just goto downloads
        if (rep == null) {
          rep = Environment
              .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
      } else {
        rep = Environment.getExternalStorageDirectory();
      }
    } else {
      // Any other name is taken relative to the external storage root.
      rep = new File(Environment.getExternalStorageDirectory()
          .getAbsolutePath(),
          _params.DirectoryName);
    }
    if (AppConfig.DEBUG) {
      AndroidDBLogger.debug("saveToFileSystem: path = " + rep.getAbsolutePath());
    }
    if (!rep.exists()) {
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("saveToFileSystem: path doesn't exist.");
      }
      if (!rep.mkdirs()) {
        AndroidDBLogger.error("saveToFileSystem: path can't be created.");
        throw new SyncException(14);
      }
    }
    if (!rep.canWrite()) {
      AndroidDBLogger.error("saveToFileSystem: path is not writable.");
      throw new SyncException(14);
    }

    // Add parenthesis and number to make the file unique.
    File dest;
    dest = new File(rep, a_Filename);

    String newname = a_Filename;
    while (dest.exists()) {
      newname = getNewFileName(newname);

      if (AppConfig.DEBUG) {
        AndroidDBLogger
            .debug("file already exist, change name from "
                + a_Filename
                + " to "
                + newname);
      }
      dest = new File(rep, newname);
    }

    // Checked after any renaming, on canonical paths, so a name whose ".." or separators lead out
    // of rep is refused before anything is written.
    if (!isInsideDirectory(rep, dest)) {
      AndroidDBLogger.error("saveToFileSystem: file name is outside of the target directory.");
      throw new SyncException(14);
    }

    FileInputStream in = new FileInputStream(a_TmpFile);
    FileOutputStream out;
    out = new FileOutputStream(dest);

    if (AppConfig.DEBUG) {
      AndroidDBLogger.debug("saving: " + dest);
    }

    long len = MediaTools.copyInputToOutput(in, out, 2048);
    out.close();
    in.close();
    // Update last modified date.
    if (!dest.setLastModified(a_lastModified)) {
      AndroidDBLogger.error("saveToFileSystem: setLastModified() failed on "
          + dest.getAbsolutePath());
    }
    // The destination file already exists at this point. The error only keeps it out of the
    // refresh list.
    if (len == 0) {
      // File has not be successfully download or written
      throw new SyncException(14);
    }

    if (_savedFileList == null) {
      _savedFileList = new ArrayList<String>();
    }

    // Remember the saved file so that a media refresh is broadcast on close.
    _savedFileList.add(dest.getAbsolutePath());
    return dest;
  }

  /**
   * A separator is appended so that a sibling such as "/a/bc" does not pass as inside "/a/b". rep
   * itself does not count as inside.
   */
  private static boolean isInsideDirectory(File a_Dir, File a_File)
      throws IOException {
    String dir = a_Dir.getCanonicalPath();
    String path = a_File.getCanonicalPath();
    if (!dir.endsWith(File.separator)) {
      dir += File.separator;
    }
    return path.startsWith(dir);
  }

  /**
   * Query for ids this connector will be in charge.
   * 
   * This must populate _ids list with 0 or more element using the
   * _params.MediaType parameter in order to know where to search.
   * 
   * @param a_MediaFileType
   *        The media type
   * @param a_Projection
   *        The columns we want to retrieve
   * @param a_Selection
   *        The selection
   * @throws SyncException
   */
  public abstract void queryIds(int a_MediaFileType, String[] a_Projection,
      String a_Selection)
      throws SyncException;

  /**
   * Insert item to database and return the ContentURI of the inserted item.
   * 
   * @param a_TmpFile
   *        File containing the file body
   * @param a_MediaFileType
   *        Type of media the file contains
   * @param a_MediaSize
   *        Size of the media
   * @param a_LastModified
   *        Modification time, in milliseconds
   * @param a_MimeType
   *        Mime type of the file
   * @return Uri The uri of the ContentProviderTable or null if the file should
   *         be saved to file system.
   * @throws SyncException
   */
  public abstract Uri insertItem(File a_TmpFile, int a_MediaFileType,
      long a_MediaSize, long a_LastModified, String a_MimeType)
      throws SyncException;

  /**
   * Retrieve and return the valid external directory for a given type.
   * 
   * @param a_FileType
   *        The type to consider
   * @return The File for the directory this kind of media belongs to.
   */
  public abstract File getExternalStoragePublicDirectory(int a_FileType);

  /**
   * Retrieve the count of item we will receive for this connector.
   * 
   * @return An int representing the number of data items for this connector.
   */
  public abstract int getItemCount();

  /**
   * Metadata of one outgoing file, read either from a file path or from a media store row.
   */
  public class TFileItem {

    public long Id, Modified, Size, Created, Hashcode;
    public String Name, DataUri, MimeType;
    public Uri ItemUri;

    /**
     * Returns false when the file is missing, unreadable, outside the extension filter or has no
     * row. Throws SyncException(25) when media storage is unavailable.
     */
    public boolean load(TFileId a_Id) throws SyncException {
      boolean result;
      File file;

      result = true;
      if (a_Id.path != null) {
        if (AppConfig.DEBUG) {
          Log.d("CLONEPHONE", TAG + "TFileItem: load() path=" + a_Id.path);
        }
        file = new File(a_Id.path);
        if (file.exists() && file.canRead()) {
          this.Id = a_Id.path.hashCode();
          this.Modified = file.lastModified();
          this.Size = file.length();
          this.Name = file.getName();
          this.DataUri = a_Id.path;

          // Retrieve additional informations specific to this file (hash code &
          // last modified).
          if (_bUseAdditionalField) {
            loadAdditionalFields((Context) _params.mContext, a_Id.type,
                this);
          }
        } else {
          AndroidDBLogger.warn("TFileItem: load() file not exist or can not be read");
          result = false;
        }
      } else {
        if (AppConfig.DEBUG) {
          AndroidDBLogger.debug("TFileItem: load() no path");
        }
        Uri uri = TFileParams.getMediaUri(a_Id.type);
        if (uri != null) {

          if (!PhoneStateManager.isMediaStorageAvailable()) {
            if (AppConfig.DEBUG) {
              AndroidDBLogger.error("load - isMediaStorageAvailable Not available");
            }
            throw new SyncException(25);
          }
          this.ItemUri = ContentUris.withAppendedId(
              TFileParams.getMediaUri(a_Id.type), a_Id.id);
          Context context = (Context) _params.mContext;
          Cursor cursor = context.getContentResolver().query(ItemUri,
              LOAD_PROJECTION, null, null, null);
          if (cursor != null) {
            try {
              if (cursor.moveToFirst()) {

                this.Name = cursor.getString(BAbstractFileConnector.NAME_COLUMN_INDEX);
                // Check the type
                if (!TFileParams.belongsToFilter(a_Id.type, _ExtensionsParam,
                    this.Name)) {
                  AndroidDBLogger.warn("TFileItem: load() type out of filter " + this.Name);
                  result = false;
                } else {
                  this.Id = a_Id.id;
                  // Media store dates are in seconds and are multiplied by 1000 to match
                  // File.lastModified() milliseconds.
                  this.Modified = cursor
                      .getLong(BAbstractFileConnector.MODIF_DATE_COLUMN_INDEX) * 1000;
                  this.Created = cursor
                      .getLong(BAbstractFileConnector.ADD_DATE_COLUMN_INDEX) * 1000;
                  this.Size = cursor.getLong(BAbstractFileConnector.SIZE_COLUMN_INDEX);
                  this.MimeType = cursor.getString(BAbstractFileConnector.TYPE_COLUMN_INDEX);
                  this.DataUri = cursor.getString(BAbstractFileConnector.DATA_COLUMN_INDEX);
                }
              } else {
                result = false;
                AndroidDBLogger.error("TFileItem: load() media ID not found. ItemUri "
                    + ItemUri);
              }
            } finally {
              cursor.close();
            }
            // When a path is known, the length on disk replaces the media store size.
            if (result) {
              // Take the size from the file itself
              if ((DataUri != null) && (DataUri.length() > 0)) {
                file = new File(DataUri);
                this.Size = file.length();
              }

              // Retrieve additional informations specific to this file (hash
              // code &
              // last modified).
              if (_bUseAdditionalField) {
                loadAdditionalFields(context, a_Id.type, this);
              }
            }
          } else {
            AndroidDBLogger.error("TFileItem: load() query failed. ItemUri " + ItemUri);
            result = false;
          }
        } else {
          Log.e("CLONEPHONE_SRV", TAG
              + "load - getmediauri returns null for type " + a_Id.type);
          result = false;
        }
      }
      return result;
    }
  }
}

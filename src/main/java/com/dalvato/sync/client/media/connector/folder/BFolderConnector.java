/*
 * Maps folder rows in the media provider's albums table to and from folder-object WBXML sync items
 * for the sync engine. initConnector fixes the database name and mapping flags, and init must run
 * before any data call, because every query reads the Context, FolderType and FolderGuid of the
 * stored TFolderParameters. createListIds selects or deletes rows by folder type, and hasNextId
 * and nextSyncId then walk the cached ids. getEntry encodes one row, addEntry and replaceEntry
 * decode an item into a row through setFolder, and itemStatus writes a server id back into a row.
 * getParameters, getFilterRecord and getFilterFields turn the same parameters into request strings
 * and filter properties.
 */
package com.dalvato.sync.client.media.connector.folder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.folder.BFolderObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TFilterCapabilities;
import com.dalvato.sync.client.engine.parser.TPropParam;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Connector to retrieve/store folder objects in the media provider.
 *
 */
public class BFolderConnector implements IDataConnector {
    /**
     * Column order matters: the ID and MODIFICATION_DATE indexes below read from this projection
     * and also from GET_ENTRY_PROJECTION, whose first two columns are the same.
     */
    private static String[] LIST_ID_PROJECTION = new String[] { "_id", "_modification_date" };

    /**
     * Positions in the projection arrays; they stay valid only while both projections keep _id
     * first and _modification_date second.
     */
    private static final int ID_COLUMN_INDEX = 0;
    private static final int MODIFICATION_DATE_COLUMN_INDEX = 1;

    /**
     * Each *_COLUMN_INDEX constant below is a position in this array, so reordering or inserting a
     * column means renumbering those constants.
     */
    private static String[] GET_ENTRY_PROJECTION = new String[] { "_id",
        "_modification_date",
        "_name",
        "_guid",
        "_files_count",
        "_url_thumbnail",
        "_uid_thumbnail",
        "_creation_date",
        "_role",
        "_access_type",
        "_description",
        "_owner_uid"
        };

    private static final int NAME_COLUMN_INDEX = 2;
    private static final int GUID_COLUMN_INDEX = 3;
    private static final int FILES_COUNT_COLUMN_INDEX = 4;
    private static final int URL_THUMBNAIL_COLUMN_INDEX = 5;
    private static final int UID_THUMBNAIL_COLUMN_INDEX = 6;
    private static final int CREATION_DATE_COLUMN_INDEX = 7;
    private static final int ROLE_COLUMN_INDEX = 8;
    private static final int ACCESS_TYPE_COLUMN_INDEX = 9;
    private static final int DESCRIPTION_COLUMN_INDEX = 10;
    private static final int OWNER_UID_COLUMN_INDEX = 11;

    /**
     * Database id from initConnector, used only to look up the default database name.
     */
    private int _dbId;
    /**
     * Name reported as the data store SourceRef and by getLocalName.
     */
    private String _clientDbName;
    private TConnectorCapabilities _capabilities;
    /**
     * Null until init stores the "UI" parameter; every method that reads it fails with a
     * NullPointerException before that.
     */
    private TFolderParameters _parameters = null;
    /**
     * Ids built by the last normal-sync createListIds call.
     */
    private ArrayList<TSyncId> _ids;
    /**
     * Stays null when no list was built or the list was empty, which makes hasNextId return false.
     */
    private Iterator<TSyncId> _idsEnum;

    /**
     * Public constructor.
     */
    public BFolderConnector() {
        // Built once per instance; initConnector may later overwrite SendMapping and UseMapping
        // from the XML parameters.
        _capabilities = new TConnectorCapabilities();
        _capabilities.UseHashCode = false;
        _capabilities.UseMapping = true;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.SupportTruncatedItem = false;
        _capabilities.OneItemPerPackage = false;
        _capabilities.FolderContentType = null;
        _capabilities.ContentType = "application/vnd.omads-folder+wbxml";
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#initConnector
     */
    @Override
    public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam,
            Object a_AdditionalParam) throws IOException {
        // Takes the "DbName" XML parameter when it is non-empty, otherwise the factory's default
        // name for this database id.
        _dbId = a_DbId;
        final String strDbName = (String)a_StrXMLParam.get("DbName");
        if (!TextUtils.isEmpty(strDbName)) {
            _clientDbName = strDbName;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
        }

        // A missing "SendMapping" key leaves the constructor's flags; any value other than "true",
        // ignoring case, turns mapping off.
        final String value = (String)a_StrXMLParam.get("SendMapping");
        if (value != null) {
            _capabilities.SendMapping = Boolean.parseBoolean(value);
            // UseMapping follows SendMapping, so disabling SendMapping also drops the
            // constructor's UseMapping=true.
            _capabilities.UseMapping = _capabilities.SendMapping;
        }
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#init
     */
    @Override
    public void init(HashMap a_Parameters, DataInputStream a_OutputStream) throws SyncException {
        // The parameters must be stored under the "UI" key; the input stream argument is not read.
        _parameters = (TFolderParameters)a_Parameters.get("UI");
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#useNatifSyncAdapter
     */
    @Override
    public boolean useNatifSyncAdapter() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getCapabilities
     */
    @Override
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#open
     */
    @Override
    public boolean open(int a_SyncMode) throws SyncException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#close
     */
    @Override
    public void close(DataOutputStream a_DataOntput) throws SyncException {
        // Unused method
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#terminate
     */
    @Override
    public void terminate() {
        // Unused method
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getDataStore
     */
    @Override
    public TDataStore getDataStore() {
        // Builds a fresh descriptor on each call, announcing the folder content type for both
        // directions and the CGI filter type.
        final TDataStore datastore = new TDataStore();

        datastore.SourceRef = _clientDbName;

        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = "application/vnd.omads-folder+wbxml";
        datastore.EncodingPref.Version = "1.2";
        // Decoding shares the same TEncodingInf object as encoding, so a later change to one also
        // changes the other.
        datastore.DecodingPref = datastore.EncodingPref;

        datastore.FilterRx = new TEncodingInf();
        datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
        datastore.FilterRx.Version = "1.0";
        datastore.FilterCapabilities = new TFilterCapabilities();
        datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
        datastore.FilterCapabilities.Version = "1.0";

        // Only these two sync mode codes are announced.
        datastore.SyncModes = new int[] { 200, 205 };
        datastore.SyncCapabilities = new TSyncCapabilities[] { getSyncFolderCapabilities() };
        datastore.SupportHierarchicalSync = false;
        datastore.MaxGuidSize = 0;
        datastore.Memory = null;

        return datastore;
    }

    /**
     * Gets the synchronisation capabilities related to the folder object.
     *
     * @return the synchronisation parameters, as defined for the connector, related to the folder object.
     */
    private TSyncCapabilities getSyncFolderCapabilities() {
        final TSyncCapabilities syncCapabilities = new TSyncCapabilities();

        syncCapabilities.ContentType = "application/vnd.omads-folder+wbxml";
        syncCapabilities.Version = "1.2";
        // The array size must match the nine properties assigned below; an unassigned slot would
        // stay null.
        syncCapabilities.Properties = new TProperty[9];

        syncCapabilities.Properties[0] = new TProperty();
        syncCapabilities.Properties[0].Name = "name"; //$NON-NLS-1$
        syncCapabilities.Properties[1] = new TProperty();
        syncCapabilities.Properties[1].Name = "uid"; //$NON-NLS-1$
        syncCapabilities.Properties[2] = new TProperty();
        syncCapabilities.Properties[2].Name = "item-count"; //$NON-NLS-1$
        syncCapabilities.Properties[3] = new TProperty();
        syncCapabilities.Properties[3].Name = "description"; //$NON-NLS-1$
        syncCapabilities.Properties[4] = new TProperty();
        syncCapabilities.Properties[4].Name = "modified"; //$NON-NLS-1$
        syncCapabilities.Properties[5] = new TProperty();
        syncCapabilities.Properties[5].Name = "created"; //$NON-NLS-1$
        syncCapabilities.Properties[6] = new TProperty();
        syncCapabilities.Properties[6].Name = "url-thumbnail"; //$NON-NLS-1$
        syncCapabilities.Properties[7] = new TProperty();
        syncCapabilities.Properties[7].Name = "role"; //$NON-NLS-1$
        syncCapabilities.Properties[8] = new TProperty();
        syncCapabilities.Properties[8].Name = "access-type"; //$NON-NLS-1$

        return syncCapabilities;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#setDataStore
     */
    @Override
    public void setDataStore(TDataStore a_DataStore) {
        // Unused method
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#createListIds
     */
    @Override
    public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync)
            throws SyncException {
        // The selection depends only on FolderType and FolderGuid, and the same selection is used
        // for listing and for deleting.
        final String selection;
        String[] selectionArgs = null;
        switch (_parameters.FolderType) {
            case TFolderParameters.TYPE_MUSIC:
                selection = "_type=4"; //$NON-NLS-1$
                break;
            case TFolderParameters.TYPE_PHOTO_VIDEO:
                // Listing matches _type 1, 2 and 5, while setFolder writes _type 1 for this folder
                // type.
                selection = "_type=1 OR _type=2 OR _type=5"; //$NON-NLS-1$
                break;
            case TFolderParameters.TYPE_OTHER:
                // With a FolderGuid only the children of that folder are matched; without one only
                // rows whose _parent_guid is NULL are matched.
                if (_parameters.FolderGuid != null) {
                    selection = "(_type=100 OR _type=101) AND _parent_guid=?"; //$NON-NLS-1$
                    selectionArgs = new String[] { _parameters.FolderGuid };
                } else {
                    selection = "(_type=100 OR _type=101) AND _parent_guid IS NULL"; //$NON-NLS-1$
                }
                break;
            default:
                // TYPE_NONE, TYPE_UNKNOWN or any other value stops the sync with error code 6.
                throw new SyncException(6,
                        "Unexpected FolderType value: " + _parameters.FolderType); //$NON-NLS-1$
        }

        // A normal sync lists the matching rows; a slow sync or refresh deletes them all instead
        // and builds no id list.
        if (!a_SlowSync && !a_Refresh) {
            final ContentResolver resolver = ((Context)_parameters.Context).getContentResolver();
            final Cursor cursor = resolver.query(MediaTables.Albums.CONTENT_URI,
                    LIST_ID_PROJECTION, selection, selectionArgs, null);
            if (cursor != null) {
                // The cursor count is only the starting capacity of the list.
                _ids = new ArrayList<TSyncId>(cursor.getCount());
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(ID_COLUMN_INDEX);
                    final long date = cursor.getLong(MODIFICATION_DATE_COLUMN_INDEX);
                    // Each id is the row's _id as text, paired with its modification date.
                    _ids.add(new TSyncId(Long.toString(id), date, 0L));
                }
                cursor.close();
                // The iterator is only created for a non-empty list.
                if (_ids.size() > 0) {
                    _idsEnum = _ids.iterator();
                }
            }
        } else {
            final ContentResolver resolver = ((Context)_parameters.Context).getContentResolver();
            // The matching rows are removed here, so they come back from the server through
            // addEntry.
            resolver.delete(MediaTables.Albums.CONTENT_URI, selection, selectionArgs);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextFolderId
     */
    @Override
    public boolean hasNextFolderId() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextFolderId
     */
    @Override
    public TSyncId nextFolderId() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextId
     */
    @Override
    public boolean hasNextId() {
        // Reports false before any list was built and when the list was empty.
        return (_idsEnum == null) ? false : _idsEnum.hasNext();
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextSyncId
     */
    @Override
    public TSyncId nextSyncId(boolean a_ExitOnError) {
        // Returns null once the ids are used up; a_ExitOnError is not read.
        return (!hasNextId()) ? null : _idsEnum.next();
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextId
     */
    @Override
    public String nextId() {
        return null;
    }

    public void closeListeIds() {
        // Unused method
    }

    public void disableCache() {
        // Unused method
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#replaceEntry
     */
    @Override
    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
        // Always returns 0; the row is updated in place under a_Entry.ClientId.
        setFolder(a_Entry, true /*a_Update*/);
        return 0;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#addEntry
     */
    @Override
    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
        // setFolder fills a_Entry.ClientId with the inserted or reused row id, which the returned
        // TSyncId carries.
        setFolder(a_Entry, false /*a_Update*/);

        return new TSyncId(a_Entry.ClientId, null, 0L, false, true);
    }

    /**
     * Sets a folder with the information provided in wbxml buffer.
     * @param a_Entry contains the item data and receives its client id
     * @param a_Update if true, then performs update instead of add
     * @throws SyncException sync exception
     */
    protected void setFolder(TSyncItem a_Entry, boolean a_Update) throws SyncException {
        // Stays null on the add path; on the update path it points to the row being replaced.
        Uri uri = null;
        // Remains 0 when nothing is updated or the row is not found, so any positive incoming date
        // marks the row as updated.
        long previousDate = 0;

        final ContentResolver resolver = ((Context)_parameters.Context).getContentResolver();

        // Any other encoding type, or a null one, is rejected with error code 9 before anything is
        // decoded.
        if (a_Entry.EncodingType != null && a_Entry.EncodingType.equals("application/vnd.omads-folder+wbxml")) {

            final BFolderObjectEncoder encoder = new BFolderObjectEncoder();
            encoder.decode(a_Entry.Data);
            final String name = encoder.getName();
            final String uid = encoder.getUid();

            // Both name and uid are required; a missing one is logged in debug mode and rejected
            // with code 9.
            if (name != null && uid != null) {
                try {
                    if (BSyncDBLogger.isInDebugMode()) {
                        BSyncDBLogger.debug("Setting folder - name = " + name //$NON-NLS-1$
                                + " - uid = " + uid); //$NON-NLS-1$
                    }
                    // ClientId must be a numeric row id; otherwise Long.valueOf throws, and the
                    // generic catch below turns that into code 9.
                    if (a_Update) {
                        uri = ContentUris.withAppendedId(MediaTables.Albums.CONTENT_URI,
                                Long.valueOf(a_Entry.ClientId));
                        final Cursor cursor = ((Context)_parameters.Context).getContentResolver()
                            .query(uri, new String[] { "_modification_date" }, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                previousDate = cursor.getLong(0);
                            }
                            cursor.close();
                        }
                    }

                    // The _updated flag and the _type code are computed first, then every decoded
                    // field is copied into the row values.
                    final ContentValues values = new ContentValues(12);
                    final String mimeType = encoder.getMimeType();
                    // Type codes written: music gives 4, photo/video gives 1, and other folders
                    // give 100 for an "x-directory/" mime type, else 101.
                    if (_parameters.FolderType == TFolderParameters.TYPE_MUSIC) {
                        values.put("_type", 4);
                    } else if (_parameters.FolderType == TFolderParameters.TYPE_PHOTO_VIDEO) {
                        values.put("_type", 1);
                    } else {
                        // If mimetype starts with x-directory, then it is a folder
                        if (mimeType != null && mimeType.startsWith("x-directory/")) {
                            values.put("_type", 100);
                        } else {
                            values.put("_type", 101);
                        }
                    }
                    // A strictly newer date sets _updated: with a stored date of 1000, an incoming
                    // 1500 gives 1, while an incoming 1000 gives 0.
                    if (encoder.getModificationDate() > previousDate) {
                        values.put("_updated", 1);
                    } else {
                        values.put("_updated", 0);
                    }
                    values.put("_name", name);
                    values.put("_guid", uid);
                    values.put("_files_count", encoder.getCount());
                    values.put("_url_thumbnail", encoder.getUrlThumbnail());
                    values.put("_uid_thumbnail", encoder.getUidThumbnail());
                    values.put("_creation_date", encoder.getCreationDate());
                    values.put("_modification_date", encoder.getModificationDate());
                    values.put("_role", encoder.getRole());
                    values.put("_access_type", encoder.getAccessType());
                    values.put("_description", encoder.getDescription());
                    values.put("_owner_uid", encoder.getOwnerUid());
                    values.put("_url_public", encoder.getUrlPublic());
                    values.put("_comment_count", encoder.getCommentCount());
                    values.put("_uploader_user_id", encoder.getUploaderUserId());
                    values.put("_mime_type", mimeType);
                    // Set folder which owns the folder: set to _parameters.FolderGuid value
                    values.put("_parent_guid", _parameters.FolderGuid);
                    // _parent_guid was already put above, so a root row keeps the previous
                    // FolderGuid as parent, while later items, listings and getParameters use the
                    // root uid.
                    if ("x-directory/root".equals(mimeType)) {
                        // Only one root folder per type is kept: reuse the existing one if any,
                        // otherwise insert it
                        _parameters.FolderGuid = uid;
                        // TYPE_OTHER roots are matched on _type 100; for every other folder type
                        // only a root row of the _type written above is reused.
                        String query = "_mime_type='x-directory/root' AND _type"; //$NON-NLS-1$
                        if (_parameters.FolderType == TFolderParameters.TYPE_OTHER) {
                            query += "=100"; //$NON-NLS-1$
                        } else {
                            // For example, a photo/video root gives the selection
                            // "_mime_type='x-directory/root' AND _type=1".
                            query += "=" + values.getAsInteger("_type"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        final Cursor cursor = resolver.query(MediaTables.Albums.CONTENT_URI,
                                new String[] {"_id"}, query, null, null);
                        if (cursor != null) {
                            // When a root row already exists, its id is reused and the decoded
                            // values are not written to it, even on a replace.
                            if (cursor.moveToFirst()) {
                                a_Entry.ClientId = Long.toString(cursor.getLong(0));
                            } else {
                                // The inserted row's URI ends with its new id; a null URI from
                                // insert throws and becomes code 9.
                                a_Entry.ClientId = resolver.insert(MediaTables.Albums.CONTENT_URI, values).getLastPathSegment();
                            }
                            cursor.close();

                        }
                    } else {
                        // A non-root update keeps the existing ClientId; an insert replaces it
                        // with the new row id.
                        if (a_Update) {
                            resolver.update(uri, values, null, null);
                        } else {
                            a_Entry.ClientId = resolver.insert(MediaTables.Albums.CONTENT_URI, values).getLastPathSegment();
                        }
                    }
                    // Display and Folder are set only after the row was written.
                    a_Entry.Display = name;
                    a_Entry.Folder = false;
                } catch (final SecurityException e) {
                    if (BSyncDBLogger.isInDebugMode()) {
                        BSyncDBLogger.error(e);
                    }
                    throw new SyncException(1);
                } catch (final Exception e) {
                    if (BSyncDBLogger.isInDebugMode()) {
                        BSyncDBLogger.error(e);
                    }
                    throw new SyncException(9);
                }
            } else {
                // Both name and uid are logged so that the missing one can be seen.
                if (BSyncDBLogger.isInDebugMode()) {
                    BSyncDBLogger.error("Invalid item - name = " //$NON-NLS-1$
                            + name + " - uid = " + uid);  //$NON-NLS-1$
                }
                throw new SyncException(9);
            }
        } else {
            throw new SyncException(9);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry
     */
    @Override
    public void deleteEntry(TSyncId a_Id) throws SyncException {
        // Deletion uses only the id string of the TSyncId.
        deleteEntry(a_Id.getId());
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry
     */
    @Override
    public void deleteEntry(String a_Id) throws SyncException {
        try {
            final ContentResolver resolver = ((Context)_parameters.Context).getContentResolver();
            // The id is appended as given, unlike getEntry, which first parses it as a long.
            final Uri uri = Uri.withAppendedPath(MediaTables.Albums.CONTENT_URI, a_Id);
            resolver.delete(uri, null, null);
        } catch (final Exception e) {
            if (BSyncDBLogger.isInDebugMode()) {
                BSyncDBLogger.error(e);
            }
            // Any provider failure becomes code 9 after debug logging.
            throw new SyncException(9);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#moveEntry
     */
    @Override
    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
        // Unused method
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry
     */
    @Override
    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("getEntry - Id = " + a_Id.getId());
        }
        final ContentResolver resolver = ((Context)_parameters.Context).getContentResolver();
        // A non-numeric id throws NumberFormatException here, which is not converted into a
        // SyncException.
        final Uri uri = ContentUris.withAppendedId(MediaTables.Albums.CONTENT_URI,
                Long.valueOf(a_Id.getId()).longValue());
        final Cursor cursor = resolver.query(uri, GET_ENTRY_PROJECTION, null, null, null);

        // A null cursor gives error code 12, and no item is built.
        if (cursor == null) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("getEntry - cursor is null");
            }
            throw new SyncException(12);
        }

        final BFolderObjectEncoder encoder = new BFolderObjectEncoder();
        // With no matching row the item is still encoded from the encoder's unset fields; with
        // several rows the last row's values win.
        while (cursor.moveToNext()) {
            encoder.setName(cursor.getString(NAME_COLUMN_INDEX));
            encoder.setUid(cursor.getString(GUID_COLUMN_INDEX));
            encoder.setCount(cursor.getInt(FILES_COUNT_COLUMN_INDEX));
            encoder.setUrlThumbnail(cursor.getString(URL_THUMBNAIL_COLUMN_INDEX));
            encoder.setUidThumbnail(cursor.getString(UID_THUMBNAIL_COLUMN_INDEX));
            encoder.setCreationDate(cursor.getLong(CREATION_DATE_COLUMN_INDEX));
            encoder.setModificationDate(cursor.getLong(MODIFICATION_DATE_COLUMN_INDEX));
            encoder.setRole(cursor.getInt(ROLE_COLUMN_INDEX));
            encoder.setAccessType(cursor.getInt(ACCESS_TYPE_COLUMN_INDEX));
            encoder.setDescription(cursor.getString(DESCRIPTION_COLUMN_INDEX));
            encoder.setOwnerUid(cursor.getString(OWNER_UID_COLUMN_INDEX));
        }
        cursor.close();

        final TSyncItem syncItem = new TSyncItem();
        syncItem.EncodingType = "application/vnd.omads-folder+wbxml";
        // The client id is echoed back unchanged from the request.
        syncItem.ClientId = a_Id.getId();
        syncItem.Display = encoder.getName();
        syncItem.Data = encoder.encode();

        return syncItem;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasMoreData
     */
    @Override
    public boolean hasMoreData() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getLocalName
     */
    @Override
    public String getLocalName() {
        return _clientDbName;
    }

    public void itemStatus(TSyncId a_Id, int a_nError) {
        // Unused method
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterRecord
     */
    @Override
    public String getFilterRecord() {
        // Returns an empty string when no size limit and no extensions are set.
        final StringBuffer temp = new StringBuffer();

        // Example: SizeMax 500 and Extensions {"jpg","png"} give "size&LT;500&AND;EXT&EQ;jpg,png";
        // with neither set the record is empty.
        if (_parameters.SizeMax > 0) {
            temp.append("size").append("&LT;"); //$NON-NLS-1$
            temp.append(Long.toString(_parameters.SizeMax));
        }

        if (_parameters.Extensions != null && _parameters.Extensions.length > 0) {
            // "&AND;" is written only when the size clause already exists, so a record never
            // starts with it.
            if (temp.length() > 0) {
                temp.append("&AND;"); //$NON-NLS-1$
            }
            temp.append("EXT").append("&EQ;"); //$NON-NLS-1$
            // Extensions are joined with commas and no trailing separator.
            for (int i = 0; i < _parameters.Extensions.length; i++) {
                if (i > 0) {
                    temp.append(',');
                }
                temp.append(_parameters.Extensions[i]);
            }
        }

        return temp.toString();
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterFields
     */
    @Override
    public TProperty[] getFilterFields() {
        // Stays null unless both Width and Height are positive.
        TProperty[] filterFields = null;

        if (_parameters.Width > 0 && _parameters.Height > 0) {
            // For example, Width 160 and Height 120 give one "thumbnail" property with width
            // ["160"] and height ["120"].
            filterFields = new TProperty[] { new TProperty() };
            filterFields[0].Name = "thumbnail";
            filterFields[0].PropParams = new TPropParam[2];
            filterFields[0].PropParams[0] = new TPropParam();
            filterFields[0].PropParams[0].Name = "width";
            filterFields[0].PropParams[0].Type = "int";
            filterFields[0].PropParams[0].ValEnums = new String[] { Integer.toString(_parameters.Width) };
            filterFields[0].PropParams[1] = new TPropParam();
            filterFields[0].PropParams[1].Name = "height";
            filterFields[0].PropParams[1].Type = "int";
            filterFields[0].PropParams[1].ValEnums = new String[] { Integer.toString(_parameters.Height) };
        }

        return filterFields;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#sendDevInf
     */
    @Override
    public boolean sendDevInf() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry
     */
    @Override
    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
        // The multi-id variant always returns null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getParameters
     */
    @Override
    public String getParameters() {
        // For example, FolderGuid "abc", a null OwnerUid and SendMapping false give
        // "?folder=abc&server-mapping=false&mapping=false".
        final StringBuilder parameters = new StringBuilder();

        addParameter(parameters, "folder", _parameters.FolderGuid);
        addParameter(parameters, "owner", _parameters.OwnerUid);

        // The mapping opt-outs are only sent when initConnector turned SendMapping off.
        if (!_capabilities.SendMapping) {
            addParameter(parameters, "server-mapping", "false");
            addParameter(parameters, "mapping", "false");
        }

        return parameters.toString();
    }

    /**
     * Adds a request parameter.
     *
     * @param a_Builder the request
     * @param a_Parameter the parameter to add
     * @param a_Value the value to add
     */
    private void addParameter(final StringBuilder a_Builder, final String a_Parameter,
            final String a_Value) {

        // Null values are skipped entirely; the first written parameter gets "?" and each later
        // one gets "&".
        if (a_Value != null) {
            if (a_Builder.length() == 0) {
                a_Builder.append("?");
            } else {
                a_Builder.append("&");
            }

            a_Builder.append(a_Parameter);
            a_Builder.append("=");
            // Names and values are appended as given.
            a_Builder.append(a_Value);
        }
    }

    public boolean isEmpty() {
        // Returns true whatever the table holds.
        return true;
    }

    @Override
    public int getCount() {
        // Returns 0 whatever the table holds.
        return 0;
    }

    @Override
    public void itemStatus(TSyncId a_SyncId, String a_ServerId, int a_nError) {
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("itemStatus");
        }
        try {
            // Only the combination of state 1, a non-null server id and status 201 writes the
            // server id into the _guid of the row numbered a_SyncId._id.
            if (a_SyncId._state == 1 && a_ServerId != null &&
                a_nError == 201) {
                final ContentValues values = new ContentValues(1);
                values.put("_guid", a_ServerId);
                final ContentResolver resolver = ((Context) _parameters.Context).getContentResolver();
                final Uri uri = ContentUris.withAppendedId(
                        MediaTables.Albums.CONTENT_URI, Long.valueOf(a_SyncId._id).longValue());
                resolver.update(uri, values, null, null);
            }
        } catch (final Exception e) {
            if (BSyncDBLogger.isInDebugMode()) {
                BSyncDBLogger.error(e);
            }
        }
    }

    @Override
    public boolean isBatchMode() {
        // Batch mode is never reported, and the start and end calls do nothing.
        return false;
    }

    @Override
    public void startBatchMode() {
        // Unused method
    }

    @Override
    public void endBatchMode() {
        // Unused method
    }
}

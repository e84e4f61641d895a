/*
 * Receives file items from the sync engine and stores each one as a Thumbnail record through a
 * content provider, while telling the engine which content type, filter and properties it accepts.
 * init reads the TGetParameters found under "UI" and builds the capabilities, and initConnector
 * picks the local database name and the extension table. One item can reach addEntry in several
 * truncated chunks: the first chunk creates the decoder and thumbnail state held in fields, later
 * chunks feed more data to it, and the first non-truncated chunk saves the thumbnail and clears
 * that state. The listing, reading and replacing methods return false, null or zero, so the
 * connector reports no local items.
 */
package com.dalvato.sync.client.media.connector.getFile;

import android.content.Context;
import android.text.TextUtils;

import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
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
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BGetConnector implements IDataConnector
{
	/** the type of the uid*/
	public static final int ITEM = 101;
	
	/** The volxbox parameters */
	private TGetParameters _parameters;
	
	/**	the current dhm id */
	private int _dbId;
	
	/** The client database name*/
	private String _clientDbName;
	
	/* The Connector Capabilities (config). */
	private TConnectorCapabilities _capabilities;

	/**
	 * Non-null only while an item is being received; addEntry uses it to tell a first chunk from a
	 * continuation chunk.
	 */
	private BFileObjectEncoder _fileEncoder;
	/**
	 * Built from the first chunk of an item and saved, then cleared, when the last chunk arrives.
	 */
	private Thumbnail _thumbnail;
	/**
	 * Id of the item in progress; addEntry returns it only once the item is complete.
	 */
	private TSyncId _currentId;
	/**
	 * Collects decoded body bytes when the item declares a positive file size, otherwise stays
	 * null.
	 */
	private ByteArrayOutputStream _currentThumbnail;
	/**
	 * Position given to the next received item, counting up from the filter's Start value.
	 */
	private int mCurrentPos;
	/**
	 * Extension table from the XML parameters, used to find a type for items that declare type 0.
	 */
	private String[] _ExtensionsParam = null;


    /**
     * Passed to Thumbnail.save, where true stores the body in the _screen column instead of
     * _thumbnail.
     */
    private boolean mGetMode;


    @Override
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException	
	{
		// The map must hold a TGetParameters under "UI"; a missing entry leaves this null and the
		// read of Start below throws.
		_parameters = (TGetParameters)a_Parameters.get("UI");

		_capabilities = new TConnectorCapabilities();
		_capabilities.UseHashCode = true;
		_capabilities.UseMapping = false;
		_capabilities.UseSoftDelete = false;
		_capabilities.IsHierarchical = false;
		_capabilities.SupportTruncatedItem = true;
		_capabilities.OneItemPerPackage = false;
		_capabilities.FolderContentType = null;
		_capabilities.ContentType = "application/vnd.omads-file+wbxml";
		_capabilities.SendMapping = false;
		// Numbering starts at the same Start value that getFilterRecord sends, so stored positions
		// match the requested page.
		mCurrentPos = _parameters.Start;
		
	}
	
	
    public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam,Object a_AdditionalParam) throws IOException
    {
    	_dbId = a_DbId;
    	// A non-empty "DbName" from the XML parameters takes precedence over the factory default
    	// for this database id.
    	String strDbName=(String)a_StrXMLParam.get("DbName");
    	if(!TextUtils.isEmpty(strDbName))
    	{
    		_clientDbName=strDbName;
    	}
    	else
    	{
    		_clientDbName=BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
    	}	
        _ExtensionsParam= TFileParams.getExtensionsParams(a_StrXMLParam);
    }
	
	public boolean useNatifSyncAdapter()
	{
		return false;
	}
	
	@Override
	public void terminate()
	{
	}

	public final TConnectorCapabilities getCapabilities() 
	{
		return _capabilities;
	}

	public boolean open(int a_SyncMode) throws SyncException 
	{
        // Only mode 2001 changes state; every mode is accepted.
        if(a_SyncMode==2001)
        {
            mGetMode=true;
        }
		return true; // OK
	}

	public void close(DataOutputStream a_DataOutput) throws SyncException 
	{
	}

	public TDataStore getDataStore()
	{
		TDataStore datastore = new TDataStore();

		datastore.SourceRef = _clientDbName; // The source refernce is the SyncML database URI.

		// -- Encoding prefered.
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = "application/vnd.omads-file+wbxml";
		datastore.EncodingPref.Version = "1.2";

		// -- Decode prefered.
		datastore.DecodingPref = datastore.EncodingPref;

		// The prefered filter format.
		datastore.FilterRx = new TEncodingInf();
		datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
		datastore.FilterRx.Version = "1.0";

		datastore.FilterCapabilities = new TFilterCapabilities();
		datastore.FilterCapabilities.Type = "syncml:filtertype-cgi"; // Filter Type.
		datastore.FilterCapabilities.Version = "1.0";
		// These keywords are the ones getFilterRecord writes into the filter string.
		datastore.FilterCapabilities.KeyWords = new String[] {"NUMBER", "START"};

		// Only sync mode 205 is advertised.
		datastore.SyncModes = new int[] {205};

		// By default all fields are accepted by the connector and the device.
		datastore.SyncCapabilities = new TSyncCapabilities[1];

		datastore.SyncCapabilities[0] = getSyncFileCapabilities();

		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = 0;
		datastore.Memory = null;
		return datastore;
	}

	private TSyncCapabilities getSyncFileCapabilities()
	{
		TSyncCapabilities syncCapabilities = new TSyncCapabilities();
        syncCapabilities.ContentType = "application/vnd.omads-file+wbxml";
		syncCapabilities.Version = "1.2";

		syncCapabilities.FieldLevel = true;

		// Five properties are advertised, with field-level support declared above.
		syncCapabilities.Properties = new TProperty[5];
		syncCapabilities.Properties[0] = new TProperty();
		syncCapabilities.Properties[0].Name = "name";
		syncCapabilities.Properties[1] = new TProperty();
		syncCapabilities.Properties[1].Name = "size";
		syncCapabilities.Properties[2] = new TProperty();
		syncCapabilities.Properties[2].Name = "body";
		syncCapabilities.Properties[3] = new TProperty();
		syncCapabilities.Properties[3].Name = "thumbnailSize";
		syncCapabilities.Properties[4] = new TProperty();
		syncCapabilities.Properties[4].Name = "uid";
	
		
		return syncCapabilities;
	}

	
	public void setDataStore(TDataStore a_DataStore)
	{
	}

	public void createListIds(boolean refresh, boolean isServer,long lastSync) throws SyncException
	{
	}
	
	
	public boolean hasNextId()
	{
		return false;
	}


	public boolean hasNextFolderId()
	{
		return false;
	}
    public boolean useHashCode()
    {
        return false;
    }
    public boolean useMapping()
    {
        return false;
    }



	public String nextId()
	{
		return null;
	}
	@Override
	public TSyncId nextFolderId()
	{
		return null;
	}
    public TSyncId nextSyncId(boolean useMapping)
    {
        return null;
    }


    public void deleteEntry(String id) throws SyncException
	{
	}
 	

	public void closeListeIds() 
	{	
	}

	public void disableCache()
	{		
	}
	
    public long replaceEntry (final TSyncId a_TargetId, final TSyncItem a_Entry) throws SyncException
    {
        return 0;
    }


	@Override
	public TSyncId addEntry(TSyncId a_ParentId,TSyncItem a_Entry) throws SyncException
	{
		TSyncId resultId= null;	
		// First chunk of a new item.
		if (_fileEncoder == null)
		{
			// Stays false if anything throws during setup, so the finally block clears all
			// per-item fields and the next call starts a fresh item.
			boolean itemStarted = false;
			try
			{
			// Any other or missing encoding type is rejected with error 9.
			if(a_Entry.EncodingType==null||!a_Entry.EncodingType.equals("application/vnd.omads-file+wbxml"))
			{
				throw new SyncException(9);
			}
			_fileEncoder = new BFileObjectEncoder();	
			// Decodes the first chunk; the getters below read the metadata it yields.
			_fileEncoder.decode(a_Entry.Data, false);		
			
			
			
			final String fileName = _fileEncoder.getFileName();
			long fileSize = _fileEncoder.getFileSize();
			String fileUid = _fileEncoder.getUid();
			Date created = BUtils.UTCToDate(_fileEncoder.getModified());
			long thumbnailSize = _fileEncoder.getBodySize();
            String urlThumbnail= _fileEncoder.getUrlThumbnail();
            String urlPreview= _fileEncoder.getUrlPreview();
            String urlPrivate = _fileEncoder.getUrlPrivate();
            String urlPublic = _fileEncoder.getUrlPublic();
            int fileType= _fileEncoder.getType();
            int commentCount = _fileEncoder.getCommentCount();
            String uploaderUserId = _fileEncoder.getUploaderUserId();
            String uploaderUserName = _fileEncoder.getUploaderUserName();

			
			// only the name and the uid are mandatory
			if ((fileName != null) && (fileUid != null))
			{
				try
				{
					_thumbnail = new Thumbnail();
					_thumbnail.setName(fileName);
					_thumbnail.setSize(thumbnailSize);
					_thumbnail.setUid(fileUid);
                    _thumbnail.setUrlThumbnail(urlThumbnail);
                    _thumbnail.setUrlPreview(urlPreview);
                    _thumbnail.setUrlPrivate(urlPrivate);
                    _thumbnail.setUrlPublic(urlPublic);
					_thumbnail.setCreated(created.getTime());
                    _thumbnail.setCommentCount(commentCount);
                    _thumbnail.setUploaderUserId(uploaderUserId);
                    _thumbnail.setUploaderUserName(uploaderUserName);
					// Post-increment: with Start 20, three items get positions 20, 21 and 22.
					_thumbnail.setPos(mCurrentPos++);

                    // Type 0 means none was declared, so it is derived from the file name and
                    // extension table.
                    if(fileType==0)
                    {
                        //get type by fileName
                        fileType=TFileParams.getFileType(_ExtensionsParam,fileName);
                    }
                    // Maps the file type: 4 gives 1, 2 gives 2, any other value gives 4;
                    // Thumbnail.save stores a body only for types 1 and 2.
                    if(fileType==4)
                    {
					    _thumbnail.setType(1);
                    }
                    else if(fileType==2)
					{
						_thumbnail.setType(2);
					}
					else
					{
						_thumbnail.setType(4);
					}
					
					// The buffer is sized to the declared file size and set as the encoder's
					// output; a size of 0 or less means no buffer and no body.
					if (fileSize > 0)
					{
					    _currentThumbnail = new ByteArrayOutputStream((int) fileSize);
				        _fileEncoder.setOutput(_currentThumbnail);
				        _fileEncoder.decode();
					}
					
					a_Entry.Display = fileName;
					a_Entry.Folder = false;
					_currentId = new TSyncId(fileUid, null, 0, false, true,null);
				}
				catch (IllegalArgumentException e)
				{
					// Argument errors map to sync error 9 and security errors to error 1; both are
					// logged only in debug mode.
					if(BSyncDBLogger.isInDebugMode())
					{
					 BSyncDBLogger.error(e);
				    }
					throw new SyncException(9);
				}
				catch (SecurityException e)
				{
					if(BSyncDBLogger.isInDebugMode())
					{
					 BSyncDBLogger.error(e);
				    }
					throw new SyncException(1);
				}
			}
			else
			{
				// Name and uid are required; missing either gives error 9.
				throw new SyncException(9);
			}
			itemStarted = true;
			}
			finally
			{
				if (!itemStarted)
				{
					_fileEncoder = null;
					_thumbnail = null;
					_currentThumbnail = null;
					_currentId = null;
				}
			}
		}
		else
		{
			// Continuation chunk: reuses the name from the first chunk and feeds the new data to
			// the same decoder.
			a_Entry.Display = _fileEncoder.getFileName();
			_fileEncoder.decode(a_Entry.Data, false);
		}

		// A non-truncated chunk completes the item: the body is attached, the record saved and all
		// per-item state cleared; truncated chunks return null.
		if (! a_Entry.Truncated)
		{
			if(_currentThumbnail!=null)
			{
			  _thumbnail.setBody(_currentThumbnail.toByteArray());
			  _currentThumbnail = null;
			}
			// ItemLuid chooses update or insert in the Thumbnails table, and FolderGuid narrows
			// the Browsing row match.
			_thumbnail.save((Context)_parameters.Context,_parameters.ItemLuid, _parameters.FolderGuid, mGetMode);
			_thumbnail = null;
			resultId= _currentId;
			// The encoder is closed and dropped so the next addEntry call is treated as a new
			// item.
			_fileEncoder.closeOutput();
			_fileEncoder = null;
			_currentId = null;
		
		}

		return resultId;
	}

    public void moveEntry(final TSyncId a_TargetId, final TSyncId a_NewFolderId) throws SyncException {

    }

    public void itemStatus(TSyncId a_SyncId, int status)
	{
	}
	
	public void itemStatus(TSyncId a_Item,String a_ServerStatusID, int a_nError)
	{
		
	}
	
	public void endBatchMode()
	{
	}

    @Override
    public boolean hasMoreData()
    {
        return false;
    }
    
    public void deleteEntry(TSyncId a_Id) throws SyncException
	{
		if(BSyncDBLogger.isInDebugMode())
		BSyncDBLogger.debug("File deleted");
	}

	
	public TSyncItem getEntry(TSyncId syncId, int maxSize, boolean doc) throws SyncException
	{
		return null;
	}


	@Override
	public boolean isBatchMode()
	{
	
		return false;
	}
    
    @Override
    public boolean sendDevInf()
    {
    
    	return false;
    }
    
    @Override
    public TSyncItem getEntry(String[] ids, int sizeMax) throws SyncException
    {
    	return null;
    }

	
	public int getCount()
	{
		return 0;
	}

	
	public boolean isEmpty() 
	{
		return true;
	}

	public void startBatchMode()
	{	
	}

    @Override
    public TProperty[] getFilterFields()
    {
        TProperty[] properties;
        
        // With NoBody the filter asks for a body of size 0; otherwise it asks for a thumbnail,
        // e.g. Width 160 and Height 120 give width "160" and height "120". Both forms also request
        // uid.
        if (_parameters.NoBody)
        {
            properties = new TProperty[2];
            properties[0] = new TProperty();
            properties[0].Name = "body";
            properties[0].PropParams = new TPropParam[1];
            properties[0].PropParams[0] = new TPropParam();
            properties[0].PropParams[0].Name = "size";
            properties[0].PropParams[0].Type = "int";
            properties[0].PropParams[0].ValEnums = new String[] { Integer.toString(0) };
            properties[1] = new TProperty();
            properties[1].Name = "uid";
        }
        else
        {
            properties = new TProperty[2];
            properties[0] = new TProperty();
            properties[0].Name = "thumbnail";
            properties[0].PropParams = new TPropParam[2];
            properties[0].PropParams[0] = new TPropParam();
            properties[0].PropParams[0].Name = "width";
            properties[0].PropParams[0].Type = "int";
            properties[0].PropParams[0].ValEnums = new String[] { Integer.toString(_parameters.Width) };
            properties[0].PropParams[1] = new TPropParam();
            properties[0].PropParams[1].Name = "height";
            properties[0].PropParams[1].Type = "int";
            properties[0].PropParams[1].ValEnums = new String[] { Integer.toString(_parameters.Height) };
            properties[1] = new TProperty();
            properties[1].Name = "uid";
        }
        
        return properties;
    }

    /**
     * Example: Number 10, Start 20, Extensions {"jpg","png"}, SizeMax 5000 give
     * "NUMBER&EQ;10&AND;START&EQ;20&AND;EXT&EQ;jpg,png&AND;size&LT;5000". The EXT clause is
     * omitted for null or empty Extensions, and the size clause when SizeMax <= 0.
     */
    @Override
    public String getFilterRecord()
    {
        final StringBuffer temp = new StringBuffer(100);
        temp.append("NUMBER");
        temp.append("&EQ;");
        temp.append(Integer.toString(_parameters.Number));
        temp.append("&AND;");
        temp.append("START");
        temp.append("&EQ;");
        temp.append(_parameters.Start);
        
        if((_parameters.Extensions != null) && (_parameters.Extensions.length > 0))
        {
            temp.append("&AND;");
            temp.append("EXT");
            temp.append("&EQ;");
            for (int i = 0; i < _parameters.Extensions.length; i++)
            {
                if (i > 0)
                {
                    temp.append(',');
                }
                temp.append(_parameters.Extensions[i]);
            }
        }
        if (_parameters.SizeMax > 0)
        {
            temp.append("&AND;");
            temp.append("size");
            temp.append("&LT;");
            temp.append(Long.toString(_parameters.SizeMax));
        }

		return temp.toString();
	}

    @Override
    public String getLocalName()
    {
        return _clientDbName;
    }

    @Override
    public String getParameters()
    {
        // With DbParameters null and FolderGuid "abc" the result is "?folder=abc"; with
        // DbParameters "?x=1" it is "?x=1&folder=abc"; with no FolderGuid, DbParameters is
        // returned unchanged, possibly null.
        String parameters = _parameters.DbParameters;
        if (_parameters.FolderGuid != null)
        {
            if (parameters == null)
            {
                parameters = "?" + "folder" + "=" + _parameters.FolderGuid;
            }
            else
            {
                parameters += "&" + "folder" + "=" + _parameters.FolderGuid;
            }
        }
        
        return parameters;
    }
}

package com.dalvato.sync.client.connector.pim;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.BatchModeException;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TPropParam;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.sync.client.engine.pim.api.IPIMFilterRecord;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAccountPIM;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.utils.BUtils;
import com.dalvato.utils.InvalidNextElementException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Base for PIM connectors. Subclasses supply _pimList, the encoder, item creation, display names
 * and hash codes. _pimList must be set before init() is called, because init() reads it without a
 * null check.
 */
public abstract class BPimConnector implements IDataConnector {

	protected PIMList 			_pimList;
	protected Enumeration 			_ids;
	protected TPimConnectorParameters 	_parameters;
	protected Map 						_xmlStrParam;
	protected String 						_clientDbName;
	protected int							_DbId;
	protected boolean						_useHashCode;
	protected boolean						mSlowSync;
	//account fields
	protected ListIAccountPIM 				_ListIAccountPIM;
	protected ListIAdditionalPIM			_ListIAdditionalPIM;

	private boolean _sendDevInf;
	
	/**
	 * Index of the revision field; if it is not supported, hash codes are used.
	 */
	protected int 						_revisionIndex;
	protected BPimObjectEncoder 		_pimObjectEncoder;
	protected String 						_encodingContentType;
	protected String						_encodingVersion;

	protected IPIMFilterRecord 			_filterRecord = null;
	protected PIMItem					_currentPimItem;
	
	private boolean 						_firstGet = true;
	
	private int							_count = 0;
	/**
	 * Seeded with the current time and incremented after each use. It gives a ClientId to an item
	 * whose creation failed or whose id could not be read, so such ids stay distinct within this
	 * connector instance.
	 */
	private long							_virtualId = System.currentTimeMillis();

    private static final String COMPOUND = "X-COMPOUND-";
    private static final String TYPE = "TYPE";
  
	private TConnectorCapabilities 	_capabilities;
	
	public BPimConnector() {
		_capabilities = new TConnectorCapabilities();
		
		_capabilities.UseSoftDelete = false;
		_capabilities.IsHierarchical = false;
		_capabilities.SupportTruncatedItem = false;
		_capabilities.OneItemPerPackage = false;
		_capabilities.FolderContentType = null;
		_capabilities.ContentType = null;
	}
	
	/**
	 * 
	 * @return the capabilities of the connector
	 */
	public final TConnectorCapabilities getCapabilities()
	{
		return _capabilities;
	}
	
	/**
	 * initialize the connector.
	 * @param a_Parameters parameters, the connector parameters are read from key "UI"
	 * @param a_DataInput additional data
	 */
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {

		if( AppConfig.DEBUG ) AndroidDBLogger.debug( "init() " +_clientDbName );
		
		// The connector parameters are read from key "UI" and may be absent, in which case group
		// id and name order are left as the list has them.
		_parameters = (TPimConnectorParameters)a_Parameters.get("UI");

		if (_parameters != null)
		{
			_pimList.setGroupId(_parameters.GroupId);
			_pimList.setDontReverseFormattedName(_parameters.DontReverseFormattedName);
		}		

		// If the list supports the revision field, changes are detected by revision. Otherwise
		// items are compared by hash code.
		if (_pimList.isSupportedField(_revisionIndex) == true)
		{
			if( AppConfig.DEBUG ) AndroidDBLogger.debug( "Revision, useHashCode=false" );
			_useHashCode = false;
		}
		else
		{
			if( AppConfig.DEBUG ) AndroidDBLogger.debug( "No revision, useHashCode=true" );
			_useHashCode = true;
		}


		if(AppConfig.DEBUG) AndroidDBLogger.debug("/init()");
		
		_capabilities.UseHashCode = _useHashCode; 
		// Mapping is needed when the list cannot detect modifications by itself.
		_capabilities.UseMapping = !_pimList.supportDetectionModifications();

	}

	public void terminate(){
		try{
			_pimList.close();
		}
		catch(com.dalvato.sync.client.engine.pim.api.PIMException e){
			if(AppConfig.DEBUG)AndroidDBLogger.debug(e);
		}
		// The list is closed and dropped, so the connector cannot be used afterwards. A close
		// failure is only logged.
		_pimList = null;
	}
	
	/**
	 * Release some resources post sync session (not to take care of current call of
	 * IDataConnector's methods).
	 * @param the DataOutputStream is used by the client to send some additional
	 *        informations to the server, for example when PIM data are stored by
	 *        files.
	 */
	public void  close(DataOutputStream a_DataOutput) throws SyncException {
		// open() calls initEncoder() again before the encoder is needed.
		_pimObjectEncoder = null;
		_ids = null;
	}

	/**
	 * Create the list of element's ids present in database.
	 * @param true if SlowSync
	 * @param TRUE if refresh (will be called after call to open(int syncMode)), otherwise FALSE
	 */
	public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
		mSlowSync = a_SlowSync;

		int mode;

		// Mode 1 is passed to the list for a slow sync and mode 0 otherwise.
		if( a_SlowSync ) {
			mode = 1;			
			if( AppConfig.DEBUG ) AndroidDBLogger.debug( "createListIds - Mode Contact" );
		}
		else {
			mode = 0;
			if( AppConfig.DEBUG ) AndroidDBLogger.debug( "createListIds - Mode Id" );
		}
		
		try {
			// Requires the encoder created by open(); close() sets it back to null.
			_ids = _pimList.ids(mode, _pimObjectEncoder.getFields(), _filterRecord);
		} catch (PIMException e) {
			// List errors map to error 6, and a SecurityException maps to error 1.
			throw new SyncException(6);
		} catch (SecurityException e) {
			throw new SyncException(1);
		}

		if( AppConfig.DEBUG ) AndroidDBLogger.debug( "/createListIds" );
		
	}

	/**
	 * Used to get the number of element's ids.
	 * @return number of elements
	 */
	public int getCount() {
		// Counts every item in the list, not just the ids selected by the filter.
		return _pimList.count();
	}


	/**
	 * get the DataStore associated with the item (UT datas)
	 * @return Datastore
	 */
	public TDataStore getDataStore() {
		TDataStore datastore = new TDataStore();
		
		datastore.SourceRef = _clientDbName ;
		
		// EncodingPref
		datastore.EncodingPref = new TEncodingInf();
		
		datastore.EncodingPref.ContentType = _encodingContentType;
		datastore.EncodingPref.Version = _encodingVersion;

		// Encoding
		datastore.Encoding = new TEncodingInf[1];
		datastore.Encoding[0] = datastore.EncodingPref;

		// DecodingPref
		datastore.DecodingPref = datastore.EncodingPref;
		
		// Decoding
		datastore.Decoding = datastore.Encoding;
		
		// FilterRx
		datastore.FilterRx = null;
		
		// SyncMode
		datastore.SyncModes = AppSyncConfig.SYNC_SUPPORTED_MODES;
		
		// SyncCapabilities
		datastore.SyncCapabilities = new TSyncCapabilities[1];
		datastore.SyncCapabilities[0] = getSyncCapabilities();

		// FilterCapabilities
		datastore.FilterCapabilities = null;

		// No hierarchical sync
		datastore.SupportHierarchicalSync = false;

		// Max guid
		datastore.MaxGuidSize = AppSyncConfig.SYNC_MAX_GUIDSIZE;

		// Memory
		datastore.Memory = null;

		return datastore;
	}

	/**
	 * Checks if the connector still has more folder's Ids to parse.
	 * @return TRUE: if more ids, otherwise FALSE.
	 */
	public boolean hasNextFolderId() {
		return false;
	}

	/**
	 * Gets the next folder's Id to parse.
	 * @return the folder's Id.
	 */
	public TSyncId nextFolderId() {
		return null;
	}

	/**
	 * Checks if the connector still has more element's ids to parse.
	 * @return TRUE: if more ids, otherwise FALSE.
	 */
	public boolean hasNextId() {
		boolean hasMore = false;
		
		if (_ids != null)
		{
			// When the enumeration is exhausted, it and the cached item are dropped. Later calls
			// then return false without touching the enumeration again.
			hasMore = _ids.hasMoreElements();
			
			if (!hasMore)
			{
				if (AppConfig.DEBUG) AndroidDBLogger.debug( "hasNextId - no more elements" );
				_currentPimItem = null;
				_ids = null;
			}
		}

		return hasMore;
	}

	/**
	 * Gets the next element's Id to parse.
	 * @return the element's Id / null : no more id.
	 */
	public String nextId() {
		return null;
	}

	/**
	 * Gets the next element's SyncId to parse.
	 * @return the TSyncId / null : no more id.
	 */
	public TSyncId nextSyncId(boolean a_ExitOnError) throws SyncException {
		TSyncId id = null;
		int    hashcode;

		if(hasNextId())
		{
			boolean invalidId;

			// Elements that cannot be read are skipped unless a_ExitOnError is set. Any other
			// Throwable is always skipped. If the last remaining element is invalid, null is
			// returned, which looks the same as the end of the list.
			do
			{
				invalidId = false; 

				try
				{
					id = (TSyncId) _ids.nextElement();
					
					if (AppConfig.DEBUG) AndroidDBLogger.debug( "nextSyncId()");

				    if(id == null)
					{
						if (AppConfig.DEBUG) AndroidDBLogger.debug( "nextSyncId - id is null" );
						// A null element ends the iteration at once, even if more elements remain.
						return null;
					}
					
					/* load and compute extended fields hash code */
					if (_ListIAdditionalPIM != null)
					{
						// The long hash is cast to int, so only its low 32 bits are combined. A
						// zero hash is treated as not computed yet and is left at zero.
						hashcode = (int) id.getHashcode();
						
						if(hashcode != 0) /* if non null */
						{
							_ListIAdditionalPIM.loadForHashcodeOnly(id.getId());
							// Folding the additional-data hash into the item hash means a change
							// to those extended fields alone still changes the item's hash.
							id.setHashcode(BUtils.combineHash(hashcode, _ListIAdditionalPIM.hashCode()));
						}
					}
				} catch (InvalidNextElementException e) {
					AndroidDBLogger.warn( "nextSyncId() - invalid next element: "+e.getMessage() );
					if(a_ExitOnError) {
						throw new SyncException(9 , e.getMessage() , e.getId());
					}
					invalidId = true;
				} catch (NoSuchElementException e) {
					AndroidDBLogger.warn( "nextSyncId() - no such element: "+e.getMessage() );
					if(a_ExitOnError) {
						throw new SyncException(9 , e.getMessage() );
					}
					invalidId = true;
				} catch (Throwable ex){
					AndroidDBLogger.warn( "nextSyncId() - unexpected exception: "+ex.getMessage() );
					if(AppConfig.DEBUG)AndroidDBLogger.debug(ex);
					invalidId = true;
				}
			} while (invalidId && hasNextId());

			if (invalidId)
			{
				AndroidDBLogger.error( "nextSyncId - error" );
				id = null;
			}

			return id;
		}

		if (AppConfig.DEBUG) AndroidDBLogger.debug( "nextSyncId - no more id" );

		return null;
	}

	/** Returns the attributes of the selected values of a string, date, binary or boolean field.
	 * Returns a mask containing the OR value of the selected attributes.
	 * Returns 0x00 if no attribute is set on the selected field value, if the field is not
	 * supported for the item or if the item does not support the field.
	 */

	public int getAttributes(PIMItem a_PimItem, int a_FieldId, int a_ValueIndex)
	{
		int  result = 0;

		try
		{
			// Any lookup failure on the field or value index yields 0 instead of an exception.
			result = a_PimItem.getAttributes(a_FieldId, a_ValueIndex);
		}
		catch (IllegalArgumentException e){ }
		catch (IndexOutOfBoundsException e) { }
		catch (UnsupportedFieldException e) { }

		return result;
	}

	/**
	 * Adds a new Sync element.
	 * @param the item to be added.
	 * @return new element's Id (if creation is successful).
	 */
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_SyncItem) throws SyncException
	{
		TSyncId syncId;
		long hashcode;
	
		if (AppConfig.DEBUG) AndroidDBLogger.debug( "addEntry()" );

		try 
		{
			hashcode = setPimItem(a_SyncItem, false);
	
			// ClientId was set by setPimItem to the new item's id, or to a virtual id.
			syncId = new TSyncId(a_SyncItem.ClientId, null, hashcode, false, true);
		}
		catch(SyncException e) 
		{
			if (AppConfig.DEBUG) AndroidDBLogger.debug( "problem adding item "+new String(a_SyncItem.Data));
			if (AppConfig.DEBUG) AndroidDBLogger.debug(e);

			throw e;
		}
		catch(Exception e) 
		{
			if (AppConfig.DEBUG) 
			{
				if(a_SyncItem!=null && a_SyncItem.Data!=null){
					AndroidDBLogger.debug( "problem adding item " + new String(a_SyncItem.Data));
				}else{
					AndroidDBLogger.debug( "problem adding item a_SyncItem.Data == null");
				}
				AndroidDBLogger.debug(e);
			}		
			// Any non-sync failure while adding is reported as error 9.
			throw new SyncException(9);
		}
	
		return syncId;
	}

	/**
	 * Replace an existing element.
	 * @param the new data of the element.
	 * @return the new hash code of the element.
	 */
	public long replaceEntry(TSyncId a_Id, TSyncItem a_SyncItem) throws SyncException {
		long hashcode = 0;
	
		if (AppConfig.DEBUG) AndroidDBLogger.debug( "replaceEntry() " );

		try {
			hashcode = setPimItem(a_SyncItem, true);
			
			// a_Id may be null; the hash is then only returned.
			if (a_Id != null) a_Id.setHashcode(hashcode);
		}
		catch(SyncException e) 
		{
			throw e;
		}
		catch(Exception e) 
		{
			if (AppConfig.DEBUG) 
			{
				AndroidDBLogger.debug( "problem replacing item " + new String(a_SyncItem.Data));
				AndroidDBLogger.debug(e);
			}		
			throw new SyncException(9);
		}
	
		return hashcode;
	}

	/**
	 * Delete an existing Synchroelement.
	 * @param the element's Id to delete.
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException {
		
		deleteEntry(a_Id.getId());
	}

	public void deleteEntry(String a_Id) throws SyncException {
		
		if(AppConfig.DEBUG) AndroidDBLogger.debug( "deleteEntry() - Id = "+a_Id );
		
		// The additional data is deleted with the same id after the main item.
		_pimList.delete(a_Id);

		if (_ListIAdditionalPIM != null)
		{
			_ListIAdditionalPIM.delete(a_Id);
		}
	}

	/**
	 * Move the item corresponding to a id to the destination folder.
	 * @param a_Id the item's id to move
	 * @param a_ParentId the destination folder's id.
	 */
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
		// by default do nothing
	}

	/**
	 * Gets a Sync element's data.
	 * @param the Id of the element to get.
	 * @return the element.
	 */
	public TSyncItem getEntry(TSyncId a_SyncId, int a_SizeMax, boolean a_Partial) throws SyncException
	{	
		
		TSyncItem syncItem = new TSyncItem();
		long time1, time2;
		
		if(AppConfig.DEBUG) AndroidDBLogger.debug( "getEntry()" );
		
		// An item already held in _currentPimItem is encoded as is. Otherwise an item preloaded
		// into the id's parameters is used before falling back to a database load. Additional data
		// is loaded only for an item obtained here.
		if (_currentPimItem == null)
		{
			if (a_SyncId.getParameters() != null)
			{
				_currentPimItem = (PIMItem) a_SyncId.getParameters();
				a_SyncId.setParameters(null); // release a_SyncId.Parameters as it is now useless
			}
			else
			{
				_currentPimItem = getPimItem(a_SyncId.getId(), true);
			}
							
		
			if(_currentPimItem==null)
			{
				// Error 11 carries the id of the item that could not be found.
				throw new SyncException(11, "", a_SyncId.getId());
			}
			
			if(_ListIAdditionalPIM != null)
			{
				_ListIAdditionalPIM.load(_currentPimItem, _pimObjectEncoder.getFields(), syncItem, a_SyncId.isSendingResults());
			}
		}
		try
		{
		syncItem.EncodingType = _encodingContentType;
		syncItem.EncodingVersion = "2.1";
		syncItem.ClientId = a_SyncId.getId();
		syncItem.Display = getDisplayName(_currentPimItem);

		
		
		time1 = System.currentTimeMillis();
		syncItem.Data = _pimObjectEncoder.encode(_currentPimItem);
		time2 = System.currentTimeMillis();
		if(AppConfig.DEBUG)Log.d("CLONEPHONE_SRV", "loadSync - encoding - due = "+(time2-time1));
		
		
				
		// A hash is computed only in hash-code mode, during a slow sync, and when the id does not
		// carry one yet.
		if(_useHashCode && mSlowSync && (a_SyncId.getHashcode() == 0))
		{
			a_SyncId.setHashcode(getHashCode(_currentPimItem, false));
			if(AppConfig.DEBUG)Log.d("CLONEPHONE_SRV", "loadSync - hashcode - due = "+(System.currentTimeMillis()-time2));
		}
		}
		
		catch(SyncException e)
		{
			if(AppConfig.DEBUG) AndroidDBLogger.debug(e);
			throw e;
		}
		catch(Exception e)
		{
			if(AppConfig.DEBUG) AndroidDBLogger.debug(e);
			throw new SyncException(12);
		}
		finally{
			// Cleared even on failure, so the next getEntry call never reuses this item.
			_currentPimItem = null;
		}

		
		
		if(AppConfig.DEBUG) AndroidDBLogger.debug("/getEntry()");
		
		return syncItem;
	}


	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
		return null;
	}

	/**
	 * Used to know if more items are available on the server.
	 * 
	 * @return	boolean is more items available
	 */
	public boolean	hasMoreData()
	{
		// by default return false
		return false;		
	}

	public String getParameters() {
		return null;
	}

	public String getLocalName() {
		return _clientDbName;
	}

	public String getFilterRecord() {
		return (_filterRecord != null) ? _filterRecord.getFilterRecord() : null;
	}
	
	/** lets developer (and the connector) know which propertyes are supposed to be received.
	 * Can return null.
	 */
	public TProperty[] getFilterFields()
	{
		return null;
	}
	
	/**
	 * Called after each item received
	 * 
	 * @param a_Id the corresponding local item id
	 * @param a_ServerId the corresponding server id
	 * @param a_nError potential error. 0 if no error
	 */
	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_nError)
	{
		//By default, do nothing
	}

	/**
	 * Prepare the data source (not relative to a particular items).
	 * @param a_SyncMode current sync mode
	 * @return true if the local database is empty and must be refreshed
	 */
	public boolean open(int a_SyncMode) throws SyncException {
		
		boolean refreshIfEmpty;
		int nItems;

		if(AppConfig.DEBUG) AndroidDBLogger.debug( "open()" );

		initEncoder();
		
		BFields fields = _pimObjectEncoder.getFields();
		
		if(fields!=null) {
			fields.load();
			// If the stored field settings fail to load, device info is flagged to be sent so the
			// capabilities are exchanged again.
			if(!fields.isLoadSuccessfully()) {
				_sendDevInf = true;
			}
		}

		refreshIfEmpty = false;
		nItems = _pimList.count();

		// A refresh is requested only when the parameters ask for it and the list holds zero
		// items. Without parameters, false is always returned.
		if (_parameters != null
			&& _parameters.RefreshIfEmpty
			&& nItems == 0)
		{
			refreshIfEmpty = true;
			if(AppConfig.DEBUG) AndroidDBLogger.debug( "/open() return true" );
		}
		else
		{
			if(AppConfig.DEBUG) AndroidDBLogger.debug( "/open() return false" );
		}

		return refreshIfEmpty;
	}
	
	/**
	 * @return true if devinf must be exchanged
	 */
	public boolean sendDevInf(){
		// Without parameters, only the locally set flag is used.
		return _sendDevInf || (_parameters != null && ConnectorParamFactory.getInstance(_parameters.mContext).needDevInfExchange());
	}
	
	/** 
	 * @return null or capabilities of the connector
	 */
	protected TSyncCapabilities getSyncCapabilities(){
		// Returns null when the encoder has no fields. Otherwise each field becomes one property,
		// and its attribute list, if any, becomes a single TYPE param.
		TSyncCapabilities capabilities = null;
		
		initEncoder();
		BFields fields = _pimObjectEncoder.getFields();
		
		if(fields != null){
			String[] fieldsName = fields.getFieldsList();
			
			// at least one field
			if(fieldsName != null && fieldsName.length >= 1) {
				capabilities = new TSyncCapabilities();
				
				Vector properties = new Vector();

				capabilities.ContentType = _encodingContentType;
				capabilities.Version = _encodingVersion;

				// copy all params from TConnector to TSyncCapabilities
				capabilities.FieldLevel = this.getCapabilities().FieldLevel;
				capabilities.SupportStreamHash = getCapabilities().SupportStreamHash;


				for(int i = 0; i < fieldsName.length; i++) {
					TProperty property = new TProperty();

					property.Name = fieldsName[i];

					String[] attributesName = fields.getAttributesList(fieldsName[i]);

					if(attributesName != null && attributesName.length > 0)
					{
						property.PropParams = new TPropParam[1];
						property.PropParams[0] = new TPropParam();
						property.PropParams[0].Name = "TYPE";
						property.PropParams[0].ValEnums = attributesName;
					}

					properties.addElement(property);
				}

				// add properties
				if(properties.size() > 0) {
					capabilities.Properties = new TProperty[properties.size()];
					properties.copyInto(capabilities.Properties);
				}
				
			}
		}
		
		return capabilities;
	}

	/**
	 * Updates the supported fields from the remote datastore.
	 * @param a_DataStore datastore for a datasource
	 */
	public void setDataStore(TDataStore a_DataStore){
		initEncoder();
		
		BFields fields = _pimObjectEncoder.getFields();
		
		if(fields != null && a_DataStore != null &&
			a_DataStore.SyncCapabilities != null &&
			a_DataStore.SyncCapabilities.length >= 1 && a_DataStore.SyncCapabilities[0].Properties != null)
		{
			// Support flags are cleared first, so any field the remote datastore does not list
			// ends up unsupported. If the guard fails, the previous support settings are kept.
			// Only the first SyncCapabilities entry is read.
			fields.resetSupported();

			for(int i = 0; i < a_DataStore.SyncCapabilities[0].Properties.length; i++)
			{
				if(a_DataStore.SyncCapabilities[0].Properties[i] != null && 
				   a_DataStore.SyncCapabilities[0].Properties[i].Name != null) 
				{
					if(a_DataStore.SyncCapabilities[0].Properties[i].Name.startsWith(COMPOUND))
					{
						//it's an component of a COMPOUND prop. For instance: X-COMPOUND-ADR:X-COMPOUND-POBOX etc.
                        if(a_DataStore.SyncCapabilities[0].Properties[i].ValEnums != null && 
                           a_DataStore.SyncCapabilities[0].Properties[i].ValEnums.length > 0)
                        {
                            // The prefix is stripped before use, so "X-COMPOUND-ADR" registers its
                            // ValEnums as the components of "ADR".
                            fields.setSupportedComponents
                               (a_DataStore.SyncCapabilities[0].Properties[i].Name.substring(COMPOUND.length()), 
                                a_DataStore.SyncCapabilities[0].Properties[i].ValEnums);
                        }
					}
					else
					{
						fields.setSupportedField(a_DataStore.SyncCapabilities[0].Properties[i].Name);
						
						if(a_DataStore.SyncCapabilities[0].Properties[i].PropParams != null) {
							for(int j = 0; j < a_DataStore.SyncCapabilities[0].Properties[i].PropParams.length; j++){
								// Only params named TYPE with at least one value set the supported
								// attributes of a field.
								if(a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j] != null && 
								TYPE.equals(a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].Name) &&
								a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums != null &&
								a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums.length > 0){
									fields.setSupportedAttributes(a_DataStore.SyncCapabilities[0].Properties[i].Name,
										a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums);
								}
							}
						}
					}
				}
			}

			// Persists the support settings. open() loads them again through fields.load().
			fields.save();
		}
	}

	/**
	 * Creates a new item or updates an existing one from the sync item data.
	 * @param a_Item the received item
	 * @param a_Update true to update an existing item, false to create a new one
	 * @return the hash code of the item, 0 if hash codes are not used
	 */
	protected long setPimItem(TSyncItem a_Item, boolean a_Update) throws SyncException 
	{ 
		// Order matters: load or create the item, load the additional data, decode the received
		// data into it, commit, save the additional data, and only then read the new id and
		// compute the hash. The hash must be taken after commit so it matches what was stored.
		long hashcode = 0L; 
		PIMItem pimItem;
		
		try
		{
			if (!a_Update)
			{	
				if (AppConfig.DEBUG) AndroidDBLogger.debug( "setPimItem() - a_Update = "+a_Update+" , so createItem()" );
				
				pimItem = 	createItem();
				
				if (AppConfig.DEBUG) AndroidDBLogger.debug( "createItem() - OK" );

				if(_ListIAdditionalPIM != null)
				{
					_ListIAdditionalPIM.load(pimItem, _pimObjectEncoder.getFields(), null, false);
				}
			}
			else
			{
				if (AppConfig.DEBUG) AndroidDBLogger.debug( "setPimItem() - a_Update = "+a_Update+" , so getItem()" );
				pimItem = getPimItem(a_Item.ClientId, false);
				
				if (AppConfig.DEBUG) AndroidDBLogger.debug( "getPimItem() - OK" );

				if(_ListIAdditionalPIM != null)
				{
					_ListIAdditionalPIM.load(pimItem, _pimObjectEncoder.getFields(), null, false);
				}
				
				
			}
			
			_pimObjectEncoder.decode(a_Update, a_Item.Data, pimItem);
			
			if (AppConfig.DEBUG) AndroidDBLogger.debug( "item decoded" );
			
			try
			{
				pimItem.commit(_pimObjectEncoder.getFields(), a_Item.FieldLevel);

				if(_ListIAdditionalPIM != null)
				{
					try
					{
						// Failures while saving the additional data are only logged. The main item
						// is already committed, so the add or replace still succeeds.
						_ListIAdditionalPIM.save(pimItem, _pimObjectEncoder.getFields(), a_Update);
					}
					catch (Throwable e){
						Log.e("CLONEPHONE_SRV", "create contact", e);
					}
				}
				
				a_Item.Display = getDisplayName(pimItem);
				if (AppConfig.DEBUG) AndroidDBLogger.debug( "item has been commited" );
								
			}		
			catch (OutOfMemoryError e)
			{
				if (AppConfig.DEBUG) 
				{
					AndroidDBLogger.debug( "setPimItem() - OutOfMemoryError reason = " + e.getMessage()+" , database is full" );
					AndroidDBLogger.debug(e);
				}
				// A full database is reported as error 18, and the item still gets a virtual
				// ClientId so the engine has an id to report against.
				a_Item.ClientId = Long.toString(_virtualId++);
				throw new SyncException(18 ,"the database " + _clientDbName + " is full."); 
			}
			catch (PIMException e)
			{
				AndroidDBLogger.error( "setPimItem() - PIMException reason = " + e.getReason()+", msg = " + e.getMessage() );
				if (AppConfig.DEBUG) AndroidDBLogger.debug(e);
						
				// PIMException reason 9 becomes error 21 and keeps the current ClientId. Every
				// other failure becomes error 14 with a fresh virtual ClientId.
				if (e.getReason() == 9)
				{
					throw new SyncException(21);
				}
				else
				{
					a_Item.ClientId = Long.toString(_virtualId++);
					throw new SyncException(14);
					
				}
			}
			catch (Exception e)
			{
				AndroidDBLogger.error( "setPimItem() - Exception msg = " + e.getMessage() );
				if (AppConfig.DEBUG) AndroidDBLogger.debug(e);

				a_Item.ClientId = Long.toString(_virtualId++);
				throw new SyncException(14);
			}

			if (!a_Update) {
				try	{ 
					// A new item takes its id and Uid from the committed item. If these cannot be
					// read, a virtual id is used instead and the add still succeeds.
					a_Item.ClientId = pimItem.getId();
					a_Item.Uid = pimItem.getUid();
				} 
				catch (IndexOutOfBoundsException e) {
					if (AppConfig.DEBUG)
					{
						AndroidDBLogger.debug(e);
						AndroidDBLogger.debug( "nextId() - create new id" );
					}
					a_Item.ClientId = Long.toString(_virtualId++);
				}
			}
			
			if(_useHashCode && (pimItem != null))
			{
				hashcode = getHashCode(pimItem, true);
				
				if (AppConfig.DEBUG) AndroidDBLogger.debug( "setPimItem() - Id = "+a_Item.ClientId+", Hash code = "+hashcode );
			}
		}
		finally {
		}
		
		
		_count++;
		if(_count > 50)
		{
			_count = 0;
		}
		
		return hashcode;
	}


	

	public void initConnector (Object a_Param, int a_DbId , Map a_XmlStrParam, Object a_AdditionalParam)
	throws IOException
	{
		_DbId = a_DbId;
		_xmlStrParam = a_XmlStrParam;
		String strDbName = (String)a_XmlStrParam.get("DbName");
		// An empty or missing DbName keeps the current _clientDbName.
		if(!TextUtils.isEmpty(strDbName) ) _clientDbName = strDbName;
		
		// Without a factory, no additional or account lists are created, and every step that
		// depends on them is skipped.
		IListAdditionalPIMFactory factory = (IListAdditionalPIMFactory) a_AdditionalParam;
		if(factory!=null) {
			_ListIAdditionalPIM = factory.newListIAdditionalPIM();
			if( _ListIAdditionalPIM != null )
				_ListIAdditionalPIM.init(a_Param);
			_ListIAccountPIM = factory.newListIAccountPIM();
			if( _ListIAccountPIM != null )
				_ListIAccountPIM.init(a_Param);
		}
	}


	public boolean isBatchMode() {
		return _parameters != null && _parameters.BatchMode;
	}

	public void startBatchMode() {
		_pimList.startBatchMode();
	}

	public void endBatchMode() throws BatchModeException {
		_pimList.endBatchMode();
	}

	protected PIMItem getPimItem(String a_sId, boolean a_Load) {
		
		PIMItem pimItem;
		
		// The id must be a decimal long; otherwise Long.parseLong throws NumberFormatException.
		long id = Long.parseLong(a_sId);

		pimItem = _pimList.getItem(id, a_Load, _pimObjectEncoder.getFields());
		
		return pimItem;
	}


	/**
	 * Return the display name of the item. Could be developer's friendly name or full name.
	 * @param item to display
	 */
	protected abstract String getDisplayName(PIMItem a_pimItem);

	/**
	 * Initialize encoder
	 */
	protected abstract void initEncoder();

	/**
	 * Create a new empty item
	 */
	protected abstract PIMItem createItem();

	/**
	 * 
	 * @param operationType operation type
	 * @param item item to convert
	 */
	protected abstract PIMItem convertItemAfterDecode(int operationType, PIMItem item) throws SyncException;
    
    /**
     * @param id PIMItem to delete
     */
    protected abstract void deleteItem(PIMItem id) throws SyncException;

	
	protected abstract String getExtendedFieldValue(PIMItem item, int fieldId);


	protected abstract long getHashCode(PIMItem pimItem, boolean a_update) throws SyncException;

}

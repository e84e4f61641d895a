package com.dalvato.sync.client.pim20;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.IPIMFilterRecord;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ListIAccountPIM;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

/**
 * A ContactList is one of the three data stores that can be used by PIM. 
 * Contacts enables access to all contacts saved for an application. 
 * PIM allows applications to access device data for many device features.
 *
 */
public class BContactList implements ContactList {
	
	/**
	 * Tag prefix prepended to every log message from this class.
	 */
	private static final String TAG = "BContactList - ";
	
	// Context
	protected Context mContext;
	
	// parameters to know wich Db we are using
	protected int mDbId;
	protected String mClientDbName;
	protected IAndroidDevice mIAndroidDevice;
	
	protected boolean mDontReverseFormattedName;	// used to not reverse formattedName
	
	/** Support of a customLabel field (to replace label of an array in a class by a String) */
	protected String mCustomLabelFields;
	
	/**
	 * List of fields supported.
	 */
	protected int[] mSupportedFields;
	protected SparseBooleanArray mSupportedFieldsMap;
	
	
	protected ContactAccountParserConfig mExcludedContactAccountConfig;
	
	/**
	 * XML parameters 
	 */
	protected Map<String, String> mStrXMLParam;
	
	/**
	 * Class that enables to easily get and filter Android accounts
	 */
	protected SyncAccountManager mAccountManager;
	
	/** Use the Sync Adapter ? */
	protected boolean mUsePersonalSyncAdapter = false;
	
	/** Manage empty phone type */
	protected boolean mManageEmptyPhoneType = true;
	
	/** List of additionnal treatments to add for a contact in Fast Sync */
	protected ListIAdditionalPIM mListIAdditionalPIM;
	
	/** List of additionnal treatments to add for an account */
	protected ListIAccountPIM mListIAccountPIM;
	
	/**
	 * Create Instance 
	 * @param a_DbId 		: database identifier
	 * @param a_Param 		: Parameters of the browsed PIM list. It is a context for Android
	 * @param a_strXMLParam : XML Parameters
	 * @param a_AndroidDevice : deviceName requested
	 * @throws IOException
	 */
	public BContactList(int a_DbId, Object a_Param, Map<String, String> a_strXMLParam, IAndroidDevice a_AndroidDevice
			, ListIAdditionalPIM a_ListIAdditionalPIM, ListIAccountPIM a_ListIAccountPIM) throws IOException{
		// a_Param must be a Context, otherwise this cast throws ClassCastException. a_strXMLParam
		// must not be null, since it is read right below with no check.
		mContext = (Context) a_Param;
		mDbId  = a_DbId;
		mStrXMLParam = a_strXMLParam;
		mIAndroidDevice = a_AndroidDevice;
		mListIAdditionalPIM = a_ListIAdditionalPIM;
		mListIAccountPIM = a_ListIAccountPIM;
		
		// Do we need to use the Sync Adapter personal ?
		mUsePersonalSyncAdapter = Boolean.parseBoolean(mStrXMLParam.get("valueSyncAdapter"));
		
		// When the key is absent or empty, the default of true is kept. Only a non-empty value can
		// turn empty phone type handling off.
		String strManageEmptyPhoneType = mStrXMLParam.get("manageEmptyPhoneType");
		if(!TextUtils.isEmpty(strManageEmptyPhoneType)){
			mManageEmptyPhoneType = Boolean.parseBoolean(strManageEmptyPhoneType);
		}
		
				
		mAccountManager = new SyncAccountManager(mContext);
		
		// With no device, default accounts are not loaded and buildSupportedFields marks no field
		// as supported.
		if (mIAndroidDevice != null){
			mIAndroidDevice.loadContactDefaultAccounts(mContext);
		}
		
		// An explicit "DbName" parameter takes precedence over the default name derived from
		// mDbId.
		String strDBName = mStrXMLParam.get("DbName");
		if(!TextUtils.isEmpty(strDBName)){
			mClientDbName = strDBName;
		}else{
			// get the default DB name
			mClientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
		}
		
		// May be null, in which case no field supports grouping.
		mCustomLabelFields =  mStrXMLParam.get("CustomLabelFields");
				
		/** builds the list of supported fields */
		buildSupportedFields();
	}
	
	/**
	 * 
	 * @return true if the Sync Adapter Personal must be used
	 */
	public boolean usePersonalSyncAdapter(){
		return mUsePersonalSyncAdapter;
	}
	
	/**
	 * @return the DbId
	 */
	public int getDbId(){
		return mDbId;
	}
	
	/**
	 * @return the parameter of  BContactList
	 */
	public Object getParameters(){
		return mContext;
	}
	
	/**
	 * @return the Class enabling to get global information related to theAndroid Client
	 */
	public IAndroidDevice getIAndroidDevice(){
		return mIAndroidDevice;
	}
	
	/**
	 * Getter dontReverseFormattedName
	 * @return : if reverseFormattedName or not return a boolean 
	 */
	public boolean getDontReverseFormattedName() {
		return mDontReverseFormattedName;
	}

	/**
	 * Setter basisDontReverseFormattedName
	 * @param a_DontReverseFormattedName
	 *            : mDontReverseFormattedName
	 */
	public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
		mDontReverseFormattedName = a_DontReverseFormattedName;
	}
	
	/**
	 * not used here
	 * @param a_GroupId
	 */
	public void setGroupId(String a_GroupId){
		// not used here
	}
	
	/**
	 * not used here
	 * @return null
	 */
	public String getGroupId(){
		return null;
	}
	
	/**
	 * not implemented 
	 */
	public void addCategory(String a_Category) {
		// Not implemented
	}

	/**
	 * not implemented
	 */
	public void close() {
		// Not implemented
	}

	/**
	 * not implemented
	 */
	public void deleteCategory(String category, boolean deleteUnassignedItems) {
		// Not implemented
	}

	/**
	 * not implemented
	 */
	public String getArrayElementLabel(int stringArrayField, int arrayElement) {
		// Not implemented
		return null;
	}

	/**
	 * not implemented
	 */
	public String getAttributeLabel(int attribute) {
		// Not implemented
		return null;
	}

	/**
	 * not implemented
	 */
	public String[] getCategories() {
		// Not implemented
		return null;
	}
	
	/**
	 * Indicates the field data type of an Contact field
	 * @param a_Field	the field to check
	 * @return the field data type
	 */
	public int getFieldDataType(int a_Field){
		// Maps a field id to a data type code. Any field not listed, including unsupported ones,
		// falls back to 4.
		int dataType;
		
		switch(a_Field){
			case 100:
			case 103:
			case 106:
			case 109:
			case 115:
				dataType = 5;
			break;

			case 101:
			case 114:
			case 119:
				dataType = 2;
			break;

			case 102:
				dataType = 3;
			break;

			case 110:
				dataType = 0;
			break;

			case 1315:
				dataType = 1;
			break;
			
			default:
				dataType = 4;
			break;
		}
		
		return dataType;
	}

	/**
	 * getFieldLabel method: not implemented.
	 * 
	 * @param field
	 * @return null
	 */
	public String getFieldLabel(int field) {
		return null;
	}

	/**
	 * @return the name of the client database
	 */
	public String getName() {
		return mClientDbName;
	}

	/**
	 * not implemented
	 */
	public int[] getSupportedArrayElements(int stringArrayField) {
		// Not implemented
		return null;
	}

	
	/**
	 * getSupportedAttributes method: returns the list of attributes
	 * supported for a given field.
	 * 
	 * @param a_Field
	 * @return the array of supported attributes, or null if no
	 *         attributes are supported for that field.
	 */
	public int[] getSupportedAttributes(int a_Field) {
		// Each call builds a new array, so callers may change it. Fields not listed return null.
		int[] attributes;

		switch (a_Field) {
		case 100:
			attributes = new int[] { 32, 8, 512, 131072 };
			break;

		case 103:
			attributes = new int[] { 32, 8, 512, 16, 131072 };
			break;

		case 107:
			attributes = new int[] { 1, 2, 4, 8, 16, 131072 };
			break;
			
		case 109:
			attributes = new int[] { 512, 32, 131072 };
			break;

		case 110:
			attributes = new int[] { 1, 2 };
			break;

		case 115:
			attributes = new int[] { 8, 16, 512, 516, 12, 64, 32, 2, 1024, 36, 528, 576, 2048, 4608, 4096, 8192,
					16384, 32768, 1, 65536, 131072 };
			break;
			
		case 118:
			attributes = new int[] { 1, 2, 4, 8, 512, 16, 32 };
			break;
			
		case 1100:
			attributes = new int[] { 1048608, 2097184, 4194336, 8388640, 16777248, 33554464, 67108896, 134217760,
					1073741856, 268435488, 536870944, 536870944,
					1048584, 2097160, 4194312, 8388616, 16777224, 33554440, 67108872, 134217736,
					1073741832, 268435464, 536870920, 536870920,
					1049088, 2097664, 4194816, 8389120, 16777728, 33554944, 67109376, 134218240,
					1073742336, 268435968, 536871424, 536871424,
					1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728,
					1073741824, 268435456, 536870912,
					32, 8, 512 };
			break;

		default:
			attributes = null;
			break;
		}
		return attributes;
	}

	/**
	 * Method to build the list of fields supported.
	 */
	public void buildSupportedFields(){
		// List of predefined supported fields
		mSupportedFields = BContact._supportedFields;
		
		// Sized to the predefined list, but only fields the device accepts get an entry.
		mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
		
		
		boolean bSupported;
		for (int predefinedSupportedField: mSupportedFields){
			
			// Check if the field is supported by the Sync Client
			bSupported = mIAndroidDevice != null && mIAndroidDevice.supportField(predefinedSupportedField);
			
			if (bSupported){
				mSupportedFieldsMap.put(predefinedSupportedField, true);
			}
		}
	}

	/*
	 * SUPPORTED FIELDS
	 */
	
	/**
	 * Method getSupportedFields returns a list of fields supported for 
	 * a contact. 
	 * 
	 * @return the array of supported fields.
	 */
	public int[] getSupportedFields(){
		// Returns the whole predefined list, even fields the device rejected. Use isSupportedField
		// to test a single field.
		return mSupportedFields;
	}

	public boolean isCategory(String category){
		return false;
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement){
		return false;
	}

	public boolean isSupportedAttribute(int field, int attribute){
		return false;
	}

	public boolean isSupportedField(int a_Field){
		// SparseBooleanArray.get returns false for keys never put, so unknown or device-rejected
		// fields read as unsupported.
		return (mSupportedFieldsMap.get(a_Field));
	}

	/*
	 * PUBLIC CONTACT API METHODS
	 */

	/**
	 * items method: not implemented.
	 * @return null
	 */
	public Enumeration<PIMItem> items(){
		return null;	// Not implemented
    }

	/**
	 * items method: not implemented.
	 * @param a_MatchingValue The string used to search for the contact.
	 * @return null
	 */
	public Enumeration<PIMItem> items(String a_MatchingValue){
		return null;
	}

	/**
	 * ids method: creates an Enumeration object over the raw contacts
	 *             of the PIM database. 
	 * 
	 * @param a_FillMode fill mode of the enumeration.
	 * @param a_Fields 	 is a set of fields to fill.
	 * @param a_filter   filter criteria (unused).
	 * @return an Enumeration of TSyncId over the raw contacts.
	 */
	public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields, IPIMFilterRecord a_filter) throws PIMException{
		return new RawIdEnumeration(mContext, this, a_FillMode, a_Fields, mListIAdditionalPIM, mListIAccountPIM);
	}
	
	/**
	 * items method: not implemented.
	 * @param a_MatchingItem a Contact instance with particular field values 
	 *                       or attributes.
	 * @return null
	 */
	public Enumeration<PIMItem> items(PIMItem a_MatchingItem){
		return null;
	}
	
	
	/**
	 * Creates the contact of a raw contact, loading it or preparing it for update.
	 */
	public BContact getContact(long a_RawContactId, boolean a_Load, IFields a_Fields) throws PIMException{
		// When a_Load is false the contact is not read from the database. It is only flagged for
		// update.
		BContact contact = (BContact)createContact(a_RawContactId);
		
		if (a_Load){
			contact.load(0, a_Fields);
		}else{
			contact.setForUpdate(true);
		}
		
		return contact;
	}

	
	/**
	 * itemsByCategory method: not implemented.
	 * @param a_Category : the category value to match
	 * @return null
	 */
	public Enumeration<PIMItem> itemsByCategory(String a_Category){
		return null;	//Not implemented
	}

	
	/**
	 * maxCategories method: not implemented.
	 * @return 0
	 */
	public int maxCategories(){
		return 0;	//Not implemented
	}

	
	
	/**
	 * maxValues method: not implemented.
	 * @param a_Field : the field
	 * @return 0
	 */
	public int maxValues(int a_Field){
		return 0;	//Not implemented
	}

	/**
	 * renameCategory method: not implemented.
	 * @param a_CurrentCategory 
	 * @param a_NewCategory 
	 */
	public void renameCategory(String a_CurrentCategory, String a_NewCategory){
		// Not implemented
	}


	/**
	 * stringArraySize: determines the size of a given string array field.
	 * @param a_StringArrayField a field whose value is string array.
	 * @return the array size.
	 */
	public int stringArraySize(int a_StringArrayField){
		int iSize;
		
		switch(a_StringArrayField){
			
			case 100:
				iSize = 7;
			break;
			
			case 106:
				iSize = 5;
			break;
			
			case 103:
			case 109:
			case 115:
				iSize = 1;
			break;

			default:
				iSize = 0;
			break;
		}
		
		return iSize;
	}

	/*
	 * FUNCTIONS SPECIFIC TO DEVICE DATA BASE
	 */

	/**
	 * createContact method: returns a new Contact.
	 * 
	 * @return a new contact, or null on error.
	 */
	public Contact createContact(){
		Contact contact = null;
		try{
			 // -1L is passed in place of a raw contact id. A PIMException is logged only in debug
			 // builds and yields null.
			 contact =  createContact(-1L);	
		}catch (PIMException e) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE_SRV", TAG + " createContact" , e);
		}
		
		return contact;
	}
	
	/**
	 * createContact method: returns a new Contact associated to a raw contact.
	 * 
	 * @param a_RawContactId raw contact id used to associate the rawcontact.
	 * @return a new contact.
	 * @throws PIMException
	 */
	public Contact createContact(long a_RawContactId) throws PIMException{
		return (new BContact(mContext, a_RawContactId, this));
	}

		

	/**
	 * importContact method: not implemented.
	 * @param a_Contact Contact object to import.
	 * @return null
	 */
	public BContact importContact(Contact a_Contact){
		return null;		// Not implemented
	}

	/**
	 * removeContact method: removes a Contact from the database.
	 * 
	 * @param a_Contact identifies the Contact item to remove. This contact should contains
	 *            a valid rawContactId
	 * @throws PIMException
	 */
	public void removeContact(final Contact a_Contact) throws PIMException{
		((BContact)a_Contact).deleteContact();
	}
	
	public void delete(String a_Id){
		// a_Id must be a decimal raw contact id, otherwise Long.parseLong throws
		// NumberFormatException.
		BContact.deleteContact(mContext, this, Long.parseLong(a_Id));
	}
	
	public void updateContactUID(String a_Id, String a_ServerId){
		// not implemented
	}
	
	@Override
	public void deleteContactExtraInfo(String a_Id){
		/*If using sync adapter personal, delete the rawcontacts*/
		if (mUsePersonalSyncAdapter){
			delete(a_Id);
		}
	}

	
	public void startBatchMode(){
	}

	
	public void endBatchMode(){
	}
	
	/**
	 * @return the contact list count
	 */
	public int count(){

		int count = 0;
		
		// Counts with the same selection the enumeration uses, so count() matches the number of
		// ids that ids() returns. A null cursor counts as 0.
		Cursor cursor = RawIdEnumeration.getList(mContext, this, mListIAccountPIM);
	    
		if (cursor != null) {
	        // Retrieve Contacts' Number
			count = cursor.getCount();
	        cursor.close();
		}

		return count;
	}
	
	/**
	 * getItem method: obtains PIMItem object from the raw contact id.
	 * @param a_RawContactId is the unique identifier of the PIMItem.
	 * @param a_Load 
	 * @param a_Fields the field that are interrested in
	 * @return the PIMItem object
	 */
	public PIMItem getItem(long a_RawContactId, boolean a_Load, IFields a_Fields){
		BContact contact = null;
		
		try{
			contact = getContact(a_RawContactId, a_Load, a_Fields);
		}catch (PIMException e) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE_SRV", TAG + "getItem ", e);
		}
		
		return contact;
	}
	
	/**
	 * @return true if a personal adapter is in use
	 */
	protected boolean isPersonalAdapter(){
		return mUsePersonalSyncAdapter;
	}
	
	
	/**
	 * Filter Uri with "CALLER_IS_SYNCADAPTER=true param" in the Uri
	 * @param a_Uri The Uri to filter
	 * @return a filtered Uri with "CALLER_IS_SYNCADAPTER=true" param in the Uri. 
	 */
	protected Uri addCallerIsSyncAdapter(Uri a_Uri){
		// With the flag set, the Contacts provider treats the caller as a sync adapter. When the
		// adapter is not in use, the Uri is returned unchanged.
		return mUsePersonalSyncAdapter ? a_Uri.buildUpon().appendQueryParameter(
        	  ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : a_Uri;
	}
	
	/** @return the account manager enabling to easily filter Android accounts */
	public SyncAccountManager getSyncAccountManager(){
		return mAccountManager;
	}
	
	
	/**
	 * not implemented
	 */
	public boolean supportDetectionModifications(){
		return false;
	}
	
	/**
	 * To avoid to load this config several times (costly operation), 
	 * @return the excluded accounts configuration
	 */
	public ContactAccountParserConfig getExcludedContactAccountParserConfig(){
		// Loaded at most once per instance. The object is stored before parsing, so later calls
		// return it whatever loadAndParse produced.
		if (mExcludedContactAccountConfig == null){
			mExcludedContactAccountConfig = new ContactAccountParserConfig();
			
			mExcludedContactAccountConfig.loadAndParse(mContext, 
					"res/xml/excluded_account.xml");
		}
		return mExcludedContactAccountConfig;
	}

	/**
	 * Only 1400 and 1401 are grouping fields.
	 */
	public boolean isGroupingField(int a_MainField){
		boolean bIsGroupingField = false;
		switch(a_MainField){
		
			case 1400:
			case 1401:
				bIsGroupingField = true;
			break;
		}
		return bIsGroupingField;
	}
	
	/**
	 * @param a_MainField the main field
	 * @param a_Fields the fields used to get the field name
	 * @return true if the field name is listed in the custom label fields
	 */
	private boolean isFieldSupportGrouping(int a_MainField, IFields a_Fields){
		boolean bFieldSupportSplitted = false; 
		
		String fieldLabel = a_Fields.getFieldName(a_MainField);
		
		if (fieldLabel != null){
			if (mCustomLabelFields != null){
				// This is a substring test on the configured string, so a field name matches
				// wherever it occurs in the string. No separator is required.
				bFieldSupportSplitted = mCustomLabelFields.contains(fieldLabel);
			}
		}
		return bFieldSupportSplitted;
	}
	
	@Override
	public int groupingArrayPos(int a_MainField, int a_GroupingField, IFields a_Fields){
		
		int pos = -1;
		if (isFieldSupportGrouping(a_MainField, a_Fields)){
			// The grouping value goes in the slot just after the regular array elements. For field
			// 100, stringArraySize is 7, so the position is 7. For fields of size 0 it is 0.
			pos = stringArraySize(a_MainField);
			
			switch(a_GroupingField){
				case 1400:
				case 1401:
					// both grouping fields use the same position
				break;
				
				default:
					// Any other grouping field gets no position, even when the main field supports
					// grouping.
					pos = -1;;
				break;
			}
		}
		return pos;
	}
	
	
	/**
	 * Get the grouping field of a main field
	 * @param a_MainField the main field
	 * @return the supported grouping field, or -1
	 */
	@Override
	public int getGroupingField(int a_MainField, IFields a_Fields){
		int groupingfield = -1;
		if(isFieldSupportGrouping(a_MainField, a_Fields)){
			// 1401 is preferred over 1400 when both are supported. Neither supported gives -1.
			groupingfield = a_Fields.isSupported(1401, 0)?
					1401 : a_Fields.isSupported(1400, 0)?
					1400 : -1;
		}
		return groupingfield;
	}
}

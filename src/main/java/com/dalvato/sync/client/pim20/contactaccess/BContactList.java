/*
 * Exposes the device's raw contacts to the sync engine as a contact list. The constructor reads
 * its options from the XML parameter map, picks the list name and builds the set of supported
 * fields. Most remaining methods answer the engine's questions about fields, attributes and array
 * sizes from fixed tables. Contacts are made per raw contact id through createContact, then either
 * loaded or marked for update in getContact, and deleted through BContact. Id enumeration and
 * count both go through RawIdEnumeration, which queries raw contacts using this list's account
 * manager and its excluded-account config.
 */
package com.dalvato.sync.client.pim20.contactaccess;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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

public class BContactList implements ContactList
{
	private final static String TAG  = "BContactList - ";


	protected Context  mContext;

	protected int	   mDbId;

	protected String   mClientDbName;

	/**
	 * Read from the valueSyncAdapter parameter; when true, addCallerIsSyncAdapter tags URIs and
	 * deleteContactExtraInfo deletes the whole contact.
	 */
	protected boolean  mUsePersonalSyncAdapter = false;

	/**
	 * Stays true unless the manageEmptyPhoneType parameter is present and non-empty; parseBoolean
	 * then turns any value other than a case-insensitive "true" into false.
	 */
	protected boolean  mManageEmptyPhoneType = true;

	protected SyncAccountManager mAccountManager;

	protected Map<String, String>	mStrXMLParam;

	/**
	 * Holds the same array as BContact._supportedFields, and getSupportedFields hands out that
	 * same reference.
	 */
	protected int[] mSupportedFields;

	/**
	 * Marks only fields that are both in mSupportedFields and reported by the device; fields never
	 * put here read as false.
	 */
	protected SparseBooleanArray mSupportedFieldsMap;

	protected ListIAdditionalPIM mListIAdditionalPIM;

	protected ListIAccountPIM mListIAccountPIM;

	protected IAndroidDevice mIAndroidDevice;

	protected boolean mDontReverseFormattedName;

	protected String mCustomLabelFields;

	/**
	 * Created on first use by getExcludedContactAccountParserConfig and reused afterwards.
	 */
	protected ContactAccountParserConfig mExcludedContactAccountConfig;


	/**
	 * @param a_DbId
	 * @param a_Param
	 * @param a_strXMLParam
	 * @throws IOException
	 */
	public BContactList(int a_DbId, Object a_Param,  Map<String, String> a_strXMLParam, IAndroidDevice a_AndroidDevice,
			ListIAdditionalPIM a_ListIAdditionalPIM, ListIAccountPIM a_ListIAccountPIM) throws IOException
	{
		String strManageEmptyPhoneType;

		mContext = (Context)a_Param;
		mDbId = a_DbId;
		mStrXMLParam = a_strXMLParam;
		mIAndroidDevice = a_AndroidDevice;
		mListIAdditionalPIM = a_ListIAdditionalPIM;
		mListIAccountPIM = a_ListIAccountPIM;

		// The parameter map must be non-null; a missing key gives null, which parseBoolean reads
		// as false, so the adapter stays off unless the value is "true".
		mUsePersonalSyncAdapter = Boolean.parseBoolean(mStrXMLParam.get("valueSyncAdapter"));
		strManageEmptyPhoneType = mStrXMLParam.get("manageEmptyPhoneType");
		if (!TextUtils.isEmpty(strManageEmptyPhoneType))
		{
			mManageEmptyPhoneType = Boolean.parseBoolean(strManageEmptyPhoneType);
		}

		mAccountManager = new SyncAccountManager(mContext);

		// An empty or missing DbName falls back to the default name for this database id.
		String strDbName = a_strXMLParam.get("DbName");
		if (!TextUtils.isEmpty(strDbName))
		{
			mClientDbName = strDbName;
		}
		else
		{
			mClientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
		}

		// May be null, in which case isFieldSupportGrouping reports no grouping for any field.
		mCustomLabelFields = a_strXMLParam.get("CustomLabelFields");

		// Runs last because it reads mIAndroidDevice, which is assigned above.
		buildSupportedFields();
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getDbId()
	 */
	public int getDbId()
	{
		return mDbId;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getParameters()
	 */
	public Object getParameters()
	{
		// The parameter object is the Context passed to the constructor.
		return mContext;
	}

	public IAndroidDevice getIAndroidDevice()
	{
		return mIAndroidDevice;
	}

	/* -------------------------------
	 * UtilContactInterface
	 * --------------------------------*/

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#getDontReverseFormattedName()
	 */
	public boolean getDontReverseFormattedName()
	{
		return mDontReverseFormattedName;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#setDontReverseFormattedName(boolean)
	 */
	public void setDontReverseFormattedName(boolean a_DontReverseFormattedName)
	{
		mDontReverseFormattedName = a_DontReverseFormattedName;
	}

	public void setGroupId(String a_GroupId)
	{
		// NO-THING
	}

	public String getGroupId()
	{
		return null;
	}

	/* -------------------------------
	 * PimList
	 * --------------------------------*/

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#addCategory(java.lang.String)
	 */
	public void addCategory(String a_Category)
	{
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#close()
	 */
	public void close()
	{
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#deleteCategory(java.lang.String, boolean)
	 */
	public void deleteCategory(String category, boolean deleteUnassignedItems)
	{
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getArrayElementLabel(int, int)
	 */
	public String getArrayElementLabel(int stringArrayField, int arrayElement)
	{
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getAttributeLabel(int)
	 */
	public String getAttributeLabel(int attribute)
	{
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getCategories()
	 */
	public String[] getCategories()
	{
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldDataType(int)
	 */
	public int getFieldDataType(int a_Field)
	{
		int dataType;

		// Maps field ids to data type codes from a fixed table; any field not listed, such as 107,
		// gets 4.
		switch (a_Field)
		{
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
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldLabel(int)
	 */
	public String getFieldLabel(int field)
	{
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getName()
	 */
	public String getName()
	{
		return mClientDbName;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedArrayElements(int)
	 */
	public int[] getSupportedArrayElements(int stringArrayField)
	{
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedAttributes(int)
	 */
	public int[] getSupportedAttributes(int a_Field)
	{
		int[] attributes;

		// Builds a new attribute array for each listed field and returns null for every other
		// field, so callers must handle null.
		switch (a_Field)
		{
			case 100:
				attributes = new int[] {32, 8, 512, 131072};
				break;
			case 103:
				attributes = new int[] {32, 8, 512, 16, 131072};
				break;
			case 107:
				attributes = new int[] {1, 2, 4, 8, 16, 131072};
				break;
			case 109:
				attributes = new int[] {512, 32, 131072};
				break;
			case 110:
				attributes = new int[] {1, 2};
				break;
			case 115:
				attributes = new int[] {8, 16, 512, 516, 12, 64, 32, 2, 1024, 36, 528, 576, 2048, 4608, 4096, 8192,
						16384, 32768, 1, 65536, 131072};
				break;
			case 118:
				attributes = new int[] {1, 2, 4, 8, 512, 16, 32};
				break;
			case 1100:
				attributes = new int[] {1048608, 2097184, 4194336, 8388640, 16777248, 33554464, 67108896, 134217760,
						1073741856, 268435488, 536870944, 536870944, 1048584, 2097160, 4194312, 8388616, 16777224,
						33554440, 67108872, 134217736, 1073741832, 268435464, 536870920, 536870920, 1049088, 2097664,
						4194816, 8389120, 16777728, 33554944, 67109376, 134218240, 1073742336, 268435968, 536871424,
						536871424, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728,
						1073741824, 268435456, 536870912, 32, 8, 512};
				break;
			default:
				attributes = null;
				break;
		}

		return attributes;
	}

	/**
	 * Builds the map of fields supported by both the contact model and the device.
	 */
	public void buildSupportedFields()
	{
		// A field the device lacks stays out of the map, and every field does when mIAndroidDevice
		// is null, so isSupportedField returns false for it even though getSupportedFields still
		// lists it.
		mSupportedFields = BContact._supportedFields;
		mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
		for (int field : mSupportedFields)
		{
			if ((mIAndroidDevice != null) && mIAndroidDevice.supportField(field))
			{
				mSupportedFieldsMap.put(field, true);
			}
		}
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedFields()
	 */
	public int[] getSupportedFields()
	{
		return mSupportedFields;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isCategory(java.lang.String)
	 */
	public boolean isCategory(String category)
	{
		return false;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedArrayElement(int, int)
	 */
	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement)
	{
		return false;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedAttribute(int, int)
	 */
	public boolean isSupportedAttribute(int field, int attribute)
	{
		return false;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedField(int)
	 */
	public boolean isSupportedField(int a_Field)
	{
		// SparseBooleanArray.get returns false for keys never put, so unknown field ids count as
		// unsupported.
		return mSupportedFieldsMap.get(a_Field);
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#items()
	 */
	public Enumeration<PIMItem> items()
	{
		return null;
	}

	/* -------------------------------
	 * ContactInterface
	 * --------------------------------*/

	public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields, IPIMFilterRecord a_filter) throws PIMException
	{
		// Each call runs a new query and opens a new cursor; the returned enumeration closes it
		// after the last row or on close().
		return new RawIdEnumeration(mContext, this, a_FillMode, a_Fields, mListIAdditionalPIM, mListIAccountPIM);
	}

	public Enumeration<PIMItem> items(PIMItem a_MatchingItem)
	{
		return null;
	}

	public BContact getContact(long a_RawContactId, boolean a_Load, IFields a_Fields) throws PIMException
	{
		BContact contact;

		// createContact(long) builds a BContact here, so the cast holds unless a subclass returns
		// another Contact type.
		contact = (BContact)createContact(a_RawContactId);

		// A loaded contact reads its data with fill mode 0 and the given fields; an unloaded one
		// is only flagged for update, for callers that will write to it.
		if (a_Load)
		{
			contact.load(0, a_Fields);
		}
		else
		{
			contact.setForUpdate(true);
		}

		return contact;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#items(java.lang.String)
	 */
	public Enumeration<PIMItem> items(String a_MatchingValue)
	{
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#itemsByCategory(java.lang.String)
	 */
	public Enumeration<PIMItem> itemsByCategory(String a_Category)
	{
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxCategories()
	 */
	public int maxCategories()
	{
		return 0;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxValues(int)
	 */
	public int maxValues(int field)
	{
		return 0;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#renameCategory(java.lang.String, java.lang.String)
	 */
	public void renameCategory(String a_CurrentCategory, String a_NewCategory)
	{
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#stringArraySize(int)
	 */
	public int stringArraySize(int a_StringArrayField)
	{
		int size;
		// Gives the element count per array field: 100 has 7, 106 has 5, 103, 109 and 115 have 1,
		// and others 0; groupingArrayPos uses this count as the slot just past the last element.
		switch (a_StringArrayField)
		{
			case 100:
				size = 7;
				break;
			case 103:
			case 109:
			case 115:
				size = 1;
				break;
			case 106:
				size = 5;
				break;
			default:
				size = 0;
				break;
		}

		return size;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#createContact()
	 */
	public Contact createContact()
	{
		Contact contact = null;

		try
		{
			// -1 is passed as the raw contact id; a PIMException is only logged in debug builds,
			// and null is returned.
			contact = createContact(-1);
		}
		catch (PIMException e)
		{
			if(AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + " createContact", e);
		}

		return contact;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#createContact()
	 */
	public Contact createContact(long a_RawContactId) throws PIMException
	{
		return new BContact(mContext, a_RawContactId, this);
	}

	public BContact importContact(Contact contact)
	{
		return null;
	}

	/**
	 * The cast throws ClassCastException for any Contact that is not a BContact.
	 */
	public void removeContact(Contact a_Contact) throws PIMException
	{
		((BContact)a_Contact).deleteContact();
	}

	public void delete(String a_Id)
	{
		try
		{
			// A non-numeric id throws NumberFormatException, which this catch does not handle; a
			// PIMException from deletion is only logged.
			BContact contact = (BContact)createContact(Long.parseLong(a_Id));
			contact.deleteContact();
		}
		catch (PIMException e)
		{
			Log.e("CLONEPHONE_SRV", TAG, e);
		}
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#updateContactUID(java.lang.String, java.lang.String)
	 */
	public void updateContactUID(String a_Id, String a_ServerId)
	{
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#deleteContactExtraInfo(java.lang.String)
	 */
	public void deleteContactExtraInfo(String a_Id)
	{
		// Only with the personal sync adapter does this delete the whole contact; otherwise the
		// call does nothing.
		if (mUsePersonalSyncAdapter)
		{
			delete(a_Id);
		}
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#count()
	 */
	public int count()
	{
		// Uses the same query as the id enumeration, so the count matches the rows it walks; a
		// null cursor counts as 0, and the cursor is closed right after counting.
		Cursor managedCursor = RawIdEnumeration.getList(mContext, this, mListIAccountPIM);
		int count;

		if (managedCursor == null)
		{
			count = 0;
		}
		else
		{
			count = managedCursor.getCount();

			managedCursor.close();
		}

		return count;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getItem(long, boolean, IFields)
	 */
	public PIMItem getItem(long a_RawContactId, boolean a_Load, IFields a_Fields)
	{
		PIMItem contact = null;
		try
		{
			// Any PIMException yields null, logged only in debug builds.
			contact = getContact(a_RawContactId, a_Load, a_Fields);
		}
		catch (PIMException e)
		{
			if(AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "getItem ", e);
		}
		return contact;
	}

	protected boolean isPersonalAdapter()
	{
		return mUsePersonalSyncAdapter;
	}

	/**
	 * @param uri
	 * @return Uris with caller is a syncadapter
	 */
	protected Uri addCallerIsSyncAdapter(Uri uri)
	{
		// Only with the personal adapter does the URI gain the caller_is_syncadapter=true query
		// parameter; otherwise the same Uri comes back unchanged.
		if (mUsePersonalSyncAdapter)
		{
			return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
		}

		return uri;
	}

	/**
	 * @return the accountManager
	 */
	public SyncAccountManager getSyncAccountManager()
	{
		return mAccountManager;
	}

	@Override
	public boolean supportDetectionModifications()
	{
		return false;
	}

	@Override
	public boolean usePersonalSyncAdapter()
	{
		return mUsePersonalSyncAdapter;
	}

	/**
	 * @return the excludedContactAccountConfig
	 */
	public ContactAccountParserConfig getExcludedContactAccountParserConfig()
	{
		// The XML is loaded and parsed only on the first call; later calls return the cached
		// config.
		if (mExcludedContactAccountConfig == null)
		{
			mExcludedContactAccountConfig = new ContactAccountParserConfig();
			mExcludedContactAccountConfig.loadAndParse(mContext, "res/xml/excluded_account.xml");
		}
		return mExcludedContactAccountConfig;
	}

	/**
	 * @param field
	 * @return
	 */
	public boolean isGroupingField(int field)
	{
		boolean handleLabel;

		// Only fields 1400 and 1401 count as grouping fields.
		switch (field)
		{
			case 1400:
			case 1401:
				handleLabel = true;
				break;
			default:
				handleLabel = false;
				break;
		}


		return handleLabel;
	}

	/**
	 * @param mainField
	 * @param a_Fields
	 * @return
	 */
	private boolean isFieldSupportGrouping(int mainField, IFields a_Fields)
	{
		boolean support = false;
		String mainFieldname = a_Fields.getFieldName(mainField);
		// Grouping needs both a field name from a_Fields and the CustomLabelFields parameter; the
		// test is a substring match, so a name contained inside a longer listed name also matches.
		if (mainFieldname != null && mCustomLabelFields != null)
		{
			support = mCustomLabelFields.contains(mainFieldname);
		}
		return support;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#groupingArrayPos(int, int, com.dalvato.sync.client.engine.pim.api.IFields)
	 */
	public int groupingArrayPos(int mainField, int groupingField, IFields a_Fields)
	{
		int pos;

		if (isFieldSupportGrouping(mainField, a_Fields))
		{
			// The grouping value takes the slot after the array's elements: for field 100 that is
			// position 7, and for a field with no array size it is 0.
			pos = stringArraySize(mainField);

			// Any grouping field other than 1400 or 1401 discards that position and yields -1.
			switch (groupingField)
			{
				case 1400:
				case 1401:
					break;
				default:
					pos = -1;
					break;
			}
		}
		else
		{
			pos = -1;
		}

		return pos;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#getGroupingField(int, com.dalvato.sync.client.engine.pim.api.IFields)
	 */
	public int getGroupingField(int mainField, IFields a_Fields)
	{
		int field;

		if (isFieldSupportGrouping(mainField, a_Fields))
		{
			// 1401 is preferred over 1400 when both are supported at index 0; -1 means no grouping
			// field applies.
			if (a_Fields.isSupported(1401, 0))
			{
				field = 1401;
			}
			else if (a_Fields.isSupported(1400, 0))
			{
				field = 1400;
			}
			else
			{
				field = -1;
			}
		}
		else
		{
			field = -1;
		}

		return field;
	}

	/**
	 * Batch mode has no effect in this list; both calls return at once.
	 */
	public void startBatchMode()
	{

	}

	public void endBatchMode()
	{

	}
}

/*
 * Wraps the Android contacts store as the sync engine's ContactList. It hands out BContact items,
 * enumerates raw contact ids through ContactIdEnumeration, and reports which fields, attributes
 * and data types the list handles. The constructor keeps the Context passed as a_Param, the device
 * interface and, when a sync account type is configured, the first matching account. It then
 * resolves the list name and builds the supported-field map from BContact's field list, filtered
 * by the device. Loading, saving and deleting are left to BContact and ContactIdEnumeration.
 * Categories, groups, matching searches and batch mode do nothing here and return null, false, 0
 * or -1.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.IPIMFilterRecord;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;

import java.util.Enumeration;

/**
 * This class is the implementation of ContactList that is able to search and modify contacts interfacing with
 * Android contact Manager.
 */
public class BContactList implements ContactList {

  private static final String TAG = "BContactList - ";

  /**
   * List id from the constructor; it also selects the list name through BConnectorFactoryBase.
   */
  protected int mDbId;

  protected Context _context;

  protected String _clientDbName;

  /**
   * Starts false; this class only stores and returns it.
   */
  protected boolean mDontReverseFormattedName;

  /**
   * Holds only the fields the device interface accepts, and isSupportedField reads it. It is
   * rebuilt by buildSupportedFields.
   */
  protected SparseBooleanArray mSupportedFieldsMap;

  /**
   * BContact's shared field array, held by reference and not filtered by the device.
   */
  protected int[] mSupportedFields;

  protected SparseIntArray mVersionMap;
  
  /**
   * Null when no account type is configured or no account of that type exists.
   */
  protected Account mAccount;
  
  protected IAndroidDevice mIAndroidDevice;

  /**
   * Use this constructor to create an Android wrapper around a contact list.
   * 
   * @param a_DbId
   *          The list id.
   * @param a_Param
   *          List specific implementation parameters.
   * @param a_AndroidDevice
   *          The Android interface.
   */
  public BContactList(int a_DbId, Object a_Param, IAndroidDevice a_AndroidDevice) {

    // Must be a Context, or the cast throws ClassCastException. It is assigned first because
    // AccountManager.get below needs it.
    _context = (Context) a_Param;

    mDbId = a_DbId;
    mIAndroidDevice = a_AndroidDevice;
    
    if (!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)) {
      AccountManager accountManager = AccountManager.get(_context);
      Account[] accounts = accountManager.getAccountsByType(AppConfig.SYNC_ACCOUNT_TYPE);
      if (null != accounts && accounts.length > 0) {
        // Only the first account of the configured type is used.
        mAccount = accounts[0];
      }
    }

    // Retrieve the name of the list worked from the db Id.
    _clientDbName = BConnectorFactoryBase.getVoxDefaultDataBaseName(mDbId);

    // Runs after mIAndroidDevice is assigned, since the map is filtered through it.
    buildSupportedFields();
  }

  @Override
  public boolean usePersonalSyncAdapter() {
    // Constant false for this list.
    return false;
  }

  @Override
  public int getDbId() {
    return mDbId;
  }

  /**
   * {@inheritDoc} <br>
   * Return the ANDROID context dependency.
   */
  @Override
  public Object getParameters() {
    return _context;
  }
  
  public IAndroidDevice getIAndroidDevice() {
    return mIAndroidDevice;
  }

  /**
   * Gets the flag telling if the formatted name must not be reversed.
   */
  @Override
  public boolean getDontReverseFormattedName() {
    return mDontReverseFormattedName;
  }

  /**
   * Sets the flag telling if the formatted name must not be reversed.
   * 
   * @param a_DontReverseFormattedName
   *          The new flag value.
   */
  @Override
  public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
    mDontReverseFormattedName = a_DontReverseFormattedName;
  }

  @Override
  public void setGroupId(String a_GroupId) {

  }

  /**
   * Return the groupId.
   * 
   * @return always null, all groups are synchronized
   */
  public String getGroupId() {
      return null;    
  }

  @Override
  public void addCategory(String a_Category) {

  }

  @Override
  public void close() {

  }

  @Override
  public void deleteCategory(String category, boolean deleteUnassignedItems) {

  }

  @Override
  public String getArrayElementLabel(int stringArrayField, int arrayElement) {
    return null;
  }

  @Override
  public String getAttributeLabel(int attribute) {
    return null;
  }

  @Override
  public String[] getCategories() {
    return null;
  }

  @Override
  public int getFieldDataType(int a_Field) {
    // Any field not listed keeps the default 4. For example, 106 yields 5, 110 yields 0 and 999
    // yields 4.
    int type = 4;

    switch (a_Field) {
      case 100:
      case 106:
        type = 5;
        break;

      case 101:
      case 114:
        type = 2;
        break;

      case 102:
        type = 3;
        break;

      case 110:
        type = 0;
        break;
    }

    return type;
  }

  @Override
  public String getFieldLabel(int field) {
    return null;
  }

  @Override
  public String getName() {
    return _clientDbName;
  }

  @Override
  public int[] getSupportedArrayElements(int stringArrayField) {
    return null;
  }

  @Override
  public int[] getSupportedAttributes(int a_Field) {
    int[] attib;
    // Fields without an entry get null rather than an empty array.
    switch (a_Field) {
      case 100:
        attib = new int[] {
                           32, 8, 512
        };
        break;
      case 103:
        attib = new int[] {
                           32, 8, 512, 16
        };
        break;
      case 110:
        attib = new int[] {
                           1, 2
        };
        break;
      case 115:
        attib = new int[] {
                           8, 16, 512, 516, 12, 64, 32, 2, 1024, 36, 528, 576, 2048, 4608, 4096, 8192, 16384,
                           32768, 1, 65536
        };
        break;

      default:
        attib = null;
        break;
    }

    return attib;
  }

  /**
   * With a null device interface the map stays empty, so isSupportedField answers false for every
   * field.
   */
  public void buildSupportedFields() {
    mSupportedFields = BContact._supportedFields;
    mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
    for (int field : mSupportedFields) {
      if (mIAndroidDevice != null && mIAndroidDevice.supportField(field)) {
        mSupportedFieldsMap.put(field, true);
      }
    }
  }

  @Override
  public int[] getSupportedFields() {
    // Returns the full BContact list, even fields the device rejected; isSupportedField gives the
    // filtered answer.
    return mSupportedFields;
  }

  @Override
  public boolean isCategory(String category) {
    return false;
  }

  @Override
  public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {

    return false;
  }

  @Override
  public boolean isSupportedAttribute(int field, int attribute) {
    return false;
  }

  @Override
  public boolean isSupportedField(int a_Field) {
    // Fields absent from the map read as false.
    return mSupportedFieldsMap.get(a_Field);
  }

  @Override
  public Enumeration<PIMItem> items() {
    return null;
  }

  @Override
  public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields, IPIMFilterRecord a_filter) throws PIMException {
    // A new enumeration is created on each call; a_filter is not passed on.
    return new ContactIdEnumeration(_context, this, a_FillMode, a_Fields);
  }
  
  @Override
  public Enumeration<PIMItem> items(PIMItem a_MatchingItem) {
    return null;
  }

  /**
   * Creates a new BContact on every call. With a_Load it is filled using flag value 31 and
   * a_Fields; otherwise it is only marked for update, without reading from the provider.
   */
  public BContact getContact(long a_RawContactId, boolean a_Load, IFields a_Fields) throws PIMException {

    BContact contact = (BContact) createContact(a_RawContactId);
    if (a_Load) {
      contact.load(31, a_Fields);
    } else {
      contact.setForUpdate(true);
    }

    return contact;
  }

  @Override
  public Enumeration<PIMItem> items(String a_MatchingValue) {
    return null;
  }

  @Override
  public Enumeration<PIMItem> itemsByCategory(String a_Category) {
    return null;
  }

  @Override
  public int maxCategories() {
    return 0;
  }

  @Override
  public int maxValues(int field) {
    return 0;
  }

  @Override
  public void renameCategory(String a_CurrentCategory, String a_NewCategory) {
  }

  @Override
  public int stringArraySize(int a_StringArrayField) {

    int fieldSize = 0;

    // Only fields 100 and 106 have array sizes, 7 and 5; every other field gets 0.
    switch (a_StringArrayField) {
      case 100:
        fieldSize = 7;
        break;

      case 106:
        fieldSize = 5;
        break;
    }

    return fieldSize;
  }

  @Override
  public Contact createContact() {

    Contact contact = null;
    try {
      // -1 is passed as the raw contact id. A PIMException is swallowed here, so the caller then
      // receives null.
      contact = createContact(-1);
    } catch (PIMException pe) {
      if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV", "BContactList -  createContact", pe);
      }
    }

    return contact;
  }

  public Contact createContact(long a_RawContactId) throws PIMException {

    BContact contact = new BContact(_context, a_RawContactId, this);
    return contact;
  }

  @Override
  public BContact importContact(Contact contact) {
    return null;
  }

  @Override
  public void removeContact(Contact a_Contact) throws PIMException {

    // The cast requires a BContact, or ClassCastException is thrown.
    BContact contact = (BContact) a_Contact;
    contact.deleteContact();
  }

  @Override
  public void delete(String a_Id) {

    // The id must be a decimal long, or parseLong throws NumberFormatException.
    BContact.deleteContact(_context, this, Long.parseLong(a_Id));
  }

  @Override
  public void updateContactUID(String a_Id, String a_ServerId) {

  }

  @Override
  public void deleteContactExtraInfo(String a_Id) {

    // Goes through the same path as delete, so the whole contact is removed through
    // BContact.deleteContact.
    delete(a_Id);
  }

  @Override
  public int count() {

    return ContactIdEnumeration.getCount(_context, this);
  }

  @Override
  public PIMItem getItem(long a_RawContactId, boolean a_Load, IFields a_Fields) {

    PIMItem contact = null;
    try {
      // Returns null when getContact throws PIMException; the exception is logged only in debug
      // builds.
      contact = getContact(a_RawContactId, a_Load, a_Fields);
    } catch (PIMException pe) {
      if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV", "BContactList - getItem ", pe);
      }
    }

    return contact;

  }

  protected Uri addCallerIsSyncAdapter(final Uri uri) {
    // Adds the sync-adapter parameter unconditionally, unlike the check made on
    // usePersonalSyncAdapter.
    return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  public Account getAccount() {
    // May return null; see mAccount.
    return mAccount;
  }

  /**
   * @return flag telling if contact list supports detection of modifications
   */
  @Override
  public boolean supportDetectionModifications() {
    return true;
  }


  @Override
  public boolean isGroupingField(int field) {
    return false;
  }

  @Override
  public int groupingArrayPos(int mainField, int groupingField, IFields a_Fields) {
    return -1;
  }

  @Override
  public int getGroupingField(int mainField, IFields a_Fields) {
    return -1;
  }

  @Override
  public void startBatchMode() {
  }

  @Override
  public void endBatchMode() {
  }
}

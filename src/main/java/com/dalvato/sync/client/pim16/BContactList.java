package com.dalvato.sync.client.pim16;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.IPIMFilterRecord;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Enumeration;
import java.util.Map;

/**
 * Implements a ContactList which enumerates contacts from the native phone.
 * 
 */
public class BContactList implements ContactList {

    /** The context of the calling Activity */
    protected Context _context;

    /** Parameters */
    protected Map<String, String> mStrXMLParam;

    /** List of interface Additional PIM */
    protected ListIAdditionalPIM mListIAdditionalPIM;
    /**
     * The client database name.
     */
    protected String _clientDbName;

    /**
     * The group Id.
     */
    protected String _groupId;

    /**
     * Database id used by the connector.
     */
    protected int mDbId;

    /**
     * List of supported fields.
     */
    protected int[] mSupportedFields;

    /**
     * Map of supported fields.
     */
    protected SparseBooleanArray mSupportedFieldsMap;

    /**
     * Does not format the name to firstName + LastName
     */
    protected boolean mDontReverseFormattedName;

    /**
     * Constructor.
     * 
     * @param a_DbId
     *            Connector db id
     * 
     * @param a_Params
     *            The context of the calling Activity.
     * @param a_strXMLParam
     *            Parameters
     * @param a_ListIAdditionalPIM
     *            List of interface Additional PIM
     */
    public BContactList(int a_DbId, Object a_Params, Map<String, String> a_strXMLParam,
            ListIAdditionalPIM a_ListIAdditionalPIM) {
        // a_Params must be a Context or this cast throws ClassCastException. getParameters hands
        // the same object back.
        _context = (Context) a_Params;
        mDbId = a_DbId;
        mStrXMLParam = a_strXMLParam;
        mListIAdditionalPIM = a_ListIAdditionalPIM;

        // A non-empty "DbName" parameter overrides the name; when it is missing or empty, the
        // default name for the db id is used. The parameter map itself must not be null.
        final String strDbName = a_strXMLParam.get("DbName");
        if (!TextUtils.isEmpty(strDbName)) {
            _clientDbName = strDbName;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
        }

        // This must run in the constructor because isSupportedField reads the map it builds.
        buildSupportedFields();

    }

    @Override
    public boolean usePersonalSyncAdapter() {
        return false;
    }

    @Override
    public int getDbId() {
        return mDbId;
    }

    /**
     * Gets parameters.
     * 
     * @return the parameters
     */
    @Override
    public Object getParameters() {
        // This returns the Context received as a_Params in the constructor.
        return _context;
    }

    /**
     * Getter for the DontReverseFormattedName.
     * 
     * @return the DontReverseFormattedName
     */
    @Override
    public boolean getDontReverseFormattedName() {
        return mDontReverseFormattedName;
    }

    /**
     * Setter for DontReverseFormattedName.
     * 
     * @param a_DontReverseFormattedName
     *            the DontReverseFormattedName to set
     */
    @Override
    public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
        mDontReverseFormattedName = a_DontReverseFormattedName;
    }

    /**
     * Sets the group id.
     * 
     * @param a_GroupId
     *            id of the selected group
     */
    @Override
    public void setGroupId(String a_GroupId) {
        _groupId = a_GroupId;
    }

    /**
     * Gets the group id.
     * 
     * @return the group id previously set, null if none is set.
     */
    public String getGroupId() {
        return _groupId;
    }

    /**
     * Adds a category to the PIM item. Does nothing.
     * 
     * @param category
     *            The category to add.
     */
    @Override
	public void addCategory(String category) {
    }

    /**
     * Close the list.
     */
    @Override
	public void close() {
    }

    /**
     * Deletes a category from the PIM system. Does nothing.
     * 
     * @param category
     *            The category to delete.
     * @param deleteUnassignedItems
     *            If <code>true</code>, remove the category and any items belonging to that category. <br />
     *            If <code>false</code>, remove the category but leave, in the PIM database, all items belonging to the deleted category un-categorized.
     */
    @Override
	public void deleteCategory(String category, boolean deleteUnassignedItems) {
    }

    /**
     * Return the label for the element of a string array field.
     * 
     * @param stringArrayField
     *            The string array field.
     * @param arrayElement
     *            The element of the string array field.
     * @return Always null.
     */
    @Override
	public String getArrayElementLabel(int stringArrayField, int arrayElement) {

        return null;
    }

    @Override
	public String getAttributeLabel(int arg0) {
        return null;
    }

    /**
     * List of categories.
     * 
     * @return Always null: categories are not supported.
     */
    @Override
	public String[] getCategories() {
        return null;
    }

    /**
     * The field datatype.
     * 
     * @param a_Field
     *            The field.
     * @return The field datatype.
     */
    @Override
	public int getFieldDataType(int a_Field) {

        final int dataType;
        // Only the listed field ids have a specific data type. Every other id, including fields
        // this list does not support, reports 4.
        switch (a_Field) {
        case 100:
        case 106:
            dataType = 5;
            break;
        case 101:
        case 114:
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
     * Return the field label, in device's supported locale, as used by manufacturer for help, documentation.
     * 
     * @param field
     *            The field.
     * @return Always null.
     */
    @Override
	public String getFieldLabel(int field) {
        return null;
    }

    /**
     * Gets the client database name.
     * 
     * @return The client database name.
     */
    @Override
	public String getName() {
        return _clientDbName;
    }

    /**
     * List of supported fields for string array element of a string array field.
     * 
     * @param stringArrayField
     *            The string array field.
     * @return Always null.
     */
    @Override
	public int[] getSupportedArrayElements(int stringArrayField) {
        return null;
    }

    /**
     * List of supported attributes for a field.
     * 
     * @param a_Field
     *            The field.
     * @return The attributes supported for this field, or null if none.
     */
    @Override
	public int[] getSupportedAttributes(int a_Field) {
        final int[] result;
        // Fields 100 and 103 share the same attribute set. Any field not listed returns null, not
        // an empty array.
        switch (a_Field) {
        case 100:
            result = new int[] { 32, 8, 512 };
            break;

        case 103:
            result = new int[] { 32, 8, 512 };
            break;

        case 110:
            result = new int[] { 1, 2 };
            break;
        case 115:
            result = new int[] { 8, 16, 512, 64, 32, 516, 12 };
            break;

        default:
            result = null;
            break;
        }

        return result;
    }

    /**
     * The field array is BContact's static array itself, not a copy, so getSupportedFields hands
     * out that same array. Duplicate ids collapse to one entry in the map.
     */
    public void buildSupportedFields() {
        mSupportedFields = BContact._supportedFields;
        mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
        for (int nSupportedField : mSupportedFields) {
            mSupportedFieldsMap.put(nSupportedField, true);
        }
    }

    /**
     * Return the list of supported fields by the device.
     * 
     * @return The list of fields supported by the device.
     */
    @Override
	public int[] getSupportedFields() {
        return mSupportedFields;
    }

    /**
     * Return true if the category is defined.
     * 
     * @param category
     *            The category.
     * @return Always false.
     */
    @Override
	public boolean isCategory(String category) {
        return false;
    }

    /**
     * Check whether the element arrayElement is supported in stringArrayField string array field.
     * 
     * @param stringArrayField
     *            The string array field.
     * @param arrayElement
     *            The element of the string array field.
     * @return Always false.
     */
    @Override
	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return false;
    }

    /**
     * Check whether the attribute is supported by the device for this attribute field.
     * 
     * @param field
     *            The field.
     * @param attribute
     *            The additional attribute supported.
     * @return Always false.
     */
    @Override
	public boolean isSupportedAttribute(int field, int attribute) {
        return false;
    }

    /**
     * Check whether the field is supported.
     * 
     * @param a_Field
     *            The tested field.
     * @return {@code true} if the field is supported, {@code false} otherwise.
     */
    @Override
	public boolean isSupportedField(int a_Field) {
        // SparseBooleanArray returns false for keys it does not hold, so any field outside
        // BContact._supportedFields reports unsupported.
        return mSupportedFieldsMap.get(a_Field);
    }

    /**
     * Returns all items in this list.
     * 
     * @return Always null: not supported.
     */
    @Override
	public Enumeration<PIMItem> items() {
        return null;
    }

    /**
     * Returns the ids of all items in this list.
     * 
     * @param iModeRetrieve
     *            Mode retrieve
     * @param attributesToLoad
     *            Attributes to load.
     *            Used to load addition items like photos
     * @param filterRecord
     *            the filter record, not used
     * @return An enumeration of all the items of this list. If the list is empty, this method will return an enumeration that has no items.
     */
    @Override
    public Enumeration<TSyncId> ids(int iModeRetrieve, IFields attributesToLoad, IPIMFilterRecord filterRecord) throws PIMException {
        // filterRecord is not passed on and getList ignores the group id, so every contact is
        // enumerated. The fill mode and fields decide whether each sync id carries the full
        // contact or only its hash.
        return new ContactIdEnumeration(_context, this, iModeRetrieve, attributesToLoad, mListIAdditionalPIM);
    }

    /**
     * Returns all items in this list that match the given item.
     * 
     * @param matchingItem
     *            The matching item.
     * @return Always null: not supported.
     */
    @Override
	public Enumeration<PIMItem> items(PIMItem matchingItem) {
        return null;
    }

    /**
     * With isFill the contact is loaded with 31 and the given fields; otherwise it is only flagged
     * for update and nothing is loaded. The cast holds because createContact(long) always builds a
     * BContact here.
     */
    public BContact getContact(long a_Id, boolean isFill, IFields a_Fields) {
        final BContact contact = (BContact) createContact(a_Id);
        if (isFill) {
            contact.load(31, a_Fields);
        } else {
            contact.setForUpdate(true);
        }
        return contact;
    }

    /**
     * Returns all items in this list that contain the specified string in any of the fields.
     * 
     * @param matchingValue
     *            The string to search for.
     * @return Always null: not supported.
     */
    @Override
	public Enumeration<PIMItem> items(String matchingValue) {
        return null;
    }

    /**
     * Returns all items in the list that contain the specified category.
     * 
     * @param category
     *            the category to use for searching
     * @return Always null: not supported.
     */
    @Override
	public Enumeration<PIMItem> itemsByCategory(String category) {
        return null;
    }

    /**
     * The maximum number of items that a category can be assigned to.
     * 
     * @return Always 0.
     */
    @Override
	public int maxCategories() {
        return 0;
    }

    /**
     * The maximum number of field values supported.
     * 
     * @param field
     *            The field.
     * @return Always 0.
     */
    @Override
	public int maxValues(int field) {
        return 0;
    }

    /**
     * Rename a category. Does nothing.
     * 
     * @param currentCategory
     *            The current name of the category to be renamed.
     * @param newCategory
     *            The new name for the category.
     */
    @Override
	public void renameCategory(String currentCategory, String newCategory) {
    }

    /**
     * Return the size of a string array field.
     * 
     * @param a_StringArrayField
     *            The string array field.
     * @return Size of stringArrayField field or 0.
     */
    @Override
	public int stringArraySize(int a_StringArrayField) {
        final int size;
        // Fields 100 and 106 are the only ones with a non-zero array size, and they are also the
        // two fields sharing data type 5 in getFieldDataType.
        switch (a_StringArrayField) {
        case 100:
            size = 7;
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
     * Creates a new empty contact. This contact will not be persisted until {@link Contact#commit() commit} is invoked on it.
     * 
     * @return An empty Contact.
     */
    @Override
	public Contact createContact() {
        // An id of -1 marks a contact that has not yet been stored.
        return createContact(-1);
    }

    /**
     * Creates a new contact with the given id. This contact will not be persisted until {@link Contact#commit() commit} is invoked on it.
     * 
     * @param a_Id
     *            contact id
     * 
     * @return The Contact.
     */
    public Contact createContact(long a_Id) {
        return new BContact(_context, a_Id, this);
    }

    /**
     * Import of a contact is not supported.
     * 
     * @param contactImport
     *            contact to used as reference
     * @return Always null.
     */
    @Override
	public BContact importContact(Contact contactImport) {
        return null;
    }

    /**
     * Removes a item from the list and all of its associated data.
     * 
     * @param contact
     *            The item to be removed.
     * @throws PIMException
     *             if the specified item cannot be removed from this list.
     */
    @Override
	public void removeContact(Contact contact) throws PIMException {
        ((BContact) contact).deleteContact();
    }

    /**
     * Deletes a contact from this list and all of its associated data.
     * 
     * @param a_Id
     *            contact id.
     */
    @Override
	public void delete(String a_Id) {
        // a_Id must be a decimal number, or parseLong throws NumberFormatException. The ids
        // produced by ContactIdEnumeration are Long.toString values, so they parse back exactly.
        BContact.deleteContact(_context, Long.parseLong(a_Id));
    }

    /**
     * Updates contact uid.
     * 
     * @param a_Id
     *            contact id.
     * @param a_Uid
     *            contact UID
     */
    @Override
	public void updateContactUID(String a_Id, String a_Uid) {
        // Not implemented
    }

    @Override
	public void deleteContactExtraInfo(String a_Id) {
        // The same numeric parsing rule applies as in delete. The three-argument overload also
        // receives this list.
        BContact.deleteContact(_context, this, Long.parseLong(a_Id));
    }

    /**
     * Query the list to count the items.
     * 
     * @return the number of items
     */
    @Override
    public int count() {
        // This runs a fresh query on every call, and the cursor is closed before returning. A null
        // cursor counts as 0, and the group id has no effect on the result.
        final Cursor managedQuery = ContactIdEnumeration.getList(_context, this, getGroupId());
        if (null == managedQuery) {
            return 0;
        } else {
            final int iCount = managedQuery.getCount();
            managedQuery.close();
            return iCount;
        }
    }

    @Override
	public PIMItem getItem(long id, boolean isFill, IFields a_Fields) {
        return getContact(id, isFill, a_Fields);
    }

    /**
     * Modification detection is not supported.
     * 
     * @return false
     */
    @Override
	public boolean supportDetectionModifications() {
        return false;
    }

    @Override
    public boolean isGroupingField(int a_Attribute) {
        return false;
    }

    @Override
    public int groupingArrayPos(int a_StringArrayField, int a_GroupingField, IFields a_Fields) {
        // No field is a grouping field here, so both grouping lookups report -1.
        return -1;
    }

    @Override
    public int getGroupingField(int a_StringArrayField, IFields a_Fields) {
        return -1;
    }

    /**
     * Switch to batch mode.
     */
    @Override
    public void startBatchMode() {
        // Not implemented
    }

    /**
     * Give the information that batch mode is over.
     */
    @Override
    public void endBatchMode() {
        // Not implemented
    }
}

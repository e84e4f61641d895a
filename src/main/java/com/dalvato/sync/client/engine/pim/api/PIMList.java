package com.dalvato.sync.client.engine.pim.api;

import com.dalvato.sync.client.engine.engineclient.BatchModeException;

import java.util.Enumeration;

/**
 * This interface represents access to a database storage. The API is based upon
 * JSR 75 PIMList interface.
 */
public interface PIMList {

	/** Constant for ids mode. */
	int MODE_ID = 0;

	/** Constant for contact mode. */
	int MODE_CONTACT = 1;

	/**
	 * "No category" category to be compatible with jsr75.
	 */
	String UNCATEGORIZED = ""; //$NON-NLS-1$

	/**
	 * Get database id.
	 * 
	 * @return the database id
	 */
	int getDbId();

	/**
	 * Gets the unique storage name assigned to this list.
	 * 
	 * @return the storage name
	 */
	String getName();

	/**
	 * Creates and returns a closed Enumeration with data matching the supplied
	 * period. The order of the items within this Enumeration is undefined. This
	 * implementation is to get a closed list not to use the JSR75 technique of
	 * closing just-in-time.
	 * 
	 * @param clientMode
	 *            (MODE_ID or MODE_CONTACT)
	 * @param pimFields
	 *            bit field of contact PIM_FIELD_xxx values that have to be
	 *            preserved
	 * @param filter
	 *            only the items accepted by this filter are in the enumeration
	 * @return the opened enumeration
	 * @throws PIMException Exception.
	 */
	Enumeration ids(int clientMode, IFields pimFields, IPIMFilterRecord filter)
		throws PIMException;

	/**
	 * Starts batch mode. It declares no checked exception, so within this interface a batch
	 * failure can only be reported by the matching endBatchMode call.
	 */
	void startBatchMode();

	/**
	 * Ends batch mode. This is the only method here that declares BatchModeException; delete and
	 * getItem declare no checked exception at all, and ids, items and close declare only
	 * PIMException.
	 */
	void endBatchMode() throws BatchModeException;

	/**
	 * Gets the PIMItem with the given identifier.
	 * 
	 * @param id
	 *            The unique identifier associated with this PIMItem in this
	 *            PIMList
	 * @param immediate
	 *            value automatically flushed to storage
	 * @param pimFields
	 *            the requested fields of this item
	 * @return The object in this PIMList, identified with the given id
	 */
	PIMItem getItem(long id, boolean immediate, IFields pimFields);

	/**
	 * Removes the item with the specified identifier.
	 * 
	 * @param id
	 *            The unique identifier associated with this PIMItem in this
	 *            PIMList
	 */
	void delete(String id);

	/**
	 * removes the item with the specified identifier.
	 * 
	 * @param id
	 *            The unique identifier associated with this PIMItem in this
	 *            PIMList
	 * @param category
	 *            remove from category only
	 */
	void deleteCategory(String id, boolean category);

	/**
	 * Creates and returns a closed Enumeration with all of the items in in this
	 * PIMList.
	 * 
	 * @return closed Enumeration of all items in this PIMList.
	 * @throws PIMException Exception.
	 */
	Enumeration items() throws PIMException;

	/**
	 * Creates and returns a closed Enumeration with all of the items in in this
	 * PIMList matching the supplied item.
	 * 
	 * @param matchingItem
	 *            an item to match against named PIM fields and attribute
	 *            settings.
	 * @return closed Enumeration of all items in this PIMList.
	 * @throws PIMException Exception.
	 */
	Enumeration items(PIMItem matchingItem) throws PIMException;

	/**
	 * Creates and returns a closed Enumeration with the items in this PIMList
	 * matching the supplied value.
	 * 
	 * @param matchingValue
	 *            value to match
	 * @return closed Enumeration of matching items in this PIMList.
	 * @throws PIMException Exception.
	 */
	Enumeration items(String matchingValue) throws PIMException;

	/**
	 * Close this PIMList. Further all enumerations allocated against this list
	 * become inoperable.
	 * 
	 * @throws PIMException Exception.
	 */
	void close() throws PIMException;

	/**
	 * @return true if this is categories list
	 * @param category Name of the category.
	 */
	boolean isCategory(String category);

	/**
	 * @return all categories
	 */
	String[] getCategories();

	/**
	 * add a new categories
	 * @param category Name of the category.
	 */
	void addCategory(String category);

	/**
	 * rename a categories
	 * @param category Name of the old category.
	 * @param newName New name of the category.
	 * 
	 */
	void renameCategory(String category, String newName);

	/**
	 * returns the maximum number of categories an item in this list can be
	 * inserted into, OR Integer.MAX_VALUE if the implementation has no limit.
	 * 
	 * @return Returns the number of categories.
	 */
	int maxCategories();

	/**
	 * Gets all items in the given category.
	 * 
	 * @param category
	 *            category to be retrieved
	 * @return items in the given category
	 * @throws PIMException Exception.
	 */
	Enumeration itemsByCategory(String category) throws PIMException;

	/**
	 * For PIMItems holding multiple values for the same field, it returns the
	 * maximum number of values allowed by this implementation for the supplied
	 * PIM field, or Integer.MAX_VALUE if limit is implementation dependent
	 * 
	 * @param pimField
	 *            PIM field needed
	 * @return Returned the maximum number of values allowed by the specified
	 *         PIMField
	 */
	int maxValues(int pimField);

	/**
	 * 
	 * @return an Object containing additional parameters
	 */
	Object getParameters();

	/**
	 * Count number of item in this repository
	 * 
	 * @return the number of item in repository
	 */
	int count();

	/**
	 * declare if PIM items use a personal sync adapter
	 * 
	 * @return true if a personal sync adapter is used
	 */
	boolean usePersonalSyncAdapter();

	/**
	 * 
	 * @return true if modification detection is supported
	 */
	boolean supportDetectionModifications();

	/**
	 * Set groupID so all item created / loaded are part of this group <br>
	 * set to null so group Id have not to be supported.
	 * 
	 * @param groupId
	 *            Group name
	 */
	void setGroupId(String groupId);

	/**
	 * Get PIM item supported fields
	 * 
	 * @return PIM supported fields.
	 */
	int[] getSupportedFields();

	/**
	 * Is the specified key/field supported?
	 * 
	 * @param pimField
	 *            field to check
	 * @return true if the field is supported
	 */
	boolean isSupportedField(int pimField);

	/**
	 * This allows to group by field, typically this is to find the common
	 * denominator between the 2 models. Return the grouping field if
	 * the targeted field value is conformed.
	 * 
	 * @param pimField		field to check
	 * @param pimFields		field to check
	 * @return				user or super field (as in contact) used to make a split
	 * 						result in more atomic value for server blind store or other storage
	 */
	int getGroupingField(int pimField, IFields pimFields);

	/**
	 * @param pimField	field to check
	 * @param index		String array index
	 * @param pimFields	(cached) pimFields
	 * @return			a pimField index of first position of this element in groups supporting it, 
	 * 					(if not grouped it, return zero
	 * 					else the number of eligible fields - 1 case it is in last groups.
	 * 					groups are in constant ascii order
	 */
	int groupingArrayPos(int pimField, int index, IFields pimFields);

	/**
	 * Is the specified key a grouping field.
	 * 
	 * @param pimfield
	 *            field to check
	 * @return true is a grouping field
	 * @see #getGroupingField(int, IFields)
	 */
	boolean isGroupingField(int pimfield);

	/**
	 * Get the PIM field label. For a &quot;personalized&quot; field(extened or user defined)
	 * , it returns its label.
	 * 
	 * @param field
	 *            PIM field
	 * @return PIM field label
	 */
	String getFieldLabel(int field);

	/**
	 * Get the PIM list supported attributes for the specified field.
	 * 
	 * @param field
	 *            targeted field
	 * @return the supported attributes
	 */
	int[] getSupportedAttributes(int field);

	/**
	 * Gets all possible array indexes for the given PIMField. Allows operations
	 * such as adding new lines with similar semantic. <br> eg: array element 0
	 * &rArr; &quot;work&quot;, array element 1 &rArr; &quot;home&quot;
	 * 
	 * @param pimField
	 *            requested field
	 * @return supportedArrayElements
	 */
	int[] getSupportedArrayElements(int pimField);

	/**
	 * Gets the label associated with the given array index for the given field.
	 * 
	 * @param pimField
	 *            requested field
	 * @param arrayIndex
	 *            index of the requested label
	 * @return string representation of the array index
	 */
	String getArrayElementLabel(int pimField, int arrayIndex);

	/**
	 * Gets the data type for the given field.
	 * 
	 * @param pimField
	 *            requested field
	 * @return the andard PIM data type that the field requires
	 */
	int getFieldDataType(int pimField);

	/**
	 * Check if the field has the specified attributes.
	 * 
	 * @param pimField
	 *            the field to be checked
	 * @param attributes
	 *            the attributes list
	 * @return returns true if this field supports exactly this set of attributes
	 */
	boolean isSupportedAttribute(int pimField, int attributes);

	/**
	 * Gets the label associated with the attribute values. This must be a
	 * single attribute.
	 * 
	 * @param attribute
	 *            the single attribute to get the label for
	 * @return the String label for this attribute
	 */
	String getAttributeLabel(int attribute);

	/**
	 * This method id working only on compound pim field. It returns the size of the array.
	 * @param pimField this field must be a compound pim field
	 * @return the number of sub element for this field.
	 */
	int stringArraySize(int pimField);

	/**
	 * Check if the specified index is supported for the field.
	 * @param pimField the field to check for array support
	 * @param index array index
	 * @return true if the given array index is supported
	 */
	boolean isSupportedArrayElement(int pimField, int index);
	
	/**
	 * @return true if the formatted name must not be reversed
	 */
	boolean getDontReverseFormattedName();
	
	/**
	 * @param dontReverseFormattedName true if the formatted name must not be reversed
	 */
	void setDontReverseFormattedName(boolean dontReverseFormattedName);

}

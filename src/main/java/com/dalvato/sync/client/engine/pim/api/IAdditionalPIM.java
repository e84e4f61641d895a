package com.dalvato.sync.client.engine.pim.api;

import android.database.Cursor;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;

import java.util.Map;

/**
 * Additional PIM loader interface. Initialization is done using the
 * {@link configure} and {@link init} method, i.e. configure should be used with
 * an XML style and init method should be used to give an extra argument hookup.
 */
public interface IAdditionalPIM {
	/**
	 * Configure the additional PIM. This method gives more information,
	 * more than just pim fields of the component.
	 * 
	 * @param config
	 *            configuration
	 */
	void configure(Map config);

	/**
	 * Initialize additional PIM engine data. This method gives the
	 * scope (sync state like account id) of the implementation, if any.
	 * 
	 * @param extraArgs
	 *            any class data
	 */
	void init(Object extraArgs);

	/**
	 * Get the supported Additional PIM fields count.
	 * 
	 * @return the supported Additional PIM fields count
	 */
	int supportedFieldsCount();

	/**
	 * Get the supported Additional PIM fields with an actual value for this
	 * componant. Implementor should have instanciated the supported field
	 * array.
	 * 
	 * @param fields
	 *            the already allocated supported Additional PIM fields
	 * @param pimItem
	 *            entity PimItem&lt;Contact&gt;
	 * @return Filled fields count
	 */
	int getFilledFields(int[] fields, int pimItem);

	/**
	 * Get the additional PIM type.
	 * 
	 * @return The type of this Additional PIM (PIM.CONTACT, PIM.EVENT, ...)
	 */
	int getType();

	/**
	 * Get the Additional PIM field data type.
	 * 
	 * @param field
	 *            the targeted Additional PIM field
	 * @return the Additional PIM field data type
	 * 
	 */
	int getFieldDataType(int field);

	/**
	 * Check if the Additional PIM field supports the specified attribute.
	 * 
	 * @param field
	 *            the targeted Additional PIM field
	 * @param attributes
	 *            the attribute set to check
	 * @return do the specified field supports the specified attribute
	 */
	boolean isSupported(int field, int attributes);

	/**
	 * Tell if items in database have already been loaded, for fast sync
	 * optimization.
	 * 
	 * @param cursor
	 *            database cursor
	 * @return true if one of items is loaded
	 */
	boolean preLoadInFastSync(Cursor cursor);

	/**
	 * Set PimItem for forced marge uid. <br>
	 * Just a pointer, it should not delete any exiting pim field.
	 * 
	 * @param pimItem PimItem&lt;Contact&gt;
	 */
	void setPimItem(PIMItem pimItem);

	/**
	 * Get all the Additional PIM fields. Adds all the fields of this PIM item.
	 * Null supported. NOTE: if a field is ALREADY in fields, then the new field
	 * must NOT be added (allows multiple X- with same name, but same fields).
	 * 
	 * @param fields
	 *            the Additional PIM fields to set
	 */
	void getFields(BFields fields);

	/**
	 * Load all the Additional PIM fields for a PIM item.
	 * 
	 * @param pimItem pimItem PimItem&lt;Contact&gt;
	 * @param fields
	 *            field to load in this call. Will use iterator in Contact pim
	 *            item.
	 * @param item
	 *            the Additional PIM item
	 * @param enforceUID property is set.
	 */
	void load(PIMItem pimItem, IFields fields, TSyncItem item,
		boolean enforceUID);

	/**
	 * Save the Additional PIM fields for a PIM item.
	 * 
	 * @param pimItem the PIM item
	 * @param fields
	 *            field to save in this call. Will use iterator in Contact pim
	 *            item.
	 * @param defaultStorage
	 *            is this the default storage
	 */
	void save(PIMItem pimItem, IFields fields, boolean defaultStorage);

	/**
	 * Delete the Additional PIM item. Tables including which the concerned
	 * pimItem UID shall be deleted.
	 * 
	 * @param pimItem
	 *            pimItem PimItem&lt;Contact&gt;
	 */
	void delete(PIMItem pimItem);

	/**
	 * ItemStatus Call to notify the Client of a status on a given SyncItem.
	 * 
	 * @param ms_ID
	 *            micro sync id used for operation which is not completed
	 * @param status
	 *            status shall be accepted: TSyncItem.SYNCITEM_SENT and
	 *            TSyncItem.SYNCITEM_UNSENT
	 */
	void itemStatus(TSyncId ms_ID, int status);

	/**
	 * return last computed hash code
	 * 
	 * @return last computed hash code
	 */
	@Override
	int hashCode();

	/**
	 * Load hashcode only.
	 * 
	 * @param uId
	 *            user pimField value
	 */
	void loadForHashcodeOnly(String uId);

	/**
	 * Delete Additional PIM fields pointing to the user id (i.e. delete other
	 * resources in relation with it).
	 * 
	 * @param uId
	 *            user pimField value
	 */
	void delete(String uId);

	/**
	 * Check if a String Array field is compound or not.
	 * 
	 * @param field
	 *            requested field
	 * @return true if compound
	 */
	boolean isCompound(int field);

	/** Count the values of a field. */
	int countValues(int field);

	/**
	 * @param field
	 *            String Array field
	 * @return the size of array for compound pimField.
	 */
	int stringArraySize(int field);

	/**
	 * Get the attributes of a field value.
	 * 
	 * @param field
	 *            requested field
	 * @param index
	 *            value index
	 * @return the attributes
	 */
	int getAttributes(int field, int index);

	/***********
	 * GETTERS *
	 ***********/
	String getString(int field, int index);

	/**
	 * Returns the array value at the given index of a field; index counts values as
	 * countValues(field) does. For a compound field, isCompound(field) is true and
	 * stringArraySize(field) gives the array length, so callers can size or check the result
	 * against it.
	 */
	String[] getStringArray(int field, int index);

	/**
	 * Returns a date value held as a long, read with the same field and index rules as getString;
	 * the interface fixes no unit or time zone for it.
	 */
	long getDate(int field, int index);

	/***********
	 * SETTERS *
	 ***********/
	void setString(int field, int index, int attributes, String string);

	/**
	 * attributes is an attribute bit set of the kind checked by isSupported(field, attributes) and
	 * read back by getAttributes(field, index). For a compound field, stringArraySize(field) gives
	 * the element count the array is laid out against.
	 */
	void setStringArray(int field, int index, int attributes,
		String[] stringArray);

	/**
	 * Stores a date as a long under the same field, index and attributes rules as setString, so
	 * getDate(field, index) reads the value at the same index.
	 */
	void setDate(int field, int index, int attributes, long date);

	/** Add a binary value to a field. */
	void addBinary(int field, int subField, byte[] value,
		int attributes, int valueIndex);

}

/*
 * Defines the record contract that the sync engine reads and fills: a value is addressed by field
 * number and index, and each data type has its own getter, adder and setter. Changes are kept in
 * the item until commit stores them in the owning PIMList, and isModified reports whether anything
 * changed since the last load or commit.
 */
package com.dalvato.sync.client.engine.pim.api;

/**
 * One record of a PIMList (a contact, an event...). The API is based upon the JSR 75 PIMItem
 * interface: a field holds an ordered list of values, each value with its attribute bit set.
 * Getters throw IndexOutOfBoundsException for a missing value index and IllegalArgumentException
 * when the value does not have the requested data type.
 */
public interface PIMItem {

	/** Data type of a binary field. */
	int BINARY = 0;
	/** Data type of a boolean field. */
	int BOOLEAN = 1;
	/** Data type of a date field (a long holding milliseconds). */
	int DATE = 2;
	/** Data type of an int field. */
	int INT = 3;
	/** Data type of a string field. */
	int STRING = 4;
	/** Data type of a string array field. */
	int STRING_ARRAY = 5;

	/** No attribute. */
	int ATTR_NONE = 0;

	/**
	 * @return the list this item belongs to
	 */
	PIMList getPIMList();

	/**
	 * @return the identifier of the item in its list, "-1" while it is not stored
	 */
	String getId();

	/**
	 * @return the unique identifier of the item, null if it has none
	 */
	String getUid();

	/**
	 * Stores the item in its list.
	 *
	 * @param a_Fields the fields exchanged with the server
	 * @param a_FieldLevel true when only the fields holding a value are replaced, the others being
	 *            kept as they are stored
	 * @throws PIMException if the item cannot be stored
	 */
	void commit(IFields a_Fields, boolean a_FieldLevel) throws PIMException;

	/**
	 * @return true if a value was added, changed or removed since the item was loaded or stored
	 */
	boolean isModified();

	/**
	 * @return the fields holding at least one value, in the order they were filled
	 */
	int[] getFields();

	/**
	 * Number of values in a_Field; valid indexes for the getters and setters run from 0 to this
	 * count minus one.
	 */
	int countValues(int a_Field);

	/**
	 * Returns ATTR_NONE, 0, when the value carries no attribute.
	 */
	int getAttributes(int a_Field, int a_Index);

	void removeValue(int a_Field, int a_Index);

	byte[] getBinary(int a_Field, int a_Index);

	/**
	 * Adds a value made of a_Length bytes of a_Value, starting at a_Offset.
	 */
	void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length);

	/**
	 * Replaces both the value at a_Index and its attributes.
	 */
	void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length);

	/**
	 * The date is in milliseconds, the DATE data type.
	 */
	long getDate(int a_Field, int a_Index);

	void addDate(int a_Field, int a_Attributes, long a_Value);

	void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value);

	int getInt(int a_Field, int a_Index);

	void addInt(int a_Field, int a_Attributes, int a_Value);

	void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value);

	String getString(int a_Field, int a_Index);

	void addString(int a_Field, int a_Attributes, String a_Value);

	void setString(int a_Field, int a_Index, int a_Attributes, String a_Value);

	boolean getBoolean(int a_Field, int a_Index);

	void addBoolean(int a_Field, int a_Attributes, boolean a_Value);

	void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value);

	/**
	 * Each value is a whole array, so one index addresses all of its parts.
	 */
	String[] getStringArray(int a_Field, int a_Index);

	void addStringArray(int a_Field, int a_Attributes, String[] a_Value);

	void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Value);
}

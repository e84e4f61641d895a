package com.dalvato.sync.client.engine.pim.api;

/**
 * The fields exchanged with the server: their names and whether the server supports them.
 */
public interface IFields {

	/**
	 * @param a_Field PIM field
	 * @return the name of the field in the exchanged format, null if the field has none
	 */
	String getFieldName(int a_Field);

	/**
	 * @param a_Field PIM field
	 * @param a_Attributes attribute bit set, 0 to check the field alone
	 * @return true if the field, and each attribute of the set, are supported
	 */
	boolean isSupported(int a_Field, int a_Attributes);
}

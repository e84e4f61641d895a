package com.dalvato.sync.client.engine.pim.api;

/**
 * A PIMList holding contacts (JSR 75 ContactList).
 */
public interface ContactList extends PIMList {

	/**
	 * @return a new contact, stored only when it is committed
	 */
	Contact createContact();

	/**
	 * @param a_Contact the contact to copy
	 * @return a new contact of this list holding the values of a_Contact
	 */
	Contact importContact(Contact a_Contact);

	/**
	 * Removes a contact and all its data from the list.
	 *
	 * @param a_Contact the contact to remove
	 * @throws PIMException if it cannot be removed
	 */
	void removeContact(Contact a_Contact) throws PIMException;

	/**
	 * Called once the server has acknowledged a new contact.
	 *
	 * @param a_Id the contact id
	 * @param a_ServerId its id on the server
	 */
	void updateContactUID(String a_Id, String a_ServerId);

	/**
	 * Called once the server has acknowledged the delete of a contact.
	 *
	 * @param a_Id the contact id
	 */
	void deleteContactExtraInfo(String a_Id);
}

/*
 * Describes one contact account as a serializable value: name and type give its identity for
 * equals and hashCode, while the public flags and ids travel with it when a selection is stored.
 * The context, label and icon are transient, so a deserialized account has them null until
 * setContext and setFullDataDescriptor are called again. Subclasses supply all the device work.
 * The three-argument constructor already calls their setReadOnlyAuthority, so that method runs
 * while the object is still being built.
 */
package com.dalvato.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dalvato.contact.ContactHandle;

import java.io.Serializable;

/**
 * A source of contacts: an Android account (name and type), or the device itself (empty account,
 * also written "emptyaccountname" / "emptyaccounttype"). Two accounts are equal when their name
 * and type are. The selection of accounts is kept serialized (see ContactAccountAccess); the
 * context, label and icon are not part of it.
 */
public abstract class ContactAccount implements Serializable {

	/**
	 * Kept fixed so that stored selections still deserialize after compatible changes to the
	 * class; changing it makes the old ones unreadable.
	 */
	private static final long serialVersionUID = -2742447946520958347L;

	/**
	 * Name and type are the only fields that equals and hashCode read; empty() sets both to null.
	 */
	public String name;
	public String type;
	/** True when contacts of the account cannot be written. */
	public boolean readOnly;
	/** Authority of the sync adapter of the account type. */
	public String authority;
	/** Manufacturer an account of the configuration is meant for. */
	public String _manufacturer;
	/**
	 * Not stored with the selection, so it is null after deserialization until
	 * setFullDataDescriptor fills it again.
	 */
	public transient CharSequence displayLabel;
	public transient Drawable icon;
	/** Id of the account in the saved accounts table. */
	public long syncAccountId;
	/** True when the contacts of the account are not synchronized. */
	public boolean excluded;
	/** True when the account is not shown. */
	public boolean hidden;

	/**
	 * Not transient, so the choice is kept with the stored account; it stays true until
	 * setNameVisible changes it.
	 */
	private boolean mNameVisible = true;

	/**
	 * Null after deserialization, so setContext must be called before any subclass method that
	 * uses it.
	 */
	protected transient Context mContext;

	public ContactAccount() {
	}

	public ContactAccount(Context a_Context) {
		mContext = a_Context;
	}

	/**
	 * Creates the account and works out whether it is read only.
	 */
	public ContactAccount(Context a_Context, String a_Name, String a_Type) {
		mContext = a_Context;
		name = a_Name;
		type = a_Type;
		// Runs last, after name and type are set, since readOnly and authority are worked out from
		// them.
		setReadOnlyAuthority();
	}

	public void setContext(Context a_Context) {
		mContext = a_Context;
	}

	/**
	 * Makes this the empty account.
	 */
	public void empty() {
		// Only identity and write state are reset; syncAccountId, excluded, hidden, _manufacturer,
		// the label and the icon keep their values.
		name = null;
		type = null;
		readOnly = false;
		authority = null;
	}

	/**
	 * @return true if the account name may be shown
	 */
	public boolean isNameVisible() {
		return mNameVisible;
	}

	public void setNameVisible(boolean a_NameVisible) {
		mNameVisible = a_NameVisible;
	}

	@Override
	public boolean equals(Object a_Object) {
		if (this == a_Object) {
			return true;
		}
		if (!(a_Object instanceof ContactAccount)) {
			return false;
		}
		ContactAccount account = (ContactAccount) a_Object;
		// TextUtils.equals counts two nulls as equal, so any two empty accounts match, whatever
		// their flags or ids.
		return TextUtils.equals(name, account.name) && TextUtils.equals(type, account.type);
	}

	@Override
	public int hashCode() {
		// Follows equals: a null part counts as 0, so an empty account hashes to 0 and one with
		// only a type hashes to type.hashCode().
		return 31 * (name == null ? 0 : name.hashCode()) + (type == null ? 0 : type.hashCode());
	}

	/**
	 * @return true for the device (no account)
	 */
	public abstract boolean isEmpty();

	/**
	 * @return true if the account exists on the device
	 */
	public abstract boolean exist();

	/**
	 * Takes the name of the first account of the type.
	 *
	 * @return true if there is one
	 */
	public abstract boolean retrieveAccountName();

	public abstract void changePassword(String a_Password);

	/**
	 * @return the name of the first account of a type, null if none
	 */
	public abstract String getAccountName(String a_Type);

	/**
	 * Works out readOnly and authority from the device and the sync adapters.
	 */
	public abstract void setReadOnlyAuthority();

	/**
	 * Becomes the first writable account holding a raw contact of the contact, else the empty one.
	 */
	public abstract void loadFirstValidAccount(ContactHandle a_ContactHandle);

	/**
	 * Same as loadFirstValidAccount, and sets the raw contact id of the handle.
	 */
	public abstract void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle);

	/**
	 * Same as loadFirstValidAccount among the configured accounts, without the excluded ones.
	 */
	public abstract void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle,
			ContactAccountParserConfig a_ContactAccountParserConfig,
			ContactAccountParserConfig a_ExcludedContactAccountParserConfig);

	/**
	 * @return the selection of the raw contacts of a contact in writable accounts
	 */
	public abstract StringBuilder getQuerySelectionFirstWritableAccount(long a_ContactId);

	public abstract void enableAutoSync(boolean a_Enable);

	public abstract void enableSyncable(boolean a_Enable);

	public abstract boolean isSyncable();

	/**
	 * @return true if the account holds contacts
	 */
	public abstract boolean hasContact();

	/**
	 * Sets the label and icon of the account from its authenticator.
	 */
	public abstract void setFullDataDescriptor();
}

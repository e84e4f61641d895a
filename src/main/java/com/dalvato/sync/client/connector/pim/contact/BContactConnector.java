/*
 * Connects the sync engine to the device contact list: initConnector builds the list through
 * ContactFactory and caches which name fields it supports. The base connector then calls back here
 * to create, delete, name, hash and adjust attributes of contacts. initConnector must run first,
 * because every other method uses _pimList and getDisplayName reads the cached flags. When
 * useServerId(true) is set, addEntry marks new sync ids to use server ids, and itemStatus records
 * returned server ids in the mapping store. A returned server id is written onto the contact in
 * both modes.
 */
package com.dalvato.sync.client.connector.pim.contact;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.pim.BPimConnector;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.sync.client.mapping.BMappingFactory;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Map;

public class BContactConnector extends BPimConnector implements IDataConnector {

	/** Replace the SyncId by the Mapping SyncId */
	protected boolean   mUseServerId;
	
	/**
	 * Cached once in initConnector from the list's support for fields 105 and 106, so
	 * getDisplayName does not query the list for each item.
	 */
	protected boolean mSupportFormattedName, mSupportName;
	
	
	/**
	 * Runs before initConnector and fixes the encoding to vCard 2.1 and the default database name
	 * for id 2.
	 */
	public BContactConnector() {
		_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(2);

		_encodingContentType = "text/x-vcard";
        _encodingVersion = "2.1";
        _revisionIndex = 114;
	}
	
	@Override
	public void initConnector(Object a_Param, int a_DbId,
			Map a_XmlStrParam, Object a_AdditionalParam) throws IOException {

		super.initConnector(a_Param, a_DbId, a_XmlStrParam, a_AdditionalParam);

		// Every later method casts _pimList to ContactList, so the factory has to return one.
		_pimList = ContactFactory
				.getContactList(a_DbId, a_Param, a_XmlStrParam, _ListIAdditionalPIM, _ListIAccountPIM);

		this.mSupportFormattedName = _pimList.isSupportedField(105);
		this.mSupportName = _pimList.isSupportedField(106);
		
		// Without the additional list the capability flags are left as the base connector set
		// them.
		if (_ListIAdditionalPIM != null) {
			this.getCapabilities().FieldLevel = _ListIAdditionalPIM.isSupported(5101, 0);
			this.getCapabilities().SupportStreamHash = _ListIAdditionalPIM.isSupported(5101, 0);
		}
	}

	@Override
	public boolean useNatifSyncAdapter() {
		return _pimList.usePersonalSyncAdapter();
	}

	public void useServerId(boolean a_Use) {
		this.mUseServerId = a_Use;
	}


	@Override
	protected PIMItem createItem() {
		return ((ContactList) _pimList).createContact();
	}

	@Override
	public TSyncId addEntry(final TSyncId a_ParentId, final TSyncItem a_SyncItem) throws SyncException {
		// A null sync id means the base add produced nothing, and it is returned unchanged.
		final TSyncId syncId = super.addEntry(a_ParentId, a_SyncItem);
		if (syncId != null && this.mUseServerId) {
			syncId.mUseServerId = true;
			// The item's SyncId is replaced by its Uid, so later steps see the Uid as its id.
			a_SyncItem.SyncId = a_SyncItem.Uid;
		}
		return syncId;
	}


	@Override
	protected void deleteItem(final PIMItem a_PimItem) throws SyncException {
		try {
			// The additional list is cleared first, so if that delete throws the contact itself
			// stays. Either PIMException becomes SyncException 12.
			if (_ListIAdditionalPIM != null)
				_ListIAdditionalPIM.delete(a_PimItem);
			((ContactList) _pimList).removeContact((Contact)a_PimItem);
		} catch (PIMException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug(e);
			throw new SyncException(12);
		}
	}

	@Override
    protected String getDisplayName(PIMItem a_PimItem) {
		String sDisplayName = null;
		final Contact contact = (Contact)a_PimItem;

		try {
			// A missing formatted value shows up as IndexOutOfBoundsException and falls through to
			// building the name. A null formatted value is returned as is.
			if (mSupportFormattedName) {
				try {
					sDisplayName = contact.getString(105, 0);
					return sDisplayName;
				} catch (IndexOutOfBoundsException e) {
					if (AppConfig.DEBUG)
						AndroidDBLogger.debug("getDisplayName() - No Formatted name, we build it");
				}
			}
			if (mSupportName) {
				final String[] names = contact.getStringArray(106, 0);
				
				if (names != null) {
					// Joins the first two name parts with a space: {"Ann","Lee"} gives "Ann Lee"
					// and {null,"Lee"} gives "Lee". A null array gives null.
					if (names.length > 0 && names[0] != null)
						sDisplayName = names[0];
					if (names.length > 1 && names[1] != null) {
						if(sDisplayName != null)
							sDisplayName += " " + names[1];
						else
							sDisplayName = names[1];
					}
					if (AppConfig.DEBUG)
						AndroidDBLogger.debug("getDisplayName() - " + sDisplayName);
				}
				return sDisplayName;
			}
		} catch (IllegalArgumentException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug(e);
		} catch (IndexOutOfBoundsException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug(e);
		} catch (UnsupportedFieldException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug(e);
		}

		// Reached when neither field is supported or one of the caught exceptions was thrown.
		return null;
	}

	/**
	 * Queries _pimList on each call rather than the cached flags, and joins elements 3, 0 and 1 in
	 * that order. {"Ann","Lee",x,"Dr"} gives "Dr Ann Lee", returned as the decimal text of its
	 * String.hashCode. It returns null when no part is found, and exceptions from getStringArray
	 * propagate.
	 */
	protected String getDeterminingFieldsHashCode(final PIMItem a_PimItem) {
		String sDisplayName = null;
		if (_pimList.isSupportedField(105)) {
			try {
				sDisplayName = a_PimItem.getString(105, 0);
				if(sDisplayName != null) {
					return String.valueOf(sDisplayName.hashCode());
				}
			} catch (IndexOutOfBoundsException e) {
				if (AppConfig.DEBUG)
					AndroidDBLogger.debug("getHashCodeOnDeterminingFields() - No Formatted name, we build it");
			}
		}
		
		if (_pimList.isSupportedField(106)) {
			final String[] names = a_PimItem.getStringArray(106, 0);

			if(names != null && names.length > 3 && names[3] != null)
				sDisplayName = names[3];
			if(names != null && names.length > 0 && names[0] != null) {
				if(sDisplayName != null)
					sDisplayName += " " + names[0];
				else
					sDisplayName = names[0];
			}
			if(names != null && names.length > 1 && names[1] != null) {
				if(sDisplayName != null)
					sDisplayName += " " + names[1];
				else
					sDisplayName = names[1];
			}
		}
		return sDisplayName != null ? String.valueOf(sDisplayName.hashCode()) : null;
	}


	@Override
	protected void initEncoder() {
		// Built once and reused. It takes the old-encoding choice from the device at first use.
		if (_pimObjectEncoder == null) {
			_pimObjectEncoder = new BContactObjectEncoder(_pimList, _xmlStrParam, _ListIAdditionalPIM, DeviceFactory.getInstance().oldEncoding());
		}
	}

	@Override
	protected PIMItem convertItemAfterDecode(int a_DatabaseType, PIMItem a_PIMItem) throws SyncException {
		return a_PIMItem;
	}


	@Override
	protected String getExtendedFieldValue(final PIMItem a_PimItem, final int a_FieldId) {
		return null;
	}


    @Override
	public int getAttributes(final PIMItem a_PimItem, final int a_FieldId, final int a_ValueIndex) {
		int attributes = super.getAttributes(a_PimItem, a_FieldId, a_ValueIndex);

		if (a_FieldId == 115) {
			// For field 115 only, bit 0x80 is cleared when the encoder supports 128 for that
			// field: attributes 0x81 become 0x01.
			if ((attributes & 0x80) > 0 &&
					_pimObjectEncoder.isSupported(a_FieldId, 128)) {
				// Clear attribute 0x80 when the encoder supports it for this field
				attributes = attributes & ~0x80;
			}
		}

		return attributes;
	}

	@Override
	protected long getHashCode(final PIMItem a_PimItem, final boolean a_MayNeedReload) {
		// Combines the item's hash with the additional list's hash, so a change in either changes
		// the result. The int is widened to long.
		int hashcode = a_PimItem.hashCode();
		if (_ListIAdditionalPIM != null) {
			hashcode = BUtils.combineHash(hashcode, _ListIAdditionalPIM.hashCode());
		}
		return hashcode;
	}

	/**
	 * This method is called after the end of an operation on item : add, delete or replace
	 *
	 * @param a_SyncId SyncId of the item
	 * @param a_ServerId server id of the item
	 * @param a_nError status of the operation
	 */
	@Override
	public void itemStatus(final TSyncId a_SyncId, final String a_ServerId, final int a_nError) {

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("BContactConnector.itemStatus  - Item id : " + a_SyncId._id);
		}

		// In state 1 with a server id, the mapping is updated only in server-id mode, and the
		// contact UID is updated in both modes. In state 3 with status 200, the contact's extra
		// info is removed. Any other case only reaches the additional list.
		if (a_SyncId._state == 1 && a_ServerId != null) {
			if (this.mUseServerId) {
				BMappingFactory.update(this._parameters.mContext, _DbId, a_SyncId._id, a_ServerId);
			}

			((ContactList) _pimList).updateContactUID(a_SyncId._id, a_ServerId);
		} else if (a_SyncId._state == 3 && a_nError == 200) {
			((ContactList) _pimList).deleteContactExtraInfo(a_SyncId._id);
		}

		// The additional list is notified after the contact list, whatever the state or error.
		if (_ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.itemStatus(a_SyncId, a_nError);
		}
	}

}

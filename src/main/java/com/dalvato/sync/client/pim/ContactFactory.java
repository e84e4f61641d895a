package com.dalvato.sync.client.pim;

import android.content.Context;

import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim20.BContactList;
import com.dalvato.tools.VersionTools;

import java.io.IOException;
import java.util.Map;

/**
 * Utility class for creating PIMList objects.
 * 
 * 
 */
public class ContactFactory {

	private static final boolean SYNC_OPTIM = false;

	/**
	 * Create contact list instance
	 * 
	 * @param a_DbId
	 *            database identifier
	 * @param a_Param
	 *            contact parameters
	 * @param a_strXMLParam
	 *            optional XML parameters
	 * @param a_ListIAdditionalPIM
	 *            the recognized extensions
	 * @return a new contact list
	 * @throws IOException
	 *             if an error occurs
	 */
	public static final PIMList getContactList(int a_DbId, Object a_Param, Map<String, String> a_strXMLParam,
            ListIAdditionalPIM a_ListIAdditionalPIM, ListIAccountPIM a_ListIAccountPIM) throws IOException {
		// SDK 5 and above get the pim20 list, which also takes a device and the account
		// extensions. Below 5 the pim16 list is used, and a_ListIAccountPIM is not passed on.
		final PIMList pimList;

		// check android os version
		if (VersionTools.getSdkVersion() >= 5) {
			// On this branch a_Param must be a Context, because it is cast for createDevice. Any
			// other type throws ClassCastException.
			pimList = new BContactList(a_DbId,
                    a_Param,
                    a_strXMLParam,
                    AndroidDeviceFactory.createDevice((Context) a_Param),
                    a_ListIAdditionalPIM, a_ListIAccountPIM);
		} else {
			pimList = new com.dalvato.sync.client.pim16.BContactList(a_DbId, a_Param, a_strXMLParam, a_ListIAdditionalPIM);
		}
		return pimList;
	}
}

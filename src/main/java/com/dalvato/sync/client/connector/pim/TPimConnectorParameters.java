/*
 * Adds to the common connector parameters the account used as item group and the formatted-name
 * order flag; the context and the configuration map go to TConnectorParameters unchanged.
 */
package com.dalvato.sync.client.connector.pim;

import com.dalvato.sync.client.connector.TConnectorParameters;

import java.util.Map;

/**
 * Parameters of the PIM connectors (contacts, events, tasks), handed to BPimConnector.init under
 * the key "UI".
 */
public class TPimConnectorParameters extends TConnectorParameters {

	/**
	 * Group of the items to synchronize: the name of the account the sync runs for, null for all.
	 */
	public String GroupId;

	/**
	 * True when a formatted name built from the name parts keeps the family name first.
	 */
	public boolean DontReverseFormattedName;

	/**
	 * @param a_Context application context
	 * @param a_AccountName account the sync runs for, may be null
	 * @param a_DontReverseFormattedName see DontReverseFormattedName
	 * @param a_strParams connector parameters from the configuration
	 */
	public TPimConnectorParameters(final Object a_Context, final String a_AccountName,
			final boolean a_DontReverseFormattedName, final Map a_strParams) {
		// The context and configuration map are handled by TConnectorParameters; GroupId takes
		// a_AccountName exactly as given, null included.
		super(a_Context, a_strParams);
		GroupId = a_AccountName;
		DontReverseFormattedName = a_DontReverseFormattedName;
	}
}

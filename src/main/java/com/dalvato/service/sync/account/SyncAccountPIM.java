/*
 * Builds the contact query selection from the saved accounts table, matching contacts of
 * non-excluded saved accounts or with both account name and type null; init and configure keep no
 * state.
 */
package com.dalvato.service.sync.account;

import android.content.Context;

import com.dalvato.account.ContactAccount;
import com.dalvato.sync.client.engine.pim.api.IAccountPIM;

import java.util.List;
import java.util.Map;

/**
 * SyncAccountPIM provides the contact query selection restricted to the saved accounts which are not excluded. <br>
 */

public class SyncAccountPIM implements IAccountPIM {

	@Override
	public void init(Object a_Context) {
	}
	
	@Override
	public void configure(@SuppressWarnings("rawtypes") Map a_Params) {}

	@Override
	public String getQuerySelection(Object a_Context) {
		StringBuilder aSelectionClause = null;
		List<ContactAccount> accounts = SyncAccountTool.getSavedAccount((Context) a_Context);
		// No saved accounts leaves the clause null, so an empty selection is returned; if every
		// saved account is excluded, only the null-name-and-type condition remains.
		if (accounts.size()>0) {
			aSelectionClause = SyncAccountTool.getNotExcludedAccountQueryString((Context) a_Context, accounts ,true);
		}
		return (aSelectionClause != null)?aSelectionClause.toString():"";
	}

}

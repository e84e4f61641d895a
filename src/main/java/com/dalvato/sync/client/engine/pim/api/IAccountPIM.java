package com.dalvato.sync.client.engine.pim.api;

import java.util.Map;

/**
 * Restricts a PIM list to some accounts. Implementations are created by class name from the
 * connector configuration ("accountPIMs").
 */
public interface IAccountPIM {

	/**
	 * @param a_Context the application context
	 */
	void init(Object a_Context);

	/**
	 * @param a_Params the configuration entry of the implementation
	 */
	void configure(Map a_Params);

	/**
	 * @param a_Context the application context
	 * @return an SQL selection on the raw contacts, "" to select every account
	 */
	String getQuerySelection(Object a_Context);
}

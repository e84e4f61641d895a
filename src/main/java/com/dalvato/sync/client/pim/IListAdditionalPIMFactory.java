package com.dalvato.sync.client.pim;

/**
 * Creates, for one connector, the additional PIMs and the account PIMs declared in its
 * configuration. It is handed to IDataConnector.initConnector by the connector factory.
 */
public interface IListAdditionalPIMFactory {

	/**
	 * @return the additional PIMs of the connector
	 */
	ListIAdditionalPIM newListIAdditionalPIM();

	/**
	 * @return the account PIMs of the connector
	 */
	ListIAccountPIM newListIAccountPIM();
}

package com.dalvato.sync.client.engine.engineclient;

import java.io.IOException;
import java.util.Map;

/**
 * Creates the connectors of the databases.
 */
public interface IConnectorFactory
{
	/**
	 * Creates and initializes the connector of a database.
	 * 
	 * @param a_DbId database id
	 * @param a_Param context handed to the connector
	 * @return the connector, null if none is declared
	 */
	public IDataConnector newConnector(int a_DbId, Object a_Param) throws IOException;

	/**
	 * @return ids of the declared databases
	 */
	public int[] getDeclaredDbIds();

	/**
	 * @return the configuration parameters of the connector of a database
	 */
	public Map getXmlParameters(int a_DbId);

	/**
	 * @return the sync name of a database (as "./Photo")
	 */
	public String getDatabaseName(int a_DbId);

	/**
	 * @return the id of a database from its sync name, -1 if unknown
	 */
	public int getDatabaseId(String a_DbName);
}

/*
 * Callback interface WbXmlParser drives for each element. startElement comes with the code page,
 * root flag, token and attributes, content arrives through one of the dataElement overloads, and
 * endElement follows with the same page and token. Text content may pause parsing.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Events of WbXmlParser. a_Ext is the code page of the tag, a_Id its token (without the content
 * and attribute bits). The stream returned by startElement, when not null, receives the opaque
 * data of that element directly.
 */
public interface IWbXmlEvent
{
	public TOutputStream startElement(int a_Ext, boolean a_RootExt, int a_Id, Hashtable a_Attributes) throws IOException;

	public void endElement(int a_Ext, int a_Id) throws IOException;

	/** @return true to suspend the parsing after this text */
	public boolean dataElement(String a_Data) throws IOException;

	public void dataElement(byte[] a_Data) throws IOException;

	/** a part of an opaque data of a_Size bytes in all */
	public void dataElement(byte[] a_Data, int a_Size) throws IOException;
}

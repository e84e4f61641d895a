package com.dalvato.sync.client.engine.xml;

import java.util.Map;

/**
 * Receiver of the element events of an XML parser.
 */
public interface IXmlEvent {

	/**
	 * Start of an element.
	 *
	 * @param a_Name name of the element.
	 * @param a_Attributes attributes of the element, name to value.
	 */
	public void startElement(String a_Name, Map a_Attributes);

	/**
	 * End of an element.
	 *
	 * @param a_Name name of the element.
	 */
	public void endElement(String a_Name);

	/**
	 * Text content of the element being closed.
	 *
	 * @param a_Data the text.
	 */
	public void dataElement(String a_Data);
}

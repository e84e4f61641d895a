/*
 * Checked exception, so callers must catch or declare it; its message is built from the numeric
 * code, and the underlying error is kept as the cause.
 */
package com.dalvato.sync.client.engine.xml;

/**
 * Error raised by the XML parser: code 2 when the input cannot be opened, 3 when it cannot be
 * read or parsed.
 */
public class XmlParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param a_Code error code.
	 * @param a_Cause the underlying error.
	 */
	public XmlParserException(int a_Code, Throwable a_Cause) {
		super("XML parser error " + a_Code, a_Cause);
	}
}

/*
 * Pairs a content type with its version; both start null.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * A content type and its version (DevInf CTType, VerCT).
 */
public class TEncodingInf
{
	public String	ContentType;
	public String	Version;

	public TEncodingInf()
	{
		super();
	}
}

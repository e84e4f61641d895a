/*
 * Plain holder whose keyword and property-name arrays stay null until the caller fills them.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * DevInf FilterCap: the filter grammar (Type, Version), its keywords and property names.
 */
public class TFilterCapabilities
{
	public String	Type;
	public String	Version;
	public String[]	KeyWords;
	public String[]	PropNames;

	public TFilterCapabilities()
	{
		super();
	}
}

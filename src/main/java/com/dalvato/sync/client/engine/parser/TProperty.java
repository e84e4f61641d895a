/*
 * Plain holder of one property, with its parameters as TPropParam entries, all null at first.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * DevInf Property: a field name, its allowed values and its parameters.
 */
public class TProperty
{
	public String		Name;
	public String[]		ValEnums;
	public TPropParam[]	PropParams;

	public TProperty()
	{
		super();
	}
}

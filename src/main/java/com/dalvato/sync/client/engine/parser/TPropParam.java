/*
 * Plain holder; ValEnums is null until set, like the name and type.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * DevInf PropParam: a parameter name, its data type and its allowed values.
 */
public class TPropParam
{
	public String	Name;
	public String	Type;
	public String[]	ValEnums;

	public TPropParam()
	{
		super();
	}
}

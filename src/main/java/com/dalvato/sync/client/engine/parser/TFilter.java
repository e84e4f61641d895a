/*
 * Plain holder of a filter; the fields are listed as TProperty entries, and every field starts
 * null.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * SyncML Filter of a Target: a record expression, a filter type (INCLUSIVE, EXCLUSIVE, BACKUP)
 * and the fields to exchange, typed as device information properties.
 */
public class TFilter
{
	public String		Record;
	public String		FilterType;
	public String		FieldType;
	public TProperty[]	FieldProperties;

	public TFilter()
	{
		super();
	}
}

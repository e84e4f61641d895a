/*
 * A single address holder reused for all four roles; LocName and Filter stay null unless set.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * SyncML Source, Target, SourceParent or TargetParent: a URI, an optional name and, for a
 * Target, an optional filter.
 */
public class TSourceTarget
{
	public String	LocUri;
	public String	LocName;
	public TFilter	Filter;

	public TSourceTarget()
	{
		super();
	}
}

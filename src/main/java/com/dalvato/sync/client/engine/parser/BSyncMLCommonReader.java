/*
 * Holds the current element id that subclass readers set and test.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Base of the WBXML readers: the global id (SYNCMLENUM.TagTable) of the element being read.
 */
public class BSyncMLCommonReader
{
	protected int	_currentTag;

	public BSyncMLCommonReader()
	{
		super();
	}
}

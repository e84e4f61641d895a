/*
 * Plain holder; Size, Last, Next and MaxObjSize are strings, so a missing value is simply null
 * rather than a sentinel number, and FieldLevel defaults to false.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * SyncML meta information (MetInf code page). Numbers are kept as their text. Also used for the
 * Chal of a Status, whose NextNonce is Base64 text.
 */
public class TMetaInf
{
	public String	Type;
	public String	Format;
	public String	Version;
	public String	EMI;
	public String	Size;
	public String	Last;
	public String	Next;
	public String	MaxObjSize;
	public String	NextNonce;
	public boolean	FieldLevel;

	public TMetaInf()
	{
		super();
	}
}

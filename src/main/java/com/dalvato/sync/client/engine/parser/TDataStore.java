/*
 * Plain data holder for one datastore description; every field starts at its Java default (null, 0
 * or false) and is filled in by the caller.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * DevInf DataStore. Encoding is what the datastore sends (Tx-Pref, Tx), Decoding what it
 * receives (Rx-Pref, Rx). SyncModes are the SyncCap SyncType values. Memory (DSMem) is not
 * exchanged.
 */
public class TDataStore
{
	public String					SourceRef;
	public String					DisplayName;
	public int						MaxGuidSize;
	public TEncodingInf				DecodingPref;
	public TEncodingInf[]			Decoding;
	public TEncodingInf				EncodingPref;
	public TEncodingInf[]			Encoding;
	public TSyncCapabilities[]		SyncCapabilities;
	public Object					Memory;
	/**
	 * Defaults to false, so a datastore is described as flat unless the caller sets it.
	 */
	public boolean					SupportHierarchicalSync;
	public int[]					SyncModes;
	public TEncodingInf				FilterRx;
	public TFilterCapabilities		FilterCapabilities;

	public TDataStore()
	{
		super();
	}
}

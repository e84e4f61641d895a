/*
 * Plain holder of one item: its addressing (Source, Target and their parents), its meta
 * information and its payload, all null or false until set.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * SyncML Item. Its data is either Data, the bytes produced by Writer, or a device information
 * (DevInf). Truncated is the MoreData flag of a chunk that is not the last one.
 */
public class TItem
{
	public TSourceTarget	Source;
	public TSourceTarget	Target;
	public TSourceTarget	SourceParent;
	public TSourceTarget	TargetParent;
	public TMetaInf			Meta;
	public byte[]			Data;
	public boolean			Truncated;
	public IEncoderWriter	Writer;
	public TDevInf			DevInf;

	public TItem()
	{
		super();
	}
}

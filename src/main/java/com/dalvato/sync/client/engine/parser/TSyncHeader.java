/*
 * Plain holder of a message header; MaxMsgSize defaults to 0 and is therefore left out, and
 * Credential starts null.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * SyncML SyncHdr. MaxMsgSize is sent when positive.
 */
public class TSyncHeader
{
	public String			VersionDtd;
	public String			VersionProto;
	public String			SessionId;
	public int				MsgId;
	public String			ResponseUri;
	public int				MaxMsgSize;
	public TSourceTarget	Source;
	public TSourceTarget	Target;
	public TCredential		Credential;

	public TSyncHeader()
	{
		super();
	}
}

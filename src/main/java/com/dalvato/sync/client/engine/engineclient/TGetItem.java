/*
 * Records one server Get, filled in one step by the constructor; the fields stay public and
 * writable.
 */
package com.dalvato.sync.client.engine.engineclient;

/**
 * A Get of the server for item Id of a datastore (target "<database>/<id>"), to be answered by a
 * Results referring to command CmdRef of message MsgRef.
 */
public class TGetItem
{
	public String	TargetRef;
	public int		MsgRef;
	public int		CmdRef;
	public String	Id;

	/**
	 * Only copies its arguments; no value is checked here.
	 */
	public TGetItem(String a_TargetRef, int a_MsgRef, int a_CmdRef, String a_Id)
	{
		super();
		TargetRef = a_TargetRef;
		MsgRef = a_MsgRef;
		CmdRef = a_CmdRef;
		Id = a_Id;
	}
}

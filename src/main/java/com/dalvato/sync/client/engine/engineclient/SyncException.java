/*
 * Adds the id of an item to the numeric failure type and the message that BHttpException carries.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.http.BHttpException;

/**
 * Failure of the synchronization engine or of a connector. The exception type tells the kind
 * of failure (1 security, 2 no login, 3 no password, 4 no URL, 5 open failed, 9 generic, 10
 * decoding, 11 not found, 18 database full, 22 no connector, 28 SSL...); getId() names the item
 * concerned, if any. It is a BHttpException so that the transport can report an SSL failure
 * (type 28) through it.
 */
public class SyncException extends BHttpException
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Stays null when either of the shorter constructors is used.
	 */
	private final String		_id;

	public SyncException(int a_ExceptionType)
	{
		// Both shorter constructors go through the three-argument one, so the type always reaches
		// BHttpException.
		this(a_ExceptionType, null, null);
	}

	public SyncException(int a_ExceptionType, String a_Message)
	{
		this(a_ExceptionType, a_Message, null);
	}

	public SyncException(int a_ExceptionType, String a_Message, String a_Id)
	{
		super(a_ExceptionType, a_Message);
		_id = a_Id;
	}

	/**
	 * @return the id of the item concerned, null if none
	 */
	public String getId()
	{
		return _id;
	}
}

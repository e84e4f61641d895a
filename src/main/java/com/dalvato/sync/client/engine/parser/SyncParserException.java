/*
 * Carries a numeric error kind together with either a text message or an int parameter, so a
 * caller can tell a full message from a read failure and learn how much room is left.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Failure while writing a SyncML or WBXML document. Type 7 means the message is full; the int
 * parameter then gives the number of item data bytes that still fit in it.
 */
public class SyncParserException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	/** the message has no room left for the command */
	public static final int		MESSAGE_FULL		= 7;

	/** the item data could not be read */
	public static final int		READ_ERROR			= 8;

	private final int			_exceptionType;
	private final int			_intParameter;

	public SyncParserException(int a_ExceptionType, String a_Message)
	{
		super(a_Message);
		_exceptionType = a_ExceptionType;
		// A text message comes without a count, so getIntParameter returns 0 here.
		_intParameter = 0;
	}

	public SyncParserException(int a_ExceptionType, int a_IntParameter)
	{
		// The text is built from both numbers; e.g. type 7 with 120 gives "SyncML writer error 7
		// (120)".
		super("SyncML writer error " + a_ExceptionType + " (" + a_IntParameter + ")");
		_exceptionType = a_ExceptionType;
		_intParameter = a_IntParameter;
	}

	public int getExceptionType()
	{
		return _exceptionType;
	}

	public int getIntParameter()
	{
		return _intParameter;
	}
}

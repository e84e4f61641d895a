package com.dalvato.sync.client.engine.pim.api;

/**
 * This exception is thrown when an abnormal event occurs. It may hold the id
 * of the PIMItem raising the exception.
 */
public class PIMException extends Exception {
	/** Serial version id. */
	private static final long serialVersionUID = 1L;

	/** The reason code raised by the exception. */
	private int _reason;

	/** The item failling */
	private String _id;

	/**
	 * Contructor
	 */
	public PIMException() {
		super();
	}

	/**
	 * Contructor with a message
	 * 
	 * @param a_DetailMessage message to contain into the exception
	 */
	public PIMException(String a_DetailMessage) {
		// Leaves _reason at Java's default 0 and _id at null, as the no-argument constructor does.
		super(a_DetailMessage);
	}

	/**
	 * Contructor
	 * 
	 * @param a_DetailMessage message to contain into the exception
	 * @param a_Reason reason of the exception
	 */
	public PIMException(String a_DetailMessage, int a_Reason) {
		super(a_DetailMessage);

		_reason = a_Reason;
	}

	/**
	 * Contructor
	 * 
	 * @param a_DetailMessage message to contain into the exception
	 * @param a_Reason reason of the exception
	 * @param a_Id id of the item raising the exception
	 */
	public PIMException(String a_DetailMessage, int a_Reason, String a_Id) {
		super(a_DetailMessage);

		_reason = a_Reason;
		// a_Id may be null; getId then returns null, just as after the shorter constructors.
		_id = a_Id;
	}

	/**
	 * Getter for the exception's reason. If no reason has been specified during the creation of the
	 * exception, the value PIMException.FEATURE_NOT_SUPPORTED is returned.
	 * 
	 * @return the exception's reason
	 */
	public int getReason() {
		// A reason that was never set stays 0, which equals FEATURE_NOT_SUPPORTED, so a
		// message-only exception reports that reason rather than GENERAL_ERROR.
		return _reason;
	}

	/**
	 * Getter for the id of the exception.
	 * 
	 * @return the id
	 */
	public String getId() {
		// Null unless the three-argument constructor received a non-null id.
		return _id;
	}

	/** Feature not supported reason. */
	public static final int FEATURE_NOT_SUPPORTED = 0;

	/** General error reason. */
	public static final int GENERAL_ERROR = 1;

	/** List closed reason. */
	public static final int LIST_CLOSED = 2;

	/** List not accessible reason. */
	public static final int LIST_NOT_ACCESSIBLE = 3;

	/** Max categories exceeded reason. */
	public static final int MAX_CATEGORIES_EXCEEDED = 4;

	/** Unsupported version reason. */
	public static final int UNSUPPORTED_VERSION = 5;

	/** Update error reason. */
	public static final int UPDATE_ERROR = 6;

	/** Database open error reason. */
	public static final int DATABASE_OPEN_ERROR = 7;

	/** Out of filter item. */
	public static final int OUT_OF_FILTER = 8;

	/** Leave filter item. */
	public static final int LEAVE_FILTER = 9;

	/** Empty favorie. */
	public static final int EMPTY_FAVE = 10;

	/** No editable item. */
	public static final int NO_EDITABLE_ITEM = 11;

	/** item to be saved is not valid. */
	public static final int ITEM_INVALID = 12;

	/** No calendar exception. */
	public static final int NO_CALENDAR = 13;

	/** Calendar not selected exception. */
	public static final int UNDECIDED_CALENDAR = 14;
}

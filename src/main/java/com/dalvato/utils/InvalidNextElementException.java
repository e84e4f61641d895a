package com.dalvato.utils;

import java.util.NoSuchElementException;

/**
 * A NoSuchElementException that also carries the id of the element that could not be returned.
 */
public class InvalidNextElementException extends NoSuchElementException {

	public InvalidNextElementException(String detailMessage, String a_Id) {
		super(detailMessage);

		_id = a_Id;
	}

	/**
	 * ID of the object which was causing failure to get next element.
	 */
	private String _id;

	public String getId() {
		return _id;
	}

}

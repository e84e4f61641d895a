/*
 * Unchecked exception that carries only a message, so callers need not declare it; its
 * serialVersionUID is fixed at 1.
 */
package com.dalvato.sync.client.engine.pim.api;

/**
 * Thrown when a field is not supported by the list of an item (JSR 75 UnsupportedFieldException).
 */
public class UnsupportedFieldException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedFieldException(String a_Message) {
		super(a_Message);
	}
}

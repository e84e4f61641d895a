/*
 * Checked exception carrying a map of per-database errors, keyed by database uid; the map is kept
 * by reference and getErrors returns it as it is.
 */
package com.dalvato.sync.client.engine.engineclient;

import java.util.HashMap;

/**
 * Batch mode errors.
 */
public class BatchModeException extends Exception
{
	HashMap _errors;

	/**
	 * Creates the exception.
	 * @param a_errors <KEY, VALUE>
	 * 			String: database uid
	 * 			String: error content
	 */
	public BatchModeException(HashMap a_errors)
	{
		_errors = a_errors;
	}

	/**
	 * Gets errors.
	 * @return HashMap errors. <KEY, VALUE> String: database uid String: error content
	 */
	public HashMap getErrors()
	{
		return _errors;
	}

}

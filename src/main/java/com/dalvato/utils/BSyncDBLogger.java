/*
 * Logger class of the sync engine that inherits its logging API from AndroidDBLogger and adds a
 * static slot for a logger instance.
 */
package com.dalvato.utils;

import com.dalvato.sync.client.config.AndroidDBLogger;

/**
 * Logging entry point of the sync engine. Its static API (debug, info, warn, error,
 * isInDebugMode...) is the one of AndroidDBLogger, the logger of this platform.
 */
public class BSyncDBLogger extends AndroidDBLogger {

	/** Logger instance installed by the launcher */
	private static ISyncDBLogger sLogger;

	/**
	 * Installs the logger of the platform.
	 * 
	 * @param a_Logger logger instance
	 */
	public static void init(ISyncDBLogger a_Logger) {
		// Each call replaces the instance stored by the previous one.
		sLogger = a_Logger;
	}
}

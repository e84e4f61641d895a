/*
 * Logging contract of the sync engine: two flags report whether debug or verbose traces are
 * wanted, debug and error messages come with or without a throwable, and warnings only as text.
 */
package com.dalvato.utils;

/**
 * Logger of the sync engine, handed to BSyncDBLogger.init.
 */
public interface ISyncDBLogger {

	/** @return true when debug traces are logged */
	public boolean isDebugMode();

	/** @return true when verbose traces are logged */
	public boolean isTraceMode();

	public void logD(String a_Text);

	public void logD(String a_Text, Throwable a_Throwable);

	public void logE(String a_Text);

	public void logE(String a_Text, Throwable a_Throwable);

	public void logW(String a_Text);
}

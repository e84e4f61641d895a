/*
 * Tracks the destination of one streamed item together with its progress; currentSize and
 * totalSize both start at 0 until the caller sets them.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.OutputStream;

/**
 * Destination of streamed item data. currentSize counts the bytes written so far, totalSize is
 * the expected total (bytes beyond it are dropped). id names the item whose data goes there.
 */
public class TOutputStream
{
	public String		id;
	public OutputStream	outputStream;
	public long			currentSize;
	public long			totalSize;

	public TOutputStream()
	{
		super();
	}
}

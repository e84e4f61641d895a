package com.dalvato.sync.client.engine.parser;

/**
 * Item data written by its encoder straight into a message, chunk by chunk, instead of being
 * held in TItem.Data.
 */
public interface IEncoderWriter
{
	/** @return the number of payload bytes in the current chunk */
	public int getDataSize();

	/** @return the exact number of bytes encode(WbXmlWriter) writes for the current chunk */
	public int getEncodedSize();

	/** writes the current chunk */
	public void encode(WbXmlWriter a_Writer) throws SyncParserException;
}

/*
 * Stores the suspend records as a count followed by each record's length and bytes, so a resume
 * rebuilds the list as it was written. add creates the list on first use, and a load or
 * setDefaultValues leaves null instead of an empty list, which getByteArrays passes on.
 */
package com.dalvato.sync.client.engine.engineclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Records of a suspended sync, one per database, kept to resume it. Each record is the byte
 * array written by BSyncManager.suspend().
 */
public class BSuspendInfos extends BPersistentObject
{
	private static final String OBJECT_ID = "suspendinfos";

	/** Records (byte[]), null when none is held */
	private Vector _byteArrays;

	/**
	 * @param a_Context application context
	 */
	public BSuspendInfos(Object a_Context)
	{
		super(a_Context);
	}

	/**
	 * @param a_Context application context
	 * @param a_Count expected number of records
	 */
	public BSuspendInfos(Object a_Context, int a_Count)
	{
		super(a_Context);
		// Sets only the initial capacity; the list starts empty.
		_byteArrays = new Vector(a_Count);
	}

	/**
	 * Adds the record of a database.
	 */
	public void add(byte[] a_Data)
	{
		if (_byteArrays == null) {
			_byteArrays = new Vector();
		}
		_byteArrays.addElement(a_Data);
		_hasChanged = true;
	}

	/**
	 * @return the records (byte[]), null if none was added or loaded
	 */
	public Vector getByteArrays()
	{
		return _byteArrays;
	}

	/**
	 * The object id carries the custom prefix (the device id), so the records of another device
	 * are not found.
	 */
	@Override
	public String getObjectId()
	{
		return _objectIdCustomPrefix + OBJECT_ID;
	}

	@Override
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException
	{
		int count = a_DataInputStream.readInt();
		Vector byteArrays = new Vector(count);
		for (int i = 0; i < count; i++) {
			// The length read sizes the buffer and readFully fills all of it, throwing
			// EOFException if the stream ends first.
			byte[] data = new byte[a_DataInputStream.readInt()];
			a_DataInputStream.readFully(data);
			byteArrays.addElement(data);
		}
		// An empty list loads as null, so a saved empty list and no list look the same to callers.
		_byteArrays = (count > 0) ? byteArrays : null;
	}

	@Override
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException
	{
		int count = (_byteArrays == null) ? 0 : _byteArrays.size();
		a_DataOutputStream.writeInt(count);
		for (int i = 0; i < count; i++) {
			byte[] data = (byte[]) _byteArrays.elementAt(i);
			a_DataOutputStream.writeInt(data.length);
			a_DataOutputStream.write(data);
		}
	}

	@Override
	public void setDefaultValues()
	{
		_byteArrays = null;
	}
}

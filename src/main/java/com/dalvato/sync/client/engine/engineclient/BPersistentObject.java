/*
 * Base of the engine's stored objects: a subclass gives its storage id, its stream format and its
 * defaults, and this class routes load, save, clean and alreadyExist to a persistence manager
 * built from the context. The subclass methods give that manager the stored format and the values
 * to fall back on.
 */
package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.sync.client.dao.BPersistenceManagerFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Object of the sync engine stored by an IPersistenceManager under its object id.
 */
public abstract class BPersistentObject
{
	/** Set when a value changed since the last load or save */
	protected boolean _hasChanged;

	/** Prefix of the object id, set by setObjectIdCustomPrefix */
	protected String _objectIdCustomPrefix = "";

	/** Set by the persistence manager: true when the last load read the stored object */
	private boolean _loadedSuccessfully;

	private IPersistenceManager _persistenceManager;

	/**
	 * @param a_Context application context
	 */
	public BPersistentObject(Object a_Context)
	{
		// The context is cast to an Android Context, so any other object passed here throws
		// ClassCastException.
		_persistenceManager = BPersistenceManagerFactory.createInstance((Context) a_Context);
	}

	/**
	 * @return the id the object is stored under
	 */
	public abstract String getObjectId();

	/**
	 * Reads the values written by writeInfosToOutputStream.
	 */
	public abstract void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException;

	/**
	 * Writes the values of the object.
	 */
	public abstract void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException;

	/**
	 * Sets the values of an object never stored.
	 */
	public abstract void setDefaultValues();

	/**
	 * Reads the stored object, or sets the default values when nothing can be read.
	 */
	public void load()
	{
		_persistenceManager.load(this);
		// Cleared after the read so values just loaded do not count as changes.
		_hasChanged = false;
	}

	/**
	 * Stores the object if it has changed.
	 */
	public void save()
	{
		_persistenceManager.save(this);
	}

	/**
	 * Removes the stored object and goes back to the default values.
	 */
	public void clean()
	{
		_persistenceManager.clean(this);
		// Defaults are set after the stored object is removed and _hasChanged is cleared, so the
		// object then matches one never stored.
		setDefaultValues();
		_hasChanged = false;
	}

	/**
	 * @return true if the object is stored
	 */
	public boolean alreadyExist()
	{
		return _persistenceManager.alreadyExist(this);
	}

	/**
	 * Sets the prefix of the object id, used to tell the objects of several owners apart.
	 */
	public void setObjectIdCustomPrefix(String a_Prefix)
	{
		// A null prefix becomes no prefix, so ids built as prefix plus name never begin with the
		// text null.
		_objectIdCustomPrefix = (a_Prefix == null) ? "" : a_Prefix;
	}

	public boolean hasChanged()
	{
		return _hasChanged;
	}

	public void setHasChanged(boolean a_HasChanged)
	{
		_hasChanged = a_HasChanged;
	}

	public void setLoadedSuccesfully(boolean a_LoadedSuccessfully)
	{
		_loadedSuccessfully = a_LoadedSuccessfully;
	}
}

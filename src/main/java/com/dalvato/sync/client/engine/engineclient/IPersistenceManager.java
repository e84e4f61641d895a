package com.dalvato.sync.client.engine.engineclient;

/**
 * Storage of the persistent objects of the sync engine.
 */
public interface IPersistenceManager
{
	/**
	 * Reads the object, or sets its default values when it cannot be read.
	 */
	public void load(BPersistentObject a_PersistentObject);

	/**
	 * Writes the object if it has changed.
	 */
	public void save(BPersistentObject a_PersistentObject);

	/**
	 * Removes the stored object.
	 */
	public void clean(BPersistentObject a_PersistentObject);

	/**
	 * @return true if the object is stored
	 */
	public boolean alreadyExist(BPersistentObject a_PersistentObject);

	/**
	 * @return the stored size of the object
	 */
	public int getSize(BPersistentObject a_PersistentObject);
}

/*
 * Mutable progress record that the engines fill and pass with each sync event. It is reset between
 * uses by clear().
 */
package com.dalvato.sync.client.engine.engineclient;

/**
 * Progress information handed with a sync event: counts of the current database and the item
 * being sent or received.
 */
public class TSyncInf
{
	/** Number of items to send or receive */
	public int ItemCount;
	/** Number of folders to send or receive */
	public int FolderCount;
	/** Number of items already sent or received */
	public int SendedItem;
	/** Number of folders already sent or received */
	public int SendedFolder;
	/** Size of the current item, or of the whole transfer for event 24 */
	public long Size;
	/** Bytes of the current item already sent or received */
	public long SendedSize;
	/** Display name of the current item */
	public String Display;
	/** Id of the current item */
	public String ItemId;
	/** The current item is a folder */
	public boolean Folder;

	/**
	 * Resets every count and the current item.
	 */
	public void clear()
	{
		ItemCount = 0;
		FolderCount = 0;
		SendedItem = 0;
		SendedFolder = 0;
		Size = 0;
		SendedSize = 0;
		Display = null;
		ItemId = null;
		Folder = false;
	}

	/**
	 * True when no item is in progress: no item id, name or size is held. The counts are not
	 * looked at, since the engines set them again before every event.
	 */
	public boolean isEmpty()
	{
		// With ItemCount 5 and SendedItem 2 but no ItemId, Display or size set, the object still
		// reads as empty.
		return ItemId == null && Display == null && Size == 0 && SendedSize == 0;
	}
}

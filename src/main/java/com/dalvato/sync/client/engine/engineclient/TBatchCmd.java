package com.dalvato.sync.client.engine.engineclient;

/**
 * This class represents a batch command
 */
public class TBatchCmd 
{
	public static final int TYPE_ADD = 1;
	public static final int TYPE_REPLACE = 2;
	public static final int TYPE_DELETE = 3;
	
	/**
	 * Holds one of the TYPE_ constants. Deletes use DeleteUid, while adds and replaces use SyncId
	 * and SyncItem.
	 */
	public int Type;
    public TSyncId SyncId;
    public String DeleteUid;
    public TSyncItem SyncItem;
    /**
     * Not set by the constructor, so it starts at 0.
     */
    public int RetCode;
    
    /**
     * This class represents a batch command
     * 
     * @param a_type
     *            should be one the following value type_xxx
     * @param a_SyncId
     *            the add/replace sync id
     * @param a_DeleteUid
     *            the uid to delete
     * @param a_SyncItem
     *            the add/replace item
     */
	public TBatchCmd(int a_type, TSyncId a_SyncId, String a_DeleteUid, TSyncItem a_SyncItem)
	{
		Type = a_type;
		SyncId = a_SyncId;
		DeleteUid = a_DeleteUid;
		SyncItem = a_SyncItem;
	}
}

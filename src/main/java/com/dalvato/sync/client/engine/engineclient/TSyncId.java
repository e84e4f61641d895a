package com.dalvato.sync.client.engine.engineclient;

/**
 * This class gives information about a synchronised item
 */
public class TSyncId
{
    /**
     * STATUS_ values go in mStatus and STATE_ values go in _state.
     */
    public static final int STATUS_ON_SERVER = 0;
    public static final int STATUS_FAILED = 1;
    public static final int STATUS_TRY_AGAIN = 2;

    public static final int STATE_NO_CHANGE = 0;
    public static final int STATE_NEW = 1;
    public static final int STATE_UPDATED = 2;
    public static final int STATE_DELETED = 3;
    public static final int STATE_TRUNCATED = 4;
    
    /**
     * No constructor sets this, so it starts false.
     */
    public boolean mUseServerId;   //by default, use client id
    public String _id;              //the given id
    public String mSyncId;         //the syncid in the syncml server
    public long _hashcode;             //the hashcode (or modif date or..)
    public String _streamHashCode;     //the hashcode of the item stream

    /**
     * Constructors that take no date leave this at 0.
     */
    protected long _modificationDate=0; //the modification date
    protected String _parentId;        //the parent id (may be null)

    protected boolean _folder;         //true if the id represents a folder
    protected boolean _inFilter;       //for filter. true by default
    protected Object _parameters;      //used for connectors to add some parameters
    protected boolean _sendingResults;  //true if results are being sent

    /**
     * Starts at 0, which is STATE_NO_CHANGE, unless the state constructor sets it.
     */
    public int _state;             //the state of the item
    protected int mStatus;             //the status of the item

    /**
     * No constructor sets this. It stays 0 until setSyncDate is called.
     */
    protected long mSyncDate;          //the time of the sync

    /**
     * This class represents a syncId, used for exchanging item ids between the client 
     * and server
     * 
     * @param a_Id
     *            the Id of the object in the data manager
     * @param a_ParentId
     *            the parent used for hierarchical connectors
     * @param a_Hashcode
     *            the hashcode of the item
     * @param a_Folder
     *            true if the id represents a folder
     * @param a_InFilter
     *            true if the item is in the current filter of the connector
     * @param a_Parameters
     *            some parameters used by connector to exchange some free-form data
     */
    public TSyncId(String a_Id, String a_ParentId, long a_Hashcode, 
    		boolean a_Folder, boolean a_InFilter, Object a_Parameters)
    {
        _id = a_Id;
        _parentId = a_ParentId;
        _hashcode = a_Hashcode;
        _folder = a_Folder;
        _inFilter = a_InFilter;
        _parameters = a_Parameters;
        _streamHashCode = null;
        // Every constructor except the status one starts with STATUS_ON_SERVER.
        mStatus = STATUS_ON_SERVER;
    }

    /**
     * This class represents a syncId, used for exchanging item ids between the client 
     * and server
     * 
     * @param a_Id
     *            the Id of the object in the data manager
     * @param a_SyncId
     *            the syncid of the object
     * @param a_Hashcode
     *            the hashcode of the item
     * @param a_Folder
     *            true if the id represents a folder
     * @param a_InFilter
     *            true if the item is in the current filter of the connector
     * @param a_Status
     *            the status of the item on the server
     */
    public TSyncId(String a_Id, String a_SyncId, long a_Hashcode, 
    		boolean a_Folder, boolean a_InFilter, int a_Status)
    {
        _id = a_Id;
        mSyncId = a_SyncId;
        _hashcode = a_Hashcode;
        _folder = a_Folder;
        _inFilter = a_InFilter;
        _streamHashCode = null;
        mStatus = a_Status;
    }
    
    /**
     * This class represents a syncId, used for exchanging item ids between the client 
     * and server
     * 
     * @param a_Id
     *            the Id of the object in the data manager
     * @param a_SyncId
     *            the syncid of the object
     * @param a_Hashcode
     *            the hashcode of the item
     * @param a_Folder
     *            true if the id represents a folder
     * @param a_InFilter
     *            true if the item is in the current filter of the connector
     */
    public TSyncId(String a_Id, String a_SyncId, long a_Hashcode, 
    		boolean a_Folder, boolean a_InFilter)
    {
        _id = a_Id;
        mSyncId = a_SyncId;
        _hashcode = a_Hashcode;
        _folder = a_Folder;
        _inFilter = a_InFilter;
        _streamHashCode = null;
        mStatus = STATUS_ON_SERVER;
    }

    /**
     * This class represents a syncId, used for exchanging item ids between the client 
     * and server
     * 
     * @param a_Id
     *            the Id of the object in the data manager
     * @param a_Parameters
     *            some parameters used by connector to exchange some free-form data
     */
    public TSyncId(String a_Id, Object a_Parameters)
    {
        _id = a_Id;
        _parentId = null;
        _folder = false;
        // Constructors without an a_InFilter argument put the item in the filter.
        _inFilter = true;
        _parameters = a_Parameters;
        mStatus = STATUS_ON_SERVER;
    }
    public TSyncId(String a_Id, boolean a_SendingResults)
    {
        _id = a_Id;
        _parentId = null;
        _folder = false;
        _inFilter = true;
        _parameters = null;
        _streamHashCode = null;
        _sendingResults = a_SendingResults;
        mStatus = STATUS_ON_SERVER;
    }
    /**
     * A long second argument selects this overload. An int literal, such as STATE_NEW, selects the
     * state constructor below instead.
     */
    public TSyncId(String a_Id, long a_ModificationDate, Object a_Parameters)
    {
        _id = a_Id;
        _parentId = null;
        _modificationDate = a_ModificationDate;
        _folder = false;
        _inFilter = true;
        _parameters = a_Parameters;
        _streamHashCode = null;
        mStatus = STATUS_ON_SERVER;
    }
    public TSyncId(String a_Id, int a_State, Object a_Parameters)
    {
        _id = a_Id;
        _parentId = null;
        _folder = false;
        _inFilter = true;
        _parameters = a_Parameters;
        _state = a_State;
        _streamHashCode = null;
        mStatus = STATUS_ON_SERVER;
    }

    /**
     * Two long arguments select this overload rather than the one taking an Object.
     */
    public TSyncId(String a_Id, long a_ModificationDate, long a_Hashcode)
    {
        _id = a_Id;
        _parentId = null;
        _modificationDate = a_ModificationDate;
        _hashcode = a_Hashcode;
        _folder = false;
        _inFilter = true;
        _streamHashCode = null;
        mStatus = STATUS_ON_SERVER;
    }

    public String getId()
    {
        return _id;
    }
    public String getParentId()
    {
        return _parentId;
    }
    public void setParentId(String a_ParentId)
    {
        _parentId = a_ParentId;
    }
    
    public void setHashcode(long a_HashCode)
    {
        _hashcode = a_HashCode;
    }
    public long getHashcode()
    {
        return _hashcode;
    }

    public void setStreamHashCode(String a_StreamHashCode)
    {
        _streamHashCode = a_StreamHashCode;
    }
    public String getStreamHashCode()
    {
        return _streamHashCode;
    }

    public void setModificationDate(long a_ModificationDate)
    {
        _modificationDate = a_ModificationDate;
    }
    public long getModificationDate()
    {
        return _modificationDate;
    }

    public boolean isFolder()
    {
        return _folder;
    }
    public boolean isInFilter()
    {
        return _inFilter;
    }
    public void setInFilter(boolean a_value)
    {
        _inFilter = a_value;
    }
    public void setParameters(Object a_Param)
    {
        _parameters = a_Param;
    }
    public Object getParameters()
    {
        return _parameters;
    }
    public int getState()
    {
        return _state;
    }
    public void setState(int a_NewState)
    {
        _state = a_NewState;
    }
    public int getStatus()
    {
        return mStatus;
    }
    public void setStatus(int a_NewStatus)
    {
        mStatus = a_NewStatus;
    }

    public long getSyncDate()
    {
        return mSyncDate;
    }
    public void setSyncDate(long a_SyncDate)
    {
        mSyncDate = a_SyncDate;
    }

    public boolean isSendingResults()
    {
        return _sendingResults;
    }
}

package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.TOutputStream;

/**
 * This class represents a standard item  
 */
public class TSyncItem {

	public static final int CONFLICT_RESOLUTION_BOTH_UPDATED = 0;
	public static final int CONFLICT_RESOLUTION_CLIENT_UPDATED = 1;
	public static final int CONFLICT_RESOLUTION_SERVER_UPDATED = 2;
	public static final int CONFLICT_RESOLUTION_DUPLICATE = 3;
	public static final int CONFLICT_RESOLUTION_NONE = 4;
    public String ClientId;
    public String ClientParentId;
    
    
    public byte[] Data;
    public String ServerId;
    public String EncodingType;
    public String Display;
    public String Uid;
    public String SyncId;
    public String ServerParentId;
    public String EncodingVersion;
    public int ConflictResolution;
    public int ConflictStatus;
    public boolean Folder;
    public boolean Truncated;
    public long ModifDate;
    public long Size;
    public IEncoderWriter Writer;//in case of optimization, this writer will be used
    public TOutputStream Output; //writer to send to the server directly
    public long Offset;//start send here
    public int State;
    public boolean UpdateClientItem; //set to true, it'll tell the sync engine that it should update the client item (Item_Data object in this case)
    public Object Item_Data; //an object handled by the BDatamanager
    public boolean FieldLevel;

    // maps a comparison result to a conflict resolution and a SyncML status code
    public void setConflictStatus(int a_ComparisonConflict)
    {
    	// Comparison results 0 and 7 give the same outcome. Results 3, 4 and 5 share status 207
    	// but differ in resolution.
    	switch(a_ComparisonConflict)
    	{
    	case 0:
        	ConflictResolution = CONFLICT_RESOLUTION_NONE;
        	ConflictStatus = 200;
	        break;
    	case 1:
        	ConflictResolution = CONFLICT_RESOLUTION_SERVER_UPDATED;
        	ConflictStatus = 208;
	        break;
    	case 2:
        	ConflictResolution = CONFLICT_RESOLUTION_CLIENT_UPDATED;
        	ConflictStatus = 419;
	        break;
    	case 3:
        	ConflictResolution = CONFLICT_RESOLUTION_BOTH_UPDATED;
        	ConflictStatus = 207;
    		break;
    	case 4:
        	ConflictResolution = CONFLICT_RESOLUTION_CLIENT_UPDATED;
        	ConflictStatus = 207;
    		break;
    	case 5:
        	ConflictResolution = CONFLICT_RESOLUTION_SERVER_UPDATED;
        	ConflictStatus = 207;
    		break;
    	case 6:
        	ConflictResolution = CONFLICT_RESOLUTION_DUPLICATE;
        	ConflictStatus = 209;
    		break;
    	case 7:
        	ConflictResolution = CONFLICT_RESOLUTION_NONE;
        	ConflictStatus = 200;
    		break;
    	// Unknown values leave ConflictResolution and ConflictStatus unchanged.
    	default:
    		break;
    	}
    }

    public void match(int a_ComparisonConflict, TSyncItem a_SyncItem)
	{
    	setConflictStatus(a_ComparisonConflict);
    	// a_SyncItem must not be null. Its ClientId becomes this item's SyncId.
    	SyncId = a_SyncItem.ClientId; //copy the id to reuse it later
	}
	
    public void setIdForClient() {
    	// Must run before ClientId is overwritten. A second call would lose the saved id.
    	ServerId = ClientId; //save the current id
        ClientId = SyncId; //use the given id of the server
    }

    public void setIdForServer() {
        // Copy first, then clear. Swapping the two lines would copy null.
        SyncId = ClientId;
        ClientId = null; //and reset the client id for confirmation
    }

}

package com.dalvato.sync.client.engine.engineclient;

/**
 * this structure represent the capabilities of a connector
 */
public class TConnectorCapabilities {
    public boolean ClearMappingIfNeeded;

    // tells if we should compare items or ids only
    public boolean CompareItems;

    // the content type of item in the given connector database
    public String ContentType;

    public boolean FieldLevel;

    public String FolderContentType;

    public boolean IsHierarchical;

    public boolean OneItemPerPackage;

    public boolean SendMapping;

    public boolean SupportStreamHash;

    public boolean SupportTruncatedItem;

    public boolean UseHashCode;

    public boolean UseMapping;

    public boolean UseSoftDelete;

    /**
     * default constructor
     */
    public TConnectorCapabilities() {
        // default value, modify it if you know what you are doing
        SendMapping = true;
        ClearMappingIfNeeded = true;
        CompareItems = true;
    }
}

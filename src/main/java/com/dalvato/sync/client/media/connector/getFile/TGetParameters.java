/*
 * Plain holder of public fields with no logic. A caller fills it and passes it to the get
 * connector, and nothing here checks the fields, so unset ones keep the Java defaults of null, 0
 * and false.
 */
package com.dalvato.sync.client.media.connector.getFile;

/**
 * Parameters of the get connector (remote listing and thumbnails), filled by SyncManager.
 */
public class TGetParameters {
    /** Context of the application. */
    public Object Context;
    /** Extensions of the files to list, none for all. */
    public String[] Extensions;
    /** Guid of the remote folder to list. */
    public String FolderGuid;
    /** Luid of the item whose thumbnails are asked. */
    public String ItemLuid;
    /** Position of the first item to get. */
    public int Start;
    /** Number of items to get. */
    public int Number;
    /** Size of the thumbnails asked. */
    public int Width;
    /**
     * Pairs with Width as the asked thumbnail size.
     */
    public int Height;
    /** Parameters added to the database name. */
    public String DbParameters;
    /** True to get the items without their body. */
    public boolean NoBody;
    /** Maximum size of the files to list, 0 for no limit. */
    public long SizeMax;
}

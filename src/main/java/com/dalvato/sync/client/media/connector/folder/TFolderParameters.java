/*
 * Carries the settings that BFolderConnector reads: the Android Context, the folder type that
 * chooses row selections, the folder and owner guids for request parameters, and filter limits.
 * Each constructor fills a different subset, and unset fields keep Java defaults of null or 0.
 */
package com.dalvato.sync.client.media.connector.folder;

import com.dalvato.sync.client.engine.encoder.file.TFileParams;

import java.util.Map;

public class TFolderParameters {
    /** Undefined type. */
    public static final int TYPE_UNKNOWN = -1;
    /** No type. */
    public static final int TYPE_NONE = 0;
    /** Music playlist. */
    public static final int TYPE_MUSIC = 1;
    /** Photos & videos. */
    public static final int TYPE_PHOTO_VIDEO = 2;
    /** Other folders. */
    public static final int TYPE_OTHER = 3;

    public Object Context;
    public int FolderType;
    public String FolderGuid;
    public String OwnerUid;
    public long SizeMax;
    public String[] Extensions;
    public int Width;
    public int Height;

    /**
     * Only Context is set, so FolderType stays 0 (TYPE_NONE), which createListIds rejects.
     */
    public TFolderParameters(Object a_Context, Map a_strParams) {
        Context = a_Context;
    }

    /**
     * Public constructor for Music and Video/Photos folders.
     */
    public TFolderParameters(Object a_Context, int a_Type, Map a_strParams, int a_Width, int a_Height) {
        Context = a_Context;
        FolderType = a_Type;
        Width = a_Width;
        Height = a_Height;

        // File type flags used to look up the allowed extensions
        int fileType = 0;
        // The type is tested as bits: TYPE_MUSIC gives file flags 1, TYPE_PHOTO_VIDEO gives 6, and
        // TYPE_OTHER (3) has both bits, giving 7.
        if ((a_Type & TFolderParameters.TYPE_MUSIC) == TFolderParameters.TYPE_MUSIC) {
            fileType |= 1;
        }
        if ((a_Type & TFolderParameters.TYPE_PHOTO_VIDEO) == TFolderParameters.TYPE_PHOTO_VIDEO) {
            fileType |= 6;
        }

        Extensions = TFileParams.getExtensions(a_strParams, fileType);
    }

    /**
     * Public constructor for other folders.
     */
    public TFolderParameters(Object a_Context, int a_Type, Map a_strParams,
            String a_FolderGuid, String a_OwnerUid) {
        Context = a_Context;
        FolderType = a_Type;
        // A null FolderGuid selects top-level folders in createListIds and is left out of
        // getParameters.
        FolderGuid = a_FolderGuid;
        OwnerUid = a_OwnerUid;
    }

}

package com.dalvato.sync.client.config;

/**
 * Class containing all the parameter related to the synchronization.
 */
public class AppSyncConfig {

    // -----------------------------------------------
    // Member variables.
    // -----------------------------------------------
    /**
     * Authentication uses NonceMD5 algorithm.
     */
    public boolean AUTH_MD5;

    /**
     * Has SiteMinder header for FMC platform.
     */
    public boolean SITE_MINDER_AUTH;

    /**
     * Parameters sending is included in messages.
     */
    public boolean NO_DEVINF;

    /**
     * Is this a backup: sync all the content of a database.
     */
    public boolean BACKUP_MODE;

    /**
     * Language (displayed in the devInf).
     */
    public String LANGUAGE;

    /**
     * List of user Name of the databases managed by this SyncType.
     */
    public String DBS_AUTO_SYNCED;

    /**
     * Maximum allowed size for a file to synchronize.
     */
    public long MAX_FILE_SIZE;

    /**
     * Maximum allowed size for a message sent to the server.
     * <br><i>May not be supported by the WS.</i></br>
     */
    public int ADAPTATIVE_MAX_MSG_SIZE;

    /**
     * Delay for an adaptative sync (in ms).
     */
    public int ADAPTATIVE_DELAY;

    /**
     * Timeout for socket reading (used to read a response from the server).
     */
    public int CONNECTION_TIME_OUT;

    /**
     * Set if no separate INIT request should be used.
     */
    public boolean SYNC_WITHOUT_SEPARATE_INIT;

    /**
     * Maximum length of a GUID string.
     */
    public static int SYNC_MAX_GUIDSIZE = 0;

    /**
     * Define the validity of the JESSIONID
     */
    public static int JSESSIONID_VALIDITY = 1800000;

    /**
     * Workflow name.
     */
    public String VERSION;

    /**
     * Product name.
     */
    public String PRODUCT_NAME;

    /**
     * Supported database types.
     * <br><i>Only one Rcp at a time</i></br>
     */
    public int DBS;

    /**
     * Enable SyncML light.
     */
    public boolean SYNCML_LIGHT;

    /**
     * MSISDN of the phone.
     */
    public String MSISDN;

    /**
     * DBS synchronized.
     */
    public int DBS_SYNCED;

   /**
     * Should the MsgId include an additional parameter?
     */
    public boolean ADD_MSG_ID_PARAMETER;


    /**
     * Video extension supported.
     */
    public String[] EXT_VIDEO;

    /**
     * Photo extension supported.
     */
    public String[] EXT_PHOTO;

    /**
     * Music extension supported.
     */
    public String[] EXT_MUSIC;

    /**
     * Keep alive.
     */
    public boolean KEEP_ALIVE;

    // -----------------------------------------------
    // Constants
    // -----------------------------------------------
    /**
     * List of supported synchonizing modes.
     */
    public static final int[] SYNC_SUPPORTED_MODES = {
        1,
        2,
        7,
    };
}

package com.dalvato.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the sync provider: one nested class per table, each with its content URI under the
 * same authority and "sync/" path prefix, and its column names. Every nested class implements
 * BaseColumns, so each also carries the standard _id and _count names.
 */
public class Sync {
	/**
	 * Absolute path, not resolved against any Context.
	 */
	public static final String DATABASEPATH  ="/store/PhoneBook/sync.db";

  /**
   * The *_COLUMN_INDEX constants give each column's position in a projection listing the columns
   * in this order, with _id at 0. They hold only for such a projection; reordering or inserting a
   * column means renumbering every index after it.
   */
  public static final class Account implements BaseColumns {
   /**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/account");

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "";

	/**
	 * The table name
	 */
	public static final String TABLE_NAME = "account";

	/**
	 * The id column index
	 */
  public static final int ID_COLUMN_INDEX = 0;

	/**
	 * The label field name
	 */
	public static final String LABEL = "label";
	public static final int LABEL_COLUMN_INDEX = 1;

	/**
	 * The username field name
	 */
	public static final String USERNAME = "username";
	public static final int USERNAME_COLUMN_INDEX = 2;
	
	/**
	 * The password field name
	 */
	public static final String PASSWORD = "password";
	public static final int PASSWORD_COLUMN_INDEX = 3;

	/**
	 * The server 3g field name
	 */
	public static final String SERVER_3G = "server";
	/**
	 * The 3G server value is stored under the column name "server"; queries must use SERVER_3G
	 * rather than a name built from the field name.
	 */
	public static final int SERVER_3G_COLUMN_INDEX = 4;

	/**
	 * The server wifi field name
	 */
	public static final String SERVER_WIFI = "serverWifi";
	public static final int SERVER_WIFI_COLUMN_INDEX = 5;

	/**
	 * The database field name
	 */
	public static final String DATABASE = "database";
	public static final int DATABASE_COLUMN_INDEX = 6;

	/**
	 * The msisdn field name
	 */
	public static final String MSISDN = "msisdn";
	public static final int MSISDN_COLUMN_INDEX = 7;
	
	/**
	 * The roaming field name
	 */
	public static final String ROAMING = "roaming";
	public static final int ROAMING_COLUMN_INDEX = 8;

	/**
	 * The wifi field name
	 */
	public static final String WIFI = "wifi";
	public static final int WIFI_COLUMN_INDEX = 9;
	
	/**
	 * The icon field name
	 */
	public static final String ICON = "icon";
	public static final int ICON_COLUMN_INDEX = 10;

	/**
	 * The type field name
	 */
	public static final String TYPE = "type";
	public static final int TYPE_COLUMN_INDEX = 11;
	
	/**
	 * The iparam field name
	 */
	public static final String IPARAM = "iparam";
	public static final int IPARAM_COLUMN_INDEX = 12;
	
	/**
	 * The default field name
	 */
	public static final String DEFAULT = "selected";
	/**
	 * The column behind DEFAULT is named "selected"; DEFAULT is only the field name.
	 */
	public static final int DEFAULT_COLUMN_INDEX = 13;
	
	/**
	 * The auto sync field name
	 */
	public static final String AUTO_SYNC = "autosync";
	public static final int AUTO_SYNC_COLUMN_INDEX = 14;

	
	/**
	 * The syncing field name
	 */
	public static final String SYNCING = "syncing";
	public static final int SYNCING_COLUMN_INDEX = 15;
	
	/**
	 * The sync status field name
	 */
	public static final String SYNC_STATUS = "syncstatus";
	public static final int SYNC_STATUS_COLUMN_INDEX = 16;
	
	/**
	 * The user status field name
	 */
	public static final String USER_STATUS = "userstatus";
	public static final int USER_STATUS_COLUMN_INDEX = 17;
	
	/**
	 * The user class field name
	 */
	public static final String USER_CLASS = "userclass";
	public static final int USER_CLASS_COLUMN_INDEX = 18;
	
	/**
	 * The user class status field name
	 */
	public static final String USER_CLASS_STATUS = "userclassstatus";
	public static final int USER_CLASS_STATUS_COLUMN_INDEX = 19;
	
	/**
	 * The device key field name
	 */
	public static final String DEVICE_KEY = "devicekey";
	public static final int DEVICE_KEY_COLUMN_INDEX = 20;
	
	/**
	 * The profile id field name
	 */
	public static final String PROFILE_ID = "profileid";
	public static final int PROFILE_ID_COLUMN_INDEX = 21;

	/**
	 * The passcode field name
	 */
	public static final String PASSCODE = "passcode";
	public static final int PASSCODE_COLUMN_INDEX = 22;
	
	/**
	 * The feature type field name
	 */
	public static final String FEATURE_TYPE = "featuretype";
	public static final int FEATURE_TYPE_COLUMN_INDEX = 23;
	
	/**
	 * The data 1 field name
	 */
	public static final String DATA_1 = "data1";
	public static final int DATA_1_COLUMN_INDEX = 24;
	
	/**
	 * The data 2 field name
	 */
	public static final String DATA_2 = "data2";
	public static final int DATA_2_COLUMN_INDEX = 25;
	
	/**
	 * The data 3 field name
	 */
	public static final String DATA_3 = "data3";
	public static final int DATA_3_COLUMN_INDEX = 26;
	
	/**
	 * The data 4 field name
	 */
	public static final String DATA_4 = "data4";
	public static final int DATA_4_COLUMN_INDEX = 27;
	
	/**
	 * The data 5 field name
	 */
	public static final String DATA_5 = "data5";
	/**
	 * DATA_6 and DATA_7 get no index, so the index run continues at SIM_ID with 29. A projection
	 * that places data6 or data7 before sim_id shifts every later position.
	 */
	public static final int DATA_5_COLUMN_INDEX = 28;
	
	/**
	 * The data 6 field name
	 */
	public static final String DATA_6 = "data6";
	
	/**
	 * The data 7 field name
	 */
	public static final String DATA_7 = "data7";
	
	/**
	 * The sim id field name
	 */
	public static final String SIM_ID = "sim_id";
	public static final int SIM_ID_COLUMN_INDEX = 29;
	
	/**
	 * The mnc mcc field name
	 */
	public static final String MNC_MCC = "mncmcc";
	/**
	 * USER_EMAIL and EXISTING_USER, declared below, have no index; read them by column name, for
	 * example through getColumnIndex.
	 */
	public static final int MNC_MCC_COLUMN_INDEX = 30;
	
	/**
	 * The user email field name
	 */
	public static final String USER_EMAIL = "useremail";
	
	/**
	 * The existing user field name
	 */
	public static final String EXISTING_USER = "existinguser";
  }

  /**
   * History defines no TABLE_NAME; only its URI and column names are given here.
   */
  public static final class History implements BaseColumns {
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/history");

	/**
	 * The label default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "";

	/**
	 * The date
	 */
	public static final String DATE = "date";

	/**
	 * The duration
	 */
	public static final String DURATION = "duration";

	/**
	 * The size
	 */
	public static final String SIZE = "size";

	/**
	 * The item name
	 */
	public static final String ITEM_NAME = "itemname";

	/**
	 * The item action
	 */
	public static final String ITEM_ACTION = "itemaction";
	
	/**
	 * The status
	 */
	public static final String STATUS = "status";

	/**
	 * The auto flag
	 */
	public static final String AUTO = "auto";

	/**
	 * the dbid field name
	 */
	public static final String DB_ID = "dbId";

	/**
	 * The type
	 */
	public static final String TYPE = "type";

  }
  
  public static final class LastSyncInf implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/syncinf");

		/**
		 * The label default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * The last start sync
		 */
		public static final String LAST_START_SYNC = "lastStartSync";

		/**
		 * The last end sync
		 */
		public static final String LAST_END_SYNC = "lastEndSync";

		/**
		 * the dbid field name
		 */
		public static final String DB_ID = "dbId";
	  }
  
  /**
   * CurrentSyncInfCursor reports DB_ID and SYNC_MODE at positions 1 and 2, after _id; renaming
   * them here changes the names that cursor exposes.
   */
  public static final class CurrentSyncInf implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/currentsyncinf");

		/**
		 * The label default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * The table name
		 */
		public static final String TABLE_NAME = "currentsyncinf";

		/**
		 * The sync mode
		 */
		public static final String SYNC_MODE = "syncMode";

		/**
		 * the dbid field name
		 */
		public static final String DB_ID = "dbId";
	  }
  
  public static final class SyncLastOperation implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/synclastoperation");

		/**
		 * The label default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * The table name
		 */
		public static final String TABLE_NAME = "synclastoperation";

		/**
		 * the dbId field name
		 */
		public static final String DB_ID = "dbId";
		
		/**
		 * Command Code return by the server
		 */
		public static final String RET_CMD_CODE = "retCmdCode";

		/**
		 * Synchronization Date
		 */
		public static final String SYNC_DATE = "syncDate";

		/**
		 * Storage date
		 */
		public static final String STORAGE_DATE = "storageDate";
		
		/**
		 * Command type
		 */
		public static final String CMD = "cmd";
		
	    /**
		 * Info
		 */
	    public static final String INFO = "info";
	    
	    /**
		 * Client Operator type used to process Add/Update/Delete info
		 */
	    public static final String OPERATOR_TYPE = "operatorType";

	  /**
		 * Local Id
		 */
	    public static final String LOCAL_ID = "localID";
		
	    /**
		 * Remote Id
		 */
	    public static final String REMOTE_ID = "remoteID";
	  }
  
  public static final class Ids implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/syncids");

		/**
		 * The label default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * the syncId field name
		 */
		public static final String SYNCID = "syncId";

		/**
		 * the dbid field name
		 */
		public static final String DB_ID = "dbId";

		/**
		 * the itemId field name
		 */
		public static final String ITEMID= "itemId";

		/**
		 * the syncDate field name
		 */
		public static final String SYNC_DATE = "syncDate";
		
		/**
		 * the hashCode field name
		 */
		public static final String HASHCODE = "hashcode";

	    /**
		 * the extraLParam field name
		 */
		public static final String EXTRA_LPARAM = "extraLParam";
	    
		/**
		 * the extraSParam field name
		 */
		public static final String EXTRA_SPARAM = "extraSParam";
		
		/**
		 * the status field name
		 */
		public static final String STATUS = "status";
	  }

  public static final class SettingsServiceInfo implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/settingsserviceinfo");

		/**
		 * The label default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * The server app status 3g
		 */
		public static final String SERVERAPPSTATUS_3G = "appstatus";

		/**
		 * the server app status wifi
		 */
		public static final String SERVERAPPSTATUS_WIFI = "appstatuswifi";

		/**
		 * the data1 field name
		 */
		public static final String DATA1 = "data1";
	  }

  public static final class ContactRevision implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/contactrevision");

	public static final String DEFAULT_SORT_ORDER = "";
	public static final String TABLE_NAME = "contactrevision";

	public static final String RAW_CONTACT_ID = "rawcontactid";
	public static final String RAW_CONTACT_VERSION = "rawcontactversion";
	public static final String REVISION = "revision";
  }
  
  public static final class DatabaseHistory implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/databasehistory");

		/**
		 * The label default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * The database_id
		 */
		public static final String DATABASE_ID = "databaseId";

		/**
		 * - status
		 */
		public static final String STATUS = "status";

		/**
		 * The sync id
		 */
		public static final String SYNC_ID = "syncId";

		/**
		 * The sync mode
		 */
		public static final String SYNC_MODE = "syncMode";

		/**
		 * The database
		 */
		public static final String DATABASE = "database";
		
		/**
		 * - first
		 */
		public static final String FIRST = "first";
		
		/**
		 * - client_added
		 */
		public static final String CLIENT_ADDED = "clientAdded";
		
		/**
		 * - client_updated
		 */
		public static final String CLIENT_UPDATED = "clientUpdated";
		
		/**
		 * - client_deleted 
		 */
		public static final String CLIENT_DELETED = "clientDeleted";
		
		/**
		 * - server_added
		 */
		public static final String SERVER_ADDED = "serverAdded";
		
		/**
		 * - server_updated
		 */
		public static final String SERVER_UPDATED = "serverUpdated";
		
		/**
		 * - server_deleted
		 */
		public static final String SERVER_DELETED = "serverDeleted";
		
		   /**
			 * - client_added_total
			 */
			public static final String CLIENT_ADDED_TOTAL = "clientAddedTotal";
			
			/**
			 * - client_updated_total
			 */
			public static final String CLIENT_UPDATED_TOTAL = "clientUpdatedTotal";
			
			/**
			 * - client_deleted_total
			 */
			public static final String CLIENT_DELETED_TOTAL = "clientDeletedTotal";
			
			/**
			 * - server_added_total
			 */
			public static final String SERVER_ADDED_TOTAL = "serverAddedTotal";
			
			/**
			 * - server_updated_total
			 */
			public static final String SERVER_UPDATED_TOTAL = "serverUpdatedTotal";
			
			/**
			 * - server_deleted_total
			 */
			public static final String SERVER_DELETED_TOTAL = "serverDeletedTotal";
		
	  }

  /**
   * TAdditionalField reads ITEM_ID, VERSION, HASHCODE and LAST_MODIFIED in that order and matches
   * rows by ITEM_ID and DB_ID.
   */
  public static final class AdditionalField implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/additionalfield");

	public static final String DEFAULT_SORT_ORDER = "";
	public static final String TABLE_NAME = "additionalfield";

	public static final String DB_ID = "dbId";
	public static final String ITEM_ID = "itemid";
	public static final String VERSION = "version";
	public static final String HASHCODE = "hashcode";
    public static final String LAST_MODIFIED = "lastmodified";
  }

  public static final class Storage implements BaseColumns {
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/sync/storage");

	/**
	 * The label default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "";

	/**
	 * The table name
	 */
	public static final String TABLE_NAME = "storage";

	/**
	 * The Type storage
	 */
	public static final String TYPE = "type";
	
	/**
	 * The availble space storage
	 */
	public static final String AVAILABLE_SPACE = "availablespace";
	
	/**
	 * The occupied space storage
	 */
	public static final String OCCUPIED_SPACE = "occupiedspace";
	
	/**
     * Number of Items
     */
    public static final String NUMBER = "number";
    
    /** Definition constraint for Type */
    public static final int TYPE_ALL = 0x00000002;
    /**
     * Each TYPE_* value occupies its own bit (0x2, 0x4, up to 0x200), so values can be combined
     * with | and tested with & without collisions; a new type needs an unused bit, such as 0x400.
     * TYPE_ALL is itself a single bit, not the union of the others.
     */
    public static final int TYPE_CONTACT = 0x00000004;
    public static final int TYPE_EVENT = 0x00000008;
    public static final int TYPE_AUDIO = 0x00000010;
    public static final int TYPE_IMAGE = 0x00000020;
    public static final int TYPE_VIDEO = 0x00000040;
    public static final int TYPE_TRASH = 0x00000080;
    public static final int TYPE_FILE = 0x00000100;
    public static final int TYPE_MULTIMEDIA = 0x00000200;
  }

}

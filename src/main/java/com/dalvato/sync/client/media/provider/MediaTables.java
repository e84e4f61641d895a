/*
 * Declares the schema contract for a media content provider: URIs, SQLite table names, column-name
 * strings and integer codes, plus one CREATE TABLE statement per table. Each nested class pairs a
 * content URI, whose last path segment equals its DATABASE_TABLE, with the column constants that
 * its DATABASE_CREATE string concatenates. All URIs share one authority and the "media" path
 * segment, so one provider can route every table. Because each nested class implements
 * BaseColumns, its inherited _ID constant names the "_id" column that every create statement
 * declares as INTEGER PRIMARY KEY.
 */
package com.dalvato.sync.client.media.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static constants, so callers refer to them through the class name and never need an
 * instance.
 */
public class MediaTables {
	
	/**
	 * Integer media-type codes shared across the provider. Node declares its own TYPE_* set with
	 * different meanings for the same numbers (TYPE_NONE 0, TYPE_MEDIA 1), so a stored 1 is read
	 * differently depending on which set the reader compares against.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_PHOTO = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_LOCAL_PHOTO = 3;
	public static final int TYPE_MUSIC = 4;
	public static final int TYPE_PHOTO_VIDEO = 5;

	/**
	 * These start at 100, which keeps them apart from the media codes 0 to 5 above, so new media
	 * codes can be added below 100 without colliding.
	 */
	public static final int TYPE_DIRECTORY = 100;
	public static final int TYPE_OTHER_FILE = 101;
	
    /**
     * User rows are keyed by the service user id in USER_ID rather than by _id; the schema sets no
     * UNIQUE constraint, so inserting the same user twice yields two rows.
     */
    public static final class UserProfile implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/user_profile");
        /**
         * Path segment matches DATABASE_TABLE_JOIN_EVENT, so a provider can map this URI to that
         * name the same way it maps CONTENT_URI to DATABASE_TABLE.
         */
        public static final Uri CONTENT_URI_JOIN_EVENT = Uri.parse("content://uk.co.ee.clonephone.provider/media/event_user_profile");

		public static final String DATABASE_TABLE = "user_profile";
		public static final String DATABASE_TABLE_JOIN_EVENT = "event_user_profile"; 
		
        public static final String DEFAULT_SORT_ORDER = "";
        
        /**
         * Comment.USER_ID has the same "_user_id" value, so in a query joining the two tables the
         * bare name matches both columns and must be qualified with a table name.
         */
        public static final String USER_ID = "_user_id";
		public static final String FIRST_NAME = "_first_name";
		public static final String LAST_NAME = "_last_name";
		public static final String EMAIL = "_email";
		public static final String PHOTO_URL = "_photo_url";
		public static final String MYSELF = "_myself";

		/**
		 * IF NOT EXISTS makes this safe to run on every open, but it also means edits to this
		 * string never reach a table that already exists on a device. Declaring _id INTEGER
		 * PRIMARY KEY makes it SQLite's rowid alias, so an insert without _id gets a generated
		 * one.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
												" (_id INTEGER PRIMARY KEY, "
												+ USER_ID + " TEXT, "
												+ FIRST_NAME + " TEXT, "
												+ LAST_NAME + " TEXT, "
												+ EMAIL + " TEXT, "
												+ PHOTO_URL + " TEXT, "
												+ MYSELF + " INTEGER);";

    }
    

    /**
     * Comment rows point at a file through FILE_GUID and at an author through USER_ID; neither
     * reference is enforced by a foreign key.
     */
    public static final class Comment implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/comment");
        /**
         * Path segment equals DATABASE_TABLE_JOIN, the name used for comments combined with user
         * profiles.
         */
        public static final Uri CONTENT_URI_JOIN = Uri.parse("content://uk.co.ee.clonephone.provider/media/comment_user_profile");

		public static final String DATABASE_TABLE = "comment";
        public static final String DATABASE_TABLE_JOIN = "comment_user_profile";

        public static final String DEFAULT_SORT_ORDER = "";
        
        public static final String FILE_GUID = "_file_guid";
        public static final String TEXT = "_text";
        public static final String USER_ID = "_user_id";
        public static final String AUTHOR = "_author";
        public static final String MYSELF = "_myself";
        public static final String CREATION_DATE = "_creation_date";
        public static final String COMMENT_GUID = "_comment_guid";
        
        /**
         * Column order here differs from the constant order above (USER_ID is declared third but
         * created last). Code that reads a cursor by position instead of by name has to follow
         * this order.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                                        " (_id INTEGER PRIMARY KEY, "
                                        + FILE_GUID + " TEXT, "
                                        + TEXT + " TEXT, "
                                        + AUTHOR + " TEXT, "
                                        + MYSELF + " INTEGER, "
                                        + CREATION_DATE + " INTEGER, "
                                        + COMMENT_GUID + " TEXT, "
                                        + USER_ID + " TEXT);";
    }

    /**
     * Timeline entries carry a GUID, display name, upload date and preview URL. UPLOAD_DATE is
     * stored as INTEGER, so callers must agree on its unit when writing and comparing.
     */
    public static final class Timeline implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/timeline");

		public static final String DATABASE_TABLE = "timeline";

        public static final String DEFAULT_SORT_ORDER = "";
        
        public static final String GUID = "_guid";
        public static final String NAME = "_name";
        public static final String UPLOAD_DATE = "_upload_date";
        public static final String PREVIEW_URL = "_preview_url";
        
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                                        " (_id INTEGER PRIMARY KEY, "
                                        + GUID + " TEXT, "
                                        + NAME + " TEXT, "
                                        + UPLOAD_DATE + " INTEGER, "
                                        + PREVIEW_URL + " TEXT);";
    }

    /**
     * Albums and Node use the same strings for many columns (NAME, GUID, ROLE, ACCESS_TYPE and
     * others), so projections and cursor code written for one table also match the other by name.
     */
    public static final class Albums implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/albums");

		public static final String DATABASE_TABLE = "albums";

        public static final String DATABASE_TABLE_JOIN = "albums_filecache";
		
        /**
         * Unlike most tables here, albums have a real default order: the NAME column in SQLite's
         * default binary collation, so the sort is case-sensitive and does not follow the locale.
         */
        public static final String DEFAULT_SORT_ORDER = "_name";
        
        public static final String NAME = "_name";
        public static final String GUID = "_guid";
        public static final String FILES_COUNT = "_files_count";
        public static final String URL_THUMBNAIL = "_url_thumbnail";
        public static final String UID_THUMBNAIL = "_uid_thumbnail";
        public static final String CREATION_DATE = "_creation_date";
        public static final String DESCRIPTION = "_description";
        public static final String TRANSAC_ID = "_transac_id";
        public static final String TYPE = "_type";
        public static final String UPDATED = "_updated";
        public static final String PARENT_GUID = "_parent_guid";
        public static final String OWNER_UID = "_owner_uid";
        public static final String COMMENT_COUNT = "_comment_count";
        public static final String UPLOADER_USER_ID = "_uploader_user_id";     
        public static final String MODIFICATION_DATE = "_modification_date"; 
        public static final String MIME_TYPE = "_mime_type";
        public static final String ROLE = "_role";      
        public static final String ACCESS_TYPE = "_access_type";
        public static final String URL_PUBLIC = "_url_public";
        
        // Album's role
        public static final int ROLE_NONE = 0;
        /**
         * Stored in the ROLE column. Node.ROLE_* repeats these exact values, so a role read from
         * either table can be compared against either set.
         */
        public static final int ROLE_SHARED = 1;
        public static final int ROLE_SHAREE = 2;
        
        // Rights                
        public static final int ACCESS_TYPE_READ = 1;
        /**
         * Distinct powers of two, so they combine bitwise in ACCESS_TYPE: read plus write is 1 | 2
         * = 3, and a right is present when (value & ACCESS_TYPE_WRITE) != 0.
         */
        public static final int ACCESS_TYPE_WRITE = 2;
        public static final int ACCESS_TYPE_DELETE = 4;
        
        // Fake directory MIME type
        public static final String MIME_TYPE_DIRECTORY = "x-directory/normal";
        /**
         * Same string as Node.MIME_TYPE_ROOT, so a root marker written through either class
         * matches checks made with the other.
         */
        public static final String MIME_TYPE_ROOT = "x-directory/root";
        
        /**
         * NAME and GUID are declared STRING, which SQLite does not treat as a text type. Under its
         * affinity rules they get NUMERIC affinity, so a value that looks like a number may be
         * stored as a number, unlike the TEXT columns.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                                        " (_id INTEGER PRIMARY KEY, "
                                        + TYPE + " INTEGER, "
                                        + NAME + " STRING, "
                                        + GUID + " STRING, "
                                        + FILES_COUNT + " INTEGER, "
                                        + URL_THUMBNAIL + " TEXT, "
                                        + UID_THUMBNAIL + " TEXT, "
                                        + CREATION_DATE + " INTEGER, "
                                        + MODIFICATION_DATE + " INTEGER, "
                                        + ROLE + " INTEGER, "
                                        + ACCESS_TYPE + " INTEGER, "
                                        + DESCRIPTION + " TEXT, "
                                        + TRANSAC_ID + " INTEGER, "
                                        + UPDATED + " INTEGER, "
                                        + OWNER_UID + " TEXT, "
                                        + COMMENT_COUNT + " INTEGER, "
                                        + UPLOADER_USER_ID + " TEXT, "
                                        + PARENT_GUID + " TEXT, "
                                        + MIME_TYPE + " TEXT, "
                                        + URL_PUBLIC + " TEXT);";
    }

    /**
     * Tracks per-file sync state: SYNCING, the file GUID, a TYPE code and an upload STATUS.
     */
    public static final class Files implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/files");

		public static final String DATABASE_TABLE = "files";
		
        public static final String DEFAULT_SORT_ORDER = "";
        
        public static final String SYNCING = "_syncing";
        public static final String GUID = "_guid";
        public static final String TYPE = "_type";
        public static final String STATUS = "_status";
        
        /**
         * Codes for the STATUS column. STATUS_NONE is 0, the same value the TYPE_NONE constants
         * use for "none".
         */
        public static final int STATUS_NONE = 0;
        public static final int STATUS_UPLOAD_KO = 1;
        public static final int STATUS_UPLOADED = 2;
        public static final int STATUS_UPLOADING = 3;
        public static final int STATUS_WAITING = 4;
        
        /**
         * GUID is declared STRING here, so the numeric-affinity rule described for Albums applies;
         * the browsing and node tables declare GUID as TEXT.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                                        " (_id INTEGER PRIMARY KEY, "
                                        + SYNCING + " INTEGER, "
                                        + GUID + " STRING, "
                                        + TYPE + " INTEGER, "
                                        + STATUS + " INTEGER);";
    }

    /**
     * Browsing rows hold listed items together with their album through ALBUM_GUID, a position in
     * POS, and private, public and preview URLs.
     */
    public static final class Browsing implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/browsing");
    	
		public static final String DATABASE_TABLE = "browsing";
	
		/**
		 * This name has no URI of its own in this class; only CONTENT_URI, which maps to
		 * DATABASE_TABLE, is declared.
		 */
		public static final String DATABASE_TABLE_JOIN = "browsing_filecache";
		
        public static final String DEFAULT_SORT_ORDER = "";
        
        public static final String NAME = "_name";
        public static final String SIZE = "_size";
        public static final String DATE = "_date";
        public static final String GUID = "_guid";
        public static final String TYPE = "_type";
        public static final String POS = "_pos";
        public static final String URL = "_url";
        public static final String TRANSAC_ID = "_transac_id";
        public static final String ALBUM_GUID = "_album_guid";
        public static final String URL_PREVIEW = "_url_preview";
        public static final String URL_PRIVATE = "_url_private";
        public static final String URL_PUBLIC = "_url_public";
        public static final String COMMENT_COUNT = "_comment_count";
        public static final String UPLOADER_USER_ID = "_uploader_user_id";
        public static final String UPLOADER_USER_NAME = "_uploader_user_name";

        /**
         * Every GUID and URL column here is TEXT, so values keep their exact string form,
         * including leading zeros.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                                        " (_id INTEGER PRIMARY KEY, "
                                        + NAME + " TEXT, "
                                        + SIZE + " INTEGER, "
                                        + DATE + " INTEGER, "
                                        + GUID + " TEXT, "
                                        + TYPE + " INTEGER, "
                                        + POS + " INTEGER, "
                                        + URL + " TEXT, "
                                        + TRANSAC_ID + " INTEGER, "
                                        + ALBUM_GUID + " TEXT, "
                                        + URL_PREVIEW + " TEXT, "
                                        + URL_PRIVATE + " TEXT, "
                                        + URL_PUBLIC + " TEXT, "
                                        + COMMENT_COUNT + " INTEGER, "
                                        + UPLOADER_USER_ID + " TEXT, "
                                        + UPLOADER_USER_NAME + " TEXT);";
    }

    /**
     * Stores per-node access data keyed by GUID: an ETAG, the last ACCESS_DATE and a
     * TOTAL_ITEM_COUNT.
     */
    public static final class NodeAccess implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/node_access");
    	
		public static final String DATABASE_TABLE = "node_access";
	
        /**
         * Null, unlike the empty strings used by most classes. Android's query builders add no
         * ORDER BY clause when given null, so rows come back in whatever order SQLite returns
         * them.
         */
        public static final String DEFAULT_SORT_ORDER = null;
        
        public static final String GUID = "_guid";
        public static final String ETAG = "_etag";
        public static final String ACCESS_DATE = "_access_date";
        public static final String TOTAL_ITEM_COUNT = "_total_item_count";

        /**
         * GUID has no UNIQUE constraint, so keeping one row per node depends on callers updating
         * an existing row instead of inserting a new one.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                                        " (_id INTEGER PRIMARY KEY, "
                                        + GUID + " TEXT, "
                                        + ETAG + " TEXT, "
                                        + ACCESS_DATE + " INTEGER, "
                                        + TOTAL_ITEM_COUNT + " INTEGER);";
    }

	/**
	 * A broader node table that combines the album columns with file fields such as SIZE,
	 * URL_PREVIEW, URL_PRIVATE and DIRTY. Its nested TYPE_NONE hides the outer
	 * MediaTables.TYPE_NONE, so inside this class an unqualified TYPE_NONE means Node.TYPE_NONE.
	 */
	public static final class Node implements BaseColumns {
		// Fake directory MIME type
		public static final String MIME_TYPE_ROOT = "x-directory/root";
		/**
		 * An extra marker with no counterpart in Albums. It shares the "x-directory/" prefix with
		 * the other two, so a prefix test matches all three markers while an equality test picks
		 * out one.
		 */
		public static final String MIME_TYPE_SYSTEM = "x-directory/system";
		public static final String MIME_TYPE_DIRECTORY = "x-directory/normal";

		public static final Uri CONTENT_URI = Uri
				.parse("content://uk.co.ee.clonephone.provider/media/node");

		public static final String DATABASE_TABLE = "node";

		/**
		 * LOCALIZED is the collation Android registers on the databases it opens, so names sort by
		 * the device locale; if this order were applied to a database opened without that
		 * collation, the query would fail with an unknown-collation error.
		 */
		public static final String DEFAULT_SORT_ORDER = "_name COLLATE LOCALIZED ASC";

		public static final String GUID = "_guid";
		public static final String PARENT_GUID = "_parent_guid";
		public static final String NAME = "_name";
		public static final String DESCRIPTION = "_description";
		public static final String SIZE = "_size";
		public static final String TYPE = "_type";
		public static final String MIME_TYPE = "_mime_type";
		public static final String OWNER_UID = "_owner_uid";
		public static final String CREATION_DATE = "_creation_date";
		public static final String MODIFICATION_DATE = "_modification_date";
		public static final String ROLE = "_role";
		public static final String ACCESS_TYPE = "_access_type";
		public static final String URL_THUMBNAIL = "_url_thumbnail";
		public static final String URL_PREVIEW = "_url_preview";
		public static final String URL_PRIVATE = "_url_private";
		public static final String URL_PUBLIC = "_url_public";
		public static final String FILES_COUNT = "_files_count";
		public static final String COMMENT_COUNT = "_comment_count";
		public static final String DIRTY = "_dirty";
		public static final String UPLOADER_USER_ID = "_uploader_user_id";
		public static final String UPLOADER_USER_NAME = "_uploader_user_name";

		/**
		 * These are separate from the outer TYPE_* codes even where the numbers match: 1 is
		 * TYPE_MEDIA here and TYPE_PHOTO in MediaTables.
		 */
		public static final int TYPE_NONE = 0;
		public static final int TYPE_MEDIA = 1;
		public static final int TYPE_MEDIA_DIRECTORY = 2;
		public static final int TYPE_FILE = 3;
		public static final int TYPE_FILE_DIRECTORY = 4;

		public static final int ROLE_NONE = 0;
		public static final int ROLE_SHARED = 1;
		public static final int ROLE_SHAREE = 2;

		// Rights
		public static final int ACCESS_TYPE_READ = 1;
		/**
		 * Bit flags with the same values as Albums.ACCESS_TYPE_*, combined and tested the same
		 * way.
		 */
		public static final int ACCESS_TYPE_WRITE = 2;
		public static final int ACCESS_TYPE_DELETE = 4;

		/**
		 * Column order here differs from the constant order (UPLOADER_USER_ID and
		 * UPLOADER_USER_NAME come before the URL columns), so cursors should be read by column
		 * name, not position. DIRTY is stored as INTEGER.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS "
				+ DATABASE_TABLE + " (_id INTEGER PRIMARY KEY, " + GUID
				+ " TEXT, " + PARENT_GUID + " TEXT, " + NAME + " TEXT, "
				+ DESCRIPTION + " TEXT, " + SIZE + " INTEGER, " + TYPE
				+ " INTEGER, " + MIME_TYPE + " TEXT, " + CREATION_DATE
				+ " INTEGER, " + MODIFICATION_DATE + " INTEGER, " + ROLE
				+ " INTEGER, " + ACCESS_TYPE + " INTEGER, " + OWNER_UID
				+ " TEXT, " + UPLOADER_USER_ID + " TEXT, "
				+ UPLOADER_USER_NAME + " TEXT, " + URL_THUMBNAIL + " TEXT, "
				+ URL_PREVIEW + " TEXT, " + URL_PRIVATE + " TEXT, "
				+ URL_PUBLIC + " TEXT, " + FILES_COUNT + " INTEGER, "
				+ COMMENT_COUNT + " INTEGER, " + DIRTY + " INTEGER);";
	}

    /**
     * Caches thumbnail images in the database, with ordering data (POS) and the item's identity
     * (NAME, GUID).
     */
    public static final class Thumbnails implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/thumbnails");
    	
		public static final String DATABASE_TABLE = "thumbnails";
		
        public static final String DEFAULT_SORT_ORDER = "";
        
        public static final String NAME = "_name";
        public static final String GUID = "_guid";
        public static final String SIZE = "_size";
        public static final String DATE = "_date";
        public static final String TYPE = "_type";
        public static final String POS = "_pos";
        /**
         * SCREEN and THUMBNAIL are created as BLOB columns, so they store raw bytes unchanged and
         * read back through Cursor.getBlob.
         */
        public static final String SCREEN = "_screen";
        public static final String THUMBNAIL = "_thumbnail";
 
        /**
         * NAME and GUID are declared STRING, so the numeric-affinity rule described for Albums
         * applies here too.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                                        " (_id INTEGER PRIMARY KEY, "
                                        + NAME + " STRING, "
                                        + GUID + " STRING, "
                                        + SIZE + " INTEGER, "
                                        + DATE + " INTEGER, "
                                        + TYPE + " INTEGER, "
                                        + POS + " INTEGER, "
                                        + SCREEN + " BLOB, "
                                        + THUMBNAIL + " BLOB);";
    }

    /**
     * Links users to nodes for sharing: each row pairs USER_ID with NODE_ID and keeps the user's
     * display name and email.
     */
    public static final class Sharing implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/media/sharing");
    	
		public static final String DATABASE_TABLE = "sharing";
		
        /**
         * Null, like NodeAccess, so queries that do not pass an order of their own get no ORDER BY
         * clause.
         */
        public static final String DEFAULT_SORT_ORDER = null;
        
        public static final String USER_ID = "_user_id";
        public static final String NODE_ID = "_node_id";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String EMAIL = "_email";
 
        /**
         * Nothing here stops duplicate user and node pairs. Sharing the same node twice with one
         * user creates two rows unless the caller checks for an existing row first.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                                        " (_id INTEGER PRIMARY KEY, "
                                        + USER_ID + " TEXT, "
                                        + NODE_ID + " TEXT, "
                                        + DISPLAY_NAME + " TEXT, "
                                        + EMAIL + " TEXT);";
    }
}

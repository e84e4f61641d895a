package com.dalvato.service.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table name, column names and stored values for the download cache used by DownloadProvider.
 * Status values 0 to 2 go in _status and type values 0 to 1 go in _type; _type was added by the
 * version 1 to 2 upgrade step.
 */
public class DownloadTables {

	/**
	 * Module download type table fields.
	 */
	public static final class FileCache implements BaseColumns {

		/**
		 * This name is also a path segment of CONTENT_URI and of the provider's URI patterns and
		 * MIME types, so renaming it changes all of them together.
		 */
		public final static String DATABASE_TABLE = "filecache";

		/**
		 * The content:// style URL for this table.
		 */
		public final static Uri CONTENT_URI = Uri.parse("content://" + "uk.co.ee.clonephone.provider" + "/"
				+ DownloadProvider.PROVIDER_ID + "/" + DATABASE_TABLE);

		// sql command to create the table
		public final static String DATABASE_CREATE = "create table IF NOT EXISTS " +  DATABASE_TABLE +
				" (" + "_id INTEGER PRIMARY KEY, "
				+ "_url TEXT, " // url used to download the file
				+ "_guid TEXT, "
				+ "_status INTEGER, " // status
				+ "_type INTEGER, " // file type (Thumbnail, preview)
				+ "_data TEXT, " // path to the downloaded file
				+ "_last_access_date INTEGER" // last access date
				+ ");";

		public final static String DEFAULT_SORT_ORDER = "";

		/**
		 * Download status values
		 */
		// File does not exist yet...
		public final static int STATUS_NOT_EXIST = 0;
		// Pending... (being downloaded...)
		public final static int STATUS_PENDING = 1;
		// Downloaded !
		public final static int STATUS_DOWNLOADED = 2;

		/**
		 * Download type values
		 */
		// File thumbnail
		public final static int TYPE_THUMBNAIL = 0;
		// File preview
		public final static int TYPE_PREVIEW = 1;

		/**
		 * The download url.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public final static String URL = "_url";

		/**
		 * Global unique id of the file.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public final static String GUID = "_guid";

		/**
		 * The downloaded file status (0 not exist, 1 pending, 2 downloaded).
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public final static String STATUS = "_status";

		/**
		 * The downloaded file type (0 thumbnail, 1 preview).
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public final static String TYPE = "_type";

		/**
		 * The downloaded file path.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public final static String DATA = "_data";

		/**
		 * The last access date.
		 * <P>
		 * Type: INTEGER (UTC Date)
		 * </P>
		 */
		public final static String LAST_ACCESS_DATE = "_last_access_date";
	}
}

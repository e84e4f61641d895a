/*
 * Models one event row of the provider behind Event.CONTENT_URI as a mutable object with public
 * fields. It also offers static helpers that query, count, update and delete such rows through the
 * ContentResolver. The load overloads read each field from a fixed cursor position, so their
 * projection must follow the column order of PROJECTION_SYNC or PROJECTION_ALL. toValues and
 * insertInDatabase write the fields back, recomputing the merge id from the contact id, number and
 * type. The merge id ties an event to a contact ("id:"), a number ("tel:") or a fixed or
 * clock-based "uid:" key, and several helpers rewrite it when contacts are linked or unlinked. For
 * SMS events, read state and existence are also handled in the SMS store through SmsTools.
 */
package com.dalvato.service.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.SmsTools;

public class TEvent {
	
	private static final String TAG = "TEvent - ";
	
	/**
	 * Column positions used by the load methods; each equals the position of its column in both
	 * PROJECTION_SYNC and PROJECTION_ALL, so reordering either array shifts every field read.
	 * Position 19 holds "_mergeid" only in PROJECTION_ALL; in PROJECTION_SYNC that slot is
	 * syncids.syncId.
	 */
	public static final int STATUS_COLUMN_INDEX = 3;
	private static final int READ_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 1;
	public static final int ID_COLUMN_INDEX = 0;
	private static final int PRIORITY_COLUMN_INDEX = 4;
	private static final int BEGIN_COLUMN_INDEX = 5;
	private static final int END_COLUMN_INDEX = 6;
	private static final int CONTACT_ID_COLUMN_INDEX = 7;
	private static final int RAW_CONTACT_ID_COLUMN_INDEX = 8;
	private static final int CONTACT_ID_LOOKUP_KEY = 9;
	private static final int MSISDN_COLUMN_INDEX = 10;
	private static final int DATA_COLUMN_INDEX = 11;
	private static final int DATA_SIZE_MAX_COLUMN_INDEX = 12;
	private static final int LPARAM_COLUMN_INDEX = 13;
	private static final int MODIFIED_COLUMN_INDEX = 14;
	private static final int CREATED_COLUMN_INDEX = 15;
	private static final int EX_ID_COLUMN_INDEX = 16;
	private static final int XMPP_ID_COLUMN_INDEX = 17;
	private static final int SERVICE_COLUMN_INDEX = 18;
	private static final int MERGE_ID_COLUMN_INDEX = 19;

	/**
	 * The sense is inverted from a boolean: 1 marks an event unread and 0 marks it read, and the
	 * setAsRead helpers write READ.
	 */
	public static final int UNREAD = 1;
	public static final int READ = 0;
	
	public static final int STATUS_UNDEFINED = 0;
	public static final int STATUS_RECEIVED = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_MISSED = 3;
	public static final int STATUS_PERFORMED = 4;
	public static final int STATUS_ACCEPTED = 5;
	public static final int STATUS_PENDING = 6;
	/**
	 * STATUS_UNSENT shares the value 0 with STATUS_UNDEFINED, so a stored 0 cannot tell the two
	 * apart; manageStatus treats 0 on place and activity events as a status not yet set.
	 */
	public static final int STATUS_UNSENT = 0;
	public static final int STATUS_UNSENT_WAITING_NETWORK = 7;
	public static final int STATUS_UNSENT_SENDING = 8;
	public static final int STATUS_DELIVERED = 9;
	public static final int STATUS_WRONG_PASSCODE = 10;
	public static final int STATUS_SUCCESSFULL = 11;
	public static final int STATUS_FAILED = 12;
	public static final int STATUS_WRONG_DEVICEID = 13;
	
	public static final int STATUS_ENTERED = 20;
	public static final int STATUS_EXITED = 21;

	public static final int SERVICE_VOX = 0;
	public static final int SERVICE_TWITTER = 1;
	public static final int SERVICE_FACEBOOK = 2;
	/**
	 * SERVICE_ON shares 0 with SERVICE_VOX, and serviceToString maps 0 to "on", not "vox".
	 */
	public static final int SERVICE_ON = 0;

	public static final String STRING_SERVICE_VOX = "vox";
	public static final String STRING_SERVICE_TWITTER = "twitter";
	public static final String STRING_SERVICE_FACEBOOK = "facebook";
	public static final String STRING_SERVICE_ON = "on";
	
	public static final int TYPE_SYSTEM = 1;
	public static final int TYPE_PLACE = 2;
	public static final int TYPE_ACTIVITY = 3;
	public static final int TYPE_REMINDER = 4;
	public static final int TYPE_INTRODUCE = 5;
	public static final int TYPE_COMMENT = 6;
	public static final int TYPE_DISCOVER = 7;	
	public static final int TYPE_INVITATION = 8;
	public static final int TYPE_SN_STATUS = 9;
	public static final int TYPE_BIRTHDAY = 10;
	public static final int TYPE_CONTACT_ME = 11;
	public static final int TYPE_SHARING_ALBUM = 12;
	public static final int TYPE_SHARING_FOLDER = 14;
	
	/**
	 * Communication types sit in the 100 range, so a "_type<=" filter as in removeAllEventsBefore
	 * with a value below 100 never touches them.
	 */
	public static final int TYPE_SMS = 101;
	public static final int TYPE_MESSAGE_APP = 102;
	public static final int TYPE_CALL = 100;
	public static final int TYPE_IM = 103;
	public static final int TYPE_VOICE_MAIL = 104;
	public static final int TYPE_CHAT_ROOM = 105;
	

	public static final int TYPE_ACTION_LOCK = 15;
	public static final int TYPE_ACTION_WIPE = 16;
	public static final int TYPE_ACTION_LOCATE = 17;
	public static final int TYPE_ACTION_SET_PASSCODE = 18;
	public static final int TYPE_ACTION_ALARM = 19;
	

	
	public static final int SERVICE_TYPE_ADMIN = 5;
	public static final int SERVICE_TYPE_WEB = 4;
	public static final int SERVICE_TYPE_SMS = 3;
	public static final int SERVICE_TYPE_DEFAULT = 6;
	
	

	public static final int PRIORITY_SYSTEM = 1;
	public static final int PRIORITY_HIGH = 4;
	public static final int PRIORITY_MEDIUM = 3;
	public static final int PRIORITY_LOW = 2;
	
	public static final int ACTION_IGNORE = 2;
	public static final int ACTION_REJECT = 1;
	public static final int ACTION_ACCEPT = 0;
	

	public static final String ME = "Me";
	public static final String SYSTEM = "System";
	
	/**
	 * Single-column projection used only to count rows through Cursor.getCount in the
	 * getEventCount overloads.
	 */
	protected static final String[] EVENT_PROJECTION_COUNT = new String[] { 
		"event._id" 
	};
	


	/**
	 * Its first 19 entries match PROJECTION_ALL and the *_COLUMN_INDEX constants, so the load
	 * overload that takes a projection can read rows fetched with it; the last entry comes from a
	 * joined syncids table.
	 */
	public static final String[] PROJECTION_SYNC =
		new String[] { 
		"event._id",
		"event._type",
		"event._read",
		"event._status",
		"event._priority",
		"event._begin",
		"event._end",
		"event._contactid",
		"event._rawcontactid",
		"event._contactlookupkey",
		"event._msisdn",
		"event._data",
		"event._datasizemax",
		"event._lparam",
		"event._modified",
		"event._created",
		"event._exid",
		"event._xmppid",
		"event._service",
		"syncids.syncId"
	};
	
	
	/**
	 * Full column list in the order of the *_COLUMN_INDEX constants, ending with "_mergeid" at
	 * MERGE_ID_COLUMN_INDEX; used by the load overloads that query Event.CONTENT_URI.
	 */
	public static final String[] PROJECTION_ALL =
		new String[] { 
		"event._id",
		"event._type",
		"event._read",
		"event._status",
		"event._priority",
		"event._begin",
		"event._end",
		"event._contactid",
		"event._rawcontactid",
		"event._contactlookupkey",
		"event._msisdn",
		"event._data",
		"event._datasizemax",
		"event._lparam",
		"event._modified",
		"event._created",
		"event._exid",
		"event._xmppid",
		"event._service",
		"event._mergeid"
	};

	/**
	 * Row id in the event table; set by load and by insertInDatabase from the last segment of the
	 * returned URI, and 0 on a new object that was never loaded or inserted.
	 */
	public long Id;
	
	// type (see above)
	public int Type;
	// status (see above)
	public int Status;
	// priority (see above)
	public int Priority;
	// read (0: read, 1: unread)
	public int Read;
	// begin time of the event
	public long Begin;
	// end time of the event
	public long End;
	// Id of the associated record in the internal database	
	public long ContactId;
	// GUID of the contact accross multiple devices
	public long ContactGUID = -1; 
	// raw contact id
	public long RawContactId;
	// contact lookup key
	public String ContactLookupKey;
	// Display name of the contact
	public String DisplayName;
	// msisdn of the event
	public String Msisdn;
	// data of the event
	public String Data;
	// max size associated to data 
	public long DataSizeMax;
	//  long Param 
	// it depends on the type of event
	public long LParam;
	// Modification time
	public long Modified;
	// Creation time
	public long Created;
	// external Id of the event (e.g. the SMS id)
	public long ExId;
	// xmppId
	public String XmppId;
	// service type :  - No service   - vox    - facebook   - twitter
	// stored in an integer, and converted to a string
	public int iService;
	// string service type :  - No service   - vox    - facebook   - twitter
	public String sService;
	// merge id
	public String sMergeId;

	
	/**
	 * Trims Msisdn, then builds the values for an insert. "_mergeid" is recomputed by
	 * createMergeId from ContactId, Msisdn and Type instead of being taken from sMergeId, so
	 * ContactId 42 yields "id:42" whatever sMergeId holds. "_id", ContactGUID and sService are not
	 * written, while "_display_name" is. The capacity 19 is only a sizing hint for the 20 keys
	 * put.
	 */
	public ContentValues toValues(){
		preCheckValues();
		ContentValues values = new ContentValues(19);
		values.put("_type", Type);
		values.put("_read", Read);
		values.put("_status", Status);
		values.put("_priority", Priority);
		values.put("_begin", Begin);
		values.put("_end", End);
		values.put("_contactid", ContactId);
		values.put("_rawcontactid", RawContactId);
		values.put("_contactlookupkey", ContactLookupKey);
		values.put("_msisdn", Msisdn);
		values.put("_data", Data);
		values.put("_datasizemax", DataSizeMax);
		values.put("_lparam", LParam);
		values.put("_modified", Modified);
		values.put("_created", Created);
		values.put("_exid", ExId);
		values.put("_xmppid", XmppId);
		values.put("_service", iService);
		// Uses the trimmed Msisdn because preCheckValues ran first; without that, surrounding
		// spaces would end up inside the "tel:" key.
		values.put("_mergeid", createMergeId(ContactId, Msisdn, Type));
		values.put("_display_name", DisplayName);
		return values;
	}
	
	/**
	 * Trims Msisdn in place, so the object itself changes and not only the produced values; a null
	 * number is left as it is.
	 */
	private void preCheckValues() {
		if(Msisdn != null) {
			Msisdn = Msisdn.trim();
		}
	}

	/**
	 * Adds the "_source" column: 0 when a_Sync is true and 1 otherwise. insertInDatabase passes
	 * true only for SMS events.
	 */
	public ContentValues toValues(boolean a_Sync){
		ContentValues values = toValues(); 
		if(a_Sync){
			values.put("_source", 0);
		}else{
			values.put("_source", 1);
		}
		return values;
	}

	/**
	 * Maps a cross-device contact GUID to a local contact through the Sync.Ids table: the first
	 * row whose syncId equals a_ContactGuid gives an itemId, which ContactAccessFactory.create
	 * turns into a handle. When the query returns no cursor or no row, the handle comes from
	 * ContactAccessFactory.createEmpty instead.
	 */
	public static ContactHandle getContactHandle(Context a_Context, long a_ContactGuid,ContactAccess a_ContactAccess){
		Cursor oCursor = a_Context.getContentResolver().query(
				Sync.Ids.CONTENT_URI, new String[] {"itemId"},
				"syncId=?",
				new String[] { Long.toString(a_ContactGuid) }, null);
		ContactHandle oHandle = null;
		if (oCursor == null) {
			Log.e("CLONEPHONE", "TEvent - getContactId failed cursor null");
			oHandle = ContactAccessFactory.createEmpty();
		} else if (!oCursor.moveToFirst()) {
			oCursor.close();
			Log.e("CLONEPHONE", "TEvent - getContactId failed moveToFirst");
			oHandle =  ContactAccessFactory.createEmpty();
		} else {
			oHandle = ContactAccessFactory.create(a_Context, oCursor.getLong(0));
			oCursor.close();
		}
		return oHandle;
	}

	/**
	 * Reverse of getContactHandle: returns the syncId of the first row whose itemId equals
	 * a_RawId, or 0 when the cursor is null or empty. Callers therefore see 0 for not found, not
	 * the -1 that ContactGUID starts with.
	 */
	public static long getContactGUID(Context a_Context, long a_RawId){
		Cursor oCursor = a_Context.getContentResolver().query(
				Sync.Ids.CONTENT_URI, new String[] {"syncId"},
				"itemId=?",
				new String[] { Long.toString(a_RawId) }, null);
		long lSyncId;
		if (oCursor == null) {
			Log.e("CLONEPHONE", "TEvent - getContactGuid failed cursor null");
			lSyncId =0;
		} else if (!oCursor.moveToFirst()) {
			oCursor.close();
			Log.e("CLONEPHONE", "TEvent - getContactGuid failed moveToFirst");
			lSyncId =0;
		} else {
			lSyncId = oCursor.getLong(0);
			oCursor.close();
		}
		return lSyncId;
	}

	/**
	 * Moves every event linked to a_OldContactId onto the contact in a_ContactHandle, one update
	 * per row, recomputing each merge id from the new contact id and that row's own msisdn. With
	 * new ContactId 7 every row gets "id:7"; with ContactId 0 or less each row gets a key built
	 * from its number. Returns the merge id written to event a_Id, or null when a_Id is not among
	 * the matched rows. Updates go through URIs built by EventProvider.appendModified and
	 * appendNotification, both given false.
	 */
	public static String updateEventsForContactId(Context a_Context, ContactHandle a_ContactHandle, long a_Id, long a_OldContactId) {
		String mergeId = null;
		ContentValues values = new ContentValues(5);
		Cursor eventCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[] {"_id","_msisdn"}, 
				"_contactid=" + a_OldContactId , null, null);
		if (eventCursor != null) {
			// One ContentValues object serves every row; each pass overwrites the same keys, so no
			// value carries over from the previous row.
			while(eventCursor.moveToNext()) {
				long eventId = eventCursor.getLong(0);
				if(a_Id == eventId) {
					// keep the merge id of the given event to return it
					mergeId = createMergeId(a_ContactHandle.ContactId, eventCursor.getString(1));
					values.put("_mergeid", mergeId);
				} else {
					values.put("_mergeid", createMergeId(a_ContactHandle.ContactId,eventCursor.getString(1)));
				}
				// Adds the contact columns, blanks "_display_name" and stamps "_modified" with the
				// current time.
				setContentValues(values, a_ContactHandle);
				if (a_Context!=null)
					a_Context.getContentResolver().update(EventProvider.appendNotification(EventProvider.appendModified(eventUri(eventId), false), false), values, null, null);
			}
			eventCursor.close();
		}
		return mergeId;
	}
	
	/**
	 * fill iService with the proper value of sService
	 */
	public void serviceToInt() {
		// Any sService other than facebook or twitter, including null and "on", ends up as
		// SERVICE_VOX (0). Matching ignores case, so "FaceBook" gives 2.
		iService = SERVICE_VOX;
		if (sService != null) {
			if ( sService.equalsIgnoreCase(STRING_SERVICE_FACEBOOK) ) iService = SERVICE_FACEBOOK;
			else if (sService.equalsIgnoreCase(STRING_SERVICE_TWITTER) ) iService = SERVICE_TWITTER;
		}
	}
	
	/**
	 * fill sService with the proper value of iService
	 */
	public void serviceToString() {
		// Every value other than 1 and 2, including SERVICE_VOX, becomes "on", so "vox" never
		// comes out of this method; serviceToInt maps "on" back to 0.
		switch(iService) {
		  case SERVICE_FACEBOOK:
			  sService = STRING_SERVICE_FACEBOOK;
			  break;
		  case SERVICE_TWITTER:
			  sService = STRING_SERVICE_TWITTER;
			  break;
		  default:
			  sService = STRING_SERVICE_ON;
			  break;
		  }
	}

	
	/**
	 * Loads the row at Event.CONTENT_SYNC_URI/a_Id and copies columns by fixed positions, so
	 * a_strProjection must list at least the first 19 columns in PROJECTION_SYNC order. Unlike
	 * load(Cursor, int), it leaves sMergeId alone, skips manageStatus and derives sService from
	 * iService. Returns false when the query gives no cursor or no row.
	 */
	public boolean load(Context a_Context, String[] a_strProjection, String a_Id){
		Cursor oCursor = a_Context.getContentResolver().query(
				Uri.withAppendedPath(Event.CONTENT_SYNC_URI, a_Id),
				a_strProjection, null, null, null);
		boolean bRet = false;
		if (oCursor == null) {
			Log.e("CLONEPHONE", "TEvent - load failed cursor null");
		} else if (!oCursor.moveToFirst()) {
			oCursor.close();
			Log.e("CLONEPHONE", "TEvent - load failed moveToFirst");
		} else {
			Id = oCursor.getInt(ID_COLUMN_INDEX);
			Type = oCursor.getInt(TYPE_COLUMN_INDEX);
			Read = oCursor.getInt(READ_COLUMN_INDEX);
			Status = oCursor.getInt(STATUS_COLUMN_INDEX);
			Priority = oCursor.getInt(PRIORITY_COLUMN_INDEX);
			Begin = oCursor.getLong(BEGIN_COLUMN_INDEX);
			End = oCursor.getLong(END_COLUMN_INDEX);
			ContactId = oCursor.getLong(CONTACT_ID_COLUMN_INDEX);
			Msisdn = oCursor.getString(MSISDN_COLUMN_INDEX);
			Data = oCursor.getString(DATA_COLUMN_INDEX);
			DataSizeMax = oCursor.getLong(DATA_SIZE_MAX_COLUMN_INDEX);
			LParam = oCursor.getLong(LPARAM_COLUMN_INDEX);
			Modified = oCursor.getLong(MODIFIED_COLUMN_INDEX);
			Created = oCursor.getLong(CREATED_COLUMN_INDEX);
			ExId = oCursor.getLong(EX_ID_COLUMN_INDEX);
			XmppId = oCursor.getString(XMPP_ID_COLUMN_INDEX);
			iService = oCursor.getInt(SERVICE_COLUMN_INDEX);
			RawContactId = oCursor.getLong(RAW_CONTACT_ID_COLUMN_INDEX);
			ContactLookupKey = oCursor.getString(CONTACT_ID_LOOKUP_KEY);
			oCursor.close();
			serviceToString();
			bRet = true;
		}
		return bRet;
	} 
	

	/**
	 * Loads one event by id with PROJECTION_ALL and passes the offset on to load(Cursor, int).
	 * Because PROJECTION_ALL starts with "_id", an offset of 0 reads each column at its own
	 * position, while a larger one shifts every read.
	 */
	public boolean load(Context a_Context, String a_Id, int iIndexOffsetTypeColumn){

		Cursor oCursor = a_Context.getContentResolver().query(Uri.withAppendedPath(Event.CONTENT_URI, a_Id),
				PROJECTION_ALL, null, null, "_modified DESC");
		boolean bRet = false;
		if (oCursor == null) {
			Log.e("CLONEPHONE", "TEvent - load failed curcor null");
		} else if (!oCursor.moveToFirst()) {
			oCursor.close();
			Log.e("CLONEPHONE", "TEvent - load failed moveToFirst");
		} else {
			load(oCursor, iIndexOffsetTypeColumn);
			oCursor.close();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Reads the cursor's current row with no column offset; the cursor must already be positioned
	 * on a row.
	 */
	public boolean load(Cursor a_Cursor) {
		return load(a_Cursor, 0);		
	}
	
	/**
	 * Copies the current row into the fields, adding iIndexOffsetTypeColumn to each position so
	 * that a cursor with extra leading columns can be read. With offset 2, "_id" comes from column
	 * 2 and "_mergeid" from column 21. The cursor is neither moved nor closed. Afterwards
	 * manageStatus may fill in Status for place and activity events. Returns false only for a null
	 * cursor.
	 */
	public boolean load(Cursor a_Cursor, int iIndexOffsetTypeColumn){
		boolean bRet = false;
		if (a_Cursor == null) {
			Log.e("CLONEPHONE", TAG + "load failed cursor null");
		} else {
			Id = a_Cursor.getInt(iIndexOffsetTypeColumn+ID_COLUMN_INDEX);
			Type = a_Cursor.getInt(iIndexOffsetTypeColumn + TYPE_COLUMN_INDEX);
			Read = a_Cursor.getInt(iIndexOffsetTypeColumn + READ_COLUMN_INDEX);
			Status = a_Cursor.getInt(iIndexOffsetTypeColumn + STATUS_COLUMN_INDEX);
			Priority = a_Cursor.getInt(iIndexOffsetTypeColumn + PRIORITY_COLUMN_INDEX);
			Begin = a_Cursor.getLong(iIndexOffsetTypeColumn + BEGIN_COLUMN_INDEX);
			End = a_Cursor.getLong(iIndexOffsetTypeColumn + END_COLUMN_INDEX);
			ContactId = a_Cursor.getLong(iIndexOffsetTypeColumn + CONTACT_ID_COLUMN_INDEX);
			Msisdn = a_Cursor.getString(iIndexOffsetTypeColumn + MSISDN_COLUMN_INDEX);
			Data = a_Cursor.getString(iIndexOffsetTypeColumn + DATA_COLUMN_INDEX);
			DataSizeMax = a_Cursor.getLong(iIndexOffsetTypeColumn + DATA_SIZE_MAX_COLUMN_INDEX);
			LParam = a_Cursor.getLong(iIndexOffsetTypeColumn + LPARAM_COLUMN_INDEX);
			Modified = a_Cursor.getLong(iIndexOffsetTypeColumn + MODIFIED_COLUMN_INDEX);
			Created = a_Cursor.getLong(iIndexOffsetTypeColumn + CREATED_COLUMN_INDEX);
			ExId = a_Cursor.getLong(iIndexOffsetTypeColumn + EX_ID_COLUMN_INDEX);
			XmppId = a_Cursor.getString(iIndexOffsetTypeColumn + XMPP_ID_COLUMN_INDEX);
			iService = a_Cursor.getInt(iIndexOffsetTypeColumn + SERVICE_COLUMN_INDEX);
			sMergeId = a_Cursor.getString(iIndexOffsetTypeColumn + MERGE_ID_COLUMN_INDEX);
			RawContactId = a_Cursor.getLong(iIndexOffsetTypeColumn + RAW_CONTACT_ID_COLUMN_INDEX);
			ContactLookupKey = a_Cursor.getString(iIndexOffsetTypeColumn + CONTACT_ID_LOOKUP_KEY);
			manageStatus();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Appends the id as a path segment, so id 12 gives Event.CONTENT_URI followed by "/12".
	 */
	public static Uri eventUri(long a_Id){
		return Uri.withAppendedPath(Event.CONTENT_URI, Long.toString(a_Id));
	}
	
	/**
	 * Inverse of eventUri: parses the last path segment as the id. A null URI gives -1, and a
	 * non-numeric segment throws NumberFormatException.
	 */
	public static long eventId(Uri a_EventUri) {
		return (a_EventUri == null) ? -1 : Long.parseLong(a_EventUri.getLastPathSegment());
	}
	
	
	/**
	 * Takes the external id and type from this object and passes false as a_Notify.
	 */
	public int setAsRead(Context context, long a_EventId){
		return setAsRead(context, a_EventId, ExId, Type, false);
	}
	
	/**
	 * Sets "_read" to READ on one event. Nothing happens, and 0 is returned, when context is null
	 * or a_EventId is 0 or less. For SMS events the external message a_ExId is also marked read
	 * through SmsTools, whether or not the event update changed a row. Returns the number of event
	 * rows updated.
	 */
	public static int setAsRead(Context context, long a_EventId, long a_ExId, int a_Type, boolean a_Notify){
		int iRet = 0;
		ContentValues values = new ContentValues(1);
		values.put("_read", READ);
		if (context!=null && a_EventId>0) {
			iRet = context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId),a_Notify), values, null, null);
			if(a_Type == TEvent.TYPE_SMS) {
	            SmsTools.setAsRead(context, a_ExId);
			}
		}
		return iRet;
	}
	
	/**
	 * Runs on the calling thread. It first passes the "_exid" of each SMS event matching "_read=0"
	 * to SmsTools.setAsRead, then sets "_read" to READ on every event row, through a URI whose
	 * notification flag is true. Returns the provider's count of updated rows.
	 */
	public static int setAllAsRead(Context context){
		Cursor oCursor = context.getContentResolver().query(Event.CONTENT_URI, new String[]{"_exid"},
				"_read=0 AND _type=" + TYPE_SMS, null, null);
		try{
			while(oCursor.moveToNext()){
				SmsTools.setAsRead(context, oCursor.getLong(0));
			}
		}finally{
			if(oCursor!=null){
				oCursor.close();
			}
		}
		ContentValues values = new ContentValues(1);
		values.put("_read", READ);
		return 	context.getContentResolver().update(EventProvider.appendNotification(Event.CONTENT_URI, true), values, null, null);
	}
	
	/**
	 * Does its work on a new thread and returns at once, so the caller learns neither when it
	 * finishes nor whether it worked. If any requested type is TYPE_SMS, the external SMS are
	 * marked read first. The update filter joins one clause per type with " or ", so types 101 and
	 * 3 give "_type=101 or _type=3". The notification flag is false.
	 */
	public static void setAllAsRead(final Context context, final int... types){
		Thread t = new Thread(){
			public void run() {
				boolean smsCheck = false;
				for(int type : types){
					if(type == TEvent.TYPE_SMS){
						smsCheck = true;
						break;
					}
				}
				if(smsCheck){
					Cursor oCursor = context.getContentResolver().query(Event.CONTENT_URI, new String[]{"_exid"},
							"_read=0 AND _type=" + TEvent.TYPE_SMS, null, null);
					try{
						while(oCursor.moveToNext()){
							SmsTools.setAsRead(context, oCursor.getLong(0));
						}
					}finally{
						if(oCursor!=null){
							oCursor.close();
						}
					}
				}
				
				ContentValues values = new ContentValues(1);
				values.put("_read", READ);
				StringBuilder sbWhere = new StringBuilder();
				// The counter only decides whether " or " goes in front of the next clause.
				int validTypeCount = 0;
				for(int type : types){
					if(validTypeCount != 0){
						sbWhere.append(" or ");
					}
					sbWhere.append("_type=" + type);
					validTypeCount++;
				}
				context.getContentResolver().update(EventProvider.appendNotification(Event.CONTENT_URI, false), values, sbWhere.toString(), null);
			};
		};
		t.start();
	}
	
	public static int setAsSent(Context a_Context, long a_EventId) {
		return setAsSent(a_Context, a_EventId, true);
	}

	/**
	 * Sets "_status" to STATUS_SENT. The update is skipped, returning 0, for a null context or an
	 * id of 0 or less, and an error is logged only when an attempted update changed no row.
	 */
	public static int setAsSent(Context a_Context, long a_EventId, boolean a_Notify) {
		int iRet = 0;
		if (a_Context!=null && a_EventId>0) {
			ContentValues values = new ContentValues(1);
			values.put("_status", TEvent.STATUS_SENT);
			iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId),a_Notify), values, null, null);
			if (iRet <= 0) {
				Log.e("CLONEPHONE_SRV", TAG + "setAsSent update failed");
			}
		}
		return iRet;
	}
	
	/**
	 * Passes a_Notify true; see the four-argument overload for how the status is mapped.
	 */
	public static int setAsUnSent(Context a_Context, long a_EventId, int a_Status) {
		return setAsUnSent(a_Context, a_EventId, true, a_Status);
	}
	
	/**
	 * Passes a_Notify true. Unlike setAsSent, the overload also logs an error when the update is
	 * skipped for a null context or a non-positive id.
	 */
	public static int setStatus(Context a_Context, long a_EventId, int a_Status) {
		return setStatus(a_Context, a_EventId, true, a_Status);
	}
	
	public static int setStatusAndRead(Context a_Context, long a_EventId, int a_Status, int a_Read) {
		return setStatusAndRead(a_Context, a_EventId, true, a_Status,a_Read);
	}
	
	public static int setStatus(Context a_Context, long a_EventId, boolean a_Notify, int a_Status) {
		int iRet = 0;
		if (a_Context!=null && a_EventId>0) {
			ContentValues values = new ContentValues(1);
			values.put("_status", a_Status);
			iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId),a_Notify), values, null, null);
		}
		if (iRet <= 0) {
			Log.e("CLONEPHONE_SRV", TAG + "setStatus update failed");
		}
		return iRet;	
	}

	/**
	 * Maps the requested status to an unsent state before writing it.
	 * STATUS_UNSENT_WAITING_NETWORK and STATUS_PERFORMED both store 7, STATUS_UNSENT_SENDING
	 * stores 8, and any other value, such as STATUS_FAILED (12), stores STATUS_UNSENT (0). Returns
	 * 0 without updating for a null context or a non-positive id.
	 */
	public static int setAsUnSent(Context a_Context, long a_EventId, boolean a_Notify, int a_Status) {
		int iRet = 0;
		if (a_Context!=null && a_EventId>0) {
			ContentValues values = new ContentValues(1);
		
			switch (a_Status) { 
				case TEvent.STATUS_UNSENT_WAITING_NETWORK:
					values.put("_status", TEvent.STATUS_UNSENT_WAITING_NETWORK);
					iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), values, null, null);
				break;
				
				case TEvent.STATUS_UNSENT_SENDING:
					values.put("_status", TEvent.STATUS_UNSENT_SENDING);
					iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), values, null, null);
				break;
		
				case TEvent.STATUS_PERFORMED:
					values.put("_status", TEvent.STATUS_UNSENT_WAITING_NETWORK);
					iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), values, null, null);
				break;
				
				default:
					values.put("_status", TEvent.STATUS_UNSENT);
					iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), values, null, null);
			}
			if (iRet <= 0) {
				Log.e("CLONEPHONE_SRV", TAG + "setAsUnSent update failed");
			}
		}
		return iRet;
	}
	

	
	/**
	 * Passes type -1, so without a positive contact id and a non-empty number the result is a
	 * clock-based "uid:" key.
	 */
	public static String createMergeId(long a_ContactId, String a_Msisdn) {
		return createMergeId(a_ContactId, a_Msisdn, -1);
	}
	/**
	 * Always "uid:Me", the key that place and activity events get when they have neither a contact
	 * id nor a number.
	 */
	public static String getMeKey() {
		return createMergeId(-1, null, TYPE_ACTIVITY);
	}
	/**
	 * Key for a number alone: "tel:" plus the number after PhoneNumberTools.removePrefix. A null
	 * or empty number yields a clock-based "uid:" key instead.
	 */
	public static String getMsisdnKey(String a_Msisdn) {
		return createMergeId(-1, a_Msisdn, -1);
	}
	/**
	 * Picks the first key that applies. A positive contact id gives "id:42". Otherwise a non-empty
	 * number gives "tel:" plus PhoneNumberTools.removePrefix of it. Otherwise activity and place
	 * give "uid:Me", system gives "uid:System", and any other type gives "uid:" plus the current
	 * time in milliseconds. The time-based key changes with the clock, so such events usually do
	 * not share a merge id. The number is not trimmed here; toValues trims it beforehand.
	 */
	public static String createMergeId(long a_ContactId, String a_Msisdn, int type) {
		StringBuilder bufferBuilder = new StringBuilder(50);
		// add the contactId if any
		if (a_ContactId > 0) {
			bufferBuilder.append("id:").append(a_ContactId);
		} else if (a_Msisdn != null && a_Msisdn.length() > 0) {
			// add the msisdn if any
			bufferBuilder.append("tel:").append(PhoneNumberTools.removePrefix(a_Msisdn));
		} else if (type == TYPE_ACTIVITY || type == TYPE_PLACE) {
			// add me or system flag
			bufferBuilder.append("uid:").append(ME);
		} else if  (type == TYPE_SYSTEM) {
			bufferBuilder.append("uid:").append(SYSTEM);
		} else {
			// use uid = current date
			bufferBuilder.append("uid:").append(System.currentTimeMillis());
		}
		return  bufferBuilder.toString(); 
	}
	
	/**
	 * Acts only on place and activity events whose Status is 0. A linked contact (ContactId > 0)
	 * sets STATUS_RECEIVED, otherwise STATUS_SENT, so an activity with ContactId -1 becomes
	 * STATUS_SENT. Only the field changes; nothing is written back to the provider.
	 */
	private void manageStatus() {
		switch(Type) {
			case TYPE_PLACE :
			case TYPE_ACTIVITY :
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "manageStatus");
				if (Status == 0) {
					if (ContactId > 0) {
						Status = TEvent.STATUS_RECEIVED;
						if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "manageStatus set as STATUS_RECEIVED");
					} else {
						Status = TEvent.STATUS_SENT;
						if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "manageStatus set as STATUS_SENT");
					}
				}
				// else status already set
				break;
			default :
				break;
			
		}
		return;
	}
	
	/**
	 * Counts rows by fetching only "_id" and reading Cursor.getCount; returns 0 for a null context
	 * or a failed query.
	 */
	public static int getEventCount(Context a_Context) {
		int icount = 0;
		if (a_Context!=null){
			Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, EVENT_PROJECTION_COUNT, null, null, null);
			if (oCursor!=null){
				icount = oCursor.getCount();
				oCursor.close();
			}
		}
		return icount;
	}
	
	public static int getEventCount(Context a_Context, int a_TypeEvent) {
		int icount = 0;
		if (a_Context!=null){
			Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, EVENT_PROJECTION_COUNT, 
					"event._type=" + a_TypeEvent, null, null);
			if (oCursor!=null){
				icount = oCursor.getCount();
				oCursor.close();
			}
		}
		return icount;
	}
	
	/**
	 * String.valueOf turns a null a_MergeId into the text "null", so such a call matches only rows
	 * holding that literal.
	 */
	public static int getEventCount(Context a_Context, int a_TypeEvent, String a_MergeId) {
		int icount = 0;
		if (a_Context!=null){
			Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, EVENT_PROJECTION_COUNT, 
					"event._type=" + a_TypeEvent 
					+ " AND "
					+ "event._mergeid=?", new String[]{String.valueOf(a_MergeId)}, null);
			if (oCursor!=null){
				icount = oCursor.getCount();
				oCursor.close();
			}
		}
		return icount;
	}
	
	/**
	 * Deletes every event of a_ContactId whose type number is at most a_TypeEvent, not only events
	 * of that type; a_TypeEvent 5 removes types 1 to 5 for that contact.
	 */
	public static void removeAllEventsBefore(Context a_Context, int a_TypeEvent, long a_ContactId) {
		if (a_Context!=null){
			a_Context.getContentResolver().delete(Event.CONTENT_URI,
					 "_type<=? and "+
					 "_contactid=?", 
					 new String[]{Long.toString(a_TypeEvent), Long.toString(a_ContactId)});
		}
	}
	
	public static void removeEvents(Context a_Context, int a_TypeEvent, long a_ContactId) {
		if (a_Context!=null){
			a_Context.getContentResolver().delete(Event.CONTENT_URI,
					 "_type=? and "+
					 "_contactid=?", 
					 new String[]{Long.toString(a_TypeEvent), Long.toString(a_ContactId)});
		}
	}
	
	/**
	 * Deletes every event whose "_xmppid" equals the given string; the string is compared as a
	 * value, not used as a content URI.
	 */
	public static void removeEvents(Context a_Context, String uri) {
		a_Context.getContentResolver().delete(Event.CONTENT_URI, "_xmppid=?", new String[]{uri});
	}
	
	
	/**
	 * Creates and inserts a message event of type iProtocol with the given text, number and
	 * contact. The event is stamped with the current time, marked read, given medium priority,
	 * STATUS_UNSENT and ExId -1, and inserted with a_notify true. Null or empty text inserts
	 * nothing and returns null, and a failed insert also returns null.
	 */
	public static Uri insertMessageDatabase(Context a_Context,String strText,String a_StrMsIdn, int iProtocol, ContactHandle a_ContactHandle){
		Uri oUri = null;
		if (strText!=null && !strText.equals("")){
			TEvent oEvent = new TEvent();
			oEvent.Data = strText;
			oEvent.setContactHandle(a_ContactHandle);
			oEvent.Modified = System.currentTimeMillis();
			oEvent.Created = oEvent.Modified;
			oEvent.Msisdn = a_StrMsIdn; 
			oEvent.Type = iProtocol; 
			oEvent.Read = TEvent.READ;
			oEvent.Priority = TEvent.PRIORITY_MEDIUM;
			oEvent.Status = TEvent.STATUS_UNSENT;
			oEvent.ExId = -1L;
			oUri = oEvent.insertInDatabase(a_Context, true);
			if (oUri == null) {
				Log.e("CLONEPHONE_SRV", TAG + "insertMessageDatabase insert failed");
			} else {
				oEvent.Id = Long.parseLong(oUri.getLastPathSegment());
			}		
		} else if (AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "insertMessageDatabase invalid parameter");
		return oUri;
	}
	
	
	
	/**
	 * Inserts the fields as a new row. With a_notify true the plain content URI is used; with
	 * false, EventProvider.appendNotification adjusts it. SMS events are written with "_source" 0
	 * and all others with 1. On success Id is set from the returned URI's last segment; on a null
	 * result Id keeps its old value.
	 */
	public Uri insertInDatabase(Context a_Context, boolean a_notify){
		// change insert uri if with or without notification
		
		Uri iUri = Event.CONTENT_URI;
		if (!a_notify){
			iUri = EventProvider.appendNotification(iUri, a_notify);
		}
		
		Uri rUri;
        if (Type == TYPE_SMS) rUri = a_Context.getContentResolver().insert(iUri, toValues(true));
        else rUri = a_Context.getContentResolver().insert(iUri, toValues(false));
		if (rUri != null) {
			Id = Long.parseLong(rUri.getLastPathSegment());
		} 
		return rUri;
	}

	
	/**
	 * Links events to a contact by number. Rows whose merge id is the bare-number key, or whose
	 * "_msisdn" equals a_Msisdn exactly, get the contact columns and a new merge id, "id:N" for a
	 * positive ContactId. Returns the rows updated, or 0 for a null context. a_ContactHandle must
	 * not be null, since its fields are read directly.
	 */
	public static int setContactIds(Context a_Context, ContactHandle a_ContactHandle, String a_Msisdn) {
		int i = 0;
		if (a_Context!=null){
			ContentValues values = new ContentValues(5);
			setContentValues(values, a_ContactHandle);
			values.put("_mergeid", createMergeId(a_ContactHandle.ContactId, a_Msisdn));
			String msisdnKey = TEvent.getMsisdnKey(a_Msisdn);
			i = a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false),
					values, 
					"_mergeid=? OR " +
							"_msisdn=?", new String[]{msisdnKey, String.valueOf(a_Msisdn)});
		}
		
		return i;
	}
	
	/**
	 * Detaches all events carrying exactly this trimmed number from any contact: contact id and
	 * raw id become -1, the lookup key becomes empty, and the merge id becomes the number's "tel:"
	 * key. Nothing is updated for a null context or an empty number.
	 */
	public static String removeContactIdsForMsisdn(Context a_Context, String a_Msisdn) {
		String mergeId = null;
		ContentValues values = new ContentValues(4);
		
		if (!TextUtils.isEmpty(a_Msisdn)) {
			a_Msisdn = a_Msisdn.trim();
		}
		
		values.put("_contactid", -1);
		values.put("_rawcontactid", -1);
		values.put("_contactlookupkey", "");
		values.put("_mergeid", createMergeId(-1, a_Msisdn));
		if (a_Context!=null && a_Msisdn != null && a_Msisdn.length() > 0) {
			a_Context.getContentResolver().update(
					EventProvider.appendNotification(EventProvider.appendModified(Event.CONTENT_URI, false), false), 
					values, "_msisdn=?", new String[]{a_Msisdn});
		}
		return mergeId;
	}

	/**
	 * Detaches every event of a_ContactId by resetting the three contact columns. Unlike
	 * removeContactIds, it leaves "_mergeid" as it was.
	 */
	public static int removeAllContactIds(Context a_Context, long a_ContactId){
		ContentValues values = new ContentValues(4);
		values.put("_contactid", -1);
		values.put("_rawcontactid", -1);
		values.put("_contactlookupkey", "");
		
		String where =
			"_contactid=?";
		
		return a_Context.getContentResolver().update(
				BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false), 
				values, where, new String[]{""+a_ContactId});
		
	}
	
	
	public static int removeContactIds(Context a_Context, long a_ContactId, String a_Msisdn) {
		return removeContactIds(a_Context, "_contactid", a_ContactId, a_Msisdn);
	}
	
	/**
	 * Detaches events that match both a_StrColmum = a_ContactId and a "_msisdn" ending with the
	 * number. The LIKE argument is "%" plus the trimmed, prefix-stripped number, so a stored
	 * "0033612345678" matches "612345678". a_StrColmum is pasted into the SQL as a column name.
	 * The new merge id is that number's "tel:" key.
	 */
	public static int removeContactIds(Context a_Context, String a_StrColmum, long a_ContactId, String a_Msisdn) {
		int i = 0;
		if (a_Context!=null){
			ContentValues values = new ContentValues(4);
			
			if (!TextUtils.isEmpty(a_Msisdn)) {
				a_Msisdn = PhoneNumberTools.removePrefix(a_Msisdn.trim());
			}
			
			values.put("_contactid", -1);
			values.put("_rawcontactid", -1);
			values.put("_contactlookupkey", "");
			values.put("_mergeid", createMergeId(-1, a_Msisdn));
			
			StringBuilder where = new StringBuilder(a_StrColmum);
			// add data
			where.append("="); where.append(a_ContactId); where.append(" AND ");
			where.append("_msisdn"); where.append(" LIKE ?");
						
			i = a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false), values, where.toString(), new String[]{"%" + a_Msisdn});
		}
		return i;
	}

	/**
	 * Re-keys events not yet tied to a contact ("_contactid<=0") that carry a_OldMergeId and
	 * exactly a_Msisdn, giving them createMergeId(a_ContactId, a_Msisdn). Their contact columns
	 * stay unchanged.
	 */
	public static void setMergeId(Context a_Context, long a_ContactId, String a_Msisdn, String a_OldMergeId) {
		if (a_Context!=null){
			ContentValues values = new ContentValues(1);
			// change merge id
			values.put("_mergeid", createMergeId(a_ContactId, a_Msisdn));
			a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false),
				values, "_mergeid=? AND " + 
						"_contactid<=0 AND " +
						"_msisdn=?", new String[]{String.valueOf(a_OldMergeId), String.valueOf(a_Msisdn)});
		}
	}

	/**
	 * Re-keys events of a_ContactId that still carry a_OldMergeId to "id:" plus that id; with a
	 * non-positive id the new key is clock-based.
	 */
	public static void setMergeId(Context a_Context, long a_ContactId, String a_OldMergeId) {
		if (a_Context!=null){
			ContentValues values = new ContentValues(1);
			// change merge id
			values.put("_mergeid", createMergeId(a_ContactId, null));
			a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false),
				values, "_mergeid=? AND " + 
						"_contactid=" + a_ContactId, new String[]{String.valueOf(a_OldMergeId)});
		}
	}
	/**
	 * Fills the contact columns from the handle when its ContactId is positive and resets them to
	 * -1, -1 and empty otherwise. In both cases it blanks "_display_name" and stamps "_modified"
	 * with the current time. A null a_Values does nothing.
	 */
	public static void setContentValues(ContentValues a_Values, ContactHandle a_ContactHandle) {
		if (a_Values!=null){
			if (a_ContactHandle.ContactId>0){
				a_Values.put("_contactid", a_ContactHandle.ContactId);
				a_Values.put("_rawcontactid", a_ContactHandle.RawContactId);
				a_Values.put("_contactlookupkey", a_ContactHandle.LookupKey);
			} else {
				a_Values.put("_contactid", -1);
				a_Values.put("_rawcontactid", -1);
				a_Values.put("_contactlookupkey", "");
			}
			a_Values.put("_display_name", "");
			a_Values.put("_modified", System.currentTimeMillis());
		}
	}
	
	/**
	 * Links one event to the handle's contact; the event's merge id is not changed.
	 */
	public static void updateContactIds(Context a_Context, long a_EventId, ContactHandle a_ContactIds){
		ContentValues values = new ContentValues(5);
		setContentValues(values, a_ContactIds);
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), values, null, null);
	}
	
	/**
	 * Links every event whose "_msisdn" contains the number part of buddyUrl, as extracted by
	 * extractNumberForLikeQuery. An empty buddyUrl gives an empty pattern, which LIKE matches only
	 * against an empty msisdn.
	 */
	public static void updateContactIds(Context a_Context, String buddyUrl, ContactHandle a_ContactIds){
		ContentValues values = new ContentValues(1);
		setContentValues(values, a_ContactIds);
		a_Context.getContentResolver().update(Event.CONTENT_URI, values, "_msisdn like ?", new String[]{extractNumberForLikeQuery(buddyUrl)});
	}
	

	/**
	 * Reads one event's columns into an array parallel to a_Projection, using a_Class[i] to choose
	 * getLong or getString; slots with any other class stay null. Returns null when the event is
	 * not found or the query fails. a_Class needs at least as many entries as a_Projection.
	 */
	public static Object[] getEvent(Context a_Context, long a_EventId, String[] a_Projection, Class<?>[] a_Class){
		Object[] values = null;
		Cursor cur = a_Context.getContentResolver().query(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), a_Projection, null, null, null);
		if (cur != null) {
			if(cur.moveToFirst()) {
				values = new Object[a_Projection.length];
				for (int i=0; i<a_Projection.length; i++){
					if (a_Class[i] == Long.class)
						values[i] = cur.getLong(i);
					else if (a_Class[i] == String.class)
						values[i] = cur.getString(i);
				}
			}
			cur.close();
		}
		return values;
	}
	
	/**
	 * Loads the first row of a free-form query over PROJECTION_ALL, in a_Order, and returns
	 * whether any row matched.
	 */
	public boolean load(Context a_Context, String a_StrCoumWhere, String[] a_WhereArgument, String a_Order){
		boolean bExists = false;
		Cursor cur = a_Context.getContentResolver().query(Event.CONTENT_URI,
				TEvent.PROJECTION_ALL,a_StrCoumWhere , a_WhereArgument, a_Order);

		if (cur != null) {
			if(cur.moveToFirst()) {
				load(cur);
				bExists = true;
			}
			cur.close();
		}
		return bExists;
	}
	
	/**
	 * Loads the first row in a_Order and returns true only when every matching row has the same
	 * merge id as that row. It returns false when no row matches or the query fails. The fields
	 * are still loaded when the result is false, as long as one row matched. The merge id is read
	 * at position 19, so this relies on PROJECTION_ALL with no offset.
	 */
	public boolean loadLastEvent(Context a_Context, String a_StrCoumWhere, String[] a_WhereArgument, String a_Order){
		boolean bUniqueMergeId = false;
		Cursor cur = a_Context.getContentResolver().query(Event.CONTENT_URI,
				TEvent.PROJECTION_ALL,a_StrCoumWhere , a_WhereArgument, a_Order);

		if (cur != null) {
			if(cur.getCount() >= 1)
			{			
				bUniqueMergeId = true;
				cur.moveToFirst();
				load(cur);
				final String mergeId = cur.getString(MERGE_ID_COLUMN_INDEX);
				while (cur.moveToNext()) {
					if (!mergeId.equals(cur.getString(MERGE_ID_COLUMN_INDEX))) {
						bUniqueMergeId = false;
						break;
					}
				}
			}
			cur.close();
		}
		return bUniqueMergeId;
	}
	 

	public static String getMsisdn(Context a_Context, long a_EventId){
		String msisdn = null;
		Cursor cur = a_Context.getContentResolver().query(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), new String[]{"_msisdn"}, null, null, null);
		if (cur != null) {
			if(cur.moveToFirst()) {
				msisdn = cur.getString(0);
			}
			cur.close();
		}
		return msisdn;
	}
	
	/**
	 * Unlike setStatus, there is no id check, no notification choice and no result returned.
	 */
	public static void updateStatus(Context a_Context, long a_EventId, int a_Status){
		ContentValues values = new ContentValues(1);
		values.put("_status", a_Status);
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), values, null, null);
	}
	
	public static void delete(Context a_Context, long a_EventId){
		a_Context.getContentResolver().delete(
				ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), null, null);
	}

	/**
	 * Copies the three contact fields; a null handle leaves them unchanged, and DisplayName is
	 * never touched.
	 */
	public void setContactHandle(ContactHandle a_ContactHandle) {
		if (a_ContactHandle!=null) {
			this.ContactId = a_ContactHandle.ContactId;
			this.RawContactId = a_ContactHandle.RawContactId;
			this.ContactLookupKey = a_ContactHandle.LookupKey;
		}
	}
	
	/**
	 * Counts received, missed, accepted and pending as incoming; every other status, including 0,
	 * returns false.
	 */
	public boolean isEventReceived() {
		if (Status == TEvent.STATUS_RECEIVED || Status == TEvent.STATUS_MISSED || Status == TEvent.STATUS_ACCEPTED || Status == TEvent.STATUS_PENDING)
			return true;
		else return false;
	}
	
	public boolean isEventSending() {
		if (Status == TEvent.STATUS_UNSENT_SENDING)
			return true;
		else return false;
	}
	
	/**
	 * Extracts the number part of an address for a LIKE match and wraps it in '%'. It takes the
	 * text between the first ':' and the first '@', or everything after ':' when there is no '@',
	 * or the whole string when there is no ':'. "x:12345@y" and "12345" both give "%12345%"; null
	 * or empty input gives "".
	 */
	public static String extractNumberForLikeQuery(String a_Uri) {
		String uri = "";
		if(!TextUtils.isEmpty(a_Uri)) {
			int colonIndex = a_Uri.indexOf(':');
			if (colonIndex != -1) {
				int atindex = a_Uri.indexOf('@');
				if (atindex != -1) {
					uri = a_Uri.substring(colonIndex + 1, atindex);
				} else {
					uri = a_Uri.substring(colonIndex + 1);
				}
			} else {
				uri = a_Uri;
			}
			uri = "%" + uri + "%";
		}
		return uri;
	}

	 
	/**
	 * Remove the events of a given type whose external item no longer exists.
	 * Only sms are handled.
	 * @param a_Context
	 * @param a_TypeEvent
	 */
	public static void removeEventDeleted(Context a_Context, int a_TypeEvent) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "TEvent - removeEventDeleted a_TypeEvent " + a_TypeEvent);
		Cursor cursor = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[] { "_id", "_exid" },
				"_type=?", new String[] {Long.toString(a_TypeEvent)}, null);
		if (cursor != null ) { 
			long id, exid;
			while(cursor.moveToNext()) {
				id = cursor.getLong(0);
				exid = cursor.getLong(1);
				if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "TEvent - removeEventDeleted id =" + id + " exid =" + exid);
				// Rows without a positive external id are skipped, since there is no external item
				// to check.
				if(exid > 0) {
					// check for each event type
					switch (a_TypeEvent) {
						case TEvent.TYPE_SMS :
							if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "TEvent - removeEventDeleted TYPE_SMS");
							// the sms no longer exists: remove the event
							if (!SmsTools.exist(a_Context, exid)) {
								delete(a_Context, id);
							}
						break;
						
						default :
							if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "TEvent - removeEventDeleted type not managed");
						break;
					}
				} 
				else {
					if(AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", "TEvent - removeEventDeleted NOT VALID EXID");
				}
			}
			cursor.close();
		}
	}

	/**
	 * Retrieve the external id of an event
	 * @param a_Context
	 * @param a_EventId
	 * @return the external id, or -1 if not found
	 */
	public static long getExid(Context a_Context, long a_EventId) {
		long exid = -1;
		Cursor cur = a_Context.getContentResolver().query(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), new String[]{"_exid"}, null, null, null);
		if (cur != null) {
			if(cur.moveToFirst()) {
				exid = cur.getLong(0);
			}
			cur.close();
		}
		return exid;
	}
	
	/**
	 * Writes "_status" and "_read" in one update, such as STATUS_RECEIVED together with UNREAD. It
	 * follows the same skip and logging rules as setStatus and logs the same message.
	 */
	public static int setStatusAndRead(Context a_Context, long a_EventId, boolean a_Notify, int a_Status, int a_Read) {
		int iRet = 0;
		if (a_Context!=null && a_EventId>0) {
			ContentValues values = new ContentValues(1);
			values.put("_status", a_Status);
			values.put("_read", a_Read);
			iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId),a_Notify), values, null, null);
		}
		if (iRet <= 0) {
			Log.e("CLONEPHONE_SRV", TAG + "setStatus update failed");
		}
		return iRet;	
	}
}

/*
 * Wraps the Android SMS content provider and the telephony SmsManager behind static helpers. Query
 * helpers return cursors or row counts from the inbox, sent box and thread lookups, while other
 * helpers flip a row's read flag, insert a sent-box row or build OR-joined selections for lists of
 * numbers. sendSMS splits a message into parts, attaches pending intents whose actions mark the
 * final part, and registers one SentMessageReceiver and one DeliveredMessageReceiver per call.
 * Those receivers turn radio results into TEvent status updates and unregister themselves once the
 * final part's broadcast arrives.
 */
package com.dalvato.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.TEvent;

import java.util.ArrayList;

import uk.co.ee.clonephone.R;

/**
 * Contains static utility functions for SMS.
 */
public class SmsTools {

	private static final String TAG = "SMSTools ";

	/** Inbox content uri */
	public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

	/** SMS content uri */
	public static final Uri SMS_URI = Uri.parse("content://sms");

	public static final Uri SMS_CONVERSATION_URI = Uri.parse("content://mms-sms/conversations");
	
	/** Sent content uri */
	public static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

	/** Mms Sms by phone content uri */
	public static final Uri MMS_SMS_BY_PHONE_URI = Uri.parse("content://mms-sms/messages/byphone/");

	/** Mms Sms content uri */
	public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms");

	// Message Columns names

	public static final String ADDRESS = "address";

	public static final String DATE = "date";

	public static final String READ = "read";

	public static final String SUBJECT = "subject";

	public static final String BODY = "body";

	public static final String THREAD_ID = "thread_id";

	/**
	 * Column holding the contact id, matched by searchInboxByContactId and the two inbox count
	 * helpers.
	 */
	public static final String PERSON_ID = "person";

	// Message Columns indexes

	public static final int ID_COLUMN_INDEX = 0;

	/**
	 * Each index is the position of its column in PROJECTIONS, so reordering that array means
	 * moving these values too.
	 */
	public static final int PERSON_COLUMN_INDEX = 1;

	public static final int PHONE_COLUMN_INDEX = 2;
	
	public static final int DATE_COLUMN_INDEX = 3;
	
	public static final int READ_COLUMN_INDEX = 4;
	
	public static final int SUBJECT_COLUMN_INDEX = 5;

	public static final int BODY_COLUMN_INDEX = 6;

	/**
	 * Projection used for message requests.
	 */
	public static final String[] PROJECTIONS = new String[] {
		"_id", PERSON_ID, ADDRESS, DATE, READ, SUBJECT, BODY
	};

	/**
	 * Projection for getting the person_id.
	 */
	private static final String[] PERSON_PROJECTIONS = new String[] {
		"_id", PERSON_ID
	};

	/**
	 * Projection for getting only the message id.
	 */
	private static final String[] MIN_PROJECTIONS = new String[] {
		"_id"
	};

	/**
	 * Used by getThreadId, which reads the thread id from column 0.
	 */
	protected static final String[] THREAD_PROJECTIONS = new String[] {
		THREAD_ID
	};

	/**
	 * SENT and DELIVERED tag results for every part but the last, and the _LAST actions tag the
	 * final part, which is what lets the receivers know when a whole message is finished.
	 */
	private static final String SENT = "SMS_SENT";

	private static final String DELIVERED = "SMS_DELIVERED";

	private static final String SENT_LAST = "SMS_SENT_LAST";

	private static final String DELIVERED_LAST = "SMS_DELIVERED_LAST";

	/**
	 * Extra carrying the message id, which each receiver compares with its own id so it ignores
	 * broadcasts meant for other messages.
	 */
	private static final String EXTRA_MESSAGE_ID = "message_id";

	public static final int SMS_SENT = 1;

	/**
	 * SMS_UNREAD and SMS_READ are the values written to the read column by setAsUnRead and
	 * setAsRead.
	 */
	public static final int SMS_UNREAD = 0;

	public static final int SMS_READ = 1;

	public static final int SMS_INBOX = 0;

	/**
	 * Matches the address exactly, returns every column and keeps the provider's default order.
	 */
	public static Cursor search(Context a_Context, String a_Number) {
		return a_Context.getContentResolver().query(SMS_INBOX_URI, null,
				ADDRESS + "=?", new String[] {
					a_Number
				}, null);
	}

	/**
	 * Uses PROJECTIONS so callers can read columns by the *_COLUMN_INDEX constants, and orders
	 * newest first.
	 */
	public static Cursor inbox(Context a_Context) {
		return a_Context.getContentResolver().query(SMS_INBOX_URI,
				PROJECTIONS, null, null, DATE + " DESC");
	}

	// --------------------------------> Inbox

	public static Cursor searchInboxByContactId(Context a_Context, long a_PersonId) {
		// The contact id is bound as a string argument to the person column, and rows come newest
		// first.
		return a_Context.getContentResolver().query(SMS_INBOX_URI,
				PROJECTIONS, PERSON_ID + "=?", new String[] {
				Long.toString(a_PersonId)
		}, DATE + " DESC");
	}

	public static Cursor searchInboxByPhones(Context a_Context, String[] a_Numbers) {
		// createWhere makes one "address=?" term per number, and the same array fills those
		// placeholders, so {"a","b"} gives "address=? or address=?" with args a and b; a null
		// array gives a null selection and null args.
		return a_Context.getContentResolver().query(SMS_INBOX_URI,
				PROJECTIONS, createWhere(ADDRESS, a_Numbers, false), a_Numbers, DATE
				+ " DESC");
	}

	public static Cursor searchInboxUnreadByDate(Context a_Context, long a_Date) {
		// Unread rows strictly newer than a_Date, with only _id and person returned.
		return a_Context.getContentResolver().query(SMS_INBOX_URI,
				PERSON_PROJECTIONS, READ + "=0 and " + DATE + ">?",
				new String[] {
					Long.toString(a_Date)
				}, null);
	}

	public static int countInboxUnreadByContactId(Context a_Context, long a_ContactId) {
		int ret = 0;
		// Only _id is fetched because the cursor size is the answer; a null cursor yields 0.
		Cursor cursor = a_Context.getContentResolver().query(SMS_INBOX_URI,
				MIN_PROJECTIONS,
				READ + "=0 and " + SmsTools.PERSON_ID + "=?",
				new String[] {
					Long.toString(a_ContactId)
				}, null);
		if (cursor != null) {
			ret = cursor.getCount();
			cursor.close();
		}
		return ret;
	}

	public static int countInboxByContactId(Context a_Context, long a_ContactId) {
		int ret = 0;
		// Same as the unread count but with no read filter.
		Cursor cursor = a_Context.getContentResolver().query(SMS_INBOX_URI,
				MIN_PROJECTIONS,
				SmsTools.PERSON_ID + "=?",
				new String[] {
					Long.toString(a_ContactId)
				}, null);
		if (cursor != null) {
			ret = cursor.getCount();
			cursor.close();
		}
		return ret;
	}

	// --------------------------------> Sent

	public static Cursor searchSentByPhones(Context a_Context, String[] a_Numbers) {
		// Same OR-of-addresses selection as searchInboxByPhones, against the sent box with the
		// provider's own order.
		return a_Context.getContentResolver().query(SMS_SENT_URI,
				PROJECTIONS, createWhere(ADDRESS, a_Numbers, false), a_Numbers,
				null);
	}

	public static Cursor sent(Context a_Context) {
		return a_Context.getContentResolver().query(SMS_SENT_URI,
				PROJECTIONS, null, null,
				null);
	}

	public static int countSentByPhones(Context a_Context, String[] a_Numbers) {
		int ret = 0;
		// Counts rows via cursor size, giving 0 if the provider returns no cursor; the cursor is
		// closed before returning.
		Cursor cursor = a_Context.getContentResolver().query(SMS_SENT_URI,
				MIN_PROJECTIONS, createWhere(ADDRESS, a_Numbers, false), a_Numbers,
				null);
		if (cursor != null) {
			ret = cursor.getCount();
			cursor.close();
		}
		return ret;
	}

	/**
	 * Get threadId of the message with the phone number a_Number
	 * @param a_Context Application context
	 * @param a_Number Message phone address
	 * @return Message threadId
	 */
	public static long getThreadId(Context a_Context, String a_Number) {
		// Stays -1 when the provider returns no cursor or no row.
		long ret = -1;
		Cursor cursor = a_Context.getContentResolver().query(
				Uri.withAppendedPath(MMS_SMS_BY_PHONE_URI, a_Number),
				THREAD_PROJECTIONS,
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getLong(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Find the id of the first inbox message of the thread
	 * 
	 * @param a_Context
	 * @param a_ThreadId 
	 * @return Id of the first inbox message found for the thread, or -1
	 */
	public static long getExId(Context a_Context, long a_ThreadId)
	{
			Long id = (long) -1;
			// The long thread id is concatenated into the selection, and the first row in the
			// provider's default order wins.
			Cursor c = a_Context.getContentResolver().query(SMS_INBOX_URI, MIN_PROJECTIONS, THREAD_ID + " = " + a_ThreadId, null, null);
			if (c != null )
			{
				if (c.moveToFirst())
					{
					id = c.getLong(0);			// sets the first id found in the cursor
					}
				c.close();
			}
			return id;		
	}
	


	/**
	 * Set the message specified by a_Message_id as read
	 * @param a_Context
	 * @param a_Message_id
	 * @return Number of rows affected 
	 */
	public static int setAsRead( Context a_Context, long a_Message_id )
	{
		int result = 0;

			// Ids of 0 or below and a null context return 0 without touching the provider.
			if ((a_Message_id > 0) && (a_Context != null))
			{

		        ContentValues values = new ContentValues(1);
		        values.put( READ, SMS_READ);
		        
		        // A row URI (inbox/<id>) limits the update to that one message; any exception from
		        // update is swallowed and the method returns 0.
		        Uri message = Uri.withAppendedPath(SMS_INBOX_URI, String.valueOf( a_Message_id ) );
		        try
		        {
		        	result = a_Context.getContentResolver().update(message, values, null, null ); // Update of the SMS in the DB
		        }
		        catch (Exception e) {
				}
			}
	return result;
	}
	
	
	/**
	 * Set the message specified by a_Message_id as unread
	 * @param a_Context
	 * @param a_Message_id
	 * @return Number of rows affected 
	 */
	public static int setAsUnRead( Context a_Context, long a_Message_id )
	{
		int result = 0;

			// Same guard as setAsRead: non-positive id or null context gives 0.
			if ((a_Message_id > 0) && (a_Context != null))
			{

		        ContentValues values = new ContentValues(1);
		        values.put( READ, SMS_UNREAD);
		        
		        // Row URI for the single message; update failures are swallowed, leaving result at
		        // 0.
		        Uri message = Uri.withAppendedPath(SMS_INBOX_URI, String.valueOf( a_Message_id ) );
		        try
		        {
		        	result = a_Context.getContentResolver().update(message, values, null, null ); // Update of the SMS in the DB
		        }
		        catch (Exception e) {
				}
			}
	return result;
	}
	public static Cursor searchInboxByDate(Context a_Context, long a_Date) {
		// Strictly newer than a_Date, oldest first.
		return a_Context.getContentResolver().query(SMS_INBOX_URI,
				PROJECTIONS,
				DATE + ">?",
				new String[] { Long.toString(a_Date) }, DATE + " ASC");
	}

	public static Cursor searchInboxByDate(Context a_Context, long a_Date, boolean a_Older) {
		Cursor ret = null;
		// With a_Older true, a row whose date equals a_Date falls in the "<=" set, so an older
		// call and a newer call with the same date never share a row.
		String operator = a_Older ? "<=?" : ">?";
		ret = a_Context.getContentResolver().query(SMS_INBOX_URI,
				PROJECTIONS,
				DATE + operator,
				new String[] { Long.toString(a_Date) }, DATE + " ASC");
		return ret;
	}

	public static Cursor searchSentByDate(Context a_Context, long a_Date) {
		return a_Context.getContentResolver().query(SMS_SENT_URI,
				PROJECTIONS,
				DATE + ">?",
				new String[] { Long.toString(a_Date) }, DATE + " ASC");
	}

	public static Cursor searchSentByDate(Context a_Context, long a_Date, boolean a_Older) {
		Cursor ret = null;
		// Same split as the inbox variant: "<=?" for older-or-equal, ">?" for strictly newer.
		String operator = a_Older ? "<=?" : ">?";
		ret = a_Context.getContentResolver().query(SMS_SENT_URI,
				PROJECTIONS,
				DATE + operator,
				new String[] { Long.toString(a_Date) }, DATE + " ASC");
		return ret;
	}

	public static Uri putSMSIntoSent(Context a_Context, String address, String body) {
		// Writes a sent-box row stamped with the current time and marked read, and returns the URI
		// the provider assigns to the new row.
		ContentValues values = new ContentValues(4);

		values.put(ADDRESS, address );
	  values.put(DATE, System.currentTimeMillis());
	  values.put(READ, "1");
	  values.put(BODY, body );
	  
	  Log.d("CLONEPHONE", "" + values.size());
	  return a_Context.getContentResolver().insert( SMS_SENT_URI, values);
	  
	}
	
	/**
	 * Builds "col=? or col=?..." (or "col LIKE ?" terms) with one placeholder per array element; a
	 * null array returns null.
	 */
	public static String createWhere(String a_ColumnName, String[] a_Phones, boolean a_Like) {
		String ret = null;
		String or = " or ";
		String equal = "=";
		String like = " LIKE ";
		if (a_Phones != null) {
			// Fast String Building
			int length = 0;
			int i = 0;
			int size = a_Phones.length;;
			// Each term is column + operator + 1 for '?', plus " or " between terms. For "address"
			// and two numbers without LIKE, that is 9 + 4 + 9 = 22, the length of "address=? or
			// address=?".
			for (i = 0; i < size; ++i) {

				if (i > 0) {
					length += or.length();
				}
				if (a_Like) {
					length += a_ColumnName.length() + like.length() + 1;
				}
				else {
					length += a_ColumnName.length() + equal.length() + 1;
				}
			}

			// Capacity equals the exact final length, so the builder never grows.
			StringBuilder temp = new StringBuilder(length);
			for (i = 0; i < size; ++i) {

				if (i > 0) {
					temp.append(or);
				}
				temp.append(a_ColumnName);
				if (a_Like) {
					temp.append(like);
				}
				else {
					temp.append(equal);
				}
				temp.append('?');
			}
			ret = temp.toString();
		}
		return ret;
	}

	/**
	 * Logs in debug builds, then hands the id to TEvent to record the message as sent.
	 */
	public static void setAsMessageSent(long a_MessageId, Context a_Context) {

		if (AppConfig.DEBUG)
				{
				Log.d("CLONEPHONE","SMSTools setAsMessageSent a_MessageId" + a_MessageId);
				}
		
		TEvent.setAsSent(a_Context,a_MessageId);
	}

	/**
	 * The status is passed through to TEvent; callers here use 0 in general and 7 for no service.
	 */
	public static void setAsMessageUnSent(long a_MessageId, Context a_Context, int a_Status) {
		
		if (AppConfig.DEBUG)
			{
			Log.d("CLONEPHONE","SMSTools setAsMessageUnSent a_MessageId" + a_MessageId);
			}
			TEvent.setAsUnSent(a_Context,a_MessageId,a_Status);
	}

	/**
	 * Send an SMS
	 */
	public static void sendSMS(String phoneNumber, String message, long a_MessageId, Context a_Context, boolean enableStatusToastMessage, SmsManager a_SMSManager) {
		// An empty or null number marks the message unsent with status 0 and returns before any
		// receiver is registered.
		if (TextUtils.isEmpty(phoneNumber)) {
			SmsTools.setAsMessageUnSent(a_MessageId, a_Context, 0);
		}
		else {
			// Every call reuses the same four actions, keyed by the message id as request code and
			// extra, so each part's result is told apart by action: SENT or DELIVERED for earlier
			// parts, and SENT_LAST or DELIVERED_LAST for the final part.
			int requestCode = (int) a_MessageId;
			// The message id cast to int serves as the request code for all four pending intents,
			// and each intent also carries the full long id as an extra.
			PendingIntent sentPI = PendingIntent.getBroadcast(a_Context, requestCode, 
				new Intent(
					SENT).putExtra(EXTRA_MESSAGE_ID, a_MessageId), 0);
			PendingIntent sentLastPI = PendingIntent.getBroadcast(a_Context, requestCode, 
				new Intent(
					SENT_LAST).putExtra(EXTRA_MESSAGE_ID, a_MessageId), 0);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(a_Context, requestCode,
				new Intent(
					DELIVERED).putExtra(EXTRA_MESSAGE_ID, a_MessageId), 0);
			PendingIntent deliveredLastPI = PendingIntent.getBroadcast(a_Context, requestCode,
				new Intent(
					DELIVERED_LAST).putExtra(EXTRA_MESSAGE_ID, a_MessageId), 0);

			// ---when the SMS has been sent---
			SentMessageReceiver sentBR = new SentMessageReceiver(a_MessageId, enableStatusToastMessage);
			// One receiver catches both sent actions. The permission argument limits delivery to
			// broadcasters holding AppConfig.PERMISSION_INTERNAL_BROADCAST.
			IntentFilter intentFilter = new IntentFilter(SENT);
			intentFilter.addAction(SENT_LAST);
			a_Context.registerReceiver(sentBR, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			// Marked registered so onReceive knows it may unregister itself after the final part.
			sentBR.setRegistered(true);

			// ---when the SMS has been delivered---
			DeliveredMessageReceiver deliveredBR = new DeliveredMessageReceiver(a_MessageId, enableStatusToastMessage);
			IntentFilter intentFilter1 = new IntentFilter(DELIVERED);
			intentFilter1.addAction(DELIVERED_LAST);
			a_Context.registerReceiver(deliveredBR, intentFilter1, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			deliveredBR.setRegistered(true);
			// divideMessage splits the text into parts that fit one SMS each.
			ArrayList<String> messageList = a_SMSManager.divideMessage(message);
			int smsCount = messageList.size();
			// For n parts, the lists hold n-1 ordinary intents and then the _LAST intent. With 3
			// parts the sent actions are SENT, SENT, SENT_LAST, so only the third result completes
			// the message.
			if (smsCount > 1) {
				ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> deliveredPIList = new ArrayList<PendingIntent>();
				for (int i = 0; i < smsCount - 1; i++) {
					sentPIList.add(sentPI);
					deliveredPIList.add(deliveredPI);
				}
				sentPIList.add(sentLastPI);
				deliveredPIList.add(deliveredLastPI);
				a_SMSManager.sendMultipartTextMessage(phoneNumber, null, 
					messageList, sentPIList, deliveredPIList);
			}
			else {
				// A single part goes straight out with the _LAST intents, so its one result both
				// finishes the status and unregisters the receivers.
				a_SMSManager.sendTextMessage(phoneNumber, 
					null,
					message, 
					sentLastPI, 
					deliveredLastPI);
			}
		}
	}

	/**
	 * This class is used to receive sent messages results.
	 */
	public static class SentMessageReceiver extends BroadcastReceiver {

		/**
		 * Message ID.
		 */
		private long mMessageId = -1;

		/**
		 * Tell if this receiver has already been registered.
		 */
		private boolean mIsRegistered = false;

		/**
		 * Enable status toast messages.
		 */
		private boolean mEnableStatusToastMessage = false;

		/**
		 * Holds the message id and toast flag for one sendSMS call; it is created and registered
		 * there for that call only.
		 */
		public SentMessageReceiver(long a_MessageId, boolean enableStatusToastMessage) {
			mMessageId = a_MessageId;
			mEnableStatusToastMessage = enableStatusToastMessage;
		}

		public void setRegistered(boolean isRegistered) {
			this.mIsRegistered = isRegistered;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every pending receiver hears every SENT broadcast, so the id extra filters out other
			// messages; a missing extra reads as -1.
			if (intent.getLongExtra(EXTRA_MESSAGE_ID, -1) != mMessageId) {
				return;
			}
			// The result code is the one SmsManager sets on the sent broadcast for this part.
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					// Success on a non-final part does nothing; only the last part's success marks
					// the whole message sent.
					if (intent.getAction().equals(SENT_LAST)) {
						if (mMessageId != -1) {
							if (AppConfig.DEBUG) {
								Log.d("CLONEPHONE", "SMSTools sendSMS onReceive SMS has been sent" + mMessageId);
							}

							if (mEnableStatusToastMessage) {
								Toast.makeText(context, context.getResources().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
							}
							SmsTools.setAsMessageSent(mMessageId, context);
						}
					}
					break;
				// A failure on any part marks the message unsent at once, with status 0 here.
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", "SMSTools RESULT_ERROR_GENERIC_FAILURE " + mMessageId);
					}
					SmsTools.setAsMessageUnSent(mMessageId, context, 0);

					if (mEnableStatusToastMessage) {
						Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
					}
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", "SMSTools RESULT_ERROR_NO_SERVICE " + mMessageId);
					}
					// No-service failures record status 7 instead of 0.
					SmsTools.setAsMessageUnSent(mMessageId, context, 7);

					if (mEnableStatusToastMessage) {
						Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
					}
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", "SMSTools RESULT_ERROR_NULL_PDU " + mMessageId);
					}
					SmsTools.setAsMessageUnSent(mMessageId, context, 0);

					if (mEnableStatusToastMessage) {
						Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
					}
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", "SMSTools RESULT_ERROR_RADIO_OFF " + mMessageId);
					}
					SmsTools.setAsMessageUnSent(mMessageId, context, 0);
					if (mEnableStatusToastMessage) {
						Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
					}
					break;
				// Any other result code changes nothing.
				default:
					break;
			}

			// Unregisters after the final part's broadcast whatever its result; the flag prevents
			// a second unregister call.
			if (intent.getAction().equals(SENT_LAST) && mIsRegistered) {
				context.unregisterReceiver(this);
				mIsRegistered = false;
			}
		}

	}

	/**
	 * This class is used to receive message delivered result.
	 */
	public static class DeliveredMessageReceiver extends BroadcastReceiver {

		/**
		 * Message ID.
		 */
		private long mMessageId = -1;

		/**
		 * Tell if this receiver has already been registered.
		 */
		private boolean mIsRegistered = false;

		/**
		 * Enable status toast message;
		 */
		private boolean mEnableStatusToastMessage = false;

		/**
		 * Holds the message id and toast flag for one sendSMS call, mirroring SentMessageReceiver.
		 */
		public DeliveredMessageReceiver(long a_MessageId, boolean enableStatusToastMessage) {
			mMessageId = a_MessageId;
			mEnableStatusToastMessage = enableStatusToastMessage;
		}

		public void setRegistered(boolean isRegistered) {
			this.mIsRegistered = isRegistered;
		}

		@Override
		public void onReceive(Context a_Context, Intent intent) {
			// Filters out delivery reports for other messages by comparing the id extra.
			if (intent.getLongExtra(EXTRA_MESSAGE_ID, -1) != mMessageId) {
				return;
			}
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					// Only the final part's successful report sets the delivered status; earlier
					// parts' success is ignored.
					if (intent.getAction().equals(DELIVERED_LAST) && mMessageId != -1) {

						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE", "SMSTools sendSMS onReceive SMS has been delivered" + mMessageId);
						}
						if (mEnableStatusToastMessage) {
							Toast.makeText(a_Context, a_Context.getResources().getString(R.string.message_delivered), Toast.LENGTH_SHORT).show();
						}
						// 9: delivered status
						TEvent.setStatus(a_Context, mMessageId, 9);
					}
					break;
				// A cancelled report on any part marks the message unsent with status 0.
				case Activity.RESULT_CANCELED:
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", "SMSTools sendSMS onReceive SMS has NOT been delivered" + mMessageId);
					}
					SmsTools.setAsMessageUnSent(mMessageId, a_Context, 0);
					if (mEnableStatusToastMessage) {
						Toast.makeText(a_Context, a_Context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}

			// Unregisters once the final part's delivery report arrives, guarded by the flag.
			if (intent.getAction().equals(DELIVERED_LAST) && mIsRegistered) {
				a_Context.unregisterReceiver(this);
				mIsRegistered = false;
			}
		}

	}

	/**
	 * Check if the message with the specified id is present in the SMS DB 
	 * @param a_Context
	 * @param a_Message_id The message id
	 * @return true if the message is present
	 */
	public static boolean exist( Context a_Context, long a_Message_id )
	{
		boolean bRet = false;
		
		if (AppConfig.DEBUG)
				{
				Log.d("CLONEPHONE","SMSTools exist a_Message_id=" + a_Message_id);
				}

			// Accepts id 0, unlike setAsRead and setAsUnRead, and queries the general SMS URI, so
			// a row in any box counts.
			if ((a_Message_id >= 0) && (a_Context != null))
			{
		        Uri message = Uri.withAppendedPath(SMS_URI, String.valueOf( a_Message_id ) );		       
		        Cursor result = a_Context.getContentResolver().query( message, PERSON_PROJECTIONS, null, null, null);
		        if (result != null)
		        	{
		        		// Presence is judged by whether the row URI returns at least one row.
		        		if( result.moveToFirst() )
		        		{
		        			bRet = true;
		    				if (AppConfig.DEBUG)
		    				{
		    				Log.d("CLONEPHONE","SMSTools exist a_Message_id is present");
		    				}		   		        			
		        		}
		        	result.close();
		        	}		     
			}
			if (AppConfig.DEBUG)
			{
			Log.d("CLONEPHONE","SMSTools exist return value bRet " + bRet);
			}
        return bRet;        		
	}

	
}

/*
 * Converts calendar events between PIM items and vCalendar 1.0 text, on top of BPimObjectEncoder's
 * field-by-field encoding. On encode, the base class calls get() for each field that
 * getFilledFields() lists; this class adds three synthetic fields (1100 repeat rule, 1102
 * exception dates, 1103 entry type) plus the flag 1101, and rewrites the dates of field 106 and
 * field 102 for entry types 2 and 3. On decode, the base class calls
 * setString/setBoolean/setInt/setDate per field, and this class buffers start, end and alarm
 * values in fields so that values arriving in any order can be combined. Both directions read and
 * write the shared mStart, mEnd, mAlarm and mEntryType state, so one instance handles one item at
 * a time.
 */
package com.dalvato.sync.client.engine.encoder.pim.event;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.utils.BUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class encode and decode Event Items.
 */
public class BEventObjectEncoder extends BPimObjectEncoder {

	/**
	 * Databasetype for Event.
	 */
	private static final String DB_ID = "eventinfos";
	/**
	 * One bit per week-in-month entry. Indexes 0–4 are used for "1+" to "5+" and 5–9 for "1-" to
	 * "5-", matching the bits getWeekInMonth() tests.
	 */
	private static final int [] WEEKS = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200};
	private static final String TAG = "BEventObjectEncoder - ";

	/**
	 * Raw alarm, start and end date strings buffered during decode (mStart also during encode)
	 * until the value they depend on has arrived.
	 */
	private String mAlarm;
	private String mStart;
	private String mEnd;

	/**
	 * Attribute ids saved with the buffered values so that deferred writes in setAlarm() and the
	 * untimed adjustments use the attributes the value came with.
	 */
	private int mAlarmAttributesId;
	private int mStartAttributeId;
	private int mEndAttributeId;

	/**
	 * Entry type: 0 when unknown or reset, 1 when flag 1101 is false, 2 when it is true with a
	 * yearly rule of interval 1, and 3 for any other case where it is true (see getItemType()).
	 */
	private int mEntryType;

	/**
	 * Set from field 1101 during decode; while true, start and end are moved to midnight
	 * boundaries.
	 */
	private boolean mIsUntimedEvent;

	// true if the item has an end date value, false otherwise
	protected boolean mHasEndDateFilled;

	/**
	 * Text values of field 1101. Decode compares ignoring case, so "true" also counts.
	 */
	private static final String UNTIMED_VALUE_FALSE = "FALSE";
	private static final String UNTIMED_VALUE_TRUE = "TRUE";

	/**
	 * BEventObjectEncoder's constructor. Use the constructor of BPimObjectEncoder.
	 *
	 * @param a_PimList : the PIMList that the item is in
	 * @param a_StrXMLParam : information to know what to encode or decode
	 */
	public BEventObjectEncoder(final PIMList a_PimList, final Map a_StrXMLParam) {
		// Wraps every encoded item in the vCalendar 1.0 VEVENT envelope given as the begin and end
		// markers.
		super(a_PimList, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n", "END:VEVENT\r\nEND:VCALENDAR\r\n", 101, 201, 202, 200, a_StrXMLParam);
	}

	// --- From BPimObjectEncoder ---
	/**
	 * Get databasetype.
	 *
	 * @return the databasetype
	 */
	protected String getDbId() {
		return DB_ID;
	}

	/**
	 * Encode the item.
	 *
	 * @param a_PimItem : item to encode
	 * @return the encoded data
	 */
	public byte[] encode(final PIMItem a_PimItem) throws SyncException {
		// _pimItem must be set before getItemType() runs, because that method reads it.
		_pimItem = a_PimItem;
		mStart = null;
		mEnd = null;
		mAlarm = null;
		// The entry type is computed once and read by get() for several fields during the base
		// encode.
		mEntryType = getItemType();

		byte[] data = super.encode(a_PimItem);

		// Cleared afterwards so a later call does not reuse this item's values.
		mEntryType = 0;
		mStart = null;
		mEnd = null;

		return data;
	}

	/**
	 * Decode the item.
	 *
	 * @param a_Update : true if update decode else false
	 * @param a_Data : data to decode
	 * @param a_PimItem : item to decode
	 * @return the result of the decoding
	 */
	public int decode(final boolean a_Update, final byte[] a_Data, final PIMItem a_PimItem) throws SyncException {
		// Decode fills the state only through the setX callbacks, so values left from an earlier
		// item must be cleared first.
		mStart = null;
		mEnd = null;
		mAlarm = null;
		mEntryType = 0;
		mIsUntimedEvent = false;

		// mEntryType holds the value received in field 1103, after convertEntryType(), once the
		// base decode has returned.
		final int result = super.decode(a_Update, a_Data, a_PimItem);

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "decode - Item type is " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));
		}

		return result;
	}

	/**
	 * Get the value of a field.
	 *
	 * @param a_FieldType
	 * @param a_FieldId
	 * @param a_AttributesId
	 * @return the value of the field
	 */
	protected String get(final int a_FieldType, final int a_FieldId, final int a_AttributesId) throws SyncException {

		String result;
		// Field type 3 is the date type: the start and end fields get entry-type-specific forms,
		// and other dates are sent as-is.
		if (a_FieldType == 3) {

			if (a_FieldId == 106) {
				long startDate = getDate(106, a_AttributesId);
				// Types 2 and 3 drop the time of day: the first eight characters of the UTC text
				// are kept and "T000000" is appended, so a start at 09:30 becomes midnight of the
				// same day.
				switch (mEntryType) {
					case 2:
					case 3:
						result = BUtils.toUtc(new Date(startDate)).substring(0, 8) + "T000000";
						break;
					default:
						result = BUtils.toUtc(new Date(startDate));
					    break;
				}
				// Saved so that getRRule() can read the start month for a yearly rule that has no
				// month.
				mStart = result;
			}
			else if (a_FieldId == 102) {

				if (mEntryType == 2) {
					// The end is sent as 24:00:00 of the start day
					long startDate = getDate(106, a_AttributesId);
					result = BUtils.toUtc(new Date(startDate)).substring(0, 8) + "T240000";
				}
				else if (!mHasEndDateFilled) {
					long startDate = getDate(106, a_AttributesId);
					if (mEntryType == 3) {
						result = BUtils.toUtc(new Date(startDate)).substring(0, 8) + "T240000";
					}
					else {
						result = BUtils.toUtc(new Date(startDate));
					}
					if(AppConfig.DEBUG) {
						Log.d("CLONEPHONE_SRV", TAG + "get() - No end date filled. Get start date. Field " + a_FieldId + " result=" + result);
					}
				}
				else if (mEntryType == 3) {
					// A type 3 end is stored as midnight opening the next day. Subtracting 1 ms
					// moves it back onto the last day, which is then sent as "T240000". For an end
					// of day D+1 at 00:00:00, this gives day D at T240000.
					result = BUtils.toUtc(new Date(getDate(102, a_AttributesId) - 1));
					result = result.substring(0, 8) + "T240000";
				}
				else {
					result = BUtils.toUtc(new Date(getDate(102, a_AttributesId)));
				}
			} else {
				result = BUtils.toUtc(new Date(getDate(a_FieldId, a_AttributesId)));
			}
		}
		else {
			if (a_FieldId == 100 && _pimList.isSupportedField(106)) {
				//  The Alarm field is treated with the Start date
				result = getAlarm(a_AttributesId);
			} else if (a_FieldId == 1100) {

				result = getRRule(_pimItem);

			} else if (a_FieldId == 1102) {

				result = getExDate(_pimItem);

			} else if (a_FieldId == 1101) {

				// Derived from the entry type rather than read from the item, so types 2 and 3 are
				// always sent as untimed.
				if (mEntryType == 2 ||
					mEntryType == 3) {
					result = UNTIMED_VALUE_TRUE;
				}
				else {
					result = UNTIMED_VALUE_FALSE;
				}

			} else if (a_FieldId == 1103) {
				// Field 1103 sends the entry type as text, which setString() parses back on
				// decode.
				result = CLIENTENUM.DatabaseTypeId.toString(mEntryType);
			} else if (a_FieldId == 103) {
				result = super.get(a_FieldType, a_FieldId, a_AttributesId);
			} else {
				if (a_FieldId == 104) {
					result = super.get(a_FieldType, a_FieldId, a_AttributesId);
				} else {
					result = super.get(a_FieldType, a_FieldId, a_AttributesId);
				}
			}
		}

		return result;
	}

	/**
	 * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#getItemType()
	 */
	protected int getItemType() {
		int entryType;

		// No item means type 0. Otherwise field 1101 selects between type 1 and the untimed types.
		if (_pimItem == null) {
			entryType = 0;
		} else {
			// Only a yearly rule with interval 1 gives type 2. A flagged event with no rule, or
			// with any other rule, is type 3.
			if (_pimItem.getBoolean(1101, 0)) {
				RepeatRule repeatRule = ((Event)_pimItem).getRepeat();
				if (repeatRule != null &&
					repeatRule.getInt(RepeatRule.FREQUENCY) == RepeatRule.YEARLY &&
					repeatRule.getInt(RepeatRule.INTERVAL) == 1) {
					entryType = 2;
				}
				else {
					entryType = 3;
				}
			}
			else {
				entryType = 1;
			}
			if(AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "getItemType() - ITEM TYPE: " + CLIENTENUM.DatabaseTypeId.toString(entryType));
			}
		}

		return entryType;
	}

	/**
	 * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#getRevisionId()
	 */
	protected int getRevisionId() {
		return 105;
	}

	/**
	 * Get the fields that contains a value.
	 *
	 * @return the fields that contains a value or null if no value
	 */
	protected int[] getFilledFields() {
		((Event)_pimItem).getRepeat();
		int[] fieldsId = _pimItem.getFields();
		int[] arr = fieldsId;

		// Reset for each item; get(), getAttributes() and countValues() later read it to tell a
		// stored end from a synthesized one.
		mHasEndDateFilled = false;

		if (fieldsId != null) {
			// Two extra slots hold the synthetic fields 1101 and 1103, which get() computes. For
			// example, {106, 100} becomes {106, 100, 1101, 1103}.
			arr = new int[fieldsId.length + 2];
			for(int i = 0; i < fieldsId.length; i++) {
				if(fieldsId[i] == 102) {
					mHasEndDateFilled = true;
				}
				arr[i] = fieldsId[i];
			}

			// Appended after the item's own fields, so the start field, if the item has one, comes
			// before them in the list.
			arr[fieldsId.length] = 1101;
			arr[fieldsId.length + 1] = 1103;

			// If the item has no end and the list supports one, field 102 is appended, so {106,
			// 100} ends as {106, 100, 1101, 1103, 102}. If getFields() returns null, the method
			// returns null and no fields are added.
			if (mHasEndDateFilled == false && isSupported(102, 0)) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "getFilledFields adding field END if supported");
				}

				fieldsId = arr;
				arr = new int[fieldsId.length + 1];
				for (int i = 0; i < fieldsId.length; i++) {
					arr[i] = fieldsId[i];
				}
				arr[fieldsId.length] = 102;
			}
		}

		return arr;
	}

	/**
	 * Get the field type from its identifier.
	 *
	 * @param a_FieldId : field identifier
	 * @return the field type
	 */
	protected int getFieldType(final int a_FieldId) {
		int result;
		// Type 6 is the one given to field 1101, whose value setBoolean() handles; type 4 goes to
		// fields 1100, 1102 and 1103, which setString() handles.
		if (a_FieldId == 1100  || a_FieldId == 1102) {
			result = 4;
		} else if (a_FieldId == 1101) {
			result = 6;
		} else if (a_FieldId == 1103) {
			result = 4;
		} else {
			result = super.getFieldType(a_FieldId);
		}
		return result;
	}

	/**
	 * Turns type 1 into type 3 when the untimed flag is set. It is called from both the 1103 and
	 * 1101 handlers, so the result is the same whichever of those two fields is decoded first.
	 */
	private void convertEntryType() {
		if (mIsUntimedEvent && mEntryType == 1) {
			mEntryType = 3;
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "convertEntryType ENTRY_TYPE converted to: " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));
			}
		}
	}

	/**
	 * Set a value to a field.
	 *
	 * @param a_FieldId : field identifier
	 * @param a_AttributesId : attributes identifier
	 * @param a_Value : the string value
	 */
	protected void setString(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		// A null repeat or exception-date value is skipped, and the item's existing rule stays as
		// it is.
		if (a_FieldId == 1100) {
			if (a_Value != null) {
				setRRule(a_Value, _pimItem);
			}
		} else if (a_FieldId == 1102) {
			if (a_Value != null) {
				setExceptDates(a_Value, _pimItem);
			}
		} else if (a_FieldId == 1103) {
			mEntryType = CLIENTENUM.DatabaseTypeId.parseInt(a_Value);

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "setString ENTRY_TYPE (before conversion): " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));
			}

			convertEntryType();

			// For type 2, field 1001 is also written through the base class with the value 1002.
			if (mEntryType == 2) {
				super.setInt(1001, a_AttributesId, String.valueOf(1002));
			}
		} else {
			super.setString(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/**
	 * Set a boolean for the boolean fields.
	 *
	 * @param a_FieldId : field identifier
	 * @param a_AttributesId : attributes identifier
	 * @param a_Value : the string value
	 */
	protected void setBoolean(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		if (a_FieldId == 1101) {
			// Any value other than "TRUE", ignoring case, including null, gives false.
			mIsUntimedEvent = UNTIMED_VALUE_TRUE.equalsIgnoreCase(a_Value);
			// If the start or end arrived before this flag, these calls re-store them as midnight
			// values. If they arrive later, setDate() applies the same rules itself.
			setStartDateAccordingToUntimed();
			setEndDateAccordingToUntimed();
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "setBoolean UNTIMED: " + mIsUntimedEvent);
			}
			convertEntryType();
			// The flag is still stored on the item through the base class after the local
			// adjustments.
			super.setBoolean(1101, a_AttributesId, a_Value);
		}
		else {
			super.setBoolean(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/**
	 * Stores the start as midnight UTC of its day and returns true when it did so, which tells
	 * setDate() to skip the base-class store.
	 */
	private boolean setStartDateAccordingToUntimed() {
		boolean dateSet = false;
		if (mIsUntimedEvent && mStart != null) {
			mStart = mStart.substring(0, 8) + "T000000Z";
			super.setDate(106, mStartAttributeId, mStart);
			dateSet = true;
		}
		return dateSet;
	}

	/**
	 * Stores the end as midnight UTC opening the day after the end day, so an untimed end on day D
	 * is stored as D+1 at 00:00:00Z. Returns true when the date was stored here.
	 */
	private boolean setEndDateAccordingToUntimed() {
		boolean dateSet = false;
		if (mIsUntimedEvent && mEnd != null) {
			mEnd = mEnd.substring(0, 8) + "T000000Z";
			long endDate = UTCToDate(mEnd).getTime();
			// 86400 * 1000 is one day in milliseconds.
			mEnd = dateToUTC(endDate + 86400 * 1000);
			super.setDate(102, mEndAttributeId, mEnd);
			dateSet = true;
		}
		return dateSet;
	}

	/**
	 * Set a int to the int fields.
	 *
	 * @param a_FieldId : field identifier
	 * @param a_AttributesId : attributes identifier
	 * @param a_Value : the string value
	 */
	protected void setInt(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		// An empty or null alarm is ignored. Otherwise the alarm is stored right away if the start
		// is known, or setDate() stores it when field 106 arrives.
		if (a_FieldId == 100) {
			if (a_Value != null && a_Value.length() != 0) {
				mAlarmAttributesId = a_AttributesId;
				mAlarm = a_Value;
				if (mStart != null) {
					setAlarm();
				}
			}
		} else {
			super.setInt(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/**
	 * Set a date for date fields.
	 *
	 * @param a_FieldId : field identifier
	 * @param a_AttributesId : attributes identifier
	 * @param a_Value : the string value
	 */
	protected void setDate(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		boolean dateSet = false;
		String date = a_Value;

		if (a_FieldId == 106) {
			// Saved before the untimed adjustment so that setStartDateAccordingToUntimed() writes
			// with these attributes.
			mStartAttributeId = a_AttributesId;
			mStart = a_Value;
			// The alarm offset is computed against the start as received, before any untimed
			// truncation below.
			if (mAlarm != null) {
				setAlarm();
			}
			dateSet = setStartDateAccordingToUntimed();
		}
		else if (a_FieldId == 102) {
			// The VCALENDAR format allows for different ways of representing an all day event
			// Here we convert them to be understood by the Database
			if (date != null) {
				// For an end at 24:00, the text becomes 00:00 of the same day first. The untimed
				// path or nextDay() below then moves it to the next day.
				if (date.endsWith("240000Z")) {
					date = date.substring(0, 8) + "T000000Z";
				} else if (date.endsWith("240000")) {
					date = date.substring(0, 8) + "T000000";
				}
			}
			mEnd = date;
			mEndAttributeId = a_AttributesId;
			dateSet = setEndDateAccordingToUntimed();
			// Only when the 24:00 form was rewritten above and the untimed path did not store the
			// date: the end then gets the next calendar day at the same time.
			if (!dateSet && date != null && !date.equals(a_Value)) {
				// A timed end at 24:00 is stored as midnight starting the next day
				date = nextDay(date.substring(0, 8)) + date.substring(8);
			}
		}

		// The base store is used for every field other than 106 and 102, and for those two when no
		// untimed adjustment stored them.
		if (!dateSet) {
			// Use parent's implementation
			super.setDate(a_FieldId, a_AttributesId, date);
		}
	}

	/**
	 * Takes an eight-digit yyyyMMdd day and returns the following day in the same form. A UTC
	 * calendar with cleared time fields avoids daylight-saving shifts; day 31 of January becomes
	 * day 1 of February, and the end of December moves to the next year.
	 */
	private static String nextDay(final String a_Day) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(Integer.parseInt(a_Day.substring(0, 4)), Integer.parseInt(a_Day.substring(4, 6)) - 1, Integer.parseInt(a_Day.substring(6, 8)));
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return String.format(Locale.US, "%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Stores the alarm as a number of seconds before the start. For an alarm 15 minutes before the
	 * start, delta is 900.
	 */
	private void setAlarm() {
		try {
			long start = UTCToDate(mStart).getTime();
			long alarm = UTCToDate(mAlarm).getTime();

			// converts the two dates into seconds in order to get the difference in seconds

			int delta = (int)((start - alarm)/1000);

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "setAlarm Integer field " + 100 + "/" + getFieldName(100) + ", " +
					mAlarmAttributesId + "/" + getAttributesName(100, mAlarmAttributesId) + " set to: " + delta);
			}

			// Added, not replaced, so the value joins any field-100 values the item already has.
			_pimItem.addInt(100, mAlarmAttributesId, delta);

		} catch (Exception e) {
			// Parsing of start or alarm date has not succeeded, we do not set the alarm
			Log.e("CLONEPHONE_SRV", TAG + "setAlarm SET fails..", e);
		}
	}

	/**
	 * Reverses setAlarm(): the start minus the stored seconds. With a delta of 900, the alarm is
	 * 900,000 ms before the start. The 1000L keeps the product in long arithmetic.
	 */
	private String getAlarm(final int a_AttributesId) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "getAlarm");
		}
		long start = getDate(106, a_AttributesId);
		int delta = _pimItem.getInt(100, 0);
		return BUtils.toUtc(new Date(start - delta * 1000L));
	}


	@Override
	protected int getAttributes(final int a_FieldId, final int a_AttributeId) {
		// The synthetic fields and a synthesized end report no attributes, because the item has no
		// stored values to read them from.
		if (a_FieldId == 1100 ||
			a_FieldId == 1102 ||
			a_FieldId == 1101 ||
			a_FieldId == 1103) {
			// These special fields doesn't have properties
			return 0;
		}
		else if (a_FieldId == 102 && mHasEndDateFilled == false) {
			// As we create it, it doesn't have properties
			return 0;
		}
		return _pimItem.getAttributes(a_FieldId, a_AttributeId);
	}

	/**
	 * Reports one value for each synthetic field and for a synthesized end, so the base encoder
	 * requests them through get(). Repeat and exception-date fields count 1 only when a rule or at
	 * least one exception date exists.
	 */
	protected int countValues(final int a_FieldId) {
		int result;

		if (a_FieldId == 1100) {
			RepeatRule rr = ((Event)_pimItem).getRepeat();
			result = (rr == null) ? 0 : 1;
		} else if (a_FieldId == 1102) {
			RepeatRule rr = ((Event)_pimItem).getRepeat();
			if (rr == null) {
				result = 0;
			} else {
				Enumeration enumeration = ((Event)_pimItem).getRepeat().getExceptDates();
				result = (enumeration == null || enumeration.hasMoreElements() == false) ? 0 : 1;
			}
		} else if (a_FieldId == 1101) {
			result = 1;
		} else if (a_FieldId == 1103) {
			result = 1;
		} else if (a_FieldId == 102 && mHasEndDateFilled == false) {
			// As we create it, we return one value
			result = 1;
		} else {
			result = _pimItem.countValues(a_FieldId);
		}

		return result;
	}

	/**
	 * Removing field 1100 clears the whole repeat rule. The other synthetic fields have nothing
	 * stored, so removing them does nothing.
	 */
	protected void removeField(final int a_FieldId) {
		if (a_FieldId == 1100) {
			((Event)_pimItem).setRepeat(null);
		} else if (a_FieldId == 1102 || a_FieldId == 1101 || a_FieldId == 1103) {
			// there is no field / do nothing
		} else {
			super.removeField(a_FieldId);
		}
	}

	// --- Field's access methods ---

	public String getExDate(final PIMItem a_Item) {
		// Joins all exception dates of the repeat rule as UTC text separated by ';'. Returns null
		// when there is no rule or no dates.
		StringBuffer result = null;
		RepeatRule rrule = ((Event)a_Item).getRepeat();
		String resultAsString = null;

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "getExDate");
		}
		if (rrule == null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "getExDate return NULL, rrule=NULL");
			}
		} else {
			Enumeration exceptDatesEnum = rrule.getExceptDates();

			if (exceptDatesEnum != null) {
				while (exceptDatesEnum.hasMoreElements()) {
					if (result == null) {
						result = new StringBuffer(10);
					} else {
						result.append(';');
					}
					result.append(BUtils.toUtc((Date) exceptDatesEnum.nextElement()));
				}
			}
			if (null != result) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "getExDate, string result=" + result);
				}
				resultAsString = result.toString();
			}
			else {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "getExDate, string result=null");
				}
			}
		}

		return resultAsString;
	}

	/**
	 * Writes the repeat rule in vCalendar 1.0 basic form: a frequency token with interval ("D",
	 * "W", "MD", "MP", "YD", "YM"), its optional modifiers, then "#count" or an end date. A weekly
	 * rule with interval 2 on Monday and Wednesday for 5 times gives "W2 MO WE #5". Returns null
	 * when there is no rule, no fields, or an unknown frequency.
	 */
	public String getRRule(final PIMItem a_Item) {
		String result = null;

		if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "getRRule"); }
		RepeatRule rrule = ((Event)a_Item).getRepeat();
		int[] fields;
		String freqstr = null;
		String intstr = null;
		int interval;

		if (rrule != null) {
			fields = rrule.getFields();

			if (fields != null && fields.length >= 1) {
				// ORs every field mask into fields[0], so one value shows which rule fields are
				// set.
				for (int index = 1; index < fields.length; index++) {
					fields[0] |= fields[index];
				}

				// When no interval is set, the interval defaults to 1.
				if ((fields[0] & RepeatRule.INTERVAL) == 0) {
					interval = 1;
				} else {
					interval = rrule.getInt(RepeatRule.INTERVAL);
				}

				switch (rrule.getInt(RepeatRule.FREQUENCY)) {
				case RepeatRule.DAILY:
					freqstr = "D" + interval + " ";
					break;
				case RepeatRule.WEEKLY:
					freqstr = "W" + interval + " ";
					if ((fields[0] & RepeatRule.DAY_IN_WEEK) != 0) {
						freqstr = freqstr + getDayInWeek(rrule.getInt(RepeatRule.DAY_IN_WEEK));
					}
					break;
				case RepeatRule.MONTHLY:
					if ((fields[0] & RepeatRule.DAY_IN_MONTH) != 0) {
						freqstr = "MD" + interval + " " + rrule.getInt(RepeatRule.DAY_IN_MONTH) + " ";
					} else if ((fields[0] & RepeatRule.WEEK_IN_MONTH) != 0 && (fields[0] & RepeatRule.DAY_IN_WEEK) != 0) {
						freqstr = "MP" + interval + " ";
						freqstr = freqstr + getWeekInMonth(rrule.getInt(RepeatRule.WEEK_IN_MONTH));
						freqstr = freqstr + getDayInWeek(rrule.getInt(RepeatRule.DAY_IN_WEEK));
					} else {
						freqstr = "MD" + interval + " ";
					}
					break;
				case RepeatRule.YEARLY:
					if ( (fields[0] & RepeatRule.DAY_IN_YEAR) != 0) {
						freqstr = "YD" + interval + " " + rrule.getInt(RepeatRule.DAY_IN_YEAR) + " ";
					} else if ( (fields[0] & RepeatRule.MONTH_IN_YEAR) != 0) {
						freqstr = "YM" + interval + " ";
						freqstr = freqstr + getMonthInYear(rrule.getInt(RepeatRule.MONTH_IN_YEAR));
					} else {
						// A yearly rule with neither day nor month takes its month from the start
						// text (characters 4–5, leading zero removed, so "03" becomes "3"). mStart
						// is only set when get() has read field 106 earlier in the same encode.
						freqstr = "YM" + interval + " ";
						if (mStart != null) {
							String month = mStart.substring(4, 6);
							if (month.charAt(0) == '0') {
								month = month.substring(1);
							}
							freqstr = freqstr + month + " ";
						}
					}
					break;
				default:
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE_SRV",
							TAG + "getRRule return NULL : rrule.getInt(RepeatRule.FREQUENCY) is undefined");
					}
					return result;
				}

				// Type 2 is always sent as repeating without limit ("#0"), whatever count or end
				// the rule holds.
				if (mEntryType == 2) {
					intstr = "#0";
				}
				else if ((fields[0] & RepeatRule.COUNT) != 0) {
					intstr = "#" + rrule.getInt(RepeatRule.COUNT);
				} else if ((fields[0] & RepeatRule.END) != 0) {
					// Otherwise a count takes precedence over an end date, and "#0" means no
					// limit.
					intstr = BUtils.dateToUTC(rrule.getDate(RepeatRule.END));
				} else {
					intstr = "#0";
				}

				result = freqstr + intstr;

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "getRRule, rrule object=not null, string result=" + result);
				}

			} else
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "getRRule return NULL, fields == null || fields.length < 1");
				}

		} else {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "getRRule return NULL, rrule=NULL");
			}
		}

		return result;
	}

	/**
	 * Lists the weekday bits, always in Monday-to-Sunday order, each followed by a space. This is
	 * the reverse of setDayInWeek().
	 */
	private String getDayInWeek(final int a_Days) {
		String dow = "";

		if ((a_Days & 0x8000) != 0) dow = dow + "MO ";
		if ((a_Days & 0x4000) != 0) dow = dow + "TU ";
		if ((a_Days & 0x2000) != 0) dow = dow + "WE ";
		if ((a_Days & 0x1000) != 0) dow = dow + "TH ";
		if ((a_Days & 0x0800) != 0) dow = dow + "FR ";
		if ((a_Days & 0x0400) != 0) dow = dow + "SA ";
		if ((a_Days & 0x10000) != 0) dow = dow + "SU ";

		return dow;
	}

	/**
	 * Bit i (0–4) becomes "i+1 +" counted from the start of the month, and bits 5–9 become "1-" to
	 * "5-" counted from the end, matching the WEEKS table.
	 */
	private String getWeekInMonth(final int a_Weeks) {
		String wim = "";

		if ((a_Weeks & 0x0001) != 0) { wim = wim + "1+ "; }
		if ((a_Weeks & 0x0002) != 0) { wim = wim + "2+ "; }
		if ((a_Weeks & 0x0004) != 0) { wim = wim + "3+ "; }
		if ((a_Weeks & 0x0008) != 0) { wim = wim + "4+ "; }
		if ((a_Weeks & 0x0010) != 0) { wim = wim + "5+ "; }
		if ((a_Weeks & 0x0020) != 0) { wim = wim + "1- "; }
		if ((a_Weeks & 0x0040) != 0) { wim = wim + "2- "; }
		if ((a_Weeks & 0x0080) != 0) { wim = wim + "3- "; }
		if ((a_Weeks & 0x0100) != 0) { wim = wim + "4- "; }
		if ((a_Weeks & 0x0200) != 0) { wim = wim + "5- "; }

		return wim;
	}

	/**
	 * Set RRULE field.
	 *
	 * @param a_RRule : RRULE string field value
	 */
	protected void setRRule(final String a_RRule, final PIMItem a_Item) {
		if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setRRule(" + a_RRule + ")"); }

		int interval;
		// Parses a vCalendar 1.0 rule and returns early, without changing the item, on any
		// malformed part. start is the index of the first space and end the index of the last.
		char[] chars = a_RRule.toCharArray();
		int start = 0;
		int end = chars.length - 1;
		int count = -1;
		String dtend = null;

		while (start < chars.length && chars[start] != ' ') {
			start++;
		}

		while (end > start && chars[end]!= ' ') {
			end--;
		}

		// isValid
		if (start == chars.length || start < 2 || end > (chars.length - 3) || (start == end && chars[0] != 'D' && chars[0] != 'W' && !(chars[0] == 'M' && chars[1] == 'D'))) return;

		// start is the index of the first space and end the index of the last. A rule needs a
		// first token of at least 2 characters and at least 2 characters after the last space. A
		// single space is only allowed for a daily rule, a weekly rule without days or a monthly
		// rule without a day. Anything else is ignored.
		if (chars[end + 1] == '#') {
			// "#n" at the end gives a count; any non-digit rejects the whole rule. "#0" gives 0,
			// which setFields() treats as no limit.
			count = 0;
			for (int index = end + 2; index < chars.length; index++) {
				if (chars[index] < '0' || chars[index] > '9') return;
				count = count * 10 + (chars[index] - 48);
			}
		} else {
			// A trailing token of 16 or 15 characters is taken as the end date-time; any other
			// length rejects the rule.
			if ((end == (chars.length - 17)) || (end == (chars.length - 16))) {
				dtend = a_RRule.substring(end + 1);
			} else {
				return;
			}
		}

		// Manage interval
		if (chars[start - 1] < '1' || chars[start - 1] > '9') return;
		// The interval is the single digit just before the first space, so only intervals 1–9 are
		// accepted.
		interval = chars[start - 1] - 48;

		RepeatRule rrule = ((Event)a_Item).getRepeat();

		// An existing rule is reused, so its fields are updated rather than rebuilt.
		if (rrule == null) rrule = new RepeatRule();

		// A first character other than D, W, M or Y falls through the switch, and the rule is
		// stored unchanged.
		switch(chars[0]) {
		case 'D' :
			if ( start == 2)
				setFields(RepeatRule.DAILY, interval, count, dtend, rrule);
			else
				return;
			break;

		case 'W' :
			if (start == 2 &&
				(start == end || setDayInWeek(chars, 3, end, rrule) != -1))
				setFields(RepeatRule.WEEKLY, interval, count, dtend, rrule);
			else
				return;
			break;

		case 'M' :
			// MD accepts no day or one day number. MP needs week entries followed by weekdays:
			// "MP1 2+ TU #0" parses 2+ to bit 0x02, then TU to 0x4000. start is reused to carry
			// each parser's stop index to the next.
			if ((start == 3) &&
				((chars[1] == 'D' && (start == end || (start = setDayInMonth(chars, 4, end, rrule)) != -1)) ||
				((chars[1] == 'P' &&
				(start = setWeekInMonth(chars, 4, end, rrule)) != -1) &&
				((start = setDayInWeek(chars, start, end, rrule)) != -1)))) {
				setFields(RepeatRule.MONTHLY, interval, count, dtend, rrule);
			} else
				return;
			break;

		case 'Y' :
			if (start != 3)
				return;
			if (chars[1] == 'D') {
				start = setDayInYear(chars, 4, end, rrule);
			} else if (chars[1] == 'M') {
				start = setMonthInYear(chars, 4, end, rrule);
				// The day of month comes from the decoded start (characters 6–7), so the start
				// must have been decoded before this field.
				if (mStart != null) {
					rrule.setInt(RepeatRule.DAY_IN_MONTH, Integer.parseInt(mStart.substring(6, 8)));
				}
			} else
				return;
			if (start == -1)
				return;
			setFields(RepeatRule.YEARLY, interval, count, dtend, rrule);
			break;
		}

		((Event)a_Item).setRepeat(rrule);
	}

	/**
	 * Set EXDATES field.
	 * @param a_ExceptDates : EXDATES string field value
	 */
	private void setExceptDates(final String a_ExceptDates, final PIMItem a_Item) {
		// Each ';'-separated value is parsed as UTC and added to the rule. A rule is created if
		// the item has none, so exception dates can be decoded before the repeat rule.
		RepeatRule rrule = ((Event)a_Item).getRepeat();
		String[] encodedTab = BUtils.split(a_ExceptDates, ';', true);

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "setExceptDates(" + a_ExceptDates + ")");
		}

		if (rrule == null) {
			rrule = new RepeatRule();
		}

		for (int i = 0; i < encodedTab.length; i++) {
			rrule.addExceptDate(UTCToDate(encodedTab[i]).getTime());
		}

		((Event)a_Item).setRepeat(rrule);
	}

	/**
	 * Writes frequency and interval, then either COUNT (when above 0) or END (when a date token
	 * was given). "#0" with no date leaves both unset. Any exception from the rule is caught and
	 * only logged in debug builds.
	 */
	private void setFields(final int a_Frequency, final int a_Interval, final int a_Count, final String a_Dtend, final RepeatRule a_RepeatRule) {
		try {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "setFields(" + a_Frequency + "," + a_Interval + "," + a_Count + "," + a_Dtend + ")");
			}

			a_RepeatRule.setInt(RepeatRule.FREQUENCY, a_Frequency);

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "setFields -->\n\t\tEnd-Date: " + a_Dtend + "\n"
						+ "\t\tFrequency: " + a_Frequency + "\n"
						+ "\t\tInterval: " + a_Interval + "\n"
						+ "\t\tCount: " + a_Count + "\n"
						+ "\t\tRepeatRule.INTERVAL: " + RepeatRule.INTERVAL + "\n"
						+ "\t\tRepeatRule.COUNT: " + RepeatRule.COUNT + "\n"
						+ "\t\tRepeatRule.END: " + RepeatRule.END + "\n"
						+ "\t\t(a_SupportedRepeatRuleMask & RepeatRule.END): " + RepeatRule.END + "\n"
						+ "\t\t(a_SupportedRepeatRuleMask & RepeatRule.COUNT): " + RepeatRule.COUNT + "\n"
						+ "\t\t(a_SupportedRepeatRuleMask & RepeatRule.INTERVAL): " + RepeatRule.INTERVAL
				);
			}

			if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setFields RepeatRule.FREQUENCY set to " + a_Frequency); }

			a_RepeatRule.setInt(RepeatRule.INTERVAL, a_Interval);
			if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setFields RepeatRule.INTERVAL set to " + a_Interval); }

			if (a_Count > 0) {
				a_RepeatRule.setInt(RepeatRule.COUNT, a_Count);
				if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setFields RepeatRule.COUNT set to " + a_Count); }
			} else {
				if (a_Dtend != null) {
					a_RepeatRule.setDate(RepeatRule.END, BUtils.UTCToDate(a_Dtend).getTime());
					if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setFields RepeatRule.END set to " + a_Dtend); }
				}
			}

		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "setFields --> :" + e);
			}
		}
	}

	/**
	 * Reads three-character entries "XX " starting at a_Start up to the last space. Returns the
	 * index where it stopped, or -1 when no weekday was read.
	 */
	private int setDayInWeek(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		int i;
		int days = 0;

		for (i = a_Start; i < a_End ; i = i + 3) {
			// An entry whose third character is not a space clears all days, so the caller gets -1
			// and rejects the rule.
			if (a_Chars[i+2] != ' ') {
				days = 0;
				break;
			} else if (a_Chars[i] == 'M' && a_Chars[i+1] == 'O')    days = days | 0x8000;
			else if (a_Chars[i] == 'T' && a_Chars[i+1] == 'U') days = days | 0x4000;
			else if (a_Chars[i] == 'W' && a_Chars[i+1] == 'E') days = days | 0x2000;
			else if (a_Chars[i] == 'T' && a_Chars[i+1] == 'H') days = days | 0x1000;
			else if (a_Chars[i] == 'F' && a_Chars[i+1] == 'R') days = days | 0x800;
			else if (a_Chars[i] == 'S' && a_Chars[i+1] == 'A') days = days | 0x400;
			else if (a_Chars[i] == 'S' && a_Chars[i+1] == 'U') days = days | 0x10000;
			else {
				// An unknown two-letter entry ends the loop; the returned index points at it.
				break;
			}
		}

		if (days == 0) {
			i = -1;
		} else {
			a_RRule.setInt(RepeatRule.DAY_IN_WEEK, days);
			if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setDayInWeek /RepeatRule.DAY_IN_WEEK set to " + days); }
		}

		return i;
	}

	/**
	 * Returns a_End on success so the caller's start index moves past the day, or -1 when the
	 * number is outside 1–31 or not numeric.
	 */
	private int setDayInMonth(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		int end = a_End;

		int tmp = toInt(a_Chars, a_Start, end, 2);

		if (tmp < 1 || tmp > 31) {
			end = -1;
		} else {
			a_RRule.setInt(RepeatRule.DAY_IN_MONTH, tmp);
			if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setDayInMonth RepeatRule.DAY_IN_MONTH set to " +tmp); }
		}

		return end;
	}

	/**
	 * Reads "n+ " or "n- " entries with n from 1 to 5 and ORs in the matching WEEKS bit. Returns
	 * the index of the first entry that is not a week, which is where setDayInWeek() starts, or -1
	 * when no week was read.
	 */
	private int setWeekInMonth(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		int j;
		boolean neg;
		int i;
		int weeks = 0;

		for (j = a_Start; j < a_End ; j = j + 3) {
			if (a_Chars[j + 2] != ' ') {
				weeks = 0;
				break;
			} else if (a_Chars[j+1] == '+') neg = false;
			else if (a_Chars[j + 1] == '-') neg = true;
			else {
				break;
			}
			if (a_Chars[j] < '1' || a_Chars[j] > '5') {
				break;
			}

			// '1' gives index 0 and '5' gives 4. A '-' entry adds 5, so "2-" uses WEEKS[6], which
			// is 0x40.
			i = a_Chars[j] - 49;

			if (neg) {
				i += 5;
			}

			weeks = weeks | WEEKS[i];
		}

		if (weeks == 0) {
			j = -1;
		} else {
			a_RRule.setInt(RepeatRule.WEEK_IN_MONTH, weeks);
			if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setWeekInMonth RepeatRule.WEEK_IN_MONTH set to " +weeks); }
		}

		return j;
	}

	/**
	 * Accepts day numbers 1–366. Returns -1 for anything else, including a non-numeric span.
	 */
	private int setDayInYear(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		int end = a_End;

		int tmp = toInt(a_Chars,a_Start,end,3);

		if (tmp < 1 || tmp > 366) {
			end = -1;
		} else {
			a_RRule.setInt(RepeatRule.DAY_IN_YEAR, tmp);
			if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setDayInYear RepeatRule.DAY_IN_YEAR set to " +tmp); }
		}

		return end;
	}

	/**
	 * Converts a month 1–12 to its single bit through getMonthInYearRev(). Only one month is read,
	 * because toInt() rejects a span that contains a space.
	 */
	private int setMonthInYear(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		int end = a_End;
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "setMonthInYear(a_Chars," + a_Start + "," + end + ",a_RRule)");
		}
		int tmp = toInt(a_Chars,a_Start,end,2);

		if (tmp < 1 || tmp > 12) {
			end = -1;
		} else {
			tmp = getMonthInYearRev(tmp);
		    a_RRule.setInt(RepeatRule.MONTH_IN_YEAR, tmp);
		    if (AppConfig.DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setMonthInYear RepeatRule.MONTH_IN_YEAR set to " +tmp); }
		}

		return end;
	}

	/**
	 * Parses the digits from a_StartIndex up to a_End, the last space. Returns 0 for any
	 * non-digit, and 0 when a_End lies more than a_MaxDigit + 1 places past the start. Callers'
	 * range checks treat 0 as invalid.
	 */
	private int toInt(final char[] a_Chars, final int a_StartIndex, final int a_End, final int a_MaxDigit) {
		int result;
		int i;
		int index = a_StartIndex;

		result = 0;

		if (index+a_MaxDigit+1 < a_End) {
			return result;
		}

		for (i = index; i < a_End; i++){
			if ((a_Chars[i] < '0') || (a_Chars[i] > '9')) {
				return 0;
			}
			result = result * 10 + (a_Chars[i]) - '0';
		}
		return result;
	}

	/**
	 * Lists each set month bit (0x20000 for month 1, doubling up to 0x10000000 for month 12) as
	 * its number followed by a space.
	 */
	public static String getMonthInYear(final int a_month) {
		String moy = "";

		if ((a_month & 0x20000) != 0) moy = moy + "1 ";
		if ((a_month & 0x40000) != 0) moy = moy + "2 ";
		if ((a_month & 0x80000) != 0) moy = moy + "3 ";
		if ((a_month & 0x100000) != 0) moy = moy + "4 ";
		if ((a_month & 0x200000) != 0) moy = moy + "5 ";
		if ((a_month & 0x400000) != 0) moy = moy + "6 ";
		if ((a_month & 0x800000) != 0) moy = moy + "7 ";
		if ((a_month & 0x1000000) != 0) moy = moy + "8 ";
		if ((a_month & 0x2000000) != 0) moy = moy + "9 ";
		if ((a_month & 0x4000000) != 0) moy = moy + "10 ";
		if ((a_month & 0x8000000) != 0) moy = moy + "11 ";
		if ((a_month & 0x10000000) != 0) moy = moy + "12 ";

		return moy;
	}

	/**
	 * Reverse of getMonthInYear() for a single month: 3 gives 0x80000. Values outside 1–12 give
	 * -1, which setMonthInYear() never passes because it checks the range first.
	 */
	public static int getMonthInYearRev(final int a_month) {
		int moy = -1;

		switch(a_month) {
		case 1:
			moy = 0x20000;
			break;
		case 2:
			moy = 0x40000;
			break;
		case 3:
			moy = 0x80000;
			break;
		case 4:
			moy = 0x100000;
			break;
		case 5:
			moy = 0x200000;
			break;
		case 6:
			moy = 0x400000;
			break;
		case 7:
			moy = 0x800000;
			break;
		case 8:
			moy = 0x1000000;
			break;
		case 9:
			moy = 0x2000000;
			break;
		case 10:
			moy = 0x4000000;
			break;
		case 11:
			moy = 0x8000000;
			break;
		case 12:
			moy = 0x10000000;
			break;
		default:
			break;
		}

		return moy;
	}
}

/*
 * Builds the vCard 2.1 property and TYPE tables of a contact list, and converts birthdays and
 * anniversaries between stored times and day strings. The constructor walks the fixed field table,
 * registers a name for every field the list supports or groups, and names each attribute bit that
 * field may carry; the base encoder then reads and writes items through these tables. Day fields
 * pass through get and setDate here, and every other value goes to the base class.
 */
package com.dalvato.sync.client.engine.encoder.pim.contact;

import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Encodes contacts as vCard 2.1 and decodes them. Property names by JSR 75 Contact field: 100 ADR,
 * 101 BDAY, 103 EMAIL, 105 FN, 106 N, 107 NICKNAME, 108 NOTE, 109 ORG, 110 PHOTO, 114 REV, 115 TEL,
 * 116 TITLE, 118 URL, 119 X-ANNIVERSARY, 1100 X-IM, 1315 X-FAVORITE, and the custom label
 * properties 1400 X-LABEL and 1401 X-ABLABEL. Birthdays and anniversaries are days ("1980-04-16").
 */
public class BContactObjectEncoder extends BPimObjectEncoder {

	private static final String DB_ID = "contactinfos";

	/**
	 * Parallel to CONTACT_NAMES: the name at an index belongs to the field at the same index, so
	 * both arrays must keep the same length and order.
	 */
	private static final int[] CONTACT_FIELDS = { 100, 101, 103, 105, 106, 107, 108, 109, 110, 114, 115, 116, 118, 119,
		1100, 1315, 1400, 1401 };
	private static final String[] CONTACT_NAMES = { "ADR", "BDAY", "EMAIL", "FN", "N", "NICKNAME", "NOTE", "ORG",
		"PHOTO", "REV", "TEL", "TITLE", "URL", "X-ANNIVERSARY", "X-IM", "X-FAVORITE", "X-LABEL", "X-ABLABEL" };

	/** TYPE names of the attribute bits (JSR 75 Contact attributes, then extended ones). */
	private static final int[] ATTRIBUTES = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
		32768, 65536, 131072, 1 << 20, 1 << 21, 1 << 22, 1 << 23, 1 << 24, 1 << 25, 1 << 26, 1 << 27, 1 << 28, 1 << 29,
		1 << 30, 1 << 31 };
	/**
	 * Parallel to ATTRIBUTES, with 30 entries each. 1 << 18 and 1 << 19 have no entry, and 1 << 31
	 * is a negative int, which the bit test in addAttributes still matches.
	 */
	private static final String[] ATTRIBUTE_NAMES = { "X-ASSISTANT", "CAR", "FAX", "HOME", "CELL", "X-OTHER", "PAGER",
		"PREF", "MSG", "WORK", "X-CALLBACK", "ISDN", "X-MAIN", "X-RADIO", "X-TELEX", "X-TTY-TDD", "X-MMS", "X-CUSTOM",
		"AIM", "ICQ", "JABBER", "MSN", "SIP", "WV", "YAHOO", "X-OTHER-IM", "GOOGLE-TALK", "QQ", "SKYPE", "NETMEETING" };
	/** Nickname kinds. */
	private static final String[] NICKNAME_NAMES = { "X-DEFAULT", "X-OTHER-NAME", "X-MAIDEN-NAME", "X-SHORT-NAME",
		"X-INITIALS" };
	/** Web site kinds (bits 8, 32 and 512 keep HOME, X-OTHER and WORK). */
	private static final int[] URL_ATTRIBUTES = { 1, 2, 4, 16 };
	/**
	 * Parallel to URL_ATTRIBUTES, so bit 16 is written as X-FTP on a URL instead of CELL.
	 */
	private static final String[] URL_NAMES = { "X-HOMEPAGE", "X-BLOG", "X-PROFILE", "X-FTP" };

	/** Fields holding a preferred value besides the attributes the list declares. */
	private static final int[] PREFERRED_FIELDS = { 100, 103, 115 };

	private static final String DAY_FORMAT = "yyyy-MM-dd";

	/**
	 * @param a_PimList the contact list
	 * @param a_StrXMLParam connector parameters
	 * @param a_ListIAdditionalPIM additional PIMs of the connector, may be null
	 * @param a_OldEncoding true to write values with non-ASCII characters as quoted-printable
	 */
	public BContactObjectEncoder(PIMList a_PimList, Map a_StrXMLParam, ListIAdditionalPIM a_ListIAdditionalPIM,
			boolean a_OldEncoding) {
		super(a_PimList, "BEGIN:VCARD\r\nVERSION:2.1\r\n", "END:VCARD\r\n", 102, 201, 202, 200, a_StrXMLParam);
		mQuotedPrintable = a_OldEncoding;
		_listIAdditionalPIM = a_ListIAdditionalPIM;

		// Fields the list neither supports nor groups get no name, so the base encoder has no
		// property for them.
		for (int i = 0; i < CONTACT_FIELDS.length; i++) {
			int field = CONTACT_FIELDS[i];
			if (a_PimList.isSupportedField(field) || a_PimList.isGroupingField(field)) {
				_fields.addField(field, CONTACT_NAMES[i]);
				int attributes = 0;
				int[] supported = a_PimList.getSupportedAttributes(field);
				if (supported != null) {
					for (int attribute : supported) {
						attributes |= attribute;
					}
				}
				// ADR, EMAIL and TEL always get bit 128 (PREF), even when the list does not
				// declare it. TEL with supported attributes {8, 16} ends with 8 | 16 | 128 = 152,
				// named HOME, CELL and PREF.
				for (int preferredField : PREFERRED_FIELDS) {
					if (field == preferredField) {
						attributes |= 128;
					}
				}
				addAttributes(field, attributes);
			}
		}
		// The additional PIMs receive the table only after all contact fields are in it.
		if (a_ListIAdditionalPIM != null) {
			a_ListIAdditionalPIM.getFields(_fields);
		}
	}

	private void addAttributes(int a_Field, int a_Attributes) {
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			if ((a_Attributes & ATTRIBUTES[i]) != 0) {
				String name = ATTRIBUTE_NAMES[i];
				// Only the first five bits are renamed for NICKNAME: bit 4 becomes X-MAIDEN-NAME,
				// while bit 32 and above keep their generic names.
				if (a_Field == 107 && i < NICKNAME_NAMES.length) {
					name = NICKNAME_NAMES[i];
				} else if (a_Field == 118) {
					for (int j = 0; j < URL_ATTRIBUTES.length; j++) {
						if (URL_ATTRIBUTES[j] == ATTRIBUTES[i]) {
							name = URL_NAMES[j];
						}
					}
				}
				_fields.addAttribute(a_Field, ATTRIBUTES[i], name);
			}
		}
	}

	@Override
	protected String getDbId() {
		return DB_ID;
	}

	@Override
	protected int getRevisionId() {
		// Field 114 is REV in the property table the constructor builds.
		return 114;
	}

	@Override
	protected String get(int a_FieldType, int a_FieldId, int a_AttributesId) throws SyncException {
		// Only BDAY and X-ANNIVERSARY become days. The stored time is formatted in the default
		// time zone, so midnight of 16 April 1980 local time gives "1980-04-16".
		if (a_FieldType == TYPE_DATE && isDay(a_FieldId)) {
			return new SimpleDateFormat(DAY_FORMAT, Locale.US).format(new Date(getDate(a_FieldId, a_AttributesId)));
		}
		return super.get(a_FieldType, a_FieldId, a_AttributesId);
	}

	@Override
	protected void setDate(int a_FieldId, int a_AttributesId, String a_Value) {
		if (isDay(a_FieldId)) {
			String day = a_Value.trim();
			// A compact day of eight or more characters with no dash is split up: "19800416"
			// becomes "1980-04-16", and any characters after the eighth are dropped.
			if (day.length() >= 8 && day.indexOf('-') == -1) {
				day = day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6, 8);
			}
			try {
				SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT, Locale.US);
				// Strict parsing rejects out-of-range parts such as "1980-13-01" instead of
				// rolling them into the next year.
				format.setLenient(false);
				_pimItem.addDate(a_FieldId, a_AttributesId, format.parse(day).getTime());
			} catch (ParseException e) {
				// addDate is never reached, so the item gets no date, and the message holds the
				// original untrimmed value.
				throw new IllegalArgumentException("bad day: " + a_Value);
			}
		} else {
			super.setDate(a_FieldId, a_AttributesId, a_Value);
		}
	}

	private static boolean isDay(int a_FieldId) {
		return a_FieldId == 101 || a_FieldId == 119;
	}
}

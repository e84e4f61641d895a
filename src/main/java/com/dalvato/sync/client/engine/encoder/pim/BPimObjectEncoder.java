/*
 * Turns a PIM item into the text of a vCard or vCalendar object and back. encode walks the item's
 * filled fields, maps each to its property name and TYPE parameters through BFields, formats the
 * value by its data type and appends the lines between header and footer; decode unfolds and
 * parses the lines, maps names and TYPE names back to field ids and bits, then sets each value on
 * the item. Every getter and setter routes fields the additional PIM list supports to that list
 * instead of the item. encode and decode set _pimItem first, so one instance works on one item at
 * a time.
 */
package com.dalvato.sync.client.engine.encoder.pim;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.EventList;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes a PIM item into a vCard / vCalendar object and decodes such an object into an item.
 * Each property line is "[group.]NAME[;TYPE...][;ENCODING=...]:value": NAME is the name BFields
 * gives to the PIM field, the TYPE parameters name the attribute bits of the value. Compound
 * values (string arrays) are joined with ';'. A custom label kept in a string array, after its
 * regular elements, goes out as a grouping property ("item1.TEL:..." and "item1.X-ABLABEL:...").
 * Fields of the additional PIMs (ListIAdditionalPIM) are read and written through that list.
 */
public abstract class BPimObjectEncoder {

	private static final String TAG = "BPimObjectEncoder - ";

	/** Encoder field types, from the PIM data types. */
	protected static final int TYPE_BINARY = 1;
	protected static final int TYPE_INT = 2;
	protected static final int TYPE_DATE = 3;
	protected static final int TYPE_STRING = 4;
	protected static final int TYPE_STRING_ARRAY = 5;
	protected static final int TYPE_BOOLEAN = 6;

	private static final String CRLF = "\r\n";
	private static final String UTF8 = "UTF-8";
	private static final String BOOLEAN_TRUE = "TRUE";
	private static final String BOOLEAN_FALSE = "FALSE";
	/**
	 * Longest chunk of a folded base64 line, and the limit the quoted-printable writer keeps its
	 * lines within.
	 */
	private static final int LINE_LENGTH = 75;

	/** Event properties (vCalendar 1.0), by JSR 75 Event field. */
	private static final int[] EVENT_FIELDS = { 100, 101, 102, 103, 104, 105, 106, 107, 108, 1100, 1101, 1102, 1103 };
	/**
	 * Parallel to EVENT_FIELDS: the name at each index belongs to the field at the same index, so
	 * both arrays must keep the same length and order.
	 */
	private static final String[] EVENT_NAMES = { "AALARM", "CLASS", "DTEND", "LOCATION", "DESCRIPTION",
		"LAST-MODIFIED", "DTSTART", "SUMMARY", "UID", "RRULE", "X-ALLDAY", "EXDATE", "X-ENTRYTYPE" };
	/** The entry type (1103) is worked out by the event encoder, never stored on the item. */
	private static final int EVENT_ENTRY_TYPE = 1103;

	/** Components of the compound fields, for the server's X-COMPOUND- capabilities. */
	private static final Map<Integer, String[]> COMPONENTS = new HashMap<Integer, String[]>();
	static {
		// Listed in value order: the name at index i is what the server's component list must
		// contain for element i of that field's string array.
		COMPONENTS.put(100, new String[] { "POBOX", "EXTRA", "STREET", "LOCALITY", "REGION", "POSTALCODE", "COUNTRY" });
		COMPONENTS.put(106, new String[] { "FAMILY", "GIVEN", "OTHER", "PREFIX", "SUFFIX" });
	}

	protected PIMList _pimList;
	protected PIMItem _pimItem;
	protected Map _strXMLParam;
	protected BFields _fields;
	/**
	 * Null when there is no additional PIM; isAdditional is then false for every field.
	 */
	protected ListIAdditionalPIM _listIAdditionalPIM;
	/** Write values holding non-ASCII characters or line breaks as quoted-printable. */
	protected boolean mQuotedPrintable;

	private final String mHeader;
	private final String mFooter;
	private final int mClassField;
	private final int mClassPrivate;
	private final int mClassPublic;
	private final int mClassConfidential;

	/**
	 * @param a_PimList list of the items
	 * @param a_Header text before the properties
	 * @param a_Footer text after the properties
	 * @param a_ClassField the CLASS field
	 * @param a_ClassPrivate its PRIVATE value
	 * @param a_ClassPublic its PUBLIC value
	 * @param a_ClassConfidential its CONFIDENTIAL value
	 * @param a_StrXMLParam connector parameters
	 */
	public BPimObjectEncoder(PIMList a_PimList, String a_Header, String a_Footer, int a_ClassField,
			int a_ClassPrivate, int a_ClassPublic, int a_ClassConfidential, Map a_StrXMLParam) {
		_pimList = a_PimList;
		mHeader = a_Header;
		mFooter = a_Footer;
		mClassField = a_ClassField;
		mClassPrivate = a_ClassPrivate;
		mClassPublic = a_ClassPublic;
		mClassConfidential = a_ClassConfidential;
		_strXMLParam = a_StrXMLParam;

		Object param = a_PimList.getParameters();
		// Capabilities are kept only when the list's parameters are an android Context; otherwise
		// BFields gets null and saves nothing. getDbId runs inside this constructor, before any
		// subclass field is initialised, so its answer must not depend on such fields.
		_fields = new BFields(param instanceof Context ? (Context) param : null, getDbId());
		if (a_PimList instanceof EventList) {
			for (int i = 0; i < EVENT_FIELDS.length; i++) {
				// Only event fields the list supports get a name, and so only they can be encoded
				// or decoded; the entry type is registered unconditionally.
				if (a_PimList.isSupportedField(EVENT_FIELDS[i]) || EVENT_FIELDS[i] == EVENT_ENTRY_TYPE) {
					_fields.addField(EVENT_FIELDS[i], EVENT_NAMES[i]);
				}
			}
		}
	}

	/**
	 * @return the name under which the server capabilities of this encoder are kept
	 */
	protected abstract String getDbId();

	/**
	 * @return the revision field, which is never taken from the server
	 */
	protected abstract int getRevisionId();

	/**
	 * @return the fields exchanged by this encoder
	 */
	public BFields getFields() {
		return _fields;
	}

	/**
	 * @return true if the server supports the field with these attributes
	 */
	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		return _fields.isSupported(a_FieldId, a_AttributesId);
	}

	/**
	 * Encodes an item.
	 *
	 * @param a_PimItem the item
	 * @return the object, UTF-8 encoded
	 */
	public byte[] encode(final PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;
		StringBuilder out = new StringBuilder(mHeader);
		// Counts the labelled values of this object, so their group prefixes run item1, item2 and
		// so on.
		int group = 0;

		int[] fields = getFilledFields();
		if (fields != null) {
			for (int field : fields) {
				String name = getFieldName(field);
				// Fields without a property name, or not supported by the server as a whole, are
				// skipped; attribute support is not checked here.
				if (name == null || !isSupported(field, 0)) {
					continue;
				}
				int type = getFieldType(field);
				int count = countValues(field);
				for (int index = 0; index < count; index++) {
					int attributes = getAttributes(field, index);
					// Binary values bypass get and are written base64 folded by appendBinary; an
					// additional field always gives null here, so it is never written.
					if (type == TYPE_BINARY) {
						byte[] value = getBinary(field, index);
						if (value != null) {
							appendBinary(out, name, getTypeParams(field, attributes), value);
						}
						continue;
					}
					String value = get(type, field, index);
					// A null from get means nothing to write for this value, for instance an
					// all-empty string array or an unknown class value.
					if (value == null) {
						continue;
					}
					String label = null;
					int groupingField = -1;
					// For a string array the element at the grouping position holds a custom
					// label; a non-empty one turns the value into a grouped property.
					if (type == TYPE_STRING_ARRAY) {
						groupingField = _pimList.getGroupingField(field, _fields);
						if (groupingField != -1) {
							label = getArrayElement(getStringArray(field, index),
								_pimList.groupingArrayPos(field, groupingField, _fields));
						}
					}
					String prefix = null;
					if (label != null && label.length() > 0) {
						prefix = "item" + (++group) + ".";
					}
					// Example: the first labelled value gives "item1." plus its name, TYPE
					// parameters and value, then "item1." plus the grouping field name and the
					// label, the shared group tying the two lines together.
					appendText(out, prefix, name, getTypeParams(field, attributes), value);
					if (prefix != null) {
						appendText(out, prefix, getFieldName(groupingField), "", escape(label));
					}
				}
			}
		}

		out.append(mFooter);
		try {
			// The whole object, header and footer included, goes out as UTF-8 bytes; an encoding
			// failure becomes a SyncException.
			return out.toString().getBytes(UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new SyncException(12, e.getMessage());
		}
	}

	/**
	 * Decodes an object into an item.
	 *
	 * @param a_Update true if the item replaces a stored one
	 * @param a_Data the object
	 * @param a_PimItem the item receiving the values
	 * @return the number of properties set on the item
	 */
	public int decode(final boolean a_Update, final byte[] a_Data, final PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;
		ArrayList<TProperty> properties;
		try {
			// The bytes are read as UTF-8; a property's own charset only applies later, when a
			// quoted-printable value is decoded.
			properties = parse(new String(a_Data, UTF8));
		} catch (UnsupportedEncodingException e) {
			throw new SyncException(9, e.getMessage());
		}

		// labels of the grouped properties, by group
		HashMap<String, String> labels = new HashMap<String, String>();
		for (TProperty property : properties) {
			int field = _fields.getFieldId(property.mName);
			if (property.mGroup != null && field != -1 && _pimList.isGroupingField(field)) {
				labels.put(property.mGroup, property.getText());
			}
		}

		int count = 0;
		for (TProperty property : properties) {
			int field = _fields.getFieldId(property.mName);
			// Unknown properties, the revision field and the grouping properties themselves are
			// not set on the item; the latter were already consumed as labels.
			if (field == -1 || field == getRevisionId() || _pimList.isGroupingField(field)) {
				continue;
			}
			int attributes = 0;
			// TYPE names are ORed into attribute bits; a name unknown for the field contributes 0.
			for (String param : property.mTypes) {
				attributes |= _fields.getAttributeId(field, param);
			}
			try {
				// A property without a group, or whose group has no label line, gets a null label.
				// count only rises when setField returns; a value that throws, such as a
				// non-numeric INT, is logged and left out.
				setField(field, attributes, property, property.mGroup == null ? null : labels.get(property.mGroup));
				count++;
			} catch (RuntimeException e) {
				// one bad value does not drop the whole item
				Log.e("CLONEPHONE_SRV", TAG + "decode - property " + property.mName + " ignored", e);
			}
		}
		return count;
	}

	private void setField(int a_Field, int a_Attributes, TProperty a_Property, String a_Label) {
		switch (getFieldType(a_Field)) {
			case TYPE_BINARY:
				// A binary property without BASE64 or B encoding, or with no bytes, sets nothing.
				byte[] data = a_Property.getBinary();
				if (data != null && data.length > 0) {
					setBinary(a_Field, a_Attributes, data);
				}
				break;
			case TYPE_STRING_ARRAY:
				// A size of 0 means the field has no fixed length, so the element count of the
				// value is used.
				int size = stringArraySize(a_Field);
				String[] elements = splitCompound(a_Property.mValue, a_Property.isQuotedPrintable(), a_Property.mCharset);
				if (size == 0) {
					size = elements.length;
				}
				int labelPos = -1;
				if (a_Label != null) {
					int groupingField = _pimList.getGroupingField(a_Field, _fields);
					labelPos = groupingField == -1 ? -1 : _pimList.groupingArrayPos(a_Field, groupingField, _fields);
				}
				// Long enough for the fixed elements and the label slot; elements past size are
				// dropped and empty ones become null. Example: size 3, value "a;;c", label
				// position 3 gives {"a", null, "c", label}.
				String[] values = new String[Math.max(size, labelPos + 1)];
				for (int i = 0; i < size && i < elements.length; i++) {
					values[i] = elements[i].length() == 0 ? null : elements[i];
				}
				if (labelPos >= 0) {
					values[labelPos] = a_Label;
				}
				setStringArray(a_Field, a_Attributes, values);
				break;
			case TYPE_DATE:
				setDate(a_Field, a_Attributes, a_Property.getText());
				break;
			case TYPE_INT:
				setInt(a_Field, a_Attributes, a_Property.getText());
				break;
			case TYPE_BOOLEAN:
				setBoolean(a_Field, a_Attributes, a_Property.getText());
				break;
			default:
				setString(a_Field, a_Attributes, a_Property.getText());
				break;
		}
	}

	/**
	 * @param a_FieldType encoder type of the field
	 * @param a_FieldId the field
	 * @param a_AttributesId index of the value
	 * @return the value as written after the ':', null to skip it
	 */
	protected String get(final int a_FieldType, final int a_FieldId, final int a_AttributesId) throws SyncException {
		String result = null;
		switch (a_FieldType) {
			case TYPE_STRING_ARRAY:
				String[] values = getStringArray(a_FieldId, a_AttributesId);
				if (values != null) {
					int size = stringArraySize(a_FieldId);
					// A stored array shorter than the declared size is written only as far as it
					// goes; size 0 also means every element.
					if (size == 0 || size > values.length) {
						size = values.length;
					}
					String[] components = COMPONENTS.get(a_FieldId);
					StringBuilder builder = new StringBuilder();
					boolean empty = true;
					for (int i = 0; i < size; i++) {
						// Every element keeps its ';' slot even when null, so positions stay
						// fixed: {"a", null, "c"} becomes "a;;c".
						if (i > 0) {
							builder.append(';');
						}
						String value = values[i];
						// For a field listed in COMPONENTS, an element whose component the server
						// did not declare is written empty rather than dropped, so the later
						// elements keep their positions.
						if (value != null && components != null && i < components.length
								&& !_fields.isSupportedComponent(getFieldName(a_FieldId), components[i])) {
							value = null;
						}
						if (value != null) {
							builder.append(escapeComponent(value));
							empty &= value.length() == 0;
						}
					}
					// Null when every element is null or empty, which makes encode skip the value.
					result = empty ? null : builder.toString();
				}
				break;
			case TYPE_DATE:
				result = dateToUTC(getDate(a_FieldId, a_AttributesId));
				break;
			case TYPE_INT:
				int value = _pimItem.getInt(a_FieldId, a_AttributesId);
				// The CLASS field goes out as its keyword; a value matching none of the three
				// gives null and encode skips the property.
				result = a_FieldId == mClassField ? classToString(value) : Integer.toString(value);
				break;
			case TYPE_BOOLEAN:
				result = _pimItem.getBoolean(a_FieldId, a_AttributesId) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
				break;
			case TYPE_BINARY:
				byte[] data = getBinary(a_FieldId, a_AttributesId);
				// encode handles binary fields before it calls get, so it never reaches this
				// branch.
				result = data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
				break;
			default:
				// Plain strings only get their backslashes doubled; line breaks and non-ASCII
				// characters are dealt with by appendText.
				String text = isAdditional(a_FieldId) ? _listIAdditionalPIM.getString(a_FieldId, a_AttributesId)
						: _pimItem.getString(a_FieldId, a_AttributesId);
				result = text == null ? null : escape(text);
				break;
		}
		return result;
	}

	/**
	 * @return the fields of the item holding a value, with those of the additional PIMs
	 */
	protected int[] getFilledFields() {
		int[] itemFields = _pimItem.getFields();
		if (_listIAdditionalPIM == null) {
			return itemFields;
		}
		// Room for the item's fields plus every field the additional list supports; the list fills
		// slots after the item's fields, and its returned count is taken as the number of slots
		// used from the start.
		int[] fields = new int[itemFields.length + _listIAdditionalPIM.supportedFieldsCount()];
		System.arraycopy(itemFields, 0, fields, 0, itemFields.length);
		int count = _listIAdditionalPIM.getFilledFields(fields, itemFields.length);
		int[] result = new int[count];
		System.arraycopy(fields, 0, result, 0, count);
		return result;
	}

	/**
	 * @return the encoder type (TYPE_xxx) of a field
	 */
	protected int getFieldType(final int a_FieldId) {
		// Any data type not listed, string included, maps to TYPE_STRING.
		int dataType = isAdditional(a_FieldId) ? _listIAdditionalPIM.getFieldDataType(a_FieldId)
				: _pimList.getFieldDataType(a_FieldId);
		switch (dataType) {
			case PIMItem.BINARY:
				return TYPE_BINARY;
			case PIMItem.BOOLEAN:
				return TYPE_BOOLEAN;
			case PIMItem.DATE:
				return TYPE_DATE;
			case PIMItem.INT:
				return TYPE_INT;
			case PIMItem.STRING_ARRAY:
				return TYPE_STRING_ARRAY;
			default:
				return TYPE_STRING;
		}
	}

	protected int getAttributes(final int a_FieldId, final int a_AttributeId) {
		return isAdditional(a_FieldId) ? _listIAdditionalPIM.getAttributes(a_FieldId, a_AttributeId)
				: _pimItem.getAttributes(a_FieldId, a_AttributeId);
	}

	protected int countValues(final int a_FieldId) {
		return isAdditional(a_FieldId) ? _listIAdditionalPIM.countValues(a_FieldId) : _pimItem.countValues(a_FieldId);
	}

	/**
	 * Removes every value of a field from the item.
	 */
	protected void removeField(final int a_FieldId) {
		// Removed from the last index down, so the indices still to remove stay valid.
		for (int i = _pimItem.countValues(a_FieldId) - 1; i >= 0; i--) {
			_pimItem.removeValue(a_FieldId, i);
		}
	}

	protected long getDate(int a_FieldId, int a_Index) {
		return isAdditional(a_FieldId) ? _listIAdditionalPIM.getDate(a_FieldId, a_Index) : _pimItem.getDate(a_FieldId, a_Index);
	}

	protected String[] getStringArray(int a_FieldId, int a_Index) {
		return isAdditional(a_FieldId) ? _listIAdditionalPIM.getStringArray(a_FieldId, a_Index)
				: _pimItem.getStringArray(a_FieldId, a_Index);
	}

	protected byte[] getBinary(int a_FieldId, int a_Index) {
		// Additional fields never yield binary data.
		return isAdditional(a_FieldId) ? null : _pimItem.getBinary(a_FieldId, a_Index);
	}

	protected void setString(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		// An additional field holds one value, so it is set at index 0; the item instead gains one
		// more value on each call.
		if (isAdditional(a_FieldId)) {
			_listIAdditionalPIM.setString(a_FieldId, 0, a_AttributesId, a_Value);
		} else {
			_pimItem.addString(a_FieldId, a_AttributesId, a_Value);
		}
	}

	protected void setStringArray(final int a_FieldId, final int a_AttributesId, final String[] a_Value) {
		if (isAdditional(a_FieldId)) {
			_listIAdditionalPIM.setStringArray(a_FieldId, 0, a_AttributesId, a_Value);
		} else {
			_pimItem.addStringArray(a_FieldId, a_AttributesId, a_Value);
		}
	}

	protected void setDate(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		long date = UTCToDate(a_Value).getTime();
		if (isAdditional(a_FieldId)) {
			_listIAdditionalPIM.setDate(a_FieldId, 0, a_AttributesId, date);
		} else if (_pimItem.countValues(a_FieldId) > 0) {
			_pimItem.setDate(a_FieldId, 0, a_AttributesId, date);
		} else {
			_pimItem.addDate(a_FieldId, a_AttributesId, date);
		}
	}

	protected void setInt(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		// CLASS keywords go through classFromString; other values must be decimal integers, else
		// parseInt throws and decode skips the property.
		int value = a_FieldId == mClassField ? classFromString(a_Value) : Integer.parseInt(a_Value.trim());
		_pimItem.addInt(a_FieldId, a_AttributesId, value);
	}

	protected void setBoolean(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		String value = a_Value.trim();
		// TRUE in any case or "1" gives true; any other text gives false.
		_pimItem.addBoolean(a_FieldId, a_AttributesId, BOOLEAN_TRUE.equalsIgnoreCase(value) || "1".equals(value));
	}

	protected void setBinary(final int a_FieldId, final int a_AttributesId, final byte[] a_Value) {
		_pimItem.addBinary(a_FieldId, a_AttributesId, a_Value, 0, a_Value.length);
	}

	protected String getFieldName(int a_FieldId) {
		return _fields.getFieldName(a_FieldId);
	}

	/**
	 * @return the TYPE names of an attribute set, comma separated
	 */
	protected String getAttributesName(int a_FieldId, int a_AttributesId) {
		StringBuilder names = new StringBuilder();
		// All 32 bits are tried; the shift reaches 0 after the sign bit. Example: 5, with bits 1
		// and 4 named A and B, gives "A,B"; bits without a name are left out.
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((a_AttributesId & bit) != 0) {
				String name = _fields.getAttributeName(a_FieldId, bit);
				if (name != null) {
					if (names.length() > 0) {
						names.append(',');
					}
					names.append(name);
				}
			}
		}
		return names.toString();
	}

	protected Date UTCToDate(String a_Date) {
		return BUtils.UTCToDate(a_Date);
	}

	protected String dateToUTC(long a_Date) {
		return BUtils.dateToUTC(a_Date);
	}

	/**
	 * @return true if the field belongs to an additional PIM
	 */
	protected boolean isAdditional(int a_FieldId) {
		// Only fields the additional list supports count; with no list every field belongs to the
		// item.
		return _listIAdditionalPIM != null && _listIAdditionalPIM.isSupported(a_FieldId, 0);
	}

	private int stringArraySize(int a_FieldId) {
		int size = isAdditional(a_FieldId) ? _listIAdditionalPIM.stringArraySize(a_FieldId) : _pimList.stringArraySize(a_FieldId);
		// Negative sizes are clamped to 0, which callers read as no fixed size.
		return Math.max(size, 0);
	}

	private String classToString(int a_Value) {
		if (a_Value == mClassPrivate) {
			return "PRIVATE";
		} else if (a_Value == mClassConfidential) {
			return "CONFIDENTIAL";
		} else if (a_Value == mClassPublic) {
			return "PUBLIC";
		}
		return null;
	}

	private int classFromString(String a_Value) {
		String value = a_Value.trim();
		if ("PRIVATE".equalsIgnoreCase(value)) {
			return mClassPrivate;
		} else if ("CONFIDENTIAL".equalsIgnoreCase(value)) {
			return mClassConfidential;
		}
		// Any other keyword, empty text included, falls back to the public value.
		return mClassPublic;
	}

	private String getTypeParams(int a_FieldId, int a_Attributes) {
		String names = getAttributesName(a_FieldId, a_Attributes);
		// Example: "A,B" becomes ";A;B"; no names give an empty string.
		return names.length() == 0 ? "" : ";" + names.replace(',', ';');
	}

	private static String getArrayElement(String[] a_Values, int a_Pos) {
		// A null array or an out-of-range position gives null, which encode reads as no label.
		return (a_Values != null && a_Pos >= 0 && a_Pos < a_Values.length) ? a_Values[a_Pos] : null;
	}

	/**
	 * Writes one property; the value is already escaped.
	 */
	private void appendText(StringBuilder a_Out, String a_Prefix, String a_Name, String a_Params, String a_Value) {
		if (a_Prefix != null) {
			a_Out.append(a_Prefix);
		}
		a_Out.append(a_Name).append(a_Params);
		// A value with characters above 126 or a line break is tagged UTF-8 and then either
		// quoted-printable encoded or given its line breaks as the two characters backslash and n,
		// which unescape turns back into a line break on decode.
		if (needsCharset(a_Value)) {
			if (mQuotedPrintable) {
				a_Out.append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:").append(toQuotedPrintable(a_Value));
			} else {
				a_Out.append(";CHARSET=UTF-8:").append(a_Value.replace("\r\n", "\\n").replace("\n", "\\n"));
			}
		} else {
			a_Out.append(':').append(a_Value);
		}
		a_Out.append(CRLF);
	}

	private void appendBinary(StringBuilder a_Out, String a_Name, String a_Params, byte[] a_Value) {
		a_Out.append(a_Name).append(a_Params).append(";ENCODING=BASE64:");
		String data = Base64.encodeToString(a_Value, Base64.NO_WRAP);
		// The base64 text is cut into 75-character chunks, each continuation starting with a space
		// so parse unfolds it; 200 characters give lines of 75, 75 and 50.
		for (int pos = 0; pos < data.length(); pos += LINE_LENGTH) {
			if (pos > 0) {
				a_Out.append(CRLF).append(' ');
			}
			a_Out.append(data, pos, Math.min(data.length(), pos + LINE_LENGTH));
		}
		// The extra CRLF leaves an empty line, which parse drops since it has no colon.
		a_Out.append(CRLF).append(CRLF);
	}

	private static boolean needsCharset(String a_Value) {
		for (int i = 0; i < a_Value.length(); i++) {
			char c = a_Value.charAt(i);
			if (c > 126 || c == '\r' || c == '\n') {
				return true;
			}
		}
		return false;
	}

	private static String toQuotedPrintable(String a_Value) {
		StringBuilder out = new StringBuilder();
		int lineLength = 0;
		byte[] bytes;
		try {
			bytes = a_Value.getBytes(UTF8);
		} catch (UnsupportedEncodingException e) {
			bytes = a_Value.getBytes();
		}
		for (byte b : bytes) {
			int c = b & 0xFF;
			String chunk;
			// Printable ASCII except '=' stays literal, a space stays as is, and every other byte,
			// the UTF-8 bytes of non-ASCII characters included, becomes '=' with two upper-case
			// hex digits.
			if (c >= 33 && c <= 126 && c != '=') {
				chunk = String.valueOf((char) c);
			} else if (c == ' ') {
				chunk = " ";
			} else {
				chunk = String.format("=%02X", c);
			}
			// A line is broken before it would pass 74 characters, the '=' of the soft break
			// making 75; the count covers only the value, not the property name before it.
			if (lineLength + chunk.length() > LINE_LENGTH - 1) {
				// soft line break
				out.append('=').append(CRLF);
				lineLength = 0;
			}
			out.append(chunk);
			lineLength += chunk.length();
		}
		return out.toString();
	}

	/**
	 * Escapes a text value.
	 */
	protected static String escape(String a_Value) {
		// Only the backslash is escaped, which unescape reverses: a\b is written a\\b.
		return a_Value.replace("\\", "\\\\");
	}

	private static String escapeComponent(String a_Value) {
		// Components also escape ';' so splitCompound keeps it inside the element.
		return escape(a_Value).replace(";", "\\;");
	}

	private static String unescape(String a_Value) {
		StringBuilder out = new StringBuilder(a_Value.length());
		for (int i = 0; i < a_Value.length(); i++) {
			char c = a_Value.charAt(i);
			// A backslash with nothing after it is kept as is.
			if (c == '\\' && i + 1 < a_Value.length()) {
				char next = a_Value.charAt(++i);
				out.append(next == 'n' || next == 'N' ? '\n' : next);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Splits a compound value on the ';' not escaped, then decodes each element.
	 */
	private static String[] splitCompound(String a_Value, boolean a_QuotedPrintable, String a_Charset) {
		ArrayList<String> elements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < a_Value.length(); i++) {
			char c = a_Value.charAt(i);
			if (c == '\\' && i + 1 < a_Value.length()) {
				// An escaped pair is copied whole so "\;" does not split; decodeText drops the
				// backslash later. Example: "Doe\;Jr;John" gives "Doe;Jr" and "John".
				current.append(c).append(a_Value.charAt(++i));
			} else if (c == ';') {
				elements.add(decodeText(current.toString(), a_QuotedPrintable, a_Charset));
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		// The last element is always added, so an empty value gives one empty element and a
		// trailing ';' gives an empty last element.
		elements.add(decodeText(current.toString(), a_QuotedPrintable, a_Charset));
		return elements.toArray(new String[elements.size()]);
	}

	private static String decodeText(String a_Value, boolean a_QuotedPrintable, String a_Charset) {
		String value = a_Value;
		if (a_QuotedPrintable) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				// '=' with two hex digits becomes that byte and every other character is written
				// as one byte; the bytes are then read in the property charset, UTF-8 when none is
				// given, and unescaping comes afterwards.
				if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
					bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					bytes.write(c);
				}
			}
			try {
				value = new String(bytes.toByteArray(), a_Charset == null ? UTF8 : a_Charset);
			} catch (UnsupportedEncodingException e) {
				value = new String(bytes.toByteArray());
			}
		}
		return unescape(value);
	}

	private static boolean isHex(char a_Char) {
		return Character.digit(a_Char, 16) != -1;
	}

	/**
	 * Splits the object into properties: lines are unfolded (a line starting with a space or a
	 * tab continues the previous one, so does the line after a quoted-printable soft break).
	 */
	private static ArrayList<TProperty> parse(String a_Text) {
		ArrayList<String> lines = new ArrayList<String>();
		StringBuilder current = null;
		boolean quotedPrintable = false;
		// CRLF, LF or CR each end a line.
		for (String line : a_Text.split("\r\n|\n|\r")) {
			// A line starting with a space or tab continues the previous one, without that first
			// character.
			if (current != null && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				current.append(line.substring(1));
			} else if (current != null && quotedPrintable && current.length() > 0 && current.charAt(current.length() - 1) == '=') {
				current.setLength(current.length() - 1);
				current.append(line);
			} else {
				if (current != null) {
					lines.add(current.toString());
				}
				current = new StringBuilder(line);
				int colon = line.indexOf(':');
				// Decided from each property's start line, looking only at the part before its
				// first colon.
				quotedPrintable = colon > 0 && line.substring(0, colon).toUpperCase().contains("QUOTED-PRINTABLE");
			}
		}
		if (current != null) {
			lines.add(current.toString());
		}

		ArrayList<TProperty> properties = new ArrayList<TProperty>();
		for (String line : lines) {
			TProperty property = TProperty.parse(line);
			if (property != null) {
				properties.add(property);
			}
		}
		return properties;
	}

	/**
	 * One property line: group, name, TYPE names, encoding and raw value.
	 */
	private static class TProperty {
		String mGroup;
		String mName;
		ArrayList<String> mTypes = new ArrayList<String>();
		String mEncoding;
		String mCharset;
		String mValue;

		static TProperty parse(String a_Line) {
			int colon = a_Line.indexOf(':');
			// No colon, or a colon first, leaves no name, so the line is ignored; empty lines end
			// up here.
			if (colon <= 0) {
				return null;
			}
			TProperty property = new TProperty();
			String[] params = a_Line.substring(0, colon).split(";");
			property.mValue = a_Line.substring(colon + 1);
			String name = params[0].trim();
			int dot = name.indexOf('.');
			// Example: "item1.TEL;CELL:123" gives group item1, name TEL, type CELL and value 123.
			if (dot > 0) {
				property.mGroup = name.substring(0, dot);
				name = name.substring(dot + 1);
			}
			property.mName = name;
			// Object delimiters and the version line are not properties.
			if ("BEGIN".equalsIgnoreCase(name) || "END".equalsIgnoreCase(name) || "VERSION".equalsIgnoreCase(name)) {
				return null;
			}
			for (int i = 1; i < params.length; i++) {
				String param = params[i].trim();
				int equal = param.indexOf('=');
				// A parameter without '=' is taken as a TYPE name, and a TYPE value may list
				// several names separated by commas.
				String key = equal == -1 ? "TYPE" : param.substring(0, equal).trim();
				String value = equal == -1 ? param : param.substring(equal + 1).trim();
				if ("ENCODING".equalsIgnoreCase(key)) {
					property.mEncoding = value;
				} else if ("CHARSET".equalsIgnoreCase(key)) {
					property.mCharset = value;
				} else if ("TYPE".equalsIgnoreCase(key)) {
					for (String type : value.split(",")) {
						property.mTypes.add(type.trim());
					}
				}
				// VALUE, LANGUAGE... do not change the value
			}
			return property;
		}

		boolean isQuotedPrintable() {
			return "QUOTED-PRINTABLE".equalsIgnoreCase(mEncoding);
		}

		String getText() {
			return decodeText(mValue, isQuotedPrintable(), mCharset);
		}

		byte[] getBinary() {
			if ("BASE64".equalsIgnoreCase(mEncoding) || "B".equalsIgnoreCase(mEncoding)) {
				return Base64.decode(mValue, Base64.DEFAULT);
			}
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "binary property " + mName + " without BASE64 encoding");
			}
			return null;
		}
	}
}

/*
 * Keeps the two-way mapping between PIM field ids and property names, and between attribute bits
 * and TYPE names, then answers whether the server supports a field, its attributes or the
 * components of a compound field. Encoders register names first, then either set the server
 * capabilities (resetSupported, then the setSupported methods) and save them, or load the saved
 * ones. Capability sets hold upper-case strings and every lookup upper-cases its argument.
 * mSupportedFields being null is what makes every field supported, while an empty set supports
 * none.
 */
package com.dalvato.sync.client.engine.encoder.pim;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The fields an encoder exchanges: property name of each PIM field, name of each attribute bit of
 * a field (the TYPE parameters), and what the server said it supports (its device information).
 * Until the server has sent its capabilities every known field and attribute is supported. The
 * server capabilities are kept in the private preferences named after the encoder database.
 */
public class BFields implements IFields {

	/**
	 * Preference keys: a boolean marking that capabilities were saved, the field list, and one
	 * entry per field for its attributes or components, named by the prefix plus the upper-case
	 * field name.
	 */
	private static final String KEY_LOADED = "loaded";
	private static final String KEY_FIELDS = "fields";
	private static final String KEY_ATTRIBUTES = "attributes.";
	private static final String KEY_COMPONENTS = "components.";
	/**
	 * Each list is stored as one string joined with line breaks and split on them again by load.
	 */
	private static final String SEPARATOR = "\n";

	private final Context mContext;
	private final String mStorageName;

	/** Field id to property name, in registration order. */
	private final LinkedHashMap<Integer, String> mNames = new LinkedHashMap<Integer, String>();
	/** Field id to (attribute bit to TYPE name). */
	private final HashMap<Integer, LinkedHashMap<Integer, String>> mAttributes = new HashMap<Integer, LinkedHashMap<Integer, String>>();

	/** Names of the fields supported by the server, null while unknown (all supported). */
	private Set<String> mSupportedFields;
	/** Field name to the TYPE names supported by the server for it. */
	private final HashMap<String, Set<String>> mSupportedAttributes = new HashMap<String, Set<String>>();
	/** Compound field name to the components supported by the server. */
	private final HashMap<String, Set<String>> mSupportedComponents = new HashMap<String, Set<String>>();

	/**
	 * Set by load only: true once saved capabilities were found and read.
	 */
	private boolean mLoadSuccessfully;

	/**
	 * @param a_Context context used to keep the server capabilities, may be null (nothing kept)
	 * @param a_StorageName name of the preferences holding them
	 */
	public BFields(Context a_Context, String a_StorageName) {
		mContext = a_Context;
		mStorageName = a_StorageName;
	}

	/**
	 * Registers a field, replacing the name of an already known one.
	 */
	public void addField(int a_Field, String a_Name) {
		// put on a LinkedHashMap keeps a key's first position even when its name is replaced, so
		// the order of getFieldsList does not change.
		mNames.put(a_Field, a_Name);
	}

	/**
	 * Registers a field of an additional PIM. A field already known keeps its name.
	 */
	public void addExtendedField(int a_Field, String a_Name) {
		// Lets names already registered, those of the main PIM for instance, win over an
		// additional PIM using the same id.
		if (!mNames.containsKey(a_Field)) {
			mNames.put(a_Field, a_Name);
		}
	}

	/**
	 * Names an attribute bit of a field.
	 */
	public void addAttribute(int a_Field, int a_Attribute, String a_Name) {
		LinkedHashMap<Integer, String> names = mAttributes.get(a_Field);
		if (names == null) {
			names = new LinkedHashMap<Integer, String>();
			mAttributes.put(a_Field, names);
		}
		names.put(a_Attribute, a_Name);
	}

	@Override
	public String getFieldName(int a_Field) {
		return mNames.get(a_Field);
	}

	/**
	 * @return the field registered under a property name (case ignored), -1 if none
	 */
	public int getFieldId(String a_Name) {
		// Linear scan in registration order; when two ids share a name, the first registered one
		// is returned.
		for (Map.Entry<Integer, String> entry : mNames.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(a_Name)) {
				return entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * @return the TYPE name of one attribute bit of a field, null if it has none
	 */
	public String getAttributeName(int a_Field, int a_Attribute) {
		LinkedHashMap<Integer, String> names = mAttributes.get(a_Field);
		return names == null ? null : names.get(a_Attribute);
	}

	/**
	 * @return the attribute bit named a_Name (case ignored) for a field, 0 if none
	 */
	public int getAttributeId(int a_Field, String a_Name) {
		// 0 means no bit, so an unknown TYPE name adds nothing when callers OR the results
		// together.
		LinkedHashMap<Integer, String> names = mAttributes.get(a_Field);
		if (names != null) {
			for (Map.Entry<Integer, String> entry : names.entrySet()) {
				if (entry.getValue().equalsIgnoreCase(a_Name)) {
					return entry.getKey();
				}
			}
		}
		return 0;
	}

	/**
	 * @return the property names of all the known fields
	 */
	public String[] getFieldsList() {
		return mNames.values().toArray(new String[mNames.size()]);
	}

	/**
	 * @return the TYPE names of a field given by its property name, null if it has none
	 */
	public String[] getAttributesList(String a_FieldName) {
		// An unknown name gives -1, which has no attribute entry, so the result is null then.
		int field = getFieldId(a_FieldName);
		LinkedHashMap<Integer, String> names = mAttributes.get(field);
		if (names == null || names.isEmpty()) {
			return null;
		}
		return names.values().toArray(new String[names.size()]);
	}

	@Override
	public boolean isSupported(int a_Field, int a_Attributes) {
		// A field without a registered name is never supported.
		String name = mNames.get(a_Field);
		if (name == null) {
			return false;
		}
		// Only checked once the server's field list exists; before that every named field passes.
		if (mSupportedFields != null && !mSupportedFields.contains(name.toUpperCase())) {
			return false;
		}
		Set<String> supportedAttributes = mSupportedAttributes.get(name.toUpperCase());
		// Attributes are checked only when the server listed some for this field; each set bit is
		// looked up, a bit without a TYPE name is ignored and a named one must be in the list. The
		// shift reaches 0 after the sign bit, ending the loop after 32 steps. Example: bits 1 and
		// 2 named A and B, only A listed: 3 gives false, 1 gives true.
		if (a_Attributes != 0 && supportedAttributes != null) {
			for (int bit = 1; bit != 0; bit <<= 1) {
				if ((a_Attributes & bit) != 0) {
					String attribute = getAttributeName(a_Field, bit);
					if (attribute != null && !supportedAttributes.contains(attribute.toUpperCase())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * @return false if the server gave the components of a compound field and a_Component is not
	 *         one of them
	 */
	public boolean isSupportedComponent(String a_FieldName, String a_Component) {
		// A field without a component list accepts any component.
		Set<String> components = mSupportedComponents.get(a_FieldName.toUpperCase());
		return components == null || components.contains(a_Component.toUpperCase());
	}

	/**
	 * Forgets the server capabilities before new ones are set: no field is supported then.
	 */
	public void resetSupported() {
		// An empty set, unlike null, makes isSupported reject every field until setSupportedField
		// adds names.
		mSupportedFields = new HashSet<String>();
		mSupportedAttributes.clear();
		mSupportedComponents.clear();
	}

	public void setSupportedField(String a_Name) {
		// Created on demand, so a first call without resetSupported also switches from
		// all-supported to listed-only.
		if (mSupportedFields == null) {
			mSupportedFields = new HashSet<String>();
		}
		mSupportedFields.add(a_Name.toUpperCase());
	}

	public void setSupportedAttributes(String a_Name, String[] a_Attributes) {
		// Replaces any earlier list for the field; toSet upper-cases and drops null names, and a
		// null array gives an empty set, which then rejects every named attribute bit of the
		// field.
		mSupportedAttributes.put(a_Name.toUpperCase(), toSet(a_Attributes));
	}

	public void setSupportedComponents(String a_Name, String[] a_Components) {
		mSupportedComponents.put(a_Name.toUpperCase(), toSet(a_Components));
	}

	/**
	 * Keeps the server capabilities.
	 */
	public void save() {
		if (mContext == null) {
			return;
		}
		// clear drops every key of the previous save, so capabilities removed since then do not
		// come back on load.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.clear();
		// Written even when nothing else is, so load can tell a saved all-supported state from
		// nothing saved.
		editor.putBoolean(KEY_LOADED, true);
		if (mSupportedFields != null) {
			// A null field set writes no key, which load reads back as null, keeping every field
			// supported.
			editor.putString(KEY_FIELDS, TextUtils.join(SEPARATOR, mSupportedFields));
		}
		for (Map.Entry<String, Set<String>> entry : mSupportedAttributes.entrySet()) {
			editor.putString(KEY_ATTRIBUTES + entry.getKey(), TextUtils.join(SEPARATOR, entry.getValue()));
		}
		for (Map.Entry<String, Set<String>> entry : mSupportedComponents.entrySet()) {
			editor.putString(KEY_COMPONENTS + entry.getKey(), TextUtils.join(SEPARATOR, entry.getValue()));
		}
		// Nothing reaches the preferences before this commit.
		editor.commit();
	}

	/**
	 * Reads the server capabilities kept by save.
	 */
	public void load() {
		// Cleared first so a run with no context or no saved data reports false.
		mLoadSuccessfully = false;
		if (mContext == null) {
			return;
		}
		SharedPreferences prefs = getPreferences();
		if (!prefs.getBoolean(KEY_LOADED, false)) {
			return;
		}
		// The in-memory capabilities are dropped only when saved ones exist; otherwise whatever
		// was set before load stays.
		mSupportedFields = null;
		mSupportedAttributes.clear();
		mSupportedComponents.clear();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			// Keys arrive in no set order; each is matched by exact name or prefix, and the loaded
			// flag matches none of these branches.
			if (KEY_FIELDS.equals(key)) {
				mSupportedFields = toSet(split(entry.getValue()));
			} else if (key.startsWith(KEY_ATTRIBUTES)) {
				// The part after the prefix is already upper-case, since save built the keys from
				// upper-cased map keys.
				mSupportedAttributes.put(key.substring(KEY_ATTRIBUTES.length()), toSet(split(entry.getValue())));
			} else if (key.startsWith(KEY_COMPONENTS)) {
				mSupportedComponents.put(key.substring(KEY_COMPONENTS.length()), toSet(split(entry.getValue())));
			}
		}
		mLoadSuccessfully = true;
	}

	/**
	 * @return true if the last load found kept server capabilities
	 */
	public boolean isLoadSuccessfully() {
		return mLoadSuccessfully;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(mStorageName, Context.MODE_PRIVATE);
	}

	private static String[] split(Object a_Value) {
		String value = (String) a_Value;
		// An empty stored string gives no names rather than one empty name.
		return TextUtils.isEmpty(value) ? new String[0] : value.split(SEPARATOR);
	}

	private static Set<String> toSet(String[] a_Values) {
		Set<String> set = new HashSet<String>();
		if (a_Values != null) {
			for (String value : a_Values) {
				if (value != null) {
					set.add(value.toUpperCase());
				}
			}
		}
		return set;
	}

}

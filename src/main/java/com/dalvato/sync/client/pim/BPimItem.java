/*
 * Keeps a PIM item's values in a map from field id to an ordered list of entries, each holding
 * attribute bits and a boxed value. Every typed add, set and get goes through the private add,
 * set, getValue and getTyped, which check the index and the runtime type of the value. add, set
 * and removeValue raise the modified flag, which subclasses reset after loading. Binary and
 * string-array values are copied on the way in, so later changes to the caller's array do not
 * reach the item.
 */
package com.dalvato.sync.client.pim;

import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values of a PIM item held in memory, shared by the contacts (BContact) and the events (BEvent),
 * which load them from and store them to the Android providers. A field keeps its values in order,
 * each with its attribute bits.
 */
public abstract class BPimItem implements PIMItem {

	/** One value of a field. */
	private static class TValue {
		int mAttributes;
		Object mValue;

		TValue(int a_Attributes, Object a_Value) {
			mAttributes = a_Attributes;
			mValue = a_Value;
		}
	}

	/**
	 * Insertion-ordered, so getFields and valuesHashCode see fields in the order they were first
	 * added. A field is removed when its list empties, so every key holds at least one value.
	 */
	private final LinkedHashMap<Integer, ArrayList<TValue>> mValues = new LinkedHashMap<Integer, ArrayList<TValue>>();

	protected PIMList mPimList;

	/**
	 * Raised by every add, set and remove; nothing in this class clears it, so a subclass must
	 * reset it after loading.
	 */
	protected boolean mModified;

	protected BPimItem(PIMList a_PimList) {
		mPimList = a_PimList;
	}

	@Override
	public PIMList getPIMList() {
		return mPimList;
	}

	@Override
	public boolean isModified() {
		return mModified;
	}

	/**
	 * Forgets every value.
	 */
	protected void clearValues() {
		// Leaves mModified as it is, so a reload must reset the flag itself.
		mValues.clear();
	}

	@Override
	public int[] getFields() {
		// Keys come out in first-insertion order: adding 106, then 107, then 106 again gives [106,
		// 107].
		int[] fields = new int[mValues.size()];
		int pos = 0;
		for (Integer field : mValues.keySet()) {
			fields[pos++] = field;
		}
		return fields;
	}

	@Override
	public int countValues(int a_Field) {
		ArrayList<TValue> values = mValues.get(a_Field);
		return values == null ? 0 : values.size();
	}

	@Override
	public int getAttributes(int a_Field, int a_Index) {
		return getValue(a_Field, a_Index).mAttributes;
	}

	@Override
	public void removeValue(int a_Field, int a_Index) {
		ArrayList<TValue> values = mValues.get(a_Field);
		// Same range check as getValue. The whole field is dropped when its last value goes, which
		// keeps getFields free of empty fields.
		if (values == null || a_Index < 0 || a_Index >= values.size()) {
			throw new IndexOutOfBoundsException("No value " + a_Index + " for field " + a_Field);
		}
		values.remove(a_Index);
		if (values.isEmpty()) {
			mValues.remove(a_Field);
		}
		mModified = true;
	}

	@Override
	public byte[] getBinary(int a_Field, int a_Index) {
		return (byte[]) getTyped(a_Field, a_Index, byte[].class);
	}

	@Override
	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
		// Copies the slice from offset up to offset+length: offset 2 with length 3 keeps bytes 2,
		// 3 and 4.
		add(a_Field, a_Attributes, Arrays.copyOfRange(a_Value, a_Offset, a_Offset + a_Length));
	}

	@Override
	public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
		set(a_Field, a_Index, a_Attributes, Arrays.copyOfRange(a_Value, a_Offset, a_Offset + a_Length));
	}

	@Override
	public long getDate(int a_Field, int a_Index) {
		// Unboxing a stored null throws NullPointerException, as it does in getInt and getBoolean.
		return (Long) getTyped(a_Field, a_Index, Long.class);
	}

	@Override
	public void addDate(int a_Field, int a_Attributes, long a_Value) {
		add(a_Field, a_Attributes, Long.valueOf(a_Value));
	}

	@Override
	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		set(a_Field, a_Index, a_Attributes, Long.valueOf(a_Value));
	}

	@Override
	public int getInt(int a_Field, int a_Index) {
		return (Integer) getTyped(a_Field, a_Index, Integer.class);
	}

	@Override
	public void addInt(int a_Field, int a_Attributes, int a_Value) {
		add(a_Field, a_Attributes, Integer.valueOf(a_Value));
	}

	@Override
	public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value) {
		set(a_Field, a_Index, a_Attributes, Integer.valueOf(a_Value));
	}

	@Override
	public String getString(int a_Field, int a_Index) {
		return (String) getTyped(a_Field, a_Index, String.class);
	}

	@Override
	public void addString(int a_Field, int a_Attributes, String a_Value) {
		add(a_Field, a_Attributes, a_Value);
	}

	@Override
	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {
		set(a_Field, a_Index, a_Attributes, a_Value);
	}

	@Override
	public boolean getBoolean(int a_Field, int a_Index) {
		return (Boolean) getTyped(a_Field, a_Index, Boolean.class);
	}

	@Override
	public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
		add(a_Field, a_Attributes, Boolean.valueOf(a_Value));
	}

	@Override
	public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value) {
		set(a_Field, a_Index, a_Attributes, Boolean.valueOf(a_Value));
	}

	@Override
	public String[] getStringArray(int a_Field, int a_Index) {
		return (String[]) getTyped(a_Field, a_Index, String[].class);
	}

	@Override
	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
		// The array itself is copied; its String elements are shared.
		add(a_Field, a_Attributes, a_Value.clone());
	}

	@Override
	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Value) {
		set(a_Field, a_Index, a_Attributes, a_Value.clone());
	}

	/**
	 * Hash of the values, equal for two items holding the same values.
	 */
	protected int valuesHashCode() {
		// Folds in each field id, then each value's attributes and content, in map order with the
		// usual multiplier of 31. Arrays are hashed by content, so equal arrays match, and a null
		// value adds nothing. Order counts, so the same values added in another order give another
		// hash.
		int hash = 17;
		Iterator<Map.Entry<Integer, ArrayList<TValue>>> fields = mValues.entrySet().iterator();
		while (fields.hasNext()) {
			Map.Entry<Integer, ArrayList<TValue>> entry = fields.next();
			hash = 31 * hash + entry.getKey();
			for (TValue value : entry.getValue()) {
				hash = 31 * hash + value.mAttributes;
				Object data = value.mValue;
				if (data instanceof String[]) {
					hash = 31 * hash + Arrays.hashCode((String[]) data);
				} else if (data instanceof byte[]) {
					hash = 31 * hash + Arrays.hashCode((byte[]) data);
				} else if (data != null) {
					hash = 31 * hash + data.hashCode();
				}
			}
		}
		return hash;
	}

	private void add(int a_Field, int a_Attributes, Object a_Value) {
		ArrayList<TValue> values = mValues.get(a_Field);
		if (values == null) {
			values = new ArrayList<TValue>(1);
			mValues.put(a_Field, values);
		}
		// Appends, so a repeated add keeps the earlier values and the new one gets index
		// countValues-1.
		values.add(new TValue(a_Attributes, a_Value));
		mModified = true;
	}

	private void set(int a_Field, int a_Index, int a_Attributes, Object a_Value) {
		// Replaces in place and keeps the index; it cannot create a value, so setting an index not
		// yet added throws.
		TValue value = getValue(a_Field, a_Index);
		value.mAttributes = a_Attributes;
		value.mValue = a_Value;
		mModified = true;
	}

	private TValue getValue(int a_Field, int a_Index) {
		ArrayList<TValue> values = mValues.get(a_Field);
		if (values == null || a_Index < 0 || a_Index >= values.size()) {
			throw new IndexOutOfBoundsException("No value " + a_Index + " for field " + a_Field);
		}
		return values.get(a_Index);
	}

	private Object getTyped(int a_Field, int a_Index, Class<?> a_Type) {
		Object value = getValue(a_Field, a_Index).mValue;
		// A null passes for any type. A value of another class, such as a String read through
		// getInt, raises IllegalArgumentException rather than ClassCastException.
		if (value != null && !a_Type.isInstance(value)) {
			throw new IllegalArgumentException("Field " + a_Field + " does not hold a " + a_Type.getSimpleName());
		}
		return value;
	}
}

/*
 * Holds one contact detail (a phone number, e-mail or postal address) as a parcelable value, and
 * loads such details from the contacts provider. loadPhones and loadMethods query sub-paths of a
 * contact URI and turn each row into an instance with its value, provider type code, kind constant
 * and row URI. loadPhones returns an array, while loadMethods fills lists passed in by the caller.
 * The column index constants must stay in step with the projection arrays they index. Instances
 * pass between components through writeToParcel and CREATOR, which must handle the fields in the
 * same order.
 */
package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import uk.co.ee.clonephone.R;

@Deprecated
public class TMethodsField implements Parcelable {

	public Bitmap Icon;
	public String Value;
	public int IconId;
	/**
	 * Provider type code of the row, e.g. 1 home, 2 mobile and 3 work for phones; getPhoneLabel
	 * turns it into a label.
	 */
	public int Type;
	public long Id;
	/**
	 * Holds one of the KING_ constants and tells which kind of detail Value is; the loaders set
	 * KING_NUMBER, KING_EMAIL or KING_ADDRESS.
	 */
	public int King;
	public String FriendId;
	public long Date;

	/**
	 * Row URI built by the loaders from the query URI plus the row id. It is not written to the
	 * parcel, so a copy rebuilt through CREATOR has it null.
	 */
	public Uri uri;

	public static final int KING_NONE = 0;
	public static final int KING_NUMBER = 1;
	public static final int KING_ADDRESS = 2;
	public static final int KING_EMAIL = 3;
	public static final int KING_ADDRESS_LOCATION = 4;
	public static final int KING_COMPANY = 5;
	public static final int KING_TITLE = 6;
	public static final int KING_BIRTHDAY = 7;
	public static final int KING_URL = 8;

	public static final int KING_TAGLINE = 256;

	/**
	 * Column indexes for cursors queried with PHONES_PROJECTION: 0 is _id, 1 is number and 2 is
	 * type.
	 */
	public static final int PHONES_ID_COLUMN = 0;
	public static final int PHONES_NUMBER_COLUMN = 1;
	public static final int PHONES_TYPE_COLUMN = 2;
	public static final int PHONES_LABEL_COLUMN = 3;
	public static final int PHONES_ISPRIMARY_COLUMN = 4;

	public static final String[] PHONES_PROJECTION = { "_id", "number", "type" };

	/**
	 * Column indexes matching METHODS_PROJECTION; the provider's kind column at index 1 decides
	 * which list a row goes to.
	 */
	public static final int METHODS_ID_COLUMN = 0;
	public static final int METHODS_KING_COLUMN = 1;
	public static final int METHODS_TYPE_COLUMN = 2;
	public static final int METHODS_DATA_COLUMN = 3;

	public static final String[] METHODS_PROJECTION = { "_id", "kind", "type", "data" };

	/**
	 * Loads the non-empty phone numbers of a contact, primary numbers first.
	 * Returns null when the contact has none.
	 */
	@Deprecated
	public static TMethodsField[] loadPhones(Context a_Context, Uri a_ContactUri) {
		// A contact's phones live under its URI plus the phones segment. The same URI is reused
		// below to build each row URI.
		Uri lUri = Uri.withAppendedPath(a_ContactUri, "phones");
		ContentResolver lResolver = a_Context.getContentResolver();

		// Sorting by isprimary descending puts primary numbers first, so a contact's primary
		// number ends up at index 0 of the result.
		Cursor lCursor = lResolver.query(lUri, PHONES_PROJECTION, null, null, "isprimary DESC");

		ArrayList<TMethodsField> lList = new ArrayList<TMethodsField>(3);

		// A null cursor is handled like a query with no rows, so the method then returns null.
		if (lCursor != null) {

			while (lCursor.moveToNext()) {
				int lType = lCursor.getInt(PHONES_TYPE_COLUMN);

				String lNumber = lCursor.getString(PHONES_NUMBER_COLUMN);

				// Rows with a null or empty number are skipped; e.g. three rows with one blank
				// number give a two-element array.
				if (!TextUtils.isEmpty(lNumber)) {
					TMethodsField lMethod = new TMethodsField();

					lMethod.IconId = getPhonesIconId(lType);
					lMethod.Value = lNumber;
					lMethod.Type = lType;
					lMethod.King = TMethodsField.KING_NUMBER;

					lMethod.uri = ContentUris.withAppendedId(lUri, lCursor
							.getLong(PHONES_ID_COLUMN));

					lList.add(lMethod);
				}

			}
			lCursor.close();
		}

		// Returns null rather than an empty array, so callers must check for null.
		TMethodsField[] lResult = null;

		if (lList.size() > 0) {
			lResult = new TMethodsField[lList.size()];

			lList.toArray(lResult);
		}

		return lResult;
	}

	/**
	 * Loads the contact methods of a contact into the e-mail and address lists.
	 * Returns the number of rows read, or -1 if the query failed.
	 */
	@Deprecated
	public static int loadMethods(Context a_Context, Uri a_ContactUri,
			ArrayList<TMethodsField> a_Emails, ArrayList<TMethodsField> a_Address) {

		// Contact methods are read from the contact_methods path under the contact URI, with no
		// sort order.
		Uri lUri = a_ContactUri.buildUpon().appendPath("contact_methods")
				.build();

		ContentResolver lResolver = a_Context.getContentResolver();

		Cursor lCursor = lResolver.query(lUri, METHODS_PROJECTION, null, null, null);

		// -1 marks a null cursor and 0 an empty result; otherwise the full row count is returned.
		int lResult = -1;

		if (lCursor != null) {
			if (!lCursor.moveToFirst()) {

				lCursor.close();
				lResult = 0;
			} else {

				// The count includes rows that are read but added to no list; e.g. rows of kinds
				// 1, 2 and 3 return 3, with one e-mail and one address added.
				lResult = lCursor.getCount();

				do {

					int lKing = lCursor.getInt(METHODS_KING_COLUMN);

					TMethodsField lMethod = new TMethodsField();
					lMethod.Type = lCursor.getInt(METHODS_TYPE_COLUMN);
					lMethod.IconId = getMethodsIconId(lMethod.Type);
					lMethod.Value = lCursor.getString(METHODS_DATA_COLUMN);

					lMethod.uri = ContentUris.withAppendedId(lUri, lCursor
							.getLong(METHODS_ID_COLUMN));

					// kind 1: e-mail, kind 2: postal address
					if ((a_Emails != null) && (lKing == 1)) {
						lMethod.King = TMethodsField.KING_EMAIL;
						a_Emails.add(lMethod);
					} else if ((a_Address != null) && (lKing == 2)) {
						lMethod.King = TMethodsField.KING_ADDRESS;
						a_Address.add(lMethod);
					}

				} while (lCursor.moveToNext());

				lCursor.close();
			}
		}

		return lResult;
	}

	@Deprecated
	public TMethodsField() {
	}

	@Deprecated
	public TMethodsField(String a_Value, int a_King, int a_Type) {
		Value = a_Value;

		// Numbers use the phone icon mapping and every other kind uses the method mapping, because
		// the two type codes overlap: 1 means home for phones but e-mail for methods.
		if (a_King == KING_NUMBER) {
			IconId = getPhonesIconId(a_Type);
		} else {
			IconId = getMethodsIconId(a_Type);
		}

		Type = a_Type;
		King = a_King;
	}

	@Deprecated
	public static String[] toString(TMethodsField[] a_MethodsField) {
		String[] lResult = null;

		// Returns null for a null or empty array. Otherwise entries keep their order, and a null
		// Value stays null.
		if (a_MethodsField != null) {
			if (a_MethodsField.length > 0) {
				lResult = new String[a_MethodsField.length];

				for (int i = 0; i < a_MethodsField.length; i++) {
					lResult[i] = a_MethodsField[i].Value;
				}
			}
		}

		return lResult;
	}

	@Deprecated
	public static int getPhonesIconId(int a_Type) {
		int lResult;
		switch (a_Type) {
		case 2: // mobile
			lResult = 0;
			break;

		case 1: // home
			lResult = 0;
			break;

		case 3: // work
			lResult = 0;
			break;

		default:
			lResult = 0;
			break;

		}

		return lResult;
	}

	/**
	 * Maps a phone type code to its localized label: 2 mobile, 1 home and 3 work. Any other code,
	 * e.g. 7, falls back to the home label.
	 */
	@Deprecated
	public static String getPhoneLabel(Context aContext, int a_Type) {
		int lResult;
		switch (a_Type) {
		case 2:
			lResult = R.string.phone_label_mobile;
			break;

		case 1:
			lResult = R.string.phone_label_home;
			break;

		case 3:
			lResult = R.string.phone_label_work;
			break;

		default:
			lResult = R.string.phone_label_home;
			break;

		}

		return aContext.getResources().getString(lResult);
	}

	@Deprecated
	public static int getMethodsIconId(int a_Type) {
		int lResult;
		switch (a_Type) {
		case 1: // e-mail
			lResult = 0;
			break;

		case 2: // postal address
			lResult = 0;
			break;

		default:
			lResult = 0;
			break;

		}

		return lResult;
	}

	@Override
	@Deprecated
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes seven fields in a fixed order that the Parcel constructor reads back one for one;
	 * Icon and uri are not written. A new field must be added at the same position in both.
	 */
	@Override
	@Deprecated
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(Value);
		out.writeInt(IconId);
		out.writeInt(Type);
		out.writeLong(Id);
		out.writeInt(King);
		out.writeString(FriendId);
		out.writeLong(Date);
	}

	@Deprecated
	private TMethodsField(Parcel in) {
		Value = in.readString();
		IconId = in.readInt();
		Type = in.readInt();
		Id = in.readLong();
		King = in.readInt();
		FriendId = in.readString();
		Date = in.readLong();
	}

	/**
	 * Required by Parcelable; createFromParcel delegates to the private Parcel constructor.
	 */
	@Deprecated
	public static final Parcelable.Creator<TMethodsField> CREATOR = new Parcelable.Creator<TMethodsField>() {
		@Override
		public TMethodsField createFromParcel(Parcel in) {
			return new TMethodsField(in);
		}

		@Override
		public TMethodsField[] newArray(int size) {
			return new TMethodsField[size];
		}
	};

}

/*
 * Keeps one generated identifier per raw contact in the Android contacts provider and exposes it
 * to the sync engine as field 5020, which getFields registers under the label "UID". The
 * identifier is stored as a data row with UID_MIME_TYPE, and its value sits in UID_DATA_TYPE. Both
 * load and preLoadInFastSync go through loadUidFromDatabase, which caches a found value in mUid.
 * When no value exists, a generateUid overload builds one with UidCalculator from the contact's
 * name and primary phone, or from its id, and inserts it at once. The engine reads mUid through
 * getString, getFilledFields and countValues, and writes it back with setString followed by save.
 * init must run first, because every provider call uses mContext and generation uses mGenerator.
 */
package com.dalvato.sync.client.pim;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim20.BContactList;
import com.dalvato.tools.UidCalculator;

import java.util.ArrayList;
import java.util.Map;

/**
 * UID custom field.
 */
public class Uid implements IAdditionalPIM {

  private static final String TAG = "Uid - ";

  /**
   * MIME Type designing an UID.
   */
  public static final String UID_MIME_TYPE = "com.dalvato.mime/uid";


  /**
   * Field data.
   */
  public static final String UID_DATA_TYPE = Data.DATA1;

  /**
   * Matches the single field id, 5020, that isSupported, countValues and getString accept.
   */
  private static final int SUPPORTED_FIELD_COUNT = 1;

  /**
   * Cached identifier for the current contact. It is written by loadUidFromDatabase, generateUid
   * and setString, and no method here sets it back to null, so a lookup that finds nothing leaves
   * the earlier value in place.
   */
  private String mUid;

  private UidCalculator mGenerator;

  private Context mContext;

  /**
   * Must be called before load, save, delete or preLoadInFastSync. The argument is cast to
   * Context, so any other type throws ClassCastException.
   */
  public void init(Object a_Context) {
    mContext = (Context) a_Context;
    mGenerator = UidCalculator.getInstance(true);
  }

  @Override
  public int hashCode() {
    return 0;
  }

  public void configure(Map a_Params) {
  }

  public int getType() {
    return 5020;
  }

  public int supportedFieldsCount() {
    return SUPPORTED_FIELD_COUNT;
  }

  public boolean isSupported(int a_FieldId, int a_AttributesId) {
    return (a_FieldId == 5020);
  }

  public void getFields(BFields aFields) {
    aFields.addExtendedField(5020, "UID");
  }

  /**
   * Appends 5020 at a_Pos only when a UID is cached and returns the next free slot. For example,
   * with a_Pos 3 and mUid set, a_Fields[3] becomes 5020 and the result is 4; with mUid null,
   * nothing is written and 3 comes back.
   */
  public int getFilledFields(int[] a_Fields, int a_Pos) {
    int pos = a_Pos;

    if (null != mUid) {
      a_Fields[pos++] = 5020;
    }

    return pos;
  }

  public int countValues(int a_Field) {
    // Gives 1 only for field 5020 with a cached value, and 0 otherwise.
    return ((a_Field == 5020) && (null != mUid)) ? 1 : 0;
  }

  public void loadForHashcodeOnly(String a_RawContactId) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "Uid.loadForHashcodeOnly(String) not supported.");
    }
  }

  /**
   * Reads the stored UID into mUid, or creates and inserts one when the contact has none;
   * a_Fields, a_SyncItem and aSendingResults are not used. The item id must parse as an int, or
   * parseInt throws NumberFormatException.
   */
  public void load(PIMItem a_PimItem, IFields a_Fields, TSyncItem a_SyncItem, boolean aSendingResults) {

    long rawContactId = Integer.parseInt(a_PimItem.getId());
    if (rawContactId > -1) {
      BContactList contactList = (BContactList) a_PimItem.getPIMList();
      Uri uri = uriWithCallerIsSyncAdapter(contactList, Data.CONTENT_URI);
      String uidValue = loadUidFromDatabase(rawContactId, uri);
      
      // No existing UUID -> generate one
      if (null == uidValue) {
        this.generateUid(a_PimItem);
      }
    }
  }

  /**
   * Appends CALLER_IS_SYNCADAPTER=true only when the list asks for it, so the provider treats the
   * request as coming from a sync adapter. Otherwise the URI is returned unchanged.
   */
  private Uri uriWithCallerIsSyncAdapter(BContactList contactList, Uri uri) {
    return contactList.usePersonalSyncAdapter() ? uri.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
  }

  /**
   * a_Fields is not used. It resolves the raw contact id and the URI the same way load does, then
   * hands off to the private save.
   */
  public void save(PIMItem a_PimItem, IFields a_Fields, boolean a_Update) {
    long rawContactId = Integer.parseInt(a_PimItem.getId());
    BContactList contactList = (BContactList) a_PimItem.getPIMList();
    Uri uri = uriWithCallerIsSyncAdapter(contactList, Data.CONTENT_URI);
    save(rawContactId, a_Update, uri);
  }

  private void save(long rawContactId, boolean a_Update, Uri uri) {
    ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
    boolean doRequest = false;
    if (a_Update) {
      // The update path runs only for a non-empty mUid. It rewrites the value of every UID row
      // that matches the raw contact id and UID_MIME_TYPE; when no row matches, nothing is
      // changed.
      if (mUid != null && mUid.length() > 0) {
        cpo.add(ContentProviderOperation.newUpdate(uri)
                    .withSelection(
                                   Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                                   new String[] {
                                                 Long.toString(rawContactId), Uid.UID_MIME_TYPE
                                   }).withValue(Uid.UID_DATA_TYPE, mUid).build());
        doRequest = true;
      }
    } else {
      // The insert path adds a new UID row carrying the current mUid. The generateUid overloads
      // reach it only after loadUidFromDatabase found no row.
      cpo.add(ContentProviderOperation.newInsert(uri)
                  .withValue(Data.RAW_CONTACT_ID, Long.valueOf(rawContactId))

                  .withValue(Data.MIMETYPE, UID_MIME_TYPE)
                  .withValue(UID_DATA_TYPE, mUid).build());
      doRequest = true;
    }

    // Provider failures are only logged; the caller gets no signal, and mUid keeps its value
    // whether or not it was stored.
    if (doRequest) {
      try {
        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpo);
      } catch (RemoteException e) {
        Log.e("CLONEPHONE", TAG + "save() exception" + Log.getStackTraceString(e));
      } catch (OperationApplicationException e) {
        Log.e("CLONEPHONE", TAG + "save() exception" + Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Delete the value associated with the uid.
   */
  public void delete(PIMItem a_PimItem) {

    // Finds the UID rows for the raw contact and deletes only the first one, addressed by its
    // Data._ID. mUid is left as it was.
    long rawContactId = Integer.parseInt(a_PimItem.getId());
    BContactList contactList = (BContactList) a_PimItem.getPIMList();

    Cursor cur = mContext.getContentResolver().query(uriWithCallerIsSyncAdapter(contactList, Data.CONTENT_URI),
                                                     null,
                                                     Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                                                     new String[] {
                                                                   String.valueOf(rawContactId), UID_MIME_TYPE
                                                     }, null);

    if (cur != null) {
      if (cur.moveToNext()) {
        long dataID = cur.getLong(cur.getColumnIndex(Data._ID));
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(uriWithCallerIsSyncAdapter(contactList,
                                                                              ContentUris.withAppendedId(Data.CONTENT_URI,
                                                                                                         dataID))).build());
        try {
          mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
          Log.e("CLONEPHONE", TAG + "delete() exception" + Log.getStackTraceString(e));
        } catch (OperationApplicationException e) {
          Log.e("CLONEPHONE", TAG + "delete() exception" + Log.getStackTraceString(e));
        }
      }
      // Closed whether or not a row was found.
      cur.close();
    }
  }

  @Override
  public void delete(String a_Id) {

  }

  @Override
  public String[] getStringArray(int a_Field, int a_Index) {
    return null;
  }

  @Override
  public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {

  }

  @Override
  public int getFieldDataType(int a_Field) {
    // Only field 5020 has a data type, 4, and attributes, 0; any other field gets -1 from both
    // this method and getAttributes.
    return a_Field == 5020 ? 4 : -1;
  }

  @Override
  public int getAttributes(int a_Field, int a_Index) {
    return a_Field == 5020 ? 0 : -1;
  }

  @Override
  public int stringArraySize(int a_Field) {
    return -1;
  }

  public boolean isCompound(int a_Field) {
    return a_Field == 5020;
  }

  public String getString(int a_Field, int a_Index) {
    return (a_Field == 5020) ? mUid : null;
  }

  public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {
    // A null value is ignored, so the previous UID stays. a_Index and a_Attributes are not used.
    if (a_Field == 5020) {
      if (null != a_Value) {
        mUid = a_Value;
      }
    }
  }

  /**
   * Generate the UID value and save it immediately
   *
   * @param a_PimItem
   *          contact item
   */
  private void generateUid(PIMItem a_PimItem) {
    String userFirstName = null;
    String userLastName = null;
    String primaryPhoneNumber = null;

    // Check first name & last name
    String[] fullName = a_PimItem.countValues(106) > 0 ? (String[]) a_PimItem.getStringArray(106, 0) : null;
    // Field 106 holds the last name at index 0 and the first name at index 1. A contact without a
    // name leaves both names null.
    if (null != fullName) {
      userFirstName = fullName[1];
      userLastName = fullName[0];

    }

    // Check phone number : primary only
    final int phoneCount = a_PimItem.countValues(2);
    int currentAttributes;
    // Takes the first phone whose attributes have bit 0x80 set. For example, if the attributes are
    // 0x00 then 0x80, index 1 is chosen and the loop stops there.
    for (int i = 0; i < phoneCount; i++) {
      currentAttributes = a_PimItem.getAttributes(2, i);
      if (0 < (currentAttributes & 0x80)) {
        primaryPhoneNumber = a_PimItem.getString(2, i);
        break;
      } else {
        continue;
      }
    }

    // No primary phone number : fall back to the item id
    if (null == primaryPhoneNumber) {
      primaryPhoneNumber = a_PimItem.getId();
    }
    // The fresh value is inserted right away through save with a_Update false.
    this.mUid = mGenerator.generateUid(userFirstName, userLastName, primaryPhoneNumber);

    // Save it now
    save(a_PimItem, null, false);
  }

  /**
   * Builds the UID straight from provider rows rather than from a PIMItem. One query returns both
   * the structured-name and the phone rows of the raw contact.
   */
  private void generateUid(long rawContactId) {
    String userFirstName = null;
    String userLastName = null;
    String primaryPhoneNumber = null;
    // Check first name, last name & phone numbers
    Cursor cur = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                     null,
                                                     Data.RAW_CONTACT_ID + "=? AND ("
                                                         + Data.MIMETYPE + "=? OR " + Data.MIMETYPE
                                                         + "=?)",
                                                     new String[] {
                                                                   String.valueOf(rawContactId),
                                                                   Phone.CONTENT_ITEM_TYPE,
                                                                   StructuredName.CONTENT_ITEM_TYPE
                                                     }, null);

    if (cur != null) {
      if (cur.moveToFirst()) {
        // Each matching row overwrites the earlier one, so with two name rows or two primary
        // phones, the last one read is used.
        do {
          String mimeType = cur.getString(cur.getColumnIndex(Data.MIMETYPE));
          if (StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
            userLastName = cur.getString(cur.getColumnIndex(StructuredName.FAMILY_NAME));
            userFirstName = cur.getString(cur.getColumnIndex(StructuredName.GIVEN_NAME));
          } else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
            boolean isPrimary = cur.getInt(cur.getColumnIndex(Data.IS_PRIMARY)) == 1 ? true : false;
            if (isPrimary) {
              primaryPhoneNumber = cur.getString(cur.getColumnIndex(Phone.NUMBER));
            }
          }
        } while (cur.moveToNext());
        // The cursor is closed before the insert is issued.
        cur.close();
        // No primary phone number : fall back to the raw contact id
        if (null == primaryPhoneNumber) {
          primaryPhoneNumber = Long.toString(rawContactId);
        }
        this.mUid = mGenerator.generateUid(userFirstName, userLastName, primaryPhoneNumber);

        // Save it now
        save(rawContactId, false, Data.CONTENT_URI);
      } else {
        // No rows at all: no UID is generated, nothing is saved and mUid is unchanged.
        cur.close();
      }
    }
  }

  @Override
  public long getDate(int a_Field, int a_Index) {
    return 0;
  }

  @Override
  public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {

  }

  /**
   * Reads the RawContacts._ID of the row the cursor is already on. It returns true only when a new
   * UID had to be generated and saved. An existing UID is cached in mUid but still yields false,
   * as do a null cursor and a missing id column.
   */
  public boolean preLoadInFastSync(Cursor a_Cursor) {
    boolean preLoaded = false;

    if (null != a_Cursor) {
      int idIndex = a_Cursor.getColumnIndex(RawContacts._ID);
      if (idIndex > -1) {
        long id = a_Cursor.getLong(idIndex);
        String uidValue = loadUidFromDatabase(id, Data.CONTENT_URI);
        if (null == uidValue) {
          // No existing UUID -> generate one
          this.generateUid(id);
          preLoaded = true;
        }
      }
    }
    return preLoaded;
  }

  /**
   * Besides returning the value, it sets mUid when a row is found. When none is found, it returns
   * null and leaves mUid untouched.
   */
  public String loadUidFromDatabase(long id, Uri uri) {
    String uidValue = null;
    Cursor cursor = mContext.getContentResolver().query(uri,
                                                        null,
                                                        Data.RAW_CONTACT_ID + "=? AND "
                                                            + Data.MIMETYPE + "=?",
                                                        new String[] {
                                                                      Long.toString(id), Uid.UID_MIME_TYPE
                                                        }, null);

    if (cursor != null) {
      int count = cursor.getCount();
      // Only the first matching row is read.
      if ((count > 0) && cursor.moveToNext()) {
        mUid = cursor.getString(cursor.getColumnIndex(UID_DATA_TYPE));
        cursor.close();
        uidValue = mUid;
      } else {
        cursor.close();
      }
    }
    return uidValue;
  }

  public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
  }

  @Override
  public void itemStatus(TSyncId a_SyncId, int a_nError) {
  }

  @Override
  public void setPimItem(PIMItem aPimItem) {
  }
}

/*
 * Adds one extended contact field, id 5100 named "REV", whose value is a millisecond timestamp
 * held in mRevision and read through getDate. Rows in the Sync.ContactRevision table are keyed by
 * rawcontactid and also hold a rawcontactversion. load reads or creates the row for the current
 * item, save refreshes the timestamp on update or inserts a new row, and delete removes the row.
 * init must run first, because every query uses the stored context.
 */
package com.dalvato.sync.client.pim;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim20.BContact;
import com.dalvato.sync.client.provider.Sync;

import java.util.Map;

/**
 * ContactRevision add on. This add on add a revision to a contact. If the
 * contact has no row in the revision table, then add a row for the
 * corresponding contact with the current time as revision. Else read the
 * contact revision from the table.
 * 
 * 
 */
public class ContactRevision implements IAdditionalPIM {
    /**
     * Trace tag definition.
     */
    private static final String TAG = "ContactRevision - ";

    /**
     * Set only by init and used by every content resolver call here.
     */
    private Context mContext;
    /**
     * Contact revision.
     */
    private long mRevision;

    @Override
    public int getType() {
        return 5100;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public int supportedFieldsCount() {
        return 1;
    }

    @Override
    public boolean isSupported(int a_FieldId, int a_AttributesId) {
        return (a_FieldId == 5100);
    }

    @Override
    public void getFields(BFields a_Fields) {
        a_Fields.addExtendedField(5100, "REV");
    }

    /**
     * A revision of 0 means none was loaded, so field 5100 is reported only after load has found
     * or created a row.
     */
    @Override
    public int getFilledFields(final int[] a_Fields, int a_Pos) {
        if (this.mRevision != 0) {
            a_Fields[a_Pos++] = 5100;
        }

        return a_Pos;
    }

    @Override
    public int countValues(int a_Field) {
        // Returns at most one value, under the same condition as getFilledFields.
        if (((5100 == a_Field ? true : false)) && (this.mRevision != 0)) {
            return 1;
        }
        return 0;

    }

    @Override
    public void init(Object a_Context) {
        this.mContext = (Context) a_Context;
    }

    @Override
    public void configure(Map a_Params) {
    }

    @Override
    public void loadForHashcodeOnly(String a_RawContactId) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "ContactRevision.loadForHashcodeOnly(String) not supported.");
        }
    }

    /**
     * An id of "-1" skips the query and leaves mRevision unchanged. Any other id must parse as a
     * long, and the item must be a BContact when no row exists yet, because of the cast and the
     * parseLong below.
     */
    @Override
    public void load(PIMItem a_PimItem, IFields a_Fields, TSyncItem a_SyncItem, boolean a_SendingResults) {
        if (!(a_PimItem.getId().equals("-1"))) {
            Cursor cursor = this.mContext.getContentResolver().query(
                    Sync.ContactRevision.CONTENT_URI, new String[] { "revision" },
                    "rawcontactid" + "=?",
                    new String[] { a_PimItem.getId() }, null);

            // The revision is zeroed before reading, so a null cursor leaves the field unreported.
            this.mRevision = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    this.mRevision = cursor.getLong(0);

                    cursor.close();

                } else {
                    cursor.close();
                    ContentValues cv = new ContentValues(3);
                    // A missing row gets the current time as its revision. The same value is
                    // returned by getDate and written to the table, so later loads read it back.
                    this.mRevision = System.currentTimeMillis();
                    final int a_VersionRaw = ((BContact) a_PimItem).getRawContactVersion();

                    cv.put("rawcontactid", Long
                            .parseLong(a_PimItem.getId()));
                    cv.put("rawcontactversion", a_VersionRaw);
                    cv.put("revision", this.mRevision);

                    this.mContext.getContentResolver().insert(
                            com.dalvato.sync.client.provider.Sync.ContactRevision.CONTENT_URI, cv);

                }

            }
        }

    }

    /**
     * Every save sets the revision to the current time. An update writes the version read from
     * RawContacts, while an insert writes version 0. The id must parse as a long.
     */
    @Override
    public void save(PIMItem a_PimItem, IFields a_Fields, boolean a_Update) {
        ((BContact) a_PimItem).getRawContactVersion();

        if (a_Update) {
            ContentValues cv = new ContentValues(2);
            cv.put("rawcontactversion", this.getRawContactVersion(Long.parseLong(a_PimItem
                    .getId())));
            cv.put("revision", System.currentTimeMillis());

            // Matches on rawcontactid, so when no row exists the update changes nothing and no row
            // is created.
            this.mContext.getContentResolver().update(Sync.ContactRevision.CONTENT_URI, cv,
                    "rawcontactid" + "=?", new String[] { a_PimItem.getId() });
        } else {

            final ContentValues cv = new ContentValues(3);

            cv.put("rawcontactid", Long.parseLong(a_PimItem.getId()));
            cv.put("rawcontactversion", 0);
            cv.put("revision", System.currentTimeMillis());
            this.mContext.getContentResolver().insert(Sync.ContactRevision.CONTENT_URI, cv);
        }

    }

    /**
     * Reads the VERSION column of the raw contact's own RawContacts row. It returns 0 when the
     * cursor is null or no row exists, and closes the cursor on every path.
     */
    private int getRawContactVersion(long a_RawContactId) {
        final Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, a_RawContactId),
                new String[] { ContactsContract.RawContacts.VERSION }, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int version = cursor.getInt(0);
                cursor.close();
                return version;

            } else {
                cursor.close();
            }
        }
        return 0;
    }

    @Override
    public void delete(PIMItem a_PimItem) {
        delete(a_PimItem.getId());
    }

    @Override
    public void delete(String a_Id) {
        // Removes every row with this rawcontactid. An id with no row simply deletes nothing.
        this.mContext.getContentResolver().delete(Sync.ContactRevision.CONTENT_URI,
                "rawcontactid" + "=?", new String[] { a_Id });
    }

    @Override
    public long getDate(int a_Field, int a_Index) {
        // Returns the revision only for field 5100 and 0 for any other field. a_Index is ignored.
        return (((5100 == a_Field ? true : false)) ? this.mRevision : 0);
    }

    @Override
    public String[] getStringArray(int a_Field, int a_Index) {
        return null;
    }

    @Override
    public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
    }

    @Override
    public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {
    }

    @Override
    public int getFieldDataType(int a_Field) {
        // Reports type code 2 for field 5100 and -1 for any other field.
        return (a_Field == 5100 ? 2 : -1);
    }

    @Override
    public int getAttributes(int a_Field, int a_Index) {
        return (a_Field == 5100 ? 0 : -1);
    }

    @Override
    public int stringArraySize(int a_Field) {
        return -1;
    }

    @Override
    public boolean isCompound(int a_Field) {
        return false;
    }

    @Override
    public String getString(int a_Field, int a_Index) {
        return null;
    }

    @Override
    public void setString(int a_Field, int a_Index, int a_Attributes, String a_Values) {
    }
    
    @Override
    public boolean preLoadInFastSync(final Cursor a_Cursor) {
        return false;
    }

    @Override
    public void setPimItem(final PIMItem aPimItem) {
    }
    
    @Override
    public void addBinary(int a_Field,int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
    }
    
    @Override
    public void itemStatus(final TSyncId a_SyncId, final int a_nError) {
    }
}

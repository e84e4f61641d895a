/*
 * Adds one extended contact field, id 5101 named "X-PHOTO-HASH", whose value is a hash string held
 * in mPhotoHashCode and kept per raw contact as a TAdditionalField record of kind 2 together with
 * the photo's data_version. load reads the current photo version from the Contacts provider and
 * compares it with the stored record. When they match, it either drops the hash or strips field
 * 110 from the item. When they differ, it deletes the record. setString and save take an incoming
 * hash and persist it with the current version, and itemStatus stores a stream hash after an
 * item's status is reported. init must run first, because every provider and table call uses the
 * context it stores.
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.provider.TAdditionalField;

import java.util.Map;

/**
 * ContactPhotoHash add on.
 * 
 * 
 */
public class ContactPhotoHash implements IAdditionalPIM {

    /**
     * Trace tag definition.
     */
    private static final String TAG = "ContactPhotoHash - ";

    /**
     * Hash for the item being processed. It is reset to null at the start of load, in setPimItem
     * and in removeContactPhotoHash, and set from the stored record in load or from incoming data
     * in setString. Null or empty means field 5101 is reported as absent.
     */
    private String mPhotoHashCode;

    /**
     * Set only by init. It is used by getRawContactPhotoVersion and by every TAdditionalField
     * call.
     */
    private Context mContext;

    @Override
    public int getType() {
        return 5101;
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
        return (a_FieldId == 5101);
    }

    @Override
    public void getFields(BFields a_Fields) {
        a_Fields.addExtendedField(5101, "X-PHOTO-HASH");
    }

    /**
     * Writes 5101 at a_Pos only when a hash is held and returns the next free slot. With a_Pos 3
     * and a hash, it writes a_Fields[3] and returns 4. With no hash, it returns 3 unchanged. The
     * caller must size the array.
     */
    @Override
    public int getFilledFields(final int[] a_Fields, int a_Pos) {
        if (!TextUtils.isEmpty(mPhotoHashCode)) {
            a_Fields[a_Pos++] = 5101;
        }

        return a_Pos;
    }

    @Override
    public int countValues(int a_Field) {
        // At most one value exists, and only while a hash is held, so this agrees with
        // getFilledFields.
        if ((a_Field == 5101) && !TextUtils.isEmpty(mPhotoHashCode)) {
            return 1;
        }
        return 0;
    }

    @Override
    public void init(Object a_Context) {
        mContext = (Context) a_Context;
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
     * Items whose id is empty or "-1" skip all work, so mPhotoHashCode stays null and no field
     * 5101 is reported for them.
     */
    @Override
    public void load(final PIMItem a_PimItem, final IFields a_Fields, 
            final TSyncItem a_SyncItem, final boolean a_SendingResults) {
        // -1 is the value both for "no photo on the phone" and for "no stored version". When a
        // contact has no photo and no stored record, both stay -1 and reach the equal-version
        // branch with an empty hash, which does nothing.
        int iRawContactPhotoVersion = -1;
        int iPhotoVersion = -1;

        mPhotoHashCode = null;
        if (!TextUtils.isEmpty(a_PimItem.getId()) && (!a_PimItem.getId().equals("-1"))) {
            final boolean bPhotoHashSupported;

            bPhotoHashSupported = a_Fields.isSupported(5101, 0);
            if (bPhotoHashSupported) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "load mode PhotoHash Supported");
                }

                // get rawContact photo version
                iRawContactPhotoVersion = getRawContactPhotoVersion(a_PimItem.getId());
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "load iRawContactPhotoVersion " + iRawContactPhotoVersion);
                }

                // get the contact photo version saved from previous success send
                // item
                TAdditionalField field = TAdditionalField.getFirstFieldById(mContext,
                        2, a_PimItem.getId());
                // The stored record supplies the version seen when the hash was last saved and the
                // hash itself. A null result leaves both at their defaults.
                if (field != null) {
                    iPhotoVersion = field._version;
                    mPhotoHashCode = field._hashcode;
                }

                // check if photo has been removed
                if (iRawContactPhotoVersion == -1 && !TextUtils.isEmpty(mPhotoHashCode)) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "load the photo has been removed");
                    }
                    // Deletes the stored record only when its version is not -1.
                    // removeContactPhotoHash also clears mPhotoHashCode, so the checks that follow
                    // see no hash.
                    if (iPhotoVersion != -1) {
                        removeContactPhotoHash(a_PimItem.getId());
                    }
                }

                // Example: stored version 4 and current version 4 means the photo is unchanged and
                // the stored hash is kept. A current version of 5 falls to the else branch, which
                // discards the record.
                if (iRawContactPhotoVersion == iPhotoVersion) { // if the current
                                                                // contact
                                                                // photo
                                                                // version is
                                                                // the same as
                                                                // the one that
                                                                // was
                                                                // saved
                                                                // before
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "load mode PhotoHash same photo version");
                    }
                    // The hash is only acted on when one was found. Otherwise the photo field and
                    // FieldLevel are left untouched.
                    if (!TextUtils.isEmpty(mPhotoHashCode)) {
                        // sending results to a GET command, or processing an
                        // item to send
                        if (a_SendingResults)
                        {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", TAG
                                        + "load sending result to a GET command, so remove field X-PHOTO-HASH");
                            }
                            mPhotoHashCode = null;// this will make photo_hash
                                                  // field not be sent
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", TAG + "load remove field Contact.PHOTO");
                            }

                            // remove contact photo from the item since the
                            // photo hash already identifies it
                            a_PimItem.removeValue(110, 0);
                            // a_SyncItem may be null, in which case only the item's value is
                            // removed.
                            if (a_SyncItem != null) {
                                a_SyncItem.FieldLevel = true;
                            }
                        }
                    }
                }
                else { // drop the saved PhotoHash if the photo version is
                    // different since the last backup
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "load mode PhotoHash photo version is different");
                    }
                    // Deletes the stored record only when it carried a version other than -1.
                    if (iPhotoVersion != -1) {
                        removeContactPhotoHash(a_PimItem.getId());
                    }
                }
            }
            else {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "load mode PhotoHash NOT Supported");
                }
            }
        } 
        else {
            if (AppConfig.DEBUG) {
                Log.i("CLONEPHONE", TAG + "load invalid id, surely a new contact to be inserted");
            }
        }
    }

    /**
     * Persists whatever hash is in memory, from load or setString, against the contact's current
     * photo version, or deletes the stored record when none is held. An empty id or "-1" only
     * logs.
     */
    @Override
    public void save(PIMItem a_PimItem, IFields a_Fields, boolean a_Update) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "save ");
        }

        if (!TextUtils.isEmpty(a_PimItem.getId()) && (!a_PimItem.getId().equals("-1"))) {
            boolean bPhotoHashSupported = a_Fields.isSupported(5101, 0);
            if (bPhotoHashSupported) {
                if (!TextUtils.isEmpty(mPhotoHashCode)) {
                    // The version is read at save time. On the next load, an unchanged photo gives
                    // an equal version and the saved hash is reused.
                    int iPhotoVersion = getRawContactPhotoVersion(a_PimItem.getId());
                    setContactPhotoVersionHashCode(a_PimItem.getId(), mPhotoHashCode, iPhotoVersion);
                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "save no PhotoHash");
                    }
                    // remove saved photo hashcode because the contact does not
                    // have it on the phone maybe just deleted or updated
                    removeContactPhotoHash(a_PimItem.getId());
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "save mode PhotoHash NOT Supported");
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "save invalid id");
            }
        }
    }

    /**
     * Returns the photo version of the contact whose rawContactId is passed to
     * the method.
     * 
     * @param a_RawContactId
     *            the id of the current contact
     * @return the photo version, or -1 if the contact has no photo
     */
    private int getRawContactPhotoVersion(String a_RawContactId) {
        // Returns -1 when the cursor is null, when there are no photo rows, or when the first
        // row's photo_id is 0 or less. Only the first matching row is read.
        final Cursor cursor;
        int photoId, retValue = -1;

        // Selects rows of the raw contact whose mimetype is "vnd.android.cursor.item/photo", with
        // photo_id in column 0 and data_version in column 1.
        cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[] { "photo_id", "data_version" },
                        ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[] { a_RawContactId, "vnd.android.cursor.item/photo" }, null);

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getRawContactPhotoVersion  a_RawContactId " +a_RawContactId);
        }
        
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // get raw contact photo id
                photoId = cursor.getInt(0);
                if (photoId > 0) {
                    // get raw contact photo version
                    retValue = cursor.getInt(1);

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "getRawContactPhotoVersion retValue " +retValue);
                    }
                }
            }
            // The cursor is closed whether or not a row was read.
            cursor.close();
        }
        return retValue;
    }

    @Override
    public void delete(PIMItem a_PimItem) {
        delete(a_PimItem.getId());
    }

    @Override
    public void delete(String a_Id) {
        // Clears both the stored record and the in-memory hash for this id.
        removeContactPhotoHash(a_Id);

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
        return (a_Field == 5101 ? 4 : -1);
    }

    @Override
    public int getAttributes(int a_Field, int a_Index) {
        return (a_Field == 5101 ? 0 : -1);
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
    public long getDate(int a_Field, int a_Index) {
        return 0;
    }

    /**
     * Returns the hash for field 5101, which may be null, and null for any other field. a_Index is
     * ignored.
     */
    @Override
    public String getString(int field, int a_Index) {
        String retstring = null;

        if (field == 5101) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "getString mPhotoHashCode " +mPhotoHashCode);
            }
            retstring = mPhotoHashCode;

        }

        return retstring;
    }

    @Override
    public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {

    }

	/**
	 * Takes the hash from incoming data. It is persisted only when save later runs with field 5101
	 * supported.
	 */
	@Override
	public void setString(final int a_Field, final int a_Index, final int a_Attributes, final String a_Values) {
		if (a_Field == 5101) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "setString a_Values " + a_Values);
			}
			mPhotoHashCode = a_Values;
		}
	}
    
    @Override
    public void addBinary(int a_Field,int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
    }
    
	/**
	 * Builds a kind-2 record with the given version and sets its hash only when it is non-empty,
	 * then writes it through TAdditionalField.update. A failed update is logged even when DEBUG is
	 * off.
	 */
	private void setContactPhotoVersionHashCode(String a_ContactId, String a_HashCode, int a_Version) {
		if ((TextUtils.isEmpty(a_ContactId) || mContext == null) && AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "setContactPhotoVersionHashCode invalid parameter");
		}

		TAdditionalField field = new TAdditionalField();
		if (!TextUtils.isEmpty(a_HashCode)) {
			field._hashcode = a_HashCode;
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "setContactPhotoVersionHashCode a_HashCode " + a_HashCode);
			}
		}
		field._version = a_Version;
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "setContactPhotoVersionHashCode a_Version " + a_Version);
		}
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "setContactPhotoVersionHashCode update a_ContactId " + a_ContactId);
		}

		if (!TAdditionalField.update(mContext, 2, a_ContactId, field)) {
			Log.e("CLONEPHONE", TAG + "setContactPhotoVersionHashCode: error updating contact photo hash in table.");
		}
	}
    
    /**
     * mPhotoHashCode is cleared before the delete, so the in-memory hash is gone even if the
     * delete fails. A failed delete is logged unconditionally.
     */
    private void removeContactPhotoHash(String a_ContactId) {
        this.mPhotoHashCode = null;

        if ((TextUtils.isEmpty(a_ContactId) || (mContext == null))) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "removeContactPhotoHash invalid parameter");
            }
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "removeContactPhotoHash a_ContactId " +a_ContactId);
        }

        if (!TAdditionalField.delete(mContext, 2, a_ContactId)) {
            Log.e("CLONEPHONE", TAG + "removeContactPhotoHash FAILED to delete " + a_ContactId);
        }

    }
    
    @Override
    public boolean preLoadInFastSync(final Cursor a_Cursor) {
        return false;
    }
    
    /**
     * Resets the hash so that a new item does not report the previous item's value.
     */
    @Override
    public void setPimItem(final PIMItem aPimItem) {
        mPhotoHashCode = null;
    }
    
    
    @Override
    public void itemStatus(final TSyncId a_SyncId, final int a_nError) {
        if ((a_SyncId == null || mContext == null) && AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "itemStatus invalid parameter");
        }

        // State 3 deletes the stored record. Otherwise a non-empty stream hash is saved with the
        // photo version read now, unless the error is 611.
        if (a_SyncId._state == 3) {
            removeContactPhotoHash(a_SyncId._id);

        } else if (!TextUtils.isEmpty(a_SyncId.getStreamHashCode())) {
            // the photo hash is not stored when the item got error 611
            if (a_nError != 611) {
                setContactPhotoVersionHashCode(a_SyncId._id,
                        a_SyncId.getStreamHashCode(),
                        getRawContactPhotoVersion(a_SyncId._id));
            }
        }
    }
}

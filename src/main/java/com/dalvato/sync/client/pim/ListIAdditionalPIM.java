package com.dalvato.sync.client.pim;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;

/**
 * List of AddinamlPIM non standard object.
 */
public class ListIAdditionalPIM {
    /** Tag use for debug trace */
    private static final String TAG = "ListIAdditionalPIM - ";
    
    /** list of AdditionPIMClass */
    private ArrayList mListIAdditionalPIM = new ArrayList();
    
    /** application context */
    private Context mContext;
    
    public void clear() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "clear : ");
        }
        if (mListIAdditionalPIM != null) {
            // Entries are dropped without any call on them. init must be called again after
            // re-adding entries.
            mListIAdditionalPIM.clear();
        } else {
            Log.e("CLONEPHONE", TAG + "clear error mListIAdditionalPIM null");
        }
    }

    /**
     * Add an IAdditionalPIM to management
     * @param a_IAdditionalPIM
     * @return
     */
    public boolean add(IAdditionalPIM a_IAdditionalPIM) {
        boolean ret = false;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "add : ");
        }
        if (a_IAdditionalPIM != null) {
            if (mListIAdditionalPIM != null) {
                // Duplicates are not checked. An entry added twice is called twice by every
                // broadcast below. A null argument is refused and false is returned.
                ret = mListIAdditionalPIM.add(a_IAdditionalPIM);
            } else {
                Log.e("CLONEPHONE", TAG + "add error mListIAdditionalPIM null");
            }
        } else {
            Log.e("CLONEPHONE", TAG + "add error paremeter null");
        }
        return ret;
    }

    /**
     * Remove an IAdditionalPIM from management
     * @param a_IAdditionalPIM
     * @return
     */
    public boolean remove(IAdditionalPIM a_IAdditionalPIM) {
        boolean ret = false;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "remove : ");
        }
        if (a_IAdditionalPIM != null) {
            if (mListIAdditionalPIM != null) {
                // Removes only the first occurrence, matched by equals. The result is false for
                // null or an entry not in the list.
                ret = mListIAdditionalPIM.remove(a_IAdditionalPIM);
            } else {
                Log.e("CLONEPHONE", TAG + "remove error mListIAdditionalPIM null");
            }
        } else {
            Log.e("CLONEPHONE", TAG + "remove error paremeter null");
        }
        return ret;
    }

    /**
     * Initialized each IAdditionalPIM
     */
    public void init(Object a_Context) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "init : ");
        }

        // a_Context must be a Context, or the cast throws ClassCastException. It is kept for the
        // entries, but entries added after this call are not initialised by it.
        this.mContext = (Context) a_Context;
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Each entry is initialised in list order with the same context.
                _AdditionPIMClass.init(this.mContext);
            }
        }
    }

    /**
     * Returns the numbers of supported data fileds
     * @return
     */
    public int supportedFieldsCount() {
        int iSupFields = 0;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "supportedFieldsCount : ");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // This is the sum over all entries. A field supported by two entries is counted
                // twice.
                iSupFields += _AdditionPIMClass.supportedFieldsCount();
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "supportedFieldsCount : iSupFields " + iSupFields);
        }
        return iSupFields;
    }

    /**
     * Checks if a field and associated attribute is supported.
     * A non-compound field with a set attribute means that it's a default attribute if not specified. 
     * @param a_FieldId[in] The type of the field to check
     * @param a_AttributesId[in] The attributes . Must be a valid attribute id or zero. WARNING: Don't use by compound field.
     * @return true if supported
     */
    public boolean isSupported(int a_FieldId, int a_AttributesId) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getFields : ");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // A field counts as supported as soon as any one entry accepts the field and
                // attribute pair.
                if (_AdditionPIMClass.isSupported(a_FieldId, a_AttributesId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get a field set in a BFields, so as to fill which specifics fields are filled.
     * @param a_Fields[out] describe the fields set.
     */
    public void getFields(BFields a_Fields) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getFields : ");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                _AdditionPIMClass.getFields(a_Fields);
            }
        }
    }

    /**
     * Cet a field set in a BFields, so as to fill which specifics fields are filled.
     * @param a_Fields[out] describe the fields set.
     * @param a_Pos Current position in the BFields list
     * @return New position in the BFields list
     */
    public int getFilledFields(int[] a_Fields, int a_Pos) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getFields : ");
        }
        int pos = a_Pos;
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // The position is passed along the chain. Each entry writes its field ids into
                // a_Fields starting at pos and returns the next free slot. For example, with a_Pos
                // 3, an entry that writes two ids returns 5, and a following entry that writes one
                // returns 6. The caller's array must have room for every id.
                pos = _AdditionPIMClass.getFilledFields(a_Fields, pos);
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "supportedFieldsCount : pos " + pos);
        }
        return pos;
    }

    /**
     * Get the number of values set for a field.
     * @param a_Field[in] is the field in question
     * @return The number of values for this field 
     */
    public int countValues(int a_Field) {
        int icountValues = 0;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "countValues : ");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                if (a_Field == _AdditionPIMClass.getType()) {
                    // Unlike the getters below, this loop does not stop at the first match. When
                    // several entries report the same type, the count from the last one in list
                    // order wins. When none matches, the result stays 0.
                    icountValues = _AdditionPIMClass.countValues(a_Field);
                }
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "supportedFieldsCount : icountValues " + icountValues);
        }
        return icountValues;
    }

    /**
     * Load values fro item based on it's raw contact ID (base on provider type)
     * @param a_RawContactId
     */
    public void loadForHashcodeOnly(String a_RawContactId) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "load : a_RawContactId ");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Every entry loads its values for the raw contact id, so that hashCode afterwards
                // covers all of them.
                _AdditionPIMClass.loadForHashcodeOnly(a_RawContactId);
            }
        }
    }

    /**
     * Load values for item in each IAdditionalPIM
     * @param a_PimItem
     * @param a_Fields
     * @param a_SyncItem
     * @param a_SendingResults
     */
    public void load(PIMItem a_PimItem, IFields a_Fields, TSyncItem a_SyncItem, boolean a_SendingResults) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "load : a_RawContactId ");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Every entry loads its part of the item into the same PIMItem and fields, in list
                // order.
                _AdditionPIMClass.load(a_PimItem, a_Fields, a_SyncItem, a_SendingResults);
            }
        }
    }

    /**
     * Save values for item in each IAdditionalPIM
     * @param a_PimItem
     * @param a_Fields
     * @param a_Update
     */
    public void save(PIMItem a_PimItem, IFields a_Fields, boolean a_Update) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "save()");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Every entry saves its part. a_Update is passed through unchanged to each one.
                _AdditionPIMClass.save(a_PimItem, a_Fields, a_Update);
            }
        }
    }

    /**
     * Delete item. All value must be preloaded.
     * @param a_PimItem The PimItem that hold our client id and client item id.
     */
    public void delete(PIMItem a_PimItem) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "delete : a_PimItem ");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Every entry deletes its own data for the item, in list order. Each one relies on
                // its values having been loaded before.
                _AdditionPIMClass.delete(a_PimItem);
            }
        }
    }

    /**
     * Delete an item based on it's id in the provide.
     * @param a_Id the client if of the item that will be deleted,
     */
    public void delete(String a_Id) throws SyncException {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "delete : a_Id " + a_Id);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // A SyncException from one entry leaves the loop, so the entries after it do not
                // delete their data for this id.
                _AdditionPIMClass.delete(a_Id);
            }
        }
    }

    /**
     * Get a field value (date) at a specific index.
     * @param a_Field The field id
     * @param a_Index The field index
     * @return Field value and 0 if not found.
     */
    public long getDate(int a_Field, int a_Index) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getDate : a_Field " + a_Field);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Dispatch is by getType. Only the first entry whose type equals the field is
                // asked, and 0 is returned when none matches.
                if (a_Field == _AdditionPIMClass.getType()) {
                    return _AdditionPIMClass.getDate(a_Field, a_Index);
                }
            }
        }
        return 0;
    }

    /**
     * Get a field stringlist at a specified index.
     * @param a_Field
     * @param a_Index
     * @return
     */
    public String[] getStringArray(int a_Field, int a_Index) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getStringArray : a_Field " + a_Field);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Only the first entry with a matching type answers. The result is null when none
                // matches.
                if (a_Field == _AdditionPIMClass.getType()) {
                    return _AdditionPIMClass.getStringArray(a_Field, a_Index);
                }
            }
        }
        return null;
    }

    /**
     * Set a field value (date) at a specific index.
     * @param a_Field
     * @param a_Index
     * @param a_Attributes WARNING: Don't use by compound field.
     * @param a_Value
     */
    public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "setDate : a_Field " + a_Field + " a_Index " + a_Index
                    + " a_Attributes " + a_Attributes + " a_Values " + a_Value);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // No break after a match, so every entry whose type equals the field receives the
                // value.
                if (a_Field == _AdditionPIMClass.getType()) {
                    _AdditionPIMClass.setDate(a_Field, a_Index, a_Attributes, a_Value);
                }
            }
        }
    }

    /**
     * Set a field value (string table) at a specific index.
     * @param a_Field
     * @param a_Index
     * @param a_Attributes WARNING: Don't use by compound field.
     * @param a_Values
     */
    public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "setStringArray : a_Field " + a_Field + " a_Index " + a_Index
                    + " a_Attributes " + a_Attributes + " a_Values " + a_Values);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Every entry with a matching type receives the same array, not just the first
                // one.
                if (a_Field == _AdditionPIMClass.getType()) {
                    _AdditionPIMClass.setStringArray(a_Field, a_Index, a_Attributes, a_Values);
                }
            }
        }
    }

    /**
     * Get a field value (string) at a specific index.
     * @param a_Field
     * @param a_Index
     * @return String if field fill can return NULL
     */
    public String getString(int a_Field, int a_Index) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getString : a_Field " + a_Field);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Only the first entry with a matching type answers. The result is null when none
                // matches, as well as when that entry holds no value.
                if (a_Field == _AdditionPIMClass.getType()) {
                    return _AdditionPIMClass.getString(a_Field, a_Index);
                }
            }
        }
        return null;
    }

    /**
     * Set a field value (string) at a specific index.
     * @param a_Field
     * @param a_Index
     * @param a_Attributes WARNING: Don't use by compound field.
     * @param a_Values
     */ 
    public void setString(int a_Field, int a_Index, int a_Attributes, String a_Values) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "setString : a_Field " + a_Field + "a_Index " + a_Index
                    + "a_Attributes" + a_Attributes + "a_Values" + a_Values);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Every entry with a matching type receives the value. When nothing matches, the
                // call does nothing.
                if (a_Field == _AdditionPIMClass.getType()) {
                    _AdditionPIMClass.setString(a_Field, a_Index, a_Attributes, a_Values);
                }
            }
        }
    }

    /**
     * Get the native data type at a specific field.
     * @param a_Field The field id
     * @return The field type
     */
    public int getFieldDataType(int a_Field) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getFieldDataType : a_Field " + a_Field);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // A negative result means this entry does not handle the field, so the search
                // moves on. The first non-negative answer is returned.
                int ireturn = _AdditionPIMClass.getFieldDataType(a_Field);
                if (ireturn >= 0) {
                    return ireturn;
                }
            }
        }
        // Reached when no entry answers. This 0 cannot be told apart from an entry that really
        // reports 0.
        return 0;
    }

    /**
     * Get a field attributes at a specific index.
     * @param a_Field The field id
     * @param a_Index The field index
     * @return Attributes id of 0 if not found
     */
    public int getAttributes(int a_Field, int a_Index) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getAttributes : a_Field " + a_Field + "a_Index " + a_Index);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // As with getFieldDataType, a negative result means "not mine" and the first
                // non-negative attribute id is returned. An id of 0 is a real answer and also ends
                // the search.
                int ireturn = _AdditionPIMClass.getAttributes(a_Field, a_Index);
                if (ireturn >= 0) {
                    return ireturn;
                }
            }
        }
        return 0;
    }

    /**
     * Get the count of value in a field witch contain an array (string array).
     * @param a_Field The field id
     * @return Numbers of element.
     */
    public int stringArraySize(int a_Field) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getAttributes : a_Field " + a_Field);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // A negative size means this entry does not hold the field. A size of 0 from an
                // entry is accepted as the answer and stops the search.
                int ireturn = _AdditionPIMClass.stringArraySize(a_Field);
                if (ireturn >= 0) {
                    return ireturn;
                }
            }
        }
        return 0;
    }

    /**
     * Checks if a field is compound
     * @param a_Field
     * @return
     */
    public boolean isCompound(int a_Field) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getAttributes : a_Field " + a_Field);
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // A field counts as compound if any entry says so. The answer is false when the
                // list is empty.
                if (_AdditionPIMClass.isCompound(a_Field)) {
                    return true;
                }
            }
        }
        return false; 
    }

    /**
     * hashCode of implementation
     */
    @Override
    public int hashCode() {
        // The seed of -1 is returned as is when the list is empty. Otherwise each entry's hash is
        // folded in, in list order.
        int hashcode = -1;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "hashCode");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                hashcode = BUtils.combineHash(hashcode, _AdditionPIMClass.hashCode());
            }
        }
        return hashcode;
    }

    /**
     * Preload data to optimise load (only available in fastSync)
     * @param a_Cursor
     * @return Demande de restart cursor
     */
    public boolean preLoadInFastSync(Cursor a_Cursor) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "preLoadInFastSync");
        }
        boolean restartCursor = false;
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // The non-short-circuit |= is needed so that every entry gets to preload from the
                // cursor, even after an earlier one has already asked for a restart. Changing it
                // to || would skip the remaining entries.
                restartCursor |= _AdditionPIMClass.preLoadInFastSync(a_Cursor);
            }
        }
        return restartCursor;
    }

    /**
     * Set PimItem (use in preload)
     * @param aPimItem
     */
    public void setPimItem(PIMItem aPimItem) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "setItem()");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // Every entry gets the same item, so that later preloaded data is attached to it.
                _AdditionPIMClass.setPimItem(aPimItem);
            }
        }
    }

    /**
     * Return status of item (to clear dirty flag in each PIM)
     * @param a_SyncId
     * @param a_nError
     */
    public void itemStatus(TSyncId a_SyncId, int a_nError) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "itemStatus()");
        }
        if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
            for (int index = 0; index < mListIAdditionalPIM.size(); index++) {
                IAdditionalPIM _AdditionPIMClass = (IAdditionalPIM) mListIAdditionalPIM.get(index);
                // The same sync id and error code go to every entry, so each one handles its own
                // dirty state.
                _AdditionPIMClass.itemStatus(a_SyncId, a_nError);
            }
        }
    }
}

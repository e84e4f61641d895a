/*
 * Imports contacts stored on the SIM card into the device contacts through the ContactAccess
 * obtained from the base class. startQuery must run first: it opens a cursor over the SIM
 * provider's name, number and emails columns into the inherited mCursor, which invokeImport then
 * walks row by row and closes. For each row, parseName strips a trailing slash-and-letter suffix
 * from the name to choose a phone type. Then either a new contact is added with the phone and
 * emails as data rows, or those fields are added to the returned contact handle. The item name and
 * progress are reported per row, and the loop stops early once mCanceled is set.
 */
package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.VersionTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to import SIM contact
 */
public class SimImport extends BImportAbstract {

    /**
     * Debug property
     */
    private static final String TAG = "SimImport - ";

    /**
     * Query properties
     */
    private static String[] PROJECTION = { "name", "number", "emails" };

    /**
     * Constructor
     * 
     * @param a_oContext
     */
    public SimImport(Context a_oContext, BImportAbstract.IImportListener a_mIImportListener) {
        super(a_oContext, a_mIImportListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startQuery() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "startQuery()");
        }
        Uri oSimContacts;
        // SDK level 4 and later expose SIM contacts under the icc authority and older levels under
        // sim; adn is the SIM's abbreviated dialing number list.
        if (VersionTools.getSdkVersion() >= 4) {
            oSimContacts = Uri.parse("content://icc/adn");
        } else {
            oSimContacts = Uri.parse("content://sim/adn");
        }
        boolean bRet = false;
        try {
            // Any exception from the query is logged and reported as false. A query that yields a
            // null cursor still reports true, and invokeImport then ends at once.
            mCursor = mContext.getContentResolver().query(oSimContacts, PROJECTION, null, null, null);
            bRet = true;
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "open ", e);
            }
        }

        return bRet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invokeImport() throws InterruptedException {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "invokeImport()");
        }

        // block interface 0: formated name, 1: phone type
        Object[] oThdInterface = new Object[2];

        // reset cancel
        mCanceled = false;
        // The treated-item count is reset on every run.
        miItemCountTreated = 0;       
        if (mCursor == null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "invokeImport invalid cursor");
            }
            // With no cursor, the listener is told the import ended without mImportInvoked ever
            // being set.
            sendEnd();
        } else {
            // mark as started
            mImportInvoked = true;
            // An empty cursor skips the loop but still reaches the close below.
            if (mCursor.moveToFirst()) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "invokeImport nb max contact to migrate " + mCursor.getCount());
                }

                // letting time to dialog, listener to be known
                Thread.sleep(500);

                // The loop condition checks moveToNext before mCanceled, so a cancel takes effect
                // only after the current row has been fully written and reported.
                do {
                    String name = mCursor.getString(0);
                    String phone = mCursor.getString(1);

                    // the emails column is optional
                    String emails = null;
                    String[] emailArray = null;

                    // Read only when the cursor really has a third column named emails, so a
                    // cursor with just name and number still imports.
                    if ((mCursor.getColumnCount() >= 3) && mCursor.getColumnName(2).equalsIgnoreCase("emails")) {
                        emails = mCursor.getString(2);
                        if (!TextUtils.isEmpty(emails)) {
                            // A value with two comma-separated entries becomes two email rows. The
                            // parts are not trimmed, so a space after a comma stays in the stored
                            // address.
                            emailArray = emails.split(",");
                        }
                    }

                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE", "SimImport - copy - person " + name + ", phone = "
                                + phone + ", email = " + emails);
                    }

                    // test if contact already exists
                    ContactHandle oContactHandle = parseName(name, oThdInterface);

                    // parseName has already filled the name and type slots of oThdInterface, and
                    // both branches below read them.
                    if (oContactHandle.isEmpty()) {
                        ContentValues oCoreValues = new ContentValues();
                        // The whole cleaned name goes into one field: the given name when the
                        // contact store supports structured names, otherwise the formatted name.
                        if (getContactAccess().supportStructuredName()) {
                            // only given name is used (none for family)
                            oCoreValues.put("NAME_GIVEN_NAME", (String) oThdInterface[0]);
                        } else {
                            oCoreValues.put("NAME_FORMATTED_NAME", (String) oThdInterface[0]);
                        }

                        // oDataValues stays null when the row has neither phone nor email, so add
                        // then receives only the core values.
                        boolean bNeedToParse = false;
                        List<ContentValues> oDataValues = null;

                        /** add phone */
                        if ((phone != null) && (phone.length() > 0)) {
                            if (!bNeedToParse) {
                                bNeedToParse = true;
                                oDataValues = new ArrayList<ContentValues>();
                            }
                            ContentValues oPhoneRow = new ContentValues();
                            // phone kind
                            oPhoneRow.put("KING", Integer.valueOf(16));
                            oPhoneRow.put("PHONE_NUMBER", phone);
                            oPhoneRow.put("CONTACT_ACCESS_TYPE", ((Integer) oThdInterface[1]));
                            oDataValues.add(oPhoneRow);
                        }

                        /** add mails */
                        if ((emailArray != null) && (emailArray.length > 0)) {
                            if (!bNeedToParse) {
                                bNeedToParse = true;
                                oDataValues = new ArrayList<ContentValues>();
                            }

                            for (String sEmail : emailArray) {
                                ContentValues oEmailRow = new ContentValues();
                                // email kind
                                oEmailRow.put("KING", Integer.valueOf(1));
                                oEmailRow.put("EMAIL_DATA", sEmail);
                                oEmailRow.put("CONTACT_ACCESS_TYPE", ((Integer) oThdInterface[1]));
                                oDataValues.add(oEmailRow);

                            }

                        }

                        // end: add contact
                        ContactHandle oContactIdNew = getContactAccess().add(oCoreValues, oDataValues);
                        // A failed insert is only logged; the row is still reported as imported
                        // below.
                        if (oContactIdNew.isEmpty()) {
                            if (AppConfig.DEBUG) {
                                Log.v("CLONEPHONE_SRV", "SimImport - Error inserting contact");
                            }
                        }

                    } else {

                        /** add phone */
                        if ((phone != null) && (phone.length() > 0)) {
                            ContactAccess.ContactField oContactField = new ContactAccess.ContactField();
                            // phone kind
                            oContactField.Kind = 16;
                            oContactField.Type = ((Integer) oThdInterface[1]);
                            oContactField.Data1 = phone;
                            // Each field is added separately to the handle, and a null Uri marks a
                            // failed insert that is logged and otherwise ignored.
                            Uri oPhoneUriResult = getContactAccess().addField(oContactHandle, oContactField);

                            if (oPhoneUriResult == null) {
                                if (AppConfig.DEBUG) {
                                    Log.v("CLONEPHONE_SRV", "SimImport - Error inserting phone");
                                }
                            }
                        }

                        /** add mails */
                        if ((emailArray != null) && (emailArray.length > 0)) {
                            for (String sEmail : emailArray) {
                                ContactAccess.ContactField oContactField = new ContactAccess.ContactField();
                                // email kind
                                oContactField.Kind = 1;
                                oContactField.Type = ((Integer) oThdInterface[1]);
                                oContactField.Data1 = sEmail;
                                Uri oMailUriResult = getContactAccess().addField(oContactHandle, oContactField);

                                if (oMailUriResult == null) {
                                    if (AppConfig.DEBUG) {
                                        Log.v("CLONEPHONE_SRV", "SimImport - Error inserting email");
                                    }
                                }
                            }

                        }
                    }

                    // contact imported: send item name to be updated
                    sendItemName(name);

                    // Each row advances progress by one whether or not its inserts succeeded.
                    sendProgress(1);

                } while (mCursor.moveToNext() && !mCanceled);
            }
            // The cursor is closed and cleared after the loop, so getCount returns 0 afterwards
            // and a new startQuery is needed before importing again.
            mCursor.close();
            mCursor = null;
            // mark as stopped
            mImportInvoked = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return (mCursor == null ? 0 : mCursor.getCount());
    }

    /**
     * Get format name from a_sFormatedName. Phone type is determinate in
     * cursor.
     * 
     * @param a_sName
     * @param a_oInterface
     *            array of object: 0: formated name (String) ; 1: phone type (int)
     * @return detected contact (if any)
     */
    private ContactHandle parseName(String a_sName, Object[] a_oInterface) {
        // per default assume cellular phone number
        String formattedName = a_sName;
        // Default type 2 is mobile; a suffix may replace it.
        int iPhoneType = 2;

        // compute name length
        int nameLen = 0;
        // A null name keeps nameLen at 0, so the suffix check is skipped and null is passed back
        // in slot 0.
        if (formattedName != null) {
            nameLen = formattedName.length();
        } else {
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG + "parseName name is NULL");
            }

        }

        // check if last subname is a type or not
        if (((nameLen - 2) >= 0) && (formattedName.charAt(nameLen - 2) == '/')) {
            // The suffix is a slash followed by one letter at the very end, matched
            // case-insensitively. For Office/W the length is 8 and the slash is at index 6, so the
            // type becomes 3 and the name is cut to Office.
            char type = Character.toUpperCase(formattedName.charAt(nameLen - 1));

            // An unknown letter after the slash keeps type 2, but the two characters are still
            // removed.
            if (type == 'W') {
                // work number
                iPhoneType = 3;
            } else if (type == 'M') {
                // mobile type already sets
                iPhoneType = 2;
            } else if (type == 'H') {
                // home number
                iPhoneType = 1;
            } else if (type == 'O') {
                // other type
                iPhoneType = 7;
            }

            // remove the type field
            formattedName = formattedName.substring(0, nameLen - 2);
        }

        // constructing output
        a_oInterface[0] = formattedName;
        // Autoboxed to Integer, which is why callers cast this slot back with (Integer).
        a_oInterface[1] = iPhoneType;

        // The handle comes from ContactAccessFactory.createEmpty rather than from a lookup of the
        // name.
        return ContactAccessFactory.createEmpty();
    }

}

/*
 * Starts a call, SMS or e-mail for one contact from an Activity, and lets the user pick when the
 * contact has several matching fields. setContactHandle must come first; call, sendSms and
 * sendEmail then load and cache the matching fields through ContactAccess.getAllFields. A single
 * entry is acted on at once, while several entries store the action in mAction and show a list
 * dialog. The hosting Activity has to route onCreateDialog here, and the shared dismiss listener
 * reads the selection and mAction to start the intent. Static helpers build and start the intents
 * and write ringtone and voice-mail settings.
 */
package com.dalvato.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.widget.ContactFieldListDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ContactCallTools {
	private static final String TAG = "ContactCallTools - ";

	// Dialogs ID (perhaps not unique inside the application)
	private static final int DIALOG_PHONE_LIST = 80000;
	private static final int DIALOG_SMS_LIST = 80001;
	private static final int DIALOG_EMAIL_LIST = 80002;
	private static final int DIALOG_ADDRESS_LIST = 80003;

	/**
	 * Values of mAction, telling the shared dismiss listener what to do with the picked field.
	 */
	private static final int ACTION_CALL = 0;
	private static final int ACTION_SEND_SMS = 1;
	private static final int ACTION_SEND_EMAIL = 2;

	private final Activity mActivity;
	private final ContactAccess mContactAccess;
	private ContactHandle mContactHandle = null;

	/**
	 * -1 matches no action, so a dismissal before any multi-entry request starts nothing.
	 */
	private int mAction = -1;

	/**
	 * Cached field lists: null means not loaded yet for the current handle, while an empty list
	 * means the contact has no such field.
	 */
	private ArrayList<ContactField> mPhones;
	private ArrayList<ContactField> mSms;
	private ArrayList<ContactField> mEmails;

	public ContactCallTools(Activity activity) {
		mActivity = activity;
		mContactAccess = ContactAccessFactory.create(activity);
	}

	/**
	 * Activity keeps each dialog built by onCreateDialog, so the dialogs are removed here;
	 * otherwise the previous contact's list would be shown again.
	 */
	public void setContactHandle(ContactHandle contactHandle) {
		mContactHandle = contactHandle;
		mPhones = null;
		mSms = null;
		mEmails = null;
		mActivity.removeDialog(DIALOG_PHONE_LIST);
		mActivity.removeDialog(DIALOG_SMS_LIST);
		mActivity.removeDialog(DIALOG_EMAIL_LIST);
		mActivity.removeDialog(DIALOG_ADDRESS_LIST);
	}

	public void call() {
		if (mPhones == null) {
			loadPhones();
		}

		// An empty list does nothing, and a single entry skips the dialog.
		if (!mPhones.isEmpty()) { // start the call
			if (mPhones.size() == 1) { // single one
				callNumber(mActivity, mPhones.get(0).Data1);
			} else {
				// mAction must be set before showDialog because the dismiss listener reads it only
				// when the dialog closes.
				mAction = ACTION_CALL;
				mActivity.showDialog(DIALOG_PHONE_LIST);
			}
		}

	}

	public void sendSms() {
		if (mSms == null) {
			loadSms();
		}

		if (!mSms.isEmpty()) {
			if (mSms.size() == 1) {
				sendSms(mActivity, mSms.get(0).Data1);
			} else {
				mAction = ACTION_SEND_SMS;
				mActivity.showDialog(DIALOG_SMS_LIST);
			}
		}

	}

	public void sendEmail() {
		if (mEmails == null) {
			loadEmails();
		}

		if (!mEmails.isEmpty()) {
			if (mEmails.size() == 1) {
				sendEmail(mActivity, mEmails.get(0).Data1);
			} else {
				mAction = ACTION_SEND_EMAIL;
				mActivity.showDialog(DIALOG_EMAIL_LIST);
			}
		}

	}

	private void loadPhones() {
		// With no handle set this throws, so call, sendSms and sendEmail all fail the same way
		// before setContactHandle.
		if (mContactHandle == null) {
			throw new RuntimeException("You must call setContactHandle() first");
		}

		mPhones = new ArrayList<ContactField>();

		// 16 = phone fields
		ContactFieldsIterator i = mContactAccess.getAllFields(mContactHandle, 16L, null);
		// Copies every field into the list so the iterator can be closed before any dialog needs
		// the data.
		while (i.hasNext()) {
			mPhones.add(i.next());
		}
		i.close();
	}

	private void loadSms() {
		if (mContactHandle == null) {
			throw new RuntimeException("You must call setContactHandle() first");
		}

		mSms = new ArrayList<ContactField>();

		// Reads the same phone fields as loadPhones but keeps fewer, so a contact whose phones all
		// have other types gets an empty list and sendSms does nothing.
		ContactFieldsIterator i = mContactAccess.getAllFields(mContactHandle, 16L, null);
		while (i.hasNext()) {
			ContactField f = i.next();
			// keep mobile numbers only
			if (f.Type == 2) {
				mSms.add(f);
			}
		}
		i.close();
	}

	private void loadEmails() {
		if (mContactHandle == null) {
			throw new RuntimeException("You must call setContactHandle() first");
		}

		mEmails = new ArrayList<ContactField>();

		// 1 = e-mail fields
		ContactFieldsIterator i = mContactAccess.getAllFields(mContactHandle, 1L, null);
		while (i.hasNext()) {
			ContactField f = i.next();
			mEmails.add(f);
		}
		i.close();
	}

	/**
	 * Ids it does not own give null, so the Activity can build its own dialogs. These ids are only
	 * shown right after the matching list is loaded, so the list passed in is not null.
	 */
	public Dialog onCreateDialog(int id, CharSequence dialogTitle) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_PHONE_LIST:
			dialog = new ContactFieldListDialog(mActivity, dialogTitle, mPhones);
			break;
		case DIALOG_SMS_LIST:
			dialog = new ContactFieldListDialog(mActivity, dialogTitle, mSms);
			break;
		case DIALOG_EMAIL_LIST:
			dialog = new ContactFieldListDialog(mActivity, dialogTitle, mEmails);
			break;
		default:
		}

		if (dialog != null) {
			// One listener serves every dialog built here, and it resolves the action at dismiss
			// time.
			dialog.setOnDismissListener(mOnDismissListener);
		}

		return dialog;
	}

	private final OnDismissListener mOnDismissListener = new OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			ContactFieldListDialog contactFieldListDialog = (ContactFieldListDialog) dialog;
			ContactField contactField = contactFieldListDialog.getSelectedContactField();

			// A dismissal without a selection gives null and starts nothing.
			if (contactField != null) {
				switch (mAction) {
				case ACTION_CALL:
					callNumber(mActivity, contactField.Data1);
					break;

				case ACTION_SEND_SMS:
					sendSms(mActivity, contactField.Data1);
					break;

				case ACTION_SEND_EMAIL:
					sendEmail(mActivity, contactField.Data1);
					break;
				}
			}
		}
	};

	public static Intent getIntentCallNumber(String number) {
		Intent i;
		// Emergency numbers get ACTION_DIAL, which only opens the dialer with the number filled
		// in; other numbers are called directly with ACTION_CALL.
		if (PhoneNumberUtils.isEmergencyNumber(number)) {
			i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		} else {
			i = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		}
		return i;
	}

	public static void callNumber(Context context, String number) {
		// Null or empty numbers are ignored.
		if (!TextUtils.isEmpty(number)) {
			Intent oIntent = ContactCallTools.getIntentCallNumber(number);
			context.startActivity(oIntent);
		}
	}

	public static Intent getIntentCallVoiceMail() {
		return new Intent(Intent.ACTION_CALL, Uri.fromParts("voicemail", "x", null));
	}

	public static void callVoiceMail(Context context) {
		context.startActivity(getIntentCallVoiceMail());
	}

	public static Intent getIntentSendSms(String number) {
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
	}

	public static void sendSms(Context context, String number) {
		if (!TextUtils.isEmpty(number)) {
			context.startActivity(getIntentSendSms(number));
		}
	}

	public static Intent getIntentSendEmail(String email) {
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
	}

	public static void sendEmail(Context context, String email) {
		if (!TextUtils.isEmpty(email)) {
			context.startActivity(getIntentSendEmail(email));
		}
	}

	public static Intent getIntentShowMap(String address) {
		String sAddress;
		try {
			// Form-encodes the address, so "10 Main St" becomes "10+Main+St" and the URI is
			// geo:0,0?q=10+Main+St, a map search rather than fixed coordinates.
			sAddress = URLEncoder.encode(address, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e); // Won't happen
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + sAddress));
	}

	public static void showMap(Context context, String address) {
		try {
			context.startActivity(getIntentShowMap(address));
		} catch (ActivityNotFoundException e) {
			Log.e("CLONEPHONE", TAG + " No application to display Map");
		}
	}

	public static void startActivity(Context context, ContactField contactField) {

		// 1 = e-mail, 2 = address, 16 = phone
		switch (contactField.Kind) {
		case 1:
			sendEmail(context, contactField.Data1);
			break;
		case 2:
			showMap(context, contactField.Data1);
			break;
		case 16:
			callNumber(context, contactField.Data1);
			break;
		// Any other kind is ignored.
		default:
			break;
		}

	}

	/**
	 * Set the new Ringtone associated with a contact
	 * @param a_ContactAccess
	 * @param a_ContactHandle
	 * @param a_Ringtone
	 */
	public static void setCustomRingtone(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle, String a_Ringtone) {
		// A null handle makes this a no-op; the ringtone and the voice-mail flag are written by
		// two separate updateField calls.
		if (a_ContactHandle != null) {
			ContactField a_Entry = new ContactField();
			a_Entry.Kind = 4096;
			a_Entry.Data1 = a_Ringtone;
			
			a_ContactAccess.updateField(a_Entry, a_ContactHandle);	
			
			// Also turn off "send to voice mail" for this contact
			setSendVoiceMail(a_ContactAccess, a_ContactHandle, false);
		}

	}
	
	/**
	 * Defines if the contact is automatically redirected to the voice mail
	 * @param a_ContactAccess
	 * @param a_ContactHandle
	 * @param a_send
	 */
	public static void setSendVoiceMail(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle, boolean a_send) {
		if (a_ContactHandle != null) {
			ContactField a_Entry = new ContactField();
			a_Entry.Kind = 8192;
			// The flag is stored in Data1 as the string "1" or "0".
			a_Entry.Data1 = a_send ? "1" : "0";
			
			a_ContactAccess.updateField(a_Entry, a_ContactHandle);	
		}

	}

}

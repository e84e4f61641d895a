/*
 * Text field that suggests contacts while the user types comma-separated recipients, and extracts
 * valid addresses from what was entered. Each constructor calls init, which sets a comma tokenizer
 * and starts an asynchronous contact query through LoadContactEmailTask; on completion the results
 * become the dropdown adapter. Suggestions are formatted as "Name <address>", the form
 * getEmailAddresses unpacks by taking the text between the angle brackets. stopProcessing cancels
 * the pending query.
 */
package com.dalvato.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.tools.EmailTools;

import java.util.ArrayList;
import java.util.List;

public class ContactEmailListAutoCompleteTextView extends MultiAutoCompleteTextView
{
	//////////////////////////////////////////////////////////////////////////////////
	//	Constants
	//////////////////////////////////////////////////////////////////////////////////

	/** The tag. */
	private static final String TAG = ContactEmailListAutoCompleteTextView.class.getSimpleName() + " - ";

	//////////////////////////////////////////////////////////////////////////////////
	//	Fields
	//////////////////////////////////////////////////////////////////////////////////	

	private Context mContext;
	/**
	 * Created and started in init, so the query is already running once construction returns.
	 */
	private LoadContactEmailTask mContactEmailTask;

	//////////////////////////////////////////////////////////////////////////////////
	//	Constructors
	//////////////////////////////////////////////////////////////////////////////////	

	public ContactEmailListAutoCompleteTextView(Context context)
	{
		super(context);

		init(context);
	}
	public ContactEmailListAutoCompleteTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}
	public ContactEmailListAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	Private Methods
	//////////////////////////////////////////////////////////////////////////////////	

	private void init(Context context)
	{
		mContext = context;

		// CommaTokenizer makes a picked suggestion replace only the text after the last comma and
		// appends ", ", so several recipients can be entered.
		setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		// The empty second argument means the debug-only extra suggestion in onQueryComplete is
		// never added from here.
		mContactEmailTask = new LoadContactEmailTask(mContext, "");
		mContactEmailTask.startQuery();		
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	Public Methods
	//////////////////////////////////////////////////////////////////////////////////	

	public void stopProcessing()
	{
		// Cancels the pending contact query by its token.
		if (mContactEmailTask != null)
			mContactEmailTask.cancel();
	}

	/**
	 * get any valid email addresses present within the entry box (comma seperated)
	 * @return the list of email addresses, or null if none
	 */
	public ArrayList<String> getEmailAddresses()
	{
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "getEmailAddresses");

		ArrayList<String> contactemailList = null;

		String contactemailText = getText().toString();
		if (TextUtils.isEmpty(contactemailText))
		{
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "getEmailAddresses contatemailText empty");
		}
		else
		{				
			// Sanity
			contactemailText = contactemailText.trim();
			if ((contactemailText.lastIndexOf(",") == (contactemailText.length() - 2) ) 
					&& (contactemailText.lastIndexOf(",") != -1))
				contactemailText = contactemailText.substring(0, contactemailText.length() - 2);

			// Parse
			String[] contactList = contactemailText.split(",");
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "getEmailAddresses parse contactList");

			if ((contactList != null) && (contactList.length > 0))
			{
				contactemailList = new ArrayList<String>(contactList.length);
				String email;

				for (int i = 0; i < contactList.length; i++)
				{
					if (!TextUtils.isEmpty(contactList[i]))
					{
						if (AppConfig.DEBUG)
							Log.d("CLONEPHONE", TAG + "getEmailAddresses parse contactList[i] " + contactList[i] + " index " + i);
						int openIndex = contactList[i].indexOf('<');
						int closeIndex = contactList[i].lastIndexOf('>');
						if ((openIndex >= 0) && (closeIndex > openIndex))
						{
							email = contactList[i].substring(openIndex + 1, closeIndex);
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG + "getEmailAddresses parsed email " + email);
						}
						else
						{
							if (AppConfig.DEBUG)
								Log.w("CLONEPHONE", TAG + "getEmailAddresses parse delimeters not found < and >");						
							email = contactList[i];
						}

						if (!contactemailList.contains(email))
						{
							if (EmailTools.isEmailValid(email))
							{
								if (AppConfig.DEBUG)
									Log.d("CLONEPHONE", TAG + "getEmailAddresses adding email " + email);	

								// Add it
								contactemailList.add(email);
							}
						}
					}
					else
					{
						if (AppConfig.DEBUG)
							Log.d("CLONEPHONE", TAG + "getEmailAddresses parse contactList empty i " + i);
					}
				}

				// An empty result becomes null, so callers get null both for empty text and for
				// text without a valid address.
				if (contactemailList.isEmpty())
					contactemailList = null;
			}
		}

		return contactemailList;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Inner classes
	//////////////////////////////////////////////////////////////////////////////////	

	private class LoadContactEmailTask implements ContactAccess.QueryHandler
	{
		/**
		 * Identifies this query to ContactAccess, both when starting and when cancelling it.
		 */
		private static final int QUERY_TOKEN = 0x52;

		/** The Android contact accessor object */
		private ContactAccess mContactAccess;

		private List<String> mEmailAddresses;
		/**
		 * Extra suggestion appended only in debug builds and only when non-empty.
		 */
		private String mAutoCompleteEmail; 

		public LoadContactEmailTask(Context context, String a_AutoCompleteEmail)
		{
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "LoadContactEmailTask");

			mContactAccess = ContactAccessFactory.create(context);
			mAutoCompleteEmail = a_AutoCompleteEmail;
		}

		public void startQuery()
		{
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "startQuery");

			// Set the contact access query handler
			mContactAccess.setQueryHandler(this);

			mContactAccess.startContactListWithEmailQuery(QUERY_TOKEN, null, null, null);
		}

		public void cancel()
		{
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "cancel");

			// Cancel the contact access query
			mContactAccess.cancelOperation(QUERY_TOKEN);
		}

		@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onQueryComplete");

			// A null cursor still leads to an adapter being set, over a list holding at most the
			// debug entry; a cursor with no rows instead returns early and leaves any previous
			// adapter in place.
			mEmailAddresses = new  ArrayList<String>();
			if (cursor != null)
			{
				Log.d("CLONEPHONE", TAG + "onQueryComplete par cursor");
				if (cursor.moveToFirst())
				{
					String contactName;
					String emailAdr;
					String sTemp;
					do
					{
						// make a displayName email and add to email list
						contactName = cursor.getString(1);
						emailAdr = cursor.getString(4);
						sTemp = null;
						if (!TextUtils.isEmpty(contactName))
							sTemp = contactName;
						if (!TextUtils.isEmpty(emailAdr))
							sTemp = (sTemp == null) ? "<" + emailAdr + ">" : sTemp + " <" + emailAdr + ">";

						if (!TextUtils.isEmpty(sTemp))
							mEmailAddresses.add(sTemp);
					}
					while (cursor.moveToNext());
					cursor.close();
				}
				else
				{
					cursor.close();
					return;
				}
			}

			// Auto complete for debug
			if (AppConfig.DEBUG  && !TextUtils.isEmpty(mAutoCompleteEmail))
				mEmailAddresses.add(mAutoCompleteEmail);

			// If no contact selected and if only one email present
			if (TextUtils.isEmpty(getText()) && (mEmailAddresses.size() == 1))
				setText(mEmailAddresses.get(0));

			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(ContactEmailListAutoCompleteTextView.this.mContext, android.R.layout.simple_dropdown_item_1line,
							mEmailAddresses);

			setAdapter(adapter);
		}
	}
}

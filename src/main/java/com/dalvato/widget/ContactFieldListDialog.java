/*
 * Dialog that lists a contact's fields and lets the user pick one. onCreate fills the list through
 * PhoneNumberAdapter, which shows each field's Data1 text with an icon, and a row click stores its
 * position and dismisses the dialog. The caller reads the choice with getSelectedContactField
 * after dismissal and gets null if the dialog closed without a click.
 */
package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.contact.ContactAccess.ContactField;

import java.util.ArrayList;

import uk.co.ee.clonephone.R;

/**
 * This dialog permits to chose among all the contact methods a phone has and returns the chosen one
 */
public class ContactFieldListDialog extends Dialog implements AdapterView.OnItemClickListener
{
	//////////////////////////////////////////////////////////////////////////////////
	//	Fields
	//////////////////////////////////////////////////////////////////////////////////	

	private final Context mContext;
	private final CharSequence mTitle;
	private final ArrayList<ContactField> mContactFields;
	/**
	 * Position of the clicked row in mContactFields, or -1 while nothing has been chosen.
	 */
	private int mSelectedPos;

	//////////////////////////////////////////////////////////////////////////////////
	//	Constructors
	//////////////////////////////////////////////////////////////////////////////////	

	public ContactFieldListDialog(Context context, CharSequence title, ArrayList<ContactField> contactFields)
	{
		super(context);

		mContext = context;
		mTitle = title;
		mContactFields = contactFields;
		mSelectedPos = -1;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	Override Methods
	//////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.methods_list_dlg);

		// The title view is styled only when a title was given: text size 22 scaled pixels and
		// opaque white.
		if (mTitle != null)
		{
			final TextView title = (TextView) findViewById(android.R.id.title);
			title.setText(mTitle);
			title.setTextSize(22);
			title.setTextColor(0xFFFFFFFF);
		}

		// The layout must contain android.R.id.list, and android.R.id.title when a title is given,
		// since neither lookup is checked for null.
		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new PhoneNumberAdapter(mContext, mContactFields));
		list.setOnItemClickListener(this);
	}	

	@Override
	public void show()
	{
		super.show();

		// Reset after super.show so a previous choice does not carry into a new showing; closing
		// without clicking a row then makes getSelectedContactField return null.
		mSelectedPos = -1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mSelectedPos = position;
		// The position is recorded before dismissing so anything reacting to the dismissal can
		// already read the choice.
		this.dismiss();
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	Public Methods
	//////////////////////////////////////////////////////////////////////////////////		

	/**
	 * Gets the selected contact field
	 */
	public ContactField getSelectedContactField()
	{
		// Indexes the same list the adapter shows, so the clicked position and the list index
		// match.
		return (mSelectedPos == -1) ? null : mContactFields.get(mSelectedPos);
	}	

	//////////////////////////////////////////////////////////////////////////////////
	//	Inner Classes
	//////////////////////////////////////////////////////////////////////////////////		

	public static class PhoneNumberAdapter extends BaseAdapter
	{
		private final ArrayList<ContactField> mContactFields;
		private final LayoutInflater mInflater;

		/**
		 * Constructor
		 * 
		 * @param context		
		 * @param contactFields	The array of contactFields
		 */
		public PhoneNumberAdapter(Context context, ArrayList<ContactField> contactFields)
		{
			mContactFields = contactFields;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Gets count of contact methods
		 */
		public int getCount()
		{
			return mContactFields.size();
		}

		public Object getItem(int position)
		{
			// Returns the position itself rather than the field; the data is read through
			// getSelectedContactField or the list.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * {@inheritDoc}
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// A ViewHolder keeps references to children views to avoid unnecessary calls
			// to findViewById() on each row.
			if (convertView == null) 
			{
				// Inflated with a null parent, so the row's root layout attributes are not applied
				// and the ListView supplies default layout parameters.
				convertView = mInflater.inflate(R.layout.methods_list_item, null);

				holder = new ViewHolder();									
				holder.text = (TextView) convertView.findViewById(R.id.text);													
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);									

				convertView.setTag(holder);
			} 
			else
				holder = (ViewHolder) convertView.getTag();

			// Each row shows the field's Data1 value, with the icon resource from
			// getIconForContactField.
			holder.text.setText(mContactFields.get(position).Data1);
			holder.icon.setImageResource(getIconForContactField(mContactFields.get(position)));

			return convertView;
		}			

		//////////////////////////////////////////////////////////////////////////////////
		//	Inner Classes
		//////////////////////////////////////////////////////////////////////////////////	

		/**
		 * The view holder to remember references to the dialog children views
		 */
		private static class ViewHolder
		{
			public TextView text;
			public ImageView icon;			
		}	

		/**
		 * Gets the icon for a given type of contact field, 0 when there is none
		 */
		private static int getIconForContactField(ContactField contactField)
		{
			int imageResource = 0;

			if (contactField.Kind == 16)
			{
				switch (contactField.Type)
				{
								default:				
									break;
				}
			}
			else // other kinds
			{
				switch (contactField.Type)
				{
								default:				
									break;
				}			
			}

			return imageResource;
		}	
	}
}

/*
 * Queries contact accounts through ContactAccountFactory, shows them through a list adapter and
 * reports the ones the user checked. onCreate must run first, because it stores the parent
 * activity and callback and fills mContactAccounts. createAdapter hands that list to the adapter,
 * and managedCheckedItem indexes it by list position. setAccountFilter and mReadOnlyFilter only
 * affect the query if they are set before onCreate, and managedCheckedItem turns the checked
 * positions into an account array for IActionClick.saveSelectedData.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.clonephone.R;

public class BContactAccountChooserActivity
{
	/**
	 * Receives the accounts the user checked; managedCheckedItem calls saveSelectedData with an
	 * array that is empty when nothing is checked.
	 */
	public interface IActionClick
	{
		void saveSelectedData(ContactAccount[] a_Selected);

		ContactAccount[] loadSelectedData();
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////////////////////
	/** The tag. */
	private static final String TAG = BContactAccountChooserActivity.class.getSimpleName() + " - ";
	/**
	 * Default account filter, used until setAccountFilter receives a non-empty value.
	 */
	private static final String DEFAULT_ACCOUNT_FILTER_STRING = ".voxsyncadapter";

	//////////////////////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Hold the account instances.
	 */
	public ArrayList<ContactAccount> mContactAccounts;

	/** The parent activity */
	protected Activity mParent;
	/**
	 * May be null, in which case managedCheckedItem builds the selection but delivers it nowhere.
	 */
	protected IActionClick mIActionClick;

	/**
	 * Read-only filter passed to the account query.
	 */
	public boolean mReadOnlyFilter = false;

	/**
	 * Account filter passed to the account query.
	 */
	private String mAccountFilter = DEFAULT_ACCOUNT_FILTER_STRING;

	//////////////////////////////////////////////////////////////////////////////////
	// External Methods
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the account filter used by the query; an empty filter is ignored.
	 */
	public void setAccountFilter(final String a_AccountFilter)
	{
		// Null and empty strings both keep the current filter, so this method never leaves the
		// filter empty.
		if (!TextUtils.isEmpty(a_AccountFilter))
		{
			mAccountFilter = a_AccountFilter;
		}
		else
		{
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "setAccountFilter unable to set empty account filter");
		}
	}

	/**
	 * Queries the contact accounts.
	 * 
	 * @param a_Parent
	 *            The parent activity
	 * @return true if accounts are available else false
	 */
	public boolean onCreate(final Bundle savedInstanceState, final Activity a_Parent,
			final IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig)
	{
		// Same as the five-argument overload with a_AccountsNotEmpty false.
		return onCreate(savedInstanceState, a_Parent, a_IActionClick, a_ContactAccountParserConfig, false);
	}

	/**
	 * Queries the contact accounts.
	 * 
	 * @param a_Parent
	 *            The parent activity
	 * @return true if accounts are available else false
	 */
	public boolean onCreate(final Bundle savedInstanceState, final Activity a_Parent,
			final IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig,
			boolean a_AccountsNotEmpty)
	{
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");

		boolean hasAccounts = false;
		mParent = a_Parent;
		mIActionClick = a_IActionClick;

		// Get the accounts
		mContactAccounts = ContactAccountFactory.queryContactAccounts(
				mParent,
				mAccountFilter,
				mReadOnlyFilter,
				a_ContactAccountParserConfig,
				a_AccountsNotEmpty);

		// Null and empty results both make the method return false, so callers should build the
		// adapter or handle checks only after it returned true.
		if (mContactAccounts == null)
		{
			if (AppConfig.DEBUG)
				Log.w("CLONEPHONE", TAG + "onCreate contactAccount null, so finish");			
		}
		else if (mContactAccounts.size() <= 0)
		{
			if (AppConfig.DEBUG)
				Log.w("CLONEPHONE", TAG + "onCreate no contactAccount available, so finish");
		}
		else
			hasAccounts = true;

		return hasAccounts;
	}

	/**
	 * Passes the checked accounts to the action handler.
	 * 
	 * @param a_CheckedItemPositions
	 *            The item positions
	 */
	public void managedCheckedItem(final SparseBooleanArray a_CheckedItemPositions)
	{
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "managedCheckedItem");

		if (a_CheckedItemPositions == null)
		{
			if (AppConfig.DEBUG)
				Log.e("CLONEPHONE", TAG + "managedCheckedItem FAILED invalid parameter");
		}
		else
		{
			// The array length is the number of checked positions, so entries stored with a
			// false value (checked then unchecked) are skipped. For example, if positions 0 and
			// 2 were checked and 2 was then unchecked, the result is [account 0].
			int selectedCount = 0;
			// SparseBooleanArray.get returns false for positions never stored, so untouched rows
			// count as unchecked, and checked positions at or beyond the list size are ignored.
			// The first pass only counts, so the array can be sized exactly before the second pass
			// fills it.
			for (int i = 0; i < mContactAccounts.size(); i++)
			{
				if (a_CheckedItemPositions.get(i))
					selectedCount++;
			}
			final ContactAccount[] selectedContactAccount = new ContactAccount[selectedCount];
			int selectedIndex = 0;

			for (int i = 0; i < mContactAccounts.size(); i++)
			{
				if (a_CheckedItemPositions.get(i))
				{
					selectedContactAccount[selectedIndex] = mContactAccounts.get(i);
					selectedIndex++;
				}
			}

			if (mIActionClick != null)
				mIActionClick.saveSelectedData(selectedContactAccount);
		}
	}

	public ContactAccountAdapter createAdapter(final Context a_Context, final int a_idRes)
	{
		return createAdapter(a_Context, a_idRes, false);
	}
	/**
	 * With a_Exploded true each row also shows the account name, type, authority and read-only
	 * flag; the two-argument overload passes false.
	 */
	public ContactAccountAdapter createAdapter(final Context a_Context, final int a_idRes,
			final boolean a_Exploded)
	{
		// The adapter keeps this same list, and bindView rewrites displayLabel on its account
		// objects, so accounts later passed to saveSelectedData carry any localized label already
		// shown.
		return new ContactAccountAdapter(a_Context, a_idRes, mContactAccounts, a_Exploded);
	}
	
	/**
	 * Adapter showing the contact accounts.
	 */
	private static class ContactAccountAdapter extends ArrayAdapter
	{
		private Context mContext;
		/**
		 * Layout resource inflated for each new row.
		 */
		private int midRes = -1;
		private List<ContactAccount> mListContactAccounts;
		private final LayoutInflater mInflater;
		private boolean mExploded;

		public ContactAccountAdapter(final Context a_Context, final int a_idRes,
				final List<ContactAccount> a_ListContactAccounts, final boolean a_Exploded)
		{
			super(a_Context, a_idRes, a_ListContactAccounts);
			mContext = a_Context;
			midRes = a_idRes;
			mListContactAccounts = a_ListContactAccounts;
			mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mExploded = a_Exploded;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;
			// Recycled rows keep the Holder tag set in newView, so only new rows are inflated;
			// bindView then overwrites every child view the layout has.
			if (convertView == null)
			{
				v = newView(position, parent);
			}
			else
			{
				v = convertView;
			}
			bindView(v, position);

			return v;
		}

		public View newView(final int a_Position, final ViewGroup a_Parent)
		{
			final View res = mInflater.inflate(midRes, a_Parent, false);
			// The Holder is stored as the tag so bindView reaches the child views without
			// searching again.
			res.setTag(new Holder(res));

			return res;
		}

		public void bindView(final View a_View, final int a_Position)
		{
			final Holder h = (Holder) a_View.getTag();

			// Each child view is optional: Holder leaves a field null when the row layout lacks
			// that id, and the matching step is skipped.
			if (h.name != null)
			{
				// The label may be the name of a string resource, use the localized text if so
				int resId = 0;
				if (!TextUtils.isEmpty(mListContactAccounts.get(a_Position).displayLabel))
					resId =
							mContext.getResources().getIdentifier(
									mListContactAccounts.get(a_Position).displayLabel.toString(),
									"string",
									mContext.getPackageName());
				// The label is replaced on the account itself, so the localized text is kept for
				// later binds. For example, a label equal to a string resource name is shown as
				// that resource's text in the current locale, while a label matching no resource
				// gives id 0 and is shown unchanged.
				if (resId > 0)
					mListContactAccounts.get(a_Position).displayLabel = mContext.getResources().getString(resId);

				h.name.setText(mListContactAccounts.get(a_Position).displayLabel);				
			}
			if (h.details != null)
			{
				// The else branch clears the text because a recycled row may still hold another
				// account's name.
				if (mExploded || mListContactAccounts.get(a_Position).isNameVisible() )
					h.details.setText(mListContactAccounts.get(a_Position).name);
				else
					h.details.setText(""); // ensure empty text		
			}
			if (h.type != null)
			{
				// In exploded mode the type line reads "type (authority)", with " (Readonly)"
				// appended for read-only accounts; otherwise the view is hidden.
				if (mExploded)
				{
					if (mListContactAccounts.get(a_Position).readOnly)
					{
						h.type.setText(mListContactAccounts.get(a_Position).type
								+ " ("
								+ mListContactAccounts.get(a_Position).authority
								+ ") (Readonly)");	
					}
					else
					{
						h.type.setText(mListContactAccounts.get(a_Position).type
								+ " ("
								+ mListContactAccounts.get(a_Position).authority
								+ ")");	
					}
				}
				else
					h.type.setVisibility(View.GONE);
			}
			if (h.icon != null)
				h.icon.setImageDrawable(mListContactAccounts.get(a_Position).icon);
		}

		/**
		 * Caches the row's child views; any of them is null when the layout has no view with that
		 * id.
		 */
		private static class Holder
		{
			public TextView name;
			public ImageView icon;
			public TextView details;
			public TextView type;

			public Holder(final View a_View)
			{
				name = (TextView) a_View.findViewById(R.id.name);
				icon = (ImageView) a_View.findViewById(R.id.icon);
				details = (TextView) a_View.findViewById(R.id.details);
				type = (TextView) a_View.findViewById(R.id.type);
			}
		}
	}
}

/*
 * Fills a list of data categories, each row showing a name, an icon and a size in parentheses, or
 * a progress bar in place of the size after refresh(true). Icons and sizes are parallel arrays
 * indexed by row position, so they must be at least as long as the names array.
 */
package com.dalvato.clonephone;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

public class MainDbArrayAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;

	private int mLayout;

	private int[] mSelectedIcon;

	private long[] mDbSize;

	private Context mContext;

	/**
	 * Read by every getView call and changed only through refresh(boolean).
	 */
	private boolean mShowProgressbar = false;
	
	/**
	 * The row being built by the latest getView call; initFonts reads it, so it is only meaningful
	 * during that call.
	 */
	View view;

	public MainDbArrayAdapter(Context context, int resource,
			int textViewResourceId, String[] objects, int[] icons,
			long[] dbSize) {
		super(context, resource, textViewResourceId, objects);
		mContext = context;
		mLayout = resource;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedIcon = icons;
		mDbSize = dbSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call; convertView is not reused.
		view = (View) mInflater.inflate(mLayout, parent,
				false);

		final TextView textView = (TextView) view
				.findViewById(R.id.database_name);

		final ImageView iconView = (ImageView) view.findViewById(R.id.icon);

		textView.setText(getItem(position));
		iconView.setImageResource(mSelectedIcon[position]);

		final TextView sizeTextView = (TextView) view
				.findViewById(R.id.sizetext);

		final ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.database_animation);

		if (mShowProgressbar) {
			progressBar.setVisibility(View.VISIBLE);
			sizeTextView.setVisibility(View.GONE);

		} else {
			progressBar.setVisibility(View.GONE);
			sizeTextView.setVisibility(View.VISIBLE);
			// The size is shown as the raw number, so 42 appears as "(42)".
			sizeTextView.setText("(" + mDbSize[position] + ")");
		}
		
		try { 
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE"," getView ",e);
		}

		// The tag holds the row's icon view for code that later gets the row.
		view.setTag(iconView);

		return view;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Sets the display mode, then redraws all rows; refresh() redraws while keeping the current
	 * mode.
	 */
	public void refresh(boolean a_showProgressBar) {
		mShowProgressbar = a_showProgressBar;
		notifyDataSetChanged();
	}
	
	private void initFonts() {
		Typeface font = AppResProxy.getFont(mContext, mContext.getString(R.string.font_arial_bold));
		final TextView txt = (TextView)view.findViewById(R.id.database_name);
		txt.setTypeface(font);
		font = AppResProxy.getFont(mContext, mContext.getString(R.string.font_arial));
		final TextView txt1 = (TextView)view.findViewById(R.id.sizetext);
		txt1.setTypeface(font);
	}

}

/*
 * Builds each row of a list of data types that can be selected. A row has a name, a checked or
 * unchecked icon, an optional line of extra text, and either a count in brackets or a spinner.
 * Icons, counts and ids come from parallel arrays indexed by list position, while the picker
 * object decides which rows are media, music or events and which are checked. Callers redraw the
 * list through refresh, and the two-argument form marks one row, matched by id, as busy. Each
 * getView call inflates a new row into the view field, which initFonts then reads, so fonts can
 * only be applied after that inflation.
 */
package com.dalvato.clonephone;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;
import com.dalvato.app.BAppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.pim.event.CalendarTools;

import uk.co.ee.clonephone.R;

public class DbArrayAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;
	private Context mContext;
	private int[] mSelectedIcon;
	private int[] mUnselectedIcon;
	/**
	 * A value of -1 at a position means the count is not known yet, and that row shows the spinner
	 * instead of a number.
	 */
	private long[] mDbSize;
	private View view;
	private boolean showProgressBar = false;
	/**
	 * Row id compared with mDbIds while showProgressBar is true; it stays -1 until
	 * refresh(boolean, int) sets it.
	 */
	private int token = -1;
	private boolean mWifiEnabled;
	private int[] mDbIds;
	private DbSelectionActivity.PickerInf mPickerInf;
	private int mLayout;

	/**
	 * The icon, size and id arrays are read at the same position as a_DbNames, so each needs at
	 * least as many entries as there are names, or getView throws ArrayIndexOutOfBoundsException.
	 */
	public DbArrayAdapter(Context a_Context, int a_Resource, int a_TextViewResourceId, String[] a_DbNames,
			DbSelectionActivity.PickerInf dbPickerInf, int[] a_SelectedIcon,
			int[] a_UnselectedIcon, long[] a_DbSize, int[] a_DbIds) {
		super(a_Context, a_Resource, a_TextViewResourceId, a_DbNames);
		mContext = a_Context;
		mLayout = a_Resource;
		mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPickerInf = dbPickerInf;
		mSelectedIcon = a_SelectedIcon;
		mUnselectedIcon = a_UnselectedIcon;
		mDbSize = a_DbSize;
		mDbIds = a_DbIds;
		refreshWifiStatus(a_Context);
	}

	public void refreshWifiStatus(Context a_Context) {
		mWifiEnabled = PhoneStateManager.isWifiNetWork(a_Context);
	}

	@Override
	public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
		view = mInflater.inflate(mLayout, a_Parent, false);

		TextView tv = (TextView) view.findViewById(R.id.database_name);
		ImageView iconIm = (ImageView) view.findViewById(R.id.icon);
		
		tv.setText(this.getItem(a_Position));
		
		if(mPickerInf.isMedia(a_Position)){
			TextView textTv = (TextView)view.findViewById(R.id.text);
			textTv.setVisibility(View.VISIBLE);
			// With multiselection on, a media row shows how many items are picked and an arrow
			// icon in place of a checked or unchecked state.
			if(BAppConfig.MULTIMEDIA_MULTISELECTION){
				String selected = getContext().getString(R.string.item_selected);
				textTv.setText(String.format(selected, mPickerInf.getItemCount(a_Position)));
				
				iconIm.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_arrow));
			}
			else{
				textTv.setVisibility(View.GONE);
				if (mPickerInf.isChecked(a_Position)) {
					iconIm.setImageResource(mSelectedIcon[a_Position]);
				}
				else {
					iconIm.setImageResource(mUnselectedIcon[a_Position]);
				}
			}
		}
		else if(mPickerInf.isMusic(a_Position)){
			TextView textTv = (TextView)view.findViewById(R.id.text);
			textTv.setVisibility(View.GONE);
			if (mPickerInf.isChecked(a_Position)) {
				iconIm.setImageResource(mSelectedIcon[a_Position]);
			}
			else {
				iconIm.setImageResource(mUnselectedIcon[a_Position]);
			}
		}
		else{
			if (mPickerInf.isChecked(a_Position)) {
				iconIm.setImageResource(mSelectedIcon[a_Position]);
			}
			else {
				iconIm.setImageResource(mUnselectedIcon[a_Position]);
			}
		}
		// This is the same R.id.text view used in the branches above. This block runs after them
		// and sets its final visibility for every row but a media row showing its item count.
		TextView text = (TextView)view.findViewById(R.id.text);
		// Show the selected calendar name, when the user has picked one
		if(mPickerInf.isEvent(a_Position)){
			CalendarTools.TCalendar cal = CalendarTools.TCalendar.loadFromPrefs(mContext);
			if(!TextUtils.isEmpty(cal._name) && !mPickerInf.IsCalendarRemoved()){
				text.setText(Html.fromHtml((mContext.getResources().getString(R.string.calendar_selected_name,cal._name))));
				text.setVisibility(View.VISIBLE);
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPickerInf.checkCalendar();
					}
				});
			}
			else{
				text.setVisibility(View.GONE);
			}			
		}
		else if(!(mPickerInf.isMedia(a_Position) && BAppConfig.MULTIMEDIA_MULTISELECTION)){
			text.setVisibility(View.GONE);
		}
		
		TextView sizetext = (TextView) view.findViewById(R.id.sizetext);
		ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.database_animation);
		

		// Example: after refresh(true, 3) the row whose id is 3 shows the spinner even with a
		// known size, while another row with a size of 120 shows (120).
		if ((((mDbSize[a_Position] == -1)))
				|| ((((showProgressBar == true)) && ((mDbIds[a_Position] == token))))) {
			progressbar.setVisibility(View.VISIBLE);
		} else {
			progressbar.setVisibility(View.GONE);
			sizetext.setVisibility(View.VISIBLE);
			sizetext.setText("(" + mDbSize[a_Position] + ")");
		}

		// A font loading error is logged and the row is still returned, with default fonts on any
		// view not yet styled.
		try{
			initFonts();
		}catch(Exception ex){
			Log.e("CLONEPHONE", " getView ", ex);
		}
		// Code holding the returned row can reach its icon through the tag without another lookup.
		view.setTag(iconIm);
		return view;
	}
	
	public void refresh(){
		notifyDataSetChanged();
	}

	/**
	 * notifyDataSetChanged makes the list call getView again for visible rows, which then read the
	 * new flag and token.
	 */
	public void refresh(boolean a_showProgressBar, int a_token) {
		showProgressBar = a_showProgressBar;
		token = a_token;
		notifyDataSetChanged();
	}
	
	private void initFonts(){
		Typeface faceArial = AppResProxy.getFont(mContext,
				mContext.getResources().getString(R.string.font_arial_bold));
		
		TextView txt = (TextView) view.findViewById(R.id.database_name);
		txt.setTypeface(faceArial);
		faceArial = AppResProxy.getFont(mContext, mContext.getString(R.string.font_arial));
		TextView txt1 = (TextView) view.findViewById(R.id.sizetext);
		txt1.setTypeface(faceArial);
	}
	
}

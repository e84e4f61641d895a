package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.BAppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncCalendarObserver;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.ee.clonephone.R;

public class CalendarSelection extends Activity {
	
	ArrayList<CalendarTools.TCalendar> _calendars = new ArrayList<CalendarTools.TCalendar>();
	CalendarTools.TCalendar _Savedcalendar;

	/** Tag */
    private static final String TAG = "CalendarSelection - ";
    
	/** Intent extra telling whether the calendar selection is allowed */
	public static final String ALLOW_SELECTION = "allow_selection";
    /** request code for the new calendar confirmation popup */
    private static final int REQUEST_CODE_NEW_CALENDAR_SELECTED = 101;
    /** request code for the popup shown when no calendar is selected and back is pressed */
    private static final int REQUEST_CODE_CALENDAR_NOT_SELECTED = 102;
    
    protected Context _context;
    /** position of the selected calendar */
    int _position = -1;
	/** Object to store async task controls. */
    private CalendarAnalysisAsync _calendarAsync = null;
	/** link to the selected checkbox */
	private CheckedTextView _selection = null;
	private ProgressBar _progressIcon;
	private TextView _empty_calendar, _intro_calendar;
	private ListView _list_calendar;
	private Button _buttonOK, _buttonCancel;
	/** Flag to know if the selection is switch on */
	private boolean _allowSelection;
	/** State of the Calendar displayed on the screen */
	private int _calendarState = -1;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onCreate");

		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	_context = this;   	
    	setContentView(R.layout.calendar_selection_activity);
    	
        // Get incoming Intent
        final Intent intent = getIntent();
        
        // Get section title and set
        final TextView title = (TextView) findViewById(R.id.sectionTitleText);
        title.setText(R.string.clone_event);
        
        _progressIcon = (ProgressBar) findViewById(R.id.progressbar);
        _progressIcon.setVisibility(View.VISIBLE);
        
        // Must wait for the call to doInBackground() to be complete before displaying views.
        _empty_calendar = (TextView)findViewById(R.id.calendar_empty);
        _empty_calendar.setVisibility(View.GONE);
        _intro_calendar = (TextView)findViewById(R.id.calendar_intro);
        _intro_calendar.setVisibility(View.VISIBLE);
        _list_calendar = (ListView)findViewById(R.id.calendar_list);
        _list_calendar.setItemsCanFocus(false);
        _list_calendar.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The list stays hidden until onPostExecute hands the analysis result to
        // manageCalendarState.
        _list_calendar.setVisibility(View.GONE);
        
        _allowSelection = intent.getBooleanExtra(ALLOW_SELECTION, false);
        // A font failure is logged so the screen still opens with default fonts.
        try {	
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE",TAG +" onCreate ", e);
		}
		
		_buttonOK = (Button) findViewById(R.id.button_positive);
		_buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelection(true, false);
			}
		});
		_buttonCancel = (Button) findViewById(R.id.button_negative);
		_buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelection(false, false);
			}
		});
        
		// Load the previously saved calendar
        _Savedcalendar = CalendarTools.TCalendar.loadFromPrefs(this);
		
		// _Savedcalendar is loaded before the task starts, since getView and onSelection read its
		// id.
		asyncCalendarAnalysis();
    }

    @Override
    protected void onPause()
    {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onPause");  
    	
		if (_calendarAsync != null) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onPause: cancelling async task.");    		
			// cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask skips
			// onPostExecute, so the list is not filled once the screen has paused.
			_calendarAsync.cancel(false);
		}
    	
    	super.onPause();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Restart the analysis if a pause cancelled it before its result was shown.
    	if (_calendarAsync != null && _calendarAsync.isCancelled() && _calendarState == -1) {
    		asyncCalendarAnalysis();
    	}
    }
    
    /**
     * A dialog box selection is performed
     * Save the selected calendar
     * @param a_bPositive included dialog box button selected
     * @param a_newCalendarSelected true when the change of calendar has already been confirmed
     */
    protected void onSelection(boolean a_bPositive, boolean a_newCalendarSelected)
    {
    	// _position stays -1 until a row is checked, so pressing OK before the list is shown acts
    	// like cancel.
    	if (a_bPositive && _selection != null && _position >= 0 && _position < _calendars.size()) {
    		// The checked view's text is compared with the name at _position, since both are set
    		// separately by getView and the click handler. A mismatch closes as RESULT_CANCELED
    		// rather than saving another calendar.
    		String text = _selection.getText().toString(); 
    		CalendarTools.TCalendar calendar = _calendars.get(_position);
    		// Check that the selected calendar associated to the cloning is the same as the calendar selected from
    		// the user interface
    		if (calendar._name.equals(text)) {
    			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onSelection: saving with calendar " + calendar.toString());
    			// Ask for confirmation if the calendar selected is different from the saved calendar
    			if (_Savedcalendar._id == null || _Savedcalendar._id.equals(calendar._id) || a_newCalendarSelected || _calendarState == 6) {
    				CalendarTools.setCalendar(_context, calendar);
    				setResult(RESULT_OK);
    				finish();
    			} else { // another calendar selected
    				PopupActivity.launchPopupNoTitle(this, R.string.new_calendar_selected, R.string.ok, 0, REQUEST_CODE_NEW_CALENDAR_SELECTED);
    			}
    		} else {
    			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onSelection: calendar selection mismatch " + text + " and " + calendar.toString());
        		setResult(RESULT_CANCELED);
        		finish();
    		}
    	} else {
    		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onSelection: selection cancelled.");
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    }
    
    /**
     * Asynchronous task to analyse the calendars. We must wait for this step
     * to be finished before displaying the list
     */
    protected void asyncCalendarAnalysis()
    {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"asyncCalendarAnalysis");
        if (_calendarAsync != null) {
    		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onPause: cancelling async task.");    		
    		_calendarAsync.cancel(false);
    	}
    	
    	_calendarAsync = new CalendarAnalysisAsync();
    	_calendarAsync.execute();
    }
    
    /**
     * Get from the asynchronous task the calendar analysis result
     * @param a_state state returned by CalendarTools.checkCalendarState
     * @param a_calendars
     */
    protected void manageCalendarState(int a_state, ArrayList<CalendarTools.TCalendar> a_calendars)
    {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"manageCalendarState with state " + a_state);
    	
    	// _calendarState stays -1 until the analysis finishes. onSelection, getView and the Back
    	// handling read it.
    	_calendarState = a_state;
    	// State 1 shows the empty message and hides both buttons. States 2, 3, 5 and 6 list the
    	// calendars. Any other value leaves the list hidden with only the intro shown.
    	switch (a_state) {
    	case 1:
    		_intro_calendar.setVisibility(View.GONE);
    		_buttonOK.setVisibility(View.GONE);
    		_buttonCancel.setVisibility(View.GONE);
    		_empty_calendar.setVisibility(View.VISIBLE);
    		break;
    	case 2:
    	case 3:
    	case 5:
    	case 6:
    		if (a_state == 6) {
    			((TextView)findViewById(R.id.calendar_intro)).setText(R.string.calendar_removed_undecided_intro);
    		}
    		// Names and ids share an index so getView can match a row against the saved calendar
    		// id.
    		String[] calendarNames = new String[a_calendars.size()];
    		String[] calendarIds = new String[a_calendars.size()];
    		for (int i=0; i<calendarNames.length; i++) {
    			calendarNames[i] = a_calendars.get(i)._name;
    			calendarIds[i] = a_calendars.get(i)._id;
    		}
    		_list_calendar.setAdapter(new MyArrayAdapter(this, R.id.calendar_name, calendarNames, calendarIds));
    		_list_calendar.setVisibility(View.VISIBLE);
    		break;
		default:
			break;
    	}
    }

    protected class MyArrayAdapter extends ArrayAdapter<String> {
    	Context _context;
    	String[] _Namearray;
    	String[] _IdArray;

    	public MyArrayAdapter(Context context, 
        		int textViewResourceId,
        		String[] nameObjects, String[] idObjects) {
            // The row layout and the text view id match the ones getView inflates and fills.
            super(context, R.layout.calendars_list, textViewResourceId, nameObjects);
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"MyArrayAdapter");
            _context = context;
            _Namearray = nameObjects;
            _IdArray = idObjects;
        }
   
        public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			View view = convertView;
			try
			{			
				// An out-of-range position is logged and convertView is returned as is.
				if(pos<0 || pos>=_Namearray.length) {
					Log.e("CLONEPHONE", TAG+"MyArrayAdapter.getView bad position: " + position);
				} else {
					if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"MyArrayAdapter.getView view = "+ view);
					if (view == null) {    	            
			            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(R.layout.calendars_list, null);
					}				

					final CheckedTextView chkBox = (CheckedTextView) view.findViewById(R.id.calendar_name);
					chkBox.setText(_Namearray[pos]);
					// Check the saved calendar, or the first one when none is saved
					if (!TextUtils.isEmpty(_Savedcalendar._id) && _calendarState != 6) {
						if (_selection == null && _Savedcalendar._id.equals(_IdArray[pos])) {
							if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getView: comparing saved calendar "
									+ _Savedcalendar.toString());
							// Setting _position and _selection while drawing is what lets OK save
							// without the user touching the list.
							_position = pos;
							_selection = chkBox;
						}
					}
					else if (_selection == null) {
						// In state 6 the saved id is ignored, so the first row drawn while nothing
						// is selected becomes the default choice.
						_position = pos;
						_selection = chkBox;
					}
					chkBox.setChecked(pos == _position);
					if (pos == _position) _selection = chkBox;
					
			        chkBox.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							//deselect current if any
							if(_selection != null) _selection.setChecked(false);	
							_selection = (CheckedTextView)v;
							// pos is captured for each bind, so a recycled view gets a new
							// listener holding its current position.
							_position = pos;
							_selection.setChecked(true);
						}
					});
				}
			}
			catch(Exception e) 
			{
				Log.e("CLONEPHONE", TAG+"MyArrayAdapter.getView exception", e);
			}

	        // A font failure on a row is logged and the row is still returned.
	        try {	
	        	initFonts(view);
	        } catch (Exception e) {
	        	Log.e("CLONEPHONE"," getView ", e);
	        }
	        
	        return view;
		}
        
        private void initFonts(View view){  
        	Typeface font = AppResProxy.getFont(CalendarSelection.this,
        			CalendarSelection.this.getString(R.string.font_arial));

        	TextView txt = (TextView)view.findViewById(R.id.calendar_name);
        	txt.setTypeface(font);
        }
    }

    /**
	 * Inner class to perform the calendar analysis.
	 */
    protected class CalendarAnalysisAsync extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Starts at 1, the empty-list state in manageCalendarState.
    	 */
    	int _state = 1;
    	
        @Override
        protected void onPreExecute()
        {
        	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"CalendarAnalysisAsync.onPreExecute");
    		_progressIcon.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"CalendarAnalysisAsync.doInBackground");
        	
        	// Check the calendar state and fill the calendar list
        	_state = CalendarTools.checkCalendarState(_context, _calendars, _allowSelection);

        	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"CalendarAnalysisAsync.doInBackground: state = "
        			+ _state + ", calendars size = " + _calendars.size());
        	return null;
        }
        
		@Override
		protected void onPostExecute(Void result) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"CalendarAnalysisAsync.onPostExecute");
			_progressIcon.setVisibility(View.GONE);
			manageCalendarState(_state, _calendars);
		}
		
	}

	private void initFonts() {
		Typeface font = AppResProxy.getFont(this,
				getString(R.string.font_ee_nobblee_bold));

		TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(font);
		Button button = (Button) findViewById(R.id.button_positive);
		button.setTypeface(font);

		font = AppResProxy.getFont(this, getString(R.string.font_arial));
		txt = (TextView) findViewById(R.id.calendar_intro);
		txt.setTypeface(font);
		txt = (TextView) findViewById(R.id.calendar_empty);
		txt.setTypeface(font);
	}


    /**
     * Handles callbacks from activities started from within this one
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onActivityResult requestCode "+requestCode+"  resultCode "+resultCode);
        switch (requestCode) { 
        case REQUEST_CODE_NEW_CALENDAR_SELECTED:
            // Confirming reruns onSelection with the change marked as confirmed. Any other result
            // leaves the screen open.
            if (resultCode == RESULT_OK) {
    			onSelection(true, true);
            }
            break;
        
        case REQUEST_CODE_CALENDAR_NOT_SELECTED:
            // Only a positive answer removes the event database. Otherwise the screen stays open.
            if (resultCode == RESULT_OK) {
            	// Remove the event database from the selection
            	removeDbFromPreference(initializeDbIds(), 2048);
				// The activity then closes as cancelled, after the stored selection has lost the
				// event database.
				setResult(RESULT_CANCELED);
				this.finish();				
            }
            break; 
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/** Check if a database is included in the array
	 * @param a_dbId
	 * @return true DB is selected false else
	 */
	private boolean isDbSelected(int[] a_dbIds ,int a_dbId) {
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "isDbSelected  a_dbId  - " + a_dbId);
		if (a_dbIds != null && a_dbIds.length > 0) {
			for (int i = 0; i < a_dbIds.length; i++) {
				if (a_dbIds[i] == a_dbId) {
					if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "isDbSelected  " + a_dbId + " selected");
					return true;
				}
			}
		}
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "isDbSelected  " + a_dbId + " not selected");
		return false;
	}

/** remove from preference the db back up type 
 *  - update the related sync observer
 * 
 * @param a_dbId To be remove
 */
	private void removeDbFromPreference(int[] a_dbIds, int a_dbId) {

		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG
						+ "removeDbFromPreference a_dbId  - " + a_dbId);

		// Nothing is written when the list is null or lacks a_dbId, so the stored selection stays
		// as it was.
		if (a_dbIds == null || !isDbSelected(a_dbIds, a_dbId)) {
			if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG
							+ "removeDbFromPreference DB Not Selected  a_dbId - "
							+ a_dbId);
			return;
		}

		// Build the new DB Ids and the matching bitmap
		int dbsId = 0;
		// Sized for one removed entry, as isDbSelected has shown a_dbId is present. dbsId ORs the
		// remaining ids into a bitmap: {2048, 4096} minus 2048 leaves {4096} and dbsId 4096.
		int[] new_dbIds = new int[a_dbIds.length - 1];
		for (int i = 0, pos = 0; i < a_dbIds.length; i++) {
			if (a_dbIds[i] != a_dbId) {
				new_dbIds[pos] = a_dbIds[i];
				dbsId |= new_dbIds[pos];
				pos++;
			}
			else {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG
							+ "removeDbFromPreference DB removed a_dbIds[i]  - "
							+ a_dbIds[i]);
			}
		}
		if (AppConfig.DEBUG)
			Log.i("CLONEPHONE_SRV", TAG + "removeDbFromPreference Old DB Ids - "
					+ Arrays.toString(a_dbIds) + " New DBIds -  "
					+ new_dbIds);

		// DBs sync ID updated
		PreferencesManager.setInt(this, "Settings",	"dbsselection", dbsId);
		// The manual and the automatic sync selections both get the same reduced bitmap.
		PreferencesManager.setInt(this, "Settings", "dbsselectionautosync",dbsId);

		// A missing backupmode counts as 5, so the observer is updated in that case too.
		int backupMode = PreferencesManager.getInt(this, "Settings", "backupmode", 5);

		// Just updated the sync Observer if the backup mode selective is
		// activated.
		if (backupMode == 5) {
			// Without a remaining 2048 entry, this unsets the calendar change observer.
			updateSyncObserverSelective(new_dbIds);
		}
	}
	


	/** initializeDbIds
	 * - Get from the preferences the database Ids,
	 * - Check they are present in the proposed lists
	 * - Return the found Db Ids
	 * @return the selected database ids, or null if none
	 */
	
	public   int[] initializeDbIds() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "initializeDbIds");
		int[] mDbIds = null;
		String mSyncMainType = null;
		boolean     mExludeAllMedia;


		// mSyncMainType is always "backup" here, so only the backup arrays are read below.
		mSyncMainType = "backup";
		if (mSyncMainType != null) {

		List<Integer> mCheckedDbList = new ArrayList<Integer>();
		List<Integer> mCheckedSyncModesList = new ArrayList<Integer>();
		int dbSelected = PreferencesManager.getInt(this,
				"Settings",
				"dbsselection",
				-1);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "initializeDbIds db previously selected "
					+ dbSelected);
		int a_dbIds[];
		int a_syncModes[];

		// Take the appropriate databases list
		// Contains both ids and sync state
		if (mSyncMainType.equals("backup")) {

			a_dbIds = getResources().getIntArray(R.array.databasesToBackup);
			a_syncModes = getResources().getIntArray(
					R.array.databasesBackupSyncModes);
		} else if (mSyncMainType.equals("restore")) {
			
			a_dbIds = getResources().getIntArray(R.array.databasesToRestore);
			a_syncModes = getResources().getIntArray(
					R.array.databasesRestoreSyncModes);
		} else {
			
			a_dbIds = getResources().getIntArray(R.array.databasesToSync);
			a_syncModes = getResources().getIntArray(
					R.array.databasesSyncSyncModes);
		}

		// Do not exclude the all Multimedia
		mExludeAllMedia = false;
		// Check if wifi is enabled
		if (!PhoneStateManager.isWifiNetWork(this)) {
			mExludeAllMedia=false;
		}
		// Read the preference DB ids
		// Take the ones which are present and
		// store them
		for (int i = 0; i < a_dbIds.length; i++) {
			int id = a_dbIds[i];

			// -1 means no stored selection and keeps nothing. An id is kept only when all its bits
			// are set, e.g. dbSelected 6144 (2048|4096) keeps both 2048 and 4096.
			if (dbSelected != -1
					&& (dbSelected & id) == id) {
				if (mExludeAllMedia
						&& (id == 4096
								|| id == 8192 || id == 8388608))
				// exclude the sdCard images, videos and audios
				{
					if (AppConfig.DEBUG)
						Log
								.d(
										"CLONEPHONE",
										TAG
												+ "onCreate - ExcludeAllMedia from sync as wifi network is not enabled");
				} else if (!BAppConfig.MULTIMEDIA_MULTISELECTION
						|| (id != 4096 && id != 8192) ) {
					// With MULTIMEDIA_MULTISELECTION on, ids 4096 and 8192 are never added.
					mCheckedDbList.add(id);
					// a_syncModes is read at the same index, so each sync mode array must be at
					// least as long as its id array.
					mCheckedSyncModesList.add(a_syncModes[i]);
				}
			}

		}
		// Convert to int
		if (mCheckedDbList == null || mCheckedDbList.size() == 0) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG
						+ "initializeDbIds NO DB");
		} else {
			// mDbIds stays null when nothing matched, which removeDbFromPreference treats as
			// nothing to remove.
			mDbIds = MainActivity.convertIntegers(mCheckedDbList);
		}
		}
		return mDbIds;
	}


		
	/**
	 * Update the sync Observer EVENT if the EVENT db is part of the selective sync db
	 * Update the sync Observer depending of the Ids to be synchronised 
	 * @param a_selectedDbIds
	 */
	private void updateSyncObserverSelective(int[] a_selectedDbIds)
	{
		boolean bEventSet =false;

		// Any 2048 entry sets the calendar observer. An array without it, including an empty one,
		// unsets it.
		for(int i=0;i<a_selectedDbIds.length;i++) {
			switch (a_selectedDbIds[i]) {			
			case 2048:
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"updateSyncObserverSelective EVENT SET");
				SyncCalendarObserver.setSyncAtChange(this);
				bEventSet=true;
				break;
			default:
				break;
			}
		} 
		if (! bEventSet) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"updateSyncObserverSelective EVENT UNSET");
			SyncCalendarObserver.unsetSyncAtChange(this);
		}
	}	

	  @Override
	  public boolean dispatchKeyEvent(KeyEvent event) {

      	if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG+"dispatchKeyEvent -- event : " + event.getAction());

	    // Retrieve the action performed on the event
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:

				// Only state 6 intercepts Back, asking whether to drop the event database from the
				// selection. The key event is passed on below unless the popup is shown.
				if (_calendarState == 6) {
					String allMediaString = getResources()
							.getString(R.string.database_event);
					// No popup is shown when the event database name is empty.
					if (!TextUtils.isEmpty(allMediaString)) {
						String popupText = getResources().getString(
								R.string.popup_single_db_unselected,
								allMediaString);
						PopupActivity.launchPopupNoTitle(this, popupText,
								R.string.button_continue,
								R.string.button_cancel,
								REQUEST_CODE_CALENDAR_NOT_SELECTED);
						return true;
					}

				}
			}
		}
	    return super.dispatchKeyEvent(event);
	  }

}

/*
 * Runs a calendar state check on a background thread and, when asked, passes the resulting state
 * to a UI callback. asyncCalendarAnalysis cancels any earlier task, stores the flags on a new task
 * and starts it. The task's doInBackground calls checkCalendar, and onPostExecute, on the UI
 * thread, forwards the state only if the UI flag is set.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.pim.event.CalendarTools;

public class ManageCalendar
{
	private static final String TAG = "ManageCalendar - ";
	Context mContext;
	protected ICalendarUI mCalendarUI;
	
	public interface ICalendarUI
	{	
		void	manageCalendarState(int a_State);		
	}

	
	private CalendarAnalysisAsync _calendarAsync = null;   

	public ManageCalendar(Activity a_Activity, Context a_Context,ICalendarUI a_CalendarUI) 
	{
		mContext = a_Context;
		mCalendarUI = a_CalendarUI;
	}
	
	protected void	asyncCalendarAnalysis(boolean a_bUI, boolean a_allowSelection) 
	{
		if(AppConfig.DEBUG)
		{
			Log.d("CLONEPHONE", TAG + "asyncCalendarAnalysis" );
		}
		if (_calendarAsync != null) 
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", TAG + "onPause: cancelling async task." );
			}
			// cancel(false) lets a running check finish, but AsyncTask then skips its
			// onPostExecute, so only the newest task reports a state.
			_calendarAsync.cancel(false);
		}

		_calendarAsync = new CalendarAnalysisAsync();
		_calendarAsync._bUi = a_bUI;
		_calendarAsync._allowSelection = a_allowSelection;
		_calendarAsync.execute();
	}
	
	private	int	checkCalendar() 
	{
		if(AppConfig.DEBUG)
		{
			Log.d("CLONEPHONE", TAG + "checkCalendar" );
		}
		// Reads _allowSelection from whichever task _calendarAsync holds when this runs, not from
		// a task passed in.
		int iState = CalendarTools.checkCalendarState(mContext, null, _calendarAsync._allowSelection);
		return iState;
	}
	

	protected class CalendarAnalysisAsync extends AsyncTask<Void, Void, Void> 
	{
		int		_state;
		boolean 	_allowSelection;
		boolean	_bUi;
		
		
		public CalendarAnalysisAsync()
		{
			_bUi = false;
			_state = 1;
		}
				
		@Override
		protected void onPreExecute() 
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", TAG + "CalendarAnalysisAsync.onPreExecute" );
			}
		}

		@Override
		protected Void doInBackground(Void... unused) 
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", TAG + "CalendarAnalysisAsync.doInBackground" );
			}

			_state = checkCalendar();
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", TAG + "CalendarAnalysisAsync.doInBackground: state = " + _state);
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void a_result) 
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", TAG + "CalendarAnalysisAsync.onPostExecute" );
			}

			// With _bUi false, the computed state is dropped.
			if(_bUi)
			{
				mCalendarUI.manageCalendarState(_state);				
			}
		}		
	}

	
}

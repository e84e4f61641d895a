/*
 * Base for contact importers: a subclass opens its data in startQuery and does the work in
 * invokeImport, while this class relays count, item names, text and progress to an optional
 * listener. The base keeps a running total of treated items, a cancel flag and an invoked flag,
 * which close() and isRunning() read. It also creates the contact access lazily and stores the
 * user's import filter in preferences.
 */
package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

public abstract class BImportAbstract {

	private static final String TAG = "BImportAbstract - ";
	
	
	protected Context mContext = null;
	protected Cursor mCursor = null;
	protected ContactAccess mContactAccess = null;
	/**
	 * cancel() only sets this flag; nothing in this class stops work because of it.
	 */
	protected boolean mCanceled = false;
	/**
	 * This class only reads it: it decides whether close() releases the cursor and whether
	 * isRunning() reports true.
	 */
	protected boolean mImportInvoked = false;
	/**
	 * Running total of every increment passed to sendProgress.
	 */
	protected int miItemCountTreated = 0;
	private static String PREFS_NAME = "ContactImportSettings";
	private static String CONTACT_IMPORT_FILTER_KEY = "ContactImportFilterKey";

	/**
	 * Receives the import progress events
	 */
	public interface IImportListener {
		public void sendItemName(String st);
		public void sendText(int a_iRes);
		public void sendCount(int count);
		public void sendProgress(int incrementBy);
		public void sendEnd();
		public void sendEnd(int a_ItemCount); 
		
	}
    
	/**
	 * Not used inside this class; its methods parallel the listener events, plus an extra
	 * ImportStep.
	 */
	public interface IImportUIListener {
		public void ImportStep();

		public void ImportsetItemName(String st);

		public void ImportsetText(int a_iRes);

		public void ImportsetCount(int count);

		public void ImportIncrementProgressBy(int incrementBy);

		public void ImportEnd(int a_ItemCount);
	}

	
	/**
	 * May be null; every send helper checks it first, so events are then dropped.
	 */
	private IImportListener mImportListener = null;
	
	public BImportAbstract(Context a_Context, IImportListener a_ImportListener) {
		mContext = a_Context;
		mImportListener = a_ImportListener;
	}
	
	public abstract int getCount();
	
	  

	/**
	 * Calls the subclass's getCount on every call rather than caching it.
	 */
	public void sendCount() {
		if(mImportListener != null)
 		    mImportListener.sendCount(getCount());
	}
	
	public void sendEnd() {
		if (mImportListener != null) {
			// Reports the accumulated total through the int overload; the listener's no-argument
			// sendEnd is never called here.
			mImportListener.sendEnd(miItemCountTreated);
		}
	}
	
	protected void sendItemName(String a_ItemName) {
		if(mImportListener != null)
			mImportListener.sendItemName(a_ItemName);
	}
	
	protected void sendText(int a_Res) {
		if(mImportListener != null)
			mImportListener.sendText(a_Res);
	}
	
	
	/**
	 * Sends the whole running total, not an increment; after sendProgress(3) and sendProgress(2)
	 * this sends 5.
	 */
	public void sendCurrentProgress(){
		if (mImportListener != null) {
			mImportListener.sendProgress(miItemCountTreated);
		}		
	}
	
	protected void sendProgress(int a_Progress){
		// The total is updated before notifying, so getProgress already includes this step when
		// the listener runs.
		miItemCountTreated += a_Progress;
		if (mImportListener != null) {
			mImportListener.sendProgress(a_Progress);
		}
		
	}
	
	public abstract boolean startQuery();
    
	public void cancel()  
	{  
		mCanceled=true;
	}
    
	protected ContactAccess getContactAccess() {
		// Created on first use with the stored context, then reused.
		if (mContactAccess == null) {
			mContactAccess = ContactAccessFactory.create(mContext);
		}
		return mContactAccess;
		
	}
	public void close() {
		// The cursor is released only when the import was never invoked; otherwise it is left
		// open.
		if (mImportInvoked == false) {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}			
		}
	}
	
	public static int getContactImportFilter(Context a_Context) {
		// Returns -1 when no filter has been stored.
		return PreferencesManager.getInt(a_Context, PREFS_NAME, CONTACT_IMPORT_FILTER_KEY, -1);
	}
	
	public static void setContactImportFilter(Context a_Context, int a_ImportFilter) {
		// A null context is ignored and nothing is stored.
		if (a_Context != null) {
			PreferencesManager.setInt(a_Context, PREFS_NAME, CONTACT_IMPORT_FILTER_KEY , a_ImportFilter);
		}
	}
	
	public abstract void invokeImport() throws InterruptedException;
	
	public int getProgress() {
		return miItemCountTreated;
	}
	
	public boolean isRunning() {
		if (mImportInvoked == true && mCanceled == false) {
			return true;
		}
		return false;
	}

}

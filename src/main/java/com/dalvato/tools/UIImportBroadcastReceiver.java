/*
 * Receives import progress broadcasts and forwards each one to a listener callback. The
 * constructor stores the context and listener, then registers at once through open() with a filter
 * for six actions and a required permission, so only senders holding that permission reach it.
 * onReceive matches the action case-insensitively and calls one callback per action; text,
 * progress and count updates are dropped when their int extra is missing or not positive. The end
 * action reports its count and unregisters unless told not to, and the shared mRegistered flag
 * makes a later close() do nothing.
 */
package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * this broadcast receiver forwards import progress events to the UI listener
 * 
 */
public class UIImportBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "UIImportBroadcastReceiver - ";
	/**
	 * Every action and extra name below is built on this prefix, so senders must use exactly these
	 * strings.
	 */
	public static final String PREFIX = "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.";
	public static final String ACTION_UPDATE_PROGRESS = PREFIX + "action.updateprogress";
	public static final String MSG_IMPORT_UPDATE_PROGRESS = PREFIX + "msg.updateprogress";
	public static final String ACTION_UPDATE_TEXT = PREFIX + "action.updatetext";
	public static final String MSG_IMPORT_UPDATE_TEXT = PREFIX + "msg.updatetext";
	public static final String ACTION_UPDATE_ITEM_NAME = PREFIX + "action.updateitemname";
	public static final String MSG_IMPORT_UPDATE_ITEM_NAME = PREFIX + "msg.updateitemname";
	public static final String ACTION_SEND_COUNT = PREFIX + "action.sendcount";
	public static final String MSG_IMPORT_SEND_COUNT = PREFIX + "msg.sendcount";
	public static final String ACTION_IMPORT_STEP = PREFIX + "action.importstep";
	public static final String ACTION_END = PREFIX + "action.importend";
	/**
	 * Read with a default of true, so an end broadcast without this extra unregisters the
	 * receiver.
	 */
	public static final String EXTRA_UNREGISTERRECEIVER = PREFIX + "msg.unregisterReciever";

	private BImportAbstract.IImportUIListener mListener;
	private Context mContext;

	public UIImportBroadcastReceiver(Context a_Context, BImportAbstract.IImportUIListener a_Listener) {
		mContext = a_Context;
		mListener = a_Listener;
		open();
	}
	
	public void open(){
		registerBroadcast(mContext);
	}
	
	public void close(){
		unregisterBroadcast(mContext);
	}

	private void unregisterBroadcast(Context a_Context) {
		if (a_Context != null) {
			if( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG + "unregisterBroadcast()");
			if(mRegistered) {
				a_Context.unregisterReceiver(this);
				mRegistered = false;
			}
		}
	}

	/**
	 * Guards unregisterBroadcast, because Android throws IllegalArgumentException when a receiver
	 * that is not registered is unregistered; this lets close() and the end action both run
	 * safely.
	 */
	private boolean mRegistered = false;
	private void registerBroadcast(Context a_Context) {
		if (a_Context != null) {
			if( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG + "registerBroadcast()");
			mRegistered = true;
			// define intent filter for this receiver
			IntentFilter it = new IntentFilter(ACTION_END);
			it.addAction(ACTION_UPDATE_PROGRESS);
			it.addAction(ACTION_UPDATE_TEXT);
			it.addAction(ACTION_UPDATE_ITEM_NAME);
			it.addAction(ACTION_SEND_COUNT);
			it.addAction(ACTION_IMPORT_STEP);

			// register the receiver
			a_Context.registerReceiver(this, it, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		}
	}

	/**
	 * dispatches each import action to the matching listener callback
	 */
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onReceive(): a_Intent " + a_Intent.toString());
		// get action
		if (a_Intent.getAction().equalsIgnoreCase(ACTION_END)) {
			if (AppConfig.DEBUG) Log
					.d("CLONEPHONE", TAG + "onReceive(): action import end");
			// Unlike ACTION_SEND_COUNT, this count is passed on even when it is 0 or the extra is
			// absent.
			int count = a_Intent.getIntExtra(MSG_IMPORT_SEND_COUNT, 0);
			if (mListener != null) {
				mListener.ImportEnd(count);
				boolean bUnregister = a_Intent.getBooleanExtra(EXTRA_UNREGISTERRECEIVER, true);
				if(bUnregister) {
					if (AppConfig.DEBUG) Log
					.d("CLONEPHONE", TAG + "onReceive(): unregisterBroadcast");
					// Uses the stored mContext rather than the receiving context, so it
					// unregisters from the same context that registered it.
					unregisterBroadcast(mContext);
				}
				
			}
		} else if(a_Intent.getAction().equalsIgnoreCase(ACTION_UPDATE_ITEM_NAME)){
			// A missing extra yields null, which is still passed to the listener.
			String itemName = a_Intent.getStringExtra(MSG_IMPORT_UPDATE_ITEM_NAME);
			if (AppConfig.DEBUG) Log
					.d("CLONEPHONE", TAG + "onReceive(): action update item name");
			if (mListener != null)
				mListener.ImportsetItemName(itemName);
		} else if(a_Intent.getAction().equalsIgnoreCase(ACTION_UPDATE_TEXT)){
			// A missing extra reads as 0 and is skipped by the check below.
			int res = a_Intent.getIntExtra(MSG_IMPORT_UPDATE_TEXT, 0);
			if (AppConfig.DEBUG) Log
					.d("CLONEPHONE", TAG + "onReceive(): action update text");
			if (mListener != null 
					&& res > 0)
				mListener.ImportsetText(res);
		} else if(a_Intent.getAction().equalsIgnoreCase(ACTION_UPDATE_PROGRESS)){
			// The value is passed on as a step to add, not as a total; for example, two broadcasts
			// of 5 each give two calls with 5.
			int progress = a_Intent.getIntExtra(MSG_IMPORT_UPDATE_PROGRESS, 0);
			if (AppConfig.DEBUG) Log
					.d("CLONEPHONE", TAG + "onReceive(): action update progress");
			if (mListener != null 
					&& progress > 0)
				mListener.ImportIncrementProgressBy(progress);

		} else if(a_Intent.getAction().equalsIgnoreCase(ACTION_SEND_COUNT)){
			int count = a_Intent.getIntExtra(MSG_IMPORT_SEND_COUNT, 0);
			if (AppConfig.DEBUG) Log
					.d("CLONEPHONE", TAG + "onReceive(): action send count");
			if (mListener != null 
					&& count > 0)
				mListener.ImportsetCount(count);

		} else if(a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STEP)){
			// This action carries no extras.
			if (AppConfig.DEBUG) Log
					.d("CLONEPHONE", TAG + "onReceive(): action import step");
			if (mListener != null)
				mListener.ImportStep();
		} 

		}
}

/*
 * Provides a base service component that, once started, listens for an authentication-failed
 * broadcast and calls the subclass's launchAction when it arrives. onCreate only stores the
 * context, so it must run before onStart. onStart's call to open sets the started flag and
 * registers the receiver. onDestroy unregisters the receiver and clears the flag. The component
 * returns null for database components, binding and the share object.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.List;
import java.util.Map;

public abstract class BAuthenticationManager extends BAbstractServiceComponent {

	public final static String ACTION_AUTHENTICATION_FAILED = "uk.co.ee.clonephone.service.impl.BAuthenticationManager.authenticationfailed";

	private static final String TAG = "BAuthenticationManager - ";

	protected Context mContext;
	
	private boolean mbStarted = false;
	
	private boolean mBroadcastRegistered;
	
	/**
	 * The receiver is created with the instance, so registering and unregistering both refer to
	 * the same object. Since no handler is given at registration, launchAction runs on the main
	 * thread.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context a_Context, Intent a_Intent) {
	    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onReceive"); 

	    	if (a_Intent.getAction().equalsIgnoreCase(ACTION_AUTHENTICATION_FAILED)){
	    		launchAction();	    		
	    	}
	    }
	};
	@Override
	public List getDatabaseComponents() {
		return null;
	}

	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParams,
			Map a_ShareObjects) {

		if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "OnCreate");
		mContext = (Context)a_ServiceManager.getContext(); 
		
	}

	@Override
	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onStart");
		open();		
	}

	@Override
	public boolean isStarted() {		
		if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "isStarted mbStarted "+ mbStarted);
		return mbStarted; 
	}

	@Override
	public Object onBind(Object a_Intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterBroadcast();
		close();
	}
	
	
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
	}
	
	@Override
	public ShareObject getShareObject() {
		return null;
	}
	
	private void registerBroadcast() {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "registerBroadcast"); 
		// The flag ensures that repeated open calls register only once. Senders must hold the
		// app's internal broadcast permission for the broadcast to be delivered.
		if (!mBroadcastRegistered) {
			IntentFilter intnentFilter = new IntentFilter(ACTION_AUTHENTICATION_FAILED);			
			mContext.registerReceiver(mBroadcastReceiver, intnentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			mBroadcastRegistered = true;
		}
	}

	private void unregisterBroadcast() {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "unregisterBroadcast"); 
		// Skipping when nothing is registered avoids the IllegalArgumentException from
		// unregisterReceiver, for example when onDestroy runs without onStart ever having run.
		if (mBroadcastRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
	}
	
	/**
	 * The started flag is set before registration, and isStarted reports only that flag.
	 */
	protected void open() {
		mbStarted = true;
		registerBroadcast();
	}
	
	public abstract void launchAction();
	
	private void close() {
		mbStarted = false;
	}
}

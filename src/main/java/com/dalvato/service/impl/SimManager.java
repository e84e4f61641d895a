/*
 * Runs an import through a SimImport object on a background thread and reports its progress to the
 * UI as broadcasts. onCreate must run first, because it stores the Context that every later step
 * uses. onStart then marks the component started, registers a receiver for the start and stop
 * actions, and launches an import. After that, startSimCopy and stopSimCopy send those actions to
 * restart or close the import. Each start builds a new SimImport with this object as its listener,
 * and the import reports back through the send methods. onDestroy unregisters the receiver and
 * then closes the import.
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
import com.dalvato.tools.BImportAbstract;

import java.util.List;
import java.util.Map;

/**
 * Implements the import listener so that the SimImport built in start() can report count,
 * progress, item name, text and end through the send methods below.
 */
public class SimManager extends BAbstractServiceComponent implements BImportAbstract.IImportListener {
    private static final String TAG = "SimManager - ";
    
    public static final String NAME = "SimManager";
    public static final String PREFIX = "uk.co.ee.clonephone.service.impl.SimManager.";
    
    
    // Action name
    public static final String ACTION_IMPORT_START="uk.co.ee.clonephone.service.impl.SimManager.action.importstart";
    
    public static final String ACTION_IMPORT_STOP="uk.co.ee.clonephone.service.impl.SimManager.action.importclose";
    
	
	/** broadcast receiver to monitor intent*/
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context a_Context, Intent a_Intent ) {
            if( AppConfig.DEBUG ) {
                Log.d( "CLONEPHONE_SRV", "SimManager - onReceive " + a_Intent.toString());
            }
            if( a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_START)) {
            	if( AppConfig.DEBUG ) {
                	Log.d( "CLONEPHONE", "SimManager - onReceive(): action import start" );
            	}
                 start();
            } else if( a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STOP)) {
            	if( AppConfig.DEBUG ) {
                	Log.d( "CLONEPHONE", "SimManager - onReceive(): action import stop" );
            	}
                 close();
            }
        }
    };
    
    /**
     * Set by cancel() and reset to false at the start of each worker thread. startImport checks it
     * only once, before the steps begin, so stopping a running import depends on
     * SimImport.cancel().
     */
    private boolean mCanceled = false;
    /**
     * Replaced on every start, so cancel() and close() act only on the most recently created
     * import.
     */
    private SimImport mSimImport = null;
	
    private Context mContext;
    
    /**
     * Set only in open() and read by isStarted(); nothing in this class sets it back to false.
     */
    private  boolean mbStarted = false;
    
    /**True if broadcast receiver is registered, FALSE otherwise*/
    private boolean mRegistered = false;
    
    /**
     * Has an effect only while the receiver is registered, from onStart until onDestroy, and only
     * if the sender holds AppConfig.PERMISSION_INTERNAL_BROADCAST.
     */
    public static final void startSimCopy( Context a_Context ) {
    	a_Context.sendBroadcast( new Intent( ACTION_IMPORT_START ));
    }
    public static final void stopSimCopy( Context a_Context ) {
    	a_Context.sendBroadcast( new Intent( ACTION_IMPORT_STOP ));
    }
	
	
	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public boolean isStarted() {
		if( AppConfig.DEBUG ) {
	    	Log.d( "CLONEPHONE_SRV", "SimManager - isStarted mbStarted " + mbStarted );
    	}
	    return mbStarted;
	}
	
	@Override
	public Object onBind(Object a_Intent) {
		return null;
	}
	
	/**
	 * The cast expects the service manager's context to be an Android Context. registerBroadcast,
	 * the import and every send method use mContext, so onStart must not run before this method.
	 */
	public void onCreate( IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObject) {
		if( AppConfig.DEBUG ) {
	    	Log.v( "CLONEPHONE_SRV", TAG + "onCreate" );
	    }
		
	    mContext = (Context) a_ServiceManager.getContext();
	}
	
	public void onUpgrade( int a_OldVersion, int a_NewVersion ) {
		
	}
	
	/**
     * Register this object against broadcast intent
     */
    private void registerBroadcast() {
        if( AppConfig.DEBUG ) {
        	Log.d( "CLONEPHONE", TAG + "registerBroadcast()" );
    	}
        
        // Both actions share one filter. The permission argument means only broadcasters holding
        // that permission are delivered. The null handler means onReceive runs on the main thread.
        IntentFilter filter = new IntentFilter( ACTION_IMPORT_START );
        filter.addAction( ACTION_IMPORT_STOP );
        
        mContext.registerReceiver( mBroadcastReceiver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null );
        
        mRegistered = true;
    }
    
    /**
     * Unregister this object from broadcast intent.
     */
    private void unregisterBroadcast() {
        if( AppConfig.DEBUG ) {
        	Log.d( "CLONEPHONE", TAG + "unregisterBroadcast()" );
    	}
        // Guards against unregistering a receiver that is not registered, which Android rejects
        // with an IllegalArgumentException.
        if( mRegistered ) {
        	mContext.unregisterReceiver( mBroadcastReceiver );
        	mRegistered = false;
        }
    }
	
	
	public void onDestroy() {
		if( AppConfig.DEBUG ) {
	    	Log.v( "CLONEPHONE_SRV", TAG + "onDestroy" );
		}
		
		 // Unregister broadcast receiver
        unregisterBroadcast();
        
        // Cancel and close the import
        close();
	}
	
	public void onStart(Object o) {
		if( AppConfig.DEBUG ) {
	    	Log.v( "CLONEPHONE_SRV", TAG + "onStart" );
	    }
		// open() comes first so the receiver is registered and mbStarted is true before the import
		// thread begins.
		open();
		start();
	}
	
	@SuppressWarnings("unchecked")
	public List getDatabaseComponents() {
		return null;
	}
	
	protected void open() {
    	if( AppConfig.DEBUG ){
    		Log.v("CLONEPHONE_SRV", TAG + "open");
    	}
    	mbStarted = true;
    	
    	registerBroadcast();
    }
    
    protected void close() {
    	if( AppConfig.DEBUG ){
    		Log.v("CLONEPHONE_SRV", TAG + "close");
    	}
    	// Sets the cancel flag even when no import exists yet. close() is then called only on an
    	// import that has already been built.
    	cancel();
    	if( mSimImport!= null){
    		mSimImport.close();
    	}
    }
    
    private void start() {
    	if( AppConfig.DEBUG ) {
            Log.d( "CLONEPHONE", TAG + "startImport()" );
        }// Restore data / import
        // The SimImport is built and run on this worker thread, so a START arriving through
        // onReceive on the main thread does not block. Because mCanceled is cleared here, a stop
        // sent before the thread runs has no lasting effect.
        Thread t = new Thread() {
            public void run() {
                mCanceled = false;
                // getThis() is used because inside the anonymous Thread, "this" would refer to the
                // thread rather than to the listener.
                mSimImport = new SimImport( mContext, getThis());
                startImport( mSimImport );
            }
        };
        
        t.start();
    }
    
    private SimManager getThis() {
		return this;
	}
	/**
	 * Runs the import steps in a fixed order: query, send the count, import, send the end. If an
	 * InterruptedException occurs, it is logged only in debug builds and sendEnd is skipped.
	 */
	private void startImport( final BImportAbstract a_ImportObj ) {
        if( !mCanceled ) {
            try {
                a_ImportObj.startQuery();
                a_ImportObj.sendCount();
                a_ImportObj.invokeImport();
                a_ImportObj.sendEnd();
            } catch ( final InterruptedException e ) {
                if( AppConfig.DEBUG ) {
                    Log.d( "CLONEPHONE_SRV", TAG + "startImport", e );
                }
            }
        } // end if
    }
    
    private void cancel() {
        mCanceled = true;
        if( mSimImport != null ) {
        	mSimImport.cancel();
        }
    }

    public void sendCount( final int a_Count ) {
        // The count travels as an int extra. Unlike sendItemName, this broadcast is not limited to
        // the app's own package.
        final Intent intent = new Intent( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.sendcount" );
        intent.putExtra( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.sendcount", a_Count );
        mContext.sendBroadcast( intent );
    }

    public void sendEnd() {
        final Intent intent = new Intent( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.importend" );
        mContext.sendBroadcast( intent );
    }

    public void sendEnd( final int a_result ) {
        final Intent intent = new Intent( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.importend" );
        // The result reuses the sendcount extra key on the importend action, so receivers read it
        // under that key.
        intent.putExtra( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.sendcount", a_result );
        mContext.sendBroadcast( intent );
    }

    public void sendProgress( final int progress ) {
        final Intent intent = new Intent( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.updateprogress" );
        intent.putExtra( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.updateprogress", progress );
        mContext.sendBroadcast( intent );
    }

    public void sendItemName( final String a_ItemName ) {
        Intent intent = new Intent( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.updateitemname" );
        intent.putExtra( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.updateitemname", a_ItemName );
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage( mContext.getPackageName() );
        mContext.sendBroadcast( intent );
    }

    public void sendText( final int a_res ) {
        final Intent intent = new Intent( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.updatetext" );
    	intent.putExtra( "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.updatetext", a_res );
        mContext.sendBroadcast( intent );
    }
	
}

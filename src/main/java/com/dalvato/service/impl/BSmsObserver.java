/*
 * Listens for incoming text and data SMS broadcasts and hands each message body to every listener
 * registered through the share object. onCreate publishes the share object and registers one
 * receiver for both actions; other components then call registerSmsEventListener on that object,
 * and each broadcast is joined into one body and passed to dispatch. The listener list is shared
 * between the receiver and the registering components, so every access holds its lock. onDestroy
 * unregisters the receiver and drops all listeners.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Service component receiving the incoming SMS (text and data) and handing each message body to
 * the listeners registered through its share object "SmsObserverShareObject".
 */
public class BSmsObserver extends BAbstractServiceComponent {

	private static final String TAG = "BSmsObserver - ";

	/** Name of the share object */
	public static final String SHARE_OBJECT_NAME = "SmsObserverShareObject";

	/**
	 * Covers text SMS only. Data SMS arrive under the other action, so each action gets its own
	 * filter.
	 */
	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String ACTION_DATA_SMS_RECEIVED = "android.intent.action.DATA_SMS_RECEIVED";

	/**
	 * Receiver of the incoming SMS.
	 */
	public interface ISmsEventListener {
		/**
		 * @param a_SmsMessage the message body; for a data SMS its bytes read as ASCII
		 * @return true if the listener handled the message
		 */
		public boolean handleSms(String a_SmsMessage);
	}

	/**
	 * Share object through which the other components register their listeners.
	 */
	public class SmsObserverShareObject extends ShareObject {

		/**
		 * An inner class, so it works on the outer instance's mListeners. onCreate passes the
		 * observer itself as the object.
		 */
		public SmsObserverShareObject(String a_Name, Object a_Object) {
			super(a_Name, a_Object);
		}

		/**
		 * Adds a listener only once: contains uses equals, so registering the same listener again
		 * is ignored.
		 */
		public void registerSmsEventListener(ISmsEventListener a_Listener) {
			synchronized (mListeners) {
				if (!mListeners.contains(a_Listener)) {
					mListeners.add(a_Listener);
				}
			}
		}

		/**
		 * Removing a listener that was never added does nothing.
		 */
		public void unregisterSmsEventListener(ISmsEventListener a_Listener) {
			synchronized (mListeners) {
				mListeners.remove(a_Listener);
			}
		}
	}

	/** the registered listeners */
	private final List<ISmsEventListener> mListeners = new ArrayList<ISmsEventListener>();

	/**
	 * Set in onCreate. onDestroy checks it, so a component that was never created does not try to
	 * unregister.
	 */
	private Context mContext;

	private SmsObserverShareObject mShareObject;

	/**
	 * One receiver serves both filters; the intent's action tells getMessageBody how to read the
	 * message parts.
	 */
	private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			String body = getMessageBody(a_Intent);
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "onReceive " + a_Intent.getAction() + ", body = " + body);
			}
			// A null body means the intent held no messages, and the listeners are not called; an
			// empty string is still dispatched.
			if (body != null) {
				dispatch(body);
			}
		}
	};

	// ------------------------------------------------------------------------
	// SERVICE COMPONENT
	// ------------------------------------------------------------------------
	@Override
	public void onCreate(IServiceManager a_ServiceManager, Map a_ConfigParams, Map a_ShareObjects) {
		// IServiceManager returns the context as an Object, so it is cast here; the same context
		// is used later to unregister.
		mContext = (Context) a_ServiceManager.getContext();
		// getShareObject returns null until this line has run.
		mShareObject = new SmsObserverShareObject(SHARE_OBJECT_NAME, this);

		IntentFilter textFilter = new IntentFilter(ACTION_SMS_RECEIVED);
		// A data SMS carries its port in a sms:// URI.
		IntentFilter dataFilter = new IntentFilter(ACTION_DATA_SMS_RECEIVED);
		// A filter without a data scheme would not match the data SMS intent, because that intent
		// carries a URI.
		dataFilter.addDataScheme("sms");
		// The telephony process sends these broadcasts, so the receiver is exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mSmsReceiver, textFilter, Context.RECEIVER_EXPORTED);
			mContext.registerReceiver(mSmsReceiver, dataFilter, Context.RECEIVER_EXPORTED);
		} else {
			mContext.registerReceiver(mSmsReceiver, textFilter);
			mContext.registerReceiver(mSmsReceiver, dataFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (mContext != null) {
			// One unregister call removes the receiver from both filters it was registered with.
			mContext.unregisterReceiver(mSmsReceiver);
		}
		synchronized (mListeners) {
			// The listeners other components registered are dropped; they must register again
			// after a new onCreate.
			mListeners.clear();
		}
	}

	@Override
	public void onUpgrade(int a_LastVersion, int a_NewVersion) {
	}

	@Override
	public ShareObject getShareObject() {
		// Null until onCreate has run.
		return mShareObject;
	}

	// ------------------------------------------------------------------------
	// PRIVATE METHODS
	// ------------------------------------------------------------------------
	/**
	 * Hands the message to every listener, in registration order.
	 */
	private void dispatch(String a_Body) {
		ISmsEventListener[] listeners;
		synchronized (mListeners) {
			// The listeners are copied under the lock, so they can register or unregister during
			// dispatch, even from inside handleSms, without a ConcurrentModificationException.
			listeners = mListeners.toArray(new ISmsEventListener[mListeners.size()]);
		}
		for (int i = 0; i < listeners.length; i++) {
			// Every listener is called, even after one returns true; the return value only decides
			// whether the debug line is logged.
			if (listeners[i].handleSms(a_Body) && AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "message handled by " + listeners[i].getClass().getName());
			}
		}
	}

	/**
	 * @return the body of the received SMS, its parts joined; null if the intent holds none
	 */
	private static String getMessageBody(Intent a_Intent) {
		// Yields one SmsMessage per part of a multipart message.
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(a_Intent);
		if (messages == null || messages.length == 0) {
			return null;
		}
		// A data SMS has no text body, so its raw user data is read instead.
		boolean data = ACTION_DATA_SMS_RECEIVED.equals(a_Intent.getAction());
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < messages.length; i++) {
			// Null parts are skipped, and the remaining parts are still joined.
			if (messages[i] == null) {
				continue;
			}
			if (data) {
				byte[] userData = messages[i].getUserData();
				if (userData != null) {
					try {
						// Each byte becomes one char, and bytes above 127 become the replacement
						// character.
						body.append(new String(userData, "US-ASCII"));
					} catch (UnsupportedEncodingException e) {
						// US-ASCII is always supported
					}
				}
			} else if (messages[i].getMessageBody() != null) {
				body.append(messages[i].getMessageBody());
			}
		}
		// For example, the parts "Hello " and "world" give "Hello world".
		return body.toString();
	}
}

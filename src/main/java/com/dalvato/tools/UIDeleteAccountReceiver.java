/*
 * Listens for delete-account and service-stopped broadcasts and forwards each one to an
 * IDeleteAccountUIListener callback. register and unregister attach and detach the receiver on the
 * context given at construction. mRegistered stops repeated calls from registering twice or
 * unregistering when not registered. Whether the ok and failed result actions are heard depends on
 * mIgnoreDeleteAccountResult. It is true by default, so setIgnoreDeleteAccountResult(false) must
 * be called before register for results to arrive.
 */
package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class UIDeleteAccountReceiver extends BroadcastReceiver {
    /**
     * Senders and the filter must use exactly these action strings; onReceive compares incoming
     * actions against them, ignoring case.
     */
    public static final String PREFIX =
            "uk.co.ee.clonephone.tools.UIDeleteAccountReceiver.uideleteaccountreceiver.";
    public static final String ACTION_DELETE_ACCOUNT_NOT_SENT =
            PREFIX + "action.updatetext";
    public static final String ACTION_DELETE_ACCOUNT_SENT =
            PREFIX + "action.updateprogress";
    public static final String ACTION_DELETE_ACCOUNT_FAILED =
            PREFIX + "action.importend";
    public static final String ACTION_DELETE_ACCOUNT_OK =
            PREFIX + "action.updateitemname";

    private static final String TAG = "UIDeleteAccountReceiver - ";

    private boolean mRegistered = false;
    // When set, the delete account result actions (ok / failed) are not listened to
    private boolean mIgnoreDeleteAccountResult = true;

    private Context mContext;
    private IDeleteAccountUIListener mListener;

    public interface IDeleteAccountUIListener {
        public void notifyDeleteAccountNotSent();

        public void notifyDeleteAccountSent();

        public void notifyDeleteAccountFailed();

        public void notifyDeleteAccountSucceeded();

        public void notifyServiceStopped();
    }

    public UIDeleteAccountReceiver(Context a_Context, IDeleteAccountUIListener listener){
        mContext = a_Context;
        mListener = listener;
    }

    /**
     * Registers on the context given at construction. Nothing happens if that context is null or
     * the receiver is already registered.
     */
    public void register(){
        registerBroadcast(mContext);
    }

    public void unregister(){
        unregisterBroadcast(mContext);
    }

    private void unregisterBroadcast(Context a_Context) {
        if (a_Context != null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + " unregisterBroadcast()");
            }

            // Guards against unregistering a receiver that is not registered, which makes the
            // platform throw IllegalArgumentException.
            if (mRegistered) {
                a_Context.unregisterReceiver(this);
                mRegistered = false;
            }
        }
    }

    public void setIgnoreDeleteAccountResult(boolean bIgnoreDeleteAccountResult){
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + " setIgnoreDeleteAccountResult");
        }

        // Changing this after register leaves the filter as it is. Turning it off then adds no
        // actions, while turning it on makes onReceive drop ok and failed intents that the filter
        // still lets through.
        mIgnoreDeleteAccountResult = bIgnoreDeleteAccountResult;
    }

    private void registerBroadcast(Context a_Context) {

        if (a_Context != null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + " registerBroadcast()");
            }

            if (!mRegistered) {
                IntentFilter lFilter = new IntentFilter(ACTION_DELETE_ACCOUNT_NOT_SENT);
                lFilter.addAction(ACTION_DELETE_ACCOUNT_SENT);
                lFilter.addAction("uk.co.ee.clonephone.service.DeviceService.service.stopped");
                // The flag is read here only once, at registration. For example, if the receiver
                // registers while the flag is true, ok and failed broadcasts never reach
                // onReceive.
                if (!mIgnoreDeleteAccountResult) {
                    lFilter.addAction(ACTION_DELETE_ACCOUNT_FAILED);
                    lFilter.addAction(ACTION_DELETE_ACCOUNT_OK);
                }

                // Only senders holding the internal broadcast permission can deliver to this
                // receiver.
                a_Context.registerReceiver(this, lFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

                mRegistered = true;
            }


        }
    }

    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onReceive(): a_Intent " + a_Intent.toString());
        }

        // Sent, not sent and service stopped are always forwarded. The ok and failed actions are
        // checked last, and only when results are not being ignored.
        if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_SENT)) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onReceive(): action delete account sent");
            }

            mListener.notifyDeleteAccountSent();

        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_NOT_SENT)) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onReceive(): action delete account not sent");
            }

            mListener.notifyDeleteAccountNotSent();


        } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.DeviceService.service.stopped")) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onReceive(): action service have stopped");
            }

            mListener.notifyServiceStopped();

        } else if (!mIgnoreDeleteAccountResult) {
            // This second flag check covers a flag turned on after registering with it off.
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_OK)) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "onReceive(): action delete account ok");
                }

                mListener.notifyDeleteAccountSucceeded();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_FAILED)) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "onReceive(): action delete account failed");
                }

                mListener.notifyDeleteAccountFailed();
			}
        }
	}
}

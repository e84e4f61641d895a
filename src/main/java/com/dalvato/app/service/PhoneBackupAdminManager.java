/*
 * Turns lock-and-wipe profile changes and command acknowledgements into server requests and
 * reports their results as a broadcast. onCreate lets the base class set up, registers this object
 * as the admin manager and creates a request helper that calls back into onResponseReceived. The
 * update and acknowledge methods forward to the helper. A response for request type 5 or 6 becomes
 * a broadcast telling listeners whether to activate the features. onDestroy closes the helper
 * before the base class tears down.
 */
package com.dalvato.app.service;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.IAdminManager;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;

import java.util.Map;

/**
 * This class is the admin manager sending profile updates and command
 * acknowledgements through a request helper
 */

public class PhoneBackupAdminManager extends AdminManager implements
        BAbstractRequestHelper.IResponseReceiver, IAdminManager {

    private static final String TAG = "PhoneBackupAdminManager - ";

    /**
     * Helper to process request
     */
    private BPhoneBackupRequestHelper m_RequestHelper;

    @Override
    public void onCreate(final IServiceManager a_ServiceManager,
            final ServiceParserConfig.TServiceParameters a_ConfigParams, final Map a_ShareObjects) {
        // Runs first because mContext, used below, is not declared here and comes from
        // AdminManager.
        super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onCreate");
        }
        setIAdminManager(this);
        m_RequestHelper = new BPhoneBackupRequestHelper(mContext, this);

    }

    @Override
    public void onDestroy() {
        if (m_RequestHelper != null) {
            m_RequestHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Sends an acknowledge command.
     *
     * @param a_commandId
     *            id of the command.
     * @param a_Status
     *            status of the command.
     */
    @Override
    public void sendAcknowlegeCommand(final String a_commandId,
            final int a_Status) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "sendAcknowlegeCommand a_commandId "
                    + a_commandId);
        }
        if (m_RequestHelper != null) {
            // The id is forwarded as a string with the status unchanged; the reply arrives later
            // through onResponseReceived.
            m_RequestHelper.updateCommand(String.valueOf(a_commandId), a_Status);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG
                        + "sendAcknowlegeCommand : no request possible");
            }
        }

    }

    /**
     * Update profile (lock and wipe activated).
     *
     * @param a_LockActivated
     *            true if the user want lock Activated.
     * @param a_WipeActivated
     *            true if the user want wipe Activated.
     * @param a_PinCode
     *            assigned.
     */
    @Override
    public void updateProfile(final boolean a_LockActivated,
            final boolean a_WipeActivated, final String a_PinCode) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG
                    + "updateProfile LockActivated = " + a_LockActivated
                    + " WipeActivated = " + a_WipeActivated);

        }
        if (m_RequestHelper != null) {
            // The pin code travels with both flags in one request.
            m_RequestHelper.updateUserProfile(a_LockActivated, a_WipeActivated,
                    a_PinCode);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "updateProfile : no request possible");
            }
        }

    }

    /**
     * Update lock and wipe feature (pin code assigned).
     *
     * @param a_PinCode
     *            assigned.
     */
    @Override
    public void updateProfile(final String a_PinCode) {
        if (AppConfig.DEBUG) {
            // The pin code itself is left out of the log line.
            Log.d("CLONEPHONE_SRV", TAG + "updateProfile PinCode = ");
        }
        if (m_RequestHelper != null) {
            m_RequestHelper.updateUserProfile(a_PinCode);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "updateProfile : no request possible");
            }
        }

    }

    /**
     * Receiving response
     *
     * @param a_Response
     *            server response
     */
    @Override
    public void onResponseReceived(final IResponse a_Response) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onResponseReceived");
        }
        // A null response is logged even when debugging is off and is then ignored, so no
        // broadcast goes out.
        if (a_Response == null) {
            Log.e("CLONEPHONE_SRV",
                    TAG + "onResponseReceived error: response is null");
            return;
        }
        // Only request types 5 and 6 produce a broadcast; every other type is ignored.
        switch (a_Response.getRequestType()) {
        //lock and wipe feature requests
        case 5:
        case 6:
            Intent lockAndWipeFeature = new Intent("uk.co.ee.clonephone.service.impl.AdminManager.activateLockAndWipeFeatures");
        	// Status 0 means activate; any other status sends activate_features false plus the
        	// status and request type, so a type-6 response with status 3 broadcasts false, 3 and
        	// 6.
        	if (a_Response.getStatus() == 0) {
        		lockAndWipeFeature.putExtra("activate_features", true);
        	} else {
        		lockAndWipeFeature.putExtra("activate_features", false);
        		lockAndWipeFeature.putExtra("status_code", a_Response.getStatus());
        		lockAndWipeFeature.putExtra("request_type", a_Response.getRequestType());
        	}
        	// Sent to any registered receiver of the activation action; nothing is kept here.
        	mContext.sendBroadcast(lockAndWipeFeature);
            break;
        default:
        }
    }
}

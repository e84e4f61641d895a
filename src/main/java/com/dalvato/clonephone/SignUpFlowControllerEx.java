package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.controller.SignUpFlowController;

/**
 * Class which extends the class
 * SignUpFlowController and which controls the Sign In Sign Up process and which manages
 * the Extended UI for the Sign Up Flow.
 */
public class SignUpFlowControllerEx extends SignUpFlowController {

    /** Tag for log. */
    protected static final String TAG = "SignUpFlowControllerEx - ";

    private Context mContext;

    private ISignupUIEx mISignupUIEx;

    /**
     * Constructor.
     *
     */
    public SignUpFlowControllerEx(final Context a_Context, final Bundle savedInstanceState,
            final ISignupUIEx a_ISignupUI, final Activity a_Activity) {

        super(a_Context, savedInstanceState, a_ISignupUI, a_Activity);
        mContext = a_Context;
        // The same object is also given to the parent. It is kept here as ISignupUIEx so the goto*
        // callbacks can be called without a cast. onResponseReceived checks it for null, but the
        // 101008 branch of onActivityResult does not.
        mISignupUIEx = a_ISignupUI;
    }

    /**
     * Unfreezes the UI when returning from request 101008, otherwise delegates to the parent.
     */
    public void onActivityResult(final int a_RequestCode, final int a_ResultCode,
            final Intent data) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onActivityResult req : " + a_RequestCode + ", res : "
                    + a_ResultCode);
        }

        switch (a_RequestCode) {
            // Request 101008 only unfreezes the UI. Its result code and data are ignored, and the
            // parent never sees it.
            case 101008:
                mISignupUIEx.freezeUI(false);
                break;

            default:
                super.onActivityResult(a_RequestCode, a_ResultCode, data);
                break;
        }
    }

    /**
     * Use to show error.
     *
     * @param a_RequestType Stype of request
     * @param a_ErrorSubType Type of error
     */
    protected void showError(final int a_RequestType, final int a_ErrorSubType) {
        super.showError(a_RequestType, a_ErrorSubType);
    }

    /**
     * Use to show error.
     *
     * @param a_RequestType Stype of request
     * @param a_HttpResponse Error code
     * @param a_ErrorSubType Type of error
     */
    protected void showError(final int a_RequestType, final int a_HttpResponse,
            final int a_ErrorSubType) {
        super.showError(a_RequestType, a_HttpResponse, a_ErrorSubType);
    }

    /**
     * Use to show error.
     *
     * @param a_RequestType Stype of request
     * @param a_ErrorSubType Type of error
     * @param readableError Flag passed to the parent implementation
     */
    public void showError(final int a_RequestType, final int a_ErrorSubType,
            final boolean readableError) {
        super.showError(a_RequestType, a_ErrorSubType, readableError);
    }

    /**
     * Use to show error.
     *
     * @param a_RequestType Stype of request
     * @param a_HttpResponse Error code
     * @param a_ErrorSubType Type of error
     * @param readableError Flag passed to the parent implementation
     */
    public void showError(final int a_RequestType, final int a_HttpResponse,
            final int a_ErrorSubType, final boolean readableError) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "showError : " + a_ErrorSubType);
        }

        super.showError(a_RequestType, a_HttpResponse, a_ErrorSubType, readableError);
    }

    /**
     * Handles the response of a request, routing auto-login and subscription failures
     * to the extended UI.
     *
     * @param a_Response Response of the request
     */
    public void onResponseReceived(final IResponse a_Response) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onResponseReceived");
        }
        // A null response is dropped without any UI change.
        if (a_Response == null) {
            // Invalid response
            return;
        }
        int status = a_Response.getStatus();
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onResponseReceived  RequestType - " + a_Response.getRequestType() + "  Status " + a_Response.getStatus());
        }
        // 11: same request already ongoing
        if (status == 11) {
            // The duplicate response is ignored entirely, so neither this class nor the parent
            // reacts to it.
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "onResponseReceived - ERROR_SAME_REQUEST_ONGOING");
            }
            return;
        }

        switch (a_Response.getRequestType()) {
            case 13:
                // For request type 13, any non-zero status is handled here and never reaches the
                // parent. Only status 0 is delegated.
                if (a_Response.getStatus() != 0) {
                    // The network is checked before anything else, so a failure while offline
                    // shows the no-network screen rather than the auto-login failure.
                    if (!PhoneStateManager.isNetworkConnected(mContext)) {
                        if (mISignupUIEx != null) {
                            // Every failure handled here unfreezes the UI before navigating. A new
                            // branch should do the same.
                            mISignupUIEx.freezeUI(false);
                            mISignupUIEx.gotoNoNetwork();
                        }
                    } else {
                        // Report the auto-login failure to the user
                        if (mISignupUIEx != null) {
                            mISignupUIEx.freezeUI(false);
                            mISignupUIEx.gotoAutoLoginFailed();
                        }
                    }
                }
                else {
                    super.onResponseReceived(a_Response);
                }

                break;

            case 14:
                if (status != 0) {
                    // Connectivity is checked first, so an offline failure shows no-network even
                    // when the status is 409 or 401.
                    if (!PhoneStateManager.isNetworkConnected(mContext)) {
                        if (mISignupUIEx != null) {
                            mISignupUIEx.freezeUI(false);
                            mISignupUIEx.gotoNoNetwork();
                        }
                    } else if (status == 409
                                || status == 1002
                                || status == 1010) {
                        if (mISignupUIEx != null) {
                            mISignupUIEx.freezeUI(false);
                            mISignupUIEx.gotoConflictError();
                        }
                    } else if (status == 401
                                || status == 403) {
                        if (mISignupUIEx != null) {
                            mISignupUIEx.freezeUI(false);
                            // The raw status, 401 or 403, is passed on as the reason.
                            mISignupUIEx.gotoAuthenticationError(status);
                        }
                    } else {
                        // Other non-zero statuses fall back to the parent's handling.
                        super.onResponseReceived(a_Response);
                    }
                }
                else {
                    super.onResponseReceived(a_Response);
                }

                break;
            // Other request types, whether they succeed or fail, are handled only by the parent.
            default:
                super.onResponseReceived(a_Response);
                break;
        }
    }

    /**
     * UI callbacks for the extended sign-up flow.
     */
    public interface ISignupUIEx extends ISignupUI {

        /**
         * Show that no network is available.
         */
        public void gotoNoNetwork();

        /**
         * Show authentication current activity since it failed.
         *
         * @param a_Reason Reason of the failed connection
         */
        public void gotoAuthenticationError(int a_Reason);

        /**
         * Go to conflict current activity.
         */
        public void gotoConflictError();

        /**
         * Show that the auto-login failed.
         */
        public void gotoAutoLoginFailed();

    }
}

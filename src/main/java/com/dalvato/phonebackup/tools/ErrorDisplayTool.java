/*
 * Turns an error code and the request that failed into a message popup. showError first picks one
 * status from the error type, the HTTP status or the request type. It then runs two independent
 * lookups: account codes, used only for request type 100000, and general codes. Either lookup may
 * set a formatted string, and the later one wins. If no formatted string is produced, the popup
 * shows a string resource id instead, which defaults to an unknown-error message with a single OK
 * button.
 */
package com.dalvato.phonebackup.tools;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.util.PlatformLib;

import uk.co.ee.clonephone.R;

/**
 * Error display tool.
 */
public class ErrorDisplayTool {

	// ****************************** CONSTANTS ***********************************
	// ***************************************************************************
	private static final String TAG = ErrorDisplayTool.class.getName() + " - ";

	// ************************************ GLOBAL METHODS ******************************
	// ***************************************************************************
	public static void showError(Activity a_activity, int a_errorType, int a_requestType, String a_errorMessage){
		// Passes -1 as the status code, so the chosen status is the error type, or the request
		// type when the error type is -1.
		showError(a_activity, -1, a_errorType, a_requestType, a_errorMessage);

	}

	/**
	 * Fallback order: a_errorType, then a_statusCode, then a_requestType. For example, error type
	 * -1 with status 403 gives iStatus 403, which shows the forbidden message. The two button
	 * labels and iStatus are all handed to PopupActivity.
	 */
	public static void showError(Activity a_activity, int a_statusCode, int a_errorType, int a_requestType, String a_errorMessage){
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "showError a_errorType : " + a_errorType + ", a_requestType : " + a_requestType);
		}
		int textResource = R.string.error_unknown_error;
		int positiveResource =  R.string.button_ok;
		int negativeResource =  0;

		String resourceFormatted = null;
		
		int iStatus = a_errorType; 
		if(iStatus==-1) iStatus=a_statusCode;
		if(iStatus==-1)	iStatus=a_requestType;


		// Account management error codes
		if(a_requestType == 100000){
			// Cases that only set textResource take effect only while resourceFormatted stays
			// empty. For example, iStatus 403 matches no case here, but the general chain below
			// still sets the forbidden text.
			switch(iStatus){
				case 0:
				case 101004:
					resourceFormatted =PlatformLib.String.format(a_activity.getString(R.string.error_server_not_responding),a_activity.getString(R.string.app_name));
					break;
				case 1070:
					textResource = R.string.error_email_password_mismatch;
					break;
				case 26:
					textResource = R.string.error_communication;
					break;
				case 1052:
					textResource = R.string.error_login_not_found;
					break;
				case 101005:
					textResource = R.string.error_blank_email;
					break;
				case 101006:
					textResource = R.string.error_email_not_valid;
					break;
				case 409:
				case 1002:
					textResource = R.string.error_email_already_in_use;
					break;
				case 101008:
					textResource = R.string.error_password_incorrect;
					break;
				case 1051:
					textResource = R.string.error_email_not_found;
					break;
				case 10200:
					textResource = R.string.error_password_empty;
					break;
				case 101002:
					textResource = R.string.error_password_not_same;
					break;
				case 1090:
					textResource = R.string.error_username_empty;
					break;
				case 1030:
					textResource = R.string.error_login_password_identical;
					break;
				case 1080:
					textResource = R.string.error_email_not_verify;
					break;
				case 1040:
					textResource = R.string.error_password_rules;
					break;
				case 101003:
					resourceFormatted =PlatformLib.String.format(a_activity.getString(R.string.error_tc_not_checked),a_activity.getString(R.string.app_name));
					break;
				case 1010:
					textResource = R.string.error_account_msisdn_exist;
					// Only these two cases give the popup a second button, and they replace OK
					// with login or signup actions.
					positiveResource =  R.string.welcome_login;
					negativeResource =  R.string.button_quit;
					break;
				case 1050:
					textResource = R.string.error_login_msisdn_not_registered;
					positiveResource =  R.string.welcome_signup;
					negativeResource =  R.string.button_quit;
					break;
				case 1060:
					textResource = R.string.error_login_msisdn_dont_match;
					break;
				case 10201:
					resourceFormatted =PlatformLib.String.format(a_activity.getString(R.string.error_msisdn_not_vf),a_activity.getString(R.string.app_name));
					break;
			}
		}

		// HTTP error: the message depends on the request that failed
		if(iStatus == 30){
			// Inside this branch iStatus is always 30, so each message shows status 30 after its
			// request-specific prefix. If a_errorMessage is null, the literal text "null" is
			// appended.
			switch(a_requestType){
			case 0:
				resourceFormatted =PlatformLib.String.format(a_activity.getString(R.string.error_server_not_responding),a_activity.getString(R.string.app_name));
				break;
			case 1:
			case 14:
				resourceFormatted =a_activity.getString(R.string.error_user_provisionning) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			case 2:
				resourceFormatted =a_activity.getString(R.string.error_delete_items) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;	
			case 3:
				resourceFormatted =a_activity.getString(R.string.error_retrieve_space) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			case 4:
				resourceFormatted =a_activity.getString(R.string.error_forget_password) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			case 6:
				resourceFormatted =a_activity.getString(R.string.error_update_profile) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			case 5:
				resourceFormatted =a_activity.getString(R.string.error_create_profile) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			case 7:
				resourceFormatted =a_activity.getString(R.string.error_get_command_list) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			case 8:
				resourceFormatted =a_activity.getString(R.string.error_update_command) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			case 9:
				resourceFormatted =a_activity.getString(R.string.error_get_location_list) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			case 10:
				// This is the only request message here that leaves out the HTTP status label.
				resourceFormatted =a_activity.getString(R.string.error_create_location_resource) + a_errorMessage;
				break;
			case 11:
			case 12:
			case 13:
			case 17:
			case 18:
				resourceFormatted =a_activity.getString(R.string.error_get_user) + a_activity.getString(R.string.http_status_str) + iStatus + a_activity.getString(R.string.error_message_str) + a_errorMessage;
				break;
			// Unlisted request types leave resourceFormatted null, so the default unknown-error
			// resource is shown.
			default:
				break;
			}	
		}
		else if(iStatus == 20){
			resourceFormatted =a_activity.getString(R.string.error_communication);
		}
		else if(iStatus == 10){
			resourceFormatted =a_activity.getString(R.string.error_internal);
		}
		else if(iStatus == 24){
			resourceFormatted =PlatformLib.String.format(a_activity.getString(R.string.error_server_not_responding),a_activity.getString(R.string.app_name));
		}
		else if(iStatus == 23){
			resourceFormatted =a_activity.getString(R.string.error_precondition_failed);
		}
		else if(iStatus == 403 || iStatus == 22){
			resourceFormatted =a_activity.getString(R.string.error_forbidden);
		}
		else if(iStatus == 31){
			resourceFormatted =a_activity.getString(R.string.error_sim_swap_forbidden_text);
		}
		else if(iStatus == 32){
			resourceFormatted =a_activity.getString(R.string.error_low_battery_text);
		}
		else if(iStatus == 33){
			resourceFormatted =a_activity.getString(R.string.error_network_unavailable_text);
		}
		else if(iStatus == 34){
			resourceFormatted =a_activity.getString(R.string.error_password_dont_match);
		}
		else if(iStatus == 21){
			resourceFormatted =PlatformLib.String.format(a_activity.getString(R.string.error_no_certificate_text), a_activity.getString(R.string.app_name));
		}else if(iStatus == 401){
			resourceFormatted =a_activity.getString(R.string.error_authentication_text);
		}

		// TextUtils.isEmpty treats null and "" the same, so an empty formatted string also falls
		// back to the resource id.
		if(TextUtils.isEmpty(resourceFormatted))
			PopupActivity.launchPopupNoTitle(a_activity, textResource, positiveResource, negativeResource, iStatus);
		else
			PopupActivity.launchPopupNoTitle(a_activity, resourceFormatted, positiveResource, negativeResource, iStatus);
	}
}

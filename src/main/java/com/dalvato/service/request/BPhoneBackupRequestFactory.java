/*
 * Builds request connectors from integer request types. The default account is loaded lazily and
 * cached in _account. Each new connector gets the context, is initialized, and then receives the
 * account's credentials and msisdn when they are present. Several types clear the cached account
 * after its values are copied, so the next call reloads it. setContext must be called before the
 * first newRequest, because both the account lookup and the connector use _context.
 */
package com.dalvato.service.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.connector.BRequestChangeEmail;
import com.dalvato.service.request.connector.BRequestChangePassword;
import com.dalvato.service.request.connector.BRequestCreateLocationResource;
import com.dalvato.service.request.connector.BRequestCreateProfile;
import com.dalvato.service.request.connector.BRequestDeleteItems;
import com.dalvato.service.request.connector.BRequestForgetPassword;
import com.dalvato.service.request.connector.BRequestGetCommandList;
import com.dalvato.service.request.connector.BRequestGetLocationList;
import com.dalvato.service.request.connector.BRequestGetUser;
import com.dalvato.service.request.connector.BRequestRetrieveOccupiedSpace;
import com.dalvato.service.request.connector.BRequestUpdateCommand;
import com.dalvato.service.request.connector.BRequestUpdateProfile;
import com.dalvato.service.request.connector.BRequestUserProvisionning;
import com.dalvato.service.request.core.BAbstractRequestConnector;
import com.dalvato.service.request.core.IRequestFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

public class BPhoneBackupRequestFactory implements IRequestFactory {
  protected static final String TAG = "BPhoneBackupRequestFactory - ";

  /** REQUEST_TYPE_USER_PROVISIONNING */
  public static final int REQUEST_TYPE_USER_PROVISIONNING = 1;

  /** REQUEST_TYPE_DELETE_ITEMS */
  public static final int REQUEST_TYPE_DELETE_ITEMS = 2;

  /** REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE */
  public static final int REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE = 3;

  /** REQUEST_TYPE_FORGET_PASSWORD */
  public static final int REQUEST_TYPE_FORGET_PASSWORD = 4;

  /** REQUEST_TYPE_CREATE_PROFILE */
  public static final int REQUEST_TYPE_CREATE_PROFILE = 5;

  /** REQUEST_TYPE_UPDATE_PROFILE */
  public static final int REQUEST_TYPE_UPDATE_PROFILE = 6;

  /** REQUEST_TYPE_GET_COMMAND_LIST */
  public static final int REQUEST_TYPE_GET_COMMAND_LIST = 7;

  /** REQUEST_TYPE_UPDATE_COMMAND */
  public static final int REQUEST_TYPE_UPDATE_COMMAND = 8;

  /** REQUEST_TYPE_GET_LOCATION_LIST */
  public static final int REQUEST_TYPE_GET_LOCATION_LIST = 9;

  /** REQUEST_TYPE_CREATE_LOCATION_RESOURCE. */
  public static final int REQUEST_TYPE_CREATE_LOCATION_RESOURCE = 10;

  /** REQUEST_TYPE_GET_USER. */
  public static final int REQUEST_TYPE_GET_USER = 11;

  /** REQUEST_TYPE_LOGIN. */
  public static final int REQUEST_TYPE_LOGIN = 12;

  /** REQUEST_TYPE_GET_USER_STATUS. */
  public static final int REQUEST_TYPE_GET_USER_STATUS = 13;

  /** REQUEST_TYPE_CREATE_ACCOUNT. */
  public static final int REQUEST_TYPE_CREATE_ACCOUNT = 14;
  
  /** REQUEST_TYPE_VERSION. */
  public static final int REQUEST_TYPE_VERSION = 15;
  
  /** REQUEST_TYPE_NOTIFY_GET_USER. */
  public static final int REQUEST_TYPE_NOTIFY_GET_USER = 16;
  
  /** REQUEST_TYPE_CHANGE_PASSWORD. */
  public static final int REQUEST_TYPE_CHANGE_PASSWORD = 17;
  
  /** REQUEST_TYPE_CHANGE_EMAIL. */
  public static final int REQUEST_TYPE_CHANGE_EMAIL = 18;
  
  /**
   * The same as REQUEST_TYPE_GET_USER but without credential used for the
   * first use wifi
   */
  public static final int REQUEST_TYPE_GET_USER_FIRST_USE_WIFI = 19;

  protected Context _context;

  /**
   * Cached between calls; a null value makes the next newRequest load the default account again.
   */
  private TVoxSyncAccount _account;

  public BPhoneBackupRequestFactory() {
  }

  public void setContext(Context a_Context) {
	_context = a_Context;
  }

  /**
   * Returns null and logs an error for a type with no case, such as 0 or 20.
   */
  public BAbstractRequestConnector newRequest(final int a_RequestType) {
	if (AppConfig.DEBUG) {
	  Log.d("CLONEPHONE", TAG + "newRequest a_RequestType : " + a_RequestType);
	}

	BAbstractPhoneBackupRequestConnector request = null;
	String username = null;
	String password = null;
	String msisdn = null;

	// The account is read before the switch, so types that call resetAccount still use its
	// username, password and msisdn for this request.
	if (_account == null) {
	  if (AppConfig.DEBUG) {
		Log.d("CLONEPHONE", TAG + "newRequest ACCOUNT NULL -- GET DEFAULT ACCOUNT");
	  }
	  _account = TVoxSyncAccount.getDefault(_context, 0);
	}
	if (_account != null) {
	  username = _account.Username;
	  password = _account.Password;
	  msisdn = _account.Msisdn;
	}

	switch (a_RequestType) {
	  // Both types build the same connector. resetAccount only affects the next call, because this
	  // call's values are already copied.
	  case REQUEST_TYPE_CREATE_ACCOUNT:
	  case REQUEST_TYPE_USER_PROVISIONNING:
		request = new BRequestUserProvisionning();
		resetAccount();
		break;
	  case REQUEST_TYPE_DELETE_ITEMS:
		request = new BRequestDeleteItems();
		break;
	  case REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE:
		request = new BRequestRetrieveOccupiedSpace();
		break;
	  case REQUEST_TYPE_FORGET_PASSWORD:
		request = new BRequestForgetPassword();
		break;
	  case REQUEST_TYPE_CREATE_PROFILE:
		request = new BRequestCreateProfile();
		break;
	  case REQUEST_TYPE_UPDATE_PROFILE:
		request = new BRequestUpdateProfile();
		break;
	  case REQUEST_TYPE_GET_COMMAND_LIST:
		request = new BRequestGetCommandList();
		break;
	  case REQUEST_TYPE_UPDATE_COMMAND:
		request = new BRequestUpdateCommand();
		break;
	  case REQUEST_TYPE_GET_LOCATION_LIST:
		request = new BRequestGetLocationList();
		break;
	  case REQUEST_TYPE_CREATE_LOCATION_RESOURCE:
		request = new BRequestCreateLocationResource();
		break;
	  case REQUEST_TYPE_GET_USER:
		resetAccount();
		request = new BRequestGetUser();
		break;
	  // LOGIN behaves exactly like GET_USER here. GET_USER_STATUS uses the same connector class
	  // but keeps the cached account.
	  case REQUEST_TYPE_LOGIN:
		resetAccount();
		request = new BRequestGetUser();
		break;
	  case REQUEST_TYPE_GET_USER_STATUS:
		request = new BRequestGetUser();
		break;
	  case REQUEST_TYPE_CHANGE_PASSWORD:
		request = new BRequestChangePassword();
		break;
	  case REQUEST_TYPE_CHANGE_EMAIL:
	    request = new BRequestChangeEmail();
	    break;
	  case REQUEST_TYPE_GET_USER_FIRST_USE_WIFI:
		request = new BRequestGetUser(REQUEST_TYPE_GET_USER_FIRST_USE_WIFI);
		break;
	  default:
		break;
	}

	if (request != null) {
	  request.setContext(_context);

	  // initialize() runs before the credentials and msisdn are set, so a non-empty account msisdn
	  // replaces any preference msisdn set during initialize.
	  request.initialize();

	  // The password is passed only together with a non-empty username; with an empty username, no
	  // credentials are set.
	  if (!TextUtils.isEmpty(username)) {
		request.setCredentials(username, password);
	  }

	  if (!TextUtils.isEmpty(msisdn)) {
		request.setMsisdn(msisdn);
	  }
	}
	else {
	  Log.e("CLONEPHONE", TAG + "newRequest FAILED invalid request type");
	}

	return request;
  }

  private void resetAccount() {
	if (AppConfig.DEBUG) {
	  Log.d("CLONEPHONE", TAG + "resetAccount ");
	}
	_account = null;
  }
}

/*
 * Base for request connectors that send form-encoded requests and parse XML replies. initialize
 * fills in the device id and, in debug-feature builds, a preference msisdn before handing off to
 * the superclass. The parser callbacks startElement, dataElement and endElement track the open tag
 * in _current and copy its text into the error and cause fields. The other methods supply headers,
 * deviceId/appId parameters, an empty body and account values read from the Sync.Account provider.
 */
package com.dalvato.service.request;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.connector.BAbstractXmlRequestConnector;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public abstract class BAbstractPhoneBackupRequestConnector extends	BAbstractXmlRequestConnector {
  private final static String TAG = BAbstractPhoneBackupRequestConnector.class
	  .getName() + " - ";

  /** The device id */
  protected String _deviceid;

  /** The result tag */
  protected String _result;

  protected String _description;

  protected String _causeType;

  protected String _causeMessage;

  protected String _fieldName;

  protected String _value;

  protected final static String RESULT_ELEMENT = "result";

  protected final static String ERROR_ELEMENT = "Error";

  protected final static String ERROR_CODE_ELEMENT = "errorCode";

  protected final static String ERROR_MESSAGE_ELEMENT = "errorMessage";

  private final static String DESCRIPTION_ELEMENT = "description";

  private final static String CAUSES_ELEMENT = "causes";

  protected final static String CAUSE_ELEMENT = "cause";

  protected final static String FIELDS_ELEMENT = "fields";

  protected final static String FIELD_ELEMENT = "field";

  protected final static String CAUSE_TYPE_ELEMENT = "type";

  protected final static String CAUSE_MESSAGE_ELEMENT = "message";

  protected final static String NAME_ELEMENT = "name";

  protected final static String VALUE_ELEMENT = "value";

  protected final static String PARAMETER_DEVICEID = "deviceId";

  protected final static String PARAMETER_APPID = "appId";

  protected final static String API_ATTRIBUTE = "api";

  protected final static String CALL_ATTRIBUTE = "call";

  /**
   * Clears the result and fetches the device id, then calls super.initialize() last so the
   * superclass sees these values. When a factory calls setMsisdn after this method, a non-empty
   * account msisdn replaces the preference value.
   */
  @Override
  public void initialize() {
	_result = "";
	
	_deviceid = DeviceFactory.getInstance().getDeviceId();
	
	// The preference msisdn is used only when debug features are on and no msisdn is already set.
	// An empty preference value leaves _msisdn unchanged.
	if (AppConfig.DEBUG_FEATURES && TextUtils.isEmpty(_msisdn)) {
	  String strPrefMsisdn = PreferencesManager.getString(_context, "Settings",
			"WebServiceMsisdn", "");
	  if (!TextUtils.isEmpty(strPrefMsisdn)) {
		if (AppConfig.DEBUG) {
		  Log.d("CLONEPHONE_SRV", TAG
			  + "call discover with DEBUG_FEATURES = true and msisdn in servicefactory");
		}
		_msisdn = strPrefMsisdn;
	  }
	}
	
	super.initialize();
  }
  
  /**
   * Tag names are compared case-insensitively. A reply whose root is html sets _errorType to 1 and
   * no tag is tracked. An unrecognised tag is logged as an error and leaves _current unchanged.
   */
  public void startElement(final String a_Name, final Map a_Attributes){
	if(a_Name.equalsIgnoreCase("html")){
	  _errorType = 1; // an HTML response is treated as an error
	}
	else{
	  if(BAbstractPhoneBackupRequestConnector.ERROR_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.ERROR_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.ERROR_CODE_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.ERROR_CODE_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.ERROR_MESSAGE_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.ERROR_MESSAGE_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.DESCRIPTION_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.DESCRIPTION_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.CAUSES_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.CAUSES_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.CAUSE_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.CAUSE_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.FIELDS_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.FIELDS_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.FIELD_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.FIELD_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.CAUSE_TYPE_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.CAUSE_TYPE_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.CAUSE_MESSAGE_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.CAUSE_MESSAGE_ELEMENT;
	  }
	  else if(BAbstractPhoneBackupRequestConnector.NAME_ELEMENT.equalsIgnoreCase(a_Name)){
		_current = BAbstractPhoneBackupRequestConnector.NAME_ELEMENT;
	  }
	  else{
		Log.e("CLONEPHONE_SRV", TAG + "startElement - unknown tag in xml file: " + a_Name) ;
	  }
	  
	  if(AppConfig.DEBUG){
		Log.d("CLONEPHONE_SRV", TAG + "startElement - current: " + a_Name) ;
	  }
	}
  }
  
  public void  endElement(final String a_Name){
	// Clearing _current means text after a closing tag is not assigned to that field. When a child
	// element closes, any remaining text of its parent is ignored.
	_current = null;
	if(AppConfig.DEBUG){
	  Log.d("CLONEPHONE_SRV", TAG + "endElement - current: " + a_Name) ;
	}
  }
  
  /**
   * Stores text according to _current. For example, for <errorCode>404</errorCode>, startElement
   * sets _current to errorCode, and this method parses 404 into _errorType. A non-numeric error
   * code makes Integer.parseInt throw NumberFormatException out of this method.
   */
  public void dataElement(final String a_Data){
	if(AppConfig.DEBUG){
	  Log.d("CLONEPHONE_SRV", TAG + "dataElement - current: " + _current + " - a_Data: " + a_Data) ;
	}
	if(a_Data != null && _current != null){
	  if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.ERROR_ELEMENT)){
		// Nothing to do.
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.ERROR_CODE_ELEMENT)){
		_errorType = Integer.parseInt(a_Data);
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.ERROR_MESSAGE_ELEMENT)){
		_errorMessage = a_Data;
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.DESCRIPTION_ELEMENT)){
		_description = a_Data;
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.CAUSES_ELEMENT)){
		// nothing to do.
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.CAUSE_ELEMENT)){
		// nothing to do.
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.FIELDS_ELEMENT)){
		// nothing to do.
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.FIELD_ELEMENT)){
		// nothing to do.
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.CAUSE_TYPE_ELEMENT)){
		_causeType = a_Data;
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.CAUSE_MESSAGE_ELEMENT)){
		_causeMessage = a_Data;
	  }
	  else if(_current.equalsIgnoreCase(BAbstractPhoneBackupRequestConnector.NAME_ELEMENT)){
		_fieldName = a_Data;
	  }
	  else{
		Log.e("CLONEPHONE_SRV", TAG + "dataElement - unknown tag in xml file: " + _current) ;
	  }
	}
  }
	
  protected String getResultToDisplay() {
	// With the empty _result set by initialize(), this returns "Operation OK: ".
	String ret = "Operation OK: " + _result;
	return ret;
  }
	
  protected void setResponse(final String a_Value){
	super.setResponse(a_Value);
  }
	
  @SuppressWarnings("unchecked")
  public void getHeaders(Map a_Headers) {
	// Adds only Content-Type and leaves any other entries already in the map in place.
	a_Headers.put("Content-Type", getContentType());
  }

  public String getContentType() {
	return "application/x-www-form-urlencoded";
  }
	
  /**
   * The default request has no body: a null string, a null stream and a length of 0.
   */
  public String getStringBody() {
	return null;
  }

  public int getContentLength() {
	return 0;
  }

  public InputStream getInputStreamBody() {
	return null;
  }

  @SuppressWarnings("unchecked")
  public void getRequestParameters(Map a_Parameters) {
	// The map is cleared first so it holds only these entries. deviceId is left out when empty,
	// but appId is always put, even when it is null.
	a_Parameters.clear();
	if (!TextUtils.isEmpty(_deviceid)) {
	  a_Parameters.put(PARAMETER_DEVICEID, _deviceid);
	}
	a_Parameters.put(PARAMETER_APPID, _appId);

	if (AppConfig.DEBUG) {
	  Log.d("CLONEPHONE", TAG + "deviceId : " + _deviceid);
	}
	if (AppConfig.DEBUG) {
	  Log.d("CLONEPHONE", TAG + "appId : " + _appId);
	}
  }

  @SuppressWarnings("unchecked")
  public void getBodyParameters(Map a_body) {
	// Fills the body with the same entries as the request parameters, clearing the map first.
	a_body.clear();
	if (!TextUtils.isEmpty(_deviceid)) {
	  a_body.put(PARAMETER_DEVICEID, _deviceid);
	}
	a_body.put(PARAMETER_APPID, _appId);
  }
  
  public String getEtag() {
	return null;
  }

  /**
   * Gets values from the account database
   * 
   * @param a_column The name of the column of which we want the value
   * @return the value, or an empty string if none
   */
  protected synchronized String getUrlValue(String a_column) {
	// Reads the first row of the account marked selected=1 with type=0. Returns "" when the cursor
	// is null, no row matches or the column is null. The cursor is closed in finally even if
	// reading it throws. The method is synchronized on this connector.
	Cursor c = null;
	String urlValue = null;
	try {
	  c = _context.getContentResolver().query(Sync.Account.CONTENT_URI, 
		  new String[] { a_column }, 
		  "selected=1 AND type=0", null, null);
	  if (c != null && c.moveToFirst()) {
		urlValue = c.getString(0);
	  }
	}
	finally {
	  if (c != null) {
		c.close();
	  }
	}

	if (urlValue == null) {
	  urlValue = "";
	}
	return urlValue;
  }

  public String getSuffixUrl() {
	return null;
  }
  
  public boolean hasResponseToParse(InputStream a_Input) throws IOException{
	// A null stream, or one that is already at its end, means there is nothing to parse.
	if(a_Input != null && hasData(a_Input)){
	  if( AppConfig.DEBUG ){
		Log.d( "CLONEPHONE", TAG + "hasResponseToParse : return true");
	  }
	  return true;
	}
	  return false;
  }

  /**
   * Returns true when bytes are already available. It also returns true for streams that cannot be
   * marked, because checking them would consume a byte. Otherwise it reads one byte and resets, so
   * the parser still sees it. For example, an empty ByteArrayInputStream has available 0 and
   * supports mark, and read returns -1, so the result is false.
   */
  private static boolean hasData(InputStream a_Input) throws IOException {
	if (a_Input.available() > 0 || !a_Input.markSupported()) {
	  return true;
	}
	a_Input.mark(1);
	int first = a_Input.read();
	a_Input.reset();
	return first != -1;
  }
}

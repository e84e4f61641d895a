package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent user settings: login, password and msisdn.
 */
public class BUserInfos extends BPersistentObject {

	/**
	 * login of this user.
	 */
	private String _login;

	/**
	 * Password of this user.
	 */
	private String _password;

	/**
	 * Msisdn of this user.
	 */
	private String _msisdn;

	/**
	 * holds the OBJECT_ID of this persistent object.
	 */
	private final static String OBJECT_ID = "userinfos";

	private Context _context;

	/**
	 * Constructor.
	 * 
	 * @param a_context
	 *            application context.
	 */
	public BUserInfos(Context a_context, String a_Login, String a_Password, String a_Msisdn) {
		super(a_context);
		_context = a_context;
		_login = a_Login;
		_password = a_Password;
		_msisdn = a_Msisdn;
	}

	/**
	 * Constructor.
	 * 
	 * @param a_context
	 *            application context.
	 */
	public BUserInfos(Context a_context) {
		super(a_context);
		_context = a_context;
	}

	public Context getParameter() {
		return _context;
	}

	/**
	 * Read from input stream.
	 * 
	 * @param a_DataInputStream
	 *            Input stream.
	 */
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {
		if (AppConfig.DEBUG)
			BSyncDBLogger.debug("Settings user loaded");
		_login = a_DataInputStream.readUTF();
		_password = a_DataInputStream.readUTF();
		// Settings saved before the msisdn was stored end after the password
		if (a_DataInputStream.available() > 0) {
			_msisdn = a_DataInputStream.readUTF();
		}
	}

	/**
	 * Write into output stream.
	 * 
	 * @param a_DataOutputStream
	 *            Output stream.
	 */
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {
		a_DataOutputStream.writeUTF(getLogin());
		a_DataOutputStream.writeUTF(getPassword());
		if (getMsisdn() != null) {
			a_DataOutputStream.writeUTF(getMsisdn());
		}
	}

	/**
	 * Set default settings for user.
	 */
	public void setDefaultValues() {
		if (AppConfig.DEBUG)
			BSyncDBLogger.debug("setDefaultSettingsUser");
		// Nothing default for login and password
	}

	/**
	 * Gets the object id.
	 * 
	 * @return The object id.
	 */
	public String getObjectId() {
		return OBJECT_ID;
	}

	/**
	 * Sets the login.
	 * 
	 * @param a_Login
	 *            The user login.
	 */
	public void setLogin(String a_Login) {
		String temp;
		if (a_Login != null && a_Login.length() != 0) {
			temp = a_Login.trim();
		}
		else {
			temp = "";
		}
		if (_login == null || _login.compareTo(temp) != 0) {
			_login = temp;
			_hasChanged = true;
		}
	}

	/**
	 * Gets the login.
	 * 
	 * @return The user login.
	 */
	public String getLogin() {
		return _login;
	}

	/**
	 * Save these settings to storage. If there is already an object with the
	 * given ID its content is overwritten.
	 */
	public void save() {
		// Only saved when something changed and login and password are valid
		if (_hasChanged && isValidLogin() && isValidPassword()) {
			super.save();
		}
	}

	// -----------------------------------------------------------------------

	/**
	 * Setter for property "password".
	 * 
	 * @param a_Password
	 *            New value for property "password".
	 */
	public void setPassword(String a_Password) {
		String temp;
		if (a_Password != null && a_Password.length() != 0) {
			temp = a_Password.trim();
		}
		else {
			temp = "";
		}
		if (_password == null || _password.compareTo(temp) != 0) {
			_password = temp;
			_hasChanged = true;
		}
	}

	/**
	 * Getter for property "password".
	 * 
	 * @return Value of property "password".
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * Setter for property "msisdn".
	 * 
	 * @param a_Msisdn
	 *            New value for property "msisdn".
	 */
	public void setMsisdn(String a_Msisdn) {
		String temp;
		if (a_Msisdn != null && a_Msisdn.length() != 0) {
			temp = a_Msisdn.trim();
		}
		else {
			temp = "";
		}
		if (_msisdn == null || _msisdn.compareTo(temp) != 0) {
			_msisdn = temp;
			_hasChanged = true;
		}
	}

	/**
	 * Getter for property "msisdn".
	 * 
	 * @return Value of property "msisdn".
	 */
	public String getMsisdn() {
		return _msisdn;
	}

	/**
	 * Validate all parameters and throw an exception if one is not valid.
	 * 
	 * @exception SyncException
	 *                if the login or the password is not set.
	 */
	public void validateMandatoryValues() throws SyncException {
		if (!isValidLogin()) {
			throw new SyncException(2);
		}

		if (!isValidPassword()) {
			throw new SyncException(3);
		}
	}

	/**
	 * Checks the current login.
	 * 
	 * @return True if the login is set.
	 */
	public boolean isValidLogin() {
		return isValidLogin(getLogin());
	}

	/**
	 * Checks a login.
	 * 
	 * @param a_Login
	 *            Login to check.
	 * @return True if the login is not null and not empty.
	 */
	public boolean isValidLogin(String a_Login) {
		return (a_Login != null && a_Login.length() > 0);
	}

	/**
	 * Checks the current password.
	 * 
	 * @return True if the password is set.
	 */
	public boolean isValidPassword() {
		return isValidPassword(getPassword());
	}

	/**
	 * Checks a password.
	 * 
	 * @param a_Password
	 *            Password to check.
	 * @return True if the password is not null and not empty.
	 */
	public boolean isValidPassword(String a_Password) {
		return (a_Password != null && a_Password.length() > 0);
	}
}

/*
 * Holds the stored sync settings of one device: the mobile and wifi server URLs, the database
 * counts, the last login, the new version, the session id, the auth token and the first-sync flag.
 * It also holds per-session values such as the network type, the transport params and the start
 * mode, which are never written. The constructor gives the stored object a device-id prefix, loads
 * it, applies the same prefix to the user infos and then loads a fresh BLastSyncInfos, which the
 * per-database calls delegate to. Most stored setters raise _hasChanged only when the value really
 * differs, and save writes only when that flag is set and the mobile URL is valid.
 * readInfosFromInputStream and writeInfosToOutputStream must keep the same field order, and the
 * last four fields are optional on read.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.http.ITransportParams;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent synchronization settings. Bundles the user infos, the application
 * config and the infos of the last synchronization.
 */

public class BSyncInfos extends BPersistentObject
{
	/**
	 * Per-database state of the last sync; addDatabase, reset and the per-database first-sync
	 * methods all delegate to it.
	 */
	private BLastSyncInfos _lastSyncInfos;
	private BUserInfos _userInfos;
	private AppSyncConfig _applicationConfig;
	/**
	 * The URL used for synchronization.
	 */
	private String _url;
	/**
	 * The last URL used for synchronization.
	 */
	private String _lastUrl;
	/**
	 * The URL used for synchronization over wifi.
	 */
	private String _urlWifi;
	/**
	 * The last URL used for synchronization over wifi.
	 */
	private String _lastUrlWifi;
	/**
	 * Number of databases supported in this application.
	 */
	private int _databasesSupported;

	/**
	 * Number of synced databases the user selected
	 */
	private int _databasesSynced;
	/**
	 * Number of database to push to server given by sync engine
	 */
	private int _databasesPushed;
	/**
	 * Starts empty so that a write before any setLastLogin call never passes null to writeUTF.
	 */
	private String _lastLogin = "";

	private String _newVersion = "";
	/**
	 * Holds the OBJECT_ID of this persistent object.
	 */
	private final static String OBJECT_ID = "syncinfos";

	/**
	 * Hold the session id
	 */
	private String _jsessionId;

	/**
	 * Hold the session id date
	 */
	private long _jsessionIdDate;

	/**
	 * Hold the device id
	 */
	private String mDeviceId;

	/**
	 * Indicates the mode in which the sync has been launched Used for trace
	 * purposes
	 */
	private int _startSyncMode;

	/**
	 * Indicates whether we must finish the last sync process or start a new one
	 */
	private boolean _sequential;

	/**
	 * Indicate whether this is the first ever sync
	 */
	private boolean _firstSync;

	/**
	 * The authentication token received from the server during authentication
	 * and used in further communication
	 */
	private String _authToken;

	/**
	 * Databases selected for sending on launch
	 */
	private int _databasesForAutoLaunch = 0;

	/**
	 * Fetched lazily by getDeviceId and reused; writeInfosToOutputStream reads its id, which
	 * relies on the constructor's getDeviceId call having set it.
	 */
	private IDevice mDevice;

	/**
	 * Opaque context given to the constructor and passed on when the xVoxKey reads the version
	 * name.
	 */
	private Object _context;

	private String _syncType;

	/**
	 * Hold the http params
	 */
	private ITransportParams mTransportParams;

	/**
	 * setNetworkType sets both fields together; mWifi decides which URL, message size and timeout
	 * are used.
	 */
	private String _networkType;
	private boolean mWifi;

	private boolean mWifiAuthByToken;

	/**
	 * Held in memory only; neither stream method reads or writes it.
	 */
	private boolean mProxyUsed = false;

	/**
	 * Start modes kept in _startSyncMode; getStartSyncModeAsString maps this value, and any value
	 * not listed below, to "unknown".
	 */
	public static final int START_SYNC_UNDEFINED = 0;

	public static final int START_SYNC_SAN = 1;

	public static final int START_SYNC_SCHEDULE = 2;

	public static final int START_SYNC_MANUAL = 3;

	public static final int START_SYNC_CLIENT_ALERT = 4;
	
	/**
	 * Schemes the URL setters check for; a URL that equals one of these prefixes alone counts as
	 * unset in the validity checks.
	 */
	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";
	public static final String BACKUP	= "backup";
	public static final String RESTORE	= "restore";

	/**
	 * Additionnal parameters
	 */
	private String _urlParameters;

	/**
	 * xVoxKey, built once. The format is
	 * 
	 * <pre>
	 * Dalvato - &lt;product&gt; - &lt;platform&gt; - &lt;version&gt; - &lt;device key&gt; - &lt;language&gt; - 
	 * </pre>
	 */
	private static String _xVoxKey = null;

	/**
	 * Constructor of the class.
	 * 
	 * @param a_UserInfos
	 *            Reference to the user infos bundled in this object.
	 * @param a_ApplicationConfig
	 *            Reference to the application sync config.
	 * @param a_Context
	 *            Application context.
	 */
	public BSyncInfos(BUserInfos a_UserInfos, AppSyncConfig a_ApplicationConfig, Object a_Context)
	{
		// The parent is built on the user infos' context, so both objects use the same storage
		// parameter.
		super(a_UserInfos.getParameter());
		/**
		 * We use the device Id as prefix to get the object and remove all old
		 * properties
		 */
		String sDeviceId = getDeviceId();
		_context = a_Context;
		_userInfos = a_UserInfos;
		_applicationConfig = a_ApplicationConfig;
		/**
		 * We need to synchronize the user infos with the device id too Or we
		 * will always have the properties of another device after removal of
		 * all the properties
		 */
		setObjectIdCustomPrefix(sDeviceId);
		// load fills the fields through readInfosFromInputStream, or through setDefaultValues,
		// only after the device prefix is in place.
		load();
		// Set after this object's own load, so the user infos' later loads and saves use the same
		// prefix.
		_userInfos.setObjectIdCustomPrefix(sDeviceId);
		/**
		 * Load the infos of the last synchronization
		 */
		_lastSyncInfos = new BLastSyncInfos(a_UserInfos.getParameter());
		// The last-sync infos use the same context, but no device prefix is set on them here.
		_lastSyncInfos.load();
	}

	/**
	 * Adds a database to this set.
	 * 
	 * @param a_DbId
	 *            Global unique identifier.
	 * @param a_nSyncTask
	 *            Synchronization task.
	 * @param a_ConnectorParam
	 *            Connector parameter.
	 * @param a_Uids
	 *            Array of uids of this database.
	 */
	public void addDatabase(int a_DbId, int a_nSyncTask, Object a_ConnectorParam, TUids a_Uids[])
	{
		// Only delegates, so this object's _hasChanged is not touched.
		_lastSyncInfos.addDatabase(a_DbId, a_nSyncTask, a_ConnectorParam, a_Uids);
	}

	/**
	 * Resets this application settings. All databases are removed.
	 */
	public void reset()
	{
		// Only the last-sync databases are freed; the URLs, token, session and flags stay as they
		// are.
		_lastSyncInfos.freeDataBases();
	}

	/**
	 * Read from input stream.
	 * 
	 * @param a_DataInputStream
	 *            Input stream.
	 */
	@Override
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException
	{
		if (AppConfig.DEBUG)
			BSyncDBLogger.debug("Settings sync loaded");
		// DataInputStream has no field markers, so this order must match writeInfosToOutputStream
		// exactly.
		_url = a_DataInputStream.readUTF();
		_lastUrl = a_DataInputStream.readUTF();
		_databasesSynced = a_DataInputStream.readInt();
		/**
		 * We don't take the device id from the previous sync Always read it
		 * from the device itself in case of differents devices have been used
		 */
		mDeviceId = a_DataInputStream.readUTF();
		_lastLogin = a_DataInputStream.readUTF();
		_newVersion = a_DataInputStream.readUTF();
		_jsessionId = a_DataInputStream.readUTF();
		_jsessionIdDate = a_DataInputStream.readLong();
		// The last four fields may be missing from older stored data; a failure here keeps the
		// fields read so far and blanks the token and both wifi URLs.
		try
		{
			_firstSync = a_DataInputStream.readBoolean();
			_authToken = a_DataInputStream.readUTF();
			_urlWifi = a_DataInputStream.readUTF();
			_lastUrlWifi = a_DataInputStream.readUTF();
		} catch (Exception e)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger
						.debug("CLONEPHONE_SRV BSyncInfos - readInfosFromInputStream Could not read fully scheduleinfos, application has probably been updated");
			// _firstSync is not reset, so it keeps its previous value or the one just read,
			// depending on which read failed.
			_authToken = "";
			_urlWifi = "";
			_lastUrlWifi = "";
		}
	}

	/**
	 * Write into output stream.
	 * 
	 * @param a_DataOutputStream
	 *            Output stream.
	 */
	@Override
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException
	{
		// writeUTF throws on null, so the session id and token become empty strings first; the URL
		// getters do the same for their fields.
		if (_jsessionId == null)
		{
			_jsessionId = "";
		}

		if (_authToken == null)
		{
			_authToken = "";
		}
                DeviceFactory.getInstance();
		a_DataOutputStream.writeUTF(getServerURL3G());
		a_DataOutputStream.writeUTF(getLastServerURL3G());
		a_DataOutputStream.writeInt(getDatabasesSynced());
		// Written from the device itself, not from the mDeviceId read back from storage.
		a_DataOutputStream.writeUTF(mDevice.getDeviceId());
		a_DataOutputStream.writeUTF(getLastLogin());
		a_DataOutputStream.writeUTF(getNewVersion());
		a_DataOutputStream.writeUTF(getJSessionId());
		a_DataOutputStream.writeLong(getJSessionIdDate());
		a_DataOutputStream.writeBoolean(_firstSync);
		a_DataOutputStream.writeUTF(_authToken);
		a_DataOutputStream.writeUTF(getServerURLWifi());
		a_DataOutputStream.writeUTF(getLastServerURLWifi());
	}

	/**
	 * Sets default settings for sync mode.
	 */
	@Override
	public void setDefaultValues()
	{
		if (AppConfig.DEBUG)
			BSyncDBLogger.debug("setDefaultSettings for sync");
		setLastServerURL3G("");
		setLastServerURLWifi("");
		setDatabasesSynced(_applicationConfig.DBS_SYNCED);
		// Assigned directly, so this line alone does not raise _hasChanged.
		_firstSync = true;
	}

	/**
	 * Gets the object id.
	 * 
	 * @return The object id.
	 */
	@Override
	public String getObjectId()
	{
		return OBJECT_ID;
	}

	/**
	 * Set urls for 3G and Wi-Fi networks
	 * 
	 * @param a_ServerURL3G
	 *            URL associated with 3G network
	 * @param a_ServerURLWifi
	 *            URL associated with Wi-Fi network
	 */
	public void setServerURLs(String a_ServerURL3G, String a_ServerURLWifi)
	{
		setServerURL3G(a_ServerURL3G);
		/*
		 * If no wifi URL is specified then use the 3G one
		 */
		if (a_ServerURLWifi != null && a_ServerURLWifi.length() > 0)
		{
			setServerURLWifi(a_ServerURLWifi);
		}
		else
		{
			setServerURLWifi(a_ServerURL3G);
		}
	}

	/**
	 * Sets the url synchronization datas must be pushed to.
	 * 
	 * @param a_ServerURL
	 *            The new url.
	 */
	private void setServerURL3G(String a_ServerURL)
	{
		String temp;
		if (a_ServerURL != null && a_ServerURL.length() != 0)
		{
			if (!a_ServerURL.startsWith(HTTP_PREFIX) && !a_ServerURL.startsWith(HTTPS_PREFIX))
			{
				temp = HTTP_PREFIX + a_ServerURL;
			}
			else
			{
				temp = a_ServerURL;
			}
		}
		else
		{
			temp = HTTP_PREFIX;
		}
		// Only a value that differs from the stored one is stored and raises _hasChanged, so
		// repeating the same call does not trigger a write.
		if (_url == null || _url.compareTo(temp) != 0)
		{
			_url = temp.trim();
			_hasChanged = true;
		}
	}

	/**
	 * Sets the url synchronization datas must be pushed to over wifi.
	 * 
	 * @param a_ServerURL
	 *            The new url.
	 */
	private void setServerURLWifi(String a_ServerURL)
	{
		String temp;
		// Same normalisation and change check as setServerURL3G, applied to the wifi URL.
		if (a_ServerURL != null && a_ServerURL.length() != 0)
		{
			if (!a_ServerURL.startsWith(HTTP_PREFIX) && !a_ServerURL.startsWith(HTTPS_PREFIX))
			{
				temp = HTTP_PREFIX + a_ServerURL;
			}
			else
			{
				temp = a_ServerURL;
			}
		}
		else
		{
			temp = HTTP_PREFIX;
		}
		if (_urlWifi == null || _urlWifi.compareTo(temp) != 0)
		{
			_urlWifi = temp.trim();
			_hasChanged = true;
		}
	}

	/**
	 * Sets the last url used for synchronization
	 * 
	 * @param a_LastServerURL
	 *            The new last url .
	 */
	private void setLastServerURL3G(String a_LastServerURL)
	{
		// Same normalisation as the server URL setters, except that the stored last URL is not
		// trimmed.
		String temp;
		if (a_LastServerURL != null && a_LastServerURL.length() != 0)
		{
			if (!a_LastServerURL.startsWith(HTTP_PREFIX) && !a_LastServerURL.startsWith(HTTPS_PREFIX))
			{
				temp = HTTP_PREFIX + a_LastServerURL;
			}
			else
			{
				temp = a_LastServerURL;
			}
		}
		else
		{
			temp = HTTP_PREFIX;
		}
		if (_lastUrl == null || _lastUrl.compareTo(temp) != 0)
		{
			_lastUrl = temp;
			_hasChanged = true;
		}
	}

	/**
	 * Sets the last url used for synchronization over wifi
	 * 
	 * @param a_LastServerURL
	 *            The new last url .
	 */
	private void setLastServerURLWifi(String a_LastServerURL)
	{
		String temp;
		// Wifi counterpart of setLastServerURL3G, with the same normalisation and no trim.
		if (a_LastServerURL != null && a_LastServerURL.length() != 0)
		{
			if (!a_LastServerURL.startsWith(HTTP_PREFIX) && !a_LastServerURL.startsWith(HTTPS_PREFIX))
			{
				temp = HTTP_PREFIX + a_LastServerURL;
			}
			else
			{
				temp = a_LastServerURL;
			}
		}
		else
		{
			temp = HTTP_PREFIX;
		}
		if (_lastUrlWifi == null || _lastUrlWifi.compareTo(temp) != 0)
		{
			_lastUrlWifi = temp;
			_hasChanged = true;
		}
	}

	/**
	 * Gets the url the synchronization infos must be sent to for sync over 3G
	 * 
	 * @return
	 */
	private String getServerURL3G()
	{
		// Replaces an unset URL with the bare prefix in place, so this getter never returns null
		// or empty.
		if (_url == null || _url.length() == 0)
		{
			_url = HTTP_PREFIX;
		}
		return _url;
	}

	/**
	 * Gets the url of the last datas pushed. Used to manage client alerted
	 * 
	 * @return
	 */
	private String getLastServerURL3G()
	{
		// Same in-place fallback to the bare prefix as getServerURL3G.
		if (_lastUrl == null || _lastUrl.length() == 0)
		{
			_lastUrl = HTTP_PREFIX;
		}
		return _lastUrl;
	}

	/**
	 * Gets the url the synchronization infos must be sent to for sync over wifi
	 * 
	 * @return
	 */
	private String getServerURLWifi()
	{
		// Same in-place fallback for the wifi URL.
		if (_urlWifi == null || _urlWifi.length() == 0)
		{
			_urlWifi = HTTP_PREFIX;
		}
		return _urlWifi;
	}

	/**
	 * Gets the url of the last datas pushed. Used to manage client alerted
	 * 
	 * @return
	 */
	private String getLastServerURLWifi()
	{
		// Same in-place fallback for the last wifi URL.
		if (_lastUrlWifi == null || _lastUrlWifi.length() == 0)
		{
			_lastUrlWifi = HTTP_PREFIX;
		}
		return _lastUrlWifi;
	}

	/**
	 * Validate all parameters and throw an exception if one is not valid.
	 * 
	 * @exception SyncException
	 *                if the url is not set.
	 */
	public void validateMandatoryValues() throws SyncException
	{
		String temp = getServerURL3G();
		if (temp == null || temp.length() == 0 || temp.equals(HTTP_PREFIX) || temp.equals(HTTPS_PREFIX))
		{
			throw new SyncException(4);
		}
	}

	/**
	 * 
	 * @return
	 */
	public boolean isValidUrl3G()
	{
		String temp = getServerURL3G();
		// Same test as validateMandatoryValues, but it returns false instead of throwing; save and
		// isAllSettingsValid depend on it.
		return (temp != null && temp.length() != 0 && !temp.equals(HTTP_PREFIX) && !temp.equals(HTTPS_PREFIX));
	}

	/**
	 * 
	 * @return
	 */
	public boolean isValidUrlWifi()
	{
		String temp = getServerURLWifi();
		// Wifi counterpart; neither save nor isAllSettingsValid calls it.
		return (temp != null && temp.length() != 0 && !temp.equals(HTTP_PREFIX) && !temp.equals(HTTPS_PREFIX));
	}

	/**
	 * Is all settings ok.
	 * 
	 * @return true if all settings are OK
	 */
	public boolean isAllSettingsValid()
	{
		// Only the mobile URL is checked, together with a non-empty login and password from the
		// user infos.
		return isValidUrl3G() && _userInfos.isValidLogin() && _userInfos.isValidPassword();
	}

	/**
	 * Sets a new datas to sync
	 * 
	 * @param a_Databases
	 *            The new number of catagories to sync
	 */
	public void setDatabasesSynced(int a_Databases)
	{
		// Change-tracked: only a new value raises _hasChanged, and this count is part of the
		// written stream.
		if (_databasesSynced != a_Databases)
		{
			_databasesSynced = a_Databases;
			_hasChanged = true;
		}
	}

	/**
	 * Get the number of datas to sync
	 * 
	 * @return The nmber of catagories to sync
	 */
	public int getDatabasesSynced()
	{
		return _databasesSynced;
	}

	/**
	 * Sets the number of datas to push
	 * 
	 * @param a_Databases
	 *            The number of databases to push
	 */
	public void setDatabasesPushed(int a_Databases)
	{
		// _databasesPushed and _databasesSupported are change-tracked, but neither is written to
		// the stream, so they live only in memory.
		if (_databasesPushed != a_Databases)
		{
			_databasesPushed = a_Databases;
			_hasChanged = true;
		}
	}

	/**
	 * Get the number of database to push
	 * 
	 * @return The number of database to push
	 */
	public int getDatabasesPushed()
	{
		return _databasesPushed;
	}

	/**
	 * Set number of supported dabase
	 * 
	 * @param a_Databases
	 *            Number of supported databases
	 */
	public void setDatabasesSupported(int a_Databases)
	{
		if (_databasesSupported != a_Databases)
		{
			_databasesSupported = a_Databases;
			_hasChanged = true;
		}
	}

	/**
	 * Return number of supported databases
	 * 
	 * @return Number of supported databases
	 */
	public int getDatabasesSupported()
	{
		return _databasesSupported;
	}

	/**
	 * Gets the infos of the last synchronization
	 * 
	 * @return The last sync infos
	 */
	public BLastSyncInfos getLastSyncInfos()
	{
		return _lastSyncInfos;
	}

	/**
	 * Sets the infos of the last synchronization
	 * 
	 * @param a_LastSyncInfos
	 */
	public void setLastSyncInfos(BLastSyncInfos a_LastSyncInfos)
	{
		_lastSyncInfos = a_LastSyncInfos;
	}

	/**
	 * Gets the user infos
	 * 
	 * @return user infos
	 */
	public BUserInfos getUserInfos()
	{
		return _userInfos;
	}

	/**
	 * Sets the user infos
	 * 
	 * @param a_userInfos
	 */
	public void setUserInfos(BUserInfos a_userInfos)
	{
		_userInfos = a_userInfos;
	}

	/**
	 * Gets applications (global) sync config
	 * 
	 * @return The application sync config
	 */
	public AppSyncConfig getApplicationConfig()
	{
		return _applicationConfig;
	}

	/**
	 * Gets the adaptative max message size
	 * 
	 * @return The adaptative max message size from the application config
	 */
	public int getAdaptativeMaxMsgSize()
	{
		return _applicationConfig.ADAPTATIVE_MAX_MSG_SIZE;
	}

	/**
	 * Sets the SyncML light mode in the application config
	 * 
	 * @param a_Light
	 *            True to use SyncML light
	 */
	public void setSyncMlLight(boolean a_Light)
	{
		// Writes straight into the AppSyncConfig instance, so every holder of that same instance
		// sees the change.
		_applicationConfig.SYNCML_LIGHT = a_Light;
	}

	/**
	 * Gets the last login
	 * 
	 * @return The last login
	 */
	public String getLastLogin()
	{
		return _lastLogin;
	}

	/**
	 * Sets the last login
	 * 
	 * @param a_LastLogin
	 *            The last login
	 */
	public void setLastLogin(String a_LastLogin)
	{
		// Always marks the object changed, unlike the compare-first setters.
		this._lastLogin = a_LastLogin;
		_hasChanged = true;
	}

	/**
	 * Save these settings to storage. If there is already an object with the
	 * given ID its content is overwritten.
	 */
	@Override
	public void save()
	{
		// Only saved when something changed and the url is valid
		if (_hasChanged && isValidUrl3G())
		{
			// A skipped save leaves _hasChanged set, so a later save after a valid mobile URL is
			// set still writes the pending changes.
			super.save();
		}
	}

	/**
	 * Gets the number of databases selected for auto-sending
	 * 
	 * @return The number of databases
	 */
	public int getDatabasesForAutoLaunch()
	{
		return _databasesForAutoLaunch;
	}

	/**
	 * Sets the number of databases selected for auto-sending
	 * 
	 * @param a_DatabasesForAutoLaunch
	 *            The number of databases
	 */
	public void setDatabasesForAutoLaunch(int a_DatabasesForAutoLaunch)
	{
		// In memory only; there is no change tracking and the value is never written.
		this._databasesForAutoLaunch = a_DatabasesForAutoLaunch;
	}

	/**
	 * Sets if we must finish the last sync process or start a new one
	 * 
	 * @param a_Sequential
	 *            True if last synchronization must be finished before starting
	 *            new one
	 */
	public void setSequential(boolean a_Sequential)
	{
		this._sequential = a_Sequential;
	}

	/**
	 * Gets if we must finish the last sync process or start a new one
	 * 
	 * @return True if last synchronization must be finished before starting new
	 *         one
	 */
	public boolean isSequential()
	{
		return _sequential;
	}

	/**
	 * Gets the type of synchronization
	 * 
	 * @return The synchronization type
	 */
	public String getSyncType()
	{
		return _syncType;
	}

	/***
	 * Sets the type of synchronization
	 * 
	 * @param a_SyncType
	 *            A synchronisation type
	 */
	public void setSyncType(String a_SyncType)
	{
		this._syncType = a_SyncType;
	}

	/**
	 * Sets the launching mode of the synchronisation Will be used for trace
	 * purposes and to know if 1st init uses server alert or not
	 * 
	 * @param a_StartSyncMode
	 */
	public void setStartSyncMode(int a_StartSyncMode)
	{
		this._startSyncMode = a_StartSyncMode;
	}

	/**
	 * Gets the launching mode of the synchronisation Will be used for trace
	 * purposes and to know if 1st init uses server alert or not
	 * 
	 * @return int indicating automatic/manual mode
	 */
	public int getStartSyncMode()
	{
		return _startSyncMode;
	}

	/**
	 * Return a string describing why the sync has been started
	 * 
	 * @return String indicating automatic/manual mode
	 */
	public String getStartSyncModeAsString()
	{
		String mode;
		// Turns the START_SYNC_* codes into log text; START_SYNC_UNDEFINED and any other value
		// fall through to "unknown".
		switch (_startSyncMode)
		{
		case BSyncInfos.START_SYNC_SAN:
			mode = "server alert";
			break;
		case BSyncInfos.START_SYNC_SCHEDULE:
			mode = "scheduled";
			break;
		case BSyncInfos.START_SYNC_MANUAL:
			mode = "manual";
			break;
		case BSyncInfos.START_SYNC_CLIENT_ALERT:
			mode = "client alert";
			break;
		default:
			mode = "unknown";
			break;
		}
		return mode;
	}

	/**
	 * Gets the new version available
	 * 
	 * @return The new version availabke
	 */
	public String getNewVersion()
	{
		return _newVersion;
	}

	/**
	 * Sets the new version available
	 * 
	 * @param a_NewVersion
	 *            The new version available
	 */
	public void setNewVersion(String a_NewVersion)
	{
		 // Null is stored as an empty string so writeUTF can write it; the object is marked
		 // changed even when the value is the same.
		 if (a_NewVersion == null)
		{
			_newVersion = "";
		}
		else
		{
			_newVersion = a_NewVersion;
		}
		_hasChanged = true;
	}

	/**
	 * Gets the context in which the sync is working
	 * 
	 * @return A context
	 */
	public Object getContext()
	{
		return _context;
	}

	/**
	 * True if a msgId parameter must be sent in the get request.
	 * 
	 * @return
	 */
	public boolean addsMsgIdParameter()
	{
		return _applicationConfig.ADD_MSG_ID_PARAMETER;
	}

	/**
	 * Gets the http/https parameters that may need to be sent along with URL
	 * 
	 * @return Can be null
	 */
	public String getUrlParameters()
	{
		return _urlParameters;
	}

	/**
	 * Sets the http/https parameters that may need to be sent along with URL
	 * 
	 * @param a_Parameters
	 *            Can be null
	 */
	public void setUrlParameters(String a_Parameters)
	{
		this._urlParameters = a_Parameters;
	}

	/**
	 * Sets the new session id of the current client
	 * 
	 * @param a_JSessionId
	 *            Can be null
	 */
	public void setJSessionId(String a_JSessionId)
	{
		/**
		 * A null session id clears the stored id and its date
		 */
		if (a_JSessionId == null)
		{
			_jsessionId = "";
			_jsessionIdDate = 0;
		}
		else
		{
			_jsessionId = a_JSessionId;
			// The date is the wall-clock time in milliseconds when the id was set, and it is
			// written next to the id.
			_jsessionIdDate = System.currentTimeMillis();
		}
		_hasChanged = true;
	}

	/**
	 * Clears the session id of the current client
	 */
	public void resetJSessionId()
	{
		// Same effect as setJSessionId(null).
		_jsessionId = "";
		_jsessionIdDate = 0;
		_hasChanged = true;
	}

	/**
	 * Request the actual session id of the current client
	 * 
	 * @return
	 */
	public String getJSessionId()
	{
		return _jsessionId;
	}

	/**
	 * Request the date the session id of the current client was set
	 * 
	 * @return
	 */
	public long getJSessionIdDate()
	{
		return _jsessionIdDate;
	}

	/**
	 * Sets the new token id of the current client
	 * 
	 * @param a_AuthToken
	 *            Can be null
	 */
	public void setAuthToken(String a_AuthToken)
	{

		/**
		 * If the new token is different from the existing one, set _hasChanged
		 * to true
		 */
		if (a_AuthToken == null && _authToken != null || a_AuthToken != null && _authToken == null || a_AuthToken != null
				&& _authToken != null && !_authToken.equals(a_AuthToken))
		{
			// Raised only when old and new values differ, with null treated as different from any
			// string; because null is then stored as "", a second null call still counts as a
			// change.
			_hasChanged = true;
		}

		if (a_AuthToken == null)
		{
			_authToken = "";
		}
		else
		{
			_authToken = a_AuthToken;
		}

	}

	/**
	 * Request the actual token id of the current client
	 * 
	 * @return
	 */
	public String getAuthToken()
	{
		return _authToken;
	}

	/**
	 * 
	 * @return
	 */
	public boolean isFirstSync()
	{
		return _firstSync;
	}

	/**
	 * Only a real change from true to false raises _hasChanged; the flag is written by
	 * writeInfosToOutputStream.
	 */
	public void unsetFirstSync()
	{
		if (_firstSync)
		{
			_firstSync = false;
			_hasChanged = true;
		}
	}

	/**
	 * Reverse of unsetFirstSync: only a real change from false to true raises _hasChanged.
	 */
	public void resetFirstSync()
	{
		if (!_firstSync)
		{
			_firstSync = true;
			_hasChanged = true;
		}
	}

	/**
	 * First sync flag is used for each database Some databases may NOT have
	 * been synched when others have
	 * 
	 * @param a_DbId
	 */
	public void unsetDatabaseFirstSync(int a_DbId)
	{
		_lastSyncInfos.setFirstSync(a_DbId, false);
	}

	/**
	 * 
	 * @param a_DbId
	 * @return
	 */
	public boolean isDatabaseFirstSync(int a_DbId)
	{
		// A null result from BLastSyncInfos counts as a first sync, so a database with no recorded
		// flag returns true.
		Boolean firstSync = _lastSyncInfos.getFirstSync(a_DbId);
		boolean firstDbSync = true;
		if (firstSync != null)
		{
			firstDbSync = firstSync.booleanValue();
		}
		return firstDbSync;

	}

	/**
	 * 
	 * @return
	 */
	public int getRetryDelay()
	{
		// mTransportParams is null until setHttpParams is called, so every transport-based getter
		// needs that call first.
		return mTransportParams.getRetryDelay();
	}

	/**
	 * 
	 * @return
	 */
	public int getConnectionRetriesNumber()
	{
		return (mTransportParams.getConnectionRetries());
	}

	/**
	 * 
	 * @return
	 */
	public int getAdaptativeDelay()
	{
		return (_applicationConfig.ADAPTATIVE_DELAY);
	}

	/**
	 * 
	 * @return
	 */
	public int getMaxMaxMsgSize()
	{
		/**
		 * MaxMsgSize is the maximum size of message that can be sent or
		 * received by the the mobile
		 */

		int maxMaxMsgSize = Math.max(mTransportParams.getMaxSize(), Math.max(mTransportParams.getMaxSizeWifi(), mTransportParams
				.getMaxSizeMultiMediaWifi()));

		// The largest of the mobile, wifi and wifi multimedia limits; for example 16000, 32000 and
		// 64000 give 64000.
		return maxMaxMsgSize;
	}

	/**
	 * 
	 * @return
	 */
	public int getMaxMsgSize(int a_DbId)
	{
		/**
		 * MaxMsgSize is the maximum size of message that can be sent or
		 * received by the thi mobile
		 */

		int maxMsgSize = 0;

		// Depends on the network set by setNetworkType: on wifi, databases 4096, 8192 and 8388608
		// get the multimedia wifi size and all others the plain wifi size.
		if (isWifi())
		{
			// On wifi, these databases use the multimedia message size
			switch (a_DbId)
			{
				case 4096:
				case 8192:
				case 8388608:
					maxMsgSize = mTransportParams.getMaxSizeMultiMediaWifi();
					break;
				default:
					maxMsgSize = mTransportParams.getMaxSizeWifi();
			}
		}
		else
		{
			// Off wifi, the only case is the default, so every database gets the mobile size.
			switch (a_DbId)
			{
				default:
					maxMsgSize = mTransportParams.getMaxSize();
			}

		}

		return maxMsgSize;
	}

	/**
	 * 
	 * @return
	 */
	public int getConnectionTimeout()
	{
		int delay;
		// Chooses between the wifi timeout and the mobile timeout according to the current
		// network.
		if (isWifi())
		{
			delay = mTransportParams.getConnectionTimeoutWifi();
		}
		else
		{
			delay = mTransportParams.getConnectionTimeout();
		}
		return delay;
	}

	/**
	 * 
	 * @return
	 */
	public String getXVoxKey()
	{
		// Instance shortcut that takes the product name and language from the application config.
		return getXVoxKey(_context, _applicationConfig.PRODUCT_NAME, _applicationConfig.LANGUAGE);
	}

	/**
	 * Builds the xVoxKey once and returns it.
	 * 
	 * @return
	 */
	public static String getXVoxKey(Object a_Context, String a_ProductName, String a_ProductLanguage)
	{
		// Cached in a static field on the first call, so later calls ignore their arguments and
		// return the same key for the whole process, even for another product name or language.
		if (_xVoxKey == null)
		{
			IDevice device = DeviceFactory.getInstance();
			String sep = " - ";
			// Six parts, each followed by " - ", including after the last one; the version name is
			// read from the given context.
			_xVoxKey = "Dalvato" + sep + a_ProductName + sep + device.getPlateformName() + sep +
					VersionTools.getVersionName(a_Context) + sep + device.getDeviceKey() + sep + a_ProductLanguage + sep;
		}
		return _xVoxKey;
	}

	public Object getObjectParams(int a_DbId, Object a_ConnectorParam, boolean a_SelectiveMode)
	{
		return a_ConnectorParam;
	}

	public void setHttpParams(ITransportParams a_HttpParams)
	{
		mTransportParams = a_HttpParams;
	}

	public ITransportParams getHttpParams()
	{
		return mTransportParams;
	}

	public int getChunkSizeSend()
	{
		int chunkSize = 0;
		return chunkSize;
	}

	public int getChunkSizeReceive()
	{
		int chunkSize = 0;
		return chunkSize;
	}

	public void setNetworkType(String a_NetworkType)
	{
		_networkType = a_NetworkType;
		// mWifi is true only for the exact lowercase string "wifi"; any other value selects the
		// mobile URL, size and timeout.
		mWifi = _networkType.equals("wifi");
	}

	public String getNetworkType()
	{
		return this._networkType;
	}

	public boolean isWifi()
	{
		return mWifi;
	}

	public String getServerURL()
	{
		// Both getters replace an unset value with the bare prefix, so the result is never null.
		return isWifi() ? getServerURLWifi() : getServerURL3G();
	}

	public void setLastServerURL(String a_ServerUrl)
	{
		// On wifi, both last URLs get the value; off wifi only the mobile one does, so the mobile
		// last URL always tracks the most recent call.
		if (mWifi)
		{
			setLastServerURLWifi(a_ServerUrl);
		}
		setLastServerURL3G(a_ServerUrl);
	}

	public String getLastServerURL()
	{
		// Picks the last URL for the current network, with the same bare-prefix fallback.
		return isWifi() ? getLastServerURLWifi() : getLastServerURL3G();
	}

	public void setWifiAuthByToken(boolean a_WifiAuthByToken)
	{
		mWifiAuthByToken = a_WifiAuthByToken;
	}

	public boolean isWifiAuthByToken()
	{
		return mWifiAuthByToken;
	}

	/**
	 * Get the current device id of the phone
	 * 
	 * @return
	 */
	public String getDeviceId()
	{
		// Fetched from DeviceFactory on the first call and reused after that; the constructor's
		// call sets it up before any stream write.
		if (mDevice == null)
		{
			mDevice = DeviceFactory.getInstance();
		}
		return mDevice.getDeviceId();
	}

	public void setProxyUsed(boolean a_UseProxy)
	{
		mProxyUsed = a_UseProxy;
	}

	public boolean isProxyUsed()
	{
		return mProxyUsed;
	}
}

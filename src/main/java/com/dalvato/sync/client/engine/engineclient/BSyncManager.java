package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BHttpConnection;
import com.dalvato.http.BHttpException;
import com.dalvato.http.HttpRedirectException;
import com.dalvato.sync.client.connection.BSyncConnectionFactory;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.parser.BSyncMLReader;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.ISyncHandler;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TAlert;
import com.dalvato.sync.client.engine.parser.TCredential;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TDevInf;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TPut;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStartSync;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.sync.client.engine.parser.TSyncHeader;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;
import com.dalvato.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Manager of the synchronization process.
 * 
 */
public class BSyncManager implements ISyncHandler {
	/** Error code : sync with no error */
	public static final int SYNC_NO_ERROR = 0;
	/** Error code : sync with error */
	public static final int SYNC_ERROR = 1;
	/** Error code : sync was not started */
	public static final int SYNC_NOT_STARTED = 2;

	/** New client version is available for download */
	private static final int NEW_VERSION_AVAILABLE = 1;

	/** New client version is available for download (critical update) */
	private static final int NEW_VERSION_CRITICAL = 2;

	/** New client version not specified */
	private static final int NEW_VERSION_NONE = 0;
	/** Reference to Sync information */
	private BSyncInfos _syncInfos;

	/** Current connection */
	private BHttpConnection _connection;

	/** Reference to buffer within received data */
	private byte[] mBufferIn;

	/** SyncML Reader */
	private BSyncMLReader _reader;

	/** SyncML Writer */
	private BSyncMLWriter _writer;

	/** SyncML Engine per dbtask */
	private BSyncEngine _syncEngines[];

	/** SyncML Commands Engines per dbtask (Get) */
	private BCmdsEngine _getEngines[];

	/** SyncML current Engine per dbtask */
	private BSyncEngine _currentSyncEngine;

	/** List of statuses to send to server */
	private ArrayList _statusList;

	/** Is syncml light enabled */
	private boolean _light;

	/**
	 * Flag used to indicate that the client will not send its devinf and will not
	 * request the device inf of the server
	 */
	private boolean _noDevInf;

	/** Reference to client global SyncEvent */
	private ISyncEvent _syncEvent;

	/** Connectors Factory implemented by client */
	private IConnectorFactory _connectorFactory;

	/** Authentified on server */
	private boolean _authenticated;
	/** Number of authentication attempts */
	private int mAuthRetry;

	/** Sync error code */
	private int _lastErrorCode;

	/** Device inf set to server */
	private boolean _devInfSent;

	/** Need to send devinf to server */
	private boolean _sendDevInf;

	/** Current <Get> command received */
	private TGet _get;

	/** Message Number */
	private int _msgId;

	/** Command Number */
	private int _cmdId;

	/** Original max message size for client */
	private int _maxMsgSize;

	/** Last server url used */
	private String _serverUrl;
	/**
	 * Marker inserted into the server URL in init() and searched for in the server's RespURI in
	 * startMessage().
	 */
	private static final String JSESSIONID = ";jsessionid=";

	/** Suspend the current sync */
	private boolean _suspend;

	/** Suspend request has been sent */
	private boolean _suspendAlertSent;

	/**
	 * Server is suspended
	 */
	private boolean _serverSuspend;

	/** Final flag of the last client message */
	private boolean _syncFinal;

	/** Final flag of the last server message */
	private boolean _syncServerFinal;

	/**
	 * If true should cleans backups objects when login succeded.
	 * 
	 * This flag is used for protocol optimisation when sending the 2 first
	 * messages.
	 */
	private boolean _shouldCleanSuspendInfos;

	/**
	 * Should receive to delete everything, and send everything (except server
	 * backups).
	 */
	private boolean _backup;

	/** Want suspend mode */
	private BSuspendInfos _suspendInfos;

	/** Session id */
	private String mSessionId;
	/**
	 * Decoded nonce from the server's last 401 challenge, used by authMd5().
	 */
	private String mNonce;

	/**
	 * Returns the Connector factory
	 * 
	 * @return IConnectorFactory
	 */
	public IConnectorFactory getConnectorFactory() {
		return _connectorFactory;
	}

	/**
	 * Are we suspended with the current profile ?
	 * 
	 * @return true if there is something to resume with the current profile
	 *         username
	 */
	public boolean isSuspended() {
		return (_suspendInfos.alreadyExist());
	}

	/**
	 * @return true if sync is suspended by server
	 */
	public boolean isSuspendedByServer() {
		return _serverSuspend;
	}

	/**
	 * @return true if sync is suspended by client
	 */
	public boolean isSuspendedByClient() {
		return _suspend;
	}

	/**
	 * @return true is this SyncManager is performing a backup or restore
	 */
	public boolean isBackupMode() {
		return _backup;
	}

	/**
	 * @return true if sync will save suspend infos
	 */
	public boolean savesSuspendInfos() {
		return _saveSuspendInfos;
	}

	/**
	 * Explicitly disable the save of suspend infos.
	 * 
	 * @param a_SaveSuspendInfos true to save suspend infos
	 */
	public void setSaveSuspendInfos(boolean a_SaveSuspendInfos) {
		_saveSuspendInfos = a_SaveSuspendInfos;
	}

	/**
	 * Removes suspended infos AND then cleans all infos about suspended
	 * datastores. This is useful if you don't are going to resume the suspended
	 * synchronisation.
	 *
	 * @param a_ConnectorFactory connector factory
	 * @param a_SyncInfos sync infos
	 */
	public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory,
	        BSyncInfos a_SyncInfos)
	{
		// Same parameter and prefix as the constructor, so the same stored record is found.
		BSuspendInfos suspendInfos = new BSuspendInfos(a_SyncInfos.getUserInfos().getParameter());
		suspendInfos.setObjectIdCustomPrefix(a_SyncInfos.getDeviceId());
		if (suspendInfos.alreadyExist()) {
			try {
				suspendInfos.load();
				Vector datas = suspendInfos.getByteArrays();
				if (datas == null) {
					suspendInfos.clean();
					return;
				}

				Enumeration suspendedDatabasesEnum = datas.elements();
				while (suspendedDatabasesEnum.hasMoreElements()) {
					byte[] b = (byte[]) suspendedDatabasesEnum.nextElement();
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

					int dbId = dis.readInt();
					int nSyncTask = dis.readInt();
					dis.readUTF();
					HashMap parameters = new HashMap();
					parameters.put("CR", Integer.valueOf(nSyncTask));
					if (DeviceFactory.getInstance() != null) {
						parameters.put("DEVICE", DeviceFactory.getInstance());
					}

					IDataConnector connector = a_ConnectorFactory.newConnector(dbId,
					        a_SyncInfos.getUserInfos().getParameter());

					if (connector != null) {
						try {

							// Remove data before init connector
							BSyncEngine.skipData(dis);

							connector.init(parameters, dis);

							connector.terminate();

						} catch (Exception e) {
							if (AppConfig.DEBUG) {
								BSyncDBLogger.error(e);
							}
						}
					}

					dis.close();

					// The mapping is removed even when connector init or terminate threw above.
					if (connector != null && connector.getCapabilities().ClearMappingIfNeeded) {
						// Removes mapping file associated with this datastore
						BDataManager.removeMapping(a_SyncInfos.getContext(), dbId);
					}
				}
			} catch (Exception e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(e);
				}
			} catch (OutOfMemoryError oome) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(oome);
				}
			} catch (Throwable t) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(t);
				}
			}

			// The record is cleaned whatever happened while reading it, so an unreadable record is
			// not retried.
			suspendInfos.clean();
		}
	}

	/**
	 * SyncManager constructor
	 * 
	 * @param a_ConnectorFactory <I>IConnectorFactory</I>
	 * @param a_SyncEvent <I>ISyncEvent</I>
	 * @param a_SyncInfos <I>BSyncInfos</I> General configuration for Sync
	 */
	public BSyncManager(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent,
	        BSyncInfos a_SyncInfos)
	{
		// Keep user data for connectors callbacks
		_connectorFactory = a_ConnectorFactory;
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;
		_writer = new BSyncMLWriter(_syncInfos.getMaxMaxMsgSize());
		_reader = new BSyncMLReader(this);
		_statusList = new ArrayList();
		_sendDevInf = false;
		_light = _syncInfos.getApplicationConfig().SYNCML_LIGHT;
		_noDevInf = _syncInfos.getApplicationConfig().NO_DEVINF;
		_backup = _syncInfos.getApplicationConfig().BACKUP_MODE;
		_suspendInfos = new BSuspendInfos(_syncInfos.getUserInfos().getParameter());
		_suspendInfos.setObjectIdCustomPrefix(a_SyncInfos.getDeviceId());
		// Save suspend infos
		_saveSuspendInfos = true;
	}

	/**
	 * Initialize manager
	 */
	private void init() {
		mAuthRetry = 0;
		_msgId = 1;
		_cmdId = 1;
		_authenticated = false;
		// Shared receive buffer. The connection fills it and the reader parses readOctets bytes
		// from it. It is 1000 bytes larger than the largest message size, for example 11000 bytes
		// for a 10000 maximum.
		mBufferIn = new byte[_syncInfos.getMaxMaxMsgSize() + 1000];
		_connection = BSyncConnectionFactory.createConnection((Context) _syncInfos.getContext(),
		        _syncInfos, mBufferIn, _syncEvent, _syncInfos.getHttpParams());
		_serverUrl = _syncInfos.getServerURL();

		// Check the validity of the JSessionID
		String sessionId = _syncInfos.getJSessionId();
		// A stored session id is reused only while it is younger than JSESSIONID_VALIDITY
		// milliseconds. Otherwise it is reset and the URL is left unchanged.
		if (sessionId != null && sessionId.length() > 0) {
			long jsessionIdDate = _syncInfos.getJSessionIdDate();
			long difference = System.currentTimeMillis() - jsessionIdDate;
			if (difference > _syncInfos.getApplicationConfig().JSESSIONID_VALIDITY) {
				/**
				 * If the JSessionID is no longer valid, reset it
				 */
				_syncInfos.resetJSessionId();
			}
			else {
				// Insert the JSessionID before the query part of the url
				if (_serverUrl.indexOf("?") == -1) {
					// The marker goes before any query part, for example "path?x=1" with id "abc"
					// becomes "path;jsessionid=abc?x=1".
					_serverUrl += JSESSIONID + sessionId;
				}
				else {
					_serverUrl = _serverUrl.substring(0, _serverUrl.indexOf("?"))
					        + JSESSIONID + sessionId
					        + _serverUrl.substring(_serverUrl.indexOf("?"));
				}
			}
		}

		_syncFinal = true;
		_syncServerFinal = true;
		_lastErrorCode = SYNC_NO_ERROR;
		_suspend = false;
		_suspendAlertSent = false;

		// A changed server URL or login forces a devinf exchange. Both values are stored again
		// only after a sync that ends with no error (see the end of sync()).
		if (!_syncInfos.getServerURL().equals(_syncInfos.getLastServerURL())) {
			_sendDevInf = true;
		}

		if (!_syncInfos.getUserInfos().getLogin().equals(_syncInfos.getLastLogin())) {
			_sendDevInf = true;
		}

		_writer.setMaxBufferSize(_syncInfos.getMaxMaxMsgSize());
		_syncInfos.getLastSyncInfos().setLastSyncDate(System.currentTimeMillis());

		_connection.setSyncType(_syncInfos.getSyncType());
	}

	/**
	 * Terminate manager
	 * 
	 * @param a_Error Global error
	 */
	public void terminate(int a_Error) {
		// Terminate all connectors
		_suspend = true;

		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; ++i) {
				int error;
				// The engine codes are 1 for a failed sync, 0 for success after authentication,
				// and 2 when auth never succeeded or the sync did not start.
				switch (a_Error) {
					case SYNC_ERROR:
						error = 1;
						break;
					case SYNC_NO_ERROR:
						if (!_authenticated) {
							// Auth has failed
							error = 2;
						}
						else {
							error = 0;
						}
						break;
					case SYNC_NOT_STARTED:
					default:
						// Sync not started, cannot get suspend infos
						error = 2;
						break;
				}

				_syncEngines[i].terminate(error, null);
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; ++i) {
				_getEngines[i].terminate();
			}
		}
		// Transfer size is not recorded when the sync never started.
		if ((_connection != null) && (a_Error != SYNC_NOT_STARTED)){
			_syncInfos.getLastSyncInfos().setLastSyncSize(
			        _connection.getSizeReceived() + _connection.getSizeSent());
		}
		_syncEngines = null;
		_getEngines = null;
		_connection = null;
		_serverUrl = null;
		mBufferIn = null;
	}

	/**
	 * Create datastores engines ( sync and get )
	 * 
	 * @return <I>int</I> error code
	 */
	public int initialize() {
		int returnCode = 0;
		ArrayList syncEngines = new ArrayList();
		ArrayList getEngines = new ArrayList();

		try {
			// A fresh sync discards any stored suspend record up front, and nothing cleans it
			// again after login.
			_shouldCleanSuspendInfos = false;
			_suspendInfos.clean();

			// init() must run before the engines are built. It decides _sendDevInf, which turns
			// the sync tasks below into slow syncs.
			init();

			// Determine which enging create (sync or get)
			BSyncEngine engine;
			BCmdsEngine getEngine;
			Iterator enumeration = _syncInfos.getLastSyncInfos().getDatabases();
			if (enumeration != null && enumeration.hasNext()) {
				while (enumeration.hasNext()) {
					TDataBaseParameters dbParam = (TDataBaseParameters) enumeration.next();

					try {
						// Tasks 2001 to 2003 get a command engine; every other task gets a sync
						// engine.
						if (dbParam.nSyncTask != 2001
						        && dbParam.nSyncTask != 2002
						        && dbParam.nSyncTask != 2003) {
							if (_sendDevInf) {
								// After a server URL or login change, every sync datastore is
								// switched to slow sync, to match the devinf exchange sent in the
								// first message.
								dbParam.nSyncTask = PARSERENUM.SyncMode.toSlowSync(dbParam.nSyncTask);
							}
							engine = new BSyncEngine(this, dbParam, _syncEvent, null,
							        _syncInfos.getDeviceId(), true);
							syncEngines.add(engine);
						}
						else {
							getEngine = new BCmdsEngine(this, dbParam, _syncEvent, null,
							        _syncInfos.getDeviceId());
							getEngines.add(getEngine);
						}
					} catch (SyncException ex) {
						// One failing database does not stop the others from getting engines. The
						// return code keeps the last failure's value, and any non-zero code stops
						// synchronise() from calling sync().
						BSyncDBLogger.error("Error creating engine for database: " + dbParam.DbId, ex);

						returnCode = 8194;
						if (ex.getExceptionType() == 23) {
							returnCode = 8236;
						}
						else if (ex.getExceptionType() == 24) {
							returnCode = 8237;
						}
						else if (ex.getExceptionType() == 26) {
							returnCode = 8240;
						}
						else if (ex.getExceptionType() == 27) {
							returnCode = 8241;
						}
					}
				}

				if (getEngines.size() > 0) {
					_getEngines = new BCmdsEngine[getEngines.size()];
					getEngines.toArray(_getEngines);
				}

				if (syncEngines.size() > 0) {
					_syncEngines = new BSyncEngine[syncEngines.size()];
					syncEngines.toArray(_syncEngines);
				}
			}
		} catch (OutOfMemoryError oome) {
			returnCode = 8195;
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(oome);
				BSyncDBLogger.debug("Error returned " + returnCode);
			}
		} catch (Throwable t) {
			returnCode = 8194;
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(t);
				BSyncDBLogger.debug("Error returned " + returnCode);
			}
		}

		return returnCode;
	}

	/**
	 * Get the number of changes for an db
	 * 
	 * @param a_DbId <I>int</I> Database Identifier
	 * @return <I>int</I> Number of changes
	 */
	public int getNumberOfChanges(int a_DbId) {
		try {
			if (_syncEngines != null) {
				// TODO Use a Map for quicker access instead of looping
				for (int i = 0; i < _syncEngines.length; i++) {
					if (_syncEngines[i].getDataBaseParameters().DbId == a_DbId) {
						return _syncEngines[i].getItemNumberOfChanges(false);
					}
				}
			}
		} catch (SyncException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
			}
		}

		return -1;
	}

	/**
	 * Refresh item list of manual engine if the last refresh encoutered an empty list.
	 * 
	 * To be used only by manual sync.
	 * 
	 * @param a_DbId database id
	 * @return true if sync engine has at least on item inside its pending list
	 */
	public boolean refreshIfEmptyChanges(int a_DbId) {
		if (_syncEngines != null) {
			// TODO Use a Map for quicker access instead of looping
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].getDataBaseParameters().DbId == a_DbId) {
					return _syncEngines[i].refreshIfEmptyChanges();
				}
			}
		}

		return false;
	}

	/**
	 * Start sending / receiving data For each synchro of active profile
	 * 
	 * @return <I>int</I> errorCode
	 */
	public int synchronise() {
		int returnCode = 0;
		long begin = System.currentTimeMillis();
		if (_suspend) {
			returnCode = 8197;
		}
		else {
			// A null connection means no init() has run since the last terminate/suspend. After
			// resume() the connection exists, so the resumed engines are kept.
			if (_connection == null) {
				// Initialize engines, if not restore suspend
				returnCode = initialize();
			}
			if (returnCode == 0) {
				try {
					returnCode = sync();
				} catch (OutOfMemoryError oome) {
					returnCode = 8195;
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(oome);
						BSyncDBLogger.debug("Error returned " + returnCode);
					}
				} catch (Throwable t) {
					returnCode = 8194;
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(t);
						BSyncDBLogger.debug("Error returned " + returnCode);
					}
				} finally {
					saveLastSyncInfos(begin, returnCode);
					// These codes still count as a completed first sync.
					if (returnCode == 0
					        || returnCode == 8225
					        || returnCode == 8200
					        || returnCode == 8222)
					{
						_syncInfos.unsetFirstSync();
					}
					if (returnCode == 0) {
						// Save config of devinf exchange as successfull
						ConnectorParamFactory.getInstance(_syncInfos.getContext())
						        .resetDevInfExchange(_syncInfos.getContext());
					}
					_syncInfos.save();
					_syncInfos.getUserInfos().save();
				}
			}
		}
		return returnCode;
	}

	/**
	 * Resume sync.
	 * 
	 * @param a_ConnectorParameters Parameters for connector. This must include only parameters which
	 *            must be updated from the one sets for the last sync.
	 * @return <I>int</I> errorCode
	 */
	public int resume(Hashtable a_ConnectorParameters) {
		int returnCode = 0;
		ArrayList syncEngines = new ArrayList();

		if (_suspend) {
			returnCode = 8197;
		}
		else {
			init();

			try {
				// Clean suspend infos once authentication succeeds
				_shouldCleanSuspendInfos = true;
				_suspendInfos.load();
				Vector datas = _suspendInfos.getByteArrays();
				if (datas == null) {
					// Nothing to resume, start from scratch
					initialize();
					// With no stored records the engines are built as for a fresh sync. 8201 tells
					// the caller that nothing was resumed.
					return 8201;
				}

				Enumeration suspendedDatabasesEnum = datas.elements();
				while (suspendedDatabasesEnum.hasMoreElements()) {
					byte[] b = (byte[]) suspendedDatabasesEnum.nextElement();
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

					// Read parameters for datastore
					int dbId = dis.readInt();
					int nSyncTask = dis.readInt();
					// Record layout is int DbId, int nSyncTask, UTF server db name, then whatever
					// the engine wrote in terminate(0, dos). The reads here, in
					// removeSuspendedInfos and the writes in suspend() must stay in this order.
					// The name is read only to skip it.
					dis.readUTF();
					Object connectorParameters = null;
					if (a_ConnectorParameters != null) {
						// Search for parameters linked to this database
						connectorParameters = a_ConnectorParameters.get(new Integer(dbId));
					}
					TDataBaseParameters dbParameters =
					        _syncInfos.getLastSyncInfos().addDatabase(dbId, nSyncTask,
					                connectorParameters, null);
					BSyncEngine engine = new BSyncEngine(this, dbParameters, _syncEvent, dis,
					        _syncInfos.getDeviceId(), true);
					syncEngines.add(engine);

					dis.close();
				}
			} catch (SyncException ex) {
				returnCode = 8194;
				if (ex.getExceptionType() == 23) {
					returnCode = 8236;
				}
				else if (ex.getExceptionType() == 24) {
					returnCode = 8237;
				}
				else if (ex.getExceptionType() == 26) {
					returnCode = 8240;
				}
				else if (ex.getExceptionType() == 27) {
					returnCode = 8241;
				}

				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
					BSyncDBLogger.error("Error returned " + returnCode);
				}

			} catch (Exception ex) {
				returnCode = 8194;
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
					BSyncDBLogger.error("Error returned " + returnCode);
				}
			} catch (OutOfMemoryError oome) {
				returnCode = 8195;
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(oome);
					BSyncDBLogger.error("Error returned " + returnCode);
				}
			} catch (Throwable t) {
				returnCode = 8194;
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(t);
					BSyncDBLogger.error("Error returned " + returnCode);
				}
			}

			// The engine array is replaced only when at least one record was read. Otherwise the
			// manager falls back to a fresh initialization with the same 8201 code.
			if (syncEngines.size() > 0) {
				// This is a resume: mark the connection as resuming
				_connection.setResume(true);
				_syncEngines = new BSyncEngine[syncEngines.size()];
				syncEngines.toArray(_syncEngines);
			}
			else {
				initialize();
				returnCode = 8201;
			}
		}
		return returnCode;
	}

	/**
	 * Save last sync information (terminate of sync)
	 * 
	 * @param a_Begin <I>long</I> synchro time
	 * @param a_SyncError <I>int</I> error code
	 * @see BSyncInfos
	 */
	private void saveLastSyncInfos(long a_Begin, int a_SyncError) {
		_syncInfos.getLastSyncInfos().setLastSyncDuration(
		        System.currentTimeMillis() - a_Begin);
		_syncInfos.getLastSyncInfos().setLastSyncError(a_SyncError);
		_syncInfos.getLastSyncInfos().determineSyncResult();
		_syncInfos.getLastSyncInfos().save();
	}

	/**
	 * Defaults to true in the constructor. When false, suspend() keeps no record and unterminated
	 * engines end with code 2.
	 */
	private boolean _saveSuspendInfos;

	/**
	 * Suspend sending / receiving data
	 * 
	 * @param a_CloseOnly <I>boolean</I> authentication on server error
	 */
	private void suspend(boolean a_CloseOnly) {
		BSuspendInfos suspendedDatabases = null;

		// A record is saved only once a request has succeeded authenticated (closeOnly false),
		// saving is enabled and engines exist. Otherwise unterminated engines are ended with code
		// 2 and nothing is stored.
		if (!a_CloseOnly && _saveSuspendInfos && _syncEngines != null
		        && _syncEngines.length > 0)
		{
			suspendedDatabases = new BSuspendInfos(_syncInfos.getUserInfos().getParameter(),
			        _syncEngines.length);
			// Use the DeviceID (owner) and the ProfileName
			suspendedDatabases.setObjectIdCustomPrefix(_syncInfos.getDeviceId());
		}
		try {
			// Save suspend informations
			if (_syncEngines == null) {
				// Returning here still runs the finally block, so the connection and engine arrays
				// are cleared even when there is nothing to save.
				return;
			}

			DataOutputStream dos = null;
			ByteArrayOutputStream bos = null;
			byte b[] = null;

			for (int i = 0; i < _syncEngines.length; ++i) {
				if (!_syncEngines[i].isTerminated()) {
					// Engines already sending results are finished with code 0 and get no record.
					// A resume never restarts them.
					if (_syncEngines[i].isSendingResults()) {
						_syncEngines[i].terminate(0, null);
					}
					else {
						if (suspendedDatabases != null) {
							bos = new ByteArrayOutputStream(100);
							dos = new DataOutputStream(bos);
							dos.writeInt(_syncEngines[i].getDataBaseParameters().DbId);
							dos.writeInt(_syncEngines[i].getDataBaseParameters().nSyncTask);
							// Header fields are written in the order resume() and
							// removeSuspendedInfos() read them back. The engine's own state must
							// come after them.
							dos.writeUTF(_syncEngines[i].getServerDbName());

							_syncEngines[i].terminate(0, dos);

							b = bos.toByteArray();
							suspendedDatabases.add(b);
							dos.close();
						}
						else {
							_syncEngines[i].terminate(2, null);
						}
					}
				}
			}
			if (suspendedDatabases != null) {
				suspendedDatabases.save();
			}
		} catch (IOException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
			}
		} finally {
			if (_connection != null) {
				_syncInfos.getLastSyncInfos().setLastSyncSize(
				        _connection.getSizeReceived() + _connection.getSizeSent());
			}
			_syncEngines = null;
			_getEngines = null;
			_connection = null;
			_serverUrl = null;
		}
	}

	/**
	 * Stop sending / receiving data
	 * 
	 * @param a_ForceCloseConnection Force close connection
	 */
	public void stop(boolean a_ForceCloseConnection) {
		if (!_suspend) {
			_suspend = true;

			if (_connection != null) {
				// Once authenticated, the connection is left open unless forced, so the sync loop
				// can still send the suspend alert to the server.
				if (a_ForceCloseConnection || !_authenticated) {
					_connection.stop();
				}
			}

			if (_syncEngines != null) {
				for (int i = 0; i < _syncEngines.length; ++i) {
					if (_syncEngines[i] != null) {
						_syncEngines[i].stop();
					}
				}
			}

			// Fired at most once per stop, because of the _suspend guard above.
			_syncEvent.event(6, 8197, null);
		}
	}

	/**
	 * Send the initialization message. It contains all the alert requests,
	 * also send the DevInf if needed and received the one from server.
	 *
	 * @throws SyncException
	 * @throws IOException
	 */
	private void sendFirstMessage() throws SyncException, IOException {
		// Send first message
		// Send start header
		sendStartMessage(); // SyncHdr
		// Check if send DEVINF needed
		if (_sendDevInf) {
			// Send inf
			sendAndGetDeviceInf(); // Put && Get
		}
		// Send alert command
		sendAlerts();
		// Send Get commands
		sendGets();

		// Finalize the message
		sendEndMessage(_syncFinal);
	}

	/**
	 * Start sync for each datastores
	 * 
	 * @return <I>int</I> error code
	 */
	private int sync() {
		// Suspend alert has been sent in the last message
		boolean suspendSent = false;
		// Only close the connection on suspend until a request succeeded authenticated
		boolean closeOnly = true;
		long endTime;

		long startTime = 0;
		if (AppConfig.DEBUG) {
			startTime = System.currentTimeMillis();
			BSyncDBLogger.debug("sync, Start at : " + startTime);
		}

		// Time-based id, used in the header only when a proxy is in use; otherwise the header
		// carries the fixed id "1".
		mSessionId = String.valueOf(System.currentTimeMillis());

		if (_syncEvent != null) {
			_syncEvent.event(1, 0, null);
		}

		try {
			// Send first message
			sendFirstMessage();
		} catch (SyncException ex) {
			_lastErrorCode = 8194;
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
			}
			terminate(SYNC_ERROR);
			return _lastErrorCode;
		} catch (IOException ex) {
			_lastErrorCode = 8194;
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
			}
			terminate(SYNC_ERROR);
			return _lastErrorCode;
		}

		// Restart in case of authentication
		boolean resend = false;

		// Message to send
		byte[] data;

		int readOctets = 0;
		// Each pass sends the pending message, parses the answer into the handlers below, and
		// builds the next message. It ends when nothing is read, an error is set, or nothing is
		// left to send.
		do {
			// End message
			data = _writer.getData();

			// Send again on redirection
			boolean redo = true;
			int msgRedoCount = 0;

			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug("BSyncManager.sync(): data to send = " + data.length);
			}

			while (redo) {
				redo = false;
				try {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.debug("BSyncManager sync, _serverUrl : " + _serverUrl);
					}

					readOctets = _connection.sendRequest(_serverUrl, data);
					// The first authenticated exchange switches suspend() from close-only to
					// saving suspend state, and clears any record left by a resume.
					if (_authenticated) {
						// Authentification OK !
						closeOnly = false;
						if (_shouldCleanSuspendInfos) {
							_shouldCleanSuspendInfos = false;
							_suspendInfos.clean();
						}
					}
				} catch (HttpRedirectException ex) {
					// Follow the redirection url
					if (ex.getExceptionType() == 24){
						_serverUrl = ex.getMessage();
						if (_serverUrl != null && _serverUrl.length() > 0) {
							// Too many redirections
	                        if (msgRedoCount >= 5){
	                            suspend(closeOnly);
	                            _lastErrorCode = 8213;
	                            return _lastErrorCode;
	                        }
						    redo = true;
	                        msgRedoCount++;
						}
					}
				} catch (BHttpException ex) {
					// Suspend profile (server auth error)
					suspend(closeOnly);

					if (ex.getExceptionType() == 16
					        || ex.getExceptionType() == 23)
					{
						// If user cancel sync, then we would like a clean
						// suspend connection on server
						// If user cancel on GPRS, sync will be suspend
						// otherwise it won't
						if (AppConfig.DEBUG) {
							BSyncDBLogger.error(ex);
						}
						_lastErrorCode = 8196;
					}
					else if (ex.getExceptionType() == 27) {
						// Status code 500, 502, 503, 504
						if (AppConfig.DEBUG) {
							BSyncDBLogger
							        .debug("Status code = 500, 502, 503, 504 received, starting wifi authentication process");
						}
						if (ex.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
							_lastErrorCode = 8242;
						}
						else {
							_lastErrorCode = 8233;
						}
					}
					else if (ex.getExceptionType() == 25) {
						// Authentication error HTTP
						if (AppConfig.DEBUG) {
							BSyncDBLogger
							        .debug("Status code = 401 received, starting wifi authentication process");
						}
						_lastErrorCode = 8230;
					}
					else if (ex.getExceptionType() == 26) {
						if (ex.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN
						        && _syncInfos.getApplicationConfig().SITE_MINDER_AUTH) {
							if (AppConfig.DEBUG) {
								BSyncDBLogger.debug("Status code forbidden");
							}
							_lastErrorCode = 8206;
						}
						else if (ex.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED
						        && _syncInfos.getApplicationConfig().SITE_MINDER_AUTH) {
							if (AppConfig.DEBUG) {
								BSyncDBLogger.debug("Status code unauthorized");
							}
							_lastErrorCode = 8209;
						}
						else {
							// The user is re-authenticated after the expiration of his cookie
							if (AppConfig.DEBUG) {
								BSyncDBLogger
								        .debug("Status code = 403 received, wifi authentication denied because cookie expired");
							}
							_lastErrorCode = 8232;
						}
					}
					else if (ex.getExceptionType() == 28) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.debug("SSL error : SSLPeerUnverifiedException");
						}
						_lastErrorCode = 8234;
					}
					else if (ex.getExceptionType() == 29) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.debug("Status code = 412 received : PRECONFITION_FAILED");
						}
						_lastErrorCode = 8235;
					}
					else {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.error(ex);
						}
						_lastErrorCode = 8213;
					}
					return _lastErrorCode;
				} catch (IOException ex) {
					// Suspend profile (server auth error)
					suspend(closeOnly);
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(ex);
					}
					_lastErrorCode = 8196;
					return _lastErrorCode;
				}
			}

			// Loop while data to send
			if (readOctets > 0) {
				// Reset BSyncMLReader to read in Output Stream
				_reader.setData(mBufferIn, readOctets);

				// Process received data
				try {
					_reader.processData();
				} catch (IOException ex) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(ex);
					}
					suspend(closeOnly);
					_lastErrorCode = 8194;
					return _lastErrorCode;
				}

				if (!_serverSuspend && !isTerminated()) {
					if (suspendSent) {
						// Suspend request has been answered by the server
						break;
					}
					else {
						if (!_authenticated) {
							// If user name or password is wrong
							// The error is detected as an authentification
							// error before synchro so retry to get right
							// error code before trying authentification with another
							// mechanism
							if (mAuthRetry != 0 ||
							        !_syncInfos.getApplicationConfig().AUTH_MD5) {
								// On first authentification failure with basic auth
								// with this flag, retry with MD5. Else send error
								terminate(SYNC_NO_ERROR);
								return _lastErrorCode;
							}
							else {
								// Clears the code set by the first 401, so the loop keeps going
								// and resends the first message with MD5 credentials.
								_lastErrorCode = 0;
								mAuthRetry++;
								resend = true;
							}
						}
						// The message id grows for each client message, while command ids restart
						// at 1.
						_msgId++;
						_cmdId = 1;

						// Prepare Data to Send(next message)
						try {
							if (resend) {
								resend = false;
								sendFirstMessage();
							}
							else {
								sendStartMessage(); // SyncHdr
								sendStatus(); // Status of received commands
								sendMap();
								// Check if a suspend request was made by the user
								if (_suspend) {
									sendSuspend();
									suspendSent = true;
									_suspendAlertSent = true;
									sendEndMessage(true);
								}
								else {
									if (_get != null) {
										sendResult();
									}
									// New client changes are only sent after the server's previous
									// message was final. Otherwise an empty non-final message is
									// sent.
									if (_syncServerFinal) {
										// If already sent final, terminate
										_syncFinal = sendSync();
										sendEndMessage(_syncFinal);
									}
									else {
										// not final, send an empty message
										// as client terminated its synchro part
										sendEndMessage(false);
										// Set to true as this will now make
										// the server end its message with
										// Final if needed
										_syncFinal = true;
									}
								}
							}
							// Statuses queued while parsing this answer have now been written.
							// Anything added later goes into the next message.
							_statusList.clear();
						} catch (SyncException ex) {
							// No return here, but the non-zero error code ends the do/while after
							// this pass.
							if (ex.getExceptionType() == 25) {
								_lastErrorCode = 8239;
							}
							else {
								_lastErrorCode = 8194;
							}
							if (AppConfig.DEBUG) {
								BSyncDBLogger.error(ex);
							}
							terminate(SYNC_ERROR);
						} catch (IOException ex) {
							_lastErrorCode = 8194;
							if (AppConfig.DEBUG) {
								BSyncDBLogger.error(ex);
							}
							terminate(SYNC_ERROR);
							return _lastErrorCode;
						}
					}
				}
				else {
					_writer.setOutput(null);
				}
			}

			// Repeat message until everything has been treated
		} while (readOctets > 0 && (_lastErrorCode == 0) && (_writer.getSize() > 0));

		if (AppConfig.DEBUG) {
			endTime = System.currentTimeMillis();
			BSyncDBLogger.debug("sync, end at : " + endTime);
			BSyncDBLogger.debug("sync, Duration : " + (endTime - startTime));
		}

		// Save current url and login in order to find if a devinf exchange is needed for
		// the next sync
		if (_sendDevInf && _lastErrorCode == 0) {
			// Save last url and login
			_syncInfos.setLastServerURL(_syncInfos.getServerURL());
			_syncInfos.setLastLogin(_syncInfos.getUserInfos().getLogin());
		}

		// case where a suspend request was made by the user
		if (!isTerminated() && _suspend) {
			suspend(closeOnly);
			_lastErrorCode = 8197;
		}
		else {
			terminate(SYNC_NO_ERROR);
		}
		return _lastErrorCode;
	}

	// BSyncMLHandler
	/**
	 * Get command Id This number is incremented in the connector
	 * 
	 * @return <I>int</I> Command Id
	 */
	public int getCmdId() {
		// Returns the current id and then advances it, so each caller gets a distinct id within
		// the message.
		return _cmdId++;
	}

	/**
	 * Get message Id This number is only for info
	 * 
	 * @return <I>int</I> Message Id
	 */
	public int getMsgId() {
		return _msgId;
	}

	/**
	 * Add status to send to server
	 * 
	 * @param a_Status <I>TStatus</I> status to send
	 */
	public void addStatus(TStatus a_Status) {
		_statusList.add(a_Status);
	}

	// End BSyncMLHandler
	/**
	 * Search and return the engine container the CmdId is CmdId of request or MsgId is MsgId of
	 * request
	 * 
	 * @param a_CmdId <I>int</I> Command Id to match
	 * @param a_MsgId <I>int</I> Message Id to match
	 * @return <I>BSyncEngine BSyncEngine</I> If match the Cmd Id
	 * @see BSyncEngine
	 */
	private BSyncEngine findSyncEngine(int a_CmdId, int a_MsgId) {
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isSyncCmd(a_CmdId, a_MsgId)) {
					return _syncEngines[i];
				}
			}
		}
		return null;
	}

	/**
	 * Look for the sync engine matching specified remote database name.
	 * 
	 * @param a_RemoteName <I>String</I> Remote database name
	 * @return <I>BSyncEngine</I> engine
	 */
	private BSyncEngine findSyncEngine(String a_RemoteName) {
		int i;
		String strRemoteName;

		// Remote names match case-insensitively; the first match wins.
		for (i = 0; i < _syncEngines.length; i++) {
			strRemoteName = _syncEngines[i].getServerDbName();
			if ((strRemoteName != null) && (strRemoteName.equalsIgnoreCase(a_RemoteName))) {
				return _syncEngines[i];
			}
		}
		return null;
	}

	/**
	 * The protocol is terminated ?
	 * 
	 * @return <I>boolean</I> Sync is finished
	 */
	private boolean isTerminated() {
		boolean isTerminated = false;

		// Before authentication, with MD5 enabled and no retry yet, the exchange is never reported
		// finished, even with an error code set. This lets the loop in sync() reach the MD5 retry
		// branch after a first 401.
		if (_authenticated || !_syncInfos.getApplicationConfig().AUTH_MD5
		        || mAuthRetry != 0)
		{
			if (_lastErrorCode != 0) {
				isTerminated = true;
			}
			else {
				// Non-light mode always queues one status for the server's SyncHdr (see
				// startMessage), so more than one means real pending statuses. Light mode queues
				// no header status, so any status counts.
				if ((!_light && _statusList.size() > 1) ||
				        (_light && _statusList.size() > 0))
				{
					return false;
				}

				if (_syncEngines != null) {
					for (int i = 0; i < _syncEngines.length; ++i) {
						if (!_syncEngines[i].isTerminated()) {
							return false;
						}
					}
				}

				if (_getEngines != null) {
					for (int i = 0; i < _getEngines.length; ++i) {
						if (!_getEngines[i].isTerminated()) {
							return false;
						}
					}
				}

				isTerminated = true;
			}
		}

		return isTerminated;
	}

	/**
	 * The protocol is terminated except for authentication status ?
	 * 
	 * @return <I>boolean</I> Sync is finished except authentication status
	 */
	private boolean isTerminatedEx() {
		// Same rule as isTerminated() but ignores authentication state and asks sync engines for
		// isTerminatedEx(). It is used to ignore a 407 at the end of a session.
		if (_lastErrorCode != 0) {
			return true;
		}

		if ((!_light && _statusList.size() > 1) ||
		        (_light && _statusList.size() > 0))
		{
			return false;
		}

		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; ++i) {
				if (!_syncEngines[i].isTerminatedEx()) {
					return false;
				}
			}
		}

		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; ++i) {
				if (!_getEngines[i].isTerminated()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Send a SyncHeader at the begin of each synchronisation
	 * 
	 * @throws IOException
	 */
	private void sendStartMessage() throws IOException {
		boolean light = false;

		// Get maximum message size from sync engines
		int maxMsgSize = 0;
		// The size limit is taken from the first unfinished engine's database. It falls back to
		// the global maximum when there are no engines or the value is 0.
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; ++i) {
				if (!_syncEngines[i].isTerminated()) {
					maxMsgSize = _syncInfos.getMaxMsgSize(_syncEngines[i].getDataBaseParameters().DbId);
					break;
				}
			}
		}
		if (maxMsgSize == 0) {
			maxMsgSize = _syncInfos.getMaxMaxMsgSize();
		}
		_writer.setMaxBufferSize(maxMsgSize);

		// Start creation of Document
		TSyncHeader start = new TSyncHeader();
		// SyncHdr header -Client -Contains information about the sender and the
		// receiver of the package
		start.Source = new TSourceTarget();

		start.Source.LocUri = _syncInfos.getDeviceId();

		start.MsgId = _msgId;

		// In non-light mode the full header goes with every message. In light mode it is sent only
		// until authentication, after which the "1.2L" header carries MaxMsgSize only when the
		// value changes.
		if (!_light) {
			// Version of Document SyncML
			// <VerDTD>
			// <VerProto>
			start.VersionDtd = "1.2";
			start.VersionProto = "SyncML/1.2";
			// -Session.Identifier
			// Use session id for proxies else stick to a fixed one so that
			// sync is transparently resumed on networks which keep session
			// alive and are consequently transparent for proxies
			if (_syncInfos.isProxyUsed()) {
				// Session id for multiples profiles
				start.SessionId = mSessionId;
			}
			else {
				// To insure session consistency on server
				start.SessionId = "1";
			}

			// -The receiver of this instance package
			start.Target = new TSourceTarget();

			// Use the last server url if known
			if (_serverUrl != null && _serverUrl.length() > 0) {
				start.Target.LocUri = _serverUrl;
			}
			else {
				start.Target.LocUri = _syncInfos.getServerURL();
			}

			// App key
			if (!_authenticated) {
				start.Target.LocName = _syncInfos.getXVoxKey();
			}

			// Max msg size enables server to limit its resends
			start.MaxMsgSize = maxMsgSize;
		}
		else {
			// Check if we can process responses or not
			if (_authenticated) {
				// always optimize write: results, alert, status
				// same is true when receiving data
				light = true;

				start.VersionDtd = "1.2L";

				// Set max msgsize if changed
				if (maxMsgSize != _maxMsgSize) {
					// Advice server that max message size has been reduced
					start.MaxMsgSize = maxMsgSize;
					_maxMsgSize = maxMsgSize;
				}
			}
		}

		// Credentials are added to every header until the server confirms authentication.
		if (!_authenticated) {
			if (_light) {
				// Version of Document SyncML
				// <VerDTD>
				// <VerProto>
				start.VersionDtd = "1.2L";
				start.VersionProto = "SyncML/1.2";
				// -Session.Identifier
				// Use session id for proxies else stick to a fixed one so that
				// sync is transparently resumed on networks which keep session
				// alive and are consequently transparent for proxies
				if (_syncInfos.isProxyUsed()) {
					// Session id for multiples profiles
					start.SessionId = mSessionId;
				}
				else {
					// To insure session consistency on server
					start.SessionId = "1";
				}
				// -The receiver of this instance package
				start.Target = new TSourceTarget();
				start.Target.LocUri = _syncInfos.getServerURL();
				start.Target.LocName = _syncInfos.getXVoxKey();

				// Max msg size
				start.MaxMsgSize = maxMsgSize;
				_maxMsgSize = maxMsgSize;
			}

			// Authentification
			if (!_syncInfos.getApplicationConfig().AUTH_MD5) {
				// Put the authentification in buffer in BASIC
				authBasic(start);
			}
			else {
				// Put the authentification in buffer in MD5
				authMd5(start);
			}
		}

		_writer.startMessage(start, light);
	}

	/**
	 * Create Basic authentication (base64)
	 * 
	 * @param a_Start <I>TSyncHeader</I> header to add credential
	 */
	private void authBasic(TSyncHeader a_Start) {
		// For optimization
		StringBuilder stringBuffer = new StringBuilder(100);
		// On Wi-Fi the password is sent. Otherwise the literal "syncml" is sent in its place, for
		// example "user:syncml" encodes to "dXNlcjpzeW5jbWw=". getBytes() uses the platform
		// default charset.
		if (_syncInfos.isWifi()) {
			stringBuffer.append(_syncInfos.getUserInfos().getLogin());
			stringBuffer.append(":");
			stringBuffer.append(_syncInfos.getUserInfos().getPassword());
		}
		else {
			stringBuffer.append(_syncInfos.getUserInfos().getLogin());
			stringBuffer.append(":syncml");
		}

		a_Start.Credential = new TCredential();
		a_Start.Credential.Format = "b64";
		a_Start.Credential.Type = "syncml:auth-basic";
		a_Start.Credential.Data =
		        new String(Base64.encodeBase64(stringBuffer.toString().getBytes()));
	}

	/**
	 * Create MD5 authentication
	 * 
	 * @param a_Start <I>TSyncHeader</I> header to add credential
	 */
	private void authMd5(TSyncHeader a_Start) {
		a_Start.Source.LocName = _syncInfos.getUserInfos().getLogin();
		a_Start.Credential = new TCredential();
		a_Start.Credential.Format = "md5";
		a_Start.Credential.Type = "syncml:auth-md5";

		// An empty nonce is used until a 401 header status supplies one (see status()).
		if (mNonce != null && mNonce.length() > 0) {
			a_Start.Credential.Data = BUtils.getMD5Key(_syncInfos.getUserInfos().getLogin(),
			        _syncInfos.getUserInfos().getPassword(), mNonce);
		}
		else {
			a_Start.Credential.Data = BUtils.getMD5Key(_syncInfos.getUserInfos().getLogin(),
			        _syncInfos.getUserInfos().getPassword(), "");
		}
	}

	/**
	 * Send a EndOfMessage at the end of each synchronisation
	 * 
	 * @param a_Final Send Final for last message
	 * @throws IOException
	 */
	private void sendEndMessage(boolean a_Final) throws IOException {
		_writer.endMessage(a_Final);
	}

	/**
	 * Send data requested with the <Get> command
	 * 
	 * @throws IOException
	 */
	private void sendResult() throws IOException {
		TResults result;

		// Create result structure and returns it
		result = new TResults();
		result.CmdId = getCmdId();
		result.CmdRef = _get.CmdId;
		result.MsgRef = _get.MsgId;
		result.EncodingType = _get.Type;

		// Source of the result is the target of the <Get> command
		result.Items = new TItem[1];
		result.Items[0] = new TItem();
		result.Items[0].Source = _get.Items[0].Target;

		// DevInf(Specific data)
		result.Items[0].DevInf = new TDevInf();
		result.Items[0].DevInf.Model =
		        DeviceFactory.getInstance().getFullModelName();
		result.Items[0].DevInf.Hardware =
		        DeviceFactory.getInstance().getSoftwareVersion();
		result.Items[0].DevInf.Firmware =
		        DeviceFactory.getInstance().getSoftwareVersion();
		result.Items[0].DevInf.Software = _syncInfos.getApplicationConfig().VERSION;
		result.Items[0].DevInf.Manufacturer =
		        DeviceFactory.getInstance().getSoftwareManufacturer();
		result.Items[0].DevInf.OEM = DeviceFactory.getInstance().getOEM();
		result.Items[0].DevInf.Utc = true;
		result.Items[0].DevInf.DeviceId = _syncInfos.getDeviceId();
		result.Items[0].DevInf.DeviceType = "Phone";
		result.Items[0].DevInf.SupportLargeObjs = true;
		result.Items[0].DevInf.SupportNumberOfChanges = true;

		// Information on the database
		result.Items[0].DevInf.DataStores = new TDataStore[_syncEngines.length];

		result.NoResponse = true;

		// Effective creation of TDataStore
		for (int i = 0; i < _syncEngines.length; i++) {
			result.Items[0].DevInf.DataStores[i] = _syncEngines[i].getDataStore();
		}

		try {
			_writer.result(result);
		} catch (SyncParserException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
			}
		}

		_get = null;
	}

	/**
	 * Send the device information to the server information description device
	 * 
	 * @throws IOException
	 */
	private void sendAndGetDeviceInf() throws IOException {
		TGet get = new TGet();
		TPut item = new TPut();

		// When devinf is disabled or there are no engines, nothing is written, yet the exchange is
		// still marked as done. sendAlerts() then does not try again.
		if (!_noDevInf && _syncEngines != null) {
			item.DevInf = new TDevInf();
			item.CmdId = getCmdId();
			item.Source = new TSourceTarget();
			item.Source.LocUri = "./devinf12";

			// Identifcation of the equipment
			item.DevInf.Model = DeviceFactory.getInstance().getFullModelName();
			item.DevInf.Hardware = DeviceFactory.getInstance().getSoftwareVersion();
			item.DevInf.Firmware = DeviceFactory.getInstance().getSoftwareVersion();
			item.DevInf.Software = _syncInfos.getApplicationConfig().VERSION;
			item.DevInf.Manufacturer = DeviceFactory.getInstance()
			        .getSoftwareManufacturer();
			item.DevInf.OEM = DeviceFactory.getInstance().getOEM();
			// GMT
			item.DevInf.Utc = true;
			item.DevInf.DeviceId = _syncInfos.getDeviceId();
			item.DevInf.DeviceType = "Phone";
			item.Type = "application/vnd.syncml-devinf+wbxml";

			// Information on the base
			item.DevInf.DataStores = new TDataStore[_syncEngines.length];

			item.DevInf.SupportLargeObjs = true;
			item.DevInf.SupportNumberOfChanges = true;

			for (int i = 0; i < _syncEngines.length; i++) {
				item.DevInf.DataStores[i] = _syncEngines[i].getDataStore();
			}
			_writer.put(item);

			// Creation of the request of the DevInf Server
			get.CmdId = getCmdId();
			get.Type = "application/vnd.syncml-devinf+wbxml";
			get.Items = new TItem[1];
			get.Items[0] = new TItem();
			get.Items[0].Target = new TSourceTarget();
			get.Items[0].Target.LocUri = "./devinf12";
			_writer.get(get);
		}

		_devInfSent = true;
	}

	/**
	 * Create an Alert with some necessary informations it contains the information received by the
	 * client
	 * 
	 * @throws IOException
	 */
	private void sendAlerts() throws IOException {
		boolean sendPeerDevInf = false;

		if (_syncEngines != null) {
			TAlert alerts[] = new TAlert[_syncEngines.length];

			int erroneousEngines = 0;

			// Get all alerts
			for (int i = 0; i < _syncEngines.length; ++i) {
				try {
					alerts[i] = _syncEngines[i].sendAlert();
					// The devinf exchange is added here only if it was not sent earlier in this
					// message and a datastore asks for it.
					if (!_devInfSent && !sendPeerDevInf &&
					        _syncEngines[i].sendDevInf())
					{
						// At least one datastore requires the device information
						sendPeerDevInf = true;
					}
				} catch (SyncException ex) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.debug(ex);
					}
					// Failed to init this datastore: drop it
					_syncEngines[i].setLastError(8201);
					_syncEngines[i] = null;
					++erroneousEngines;
				}
			}

			// Remove erroneous engines
			if (erroneousEngines > 0) {
				BSyncEngine[] newSyncEngines = new BSyncEngine[_syncEngines.length -
				        erroneousEngines];

				// Next free slot in the compacted array, which keeps the order of the remaining
				// engines.
				int removedCount = 0;
				for (int i = 0; i < _syncEngines.length; ++i) {
					if (_syncEngines[i] != null) {
						newSyncEngines[removedCount] = _syncEngines[i];
						++removedCount;
					}
				}
				_syncEngines = newSyncEngines;
			}

			// The Put/Get pair is written before the alerts in the same message.
			if (sendPeerDevInf) {
				// We have to send the devinf
				sendAndGetDeviceInf();
			}

			for (int i = 0; i < alerts.length; i++) {

				if (alerts[i] != null) {
					_writer.alert(alerts[i]);
				}
			}
		}
	}

	/**
	 * Create a Get for each Get engines
	 * 
	 * @throws SyncException
	 * @throws IOException
	 */
	private void sendGets() throws SyncException, IOException {
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].sendCmd(_writer);
			}
		}
	}

	/**
	 * Call the different functions to send Add / Replace / Delete
	 * 
	 * @return <I>boolean</I> is finished
	 * @throws SyncException
	 * @throws IOException
	 */
	private boolean sendSync() throws SyncException, IOException {
		boolean isSyncFinished = true;

		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; ++i) {
				// Engines fill the message one at a time. A later engine only starts once the
				// earlier one reports it has finished sending, and in sequential mode it waits for
				// the next message.
				if (_suspend || !isSyncFinished) {
					break;
				}

				if (!_syncEngines[i].isTerminated()) {
					if (_syncEngines[i].isSendingItems()) {
						isSyncFinished = _syncEngines[i].sendItems(_writer);

						if (isSyncFinished && _syncInfos.isSequential()) {
							// Syncing is sequencial so wait begin of next
							// SyncHdr before continuing
							break;
						}
					}
					else if (_syncEngines[i].isSendingResults()) {
						isSyncFinished = _syncEngines[i].sendResults(_writer);

						if (isSyncFinished && _syncInfos.isSequential()) {
							// Syncing is sequencial so wait begin of next
							// SyncHdr before continuing
							break;
						}
					}
				}
			}
		}
		return isSyncFinished;
	}

	/**
	 * Create a Status for each Add / Replace / Delete received from the server
	 * 
	 * @throws IOException
	 */
	private void sendStatus() throws IOException {
		Iterator enumeration = _statusList.iterator();
		TStatus status;

		while (enumeration.hasNext()) {
			try {
				status = (TStatus) enumeration.next();
				// Command ids are assigned when the status is written, not when it is queued.
				status.CmdId = getCmdId();
				_writer.status(status);
			} catch (SyncParserException ex) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
				}
			}
		}
	}

	/**
	 * Create a Status for each Map
	 * 
	 * @throws IOException
	 */
	private void sendMap() throws IOException {
		// Send pending mappings
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; ++i) {
				if (_syncEngines[i].isReceivingItems()) {
					// Mappings kept from a suspended session go before the current ones.
					_syncEngines[i].sendMapResume(_writer);
					_syncEngines[i].sendMap(_writer);
				}
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].sendMap(_writer);
			}
		}
	}

	/**
	 * Send a suspend alert to the server
	 * 
	 * @throws IOException
	 */
	private void sendSuspend() throws IOException {
		TAlert alert;

		alert = new TAlert();
		alert.CmdId = getCmdId();
		alert.Source = new TSourceTarget();
		alert.Source.LocUri = _syncInfos.getDeviceId();
		alert.Target = new TSourceTarget();
		alert.Target.LocUri = _syncInfos.getServerURL();
		alert.SyncMode = 224;
		_writer.alert(alert);
	}

	// ISyncMLHandler
	@Override
	public void listSyncCmd(TSyncCmd a_Item) throws IOException {
		TStatus status;

		if (_currentSyncEngine != null) {
			switch (a_Item.Cmd) {
			// Delete items
				case 3:
					_currentSyncEngine.listDeleted(a_Item);
					return;

				// Add or replace items
				case 4:
				case 8:
					// Item data that follows is written into the stream the engine returns for
					// this command.
					_reader.setOutputStream(_currentSyncEngine.listReplace(a_Item));
					// Note: set stream for data to send only
					// after entering a replace/add tag
					return;

				// Move items
				case 14:
					_currentSyncEngine.listMoved(a_Item);
					return;

				// Ignore other commands
				default:
					break;
			}
		}

		// Unhandled command: answer with a failure status
		status = new TStatus();
		status.Cmd = a_Item.Cmd;
		if ((a_Item.Items != null) && (a_Item.Items.length > 0)) {
			if (a_Item.Items[0].Target != null)
				status.TargetRef = a_Item.Items[0].Target.LocUri;
			if (a_Item.Items[0].Source != null)
				status.SourceRef = a_Item.Items[0].Source.LocUri;
		}
		status.MsgRef = _msgId;
		status.CmdRef = a_Item.CmdId;
		status.RetCode = 500;
		_statusList.add(status);
	}

	@Override
	public void alert(TAlert a_Param) {
		TStatus status;

		// Check if we should suspend the synchro
		if (a_Param.SyncMode == 224) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug("BSyncManager alert, server ask to stop the sync");
			}
			_serverSuspend = true;
			stop(true);
		}
		else { // Acknowledge the alert
			status = new TStatus();
			status.Cmd = 1;

			status.MsgRef = _msgId;
			status.CmdRef = a_Param.CmdId;

			status.RetCode = 200;

			if ((a_Param.Items != null) && (a_Param.Items.length > 0)) {
				status.TargetRef = a_Param.Items[0].Target.LocUri;
				status.SourceRef = a_Param.Items[0].Source.LocUri;

				if ((a_Param.Items[0].Meta != null) && (a_Param.Items[0].Meta.Size != null)) {
					// Get size of datastore to send
					// Callback on size to send
					if (_syncEvent != null) {
						TSyncInf syncInf = new TSyncInf();
						// A non-numeric Size makes Long.parseLong throw NumberFormatException out
						// of this handler.
						syncInf.Size = Long.parseLong(a_Param.Items[0].Meta.Size);
						_syncEvent.event(24, 0, syncInf);
					}
				}
			}

			_statusList.add(status);
		}
	}

	@Override
	public void startSync(TStartSync a_StartSync) {
		int errorCode;

		_currentSyncEngine = findSyncEngine(a_StartSync.Source.LocUri);

		if (_currentSyncEngine == null) {
			// An unknown datastore leaves no current engine, so the commands inside this Sync get
			// 500 statuses from listSyncCmd().
			errorCode = 12295;
		}
		else {
			errorCode = 200;
			_currentSyncEngine.startSync(a_StartSync);
		}

		if (!a_StartSync.NoResponse) {
			TStatus status = new TStatus();
			status.Cmd = 2;
			status.TargetRef = a_StartSync.Target.LocUri;
			status.SourceRef = a_StartSync.Source.LocUri;
			status.MsgRef = _msgId;
			status.CmdRef = a_StartSync.CmdId;
			status.RetCode = errorCode;

			_statusList.add(status);
		}
	}

	@Override
	public void endSync() {
		if (_currentSyncEngine != null) {
			_currentSyncEngine.endSync();
		}
		_currentSyncEngine = null;
	}

	/**
	 * Get New Version status
	 * 
	 * @param a_Status The status
	 * @return NEW_VERSION_NONE, NEW_VERSION_AVAILABLE or NEW_VERSION_CRITICAL
	 */
	private int getNewVersion(TStatus a_Status) {
		if ((a_Status.Items != null) && (a_Status.Items.length > 0)) {
			for (int i = 0; i < a_Status.Items.length; i++) {
				if (a_Status.Items[i] != null &&
				        a_Status.Items[i].Meta != null &&
				        a_Status.Items[i].Meta.Format != null &&
				        a_Status.Items[i].Meta.Format.equals("x-update-app") &&
				        a_Status.Items[i].Meta.Type != null)
				{
					if (a_Status.Items[i].Meta.Type.equals("available")) {
						return NEW_VERSION_AVAILABLE;
					}
					else if (a_Status.Items[i].Meta.Type.equals("critical")) {
						return NEW_VERSION_CRITICAL;
					}
				}
			}
		}
		return NEW_VERSION_NONE;
	}

	/**
	 * Must update auth token
	 * 
	 * @param a_Status The status
	 * @return true if client must update its auth token, false if not
	 */
	private boolean mustUpdateToken(TStatus a_Status) {
		if ((a_Status.Items != null) && (a_Status.Items.length > 0)) {
			for (int i = 0; i < a_Status.Items.length; i++) {
				if (a_Status.Items[i] != null &&
				        a_Status.Items[i].Meta != null &&
				        a_Status.Items[i].Meta.Type != null &&
				        a_Status.Items[i].Meta.Type.equals("dalvato/auth-token"))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get Auth Token
	 * 
	 * @param a_Status The status
	 * @return Auth Token if provided, null if not
	 */
	private String getToken(TStatus a_Status) {
		if ((a_Status.Items != null) && (a_Status.Items.length > 0)) {
			for (int i = 0; i < a_Status.Items.length; i++) {
				if (a_Status.Items[i] != null &&
				        a_Status.Items[i].Meta != null &&
				        a_Status.Items[i].Meta.Type != null &&
				        a_Status.Items[i].Meta.Type.equals("dalvato/auth-token"))
				{
					if (a_Status.Items[i].Data != null) {
						try {
							return new String(a_Status.Items[i].Data, "UTF-8");
						} catch (UnsupportedEncodingException ex) {
							BSyncDBLogger.error(ex);
						}
					}
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public void status(TStatus a_Status) {
		BSyncEngine engine;

		switch (a_Status.Cmd) {
			case 10:
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("Handling status for cmd : StartMessage - cmdId :\t"
					        + a_Status.CmdId + " - retcode : " + a_Status.RetCode);
				}
				// Start status
				if (!_authenticated && (a_Status.RetCode == 212
				        || a_Status.RetCode == 217))
				{
					int newVersion = getNewVersion(a_Status);
					if (newVersion == NEW_VERSION_CRITICAL) {
						// New critical version; stop
						_lastErrorCode = 8215;
						return;
					}
					else if (newVersion == NEW_VERSION_AVAILABLE) {
						// New version is available for download
						_syncEvent.event(22, -1, null);
					}
					else if (a_Status.RetCode == 217) {
						// New password is available
						_syncEvent.event(23, -1, null);
					}

					// Token provided
					if (mustUpdateToken(a_Status)) {
						_syncInfos.setAuthToken(getToken(a_Status));
					}

					_authenticated = true;
					if (_syncEvent != null) {
						_syncEvent.event(21, 0, null);
					}
				}
				else if (_authenticated
				        && (a_Status.RetCode != 212
				        && a_Status.RetCode != 200))
				{
					// Another error code
					if (a_Status.RetCode == 407 &&
					        isTerminatedEx())
					{
						if (AppConfig.DEBUG) {
							BSyncDBLogger.debug("internal error: SyncHdr response code = "
							        + a_Status.RetCode);
						}
						// Just wait for the server to terminate
					}
					else {
						_authenticated = false;
						if (a_Status.RetCode == 406) {
							_lastErrorCode = 8210;
						}
						else if (a_Status.RetCode == 407) {
							_lastErrorCode = 8194;
						}
						else {
							_lastErrorCode = 8194;
						}

						BSyncDBLogger.error("internal error: SyncHdr response code = "
						        + a_Status.RetCode + " (was authenticated)");
					}
				}
				else if (a_Status.RetCode == 401) {
					// The first 401 with MD5 only stores the decoded next nonce and sets no error,
					// so sync() retries once. A further 401 gives 8209.
					if (mAuthRetry <= 0 && _syncInfos.getApplicationConfig().AUTH_MD5) {
						// Stay in loop to retry with MD5 nonce
						// Extract the nextNonce
						if ((a_Status.Chal != null) && (a_Status.Chal.NextNonce != null)) {
							try {
								byte[] nonceBytes = ((a_Status.Chal.NextNonce
								        .getBytes("UTF-8")));
								mNonce = new String(
								        Base64.decodeBase64(nonceBytes),
								        "UTF-8");
								if (AppConfig.DEBUG) {
									BSyncDBLogger.debug("auth status, nonce = " + mNonce);
								}
							} catch (Exception ex) {
								if (AppConfig.DEBUG) {
									BSyncDBLogger.error(ex);
								}
							}
						}
					}
					else {
						_lastErrorCode = 8209;
					}
				}
				else if (a_Status.RetCode == 406) {
					_lastErrorCode = 8210;
				}
				else if (a_Status.RetCode == 403) {
					_lastErrorCode = 8206;
				}
				else if (a_Status.RetCode == 405) {
					_lastErrorCode = 8223;
				}
				else if (a_Status.RetCode == 503) {
					_lastErrorCode = 8226;
				}
				else if (a_Status.RetCode == 601) {
					_lastErrorCode = 8220;
				}
				else if (a_Status.RetCode == 425) {
					_lastErrorCode = 8208;
				}
				else if (a_Status.RetCode == 602) {
					_lastErrorCode = 8221;
				}
				else if (a_Status.RetCode == 603) {
					_lastErrorCode = 8229;
				}
				else if (a_Status.RetCode == 504) {
					_lastErrorCode = 8231;
				}
				else if (a_Status.RetCode != 200 &&
				        a_Status.RetCode != 212)
				{
					_lastErrorCode = 8194;
					if (AppConfig.DEBUG) {
						BSyncDBLogger.debug("internal error: SyncHdr response code = "
						        + a_Status.RetCode);
					}
				}
				break;

			// Alert status, only handled while there is no error
			case 1:
				// Alert statuses are ignored once an error is set. The other command statuses
				// always go to the engine that sent the command.
				if (_lastErrorCode != 0) {
					break;
				}
				// fall through
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
				engine = findSyncEngine(a_Status.CmdRef, a_Status.MsgRef);
				if (engine != null) {
					engine.status(a_Status);
				}
				break;
				// Ignore other statuses
			default:
				break;
		}
	}

	@Override
	public void startMessage(TSyncHeader a_Param) {
		// Check if optimization is correctly negociated
		if (_light && (a_Param.VersionDtd != null)) {
			// Once the server answers with any other DTD version, light mode is off for the rest
			// of the session and is never turned back on.
			if (!a_Param.VersionDtd.equals("1.2L")) {
				_light = false;
			}
		}
		if ((a_Param.ResponseUri != null) &&
		        (a_Param.ResponseUri.length() > 0))
		{
			// Update server url with the provided one
			if (_syncInfos.isProxyUsed()) {
				// If a proxy was used, send Uri to next request as a proxy can
				// store sessions. Only the parameters are reused from the Uri
				int pos = a_Param.ResponseUri.indexOf("?");
				if (pos != -1) {
					_serverUrl = _syncInfos.getServerURL() + a_Param.ResponseUri.substring(pos);
				}
			}
			else {
				// Use provided uri as is when no proxies are involved
				_serverUrl = a_Param.ResponseUri;
			}
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug("startMessage: serverUrl = " + _serverUrl);
			}

			if (a_Param.ResponseUri != null) {
				int pos = a_Param.ResponseUri.indexOf(BSyncManager.JSESSIONID);
				String jSessionId;
				if (pos != -1) {
					// The id is everything after the marker up to the end of the URI. For
					// "p;jsessionid=abc" it is "abc", and any trailing query part would be kept as
					// part of it.
					jSessionId = a_Param.ResponseUri.substring(BSyncManager.JSESSIONID.length()
					        + pos);
					if (jSessionId != null && jSessionId.length() > 0) {
						_syncInfos.setJSessionId(jSessionId);
					}
				}
			}
		}

		// Send to engines
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; ++i) {
				if (!_syncEngines[i].isTerminated()) {
					_syncEngines[i].startMessage();
				}
			}
		}

		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (!_getEngines[i].isTerminated()) {
					_getEngines[i].startMessage();
				}
			}
		}

		// In non-light mode every server message gets a 200 status for its header. This is the
		// extra status that isTerminated() allows for.
		if (!_light) {
			// Send status for authentification
			TStatus status = new TStatus();
			status.Cmd = 10;
			status.MsgRef = _msgId;
			status.CmdRef = 0;
			status.RetCode = 200;
			if (a_Param.Target != null) {
				status.TargetRef = a_Param.Target.LocUri;
			}
			if (a_Param.Source != null) {
				status.SourceRef = a_Param.Source.LocUri;
			}
			_statusList.add(status);
		}
	}

	@Override
	public void map(TMap a_Param) {
	}

	@Override
	public void put(TPut a_Param) {
		// Update datastores with the ones of the server device information
		if (a_Param.DevInf != null && a_Param.DevInf.DataStores != null
		        && a_Param.DevInf.DataStores.length > 0)
		{
			// Server datastores are matched to engines by exact server db name, and the first
			// match is taken.
			for (int k = 0; k < _syncEngines.length; k++) {
				String serverDbName = _syncEngines[k].getServerDbName();
				if (serverDbName != null) {
					for (int j = 0; j < a_Param.DevInf.DataStores.length; j++) {
						if (a_Param.DevInf.DataStores[j] != null
						        && serverDbName.equals(a_Param.DevInf.DataStores[j].SourceRef))
						{
							_syncEngines[k].setDataStore(a_Param.DevInf.DataStores[j]);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void get(TGet a_Param) {
		int errorCode;

		if (a_Param.Type != null
		        && a_Param.Type.equalsIgnoreCase("application/vnd.syncml-devinf+wbxml"))
		{
			// Device information requested, sent with the next message
			errorCode = 200;
			// The devinf request is answered by sendResult() in the next message. MsgId is
			// overwritten with the current message id so the Results refer to it.
			_get = a_Param;
			_get.MsgId = _msgId;
		}
		else if (a_Param.Items[0].Target.LocUri != null) {
			// Target is <database name>/<item id>
			String target = a_Param.Items[0].Target.LocUri;
			// The target is split at the last '/', for example "a/b/7" gives database "a/b" and
			// item id "7". A target with no '/' gets 12295.
			int pos = target.lastIndexOf('/');
			if (pos != -1) {
				String dbName = target.substring(0, pos);
				String id = target.substring(pos + 1);
				BSyncEngine engine = findSyncEngine(dbName);
				if (engine != null) {
					errorCode = 200;
					engine.get(new TGetItem(target, _msgId, a_Param.CmdId, id));
				}
				else {
					errorCode = 12295;
				}
			}
			else {
				errorCode = 12295;
			}
		}
		else {
			errorCode = 12295;
		}

		if (!a_Param.NoResponse) {
			TStatus status = new TStatus();
			status.Cmd = 7;
			status.MsgRef = _msgId;
			status.CmdRef = a_Param.CmdId;
			status.RetCode = errorCode;
			if (a_Param.Items[0].Target != null) {
				status.TargetRef = a_Param.Items[0].Target.LocUri;
			}
			_statusList.add(status);
		}
	}

	/**
	 * Search the get engine matching the command and message ids of a request
	 * 
	 * @param a_CmdId <I>int</I> Command Id to match
	 * @param a_MsgId <I>int</I> Message Id to match
	 * @return <I>BCmdsEngine</I> engine, or null if none matches
	 */
	private BCmdsEngine findGetEngine(int a_CmdId, int a_MsgId) {
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (_getEngines[i].isSyncCmd(a_CmdId, a_MsgId)) {
					return _getEngines[i];
				}
			}
		}
		return null;
	}

	@Override
	public void results(TResults a_Param) throws IOException {
		BCmdsEngine getEngine = findGetEngine(a_Param.CmdRef, a_Param.MsgRef);

		if (a_Param != null && a_Param.Items != null && a_Param.Items.length > 0) {
			if (getEngine != null) {
				// Results of a get engine command
				_reader.setOutputStream(getEngine.results(a_Param));
				return;
			}

			// Server device information: update datastores from the first item holding some
			for (int i = 0; i < a_Param.Items.length; i++) {
				if (a_Param.Items[i] != null && a_Param.Items[i].DevInf != null
				        && a_Param.Items[i].DevInf.DataStores != null
				        && a_Param.Items[i].DevInf.DataStores.length > 0)
				{
					for (int k = 0; k < _syncEngines.length; k++) {
						String serverDbName = _syncEngines[k].getServerDbName();
						if (serverDbName != null) {
							for (int j = 0; j < a_Param.Items[i].DevInf.DataStores.length; j++) {
								if (a_Param.Items[i].DevInf.DataStores[j] != null
								        && serverDbName.equals(a_Param.Items[i].DevInf.DataStores[j].SourceRef))
								{
									_syncEngines[k].setDataStore(a_Param.Items[i].DevInf.DataStores[j]);
									break;
								}
							}
						}
					}
					// Only the first item carrying datastores is applied.
					break;
				}
			}

			if (!a_Param.NoResponse) {
				TStatus status = new TStatus();
				status.Cmd = 9;
				status.MsgRef = _msgId;
				status.CmdRef = a_Param.CmdId;
				status.RetCode = 200;
				if (a_Param.Items[0].Target != null) {
					status.TargetRef = a_Param.Items[0].Target.LocUri;
				}
				if (a_Param.Items[0].Source != null) {
					status.SourceRef = a_Param.Items[0].Source.LocUri;
				}
				_statusList.add(status);
			}
		}
	}

	@Override
	public void endMessage(boolean a_Final) {
		// we may have to delay final
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; ++i) {
				if (!_syncEngines[i].isTerminated()) {
					boolean isLast = a_Final;
					boolean isNextStartingSync = false;
					// A non-final message still counts as the last one for an engine when the next
					// engine has already received its Sync start.
					if (!a_Final && (i + 1 < _syncEngines.length)) {
						isLast = _syncEngines[i + 1].hasReceiveStartSync();
						isNextStartingSync = isLast;
					}
					// Let engine alter this flag
					if (_syncEngines[i].endMessage(isLast, isNextStartingSync,
					        _suspendAlertSent))
					{
						// Suspend treated (Alert removed from next client
						// messages)
						if (i + 1 >= _syncEngines.length) {
							// The suspend is cleared only when the last engine reports it has
							// handled it.
							_suspend = false;
						}
					}
				}
			}
		}

		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; ++i) {
				if (!_getEngines[i].isTerminated()) {
					_getEngines[i].endMessage(a_Final);
				}
			}
		}
		// Save final
		if (_syncFinal || a_Final) {
			_syncServerFinal = a_Final;
		}
	}

	// End ISyncMLHandler
	/**
	 * Returns BSyncInfos
	 * 
	 * @return <I>BSyncInfos</I> syncInfos
	 */
	public BSyncInfos getSyncInfos() {
		return _syncInfos;
	}

	/**
	 * Returns array with all database id
	 * 
	 * @return <I>int[]</I> database id
	 */
	public int[] getDbIds() {
		int[] databases = null;

		if (_syncEngines != null) {
			databases = new int[_syncEngines.length];
			for (int i = 0; i < _syncEngines.length; ++i) {
				if (_syncEngines[i] != null) {
					// Entries for null engines stay 0.
					databases[i] = _syncEngines[i].getDataBaseParameters().DbId;
				}
			}
		}
		return databases;
	}

	/**
	 * Is SyncML Light enabled.
	 * 
	 * @return true if SyncML Light is being used
	 */
	public boolean isSyncMLLight() {
		return _light;
	}

	/**
	 * Stop the sync with the given error. Unlike {@link #stop(boolean)}, this method only sets
	 * the error code, so that the sync loop ends once the next message from the server has been
	 * processed.
	 * 
	 * @param a_Error error code
	 */
	public void stopSync(int a_Error) {
		// Only the error code is set. The loop ends after the current answer has been processed,
		// and the connection is left open.
		_lastErrorCode = a_Error;
	}
}

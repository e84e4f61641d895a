/*
 * Runs a synchronisation through one shared SyncLauncher, created by newInstance and fetched by
 * getInstance, while the BSyncInfos passed in is held statically for the static helpers. start
 * either runs launchSync on the caller's thread (NO_THREAD) or on a new minimum-priority thread
 * through run, after joining any earlier thread with waitEndSync. launchSync builds a
 * BSyncManager, initializes or resumes it, counts changes per database, may end early, and repeats
 * synchronise while the server suspends. A counter changed through addCount tracks launches, and
 * the return paths of launchSync decrement it. Progress and results are reported through the
 * ISyncEvent when one is given.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Singleton for sync launching.
 */
public class SyncLauncher implements Runnable 
{	
	private static SyncLauncher _instance;
	
	/**
	 * Bit flags that callers combine with | and that are tested with &, so FORCE_RESUME |
	 * NO_THREAD is 5 and enables both.
	 */
	public static final int NOTHING = 0;	/* default behaviour */
	public static final int FORCE_RESUME = 1;	/* force a resume = use lastsyncinfo */
	public static final int STOP_IF_NO_CHANGES = 2;/* stop the sync if no change has been detected  */
	public static final int NO_THREAD = 4;	/** do NOT start a new thread */
    public static final int NO_SUSPEND = 8;    /** do not save the suspend infos */

	/**
	 * Static, so it is shared by every instance; start sets it before launching and launchSync
	 * clears it on each return.
	 */
	private static boolean _isSyncing = false;
	private static BSyncInfos _syncInfos = null;

	private ISyncEvent _syncEvent;
	private BSyncManager _syncManager;
	
	private IConnectorFactory _connectorFactory;
	/**
	 * -1 makes the next pass of launchSync build and set up a new BSyncManager; the setup then
	 * overwrites it with the summed change count.
	 */
	private int _numberOfChanges;
	private int _flags;
	private boolean _refreshIfEmptyChanges;
	private Thread _thread;
	/**
	 * Read and written only through the synchronized addCount.
	 */
	private int _count;

	public static SyncLauncher getInstance()
	{
		return _instance;
	}
	
	/**
	 * Each call replaces the shared instance and the static sync infos used by the static helpers.
	 */
	public static void newInstance(BSyncInfos a_SyncInfos)
	{
		_instance = new SyncLauncher(a_SyncInfos);
	}
	
	private SyncLauncher(BSyncInfos a_SyncInfos)
	{		
		_syncInfos = a_SyncInfos;
		_thread = null;
		_numberOfChanges = -1;
	}
	
	public static BSyncInfos getSyncInfos()
	{
		return _syncInfos;
	}

    public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory)
    {
        BSyncManager.removeSuspendedInfos(a_ConnectorFactory, _syncInfos);
    }
    
	/**
	 * While a sync runs with a manager, the client-suspend state comes from that manager;
	 * otherwise a manager with no factory or event is built over the stored infos just to ask
	 * isSuspended.
	 */
	public static boolean isSuspended()
    {
	    if ((_isSyncing == true) && (getInstance()._syncManager != null))
	    {
	        return getInstance()._syncManager.isSuspendedByClient();
	    }
	    else
	    {
	        BSyncManager SyncManager = new BSyncManager(null, null, _syncInfos);
	        
	        return SyncManager.isSuspended();
	    }
	}
	
    public int start(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, int a_Flags)
	{
        int RetCode = 0;
        
        // Runs synchronously and returns launchSync's code; this path increments the counter
        // without checking the limit.
        if ((a_Flags & NO_THREAD) > 0)
        {
            waitEndSync();
            _syncEvent = a_SyncEvent;
            _connectorFactory = a_ConnectorFactory;
            _flags = a_Flags;
            _isSyncing = true;
            addCount(1);
            
            RetCode = launchSync();
        }
        else
        {
        	// The returned count includes this launch, so a third concurrent launch (count 3) is
        	// undone and refused with 8219. Otherwise 0 is returned at once and the outcome
        	// arrives only through events.
        	if (addCount(1) > 2)
        	{
        		addCount(-1);
        		RetCode = 8219;
        	}
        	else
        	{
        		
        		// Joining first keeps the earlier thread from reading the event, factory and flags
        		// while they are overwritten.
        		waitEndSync();
        		
                _syncEvent = a_SyncEvent;
                _connectorFactory = a_ConnectorFactory;
                _flags = a_Flags;
                _isSyncing = true;
                _thread = new Thread(this);
                _thread.setPriority(Thread.MIN_PRIORITY);
                _thread.start();	
        	}
        }
		return RetCode;
	}
	/**
	 * Does nothing when no manager exists; any Throwable from the manager is swallowed and logged
	 * only in debug builds.
	 */
	public void stop(boolean a_ForceCloseConnection)
	{
	    if (_syncManager != null)
	    {
	        try
	        {
	            _syncManager.stop(a_ForceCloseConnection);
	        }
	        catch (Throwable e)
	        {
                if (AppConfig.DEBUG) BSyncDBLogger.error(e); // log only in debug applications
	        }
	    }
	}
	
	/**
	 * Counts the ids from getDbIds, giving 0 when it returns null, and also resets
	 * _numberOfChanges to 0.
	 */
	private int getPimDbCount()
	{
		int[] DbIds;
		int RetCode = 0;
		
		_numberOfChanges = 0;

		DbIds = getDbIds();
		
		if (DbIds != null)
		{
			for (int i=0; i<DbIds.length; i++)
			{
				RetCode++;
			}
		}
		
		return RetCode;
	}
	
	/**
	 * Returns null rather than an empty array when there are no databases or all are skipped; with
	 * three databases of which one has task 2001, the array holds two ids in iteration order.
	 */
	private int[] getDbIds()
	{
		int[] DbIds = null;
		int i=0;
		TDataBaseParameters Db;
		Vector<Integer> _dbIds = new Vector<Integer>();
		Enumeration<Integer> enumeration = null;
		Iterator databases = _syncInfos.getLastSyncInfos().getDatabases();

		if ((databases != null) && (databases.hasNext() == true))
		{
			while (databases.hasNext()) 
			{
				Db = (TDataBaseParameters) databases.next();
				
				// databases removed on the remote side are skipped
				if ((Db.nSyncTask != 2001)
						&& (Db.nSyncTask != 2002))
				{
					_dbIds.addElement(Db.DbId);
				}				
			}
			
			if (_dbIds.size() > 0)
			{
				DbIds = new int[_dbIds.size()];
				
				enumeration = _dbIds.elements();
				
				while (enumeration.hasMoreElements())
				{
					DbIds[i++] = (Integer)enumeration.nextElement();
				}

			}
		}
		
		return DbIds;
	}
	
	/**
	 * Counts pending changes of one database without running a sync, passing SYNC false and the UI
	 * parameters when given. Any exception makes the result -1, and the data manager is closed
	 * whenever it was built, even after a failure.
	 */
	public static int getNumberOfChanges(Object a_Context, IConnectorFactory a_ConnectorFactory, 
    		Object a_ConnectorParameters, int a_DbId)
	{
	    int RetCode;
	    BDataManager DataManager = null;
	    HashMap<String, Object> Params = new HashMap<String, Object>();

		Params.put("SYNC", false);
		if (a_ConnectorParameters != null)
		{
			Params.put("UI", a_ConnectorParameters);
		}
	    
	    try
	    {
		    DataManager = new BDataManager(a_ConnectorFactory, null, false, a_DbId, Params, 
	    			null, null, a_Context);
		    DataManager.open(200, false);
		    DataManager.checkModifications(false);
		    RetCode = DataManager.getItemsChanges();
	    }
	    catch (Exception e)
	    {
	        RetCode = -1;
            if (AppConfig.DEBUG) BSyncDBLogger.error(e); // log only in debug applications
	    }
	    if (DataManager != null)
	    {
	        DataManager.close(2, null, null, null);
	    }
	    		    
	    return RetCode;
	}
	/**
	 * Sums each database's count into _numberOfChanges and emits event 11 with that database's own
	 * count; counts 3 and 4 give a total of 7 and two events carrying 3 and 4.
	 */
	private void checkNumberOfChanges()
	{
		TSyncInf SyncInf;
		int[] DbIds;
        
		if (AppConfig.DEBUG) BSyncDBLogger.debug("SyncLauncher.checkNumberOfChanges");
		_numberOfChanges = 0;

		DbIds = _syncManager.getDbIds();
		
		if (DbIds != null)
		{
			SyncInf = new TSyncInf();
			for (int i=0; i<DbIds.length; i++)
			{
				SyncInf.ItemCount = _syncManager.getNumberOfChanges(DbIds[i]);
				_numberOfChanges += SyncInf.ItemCount;
                if (AppConfig.DEBUG) BSyncDBLogger.debug("SyncLauncher.checkNumberOfChanges: dbId=" + DbIds[i] + ", # = " + _numberOfChanges);
				if (_syncEvent != null)
				{
					_syncEvent.event(11, 
							DbIds[i], SyncInf);
				}
			}
		}
	}
	/**
	 * Becomes true as soon as one database asks for a refresh and stops checking the rest.
	 */
	private void checkRefreshIfEmptyChanges()
	{
		_refreshIfEmptyChanges = false;
		
		int[] DbIds = _syncManager.getDbIds();
		
		if (DbIds != null)
		{
			for (int i=0; i<DbIds.length; i++)
			{
				boolean nRefreshIfEmptyChanges = _syncManager.refreshIfEmptyChanges(DbIds[i]);
				if (nRefreshIfEmptyChanges)
				{
                    _refreshIfEmptyChanges = nRefreshIfEmptyChanges;
					break;
				}
			}
		}
	}
	private int launchSync()
	{
	    int RetCode;

        do
        {
            // True on the first pass and again after a server suspension reset _numberOfChanges,
            // so the manager is rebuilt each time.
            if ((_numberOfChanges == -1) || (_syncManager == null))
    		{
    			// on initialise les variables relatives a la synchronisation
    			if (_syncEvent != null)
    			{
    				_syncEvent.event(0, 0, null);
    				_syncEvent.event(18, getPimDbCount(), null);
    			}

    			_syncManager = new BSyncManager(_connectorFactory, _syncEvent, _syncInfos);
                if ((_flags & NO_SUSPEND) > 0)
                {
                    _syncManager.setSaveSuspendInfos(false);
                }
    			
                if ((_flags & FORCE_RESUME) > 0)
    			{
                    if (AppConfig.DEBUG) BSyncDBLogger.debug("previous sync was stopped, so resume the sync");
                    // keep the connector parameters of the last sync, by database id
                    Iterator databases = _syncInfos.getLastSyncInfos().getDatabases();
                    // The connector parameters are copied before freeDataBases empties the list,
                    // because resume needs them afterwards.
                    Hashtable CoParams = new Hashtable(_syncInfos.getLastSyncInfos().getNbDatabases());
                    while (databases.hasNext())
                    {
                        TDataBaseParameters DbParams = (TDataBaseParameters) databases.next();
                        if ((DbParams != null) && (DbParams.ConnectorParameters != null))
                        {
                            CoParams.put(Integer.valueOf(DbParams.DbId), DbParams.ConnectorParameters);
                        }
                    }
                    _syncInfos.getLastSyncInfos().freeDataBases();
                    RetCode = _syncManager.resume(CoParams);
    			}
                else
                {
        			RetCode = _syncManager.initialize();
                }
    			// A nonzero code skips counting and leaves the loop without testing its condition;
    			// the tail below still clears state and reports the code.
    			if (RetCode != 0)
    			{
    				if (AppConfig.DEBUG) BSyncDBLogger.debug("interrupting sync due to incorrect initialization: " + RetCode);
    				break;
    			}
    			
    			// on recupere le nombre de changements
    			checkNumberOfChanges();
    			checkRefreshIfEmptyChanges();
    			// A client suspension ends the launch with 8197, recorded as the last sync error
    			// and sent with event 7.
    			if (_syncManager.isSuspendedByClient() == true)
                {
                    _syncInfos.getLastSyncInfos().setLastSyncError(8197);
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(7, 8197, null);
                    }
                    _isSyncing = false;
                    _syncManager.terminate(2);
                    _syncManager = null;
                    _numberOfChanges = -1;
                    addCount(-1);
                    return 8197;
                }
        		// Ending for lack of changes needs STOP_IF_NO_CHANGES set and no database asking
        		// for a refresh.
        		if (_refreshIfEmptyChanges == false)
        		{
                    if ((_numberOfChanges == 0) && ((_flags & STOP_IF_NO_CHANGES) > 0))
                    {
                        _syncManager.terminate(2);
                        _syncManager = null;
                        _numberOfChanges = -1;
                        if (_syncEvent != null)
                        {
                            _syncEvent.event(8, 8214, null);
                        }
                        _isSyncing = false;
                        addCount(-1);
                        return 8214;
                    }
        		}
    			// A listener returning false for event 16 vetoes the sync, which ends like the
    			// no-changes case with 8214.
    			if ((_syncEvent != null) 
    					&& (_syncEvent.event(16, _flags, null) == false))
    			{
    				_syncManager.terminate(2);
    				_syncManager = null;
    				_numberOfChanges = -1;
    				if (_syncEvent != null)
    				{
    					_syncEvent.event(8, 8214, null);
    				}
                    _isSyncing = false;
                    addCount(-1);
    				return 8214;
    			}									
    		}
            RetCode = _syncManager.synchronise();
            //if a continuable sync error appears, we should reset the number of changes to continue to force the initialize to recall
            if (_syncManager.isSuspendedByServer() == true)
            {
                // Adding FORCE_RESUME makes the rebuilt manager resume from the last sync infos
                // instead of calling initialize.
                _flags |= FORCE_RESUME;
                _numberOfChanges = -1;
            }
        } while (_syncManager.isSuspendedByServer() == true);
        
        _isSyncing = false;
        _numberOfChanges = -1;
        addCount(-1);

        // Suspended syncs report event 7 and others event 8, both with RetCode; the manager is
        // dropped either way so the next launch rebuilds it.
        if (_syncManager.isSuspended() == true)
        {
            _syncManager = null;
            if (_syncEvent != null)
            {
                _syncEvent.event(7, RetCode, null);
            }
        }
        else
        {
            _syncManager = null;
            if (_syncEvent != null)
            {
                _syncEvent.event(8, RetCode, null);
            }
        }
        
        return RetCode;
	}
	
	/****************************************************************
     * Lance la synchronisation du(des) profile(s)
     ****************************************************************/
	public void run()
	{
	    launchSync();
	}
	
	public void resetNumberOfChanges()
	{
		_numberOfChanges = -1;
	}
	
	/**
	 * Synchronized so that increments from start and decrements from a finishing sync thread do
	 * not lose updates.
	 */
	private synchronized int addCount(int a_Delta)
	{
		_count += a_Delta;
		return _count;
	}
	
	public boolean isSyncing()
	{
		return _isSyncing;
	}
	
	/**
	 * Does nothing without a thread; if the join throws, the error is logged only in debug builds
	 * and the thread is still cleared.
	 */
	public void waitEndSync()
	{
		if (_thread != null)
		{
			try
			{
				_thread.join();
			}
			catch (Exception e)
			{
                if (AppConfig.DEBUG) BSyncDBLogger.error(e); // log only in debug applications
			}
			_thread = null;
		}
	}
	
    /**
     * Same as start with FORCE_RESUME added, so setup resumes from the last sync infos.
     */
    public int resume(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, int a_Flags) 
    {
        return start(a_ConnectorFactory, a_SyncEvent, a_Flags | FORCE_RESUME);
    }	
}

package com.dalvato.sync.client.launcher;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.BDataManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSyncManager;
import com.dalvato.sync.client.engine.engineclient.BUserInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;
import com.dalvato.sync.client.engine.engineclient.TSyncInf;
import com.dalvato.sync.client.engine.engineclient.TUids;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.BSyncDBLogger;

/**
 * Cette classe sert d'aide aux lancements de la synchronisation.
 */
public class BSyncLauncher
        implements
            ISyncEvent
{

    /**
     * Interface representant les methodes que doit implementer le callback du service de
     * synchronisation.<br>
     * Cette interface dispose d'une methode qui sera appellee en cours de
     * signalisation de la synchronisation.
     */
    public interface ISyncLauncherEvent
    {
        /**
         * Evenement de synchronisation a envoyer à l'interface.<br>
         * 
         * @param a_SyncState
         *            : numero associe a l'etat de signalisation en cours
         * @param a_DbId
         *            : numero associe a la base de donnees en cours de traitement
         * @param a_Display
         *            : string a afficher pour notifier une progression de synchronisation
         * @param a_Bytes1
         *            : premiere valeur de progression suivant l'etat
         * @param a_Bytes2
         *            : deuxieme valeur de progression suivant l'etat
         * @param a_Elements1
         *            : troisieme valeur de progression suivant l'etat
         * @param a_Elements2
         *            : quatrieme valeur de progression suivant l'etat
         * @return valeur retournee au moteur de synchronisation
         */
        public boolean event(int a_SyncState, int a_DbId, String a_Display, long a_Bytes1, long a_Bytes2, long a_Elements1, long a_Elements2);
    }

    /**
     * Objet contenant les informations relatives à la synchronisation
     */
    private BSyncInfos          _syncInfos;

    /* Factory providing the input and output streams */
    private IConnectorFactory   _connectorFactory;

    /* Event handler */
    private ISyncLauncherEvent  _event;

    /* The context of launcher */
    private Object              _context;

    /**
     * Construit une instance de service de synchronisation.
     * 
     * @param a_Context
     *            : contexte de l'application au sens Android
     * @param a_Secure
     *            : indique si l'authentification MD5 est utilisee
     * @param a_ProducName
     *            : nom du produit sur lequel on effectue la synchronisation
     * @param a_ProductLanguage
     *            : langage de l'application
     * @param a_DbId
     *            : identifiant des bases à synchroniser
     * @param a_ConnectorFactory
     *            : reference du manipulateur de flux pour la synchronisation
     * @param a_Event
     *            : reference de l'interface de signalisation de la synchronisation
     * @param a_WhiteMark
     *            : non utilise
     * @param a_SyncTimeout
     *            : timeout de connexion lors de la synchronisation
     * @param a_SiteMinderAuth
     *            : indique que l'on souhaite effectuer l'authentification SiteMinder
     */
    public BSyncLauncher(Context a_Context, boolean a_Secure, String a_ProducName, 
            String a_ProductLanguage, int a_DbId, IConnectorFactory a_ConnectorFactory, ISyncLauncherEvent a_Event, boolean a_WhiteMark, int a_SyncTimeout, boolean a_SiteMinderAuth)
    {
        
        _connectorFactory = a_ConnectorFactory;
        _event = a_Event;
        _context = a_Context;

        
        BSyncDBLogger.init(new AndroidDBLogger());

        DeviceFactory.setContext(a_Context, a_ProducName);

        TDeviceInfo minfo = DeviceFactory.getInstance().getSystemInfo();

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - deviceId = " + minfo.TEL_DEVICE_ID);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - deviceSoftwareVersion = " + minfo.TEL_SOFTWARE_VERSION);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - build version = " + minfo.VERSION_RELEASE);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - build sdk = " + minfo.VERSION_SDK);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - build incremental = " + minfo.VERSION_INCREMENTAL);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - id = " + minfo.ID);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - device = " + minfo.DEVICE);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - board = " + minfo.BOARD);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - brand = " + minfo.MANUFACTURER);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - fingerprint = " + minfo.FINGERPRINT);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - model = " + minfo.MODEL);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - product = " + minfo.PRODUCT);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - host = " + minfo.HOST);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - model = " + minfo.MODEL);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", "BSyncLauncher - msisdn = " + minfo.MSISDN);

       
        // -- find modem version
        String swv = minfo.TEL_SOFTWARE_VERSION;
        String modem = "";
        if(swv != null){
        
            // With no "/" in the version, modem stays empty; "A/B/C" gives "B", the second segment
            // only.
            String temp[] = swv.split("/");
            
            if(temp != null && temp.length > 1){
                modem = temp[1];
            }
            
        }
        

        // Version
        String version = VersionTools.getVersionName(_context);

        AppSyncConfig config = new AppSyncConfig();
        config.DBS = a_DbId;
        config.DBS_SYNCED = 0;
        config.DBS_AUTO_SYNCED = "";
        config.PRODUCT_NAME = a_ProducName;
        config.VERSION = version;
        config.LANGUAGE = a_ProductLanguage;
        config.ADD_MSG_ID_PARAMETER = true;
        config.CONNECTION_TIME_OUT = a_SyncTimeout;
        config.ADAPTATIVE_DELAY = 0;
        config.AUTH_MD5 = a_Secure;
        config.SITE_MINDER_AUTH = a_SiteMinderAuth;
        config.SYNC_WITHOUT_SEPARATE_INIT = true;

        // Saved sync state is loaded into the infos before they are handed to SyncLauncher.
        // startSync() and stopSync() then use SyncLauncher.getInstance(), so this constructor must
        // run first.
        _syncInfos = new BSyncInfos(new BUserInfos(a_Context), config, a_Context);
        _syncInfos.load();

        SyncLauncher.newInstance(_syncInfos);
    }

    /**
     * Libere les ressources competentes a la synchronisation.
     */
    public void clean()
    {
        if (_syncInfos != null) {
            _syncInfos.clean();
        }
    }

    /**
     * Lance la synchronisation ou sa reprise si une synchronisation est suspendue.<br>
     * L'interface est tenue au courant des progressions de la synchronisation via
     * l'evenement {@link ISyncLauncherEvent#event}.
     * 
     * @param a_DbIds
     *            : les bases de donnees a synchroniser
     * @param a_SyncModes
     *            : mode de synchronisation pour chaque base de donnees de <em>a_DbIds</em>
     * @param a_ConnectorParam
     *            : parametre de connecteur pour chaque base de donnees
     * @param a_Ids
     *            : listes d'identifiants serveur, un element par base de donnees (les ids pour la
     *            base d'index 0 sont fournis à l'index 0) ; peut etre null
     * @param a_ForceSlowSync
     *            : force la synchronisation a etre lente (et empeche la reprise)
     * @param a_StopIfNoChange
     *            : ne lance pas la synchronisation si aucun element n'a ete modifie
     * @param a_Detach
     *            : synchronisation detachee
     * @param a_Light : mode light choisi pour la synchronisation
     * @param a_NoResume : ne reprends pas la synchronisation si elle est suspendu
     * @param a_NoSuspend : permet d'indiquer si l'on souhaite pouvoir suspendre la synchro
     * @param a_NetworkType : type de reseau
     * @param a_WifiAuthByToken ; authentification par token en wifi
     * @param a_ProxyUsed : connexion via le proxy
     * @param a_LastOperationsListSize : taille de la liste des dernieres operations
     * @param a_AuthMsisdn : validation de l'authentification par MSISDN
     * @return le code de retour du lancement
     */
    public int startSync(int[] a_DbIds, int[] a_SyncModes,
            Object[] a_ConnectorParam, String[][] a_Ids, boolean a_ForceSlowSync,
            boolean a_StopIfNoChange, boolean a_Detach, boolean a_Light, boolean a_NoResume,
            boolean a_NoSuspend, String a_NetworkType, boolean a_WifiAuthByToken, boolean a_ProxyUsed, int a_LastOperationsListSize, boolean a_AuthMsisdn)
    {
        if (AppConfig.DEBUG)
            Log.v("CLONEPHONE_SRV", "BSyncLauncher - StartSync");

        // In this class, only event() clears this flag, on states 7 and 8. The early return below
        // leaves it set.
        TVoxSyncAccount.setSyncing(_context, true);

        // Compute flags
        int flag = 0;
        // Flag bits are combined with OR, and bit 1 is never set here. Example: stop-if-no-change
        // on and attached (not detached) gives 2|4 = 6.
        if (a_StopIfNoChange)
            flag |= 2;
        if (!a_Detach)
            flag |= 4;
        if (a_NoSuspend)
            flag |= 8;
        
        // load login and password
        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(_context, 0);
       
        // --:-- // --:-- //
        // infos
        BUserInfos userInfos = _syncInfos.getUserInfos();
        
        // error
        if (userInfos == null){
        	
        	// This returns before any database or account setting is applied.
        	return 8194;
        }
        
        // authentification par MSISDN
        if(a_AuthMsisdn && !a_NetworkType.equals("wifi")){
        	// cas 2G/3G uniquement
        	userInfos.setLogin("");
            userInfos.setPassword("");
        }
        else{
        	// cas Wifi / Any
	        userInfos.setLogin(syncAccount.Username);
	        userInfos.setPassword(syncAccount.Password);
        }
        
        
        _syncInfos.setSequential(true);

        // --:-- //
        // network type
        _syncInfos.setNetworkType(a_NetworkType);
        
        // --:-- //
        // compute databases
        int dataBases = 0;
        // Database ids are combined as bits, so each should be a distinct flag. Example: {1, 4}
        // gives 5. Duplicates have no further effect.
        for (int i = 0; i < a_DbIds.length; i++) {
            dataBases |= a_DbIds[i];
        }
        
        

        // --:-- //
        // mode light
        _syncInfos.setSyncMlLight(a_Light);
        
        // --:-- //
        // set sync info
        _syncInfos.setDatabasesSynced(dataBases);

        // --:-- //
        // set server configuration
        _syncInfos.setServerURLs(syncAccount.SyncServerUrl, syncAccount.SyncServerUrlWifi);

        // --:-- //
        // vider la liste des dernier elements synchro
        _syncInfos.getLastSyncInfos().freeDataBases();

        // --:-- //
        // param auth by token
        _syncInfos.setWifiAuthByToken(a_WifiAuthByToken);

        // --:-- //
        // param proxy
        _syncInfos.setProxyUsed(a_ProxyUsed);

        // --:-- //
        for (int i = 0; i < a_DbIds.length; i++) {
            
        	// a_SyncModes and a_ConnectorParam must be at least as long as a_DbIds. If a_Ids is
        	// given, it must be too.
        	TUids[] uids;
            // set Ids
            if (a_Ids != null && a_Ids[i] != null) {
                // A null a_Ids, or a null entry, sends null uids. An empty entry sends a
                // zero-length array.
                uids = new TUids[a_Ids[i].length];
                for (int j = 0; j < a_Ids[i].length; j++) {
                    uids[j] = new TUids();
                    uids[j].ServerUid = a_Ids[i][j];
                }
            } else {
                uids = null;
            }
        	
            // set sync mode
            int syncMode;
            // Forcing a slow sync converts every database's mode, and it also rules out resuming
            // below.
            if (a_ForceSlowSync)
                syncMode = PARSERENUM.SyncMode.toSlowSync(a_SyncModes[i]);
            else
                syncMode = a_SyncModes[i];
            
            // put all databases
            _syncInfos.addDatabase(a_DbIds[i], 
                    syncMode, 
            		a_ConnectorParam[i], 
                    uids);
        }

        // Only start mode 3 records the last sync as not automatic. Every other mode is recorded
        // as automatic.
        if (_syncInfos.getStartSyncMode() == 3) {
            _syncInfos.getLastSyncInfos().setLastSyncAuto(false);
        } else {
            _syncInfos.getLastSyncInfos().setLastSyncAuto(true);
        }

        _syncInfos.getLastSyncInfos().setSyncLastOperationsListSize(a_LastOperationsListSize);

        // Reset the new version
        _syncInfos.setNewVersion(null);

        int result;

        // Resume the suspended sync or start a new one?
        if (!a_NoResume && !a_ForceSlowSync && SyncLauncher.isSuspended()) {
            if (AppConfig.DEBUG)
                Log.v("CLONEPHONE_SRV", "BSyncLauncher - Resume");
            // Passing this object makes the engine report progress through event(), which relays
            // it to _event.
            result = SyncLauncher.getInstance().resume(_connectorFactory, this, flag);

        } else {
            if (AppConfig.DEBUG)
                Log.v("CLONEPHONE_SRV", "BSyncLauncher - Start");
            result = SyncLauncher.getInstance().start(_connectorFactory, this, flag);
        }

        return result;
    }

    /**
     * Stoppe la synchronisation.
     * 
     * @param a_ForceCloseConnection
     *            : force la fermeture de la connexion
     * @param a_SaveSuspendInfos
     *            : uniquement trace dans les logs
     */
    public void stopSync(boolean a_ForceCloseConnection, boolean a_SaveSuspendInfos)
    {
        if (AppConfig.DEBUG)
            Log.v("CLONEPHONE_SRV", "BSyncLauncher - StopSync - " + a_SaveSuspendInfos);
        // a_SaveSuspendInfos has no effect here beyond the debug trace.
        SyncLauncher.getInstance().stop(a_ForceCloseConnection);
    }

    @Override
    public boolean event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf)
    {
        String imsi = null;

        // -1 tells the listener that a value is not supplied for this state.
        long lg1 = -1;
        long lg2 = -1;
        long lg3 = -1;
        long lg4 = -1;

        if (AppConfig.DEBUG) {	
        	
            // The message is built only in debug, so release builds skip the string work.
            StringBuffer tempBufer = new StringBuffer("event(");
            tempBufer.append("a_nSyncState=").append(a_nSyncState);
            tempBufer.append(", _nDbId=").append(a_nDbId);

            if (a_EventInf != null) {
                tempBufer.append(", EventInf: ");
                tempBufer.append("SendedItem=").append(a_EventInf.SendedItem);
                tempBufer.append(", ItemCount=").append(a_EventInf.ItemCount);
                tempBufer.append(", SendedSize=").append(a_EventInf.SendedSize);
                tempBufer.append(", Size=").append(a_EventInf.Size);
                tempBufer.append(", Display=").append(a_EventInf.Display);
            } else {
                tempBufer.append(", a_EventInf=null");
            }

            tempBufer.append(")");

            AndroidDBLogger.debug(tempBufer.toString());
        }

        switch (a_nSyncState) {
            // Texte de progression
            case 4:
            case 5:
                if (a_EventInf != null) {
                    // Only states 4 and 5 pass the Display text. Every other state sends null.
                    imsi = a_EventInf.Display;
                    // on passe bytes 1 et 2
                    lg1 = a_EventInf.SendedSize;
                    lg2 = a_EventInf.Size;
                    // Pour le nombre d'elements envoyes
                    lg3 = a_EventInf.SendedItem;
                    lg4 = a_EventInf.ItemCount;               
                }         
                break;

            case 7:
            case 8:
               
                TVoxSyncAccount.setSyncing(_context, false);
                // remove first sync flag in case of ended for current database
                int count = _syncInfos.getLastSyncInfos().getNbDatabases();

                // The test is on the event's database id, not on i. Only an event with id 0 clears
                // the first-sync mark, and then it does so for every database from the last sync.
                for (int i = 0; i < count; i++) {
                    // Ending synchro done
                    if (a_nDbId == 0) {
                        TDataBaseParameters dbParam = _syncInfos.getLastSyncInfos().getLastDatabase(i);
                        _syncInfos.unsetDatabaseFirstSync(dbParam.DbId);
                    }              
                }
                break;
            
           
            // lg1 is the item count, lg2 the size and lg3 the database id. lg4 stays -1.
            case 12:
            case 13:
            case 24:
            	if (a_EventInf != null) {
                    // on passe les elements 1 et 2
                    lg1 = a_EventInf.ItemCount;
                    lg2 = a_EventInf.Size;
                    lg3 = a_nDbId;
                }              
                break;

            default:
                break;
        }

        // Send to the listener if valid
        return (_event == null) ? true : _event.event(a_nSyncState, a_nDbId, imsi, lg1, lg2, lg3, lg4);
    }

    /**
     * Supprime les informations issues du service de mapping des identifiants serveur/mobile.
     * 
     * @param a_DbIds
     *            : identifiants des bases de donnees sur lesquelles doit s'effectuer
     *            la suppression du mapping.
     */
    public void removeMapping(int[] a_DbIds)
    {
        // A null array does nothing.
        if (a_DbIds != null) {
            for (int i = 0; i < a_DbIds.length; i++) {
                BDataManager.removeMapping(_context, a_DbIds[i]);
            }
        }
    }

    /**
     * Supprime les informations relatives à la synchronisation (notamment les informations
     * utilisateur, les dernieres informations de synchronisation et les informations de
     * reprise).<br>
     * &nbsp;<br>
     * <b color="#FF0000">ATTENTION</b> : cette methode doit etre utilisee avec precaution.
     */
    public void cleanPersistentInfos()
    {
        // Clears the sync infos, the first-sync marks, the user infos and the last-sync infos,
        // then the stored suspend data.
        _syncInfos.clean();
        _syncInfos.resetFirstSync();
        _syncInfos.getUserInfos().clean();
        _syncInfos.getLastSyncInfos().clean();

        // Remove all persistent data
        BSyncManager.removeSuspendedInfos(_connectorFactory, _syncInfos);
    }

    /**
     * Retourne l'objet contenant les informations relatives à la synchronisation en cours
     */
    public BSyncInfos getSyncInfos()
    {
        return _syncInfos;
    }
}

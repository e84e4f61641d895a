package com.dalvato.service.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;
import java.io.Serializable;
import java.util.Map;

public class SyncManager extends BAbstractServiceComponent
		implements BSyncLauncher.ISyncLauncherEvent, BatteryExManager.BatteryEventListener
{
	protected String mAccountLogin;
	protected String mAccountPassword;
	protected IConnectorFactory mConnectorFactory;
	protected Context mContext;
	protected boolean mCookiesEnabled;
	protected String mProductLine;
	protected BSyncLauncher mRemoteSyncManager;
	private String mProductLanguage = "en";
	protected boolean _SiteMinderAuthEnabled = false;
	/**
	 * This is the value returned to share-object callers by getMaxAuthAttempts.
	 */
	private int _nMaxAuthAttempts = 6;
	protected boolean mRefreshSyncDateEnable = false;
	private TVoxSyncAccount mVoxSyncAccount = null;

	/**
	 * This exposes the manager's sync state, account data and notification calls to other
	 * components through a ShareObject registered under a_Scope. Every method reads live manager
	 * fields, so it returns no snapshot.
	 */
	public class SyncShareObject extends ShareObject implements SyncState
	{

		public SyncShareObject(String a_Scope, Object a_Object)
		{
			super(a_Scope, a_Object);
		}

		public int getCanLaunchSync(Context aContext, boolean aAutoSyncRequest)
		{
			// The roaming flag comes from the stored setting for aContext, not from the caller.
			int iRet = canLaunchSync(SyncCoreServices.syncWhileRoaming(aContext), aAutoSyncRequest);
			// Only this overload records a refusal in the sync history, with iRet as the error
			// code. The overload without a Context returns the code and saves nothing.
			if (iRet != 0)
			{
				// save error
				SyncProvider.saveHistory(aContext, 0, System.currentTimeMillis(), 0, 0, true, iRet, 0, null,
						true, -1, null);
			}
			return iRet;
		}

		public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync)
		{
			return canLaunchSync(a_SyncWhileRoaming, a_AutoSync);
		}

		public int getModificationNumber(int a_dbIds)
		{
			return getModificationNb(a_dbIds);
		}

		public boolean getSyncing()
		{
			return isSyncing();
		}

		public int getDBIdEx(String name)
		{
			return getDBId(name);
		}

		public String getDBNameEx(int dbid)
		{
			return getDBName(dbid);
		}

		public String getSyncServerUrlEx()
		{
			return getSyncServerUrl();
		}

		public String getSyncServerUrlWifiEx()
		{
			return getSyncServerUrlWifi();
		}

		public void hideUINotification()
		{
			hideNotification();
		}

		public void hideUISimpleNotification()
		{
			hideSimpleNotification();
		}

		public void showUINotification(String a_Msg, Intent a_Intent)
		{
			showSimpleNotification(a_Msg, a_Intent);
		}

		public void showUINotification(String a_Msg, Intent a_Intent, int a_Id)
		{
			showSimpleNotification(a_Msg, a_Intent, a_Id);
		}

		public boolean checkAccountSettings()
		{
			checkAccount();
			// The result only reflects whether mVoxSyncAccount is non-null after checkAccount has
			// returned.
			return (mVoxSyncAccount != null);
		}

		public void cleanMappingForDbs(int[] dbids)
		{
			cleanMapping(dbids);
		}

		public String getWifiTokenValue()
		{
			String sRet = null;
			// This returns null when no launcher is attached. Callers must handle a null token.
			if (mRemoteSyncManager != null)
			{
				sRet = mRemoteSyncManager.getSyncInfos().getAuthToken();
			}
			else
			{
				Log.e("CLONEPHONE", "SyncManager - getClientID mRemoteSyncManager NULL");
			}
			return sRet;
		}

		public void setWifiTokenValue(String a_TokenValue)
		{
			if (mRemoteSyncManager != null)
			{
				mRemoteSyncManager.getSyncInfos().setAuthToken(a_TokenValue);
			}
			else
			{
				Log.e("CLONEPHONE", "SyncManager - setWifiTokenValue mRemoteSyncManager NULL");
			}
		}

		public String getClientID()
		{
			String sRet = null;
			// This returns null when no launcher is attached.
			if (mRemoteSyncManager != null)
			{
				sRet = mRemoteSyncManager.getSyncInfos().getDeviceId();
			}
			else
			{
				Log.e("CLONEPHONE", "SyncManager - getClientID mRemoteSyncManager NULL");
			}
			return sRet;
		}
		
		public boolean syncOverWifiEx() 
		{
			return syncOverWifi();
		}
		
		public boolean syncWhileRoamingEx() 
		{
			return syncWhileRoaming();
		}
		
		public String getProductName()
		{
			return mProductLine;
		}
		
		public String getProductLanguage()
		{
			return mProductLanguage;
		}		
		
		public boolean areCookiesEnabled()
		{
			return mCookiesEnabled;
		}
		
		public String getAccountLogin()
		{
			String login;
			// The default account at index 0 takes priority over the stored login. It is looked up
			// again on every call.
			TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext,0);
			if (syncAccount == null)
			{
				login = mAccountLogin;
			}
			else
			{
				login= syncAccount.Username;
			}
			
			return login;		
		}
		
		public String getAccountPassword()
		{
			String passwd;
			// Same lookup as getAccountLogin, but done separately. If the default account appears
			// between the two calls, the login and the password can come from different sources.
			TVoxSyncAccount syncAccount =TVoxSyncAccount.getDefault(mContext,0);
			if (syncAccount == null)
			{
				passwd = mAccountPassword;
			}
			else
			{
				passwd= syncAccount.Password;
			}
			return passwd;			
		}
		
		public int getMaxAuthAttempts()
		{
			return _nMaxAuthAttempts;
		}
		
		public boolean areSiteMinderAuthEnabled()
		{
			return _SiteMinderAuthEnabled;
		}

		public boolean isContentAutoSyncEnabled(int a_DbId)
		{
			boolean bStart = true;
			if (AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", "SyncManager - isContentAutoSyncEnabled a_DbId " + a_DbId);
			}
			final int mode = PreferencesManager.getInt(mContext, "Settings", "backupmode", 1);
			final int dbsAtChanges = PreferencesManager.getInt(mContext, "Settings", "dbsatchanges", -1);
			if (AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE_SRV", "SyncManager - isContentAutoSyncEnabled mode = " + mode + " dbs = " + dbsAtChanges);
			}			
			if (mode == 5)
			{
				// arret si database non cochee
				if ((dbsAtChanges != -1) && ((dbsAtChanges & a_DbId) <= 0)) {
					bStart = false;
				}
			}
			else
			{
				// Any backup mode other than 5 disables auto sync for every database, and that
				// includes the default mode 1.
				bStart = false;
			}
			return bStart;
		}
	}
	
	/**
	 * This is the view that holders of the share object get. Members of SyncShareObject that are
	 * not listed here, such as the Context overload of getCanLaunchSync or the account getters,
	 * are reachable only through the concrete type.
	 */
	public interface SyncState
	{
		public void cleanMappingForDbs(int[] dbids);
		
		public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync);

		public int getModificationNumber(int a_dbIds);

		public boolean getSyncing();
		
		public String getProductName();
		
		public String getProductLanguage();

		public int getDBIdEx(String name);

		public String getDBNameEx(int dbid);

		public String getSyncServerUrlEx();

		public String getSyncServerUrlWifiEx();

		public void hideUINotification();
		
		public void showUINotification(String a_Msg, Intent a_Intent);

		public boolean checkAccountSettings();

		public String getWifiTokenValue();

		public void setWifiTokenValue(String a_TokenValue);

		public String getClientID();
		
		public boolean syncOverWifiEx();
		
		public boolean syncWhileRoamingEx();
	}
	
	/**
	 * These are the parameters of one sync request, built from the extras of a launching intent.
	 * Array fields hold the intent's arrays directly and may be null when the extra is absent.
	 */
	protected class TSyncParam implements Serializable
	{
		public int SyncCmd;
		public int[] DbIds;
		public long Cookie;
		public int[] SyncModes;
		public boolean[] SyncNotifsUI;
		public int Count;
		public boolean Resume;
		public boolean SuspendAllowed;
		public boolean Roaming;
		public boolean StopIfNoChange;
		public long[] PhotoIds;
		public long[] VideoIds;
		public String[] FilePaths;
		public String FolderName;
		public String FolderGuid;
		public String ItemName;
		public String ItemLuid;
		public String[] PhotoGuids;
		public String[] VideoGuids;
		public String[] MediaGuids;
		public boolean ExcludePhotos;
		public boolean ExcludeVideos;
		public boolean ExcludeMedia;
		public int StartPos;
		public int Width;
		public int Height;
		public int Page;
		public int NbItemPerPage;
		public int MediaType;
		public int SyncType;
		public String SyncMainType;
		public boolean RetrySync; // retry synchronization
		public boolean RetryAllowed; // retry allowed
		public boolean Detach;
		public boolean RestartSyncAtEnd;
		public boolean SilentMode;
		public boolean ActionNotifIntent;
		public String OwnerUid;
		public long RefreshSyncDate;
		public String StoreDirectory;
		public int TransferMode;
		public boolean Enqueue;
		public boolean EnqueueIfNotExist;

		private boolean IsSyncing;

		public int getSyncCmd()
		{
			return SyncCmd;
		}

		public void setSyncCmd(int a_syncCmd)
		{
			this.SyncCmd = a_syncCmd;
		}

		public int[] getDbIds()
		{
			return DbIds;
		}

		public void setDbIds(int[] a_dbIds)
		{
			this.DbIds = a_dbIds;
		}

		public long getCookie()
		{
			return Cookie;
		}

		public void setCookie(long a_cookie)
		{
			this.Cookie = a_cookie;
		}

		public int[] getSyncModes()
		{
			return SyncModes;
		}

		public void setSyncModes(int[] a_syncModes)
		{
			this.SyncModes = a_syncModes;
		}

		public boolean[] getSyncNotifsUI()
		{
			return SyncNotifsUI;
		}

		public void setSyncNotifsUI(boolean[] a_syncNotifsUI)
		{
			this.SyncNotifsUI = a_syncNotifsUI;
		}

		public int getCount()
		{
			return Count;
		}

		public void setCount(int a_Count)
		{
			this.Count = a_Count;
		}

		public boolean isResume()
		{
			return Resume;
		}

		public void setResume(boolean a_resume)
		{
			this.Resume = a_resume;
		}

		public boolean isSuspendAllowed()
		{
			return SuspendAllowed;
		}

		public void setSuspendAllowed(boolean a_SuspendAllowed)
		{
			this.SuspendAllowed = a_SuspendAllowed;
		}

		public boolean isRoaming()
		{
			return Roaming;
		}

		public void setRoaming(boolean a_roaming)
		{
			this.Roaming = a_roaming;
		}

		public boolean isStopIfNoChange()
		{
			return StopIfNoChange;
		}

		public void setStopIfNoChange(boolean a_StopIfNoChange)
		{
			this.StopIfNoChange = a_StopIfNoChange;
		}

		public String getItemLuid()
		{
			return ItemLuid;
		}

		public void setItemLuid(String itemLuid)
		{
			this.ItemLuid = itemLuid;
		}

		public int getMediaType()
		{
			return MediaType;
		}
		
		public void setMediaType(int MediaType)
		{
			this.MediaType = MediaType;
		}

		public long[] getPhotoIds()
		{
			return PhotoIds;
		}

		public void setPhotoIds(long[] photoIds)
		{
			this.PhotoIds = photoIds;
		}

		public long[] getVideoIds()
		{
			return VideoIds;
		}

		public void setVideoIds(long[] videoIds)
		{
			this.VideoIds = videoIds;
		}

		public String[] getFilePaths()
		{
			return FilePaths;
		}

		public void setFilePaths(String[] filePaths)
		{
			this.FilePaths = filePaths;
		}

		public String getFolderName()
		{
			return FolderName;
		}

		public void setFolderName(String a_FolderName)
		{
			this.FolderName = a_FolderName;
		}

		public String getFolderGuid()
		{
			return FolderGuid;
		}

		public void setFolderGuid(String a_FolderGuid)
		{
			this.FolderGuid = a_FolderGuid;
		}

		public String getItemName()
		{
			return ItemName;
		}

		public void setItemName(String a_ItemName)
		{
			this.ItemName = a_ItemName;
		}

		public String[] getPhotoGuids()
		{
			return PhotoGuids;
		}

		public void setPhotoGuids(String[] a_PhotoGuids)
		{
			this.PhotoGuids = a_PhotoGuids;
		}

		public String[] getVideoGuids()
		{
			return VideoGuids;
		}

		public void setVideoGuids(String[] videoGuids)
		{
			this.VideoGuids = videoGuids;
		}

		public String[] getMediaGuids()
		{
			return MediaGuids;
		}
		
		public void setMediaGuids(String[] a_MediaGuids)
		{
			this.MediaGuids = a_MediaGuids;
		}
		
		public boolean isExcludePhotos()
		{
			return ExcludePhotos;
		}

		public void setExcludePhotos(boolean a_excludePhotos)
		{
			this.ExcludePhotos = a_excludePhotos;
		}

		public boolean isExcludeVideos()
		{
			return ExcludeVideos;
		}

		public void setExcludeVideos(boolean a_excludeVideos)
		{
			this.ExcludeVideos = a_excludeVideos;
		}

		public boolean isExcludeMedia()
		{
			return ExcludeMedia;
		}
		
		public void setExcludeMedia(boolean a_excludeMedia)
		{
			this.ExcludeMedia = a_excludeMedia;
		}

		public int getStartPos()
		{
			return StartPos;
		}

		public void setStartPos(int StartPos)
		{
			this.StartPos = StartPos;
		}

		public int getWidth()
		{
			return Width;
		}

		public void setWidth(int Width)
		{
			this.Width = Width;
		}

		public int getHeight()
		{
			return Height;
		}

		public void setHeight(int Height)
		{
			this.Height = Height;
		}

		public int getPage()
		{
			return Page;
		}

		public void setPage(int Page)
		{
			this.Page = Page;
		}

		public int getNbItemPerPage()
		{
			return NbItemPerPage;
		}

		public void setNbItemPerPage(int NbItemPerPage)
		{
			this.NbItemPerPage = NbItemPerPage;
		}

		public int getSyncType()
		{
			return SyncType;
		}

		public void setSyncType(int SyncType)
		{
			this.SyncType = SyncType;
		}

		public String getSyncMainType()
		{
			return SyncMainType;
		}

		public void setSyncMainType(String SyncMainType)
		{
			this.SyncMainType = SyncMainType;
		}
		
		public boolean isRetrySync()
		{
			return this.RetrySync;
		}
		
		public void setRetrySync(boolean retrySync)
		{
			this.RetrySync = retrySync;
		}
		
		public boolean isRetryAllowed()
		{
			return this.RetryAllowed;
		}
		
		public void setRetryAllowed(boolean retryAllowed)
		{
			this.RetryAllowed = retryAllowed;
		}
		
		public boolean isRestartSyncAtEnd()
		{
			return this.RestartSyncAtEnd;
		}
		
		public void setRestartSyncAtEnd(boolean RestartSyncAtEnd)
		{
			this.RestartSyncAtEnd = RestartSyncAtEnd;
		}
		
		public boolean isSilentMode()
		{
			return this.SilentMode;
		}
		
		public void setSilentMode(boolean aSilentMode)
		{
			this.SilentMode = aSilentMode;
		}
		
		public boolean isActionNotifIntent()
		{
			return this.ActionNotifIntent;
		}
		
		public void setActionNotifIntent(boolean aActionNotifIntent)
		{
			this.ActionNotifIntent = aActionNotifIntent;
		}
		
		public String getOwnerUid()
		{
			return OwnerUid;
		}
		
		public void setOwnerUid(String aOwnerUid)
		{
			this.OwnerUid = aOwnerUid;
		}
		
		public long getRefreshSyncDate()
		{
			return RefreshSyncDate;
		}
		
		public void setRefreshSyncDate(long RefreshSyncDate)
		{
			this.RefreshSyncDate = RefreshSyncDate;
		}
		
		public String getStoreDirectory()
		{
			return StoreDirectory;
		}
		
		public void setStoreDirectory(String aStoreDirectory)
		{
			this.StoreDirectory = aStoreDirectory;
		}
		
		public int getTransferMode()
		{
			return TransferMode;
		}

		public void setTransferMode(int aTransferMode)
		{
			this.TransferMode = aTransferMode;
		}

		public boolean isEnqueue()
		{
			return Enqueue;
		}

		public void setEnqueue(boolean aEnqueue)
		{
			this.Enqueue = aEnqueue;
		}
		
		public boolean isEnqueueIfNotExist()
		{
			return EnqueueIfNotExist;
		}

		public void setEnqueueIfNotExist(boolean aEnqueueIfNotExist)
		{
			this.EnqueueIfNotExist = aEnqueueIfNotExist;
		}
	   
	    public boolean isSyncing()
	    {
			return IsSyncing;
		}

		public void setIsSyncing(boolean aIsSyncing)
		{
			this.IsSyncing = aIsSyncing;
		}

		protected TSyncParam(Intent a_Intent)
		{
			SyncCmd = a_Intent.getIntExtra("synccmd", 0);
			Cookie = a_Intent.getLongExtra("cookies", 0);
			DbIds = a_Intent.getIntArrayExtra("databases");
			SyncModes = a_Intent.getIntArrayExtra("syncmodes");
			Count = a_Intent.getIntExtra("count", 0);
			Resume = a_Intent.getBooleanExtra("resume", false);
			// Suspend, retry and ActionNotifIntent default to true when the extra is absent, and
			// every other boolean defaults to false.
			SuspendAllowed = a_Intent.getBooleanExtra("suspendallowed", true);
			// A missing "roaming" extra falls back to the current roaming setting, not to false.
			Roaming = a_Intent.getBooleanExtra("roaming", syncWhileRoaming());
			StopIfNoChange = a_Intent.getBooleanExtra("stopifnochange", false);
			PhotoIds = a_Intent.getLongArrayExtra("photoids");
			VideoIds = a_Intent.getLongArrayExtra("videoids");
			// The extra names do not always match the field names. "fileids" fills FilePaths, and
			// the "exclude...guids" extras fill the Exclude flags.
			FilePaths = a_Intent.getStringArrayExtra("fileids");
			FolderName = a_Intent.getStringExtra("foldername");
			FolderGuid = a_Intent.getStringExtra("folderguid");
			ItemName = a_Intent.getStringExtra("itemname");
			ItemLuid = a_Intent.getStringExtra("itemluid");
			PhotoGuids = a_Intent.getStringArrayExtra("photoguids");
			VideoGuids = a_Intent.getStringArrayExtra("videoguids");
			MediaGuids = a_Intent.getStringArrayExtra("mediaguids");
			ExcludePhotos = a_Intent.getBooleanExtra("excludephotoguids", false);
			ExcludeVideos = a_Intent.getBooleanExtra("excludevideoguids", false);
			ExcludeMedia = a_Intent.getBooleanExtra("excludemediaguids", false);
			StartPos = a_Intent.getIntExtra("startpos", 0);
			Width = a_Intent.getIntExtra("width", 0);
			Height = a_Intent.getIntExtra("height", 0);
			Page = a_Intent.getIntExtra("page", 0);
			NbItemPerPage = a_Intent.getIntExtra("nbItemPerPage", 0);
			MediaType = a_Intent.getIntExtra("mediatype", 0);
			SyncType = a_Intent.getIntExtra("synctype", 0);
			SyncMainType = a_Intent.getStringExtra("syncmaintype");
			RetrySync = a_Intent.getBooleanExtra("retrysync", false);
			RetryAllowed = a_Intent.getBooleanExtra("retryallowed", true); // retry allowed by default
			Detach = a_Intent.getBooleanExtra("detachsync", false);
			RestartSyncAtEnd = a_Intent.getBooleanExtra("RestartSyncAtEnd", false);
			SilentMode = a_Intent.getBooleanExtra("SilentMode", false);
			ActionNotifIntent = a_Intent.getBooleanExtra("ActionNotifIntent", true);
			OwnerUid = a_Intent.getStringExtra("owneruid");
			// When refresh dates are disabled, RefreshSyncDate keeps the field default 0. When
			// they are enabled, a missing extra gives -1.
			if( mRefreshSyncDateEnable == true)
			{
				RefreshSyncDate = a_Intent.getLongExtra("RefreshSyncDate", -1);
			}
			StoreDirectory = a_Intent.getStringExtra("StoreDirectory");
			Enqueue = a_Intent.getBooleanExtra("Enqueue", false);
			EnqueueIfNotExist = a_Intent.getBooleanExtra("EnqueueIfNotExist", false);
			
			// This must run after DbIds, SyncModes and SyncMainType have been read from the
			// intent, because it only fills SyncModes from those three values.
			setSyncModes();
			// The explicit SyncManager.this qualifier is required: TSyncParam declares its own
			// setSyncNotifsUI and setTransferMode taking arguments, and in Java those names hide
			// the enclosing class's no-argument methods, so an unqualified call would not compile.
			SyncManager.this.setSyncNotifsUI();
			SyncManager.this.setTransferMode();
			// A freshly built parameter set never starts out as syncing.
			IsSyncing = false;
		}

		protected void setSyncModes()
		{
			if (AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes SyncMainType " + SyncMainType);
			}
			// With no database ids there is nothing to size the mode array on, so SyncModes is
			// left as received.
			if (this.DbIds == null)
			{
				Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncModes: Database IDs null.");
			}
			else if ((SyncModes == null) || ((SyncModes != null) && (SyncModes.length == 0)))
			{
				// Without a main type no lookup key can be built, so SyncModes stays null or
				// empty.
				if (!TextUtils.isEmpty(SyncMainType))
				{
					// For example, SyncMainType "backup" gives the key "backupSyncMode", which is
					// looked up in each database's connector parameters.
					String sKey = SyncMainType + "SyncMode";
					SyncModes = new int[this.DbIds.length];

					for (int i = 0; i < this.DbIds.length; i++)
					{
						Map oMap = mConnectorFactory.getXmlParameters(this.DbIds[i]);
						if ((oMap != null) && (oMap.containsKey(sKey)))
						{
							// Integer.parseInt throws NumberFormatException on a non-numeric
							// value, and the cast throws ClassCastException if the value is not a
							// String. Either one escapes through the TSyncParam constructor.
							SyncModes[i] = Integer.parseInt((String) oMap.get(sKey));
							if (AppConfig.DEBUG)
							{
								Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes for dbId " + this.DbIds[i] + " SyncModes "
										+ SyncModes[i]);
							}
						}
						else
						{
							// The mode for this database stays 0, the int array default, and the
							// loop goes on with the next database.
							Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncModes FAILED no key for dbId" + this.DbIds[i] + " sKey " + sKey);
						}
					}
				}
				else
				{
					if (AppConfig.DEBUG)
					{
						Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncModes connector empty");
					}
				}
			}
			else
			{
				if (AppConfig.DEBUG)
				{
					Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes SyncModes already defined " + SyncModes.toString());
				}
			}

		}
	}

}

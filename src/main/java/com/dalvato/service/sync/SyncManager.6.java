package com.dalvato.service.sync;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation.TConversationConnectorParameters;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.sms.TSmsCacheConnectorParameters;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.media.BUploaderEvent;
import com.dalvato.sync.client.media.connector.file.TFileId;
import com.dalvato.sync.client.media.connector.folder.TFolderParameters;
import com.dalvato.sync.client.media.connector.getFile.TGetParameters;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.ee.clonephone.R;

public class SyncManager extends BAbstractServiceComponent 
							implements BSyncLauncher.ISyncLauncherEvent
                                        , BatteryExManager.BatteryEventListener {
	
	/** Default directory where imported media files are stored */
	private static String mMediaStoreDirectory;
    	
	protected static String PACKAGE_DOWNLOAD_URL = "";
	
	protected static long MAX_PHOTO_SIZE  = 0L;
	protected static long MAX_VIDEO_SIZE  = 0L;
    protected static long MAX_FILE_SIZE  = 0L;
	
	protected boolean mSyncStarted;

	private boolean mSyncStopping;
	
	private BUploaderEvent mFilesUploaderEvent;

	/** Internal representation of the sync launcher */
	protected BSyncLauncher mRemoteSyncManager;
	
	/** Http headers of the sync session */  
	protected Map mHttpHeaders;
	
	/** Current connector factory */
	protected IConnectorFactory mConnectorFactory;
	
	/** Application context. */
	protected Context mContext;
	
	 /** If set, battery level will stop current sync (if it is running) and resume sync
    *  when battery won't be low anymore. */
   protected boolean mSyncCaresBatteryLevel;
   
   /**  True if the sync has been suspended because of bad battery level */ 
   private boolean mSyncSuspendedBattery;
   
   private boolean mSwitchingApn = false;
	
    private String getTextSyncNotification(String a_Str, int a_nDbId){
        final StringBuilder strTitle = new StringBuilder(200);
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - getTextSyncNotification a_nDbId " + a_nDbId);
        
        if(a_nDbId == SyncManager.getContactDBId()) {
            strTitle.append(mContext.getText(R.string.service_sync_contact));
        }
                
        // With a contact title the caller's text is prefixed with a space separator, giving
        // "<a_Str> <contact title>". Without one, a_Str alone is returned, and an empty string
        // when both are empty.
        if(!TextUtils.isEmpty(a_Str)) {
            if(!TextUtils.isEmpty(strTitle)) {                   
                strTitle.insert(0,a_Str + " ");
            } else {
                strTitle.append(a_Str);
            }
        }
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - getTextSyncNotification strTitle " + strTitle);
        return strTitle.toString();
    }
    
    /**
     * Returns true if a sync session is currently running.
     * @return True if a sync session is currently running, false if not.
     */
    protected boolean isSyncing() {
        // A session that is being stopped no longer counts as syncing, so battery events arriving
        // during a stop are ignored.
        return mSyncStarted && !mSyncStopping;
    }
    
    protected boolean isSwitchingApn() {
        return mSwitchingApn;
    }
    
    /*
     * Handle battery event in order to suspend the current sync when the battery is low
     * 
     */
    @Override
    public void batteryLevelBad() {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - batteryLevelBad");
    	if (isSyncing()) {
            if(mSyncCaresBatteryLevel) {
               if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - batteryLevelBad stopping current sync");
               // If using setting, stop sync.
               mSyncSuspendedBattery = true;
               stopSync(false);
               // Notify user that sync was stopped like done to tell him that there is no SD card.
               showSimpleNotificationOrToast(mContext.getString(R.string.sync_suspended_lowbattery), 8227);
            }
            else {
               if(AppConfig.DEBUG)Log.w("CLONEPHONE_SRV","SyncManager - batteryLevelBad no setting stop sync when battery is low");
            }
    	}
      else {
         if(AppConfig.DEBUG)Log.w("CLONEPHONE_SRV","SyncManager - batteryLevelBad no current sync");
      }
   }
   
   
   /*
    * Handle battery event in order to resume a sync suspended because of low battery
   * 
   */
    @Override
    public void batteryLevelGood() {
        if(AppConfig.VERBOSE) Log.d("CLONEPHONE_SRV", "SyncManager - batteryLevelGood");
        // Resumes only a sync this class suspended itself, only when nothing is running and only
        // if the setting is still on. The flag is cleared after the resume call.
        if (mSyncSuspendedBattery && !isSyncing() && mSyncCaresBatteryLevel ) {
           if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - batteryLevelGood resume the last sync");
           resumeLastSync();
           mSyncSuspendedBattery=false;
        } else {
           if(AppConfig.VERBOSE)Log.w("CLONEPHONE_SRV","SyncManager - batteryLevelGood no current sync or not previously suspended");
        }   
    }



    @Override
    public List getDatabaseComponents() {
        List components = new ArrayList(1);
        components.add(new SyncProvider());
        return components;
    }
    
    /**
     * Configure HTTP header to be used during sync session.
     * @param a_SyncParam 
     */
    protected void setHttpHeader(TSyncParam a_SyncParam) {
        
        // The map is reused across sessions and cleared so no header from a previous sync carries
        // over.
        if(mHttpHeaders == null) {
            mHttpHeaders = new HashMap();
        }
        else {
            mHttpHeaders.clear();
        }

        // SyncType 0 and any value other than 1, 2 or 3 are reported as manual.
        String syncMode = "manual";

        switch (a_SyncParam.SyncType) {
	        case 1:
	            syncMode = "scheduled";
	            break;
	
	        case 2:
	            syncMode = "client alert";
	            break;
	
	        case 3:
	            syncMode = "server alert";
	            break;
	        default:
	        	break;
        }
        mHttpHeaders.put("x-vox-syncmode", syncMode);
        mHttpHeaders.put("x-vox-db-names", getDatabasesAsString(a_SyncParam.DbIds));
                
        String temp = getFirstSyncDatabasesAsString(a_SyncParam.DbIds);
        
        // The first-sync header is left out when no database is syncing for the first time.
        if(temp != null){
            mHttpHeaders.put("x-vox-first-sync", temp);
        }
        // Runs after the common headers are already in the map.
        addSpecificHttpHeader(a_SyncParam);
    }

    /**
     * get the names of the database that must be synced as a string in the format dbname1,dbname2,...
     * @param a_DBId
     */
    protected String getDatabasesAsString(int []a_DBId) {
        // Returns null for a null or empty list, and the header is then stored with a null value.
        if (a_DBId == null || a_DBId.length == 0) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        for(int i = 0; i < a_DBId.length; ++i){
            buffer.append(getDatabaseName(a_DBId[i]));
            if(i < a_DBId.length-1){
                buffer.append(",");
            }
        }
        String result = null;
        if(buffer.length() > 0){
            result = buffer.toString();
        }
        return result;
    }
    
	/**
	 * get only the databases that are synced for the first time as a string in the format dbname1,dbname2,...
	 * @param a_DBId
	 */
	protected String getFirstSyncDatabasesAsString(int []a_DBId) {
		if (a_DBId == null || a_DBId.length == 0) {
			return null;
		}
		String result = null;
		StringBuilder buffer = new StringBuilder();
		
		for(int i = 0; i < a_DBId.length; ++i){
			if(mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_DBId[i])) {
				// A comma is written only between names, never before the first one.
				if(buffer.length() > 0){
					buffer.append(",");
				}
				buffer.append(getDatabaseName(a_DBId[i]));
			}
		}

		if(buffer.length() > 0){
			result = buffer.toString();
		}
		return result;
	}
    
    /**
     * Returns Http headers
     */
    protected Map getHeaders() {
        return mHttpHeaders;
    }
    
    /**
     * Sets sync type and last sync action
     * @param a_SyncLauncher
     * @param a_SyncModes
     * @param a_DbIds
     */
    protected void setSyncType(BSyncLauncher a_SyncLauncher, int[] a_SyncModes, int[]a_DbIds) {
        String sSyncType = "sync";
        int iSyncType = 2;
        // a_DbIds is indexed with the same i, so it needs at least as many entries as a_SyncModes.
        // A backup mode ends the scan at once, so backup wins over any restore or browsing seen
        // earlier. Example: modes {204, 202} give "backup" and 0.
        for (int i=0 ; i<a_SyncModes.length ; ++i) {
            if( a_SyncModes[i] == 204
                    || a_SyncModes[i] == 205
                    || a_SyncModes[i] == 209
                    || a_SyncModes[i] == 210) {
                //detect if it's a browsing or a restore
                if( a_DbIds[i] == 16 
                		|| a_DbIds[i] == 16384
                		|| a_DbIds[i] == 32768 
                		|| a_DbIds[i] == 1048576 ) {
                    // Restore and browsing do not stop the loop, so a later matching entry
                    // overwrites the label and the last one seen decides it.
                    sSyncType = "browsing";
                } else {    
                    sSyncType = "restore";
                }
                iSyncType = 1;
            }
            else if( a_SyncModes[i] == 202
            		|| a_SyncModes[i] == 203 
            		|| a_SyncModes[i] == 207
            		|| a_SyncModes[i] == 208 ) {
            	sSyncType = "backup";
            	iSyncType = 0;
            	break;
            }
        }
        a_SyncLauncher.getSyncInfos().setSyncType(sSyncType);
        a_SyncLauncher.getSyncInfos().getLastSyncInfos().setLastSyncType(iSyncType);
        // synclastaction is 2 only when no mode matched (plain sync) and 1 for backup, restore and
        // browsing alike.
        if (iSyncType == 2) {
        	PreferencesManager.setInt(mContext, "Settings", "synclastaction", 2);
        } else {
        	PreferencesManager.setInt(mContext, "Settings", "synclastaction", 1);
        }
    }

    protected boolean syncWhileRoaming() {
        return SyncCoreServices.syncWhileRoaming(mContext);
    }
    
    private void showNewVersionNotification(int a_NewVersionType){
		Intent intent = getNewVersionIntent(mContext, PACKAGE_DOWNLOAD_URL);

		// Types other than 1 and 2 show no notification.
		switch(a_NewVersionType){
			case 1:
				showSimpleNotification(mContext.getString(R.string.update_available_text),intent);
				break;

			case 2:
				showSimpleNotification(mContext.getString(R.string.update_critical_text),intent);
				break;
		}
	}
    
    protected static Intent getNewVersionIntent(Context a_Context, String a_PackageUrl)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required to start an activity from a non-activity context such as a service.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A null or empty URL, which is the default value of PACKAGE_DOWNLOAD_URL, falls back to a
		// market search on this application's package name.
		if ((a_PackageUrl != null) && (a_PackageUrl.length() > 0)) {
			i.setData(Uri.parse(a_PackageUrl));
		} else {
			i.setData(Uri.parse("market://search?q=pname:" +a_Context.getPackageName()));
		}
		return i;
	}
    
    protected void setNewVersionAvailable() {
		setNewVersionAvailable(1);
	}
	
	protected void setNewVersionAvailable(int a_NewVersionType) {
        if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", "SyncManager - setNewVersionAvailable - new version type: " + a_NewVersionType);

		//Show notification
		showNewVersionNotification(a_NewVersionType);
	}
	
	protected IConnectorFactory getConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParam) {
		return new BConnectorFactory(a_ConfigParam);		
	}
	
	/**
	 * Create appropriate parameters for the connectors
	 * @param a_SyncParam
	 */
	protected Object[] getConnectorParams(TSyncParam a_SyncParam) {
		// kept across iterations: a database that does not set them reuses the previous values
		String []fileGuids = null;
		boolean excludeFiles = false;
		long maxFileSize = 0L;
		// A null DbIds gives an empty array, so the loop never runs. SyncModes is indexed
		// alongside DbIds and must have at least as many entries.
		Object[] conParameters = new Object[(a_SyncParam.DbIds == null)?0:a_SyncParam.DbIds.length];
		for (int i=0 ; i<conParameters.length ; ++i) {
			boolean dbFirstSync = mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_SyncParam.DbIds[i]); 
			
			// Reset for every database, unlike the three values above. Database 8388608 sets only
			// mediaType and maxFileSize, so it keeps fileGuids and excludeFiles from an earlier
			// database in the same request, and its fileIds stays null.
			int mediaType = 0;
			TFileId [] fileIds = null;
			
			switch(a_SyncParam.DbIds[i]) {
			case 2:
			case 2048:

				conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i],
																		mContext,
																		null,
																		dbFirstSync,
																		mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
				break;
				
			case 4:
			case 4096:
			case 8192:
            case 524288:
            case 8388608:    
				
				if(a_SyncParam.DbIds[i] == 4) {
					mediaType = a_SyncParam.MediaType;
                    // Explicit file paths take precedence. Photo and video ids are used only when
                    // FilePaths is null.
                    if ( a_SyncParam.FilePaths != null) {
                        fileIds = getFileIds(a_SyncParam.FilePaths);
                    } else {
                        fileIds = getFileIds(a_SyncParam.PhotoIds, a_SyncParam.VideoIds);
                    }
					fileGuids = a_SyncParam.MediaGuids;
					excludeFiles = a_SyncParam.ExcludeMedia;
					maxFileSize = MAX_FILE_SIZE;
				}
				else if(a_SyncParam.DbIds[i] == 4096) {
					mediaType = 4;
					fileIds = getFileIds(a_SyncParam.PhotoIds, null);
					fileGuids = a_SyncParam.PhotoGuids;
					excludeFiles = a_SyncParam.ExcludePhotos;
					maxFileSize = MAX_PHOTO_SIZE;
				}
				else if(a_SyncParam.DbIds[i] == 8192) {
					mediaType = 2;
					fileIds = getFileIds(null, a_SyncParam.VideoIds);
					fileGuids = a_SyncParam.VideoGuids;
					excludeFiles = a_SyncParam.ExcludeVideos;
					maxFileSize = MAX_VIDEO_SIZE;
				}
				else if (a_SyncParam.DbIds[i] == 524288) {
					// A MediaType of 0 means none was requested, so this database falls back to 6.
					if (a_SyncParam.MediaType != 0) {
						mediaType = a_SyncParam.MediaType;
					} else {
						mediaType = 6;
					}
					fileGuids = a_SyncParam.MediaGuids;
					excludeFiles = a_SyncParam.ExcludeMedia;
					maxFileSize = MAX_PHOTO_SIZE;
					fileIds = getFileIds(a_SyncParam.PhotoIds, a_SyncParam.VideoIds);
				} else if (a_SyncParam.DbIds[i] == 8388608) {
                	mediaType = 1;
                	maxFileSize = MAX_FILE_SIZE;
                }
				
				// Export is tested before import, then mode 2001. Any other mode gets the plain
				// folder/owner parameters.
				if(PARSERENUM.SyncMode.isExportMode(a_SyncParam.SyncModes[i])) {
					conParameters[i] = new TFileParams(mContext,mediaType,fileIds, a_SyncParam.FolderGuid, a_SyncParam.OwnerUid, mFilesUploaderEvent, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.RefreshSyncDate);
				} else if(PARSERENUM.SyncMode.isImportMode(a_SyncParam.SyncModes[i])) {
					// A per-request StoreDirectory overrides the default media directory.
					conParameters[i] = new TFileParams(mContext,mediaType,fileGuids,excludeFiles, a_SyncParam.FolderGuid, a_SyncParam.OwnerUid, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), maxFileSize, a_SyncParam.RefreshSyncDate, (a_SyncParam.StoreDirectory!=null)?a_SyncParam.StoreDirectory:mMediaStoreDirectory);
				} else if(a_SyncParam.SyncModes[i] == 2001){
					conParameters[i] = new TFileParams(mContext, a_SyncParam.FolderGuid, a_SyncParam.FolderName, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.RefreshSyncDate);
				} else {
					conParameters[i] = new TFileParams(mContext,mediaType,a_SyncParam.FolderGuid, a_SyncParam.OwnerUid,mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]),maxFileSize, a_SyncParam.RefreshSyncDate, (a_SyncParam.StoreDirectory!=null)?a_SyncParam.StoreDirectory:mMediaStoreDirectory);
				}
				break;
				
			case 8:
				conParameters[i] = new TFolderParameters(mContext, a_SyncParam.MediaType, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]),
												a_SyncParam.Width, a_SyncParam.Height);
				break;
				
			case 16:
			case 16384:
			case 32768:
			case 1048576:
				if (a_SyncParam.SyncModes[i] == 2003) {
					conParameters[i] = new TFileParams(mContext, null, null, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
				} else {
					TGetParameters getParam = new TGetParameters();
					getParam.Extensions = TFileParams.getExtensions(mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.MediaType);
					getParam.FolderGuid = a_SyncParam.FolderGuid;
					getParam.ItemLuid = a_SyncParam.ItemLuid;
					getParam.Start = a_SyncParam.StartPos;
					getParam.Number = a_SyncParam.Count;
					getParam.Width = a_SyncParam.Width;
					getParam.Height = a_SyncParam.Height;
					getParam.Context = mContext;
					
					// Mode 205 asks for a flat, unmapped listing. The body is dropped only when
					// MediaType is 1.
					if (a_SyncParam.SyncModes[i] == 205) {
						getParam.DbParameters = "?hierachical=false&mapping=false&server-mapping=false";
						if (a_SyncParam.MediaType == 1) {
							getParam.NoBody = true;
						}
					}
					// A size limit is set only for 16384, 1048576 (photo limit) and 32768 (video
					// limit). Database 16 keeps whatever SizeMax defaults to.
					if (a_SyncParam.DbIds[i] == 16384
							|| a_SyncParam.DbIds[i] == 1048576) {
						getParam.SizeMax = MAX_PHOTO_SIZE;
					} else if (a_SyncParam.DbIds[i] == 32768) {
						getParam.SizeMax = MAX_VIDEO_SIZE;
					} 
					conParameters[i] = getParam;
				}
				break;
				
			case 65536:
			    TConversationConnectorParameters convParam = new TConversationConnectorParameters();
                // Mode 2003 only needs the context. The paging and favorite filter are set for
                // every other mode.
                if (a_SyncParam.SyncModes[i] == 2003) {
                    convParam.context = mContext;
                } else {
                    convParam.context = mContext;
                    convParam.page = a_SyncParam.Page;
                    convParam.nbItemPerPage = a_SyncParam.NbItemPerPage;
                    // The favorite filter comes from FolderName here, while the SMS parameters
                    // below take it from FolderGuid and use FolderName as the conversation filter.
                    convParam.filterFavorite = "favorites".equals(a_SyncParam.FolderName);
                }
                conParameters[i] = convParam;
                break;
				
			case 131072:
                TSmsCacheConnectorParameters smsParam = new TSmsCacheConnectorParameters();
                if (a_SyncParam.SyncModes[i] == 2003) {
                    smsParam.context = mContext;
                } else {
                    smsParam.context = mContext;
                    smsParam.page = a_SyncParam.Page;
                    smsParam.nbItemPerPage = a_SyncParam.NbItemPerPage;
                    smsParam.filterConversationIds = a_SyncParam.FolderName;
                    smsParam.filterFavorite = "favorites".equals(a_SyncParam.FolderGuid);
                }
                conParameters[i] = smsParam;
                break;
				
			case 4194304:
				conParameters[i] = new TFolderParameters(mContext,3,mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.FolderGuid, a_SyncParam.OwnerUid);
				break;
				
			default : 
				conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i],
																		mContext,
																		null,
																		dbFirstSync,
																		mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
				break;
			}	
		}
		return conParameters;
	}
	
	/**
	 * get file ids to be notify to uploader interface
	 * @param a_PhotoIds
	 * @param a_VideoIds
	 * @return a list of file ids
	 */
	private TFileId []getFileIds(long []a_PhotoIds, long []a_VideoIds) {
		TFileId [] ids = null;
		
		// Returns null when both arrays are null, and then no uploader event is started. Otherwise
		// the uploader is notified as a side effect.
		if (a_PhotoIds != null || a_VideoIds != null) {
			if (a_PhotoIds == null) {
				mFilesUploaderEvent.start(null, a_VideoIds);
				ids = new TFileId[a_VideoIds.length];
				for(int i=0 ; i<ids.length ; ++i) {
					ids[i] = new TFileId(a_VideoIds[i], 2);
				}
			}
			else if (a_VideoIds == null) {
				mFilesUploaderEvent.start(a_PhotoIds, null);
				ids = new TFileId[a_PhotoIds.length];
				for(int i=0 ; i<ids.length ; ++i) {
					ids[i] = new TFileId(a_PhotoIds[i], 4);
				}
			}
			else {
				mFilesUploaderEvent.start(a_PhotoIds, a_VideoIds);
				// Photos come first, then videos. Example: 2 photos and 3 videos give 5 ids;
				// indices 0-1 are photos (type 4), and indices 2-4 are videos (type 2) read from
				// video index i-2.
				ids = new TFileId[a_VideoIds.length + a_PhotoIds.length];
				for(int i=0 ; i<ids.length ; ++i) {
					if (i<a_PhotoIds.length) {
						ids[i] = new TFileId(a_PhotoIds[i], 4);
					}
					else {
						ids[i] = new TFileId(a_VideoIds[i-a_PhotoIds.length], 2);
					}
				}
			}
		}
		return ids;
	}
	
	/**
	 * Path-based ids use type 0 and, unlike the id-based overload, do not start the uploader
	 * event.
	 */
	private TFileId []getFileIds(String []a_FilePaths) {
		TFileId []ids = null;
		if(a_FilePaths != null) {
			ids = new TFileId[a_FilePaths.length];
			for(int i=0 ; i<ids.length ; ++i) {
				ids[i] = new TFileId(a_FilePaths[i], 0);
			}
		}
		return ids;
	}
	
	private String [][]getGuids(int []a_DbIds, String []a_PhotoIds, String []a_VideoIds, String []a_MediaIds) {
		// Entries for database ids not listed below stay null. a_DbIds must not be null.
		String [][] cmdIds = new String[a_DbIds.length][];
		for(int i=0 ; i< a_DbIds.length ; ++i) {
			switch(a_DbIds[i]) {
			case 4 :
			case 16 :
			case 65536:
            case 131072:
				// These databases take the first non-null list, trying photos, then videos, then
				// media.
				cmdIds[i] = a_PhotoIds;
				if (cmdIds[i] == null) {
					cmdIds[i] = a_VideoIds;
					if (cmdIds[i] == null) {
						cmdIds[i] = a_MediaIds;
					}
				}
				break;
			case 4096 : 
				cmdIds[i] = a_PhotoIds;
				break;
			case 8192 :
				cmdIds[i] = a_VideoIds;
				break;
			case 524288 : 
				cmdIds[i] = a_MediaIds;
				break;
			}
		}
		return cmdIds;
	}
	
	private boolean hasMediaDb(int []a_DbIds) {
		boolean hasMedia;
		if (a_DbIds != null) {
			int i = 0;
			hasMedia = false;
			// Stops at the first media database found. 8388608 also counts as media.
			while (i<a_DbIds.length && !hasMedia) {
				switch(a_DbIds[i]) {
				case 4:
				case 4096:
				case 8192:
				case 524288:
					hasMedia = true;
                    break;
                case 8388608:
                    hasMedia = true;
                    break;
				}
				++i;
			}
		}
		else {
			hasMedia = false;
		}
		return hasMedia;
	}
}

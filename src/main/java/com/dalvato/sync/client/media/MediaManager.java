package com.dalvato.sync.client.media;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.ScreenSaverManager;
import com.dalvato.service.sync.SyncMediaObserver;
import com.dalvato.sync.client.media.provider.MediaProvider;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.VersionTools;
import com.dalvato.util.PlatformLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MediaManager extends BAbstractServiceComponent implements IServiceComponent, ScreenSaverManager.ScreenSaverEventListener
{

	/** Debug informations : */
	// Set to true to enable logs :
	private static final String TAG = "MediaManager - ";
	private static final boolean DEBUG = AppConfig.DEBUG & false;

	/** Action for media refresh :*/
	public static final String ACTION_REFRESH_MEDIA = "uk.co.ee.clonephone.sync.client.media.MediaManager.ActionRefreshMedia";
	public static final String PARAM_MEDIA_CONTENT_TYPE = "MediaContentType";

	public static final String PARAM_MEDIA_FILENAME = "MediaFilename";

	public static final String PARAM_MEDIA_FILENAME_LIST = "MediaFilenameList";

	/**
	 *  Flag to check if we have to clean the media or not.
	 */
	private boolean mCleanNode;

	/** to know if we have received a awake/sleep screen saver event */
	private boolean mStopCleaning;

	/** shared stop flag read by the running cleaning thread */
	private static volatile boolean sStopCleaning;

	/** the context used by the application */
	private Context mContext;

	/** Share object for the screen saver */
	private ScreenSaverManager.ScreenSaverShareObject mScreenSaverShareObject;

	/** to check if the receiver is registered or not */
	private boolean mReceiverRegistered;

	/************************************************/
	/* Life cycle management functions.				*/
	/************************************************/

	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects)
	{
		if (AppConfig.DEBUG)
		{
			Log.v("CLONEPHONE_SRV", "MediaManager - onCreate");
		}
		mContext = (Context) serviceManager.getContext();

		// get the parameters from the config file
		mCleanNode = PlatformLib.Boolean.parseBoolean(configParams.get("CleanNode"));

		if(mCleanNode)
		{
			//get the ScreenSaverShareObject to register this object to receive
			//sleep/awake events
			mScreenSaverShareObject = (ScreenSaverManager.ScreenSaverShareObject) a_ShareObjects.get("ScreenSaverShareObject");

			// register this object to be notified when the screen saver is shown or hiden
			mScreenSaverShareObject.registerScreenSaverEventListener(this);
		}

		// prepare reception of the refresh media intent
		registerReceiver();

		clearAllThumbnails(mContext);
	}

	@Override
	public void onStart(Object a_BundleParams)
	{
	}

	@Override
	public boolean isStarted()
	{
		return true;
	}

	@Override
	public void onUpgrade(int oldVersion, int newVersion)
	{
	}

	@Override
	public void onDestroy()
	{
		if (AppConfig.DEBUG)
		{
			Log.v("CLONEPHONE", "MediaManager - onDestroy");
		}
		close();
		// delete the local Share Object
		mScreenSaverShareObject = null;
		mContext = null;
	}

	/************************************************/
	/* ServiceComponent implementation				*/
	/************************************************/

	@Override
	public Object onBind(Object a_Intent)
	{
		return null;
	}

	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	/************************************************/
	/* Clearing of all thumbnails functions			*/
	/************************************************/

	/**
     * Clear all thumbnails of type 3.
     *
     * @param a_Context
     */
	private void clearAllThumbnails(Context a_Context)
	{
		a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI,
				"_type= ?",
				new String[]{Integer.toString(3)});
	}

	/************************************************/
	/* Management of the MediaScanner connection	*/
	/************************************************/

	/**
	 * The receiver
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if(a_Intent.getAction().equalsIgnoreCase(ACTION_REFRESH_MEDIA))
			{
				// refresh media scanner
				MediaScanClient lMsc = new MediaScanClient();
				// path of the file to refresh
				lMsc._filename = a_Intent.getStringExtra(MediaManager.PARAM_MEDIA_FILENAME);
				lMsc._filenameList = a_Intent.getStringArrayListExtra(PARAM_MEDIA_FILENAME_LIST);
				// type of the content (audio/video/image)
				lMsc._contentType = a_Intent.getStringExtra(MediaManager.PARAM_MEDIA_CONTENT_TYPE);
				lMsc.refreshConnection();
			}
		}
	};

	private void registerReceiver()
	{
		// register the receiver for the refresh media intent
		IntentFilter lIntentFilter = new IntentFilter(ACTION_REFRESH_MEDIA);
		mContext.registerReceiver(mBroadcastReceiver, lIntentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		mReceiverRegistered = true;
	}

	private void unregisterReceiver()
	{
		if(mReceiverRegistered)
		{
			mContext.unregisterReceiver(mBroadcastReceiver);
			mReceiverRegistered = false;
		}
	}

	private class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient
	{
		private static final String TAG="MediaScanClient - ";
		private MediaScannerConnection _scanner;
		private String _filename;
		private ArrayList<String> _filenameList;
		private String _contentType;
		private int _ongoingScans;

		/**
		 * Check if the file exists and refresh connection if OK.
		 * Use of local attributes _filename/_filenameList
		 */
		public void refreshConnection()
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE_SRV", TAG + "resfreshConnection");
			}
			boolean lRefresh = false;
			if(_filename != null)
			{
				// check if the file exists
				File lFile = new File(_filename);
				if(lFile.exists())
				{
					if(AppConfig.DEBUG)
					{
						Log.d("CLONEPHONE_SRV", TAG + "resfreshConnection: file does exist, refresh.");
					}
					lRefresh = true;
				}
				else
				{
					Log.i("CLONEPHONE_SRV", TAG + "resfreshConnection: file " + _filename + " not found, don't refesh.");
				}
			}
			else if(_filenameList != null)
			{
				if(AppConfig.DEBUG)
				{
					Log.d("CLONEPHONE_SRV", TAG + "resfreshConnection: list of files, refresh.");
				}
				lRefresh = true;
			}

			if(lRefresh)
			{
				if(AppConfig.DEBUG)
				{
					Log.d("CLONEPHONE_SRV", TAG + "resfreshConnection: connect media scanner.");
				}
				// prepare media scanner connection:
				_scanner = new MediaScannerConnection(mContext, this);
				_scanner.connect();
			}
		}
		
		@Override
		public void onMediaScannerConnected()
		{
			// the calls to MediaScannerConnection.scanFile() are executed in a separate thread
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					if(_filename != null)
					{
						try
						{
							if(AppConfig.DEBUG)
							{
								Log.d("CLONEPHONE_SRV", TAG + "onMediaScannerConnected - scanning: " + _filename);
							}
							_scanner.scanFile(_filename, _contentType);
						}
						catch(Exception e)
						{
							Log.e("CLONEPHONE_SRV", TAG + "onMediaScannerConnected", e);
						}

					}
					else if(_filenameList != null)
					{
						_ongoingScans = _filenameList.size();
						for(String lFilename : _filenameList)
						{
							try
							{
								if(AppConfig.DEBUG)
								{
									Log.d("CLONEPHONE_SRV", TAG + "onMediaScannerConnected - scanning: " + lFilename);
								}
								_scanner.scanFile(lFilename, _contentType);
							}
							catch(Exception e)
							{
								Log.e("CLONEPHONE_SRV", TAG + "onMediaScannerConnected", e);
							}
						}
					}
				}
			};
			t.start();
		}

		@Override
		public void onScanCompleted(String path, Uri uri)
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE_SRV", TAG + "onScanCompleted - path = " + path + " - uri = " + uri);
			}
			if(_filename != null)
			{
				_scanner.disconnect();
			}
			if(_filenameList != null)
			{
				_ongoingScans--;
				if(_ongoingScans == 0)
				{
					_scanner.disconnect();
					if(AppConfig.DEBUG)
					{
						Log.d("CLONEPHONE_SRV", TAG + "onScanCompleted - setting media observer in 1500 ms");
					}
					_filenameList.clear();
					try
					{
						Thread.sleep(1500);
					}
					catch(InterruptedException e)
					{
						Log.e("CLONEPHONE_SRV", TAG + "onScanCompleted", e);
					}
					SyncMediaObserver.setObserver(mContext);
				}
			}
		}
	}
	
	public void close()
	{
		unregisterReceiver();
	}
	
	/**
	 * Interface used for specific code per sdk version
	 */
	protected interface IDataAccess
	{
		public void startNodeCleaning(Context a_Context, boolean a_StopCleaning);
	}

	/**
	 * Nothing done here for SDK 1 to 4
	 */
	protected static class DataAccess15 implements IDataAccess
	{
		@Override
		public void startNodeCleaning(final Context a_Context, boolean a_StopCleaning)
		{
		}
	}

	/**
	 * Class to implement node cleaning code that works only for SDK 5 and more
	 */
	protected static class DataAccess20 implements IDataAccess
	{
		@Override
		public void startNodeCleaning(final Context a_Context, final boolean a_StopCleaning)
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE_SRV", TAG + "startNodeCleaning");
			}

			Thread lCleaningThread = new Thread(
					new Runnable()
					{
						@Override
						public void run()
						{
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

							Cursor lCursor = a_Context.getContentResolver().query(MediaTables.NodeAccess.CONTENT_URI,
									new String[]{"_guid"}, null, null, null);
							ArrayList<String> lBrowsedFolders = new ArrayList<String>();
							if(null != lCursor)
							{
								while(lCursor.moveToNext())
								{
									lBrowsedFolders.add(lCursor.getString(0));
								}
								lCursor.close();
							}

							if(!(a_StopCleaning || sStopCleaning))
							{
								long lSevenDays = System.currentTimeMillis()-604800000L;
								lCursor = a_Context.getContentResolver().query(MediaTables.NodeAccess.CONTENT_URI,
										new String[]{"_guid"}, 
										"_access_date<"+lSevenDays, 
										null, 
										null);
								if(null != lCursor)
								{
									while(lCursor.moveToNext() && !(a_StopCleaning || sStopCleaning))
									{
										removeNodesWithParent(a_Context, lCursor.getString(0), lBrowsedFolders, ops);
									}
									lCursor.close();
								}
							}

							// delete dirty folders and their content
							if(!(a_StopCleaning || sStopCleaning))
							{
								lCursor = a_Context.getContentResolver().query(MediaTables.Node.CONTENT_URI,
										new String[]{"_guid"},
										"_dirty=1 AND (_type=2 OR _type=4)",
										null,
										null);
								if(null != lCursor)
								{
									while(lCursor.moveToNext() && !(a_StopCleaning || sStopCleaning))
									{
										String lGuid = lCursor.getString(0);
										removeNodesWithParent(a_Context, lGuid, lBrowsedFolders, ops);
										removeFolder(lGuid, ops);
									}
									lCursor.close();
								}
							}

							// delete files with dirty bit
							if(!(a_StopCleaning || sStopCleaning))
							{
								ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(MediaTables.Node.CONTENT_URI).withSelection("_dirty=1 AND (_type=1 OR _type=3)", null);
								ops.add(builder.build());
							}

							try
							{
								a_Context.getContentResolver().applyBatch("uk.co.ee.clonephone.provider", ops);
							}
							catch (Exception e)
							{
								Log.e("CLONEPHONE_SRV", TAG + "saveResponse - error while applying batch", e);
							}
						}
					});
			lCleaningThread.start();
		}

		/** Delete the node with a specified guid from NodeAccess, delete the files with the 
		 * specified parent guid and the child folders that are not browsed */
		private void removeNodesWithParent(Context a_Context, String a_Guid, ArrayList<String> a_BrowsedFolders, ArrayList<ContentProviderOperation> a_Operations)
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE_SRV", TAG + "removeNodeWithParent - GUID = " + a_Guid);
			}
			// remove parent reference in NodeAccess
			if(DEBUG)
			{
				Log.d("CLONEPHONE_SRV", TAG + "deleting folder from NodeAccess with GUID = " + a_Guid);
			}
			ContentProviderOperation.Builder lBuilder = ContentProviderOperation
					.newDelete(MediaTables.NodeAccess.CONTENT_URI)
					.withSelection("_guid=?", new String[]{a_Guid});
			a_Operations.add(lBuilder.build());
			
			// select all files with this parent and delete it
			if(DEBUG)
			{
				Log.d("CLONEPHONE_SRV", TAG + "deleting files with parent GUID = " + a_Guid);
			}
			ContentProviderOperation lFileDeleteOperation = ContentProviderOperation.newDelete(MediaTables.Node.CONTENT_URI)
				.withSelection("_parent_guid=? AND (_type=1 OR _type=3)", new String[]{a_Guid}).build();
			a_Operations.add(lFileDeleteOperation);
			
			// select all folder with this parent
			Cursor lCursor = a_Context.getContentResolver().query(MediaTables.Node.CONTENT_URI, new String[]{"_guid"}, "_parent_guid=? AND (_type=2 OR _type=4)", new String[]{ a_Guid}, null);
			if(null != lCursor)
			{
				while(lCursor.moveToNext())
				{
					String lFolderGuid = lCursor.getString(0);
					// delete the folder if not browsed
					if(!a_BrowsedFolders.contains(lFolderGuid))
					{
						// delete of the folder
						removeFolder(lFolderGuid, a_Operations);
					}
				}
				lCursor.close();
			}
		}
		
		/** Remove the specified folder from the Node table */
		private void removeFolder(String a_Guid, ArrayList<ContentProviderOperation> a_Operations)
		{
			if(AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE_SRV", TAG + "removeFolder - GUID = " + a_Guid);
			}
			// delete it in the database
			ContentProviderOperation.Builder lBuilder = ContentProviderOperation.newDelete(MediaTables.Node.CONTENT_URI).withSelection("_guid=?", new String[]{a_Guid});
			a_Operations.add(lBuilder.build());
		}
	}
	
	/**
	 * Utility class implementing the IDataAccess interface of the requested data access
	 * based on the current version of the SDK
	 */
	protected static class SaveAccessFactory
	{
		public static IDataAccess getSaveAccess()
		{
			return VersionTools.getSdkVersion()<5 ? new DataAccess15() : new DataAccess20();
		}
	}

	@Override
	public void awake()
	{
		// only if we get the awake event, we must stop the node cleaning
		mStopCleaning = true;
		sStopCleaning = true;
	}

	@Override
	public void sleep()
	{
		mStopCleaning = false;
		sStopCleaning = false;
		// launch node cleaning
		startNodeCleaning();
	}

	/**
	 * Launches cleaning of the node.
	 * Actual node cleaning code depends on the SDK. Some of this functionalities are available starting at version 5 only
	 */
	private void startNodeCleaning()
	{
		// depending on the application version, clean the node database
		SaveAccessFactory.getSaveAccess().startNodeCleaning(mContext, mStopCleaning);
	}

	@Override
	public ArrayList<IDatabaseComponent> getDatabaseComponents()
	{
		ArrayList<IDatabaseComponent> lResults = new ArrayList<IDatabaseComponent>(1);
		lResults.add(new MediaProvider());
		return lResults;
	}
}

/*
 * Keeps a local table of installed applications in step with the device's packages, and starts a
 * sync when that table changes. onCreate builds a package-change receiver and an internal
 * listener, and reads the enabled flag from preferences. onStart calls open, which registers both
 * receivers and scans installed packages on a background thread; onDestroy calls close to
 * unregister them. Each package broadcast goes to treatPackageAdded, treatPackageReplaced or
 * treatPackageRemoved. These read the label, icon and version from PackageManager and write
 * through BApplication; a successful change starts a sync only while mEnabled is set. Other code
 * reaches a running instance through the static enableListener and removeReferences broadcasts.
 */
package com.dalvato.service.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncIntent;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BApplicationManager extends BAbstractServiceComponent
{
	private static final String TAG = "BApplicationManager - ";
	private static final String LOG_SERVICE_TAG = "CLONEPHONE_SRV";
	private static final String LOG_TAG = "CLONEPHONE";
	
	// PREFERENCES
	public static final String PREFS_APPS_ENABLED = "appssettingenabled";
	public static final String PREFS_BACKUP_APPS_DONE = "backupappsdone";
	
	// Listener action
	private static final String ACTION_ENABLE_LISTENER = "uk.co.ee.clonephone.service.application.BApplicationManager.enablelistener";
	private static final String ACTION_REMOVE_REFERENCE = "uk.co.ee.clonephone.service.application.BApplicationManager.removereference";
	
	private static final String ENABLE_PARAMETER = "enable";
	private static final String LAUNCH_SYNC_PARAMETER = "launchsync";
	private static final String REFERENCES_PARAMETER = "references";
	
	/**
	 * Prefixes are compared against the lower-cased package name. A matching package is imported
	 * even when it is a system application.
	 */
	private static final String[] FAVORITE_NAMES = new String[] {"fr.bouyguestelecom", "fr.bytel.", "bytel."};
		
	/**
	 * Set by open and cleared by close, so close unregisters receivers only after open has
	 * registered them.
	 */
	private boolean mbStarted;
	private PackageManagerReceiver mPMReceiver;
	private PackageManagerListener mListener;
	private IntentFilter mIFPackManager;
	private IntentFilter mIFListener;
	private PackageManager mPacakgeManager;
	protected Context mContext;
	private SyncManager.SyncShareObject mSyncManager;
	/**
	 * Cached copy of the PREFS_APPS_ENABLED preference; it decides whether a package change may
	 * start a sync.
	 */
	private boolean mEnabled;
		
	/**
	 * Delivered only to a started instance, because the listener is registered in open; the
	 * listener requires senders to hold AppConfig.PERMISSION_INTERNAL_BROADCAST.
	 */
	public static void enableListener(Context a_Context, boolean a_Enable, boolean a_LaunchSync)
	{
		a_Context.sendBroadcast(new Intent(ACTION_ENABLE_LISTENER).
				putExtra(ENABLE_PARAMETER, a_Enable).
				putExtra(LAUNCH_SYNC_PARAMETER, a_LaunchSync));
	}
	
	/**
	 * When the listener reports that at least one reference was removed, it starts a sync whether
	 * or not mEnabled is set.
	 */
	public static void removeReferences(Context a_Context, long[] a_Ids)
	{
		a_Context.sendBroadcast(new Intent(ACTION_REMOVE_REFERENCE).
				putExtra(REFERENCES_PARAMETER, a_Ids));
	}
	
	/**
	 * The sync always starts with mContext; the parameter names and values are passed to
	 * SyncCoreServices as they stand.
	 */
	private void startAppSync(Context a_Context)
	{
		final SyncIntent intent = SyncCoreServices.createStartSyncIntent();
		intent.setSyncParameter("synccmd", 1);
		intent.setSyncParameter("databases", new int[] {128});
		intent.setSyncParameter("syncmaintype", "sync");
		intent.setSyncParameter("synctype", 2);
		SyncCoreServices.startSync(mContext, intent);
	}
	
	/**
	 * This method is called during setup.
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects)
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "onCreate");  
		mbStarted = false;
		mContext = (Context) a_ServiceManager.getContext();
		mPacakgeManager = mContext.getPackageManager();
		// enableManager dereferences this shared object when disabling, so the map must hold an
		// entry under "SyncShareObject".
		mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
		
		mPMReceiver = new PackageManagerReceiver();
		mIFPackManager = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		mIFPackManager.addAction(Intent.ACTION_PACKAGE_REPLACED);
		mIFPackManager.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, and a filter that declares no data scheme would
		// match none of them.
		mIFPackManager.addDataScheme("package");
		
		mListener = new PackageManagerListener();
		mIFListener = new IntentFilter(ACTION_ENABLE_LISTENER);
		mIFListener.addAction(ACTION_REMOVE_REFERENCE);
			
		// Defaults to false when the preference has never been written.
		mEnabled = PreferencesManager.getBoolean(mContext, "Settings", PREFS_APPS_ENABLED, false);
	}
	
	/**
	 * This method is called during upgrade.
	 */
	@Override
	public void onUpgrade(int a_wOldVersion, int a_wNewVersion)
	{
	}
	
	/**
	 * This method is called during clean.
	 */
	@Override
	public void onDestroy()
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "onDestroy");  
		close();
	}
	
	/**
	 * This method is called during start.
	 */
	@Override
	public void onStart(Object a_BundleParams)
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "onStart");  	
		open();
	}
	
	/**
	 * This method is called to verify if the component is well started.
	 */
	@Override
	public boolean isStarted()
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "isStarted mbStarted " + mbStarted);  
		return mbStarted;
	}
	
	/**
	 * This method is call to close the component.
	 */
	protected void close()
	{
		// the receivers are registered by open() only
		if (!mbStarted) return;
		mbStarted = false;
		unregisterPackManager();
		if (mListener != null)
		{
			mContext.unregisterReceiver(mListener);
			mListener = null;
		}
	}
	
	private void registerPackManager()
	{
		if (mPMReceiver != null) 
		{
			mContext.registerReceiver(mPMReceiver, mIFPackManager);
		}
	}
	
	private void unregisterPackManager()
	{
		if (mPMReceiver != null) 
		{
			mContext.unregisterReceiver(mPMReceiver);
			mPMReceiver = null;
		}
	}
	
	/**
	 * The preference is written only when it differs from the stored value. Disabling clears the
	 * sync mappings for the database id. A sync starts only if all three hold: enabling,
	 * a_LaunchSync is true and PREFS_BACKUP_APPS_DONE is set. For example, enable=true and
	 * launch=true with the backup flag unset start no sync.
	 */
	private void enableManager(boolean a_Enable, boolean a_LaunchSync)
	{
		mEnabled = a_Enable;
		if (mEnabled != PreferencesManager.getBoolean(mContext, "Settings", PREFS_APPS_ENABLED, false))
		{
			PreferencesManager.setBoolean(mContext, "Settings", PREFS_APPS_ENABLED, a_Enable);
		}
		if (!a_Enable)
		{
			mSyncManager.cleanMappingForDbs(new int[] {128});
		}
		
		if (a_Enable && a_LaunchSync && PreferencesManager.getBoolean(mContext, "Settings", PREFS_BACKUP_APPS_DONE, false))
		{
			startAppSync(mContext);
		}
	}
	
	/**
	 * This method is call to open the component.
	 */
	protected void open()
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "loadSettings");  	
	
		mbStarted = true;
	
		if (mListener != null)
		{
			// The permission argument restricts which senders can reach the listener; the last
			// argument is a null scheduler, so onReceive runs on the main thread.
			mContext.registerReceiver(mListener, mIFListener, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		}
		
		registerPackManager();
		// Runs after both registrations, on its own thread, so open returns without waiting for
		// the package scan.
		importApplications();
	}
	
	private void importApplications()
	{
		new Thread() {
			public void run()
			{
				// Flags 0 request no extra sections; only packageName, applicationInfo and
				// versionCode are used below.
				List<PackageInfo> packsInfo = mPacakgeManager.getInstalledPackages(0);
				if (packsInfo != null)
				{
					for (PackageInfo packInfo : packsInfo) 
					{
						// System applications are skipped unless they are favorites
						if (!isFavoriteApp(packInfo.packageName))
						{
					        // Reached only for non-favorites, so system packages are kept only
					        // when a favorite prefix matches.
					        if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
						}
				        
				        // Existing rows are updated without touching their modification date
				        // (false) and new packages are inserted; the scan never starts a sync.
				        if (BApplication.isApplicationExist(mContext, packInfo.packageName))
				        {
				        	treatPackageReplaced(packInfo.applicationInfo.uid, packInfo.packageName, false);
				        }
				        else
				        {
				        	treatPackageAdded(packInfo.applicationInfo.uid, packInfo.packageName);
				        }
					}
				}
			}
		}.start();
	}

	
	public static boolean isFavoriteApp(String a_PackageName)
	{
		for (String s : FAVORITE_NAMES)
			if (a_PackageName.toLowerCase().startsWith(s)) return true;
		return false;
	}
	
	/**
	 * This method is call to get the database contents provider.
	 */
	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		List<IDatabaseComponent> databaseComponents = new ArrayList<IDatabaseComponent>(1);
		databaseComponents.add(new ApplicationProvider());
		return databaseComponents;
	}
	
	private ByteArrayOutputStream getApplicationIcon(String a_PackageName) throws PackageManager.NameNotFoundException
	{
		final Drawable icon = mPacakgeManager.getApplicationIcon(a_PackageName);
		// Any Drawable other than BitmapDrawable yields null, which the callers store as no icon.
		if (!(icon instanceof BitmapDrawable)) return null;
 		final ByteArrayOutputStream streamIcon = new ByteArrayOutputStream(); 
 		boolean success = ((BitmapDrawable) icon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, streamIcon);
 		if (!success)
 		{
 			if (AppConfig.DEBUG)					Log.d(LOG_SERVICE_TAG, TAG + "treatPackageAdded can not compress application icon in PNG format");
 			// reset discards any partial PNG output before the JPEG attempt writes to the same
 			// stream.
 			streamIcon.reset();
 			success = ((BitmapDrawable) icon).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, streamIcon);
 			if (!success)
 			{
 				if (AppConfig.DEBUG)				Log.d(LOG_SERVICE_TAG, TAG + "treatPackageAdded can not compress application icon in JPEG format");
 				return null;
 			}
 		}
		return streamIcon;
	}
	
	private boolean treatPackageAdded(int a_Uid, String a_PackageName)
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "treatPackageAdded : PackageName = " + a_PackageName);
		ByteArrayOutputStream streamIcon = null;
		// An empty or null name falls back to the name PackageManager reports for the uid.
		if (a_PackageName == null || a_PackageName.length() == 0) a_PackageName = mPacakgeManager.getNameForUid(a_Uid);
		try
		{
			final PackageInfo packInfo = mPacakgeManager.getPackageInfo(a_PackageName, 0);
			final String		appName = mPacakgeManager.getApplicationLabel(packInfo.applicationInfo).toString();
			
			streamIcon = getApplicationIcon(packInfo.packageName);

			// The APK file's last-modified time serves as the installation date, in milliseconds
			// since the epoch; File.lastModified gives 0 if the file cannot be read.
			final File file = new File(packInfo.applicationInfo.publicSourceDir);
			final long installationDate = file.lastModified();
			
			final Uri uri = BApplication.newApplication(mContext, a_PackageName, appName, (streamIcon == null ? null : streamIcon.toByteArray()), packInfo.versionCode, installationDate, 1);
			// Success here means only that newApplication returned a non-null Uri.
			return (uri != null);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			if (AppConfig.DEBUG)					Log.d(LOG_SERVICE_TAG, TAG + "treatPackageAdded " + e.toString());
		}
		finally
		{
			// Runs in finally, so the stream is closed on the success path and after
			// NameNotFoundException alike.
			if (streamIcon != null) closeStream(streamIcon);
		}	
		
		return false;
	}
	
	private boolean treatPackageReplaced(int a_Uid, String a_PackageName, boolean a_UpdateModificationDate)
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "treatPackageReplaced : PackageName = " + a_PackageName);
		int added = 0;
		ByteArrayOutputStream streamIcon = null;
		if (a_PackageName == null || a_PackageName.length() == 0) a_PackageName = mPacakgeManager.getNameForUid(a_Uid);
		try
		{
			final PackageInfo packInfo = mPacakgeManager.getPackageInfo(a_PackageName, 0);
			final String		appName = mPacakgeManager.getApplicationLabel(packInfo.applicationInfo).toString();

			streamIcon = getApplicationIcon(packInfo.packageName);

			// a_UpdateModificationDate is true for broadcasts and false for the startup scan; the
			// returned count decides the result.
			added = BApplication.updateApplication(mContext, a_PackageName, appName, (streamIcon == null ? null : streamIcon.toByteArray()), packInfo.versionCode, 1, a_UpdateModificationDate);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			if (AppConfig.DEBUG)					Log.d(LOG_SERVICE_TAG, TAG + "treatPackageAdded " + e.toString());
		}
		finally
		{
			if (streamIcon != null) closeStream(streamIcon);
		}		 
		
		// A missing package leaves added at 0, so the method returns false and no sync follows.
		return (added > 0);
	}
	
	private void closeStream(ByteArrayOutputStream a_Stream)
	{
		try
		{
			a_Stream.close();
		}
		catch (IOException e)
		{
			if (AppConfig.DEBUG)					Log.d(LOG_SERVICE_TAG, TAG + "treatPackageAdded " + e.toString());
		}	 		
	}

	private boolean treatPackageRemoved(int a_Uid, String a_PackageName)
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "treatPackageRemoved : PackageName = " + a_PackageName);
		String newName = a_PackageName;
		// Same fallback as the add and replace paths: an empty name is resolved from the uid.
		if (newName == null || newName.length() == 0) newName = mPacakgeManager.getNameForUid(a_Uid);
		// The result is true only when at least one row was deleted.
		final int deleted = BApplication.deleteApplication(mContext, newName, true);
		return (deleted > 0);
	}
	
	private boolean treatRemoveReferences(long[] a_Ids)
	{
		if (AppConfig.DEBUG) 							Log.d(LOG_SERVICE_TAG, TAG + "treatRemoveReferences");
		final int res = BApplication.removeReferences(mContext, a_Ids);
		return (res > 0);
	}

	public class PackageManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if (AppConfig.DEBUG) 						Log.d(LOG_TAG, TAG + "PackageManagerReceiver::onReceive");
			boolean launchSyncIfEnabled = false;
			
			if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
			{
				// getSchemeSpecificPart extracts the package name from the package: URI. An ADDED
				// broadcast with EXTRA_REPLACING, or for a package already in the table, takes the
				// replace path and updates the modification date.
				if (!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && !BApplication.isApplicationExist(mContext, a_Intent.getData().getSchemeSpecificPart()))
				{
					launchSyncIfEnabled = treatPackageAdded(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart());
				}
				else
				{
					launchSyncIfEnabled = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart(), true);
				}
			}
			else if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
			{
				launchSyncIfEnabled = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart(), true);
			}
			else if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
			{
				// A REMOVED broadcast with EXTRA_REPLACING is ignored, because the ADDED or
				// REPLACED broadcast that accompanies the reinstall updates the row.
				if (!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
				{
					launchSyncIfEnabled = treatPackageRemoved(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart());
				}
			}
			
			// Example: an install that creates a row while mEnabled is false starts no sync; the
			// same install while enabled does.
			if (mEnabled && launchSyncIfEnabled)
			{
				startAppSync(a_Context);
			}
		}  
	}
	
	/**
	 * Listener for enable and reference removal requests.
	 */
	public class PackageManagerListener extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if (AppConfig.DEBUG) 						Log.d(LOG_TAG, TAG + "PackageManagerListener::onReceive");
			
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_LISTENER))
			{
				// When the extras are missing, enable defaults to false and launch sync defaults
				// to true.
				enableManager(a_Intent.getBooleanExtra(ENABLE_PARAMETER, false), a_Intent.getBooleanExtra(LAUNCH_SYNC_PARAMETER, true));
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_REMOVE_REFERENCE))
			{
				// The sync after reference removal is not gated by mEnabled.
				if (treatRemoveReferences(a_Intent.getLongArrayExtra(REFERENCES_PARAMETER)))
				{
					startAppSync(mContext);
				}
			}
		}  
	}
}

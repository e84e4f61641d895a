package com.dalvato.service.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.tools.PreferencesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class SyncQueueManager implements NetworkManager.NetworkEventListener
{
   /***** Filenames *****/
   public static final String FILENAME_TSYNCPARAM_STORE = "onmobile_sync_param_store_29052013";
   
   /**
    * Transfer modes (bit flags matched against the current network type)
    */
   public static final int TRANSFER_MODE_ALL = -1;
   public static final int TRANSFER_MODE_3G = 1;
   public static final int TRANSFER_MODE_WIFI = 2;   
   public static final int TRANSFER_MODE_4G = 4;
   

   /** TAG used to log messages */
   private static final String TAG = "SyncQueueManager - ";

   private ArrayList mQueue;
   private final Object mQueueLock = new Object(); // guards every access to mQueue
   private Context mContext;
   private SyncManager mSyncManager;
   private boolean mSyncSuspended; // true, if a sync has been suspended
   private volatile boolean mStarting; // true, from the busy check of a request taken by startSyncAsap to its end

   public SyncQueueManager(Context a_Context, SyncManager a_SyncManager)
   {
      mContext = a_Context;
      mSyncManager = a_SyncManager;
      // The empty list must exist before deserializeQueue, which keeps the current list when the
      // file is missing or unreadable.
      mQueue = new ArrayList();
      deserializeQueue(mContext);
      // After a restart nothing counts as suspended, so the first connection looks for a queued
      // sync instead of resuming.
      mSyncSuspended = false;
   }


   /**
    * called each time the service restart.
    * 
    * this method enable to inspect the queue and reset the is-syncing flag for syncs
    * 
    * the handling of a possible sync is then launched
    * 
    * @param a_Params
    */
   public void onStart(Object a_Params)
   {
      if(AppConfig.DEBUG) Log.d("CLONEPHONE","SyncQueueManager - onStart");
      
      // Resetting flags, writing the file and starting a sync run off the calling thread.
      new onStartTask().execute();
      
   }
   
   /**
    * 
    * this method looks in the queue for a sync matching the current network
    * and tries to start it.
    */
   private void fetchSync()   
   {
      if ( AppConfig.VERBOSE ) Log.v( "CLONEPHONE", "SyncQueueManager - fetchSync" );

      SyncManager.TSyncParam syncParam = fetchSyncMatchingCurrentNetwork();
      if ( syncParam != null )
      {
         if ( AppConfig.VERBOSE ) Log.v( "CLONEPHONE", "SyncQueueManager - fetchSync - Starting sync..." );
         
         // some request exists for this network type 
         syncParam.Resume = false;
         startSyncIfPossible( syncParam );
      }
      else
      {
         if ( AppConfig.VERBOSE ) Log.v( "CLONEPHONE", "SyncQueueManager - fetchSync - Not found a sync to start." );
      }
   
   }//fetchSync

   /**
    * This method is the unique interface used by the greffon to ask for a new
    * synchronization
    * 
    * @param a_Intent the intent received from the greffon
    */
   public void startSyncAsap( final Intent a_Intent )
   {
      SyncManager.TSyncParam syncParam = mSyncManager.getSyncParam( a_Intent );
      // Requests without DbIds are rejected before touching the queue, so this path never queues a
      // null DbIds.
      if ( syncParam.DbIds == null )
      {
         Log.e( "CLONEPHONE_SRV", "SyncQueueManager - startSyncAsap - no DbIds defined, abort." );
         mSyncManager.sendSyncCannotStart( syncParam, 8194 );
      }
      else
      {
         if ( AppConfig.DEBUG ) Log.i( "CLONEPHONE_SRV", "SyncQueueManager - startSyncAsap - " + Arrays.toString(syncParam.DbIds) + " - " + Arrays.toString( syncParam.SyncModes ));
         
         // Each start request runs on a thread of its own, and the service counts as syncing only
         // once the sync is under way: a free service is taken in the same step as the check, so
         // that a request coming meanwhile finds it busy.
         boolean busy;
         synchronized ( this )
         {
            busy = mStarting || mSyncManager.isSyncing();
            mStarting |= !busy;
         }
         if ( busy )
         {
            if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - startSyncAsap - another sync is already in progress" );
                  
            // A busy service queues the request only if it is flagged Enqueue or has a non-zero
            // SyncType. Otherwise it is rejected, with a code distinct from the network rejection
            // below.
            if ( syncParam.Enqueue || syncParam.SyncType != 0 )
            {
               // the sync is enqueued if:
               // - its sync type is not 0, or if
               // - it has been flagged as 'Enqueue'
               enqueue( syncParam );
            }
            else
            {
               if ( AppConfig.DEBUG ) Log.i( "CLONEPHONE_SRV", "SyncQueueManager - startSyncAsap - sync cannot start" );
               mSyncManager.sendSyncCannotStart( syncParam, 8219 );
            }
         }
         else 
         {
            if ( !isSyncableOverCurrentNetwork( syncParam ) )
            {
               mStarting = false;
               if ( syncParam.Enqueue || syncParam.SyncType != 0 )
               {
                  if ( AppConfig.DEBUG ) Log.d("CLONEPHONE_SRV", "SyncQueueManager - startSyncAsap - no relevant network: enqueue request");
                  enqueue( syncParam );
               }
               else
               {
                  Log.i( "CLONEPHONE_SRV", "SyncQueueManager - startSyncAsap - sync cannot start" );
                  mSyncManager.sendSyncCannotStart( syncParam, 8218 );
               }
            }
            else
            {
                  // Start the sync
                  syncParam.setIsSyncing( true );
                  enqueue( syncParam );
                  startSyncIfPossible( syncParam );
                  mStarting = false;
            }
         }
      }
   }// startSyncAsap


   /**
    * 
    * this method is used to add a tSYnc param to the queue "storage" queue
    *  
    * @param a_SyncParam
    */
   private void enqueue(final SyncManager.TSyncParam a_SyncParam)
   {
      if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - enqueue" );
     
      
      // Without EnqueueIfNotExist, duplicates are always added. The broadcast is sent only after
      // the entry is added and saved.
      synchronized ( mQueueLock )
      {
      if ( !a_SyncParam.EnqueueIfNotExist || similarSyncInQueue( a_SyncParam ) == false )
      {
          mQueue.add(a_SyncParam);
          serializeQueue( mContext );
          mContext.sendBroadcast( new Intent( "uk.co.ee.clonephone.service.sync.SyncManager.syncenqueued" ) );
      }
      else
      {
         if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE","SyncQueueManager - enqueue - sync is not enqueued because a similar sync has been found" );
      }
      }
  }
   
   /**
    * this method is used internally in the queue to be able to deduce that two sync are similar (or not)
    * 
    * @param a_SyncParam
    * @return true if a sync with the same DbIds is already in the queue
    */
   private boolean similarSyncInQueue( final SyncManager.TSyncParam a_SyncParam )
   {
      boolean similarSync = false;
      Iterator iter = mQueue.iterator();
      while ( iter.hasNext() )
      {
         SyncManager.TSyncParam syncParam = (SyncManager.TSyncParam)iter.next();
         // Similarity is decided by DbIds alone, and it is order-sensitive: {1,2} and {2,1} are
         // not similar.
         if ( Arrays.equals( a_SyncParam.DbIds, syncParam.DbIds ) )
         {
            similarSync = true;
            break;
         }
      }
      return similarSync;
   }//similarSyncInQueue

   /**
    * check if the network type allows the sync to start or not
    * according to the application's preferences and the network type the sync 
    * need.
    * 
    * @param a_SyncParam
    * @return
    */
   private boolean isSyncableOverCurrentNetwork( final SyncManager.TSyncParam a_SyncParam )
   {
      boolean isSyncableOverCurrentNetwork = false; 
            
      // A missing preference reads as 0, which adds no WiFi-only restriction.
      int transferModeAuto = PreferencesManager.getInt( mContext, "Settings", "TransferModeAuto", 0 );
      if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - isSyncableOverCurrentNetwork: TransferMode = " + a_SyncParam.TransferMode + " transferModeAuto = " + transferModeAuto + " SyncType = " + a_SyncParam.SyncType );
     
      if ( !PhoneStateManager.isNetworkConnected( mContext ) )
      {
         if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - isSyncableOverCurrentNetwork: network not connected => return false" );
      }
      else
      {
         if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - isSyncableOverCurrentNetwork: network connected." );
            
         // WiFi is required only when the preference is 1 for SyncType 2, or when TransferMode is
         // exactly TRANSFER_MODE_WIFI. Combined values such as 3 or -1 fall to the else branch and
         // may run on any connected network.
         if ( ( transferModeAuto == 1 && a_SyncParam.SyncType == 2 ) ||
              ( a_SyncParam.TransferMode == TRANSFER_MODE_WIFI ) )
         {
            // If wifi Only preference is on for this sync type or 
            // if it was configured to use WIFI only, its running requires a specific network access
            if ( !PhoneStateManager.isWifiNetWork( mContext ) )
            {
               if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - isSyncableOverCurrentNetwork: TRANSFER_MODE_WIFI and not in Wifi => return false" );
                  
               // the config is wifi and the current network is not wifi => do nothing
            }
            else
            {
               if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - isSyncableOverCurrentNetwork: WiFi required and WiFi connected => return true." );
                  
               // the config is wifi and the current network is wifi 
               isSyncableOverCurrentNetwork  = true;
            }
         }
         else
         {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", "SyncQueueManager - isSyncableOverCurrentNetwork - no particular network required, and netword connected => return true.");
            isSyncableOverCurrentNetwork  = true; // sync may start whenever an IP network is available
         }

      }
      return isSyncableOverCurrentNetwork;          
   }
   
   /**
    * method called each time a sync ends
    * 
    * updates the suspended state, restarts the sync if requested, 
    * otherwise removes it from the queue and looks for another sync to start.
    * 
    * @param a_SyncParam
    * @param a_RetCode
    */
   public void onSyncEnd(SyncManager.TSyncParam a_SyncParam, int a_RetCode)
   {
      if (AppConfig.DEBUG) Log.i("CLONEPHONE_SRV", "SyncQueueManager - onSyncEnd - a_RetCode = " + a_RetCode);

      // A request coming from now on may take the service, or is fetched below if kept
      mStarting = false;
      a_SyncParam.setIsSyncing( false );
   
      switch (a_RetCode) 
      {
      case 8196:
      case 8233:
         // 8196 and 8233 set the suspended state, 8197 keeps whatever it was, and any other code
         // clears it. That state decides below whether the param leaves the queue.
         mSyncSuspended = true;
         break;
      case 8197:
         break;
      default:
         mSyncSuspended = false;
         break;
      }
   
      // A restart happens only on return code 0. The param stays in the queue and is started again
      // without being removed.
      if ( a_RetCode == 0 && a_SyncParam.RestartSyncAtEnd )
      {
         if( AppConfig.DEBUG ) Log.i( "CLONEPHONE_SRV", "SyncQueueManager - onSyncEnd - RestartSyncAtEnd" );
         
         a_SyncParam.prepareForRestartSyncAtTheEnd();
         mSyncManager.setSyncModes( a_SyncParam );
         mSyncManager.setSyncNotifsUI( a_SyncParam );
         startSyncIfPossible( a_SyncParam );
      }
      else
      {
         if ( !mSyncSuspended )
         {
            // A suspended sync stays queued and saved so it can be resumed after the network comes
            // back.
            synchronized ( mQueueLock )
            {
            mQueue.remove(a_SyncParam);
            serializeQueue( mContext );
            }
         }
         // This runs even when the sync was suspended. That param stays queued with isSyncing
         // false, so it can be picked again here if the current network matches its TransferMode.
         fetchSync();         
      }
   
   }//onSyncEnd

   /**
    * this method try to find, in the queue, a sync which is not syncing 
    * and which is able to start with the current network type.
    * 
    * WARNING! The sync found is NOT removed from the queue!
    * 
    * @return the sync found, or null
    */
   private SyncManager.TSyncParam fetchSyncMatchingCurrentNetwork()
   {
      // Both checks must pass. Before the network event register reports it is connected, no
      // queued sync is returned.
      if( PhoneStateManager.isNetworkConnected( mContext ) && mSyncManager.mNetworkEventRegister.isConnectedReached() )
      {
         int networkType;
         if( PhoneStateManager.isWifiNetWork( mContext ) )
         {
            networkType = SyncQueueManager.TRANSFER_MODE_WIFI;
         }
         else
         {
            networkType = SyncQueueManager.TRANSFER_MODE_3G;
         } 
         if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - fetchSyncMatchingCurrentNetwork - networkType = " + networkType );
         
         synchronized ( mQueueLock )
         {
         Iterator iterator = mQueue.iterator();
         while (iterator.hasNext()) 
         {
            SyncManager.TSyncParam syncParam = (SyncManager.TSyncParam)iterator.next();
            // TransferMode is a bit set tested against one network bit. Only WIFI (2) or 3G (1) is
            // ever chosen above, and every non-WiFi network counts as 3G. For example, 3 & 2 = 2
            // matches on WiFi, and TRANSFER_MODE_ALL (-1) matches both, but TRANSFER_MODE_WIFI & 1
            // = 0 is skipped on mobile. A mode of 0 never matches.
            if ( ( syncParam.TransferMode & networkType ) > 0 && !syncParam.isSyncing() ) 
            {
               if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - fetchSyncMatchingCurrentNetwork - sync found!" );
               return syncParam;
            }
         }
         }
      }//if network connected
      return null;
   }
   
   //=======================================================================
   // NetworkEventListener interface implementation
   //=======================================================================
   /**
    * this method manages a network switch event
    * We perform the same action as if a network reconnection occured
    */
   @Override
   public void networkSwitch()
   {
      if ( AppConfig.DEBUG ) Log.v( "CLONEPHONE_SRV", "SyncQueueManager - networkSwitch" );
      networkConnected();
   }
   
   /**
   * this method manages a network disconnection event
   */
   @Override
   public void networkDisConnected()
   {
      if ( AppConfig.DEBUG ) Log.v( "CLONEPHONE_SRV", "SyncQueueManager - networkDisConnected" );

      // Disconnections seen while the APN is being switched do not suspend the sync.
      if ( mSyncManager.isSyncing() && !mSyncManager.isSwitchingApn() )
      {
         // This is set before stopSync. If onSyncEnd follows, its return code decides whether the
         // flag survives.
         mSyncSuspended = true;
         mSyncManager.stopSync( true );
      }
   }
 
   /**
   * this method enable to (try to) restart a sync (suspended because of network loss)
   * or to start a queued sync matching the new network.
   * It also stops the ongoing sync if the new network does not allow it.
   */
   @Override
   public void networkConnected()
   {
      if ( AppConfig.DEBUG ) Log.v( "CLONEPHONE_SRV", "SyncQueueManager - networkConnected" );
      
      boolean canSync;
      
      // Update network type
      mSyncManager.updateNetworkType();
      
      // check if network allows sync?
      if ( PhoneStateManager.isWifiNetWork( mContext ) && !mSyncManager.syncOverWifi() )
      {
         if ( AppConfig.DEBUG ) Log.w( "CLONEPHONE_SRV", "SyncQueueManager - networkConnected - WIFI network => stop the sync" );
         
         // stop sync first
         mSyncManager.stopSync( true );
         canSync = false;
      }
      else
      {
         canSync = true;
      }
      
      final SyncManager.TSyncParam syncParam = mSyncManager.getOngoingSyncParam();

      boolean isRoamingConfirmed = false;
      // If the ongoing sync was started with Roaming set, the roaming check below does not stop
      // it.
      if ( syncParam != null && syncParam.Roaming )
      {
         isRoamingConfirmed = true;
      }

      if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE_SRV", "SyncQueueManager - networkConnected - isRoamingConfirmed = " + isRoamingConfirmed );
            
      if ( syncParam != null && !isSyncableOverCurrentNetwork( syncParam ) )
      {
         if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE_SRV", "SyncQueueManager - networkConnected - no WIFI network whereas db selected requires WIFI => stop the sync" );
         
         // db requires WIFI and current network doesn't support WIFI => stop sync
         mSyncManager.stopSync( true );
         canSync = false;
      }
      if ( !PhoneStateManager.isWifiNetWork( mContext ) && 
                mSyncManager.isRoaming() &&
                !isRoamingConfirmed && 
                !mSyncManager.syncWhileRoaming() )
      {
         if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE_SRV", "SyncQueueManager - networkConnected - Roaming network => stop the sync" );
         
         // sync not allowed in roaming network
         mSyncManager.stopSync( true );
         canSync = false;
      }
      
      // The anonymous Runnable can only capture a final local, and canSync is assigned in several
      // branches.
      final boolean canSyncCopy = canSync;
      
      // resume the suspended sync or start a queued one in the background
      Thread t1 = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            // canSync only controls resuming the suspended sync. When it is false, the queue is
            // still scanned for a matching sync to start.
            if ( mSyncSuspended && canSyncCopy )
            {
               if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE_SRV", "SyncQueueManager - networkConnected - sync suspended due to network disconnection => resume = true" );
               
               mSyncSuspended = false;
               mSyncManager.resumeLastSync();
            }
            else
            {
               // look for a sync to start (according to network capabilities)
               SyncManager.TSyncParam syncParam = fetchSyncMatchingCurrentNetwork();
               if ( syncParam != null )
               {
                  if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE_SRV", "SyncQueueManager - networkConnected - resume = false" );
                  
                  syncParam.Resume = false;
                  startSyncIfPossible( syncParam );
               }
            }         
         }   // run
      });
      t1.start();
   }//networkConnected

   /**
    * This method is used to save the current queue to storage
    * 
    * @param aContext
    */
   public void serializeQueue(Context aContext)
   {
      if(AppConfig.VERBOSE)Log.v("CLONEPHONE","SyncQueueManager - serializeQueue");
      if(aContext != null)
      {
         ObjectOutputStream oos = null;
         try
         {
            // MODE_PRIVATE replaces the whole file with the current list each time. Every element
            // must be Serializable, or writeObject throws and the failure is only logged.
            oos = new ObjectOutputStream(aContext.openFileOutput(FILENAME_TSYNCPARAM_STORE, Context.MODE_PRIVATE));
            synchronized ( mQueueLock )
            {
               oos.writeObject(mQueue);
            }
            oos.flush();
         }
         catch (Exception e)
         {
            Log.e("CLONEPHONE", "SyncQueueManager - serializeQueue", e);
         }
         finally
         {
            if (oos != null)
            {
               try
               {
                  oos.close();
               }
               catch (IOException ex)
               {
                  Log.e("CLONEPHONE", "SyncQueueManager - serializeQueue", ex);
               }
            }
         }
      }
      else
      {
         if(AppConfig.VERBOSE)Log.w("CLONEPHONE","SyncQueueManager - serializeQueue - The context is null.");
      }
   }

   /**
    * This method is used to restore the queue from the storage
    */
   public void deserializeQueue(Context aContext)
   {
      if(AppConfig.VERBOSE)Log.v("CLONEPHONE","SyncQueueManager - deserializeQueue");
      if(aContext != null)
      {
         ObjectInputStream ois = null;
         try
         {
            ois = new ObjectInputStream(aContext.openFileInput(FILENAME_TSYNCPARAM_STORE));
            // The list is replaced only when readObject succeeds. On a missing file or a read
            // error, the list present before the call is kept.
            mQueue = (ArrayList)ois.readObject();
            // A stored null is turned into an empty list so callers never see null.
            if( mQueue == null )
               mQueue = new ArrayList();
            if(AppConfig.VERBOSE && mQueue != null)Log.v("CLONEPHONE","SyncQueueManager - deserializeQueue - Deserialized " + mQueue.size() + " TSyncParam.");
         }
         catch (FileNotFoundException fnfe)
         {
            if(AppConfig.DEBUG)Log.d("CLONEPHONE","SyncQueueManager - deserializeQueue - file " + FILENAME_TSYNCPARAM_STORE + " not found");
         }
         catch (Exception e)
         {
            Log.e("CLONEPHONE", "SyncQueueManager - deserializeQueue", e);
         }
         finally
         {
            if( mQueue == null )
               mQueue = new ArrayList();
            if(ois != null)
            {
               try
               {
                  ois.close();
               }
               catch (IOException ex)
               {
                  Log.e("CLONEPHONE", "SyncQueueManager - deserializeQueue", ex);
               }
            }
         }
      }
      else
      {
         if(AppConfig.VERBOSE)Log.w("CLONEPHONE","SyncQueueManager - deserializeQueue - The context is null.");
      }
   }

   /**
    * Resets the is-syncing flag of the queued syncs, then looks for a sync to start
    */
   class onStartTask extends AsyncTask<Void, Void, Void> 
   {
      @Override
      protected Void doInBackground(Void... params) 
      { 
         
         boolean bSerialyzeNeeded = false;
         // Flags saved as syncing before a restart would otherwise keep those entries out of
         // fetchSyncMatchingCurrentNetwork for good, because that method skips any param whose
         // isSyncing() is true.
         synchronized ( mQueueLock )
         {
         Iterator<SyncManager.TSyncParam> iterator = mQueue.iterator();
         while ( iterator.hasNext() )
         {
            SyncManager.TSyncParam syncParam = iterator.next();
            if ( syncParam.isSyncing() )
            {
               if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - onStart reset is syncing" );
               syncParam.setIsSyncing( false );
               bSerialyzeNeeded = true;
            }
         }
         if ( bSerialyzeNeeded )
         {
            if ( AppConfig.DEBUG ) Log.d( "CLONEPHONE", "SyncQueueManager - onStart serializeQueue" );
            serializeQueue( mContext );
         }
         }
         
          fetchSync();
         
         return null;
      }
   }  //class onStartTask
   
    /**
    * This method flags the sync as syncing and asks the sync manager to start it if possible
    *  
    * @param a_SyncParam
    */
   void startSyncIfPossible(final SyncManager.TSyncParam a_SyncParam)
   {
      // Marking the param first keeps fetchSync from handing the same entry out twice. onSyncEnd
      // clears it again.
      a_SyncParam.setIsSyncing( true );
      mSyncManager.startSyncIfPossible( a_SyncParam );      
   }

}

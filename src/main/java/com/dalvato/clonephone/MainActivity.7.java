package com.dalvato.clonephone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.dalvato.app.AppConfig;
import com.dalvato.app.ClonePhone;
import com.dalvato.app.service.BackupService;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.DeviceService;
import com.dalvato.service.sync.SyncCalendarObserver;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.ee.clonephone.R;

public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ManageCalendar.ICalendarUI {

    private Context mContext;

    MainFlowController mMainFlowController;

    RestoreController mRestoreController;

    private View mWaitAnimation;



    private ServicePingConnection _servicePingConnection;

    private boolean _bIsServiceConnectionEnabled = false;



	private String mSyncMainType;
	private int mSyncAction;
	private int[] mDbIds = null;
    private int[] mSyncModes = null;

	private String[] mPhotoIds = null;

	private String[] mVideoIds = null;

	private boolean mAutoSyncActivated = false;


    /**
     * True as soon as any id is 4096, 8192 or 8388608; a null or empty array gives false.
     */
    private boolean isMediaSelected(int[] a_dbId) {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isMediaSelected");}

    	if(a_dbId!=null && a_dbId.length>0) {

    		for(int iCount=0;iCount<a_dbId.length; iCount++) {
    			switch(a_dbId[iCount]) {
    				case 4096:
    				case 8192:
    				case 8388608:
    					if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isMediaSelected TRUE");}
    					return true;

    			}
    		}
    	}
    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isMediaSelected FALSE");}
    	return false;
    }


    /**
     * startServicePingConnection
     *
     */
    private void startServicePingConnection(){

         if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - startServicePingConnection");}

         // The flag is only set when binding succeeds, so a failed bind is retried on the next
         // call and a successful one is never repeated.
         if(_servicePingConnection!=null) {
           if(!_bIsServiceConnectionEnabled) {
              _bIsServiceConnectionEnabled =_servicePingConnection.start();
           }

         }
    }

    /**
     * True as soon as any id is 2 or 2048; a null or empty array gives false.
     */
    private boolean isNonMediaSelected(int[] a_dbId) {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isNonMediaSelected");}

    	if(a_dbId!=null && a_dbId.length>0) {

    		for(int iCount=0;iCount<a_dbId.length; iCount++) {

    			switch(a_dbId[iCount]) {


    				case 2:
      				case 2048:
    					if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isNonMediaSelected TRUE");}
    					return true;

    			}

    		}
    	}
    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isNonMediaSelected FALSE");}
    	return false;
    }


    /**
     * isDbSelected
     * @return true if a_DbId present in a_dbIds
     */
    private boolean isDbSelected(int[] a_dbIds,int a_dbId) {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isDbSelected  a_dbId  - "+ a_dbId);}

    	if(a_dbIds!= null && a_dbIds.length>0) {
    		for(int iCount=0;iCount<a_dbIds.length;iCount++) {
    			if(a_dbIds[iCount] == a_dbId) {

    				if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isDbSelected  "+a_dbId+" selected");}
    				return true;
    			}
    		}
    	}

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isDbSelected  "+a_dbId+" not selected");}

    	return false;
    }



    private void removeDbFromPreference(int[] a_dbIds,int a_dbId) {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - removeDbFromPreference a_dbId  - "+ a_dbId);}


    	if(isDbSelected(a_dbIds,a_dbId)) {

    		// Sized for exactly one removal, so a_dbIds must hold a_dbId only once; isDbSelected
    		// above guarantees at least one match.
    		int[] new_dbIds = new int[a_dbIds.length-1];
    		int dbsId = 0;
    		int pos = 0;
  		    for(int iCount=0;iCount<a_dbIds.length;iCount++) {

  			    if(a_dbIds[iCount]==a_dbId) {

  				    if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - removeDbFromPreference DB removed a_dbIds[i]  - "+ a_dbIds[iCount]);}
  			    }

  			    else {
  			    	new_dbIds[pos] = a_dbIds[iCount];
  			    	// The kept ids are ORed into one bit mask, e.g. remaining ids 2 and 4096 store
  			    	// 4098.
  			    	dbsId |=  new_dbIds[pos];
  			    	pos++;

  			    }
  		    }
  		    if(AppConfig.DEBUG){Log.i("CLONEPHONE_SRV", "MainActivity - removeDbFromPreference Old DB Ids - "+ Arrays.toString(a_dbIds)+" New DBIds -  "+Arrays.toString(new_dbIds));}

  		    // The same mask is written to both the selection and the auto-sync selection, and
  		    // initializeDbIds then reloads the fields from these preferences.
  		    PreferencesManager.setInt(this, "Settings", "dbsselection", dbsId);

  		    PreferencesManager.setInt(this, "Settings", "dbsselectionautosync", dbsId);
  		    initializeDbIds();

  		    //disable the auto sync if calendar removed and enabled
  		    if(mAutoSyncActivated && a_dbId == 2048) {

  		    	 //unset syncAtChange
  		    	SyncCalendarObserver.unsetSyncAtChange(mContext);

  		    }

    	}
    	else {
    		if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - removeDbFromPreference DB Not Selected  a_dbId - "+a_dbId);}
    	}
    }


    private void onRestoreComplete() {

    	// Sync parameters are cleared before the restore controller's error and quick-restore
    	// flags are reset.
    	resetSyncParams();

        resetRestoreController();
    }


    private void resetRestoreController() {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity -  resetRestoreController calling setQuickRestore false");}

    	mRestoreController.setError(false);

    	mRestoreController.setQuickRestore(false);

	}

    /**
     * Reset member variable
     *
     */
    private void resetSyncParams(){

      if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity -  resetSyncParams ");}

	  // Defaults to a backup with action 1 and no ids, so the next run starts from these values.
	  mSyncMainType = "backup";
	  mSyncAction = 1;
	  mDbIds = null;
      mSyncModes = null;
	  mPhotoIds = null;
	  mVideoIds = null;
    }


  private String getDeleteDbString(int[] a_SelectedDbIds,int a_DbId) {

        if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - getDeleteDbString  a_DbId - "+a_DbId);}

        String deleteRequestParam=getDeleteRequestParams(false,a_SelectedDbIds,a_DbId);

        if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - getDeleteDbString  deleteRequestSTring - "+deleteRequestParam);}

        return deleteRequestParam;


     }

  private String getDeleteRequestParams(boolean a_MediaOnly, int[] a_SelectedDbIds,int a_DbId) {

        if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - getDeleteRequestParams  a_DbId - "+a_DbId);}

    	List <Integer>selectedDbIds = new  ArrayList <Integer>();

    	// With a_DbId of -1 the selected ids are excluded and every other id with server data is
    	// listed. With a specific id nothing is excluded, and only that id's name is returned, or
    	// an empty string if it has no server data.
    	if(a_SelectedDbIds!=null && a_DbId==-1) {
    	  for(int iCount=0;iCount<a_SelectedDbIds.length;iCount++) {
    		  selectedDbIds.add(a_SelectedDbIds[iCount]);
    	  }
    	}


        // Only ids in this resource array are considered; ids outside the switch below are
        // skipped.
        int[] allDbIds = getResources().getIntArray(R.array.databasesToBackup);

  		StringBuffer unSelectedDb =new StringBuffer();

  		for(int iCount=0;iCount<allDbIds.length;iCount++) {

  			if(!selectedDbIds.contains(allDbIds[iCount])) {

  				switch(allDbIds[iCount]) {
				    case 2:

						   // Ids 2 and 2048 are left out when a_MediaOnly is true; the other three
						   // cases ignore that flag.
						   if(!a_MediaOnly && IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_contact);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_contact));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;
				    case 2048:

						   if(!a_MediaOnly && IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_event);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_event));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;

                    case 4096:

						   if(IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_photo);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_photo));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;

                    case 8192:

						   if(IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_video);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_video));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;

                   case 8388608:

						   if(IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_music);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_music));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;



  				}

  			}

  		}
  		if(unSelectedDb.length()>0) {

  			// Drops the trailing ", " and turns the last remaining separator into " and ", e.g.
  			// "A, B, C, " becomes "A, B and C". A single name keeps no separator.
  			unSelectedDb.delete(unSelectedDb.length()-2, unSelectedDb.length());
  			int index = unSelectedDb.lastIndexOf(", ");
  			if(index!=-1) {
  			  unSelectedDb.replace(index, index+", ".length(), " and ");
  			}
		}

  		return unSelectedDb.toString();

   }

   private boolean IsDataInServer(int a_DbId) {
	   final String methodName="IsDataInServer ";
	   if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - "+methodName+" "+a_DbId);}

	   long count=0;

	   // An empty or missing table map counts as no data for every id, so the caller lists
	   // nothing.
	   if(mMainFlowController.mRetrievedStorage.mStorageTables!=null && mMainFlowController.mRetrievedStorage.mStorageTables.size()>0) {
	     // Each id is read from its own table key: 2048 from 0x8, 4096 from 0x20, 8192 from 0x40,
	     // 8388608 from 0x10 and 2 from 0x4. Any other id stays at zero.
	     switch (a_DbId) {
		   case 2048:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x8)) {
			     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x8).getNumber());
			   }
			   break;
		   case 4096:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x20)) {
				     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x20).getNumber());
				 }
			   break;
		   case 8192:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x40)) {
				     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x40).getNumber());
				 }
			   break;
		   case 8388608:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x10)) {
				     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x10).getNumber());
				 }
			   break;
		   case 2:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x4)) {
				     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x4).getNumber());
				 }
			   break;
		   default :
	   }
	 }
	 else {
		 if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - "+methodName+"storagetable not created ");}
	 }

	 if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - "+methodName+" "+a_DbId+"  count - "+count);}
	 // Only a strictly positive count means data exists on the server.
	 if(count>0) {
		 return true;
	 }

	 return false;
   }


	@Override
	public void manageCalendarState(int a_state) {

		if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - manageCalendarState with state "+a_state);}

		// State 5 asks the user to confirm removal, state 6 opens the calendar picker, and any
		// other state sends the delete request directly.
		switch (a_state) {

			case 5:
				showPopupForCalendarRemovedDecided();
				break;

			case 6:
				// Launch the calendar selection!
				Intent intent = new Intent(MainActivity.this, CalendarSelection.class);
				intent.putExtra("allow_selection", true);
				// The result comes back to onActivityResult under request code 27.
				startActivityForResult(intent, 27);
				break;

			default:
				deleteRequest(false,false);
				break;
		}
	}

	private void showPopupForCalendarRemovedDecided() {

		// Get calendar infos
		CalendarTools.TCalendar calendar = CalendarTools.TCalendar.loadFromPrefs(this);
		// Stays null when no calendar name is stored, so the popup shows no calendar-specific
		// text.
		String message = null;
		if(!TextUtils.isEmpty(calendar._name)){
			message = getResources().getString(R.string.calendar_removed_decided_text, calendar._name);
		}
		// The answer comes back under request code 32.
		PopupActivity.launchPopupNoTitle(this, message, R.string.button_yes, R.string.button_no, 32);
	}


	public void freezeUI(boolean a_freeze) {
	     // Does nothing until the wait animation view has been set.
	     if(mWaitAnimation!=null) {
	    	 if(a_freeze) {
	    	   mWaitAnimation.setVisibility(View.VISIBLE);
	    	 }
	    	 else {
	    	   mWaitAnimation.setVisibility(View.GONE);
	    	 }
	     }
	}


    private class ServicePingConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - ServicePingConnection onServiceConnected - " + name.getClassName());}

            // When a sync is already running, the listener is registered with the default
            // overload; otherwise the two flags are passed as false.
            boolean isSyncInProgress = SyncCoreServices.isSyncing(mContext);

			if (isSyncInProgress) {
				ClonePhone.mSyncObserver.registerSyncListener(mHandler);

			}
			else {

				ClonePhone.mSyncObserver.registerSyncListener(mHandler, false, false);
			}

			// The receiver is registered on connect and unregistered on disconnect, so it follows
			// the binding's lifetime.
			registerSyncReceiver();

		}


        @Override
        public void onServiceDisconnected(ComponentName name) {
            if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - ServicePingConnection onServiceDisconnected - " + name.getClassName());}

			// Pending results are handled before the listener is unregistered, while it can still
			// be reached.
			manageSyncResultOnDisconnection();
			ClonePhone.mSyncObserver.unregisterSyncListener();

			unregisterSyncReceiver();
        }

        public boolean start() {
           if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - ServicePingConnection start");}

			boolean bRet;

			bRet = DeviceService.bindService(getApplicationContext(), BackupService.class, null,
					_servicePingConnection);

           if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - start bRet "+bRet);}

           return bRet;
        }

        public void stop() {
            if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - ServicePingConnection stop");}

        	// Unbinds only after a successful start.
        	if (_bIsServiceConnectionEnabled) {
                if (null != _servicePingConnection) {
                    getApplicationContext().unbindService(_servicePingConnection);
                }
            }
        }

    }


}

/*
 * Shows a progress dialog for an import carried out by a background service. The dialog registers
 * a UIImportBroadcastReceiver with itself as listener. That receiver calls the Import* methods to
 * set the total, add progress and finish. Progress is added up in a field and pushed to the bar
 * through a Handler post.
 */
package com.dalvato.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.DeviceService;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

public class ImportProgressDialog extends ProgressDialog implements BImportAbstract.IImportUIListener
{    
	private final static String TAG = "ImportProgressDialog - ";
	
	private Context mContext;
	private UIImportBroadcastReceiver mImportBroadcastReceiver = null;

    /**
     * Created with the dialog, so progress updates run on the looper of the thread that built it.
     */
    private Handler mHandler = new Handler();
	
	public ImportProgressDialog(Context a_Context)
	{
		super(a_Context);
		
		mContext = a_Context;
		mImportBroadcastReceiver = new UIImportBroadcastReceiver (mContext, this);
	}
    
    public void startServiceAndImport()
    {
		if(AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "startServiceAndImport");
    	
		// Starts DeviceService for the "SimManager" component, which drives the callbacks below.
		DeviceService.startService(mContext, "SimManager", null);
    }

    private void stopImportation()
    {
		if(AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "stopImportation");
		mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.impl.SimManager.action.importclose"));
    }

	@Override
	public void ImportEnd(int aiImportNoteCount)
	{
		// Unregisters the receiver before dismissing, so no further updates arrive for a closed
		// dialog.
		mImportBroadcastReceiver.close();

		this.dismiss();
	}
	
	@Override
	public void ImportIncrementProgressBy(int aiProgress)
	{
		// Increments add up, so the bar shows the running total rather than the last increment.
		miCurrentProgression = miCurrentProgression + aiProgress;
		mHandler.post(mUpdateProgressBar);
	}

	@Override
	public void ImportsetCount(int max)
	{
		// A total of zero or less cancels the dialog, because there is nothing to show progress
		// for.
		if(max <=0)
		{
			this.cancel();
		}
		else
		{
			this.setMax(max);
		}
	}
	
	private int miCurrentProgression = 0;
	
	private final Runnable mUpdateProgressBar = new Runnable()
	{
        @Override
        public void run()
        {
    		if(miCurrentProgression >= 0) 
    		{
    			ImportProgressDialog.this.setProgress(miCurrentProgression);
    		}
        }
    };

	@Override
	public void ImportsetItemName(String filename)
	{
	}

	@Override
	public void ImportsetText(int resid)
	{
	}
	
	@Override
	public void ImportStep()
	{
	}

}

/*
 * Full-screen alarm screen that lets the user stop an alarm through AdminManager. If the launching
 * intent carries a positive "alarm_timeout", a background thread sleeps that long, then stops the
 * alarm and closes the screen on its own. The stop button does the same at once, so stopAlarm can
 * be called twice when both paths run.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.AdminManager;

import uk.co.ee.clonephone.R;

public class AlarmActivity extends Activity
{
    private static final String  TAG      = "AlarmActivity - ";
    private Context              mContext = this;
    /**
     * Static, so the value is shared across all instances and keeps the last positive timeout
     * seen.
     */
    private static int           _timeout = -1;


    @Override
    public void onCreate(Bundle icicle)
    {
	if (AppConfig.DEBUG)
	{
	    Log.d("CLONEPHONE", TAG + "onCreate");
	}
	super.onCreate(icicle);

	// without title
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.alarm_activity);

	try
	{
	    initFonts();
	}
	catch (Exception e)
	{
	    Log.e("CLONEPHONE", TAG + " onCreate ", e);
	}

	TextView txt = (TextView) findViewById(R.id.sectionTitleText);
	txt.setText(R.string.header_clone_phone);

	// retrieve alarm timeout data from intent
	Intent intent = getIntent();	
	// The timeout is in milliseconds, because it is passed straight to Thread.sleep. A missing
	// extra gives -1 and zero is also ignored, so neither case starts the auto-stop thread.
	int timeout = intent.getIntExtra("alarm_timeout", -1);
	if(timeout > 0){
	    _timeout = timeout;
	    Thread oThread = new Thread(new Runnable() {
		@Override
		public void run() {
		    //wait for alarm timeout then stop the alarm
		    try{
	                Thread.sleep(_timeout);
		    }catch(InterruptedException e1) {
			// An interruption only cuts the wait short; the alarm is still stopped and the
			// activity finished right after.
			Log.e("CLONEPHONE", TAG + "lockAndWipe: sleep exception", e1);
		    }
		    AdminManager.stopAlarm(mContext);
		    finish();
		}
	    });
	    oThread.start();
	
	}
	
	Button stopAlarm = (Button) findViewById(R.id.stopAlarm);
	stopAlarm.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View a_View) {		
		AdminManager.stopAlarm(mContext);
		finish();
	    }
	});	
    }

    /**
     * init fonts for display texts
     */
    private void initFonts() {

	// The section title and the stop button share the same asset font.
	Typeface font;
	
	//the section title
	font = Typeface.createFromAsset(getAssets(), "fonts/ee_nobblee_bold.otf");
	TextView txt = (TextView) findViewById(R.id.sectionTitleText);
	txt.setTypeface(font);
	
	//the stop alarm button
	TextView txt1 = (TextView) findViewById(R.id.stopAlarm);
	txt1.setTypeface(font);
	
    }

}

/*
 * Shows the legal notice in a full-screen WebView. onCreate starts an AsyncTask that reads the raw
 * HTML resource off the main thread and decodes it as UTF-8. It then hands the text to the WebView
 * in onPostExecute on the UI thread.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.dalvato.app.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import uk.co.ee.clonephone.R;

public class AboutNoticeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	//without title
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	// requestWindowFeature has to come before setContentView, or Android rejects the feature
	// request.
	setContentView(R.layout.about_notice_activity);

	RawDataAyncLoader loader = new RawDataAyncLoader();
	loader.execute(R.raw.legal_notice);
    }

    /**
     * Load data raw from resources and put into returned HTML String
     * @param resourceId the resourceId
     * @return the Html String text
     */    
    protected String  getRawRessourcesString(int resourceId){
	// Reads the resource one byte at a time into memory. If an IOException occurs, the bytes read
	// so far are still decoded and returned. The method returns null only when UTF-8 decoding is
	// unavailable.
	InputStream inputStream = getResources().openRawResource(resourceId);
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	int value = 0;
	try {
	    value = inputStream.read();
	    while (value != -1) {
		outputStream.write(value);
		value = inputStream.read();
	    }
	    inputStream.close();
	} catch (IOException e) {
	    if (AppConfig.DEBUG) {
		Log.e("CLONEPHONE", " getRawRessourcesString ", e);
	    }
	}

	String ret = null;
	try {
	    ret = outputStream.toString("utf-8");
	} catch (UnsupportedEncodingException e) {
	    if (AppConfig.DEBUG) {
		Log.e("CLONEPHONE", " getRawRessourcesString ", e);
	    }
	}
	return ret;
    }

    /**
     * AsyncLoader for data raw resources
     */
    private class RawDataAyncLoader extends AsyncTask<Integer, Void, String> {

	@Override
	protected String doInBackground(Integer... params) {
	    // Only the first parameter is used, so the task expects exactly one resource id.
	    int id = params[0];
	    return getRawRessourcesString(id);
	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    // A null result leaves the WebView empty. A missing WebView view is skipped rather than
	    // crashing.
	    if (result != null) {
		WebView webview = (WebView) findViewById(R.id.legal_notice_webview);
		if (webview != null) {
		    // The null base URL means the HTML is loaded with no base for relative links.
		    webview.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
		}
	    }
	}
    }
}

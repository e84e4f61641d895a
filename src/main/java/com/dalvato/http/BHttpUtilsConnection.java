package com.dalvato.http;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Handling an http connection.
 * 
 */
public class BHttpUtilsConnection {
	
	/** Log message prefix */
	private static final String TAG = "BHttpUtilsConnection - ";
	
	/** The HTTP client used to send data */
	private DefaultHttpClient mHttpClient;
	
	/** Connection used as post */
	protected HttpPost mHttpPost;
	
	
	/**
	 * Get the default HTTP client.
	 * 
	 * @return the default HTTP client.
	 */
	protected DefaultHttpClient getHttpClient() {
		if (mHttpClient != null) {
			return mHttpClient;
		} else {
			mHttpClient = new DefaultHttpClient();
			HttpParams httpParams = mHttpClient.getParams();
	
			// Set once when the client is built; the cached client keeps HTTP/1.1 until it is
			// dropped after a failure.
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
			
			return mHttpClient;
		}
	}

	/**
	 * Get the default HTTP post.
	 * 
	 * @return the default HTTP post.
	 */
	protected HttpPost getHttpPost() {
		// One HttpPost is shared by every post call until close drops it; each call overwrites its
		// URI and, when data is given, its entity.
		if (mHttpPost != null) {
			return mHttpPost;
		} else {
			mHttpPost = new HttpPost();
			return mHttpPost;
		}
	}
	
	/**
	 * Send the request via POST.
	 * 
	 * @param a_Url			The url where to send data
	 * @param a_Data		The data to be send
	 * @return			The data receive from web
	 * @throws IOException if an error occur during the transport
	 */
	public byte[] post(final String a_Url, final byte[] a_Data) throws IOException, SyncException {
		return post(a_Url, a_Data, null);
	}
	
	/**
	 * Download a picture and re-encode it as PNG.
	 * 
	 * @param a_Url		The url of the picture
	 * @return			The PNG data, or null if the picture could not be decoded
	 * @throws IOException if an error occur during the transport
	 */
	public byte[] getPicture(final String a_Url) throws IOException, SyncException {
		byte[] 				result;
		InputStream 		picture;
		Bitmap 				bitmap;
		ByteArrayOutputStream 	byteArrayOutputStream;
		HttpResponse 		httpResponse;
		DefaultHttpClient 	httpClient;
		HttpEntity 			httpEntity;
		
		result = null;
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE",TAG+"getPicture: at URL="+a_Url);
		
		HttpGet getRequest = new HttpGet();	    
		getRequest.setURI(URI.create(a_Url));
	   	httpClient = getHttpClient();
		try {
			httpResponse = httpClient.execute(getRequest);
			httpEntity = httpResponse.getEntity();
			picture = (httpEntity != null) ? httpEntity.getContent() : null;

			// Returns null when the bytes cannot be decoded as an image; the method then returns
			// null rather than throwing.
			bitmap = BitmapFactory.decodeStream(picture);
			if (bitmap != null) {
				byteArrayOutputStream = new ByteArrayOutputStream();
				if (byteArrayOutputStream != null) {
					// PNG is lossless, so the quality value of 100 has no effect.
					bitmap.compress(CompressFormat.PNG, 100, byteArrayOutputStream);
					result = byteArrayOutputStream.toByteArray();
				}
			}
		} catch (Exception e) {
			// Dropping the cached client makes the next getHttpClient call build a fresh one.
			mHttpClient = null;
			// Any failure, including a decode error, reaches the caller as an IOException carrying
			// only the message.
			throw new IOException(e.getLocalizedMessage());
		}
		
		return result;
	}

	
	
	/**
	 * Send the request via POST.
	 * 
	 * @param a_Url			The url where to send data
	 * @param a_Data		The data to be send
	 * @param a_Encoding	The encoding to used
	 * @return			The data receive from web
	 * @throws IOException if an error occur during the transport
	 */
	public byte[] post(final String a_Url, final byte[] a_Data, final String a_Encoding) throws IOException, SyncException {
		byte[] result;
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE",TAG+"send: at URL="+a_Url+ " with encoding="+a_Encoding);
		
		HttpPost post = getHttpPost();
		post.setURI(URI.create(a_Url));
		
		// With null data the shared post keeps whatever entity a previous call set.
		if (a_Data != null) {
			HttpEntity body = new ByteArrayEntity(a_Data);
			post.setEntity(body);
		}
		
		try {
			DefaultHttpClient client = getHttpClient();

			// BasicResponseHandler throws for status codes of 300 and above, so those end in the
			// IOException below.
			String response = client.execute(post, new BasicResponseHandler());

			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE",TAG+"send: result="+response);
			// A response without a body, such as 204, gives an empty result. A null or empty
			// encoding uses the platform default charset.
			if (response == null)
				result = new byte[0];
			else if (TextUtils.isEmpty(a_Encoding)) 
				result = response.getBytes();
			else 
				result = response.getBytes(a_Encoding);
		} catch (Exception e) {
			mHttpClient = null;
			throw new IOException(e.getLocalizedMessage());
		}
		
		return result;
	}
	
	/**
	 * Open any appropriate Object
	 */
	public void open() {
    	if (AppConfig.DEBUG)
    		Log.d("CLONEPHONE",TAG+"open");
		mHttpClient = getHttpClient();
		mHttpPost = getHttpPost();
	}
	
	/**
	 * Close any appropriate Object
	 */
	public void close() {
    	if (AppConfig.DEBUG)
    		Log.d("CLONEPHONE",TAG+"close");
		if (mHttpPost != null) {
			// Aborting cancels a request in progress on the shared post; the client itself stays
			// cached.
			mHttpPost.abort();
			mHttpPost = null;
		}
	}
}

package com.dalvato.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.tools.IoUtils;
import com.dalvato.utils.BCompress;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract class to manage HTTP connection.
 */
public abstract class BAbstractHttpConnection {
	/** Logging tag */
    private static final String TAG = "BAbstractHttpConnection - ";
    protected static final String HTTP_HEADER_FIELD_CONTENT_TYPE = "Content-Type";
	protected static final String HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH = "x-vox-content-length";
	protected static final String HTTP_HEADER_FIELD_X_VOX_COMPRESSED_LEN = "x-vox-compressed-len";
	protected static final String HTTP_HEADER_FIELD_CONTENT_ENCODING = "Content-Encoding";
	protected static final String HTTP_HEADER_FIELD_USER_AGENT = "user-agent";
	protected static final String HTTP_HEADER_FIELD_ACCEPT_ENCODING = "Accept-Encoding";
	protected static final String ENCODING_GZIP = "gzip";
	private static final int SOCKET_TIMEOUT = 60000;
	/** minimum number of bytes to gzip in a post for sync */
	protected static final long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;
	/** number of HTTP retries on a failed attempt */
	protected static final int NUMBER_OF_RETRIES = 1;
	/** HTTP content-type message in the request */
	protected static final String DEFAULT_CONTENT_TYPE = "application/vnd.syncml+wbxml";
	/** HTTP user-agent message in the request */
	protected static final String DEFAULT_USER_AGENT = "";
	protected String _syncType;
	/** HTTP content-type message in the request */
	protected String _contentType;
	// Number of data sent through the GPRS/WIFI network	
	protected int _sizeSent;
	// Number of data received through the GPRS/WIFI network
	protected int _sizeReceived;
	protected boolean _resume;
	// length to upload (if compression enabled)
	protected long _nUncompressPostLen = -1;
	protected ITransportParams _httpParams;
	protected int _msgId;
	/** stop the upload or download in progress */
	protected boolean _stop;
	protected Context _context;
	
	protected Context getContext(){
		return _context;
	}	

    /**
     * Load parameter needed for connection
     */
    protected BAbstractHttpConnection(Context aContext, ITransportParams a_HttpParams) {
        _httpParams = a_HttpParams;
        _sizeSent = 0;
        _sizeReceived = 0;
        _context = aContext;
        // A null argument is replaced here, so the rest of the class can usually rely on
        // _httpParams being set.
        if (_httpParams == null) {
        	_httpParams = BTransportParamsFactory.create();
        }
    }
    
    public void initConnection(){
    	
    }
    
	public void setHttpParms(ITransportParams a_Params) {
		_httpParams = a_Params;
	}

	/**
	 * Returns the number of bytes received
	 * 
	 * 
	 * @return number of bytes received
	 */	
	public int getSizeReceived() {
		return _sizeReceived;
	}

	/**
	 * Returns the number of bytes sent
	 * 
	 * 
	 * @return number of bytes sent
	 */	
	public int getSizeSent() {
		return _sizeSent;
	}
	
	public void setSyncType(String a_SyncType) {
		_syncType = a_SyncType;
	}

	public void setResume(boolean a_Resume) {
		_resume = a_Resume;
	}

	/**
	 * Stop transport 
	 */
	public void stop() {
		// Closing first interrupts a send in progress. Setting _stop stops the retry loop in
		// sendRequest from starting another attempt.
		closeHttpConnection();
		_stop = true;
	}
	
	/**
	 * Hook for subclasses. Returning 0 means retries in sendRequest follow each other without
	 * pause.
	 */
	protected int getRetryDelay() {
		return 0;
	}
	
	protected int getAdaptativeDelay() {
		return -1;
	}
	protected void onRequestSuccess(){}
	
	protected Integer getSocketTimeout(){
		int nSocketTimeout = SOCKET_TIMEOUT;
		
		if(_httpParams != null) {
			nSocketTimeout = _httpParams.getSocketTimeout();
		}
		
		// The 60000 ms default applies only when _httpParams is null. Otherwise the parameters'
		// value is used even if it is 0.
		return new Integer(nSocketTimeout);
	}
	/**
	 * checks if proxy management is enabled.
	 * 
	 * @return true if proxy management is enabled in the transport parameters
	 */
	protected boolean isProxyManagementEnabled() {
		boolean bProxyManagementEnabled = false;
		
		if(_httpParams != null) {
			bProxyManagementEnabled = _httpParams.isProxyManagementEnabled();
		}

		return bProxyManagementEnabled;
	}
	
	protected abstract void closeHttpConnection();
	protected abstract Object getClient();
	
	/**
	 * @return the data to be read as a result of the connection
	 */
	public abstract byte[] getResult();
	
	/**
	 * Set the HTTP header fields of the request
	 * 
	 * @param a_ContentLength length of the data to be posted
	 */
	protected void setHTTPHeaderFields(int a_ContentLength) {
		String sContentType = DEFAULT_CONTENT_TYPE;
		
		// Example: a 1000-byte body compressed to 400 bytes sends x-vox-compressed-len 400, gzip
		// encoding and x-vox-content-length 1000. An uncompressed body only gets
		// x-vox-content-length.
		if(_nUncompressPostLen > 0) {
			addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_COMPRESSED_LEN, Integer.toString(a_ContentLength));
			addHTTPHeaderField(HTTP_HEADER_FIELD_CONTENT_ENCODING, ENCODING_GZIP);
			addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH, Long.toString(_nUncompressPostLen));
		}
		else {
			addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH, Integer.toString(a_ContentLength));
		}
		
		if(_httpParams != null) {

            // set HTTP User agent
            String sUserAgent = _httpParams.getUserAgent();
            if (sUserAgent != null) {

            	if (AppConfig.DEBUG) BSyncDBLogger.debug("setHTTPHeaderFields: User-Agent: " + sUserAgent);
            	addHTTPHeaderField(HTTP_HEADER_FIELD_USER_AGENT, sUserAgent);
            }
            
            // cookies support
            if(_httpParams.areCookiesEnabled()) {
                _httpParams.setCookies(_context, getClient());
            }
            
            // authentication support
            _httpParams.setupAuthentication(_context, getClient());
            
            Map headers = _httpParams.getHeaders();
            
            // HTTP fields
            if((headers != null) && (headers.size() > 0)) {
            	Iterator entriesMap = headers.entrySet().iterator();
            	while(entriesMap.hasNext()) {
            		// The map is raw, so a key or value that is not a String throws
            		// ClassCastException here.
            		Map.Entry entryMap = (Map.Entry)entriesMap.next();
            		String sKey = (String)entryMap.getKey();
            		String sValue = (String)entryMap.getValue();
            		// only add HTTP header fields data if we have something
            		if(sValue != null) {
                		addHTTPHeaderField(sKey, sValue);
            		}
            		else {
    					if (AppConfig.DEBUG) BSyncDBLogger.debug("setHTTPHeaderFields: HTTP Header Field cancelled as key " + sKey + " is set to null");            			
            		}
            	}
            }
            
            // A null content type keeps the SyncML default. An empty string suppresses the
            // Content-Type header through the check below.
            if(_httpParams.getContentType() != null) {
            	sContentType = _httpParams.getContentType();
            }

		}
		
		if(!TextUtils.isEmpty(sContentType)) {
			if (AppConfig.DEBUG) BSyncDBLogger.debug("setHTTPHeaderFields: " + HTTP_HEADER_FIELD_CONTENT_TYPE + ": " + sContentType);
    		addHTTPHeaderField(HTTP_HEADER_FIELD_CONTENT_TYPE, sContentType);
    	}
		
		// set the Accept-Encoding in case there are something in the response
		if(_httpParams.isCompressionEnabled()) {
			addHTTPHeaderField(HTTP_HEADER_FIELD_ACCEPT_ENCODING, ENCODING_GZIP);
		}
	}
	
    /**
     * Hook for subclasses to pick another URL per attempt. i is the retry count, 0 for the first
     * attempt.
     */
    protected String getNextUrl(String a_Url, int i) {
    
    	return a_Url;
    }
	
	/**
	 * Send the request and read its response
	 * @param a_Url the URL to connect to
	 * @param a_Data the body of the POST
	 * @return the size of the response
	 * @throws IOException 
	 * @throws BHttpException 
	 */
	public int sendRequest(String a_Url, byte[] a_Data) throws IOException, BHttpException {
    	return sendRequest(a_Url, a_Data, true);
    }

	public int sendRequest(String a_Url, byte[] a_Data, boolean a_ReadResponse) throws IOException, BHttpException {
		int nLen = 0;
	
		// Reset on every call so the headers never report compression left over from a previous
		// request.
		_nUncompressPostLen = -1;
		
		// Compress the data to send if compression is enabled and the data is large enough
		if (_httpParams.isCompressionEnabled() && (a_Data != null) && (a_Data.length > DEFAULT_SYNC_MIN_GZIP_BYTES)) {
    		byte[] nzipData = BCompress.gzip(a_Data);
    		if (AppConfig.DEBUG) BSyncDBLogger.debug("sendRequest: gzip POST " + (nzipData != null ? a_Data.length + " --> " + nzipData.length : "null"));
    		// The compressed body is kept only when it is strictly smaller. Bodies of 256 bytes or
    		// less are never compressed.
    		if ((nzipData != null) && (nzipData.length < a_Data.length)) {
    			_nUncompressPostLen = a_Data.length;
    			a_Data = nzipData;
    		}
    	}
		
		// Incremented once per request, not once per retry.
		_msgId++;
		int nRedoCount = 0;
        // Ends on success, on a rethrown exception, or when stop() was called. If stopped before
        // any send completes, 0 is returned.
        while(!_stop) {
        	
            String strURL = getNextUrl(a_Url, nRedoCount);
            
            // Let the device add its own URL parameters
            if( DeviceFactory.getInstance() != null ){
               strURL = DeviceFactory.getInstance().addUrlParameters(strURL, _httpParams);
            }
            
            if (_httpParams != null) {
                // Receives the URL as given, not the one returned by getNextUrl or the device. It
                // runs before every attempt, so cookies are reloaded and the response code reset
                // each time.
                _httpParams.setupRequest(_context, a_Url);
            }
        	try {
				nLen = send(strURL, a_Data, a_ReadResponse);
            	break;
            }
		    catch( HttpRedirectException ex )
		    {
		       // Redirects are passed to the caller and never retried.
		       throw ex;
		    }
		    catch (BHttpException ex) {
		    	// These types do not count against the retry limit and loop again without the
		    	// retry delay, as long as the transport allows it.
		    	if (ex.getExceptionType() == 25 || ex.getExceptionType() == 26) {
		    		// retry only if the transport allows it now
		    		if (_httpParams == null || !_httpParams.allowRetryNow(getContext(), getClient())) {
		    			throw ex;
		    		}
		    	}
		    	else {
		    		if(AppConfig.DEBUG) BSyncDBLogger.error("redo = " + (nRedoCount+1));
		    		nRedoCount++;
		    		
			    	if (_httpParams == null) {
		    			// The limit counts retries, not attempts. Example: 1 retry allows two
		    			// sends, and BBasicTransportParams' default of 0 allows one. Type 23 is
		    			// never retried.
		    			if (nRedoCount > NUMBER_OF_RETRIES || ex.getExceptionType() == 23) {
		    				throw ex;
		    			}
	    			}
		    		else {
		    			if (nRedoCount > _httpParams.getConnectionRetries() || ex.getExceptionType() == 23) {
		    				throw ex;
		    			}
		    		}
		    		
		        	try {
		        		// An interrupted sleep is only logged, and the loop goes on to the next
		        		// attempt.
		        		Thread.sleep(getRetryDelay());
		        	}
		        	catch(Exception exIgnore) {
		        		if(AppConfig.DEBUG) BSyncDBLogger.error(exIgnore);
		        	}
		    	}
		    } catch (IOException ex) {
	    		// I/O failures are not retried.
	    		throw ex;
			}
        }
        
        return nLen;
	}

	protected abstract int send(String a_URL, byte[] a_Data, boolean a_ReadResponse) throws IOException, BHttpException;
	
	/**
	 * Uncompress the response stream if its content-encoding is gzip.
	 */
    public InputStream uncompressResponseIfNeeded(InputStream is, String a_encoding) throws IOException {
    	
    	if(is == null) {
    		if (AppConfig.DEBUG) BSyncDBLogger.debug("uncompressResponse: no input stream.");
    	}
    	else {
    		 if((a_encoding != null) && (a_encoding.indexOf(ENCODING_GZIP) != -1)) {
             	is = BCompress.gunzip(is);
             }
    		 else {
                 if (AppConfig.DEBUG) BSyncDBLogger.debug("uncompressResponse: response not in GZIP - " + ((a_encoding == null) ? "empty": a_encoding));
    		 }
    	}
        
        return is;
    }
    
    /**
	 * Read the HTTPResponse's stream and store it into the response buffer
	 * 
	 * @param a_bNoError
	 *            true if the caller will look for errors in the response stream
	 * @return the number of bytes read
	 * @throws IOException
	 * @throws BHttpException
	 */
    protected int readResponse(InputStream input, int aLength, String aContentSize, String aContentEncoding, boolean a_bNoError) throws IOException, BHttpException
{
	// Size received
	int len = 0;
	int bytesRead = 0;

	// if callers wants to read the stream to get an error code,
	// a buffer has been previously allocated to receive the result.
	byte[] buffer = getReadableBuffer(a_bNoError);
	try
	{
		// De-compress the response if needed
		{
			InputStream isUncompressed = uncompressResponseIfNeeded(input, aContentEncoding);
			
			// Use the given content size when no length is known and the stream was not uncompressed
			len = aLength;
			// The given size describes the bytes on the wire. After gunzip it would cut the
			// expanded data short, so in that case the length stays unknown.
			if((len == -1) && (isUncompressed == input) && (!TextUtils.isEmpty(aContentSize))) {			
				len = Integer.parseInt(aContentSize);
			}
			
			input = isUncompressed;
		}

		// If the caller provides its own buffer then we trust its size
		// and we shall not read bigger responses.
		
		if((len > 0) || (buffer != null)) {
			
			int bufferRead = 0;
			if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "BAbstractHttpConnection - readResponse len "+len);
			if (buffer == null)
			{
				// Collect the response as it arrives, up to the announced length
				ByteArrayOutputStream ba = new ByteArrayOutputStream(Math.min(len, 8192));
				byte[] chunk = new byte[8192];
				int chunkCount = 0;
				while ((bytesRead < len) && (chunkCount != -1))
				{
					// Reads stop at len bytes or at end of stream. A read returning 0 does not end
					// the loop.
					chunkCount = input.read(chunk, 0, Math.min(chunk.length, len - bytesRead));
					if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "BAbstractHttpConnection - readResponse input.read "+chunkCount);
					if (chunkCount > 0)
					{
						ba.write(chunk, 0, chunkCount);
						bytesRead += chunkCount;
					}
				}
				buffer = ba.toByteArray();
				len = bytesRead;
			}
			else if (len > buffer.length)
			{
				Log.e("CLONEPHONE_SRV",TAG + "BHttpConnection.send(): size received greater than max expected (" + len + ", " + buffer.length + ")");
				// Data beyond the caller's buffer is left unread.
				len = buffer.length;
			}
			else
			{
				// In all cases we shall read as much as possible, so if content length
				// is not found we shall attempt to read as much as buffer size.
				//
				if (len == -1)
				{
					// With no known length, the caller's buffer is filled as far as the stream
					// allows.
					len = buffer.length;
				}
			}				
			
			int count = 0;
			while ((bytesRead < len) && (count != -1))
			{
				bufferRead = len - bytesRead;
				count = input.read(buffer, bytesRead, bufferRead);
				if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "BAbstractHttpConnection - readResponse input.read "+count);
				if (count > 0)
				{
					bytesRead += count;
				}
			}
			// Counts bytes after decompression, not bytes on the wire.
			_sizeReceived += bytesRead;
		}
		else {
			if (input != null)
			{
				if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "BAbstractHttpConnection - readResponse IoUtils.copy");
				
				// No length and no caller buffer: the whole stream is read to its end.
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				IoUtils.copy(input, ba);
				buffer = ba.toByteArray();
				bytesRead = len = buffer.length;
				if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "BAbstractHttpConnection - readResponse IoUtils.copy len "+len);
			}
			
			// inform caller there is no data received
			if (len <= 0) {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "BAbstractHttpConnection - We receive no data");
				// An empty body is an error only when the caller expects data and the transport
				// forbids empty responses.
				if(a_bNoError && !_httpParams.allowsEmptyResponse()) {
					throw new BHttpException(16, "No data");
				}
			} 
		}
	}
	finally
	{
		if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "BAbstractHttpConnection - BHttpConnection.send(): size received = " + len + ", bytesRead = " + bytesRead);

		// input now refers to the decompressed stream, if any. It is closed on every path, and a
		// close failure is logged rather than thrown.
		if (input != null)
		{
			try {
				input.close();
			} catch (IOException ex) {
				Log.e("CLONEPHONE_SRV", "BAbstractHttpConnection - IOException on inputStream.close().",ex);
			}
		}
	}

	// buffer is still null when there was no input stream and the caller gave no buffer.
	setWritableBuffer(a_bNoError, buffer);

	if (AppConfig.LOG_HTTP_PACKETS && bytesRead > 0)
	{
		logPacket(bytesRead, buffer);
	}

	
	// Return the size received
	return bytesRead;
}
 
    /**
     * Add the field with these values to the HTTP header
     * @param a_strField the header's field
     * @param a_strValue the header's field value
     */
	protected abstract void addHTTPHeaderField(String a_strField, String a_strValue);
	
	/**
	 * @param a_bNoError true if the caller is reading an error message from the connection's stream
	 * @return a new buffer for the request to read
	 */	
	protected abstract byte[] getReadableBuffer(boolean a_bNoError);
	
	/**
	 * Set the response data in the connection member.
	 * 
	 * @param buffer new buffer used to read the response
	 */	
	protected abstract void setWritableBuffer(boolean a_bNoError, byte[] buffer);

	protected abstract void logPacket(int bytesRead, byte[] buffer);

}

/*
 * Static helpers that run one-off HTTP calls, each through a new BHttpConnection from
 * BConnectionFactory. The GET helpers build default params (empty content type, empty responses
 * allowed, 3 retries, 30 s timeout) and return the body as bytes, a String or an unread stream. A
 * reported length of HTTP_RESULT_MAX_SIZE or more is rejected. The multipart post() overloads
 * assemble a form-data body in memory, can add Basic authentication, send it, and return the reply
 * as a String, turning BHttpException into IOException.
 */
package com.dalvato.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.IoUtils;
import com.dalvato.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BHttpUtils {

    /** Default connection timeout */
    private static final int HTTP_TIME_OUT = 30000;

    /**
     *  Maximum size of answer of any http request if received answer is bigger
     *  a BHttpException is thrown.
     */
    private static final int HTTP_RESULT_MAX_SIZE = 200 * 1000;

    private static final String TAG = BHttpUtils.class.getSimpleName() + " - ";

    /**
     * A multipart delimiter line is "--" followed by the boundary declared in Content-Type.
     * POST_SEPARATOR and the closing lines written in post() spell this out literally, so all of
     * them must change together.
     */
    private static final String POST_BOUNDARY = "--------------------------------boundary";
    private static final byte[] POST_SEPARATOR = "----------------------------------boundary\r\n".getBytes();
    private static final byte[] POST_CR_LF = "\r\n".getBytes();

    public static String get(String url, String userAgent) throws IOException {
        // A null or empty body gives ""; other bytes are decoded with the platform default
        // charset.
        String sResult = "";
        byte[] result = getAsBytes(url, userAgent);
        if (result != null && result.length > 0) {
            sResult = new String(result, 0, result.length);
        }
        if(AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "GET result: " + sResult);
        }
        return sResult;
    }

    public static byte[] getAsBytes(String url, String userAgent) throws IOException {
        return getAsBytes(url, userAgent, null);
    }

    private static byte[] getAsBytes(String url, String userAgent, byte[] a_PostData) throws IOException {
        if(AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "GET " + url + (userAgent == null ? "" : " (with userAgent=" + userAgent + ")"));
        }
        // The same default params serve the GET helpers (null data) and post(String, byte[]).
        return getAsBytes(null, url, getHttpParams(userAgent), a_PostData);
    }

    private static BBasicTransportParams getHttpParams(String userAgent) {
        BBasicTransportParams httpParams = new BBasicTransportParams();
        // A null or empty user agent becomes "".
        if (!TextUtils.isEmpty(userAgent)) {
            httpParams.setUserAgent(userAgent);
        } else {
            httpParams.setUserAgent("");
        }
        httpParams.setContentType("");
        httpParams.setAllowEmptyResponse(true);
        httpParams.setConnectionRetries(3);
        httpParams.setConnectionTimeout(HTTP_TIME_OUT);
        return httpParams;
    }

    public static byte[] getAsBytes(Context aContext, String url, ITransportParams a_Params, byte[] a_PostData) throws IOException {
        BHttpConnection manager = BConnectionFactory.createConnection(aContext, null, a_Params);
        if(AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + url);
        }
        int nResultLen = 0;
        try {
            nResultLen = manager.sendRequest(url, a_PostData);
        } catch (BHttpException e) {
            if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "BHttpException: ", e);
            throw e;
        }
        // Checks response size
        if(nResultLen >= HTTP_RESULT_MAX_SIZE) {
            if(AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "GET result (bytes): HTTP_RESULT_MAX_SIZE reached" + nResultLen);
            }
            throw new BHttpException(25);
        }
        byte[] result = manager.getResult();
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "GET result (bytes): " + nResultLen);
        return result;
    }

    public static InputStream getAsStream(String url, String userAgent) throws IOException {
        return getAsStream(null, url, getHttpParams(userAgent), null);
    }

    public static InputStream getAsStream(Context aContext, String url, ITransportParams a_Params, byte[] a_PostData) throws IOException {
        BHttpConnection manager = BConnectionFactory.createConnection(aContext, null, a_Params);
        if(AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + url);
        }
        try {
            // The false flag leaves the body unread, so the returned stream reads straight from
            // the response entity.
            manager.sendRequest(url, a_PostData, false);
        } catch (BHttpException e) {
            if(AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "BHttpException: ", e);
            }
            throw e;
        }
        return manager.getResultAsStream();
    }

    public static String post(String a_Url, byte[] a_Data) throws IOException {
        String sResult = "";
        // Passes a null user agent, which getHttpParams() turns into "".
        byte[] result = getAsBytes(a_Url, null, a_Data);
        if (result != null && result.length > 0) {
            sResult = new String(result, 0, result.length);
        }
        if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "POST result: " + sResult);
        return sResult;
    }

    @SuppressWarnings("unchecked")
    public static String post(String urlBase,
                              Map params,
                              InputStream fileData,
                              String fileContentType,
                              String fileParameterName,
                              String fileName,
                              String userAgent,
                              String login,
                              String password) throws IOException {

        if(AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "POST " + urlBase + ", params=" + params + (userAgent == null ? "" : " (with userAgent=" + userAgent + ")"));
        }

        BBasicTransportParams httpParams = new BBasicTransportParams();
        httpParams.setConnectionTimeout(HTTP_TIME_OUT);
        // The overload called below sets the same multipart content type again.
        httpParams.setContentType("multipart/form-data; boundary=" + POST_BOUNDARY);
        httpParams.setUserAgent(userAgent);
        httpParams.setConnectionRetries(3);

        return post(urlBase, httpParams, params, fileData, fileContentType, fileParameterName, fileName, login, password);
    }

    @SuppressWarnings("unchecked")
    public static String post(String urlBase,
            BBasicTransportParams httpParams,
            Map params,
            InputStream fileData,
            String fileContentType,
            String fileParameterName,
            String fileName,
            String login,
            String password) throws IOException {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "POST " + urlBase + ", params=" + params + ")");

        HashMap map = new HashMap();
        //fill BasicAuth
        String sResult = "";
        if(login != null) {
            // Basic authentication is added only when login is non-null; for example, login a and
            // password b encode the token "a:b".
            String token = login + ":" + password;
            String encoding = new String(Base64.encodeBase64(token.getBytes()));
            map.put("Authorization", "Basic " + encoding);
            httpParams.setHeaders(map);
        }

        // The multipart type overwrites any content type the caller put in httpParams.
        httpParams.setContentType("multipart/form-data; boundary=" + POST_BOUNDARY);
        BHttpConnection manager = BConnectionFactory.createConnection(null, null, httpParams);

        //prepare POST Data
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        //write parameters.
        if(params != null) {
            // Each entry becomes a part: delimiter line, Content-Disposition naming the key, blank
            // line, the UTF-8 value, then CRLF. Values are cast to String, so any other value type
            // throws ClassCastException.
            for(Iterator it = params.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                outputStream.write(POST_SEPARATOR);
                outputStream.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n").getBytes("utf-8"));
                outputStream.write(((String) entry.getValue()).getBytes("utf-8"));
                outputStream.write(POST_CR_LF);
            }
        }
        //write fileData
        if(fileData != null) {
            outputStream.write(POST_SEPARATOR);
            // A missing part name or file name defaults to data.
            outputStream.write(("Content-Disposition: form-data; name=\"" + (fileParameterName == null ? "data" : fileParameterName) + "\"; filename=\"" + (fileName == null ? "data" : fileName) + "\"\r\n").getBytes("utf-8"));
            if (fileContentType != null) {
                outputStream.write(("Content-Type: " + fileContentType + "\r\n").getBytes("utf-8"));
            }
            outputStream.write("\r\n".getBytes("utf-8"));
            //write stream
            long length = IoUtils.copy(fileData, outputStream);
            if(AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "POST fileData length: " + length + " bytes");
            }
            // The leading CRLF ends the file content; the closing delimiter is the part delimiter
            // with "--" appended.
            outputStream.write("\r\n----------------------------------boundary--\r\n".getBytes("utf-8"));
        } else if (outputStream.size() > 0) {
            // Parameter parts already end in CRLF, so no extra one is needed. With neither
            // parameters nor file, the body stays empty and no closing delimiter is written.
            outputStream.write("----------------------------------boundary--\r\n".getBytes("utf-8"));
        }
        outputStream.flush();
        byte[] postData = outputStream.toByteArray();
        outputStream.close();

        //send request...
        int nResultLen = 0;

        if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "GET " + urlBase + ")");

        try {
            nResultLen = manager.sendRequest(urlBase, postData);
        } catch (BHttpException e) {
            if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "BHttpException: " + e.getMessage());
            // Callers see only the message in an IOException, not the BHttpException code.
            throw new IOException(e.getMessage());
        }

        byte[] result = manager.getResult();

        if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "GET result (bytes): " + nResultLen);

        // The reply is decoded only when sendRequest() reported bytes; otherwise "" is returned.
        if (result != null && nResultLen > 0) {
            sResult = new String(result, 0, result.length);
        }

        if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "POST result: " + sResult);
        return sResult;
    }

    @SuppressWarnings("unchecked")
    public static String post(String urlBase,
            BBasicTransportParams httpParams) throws IOException {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "POST " + urlBase + ")");
        // Neither parameters nor file are given, so the multipart body is empty and no
        // Authorization header is added.
        return post(urlBase, httpParams, null, null, null, null, null, null, null);
    }

}

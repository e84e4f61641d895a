package com.dalvato.service.request.connector;

/**
 * @brief The RequestResponse class. <br />
 * Reponse of a request.
 */
public class RequestResponse implements IResponse {
    
    /** The related request type */
    private int _requestType;
    /** The request status. */
    private int _status;
    /** The request return value. */
    private String _responseValue;
    /** The request error type. */
    private int _errorType;
    /** The request error message. */
    private String _errorMessage;
    
    /**
     * Setters store values as given, without checks. Fields left unset read as 0 or null, so
     * getResponseValue and getErrorMessage may return null.
     */
    public void setRequestType(int requestType) {
        _requestType = requestType;
    }
    
    public int getRequestType() {
        return _requestType;
    }

    public void setStatus(int status) {
        _status = status;
    }
    
    public int getStatus() {
        return _status;
    }
    
    public void setResponseValue(String responseValue) {
        _responseValue = responseValue;
    }
    
    public String getResponseValue() {
        return _responseValue;
    }
    
    public void setErrorType(int errorType) {
        _errorType = errorType;
    }
    
    public int getErrorType() {
        return _errorType;
    }
    
    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }
    
    public String getErrorMessage() {
        return _errorMessage;
    }
}

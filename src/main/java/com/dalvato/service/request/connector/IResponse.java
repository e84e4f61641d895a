package com.dalvato.service.request.connector;

/**
 * @brief The IResponse interface. <br />
 * Reponse interface of a request.
 */
public interface IResponse {
    
    /** Retrieves the request type. */
    public int getRequestType();
    
    /** Retrieves the status of the request. */
    public int getStatus();
    
    /** Retrieves the value of the request's response. */
    public String getResponseValue();
    
    /** Retrieves the error type of the request's response. */
    public int getErrorType();
    
    /** Retrieves the error message of the request's response. */
    public String getErrorMessage();
}

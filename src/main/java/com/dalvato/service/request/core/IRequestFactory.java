package com.dalvato.service.request.core;

import android.content.Context;

/**
 * Base for all request factory.
 */
public interface IRequestFactory {

    /**
     * Set context.
     * 
     * @param a_Context
     *            context
     */
    void setContext(Context a_Context);

    /**
     * Gives a new request connector.
     * 
     * @param a_Type
     *            Identify the operation executed by the RequestConnector
     */
    BAbstractRequestConnector newRequest(int a_Type);
}

package com.dalvato.service.request.connector;

import android.util.Log;

import com.dalvato.service.request.core.BAbstractRequestConnector;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.engine.xml.XmlParserException;

import java.io.InputStream;

/**
 * Represents a connector that handle request.
 */
public abstract class BAbstractXmlRequestConnector extends BAbstractRequestConnector implements
IXmlEvent
{
	// =========================================================================
	// Constants
	// =========================================================================


	private static final String TAG = "BAbstractXmlRequestConnector - ";


	// =========================================================================
	// Variables
	// =========================================================================

	protected BXmlParser _xmlParser;

	protected String _current;

	protected int _errorType;

	protected String _errorMessage;


	// =========================================================================
	// Overriden of BAbstractRequestConnector
	// =========================================================================

	/**
	 * Initialize the abstraction request by creating a xml parser. 
	 */
	@Override
	public void initialize()
	{
		// The parser sends its element events back to this connector, so the startElement,
		// endElement and dataElement overrides receive the response content.
		_xmlParser = new BXmlParser(this);

		_current = null;
	}


	/**
	 * Parse the response with the xml parser.
	 * 
	 * @param a_Input the response to parse.
	 */
	@Override
	public void parseResponse(InputStream a_Input)
	{
		try
		{
			_xmlParser.parseStream(a_Input);
		}
		catch (XmlParserException e)
		{
			// A parse failure is only logged. checkError still decides the outcome from the status
			// code and whatever _errorType the events had set before the failure.
			Log.e("CLONEPHONE_SRV", TAG, e);
		}
	}


	/**
	 * Check if an error occurred and fill the result variable of the appropriate message.
	 * 
	 * @return true if an error occurred, false otherwise.
	 */
	protected boolean checkError()
	{
		// Starts out as an error. Only a 2xx status with _errorType 0 clears it: 204 with
		// _errorType 0 gives false, and 500 gives true through setSystemError.
		boolean result = true;

		// If status code is a success
		if (_statusCode >= 200 && _statusCode < 300)
		{
			// If there is an application error
			if (_errorType != 0)	setApplicationError(_errorType, _errorMessage);
			else															result = false;
		}
		// Else status code indicate a system error has occured
		else
		{
			setSystemError(_statusCode);
		}

		return result;
	}
}

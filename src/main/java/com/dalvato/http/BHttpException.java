/*
 * Reports an HTTP transport failure as an IOException, so code that already catches I/O errors
 * catches it too, and adds two values: the kind of failure and the HTTP status. Every shorter
 * constructor funnels into the three-argument one, which fills in -1 when there is no status.
 */
package com.dalvato.http;

import java.io.IOException;

/**
 * HTTP transport failure. The exception type tells the kind of failure (16 communication error,
 * 23 I/O error, 24 redirect, 25 bad credentials, 26 forbidden, 27 server error, 29 precondition
 * failed); the status code is the HTTP code received, or -1 when there was none.
 */
public class BHttpException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * The failure kind, set once by the constructor and never changed.
	 */
	private final int _exceptionType;
	private final int _statusCode;

	public BHttpException(int a_ExceptionType) {
		this(a_ExceptionType, -1, null);
	}

	public BHttpException(int a_ExceptionType, String a_Message) {
		this(a_ExceptionType, -1, a_Message);
	}

	public BHttpException(int a_ExceptionType, int a_StatusCode, String a_Message) {
		super(a_Message);
		_exceptionType = a_ExceptionType;
		_statusCode = a_StatusCode;
	}

	/**
	 * a_Content is the body of the error response; it is kept in the message.
	 */
	public BHttpException(int a_ExceptionType, int a_StatusCode, String a_Message, String a_Content) {
		// The body is appended only when it is non-empty. For example, message "HTTP 500" with
		// content "oops" gives "HTTP 500, content=oops", while a null or empty body leaves the
		// message as it is.
		this(a_ExceptionType, a_StatusCode, (a_Content == null || a_Content.length() == 0) ? a_Message : a_Message + ", content=" + a_Content);
	}

	public int getExceptionType() {
		return _exceptionType;
	}

	public int getStatusCode() {
		return _statusCode;
	}
}

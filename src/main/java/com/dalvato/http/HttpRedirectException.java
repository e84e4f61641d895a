/*
 * Redirect variant of BHttpException whose message is the target URL. Its status code is always
 * -1, because no status is passed on.
 */
package com.dalvato.http;

/**
 * Thrown when the server answers with a redirect; the message is the URL to follow.
 */
public class HttpRedirectException extends BHttpException {

	private static final long serialVersionUID = 1L;

	public HttpRedirectException(int a_ExceptionType, String a_RedirectUrl) {
		super(a_ExceptionType, a_RedirectUrl);
	}
}

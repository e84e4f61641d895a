/*
 * Provides the request provider for the phone backup app.
 */
package com.dalvato.clonephone.provider;

import com.dalvato.service.request.core.RequestProvider;

public class PhoneBackupRequestProvider extends RequestProvider {
}

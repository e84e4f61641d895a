/*
 * Provides the preferences provider for the phone backup app.
 */
package com.dalvato.clonephone.provider;

import com.dalvato.tools.PreferencesProvider;

public class PhoneBackupPreferencesProvider extends PreferencesProvider {

}

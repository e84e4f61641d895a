/*
 * Provides the core database provider for the phone backup app.
 */
package com.dalvato.clonephone.provider;

import com.dalvato.service.CoreDatabaseProvider;

public class PhoneBackupCoreDatabaseProvider extends CoreDatabaseProvider {

}

/*
 * Interface with one method to acknowledge a command with a number and two overloads to update a
 * profile.
 */
package com.dalvato.service.impl;

public interface IAdminManager {

	public void sendAcknowlegeCommand(String a_sCommand, int a_iNumber);

	public void updateProfile(String a_sProfile);

	public void updateProfile(boolean a_bNumberSet, boolean a_bNewProfile, String a_sProfileNumber);
}

/*
 * Android 1.5 variant of DeviceAdmin whose overrides return fixed values: no active admin, lock
 * and wipe report success without acting, no activation intent, and password reset is refused.
 */
package com.dalvato.service.devices;

import android.content.Context;
import android.content.Intent;

/**
 * Implementation of manager of Lock/Wipe features for Android 1.5.
 */
public class DeviceAdmin15 extends DeviceAdmin {

	public DeviceAdmin15(Context a_Context) {
		super(a_Context);
	}

	@Override
	public boolean isAdminActive() {
		return false;
	}

	@Override
	public boolean lockNow() {
		return true;
	}

	@Override
	public boolean wipeData() {
		return true;
	}

	@Override
	public boolean lockandWipe() {
		return true;
	}

	@Override
	public Intent activateAdmin() {
		return null;
	}

	@Override
	public void unactivateAdmin() {
	}

	@Override
	public boolean resetPassword(String a_PinCode) {
		return false;
	}
}

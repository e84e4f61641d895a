package com.dalvato.service.devices;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.VersionTools;

import uk.co.ee.clonephone.R;

/**
 * Base class of manager of Lock/Wipe features.
 */

public class DeviceAdmin {

	/**
	 * Each flag is its own bit, so flags combine with |. For example, WIPE_CONTACT | WIPE_SDCARD =
	 * 1 + 16 = 17.
	 */
	public final static long WIPE_CONTACT = (1L << 0);
	public final static long WIPE_EVENT = (1L << 1);
	public final static long WIPE_TODO = (1L << 2);
	public final static long WIPE_EMAIL = (1L << 3);
	public final static long WIPE_SDCARD = (1L << 4);
	public final static long WIPE_INTERNALMEMORY = (1L << 5);
	public final static long WIPE_APPLICATION = (1L << 6);
	private final static String TAG = "DeviceAdmin - ";
	protected Context mContext;
	/**
	 * At most one player at a time; playSound creates it, and stopAlarm releases it and clears the
	 * field.
	 */
	MediaPlayer mMediaPlayer;

	public DeviceAdmin(Context a_Context) {
		mContext = a_Context;
	}

	/**
	 * This class holds no admin rights: it is never active, and the lock and wipe calls report
	 * success without acting.
	 */
	public boolean isAdminActive() {
		return false;
	}

	public boolean lockNow() {
		return true;
	}

	public boolean wipeData() {
		return true;
	}

	public boolean lockandWipe() {
		return true;
	}

	public void enableLockPhone() {
	}

	public void disableLockScreen() {
	}

	public Intent activateAdmin() {
		return null;
	}

	public void unactivateAdmin() {
	}

	/**
	 * Reset the device password. Not supported by this base class.
	 * 
	 * @param a_PinCode
	 *            the new pin code
	 * @return false
	 */
	public boolean resetPassword(String a_PinCode) {
		return false;
	}

	/**
	 * Reset sensitive data according to the wipe flags given, except for
	 * records whose name begins with "a_PrefixModuleAvoid". This base class
	 * does nothing and returns true.
	 * 
	 * @param a_lWipeMask
	 *            combination of the WIPE_* flags
	 * @param a_PrefixModuleAvoid
	 *            prefix of the record name to avoid to purge
	 */
	public boolean wipeData(long a_lWipeMask, String a_PrefixModuleAvoid) {
		return true;
	}

	public boolean startAlarm() {
		boolean ret = false;
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "StartAlarm");
		}
		// The sound loops until stopAlarm is called.
		ret = playSound(mContext, R.raw.alarm);
		return ret;
	}
	
	public void stopAlarm() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "stopAlarm");
		}
		// Calling this with no player only logs an error, even in release builds.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "stopAlarm - No media player to stop");
		}
	}

	/**
	 * Play a sound from the application raw folder, looping, at max alarm volume
	 * 
	 * @param context
	 * @param a_resSound
	 * @return true if the sound is playing
	 */
	private boolean playSound(Context context, int a_resSound) {
		// The player is reused, so a second startAlarm restarts the sound rather than creating
		// another player.
		if (mMediaPlayer == null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "playSound - Create Mediaplayer");
			}
			mMediaPlayer = new MediaPlayer();
		}
		try {
			if (mMediaPlayer.isPlaying()) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "playSound - stop launched player.");
				}
				mMediaPlayer.stop();
			}
			AssetFileDescriptor descriptor = context.getResources()
					.openRawResourceFd(a_resSound);
			// reset is needed before setDataSource because the player may still hold an earlier
			// source.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			// The descriptor can be closed once setDataSource has taken it.
			descriptor.close();
			// Set volume at max level
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int max = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			// Raises the alarm stream to its maximum with no UI flag; stopAlarm does not restore
			// the earlier volume.
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
			// The stream type must be set before prepare to take effect.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(true); // Play sound until it is stopped
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception ex) {
			Log.e("CLONEPHONE", "playSound", ex);
			return false;
		}

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "playSound - alarm is active.");
		}
		return true;
	}

	/**
	 * Check if a Provider is enabled. The providers cannot be checked here,
	 * so this always returns true.
	 * 
	 * @param a_Provider
	 *            the provider name (GPS, NETWORK...)
	 * @return true
	 */
	public boolean isLocationProviderEnabled(String a_Provider) {
		// Logged at info level even outside debug builds.
		Log.i("CLONEPHONE_SRV", TAG
				+ "isLocationProviderEnabled - Unable to check the providers, Android version code is "
				+ VersionTools.getSdkVersion() + ", defaulting to TRUE.");
		return true;

	}
}

/*
 * Supplies positions from the Android LocationManager for BAbstractLocateManager. activateLocation
 * registers one listener on each of the GPS and network providers present on the device; updates
 * arrive on the main thread and keep the best fix in mLastReceived. unactivateLocation removes the
 * listener. getSpecificLastBetterPosition compares the kept fix with each provider's last known
 * fix using isBetterLocation. mListening and mLastReceived are only changed under the instance
 * lock, which keeps the main thread's callbacks apart from activation and reads.
 */
package com.dalvato.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Locate manager on the android LocationManager: while activated it listens to the GPS and
 * network providers, and the best fix among the one received and the providers' last known ones
 * is the position it gives.
 */
public class BLocateManager extends BAbstractLocateManager {

	private static final String TAG = "BLocateManager - ";

	/** A fix older than this than another one is worse whatever its accuracy */
	private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;

	/** A fix less accurate than another one by more than this is worse */
	private static final float SIGNIFICANT_ACCURACY = 200f;

	/** providers listened to */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	/**
	 * Obtained lazily in enableSpecificListener. While it is null, getSpecificLastBetterPosition
	 * can only return the listener's fix.
	 */
	private LocationManager mLocationManager;

	/** true while the listener is registered */
	private boolean mListening;

	/** best fix received by the listener */
	private TLocation mLastReceived;

	/**
	 * Keeps only fixes that beat the current best. Nothing shown clears mLastReceived, so it
	 * survives unactivateLocation.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location a_Location) {
			// Converted outside the lock; only the comparison and the store need it.
			TLocation location = getTLocation(a_Location);
			synchronized (BLocateManager.this) {
				if (isBetterLocation(location, mLastReceived)) {
					mLastReceived = location;
				}
			}
		}

		@Override
		public void onStatusChanged(String a_Provider, int a_Status, Bundle a_Extras) {
		}

		@Override
		public void onProviderEnabled(String a_Provider) {
		}

		@Override
		public void onProviderDisabled(String a_Provider) {
		}
	};

	public BLocateManager() {
	}

	/**
	 * @return true if the GPS or the network location provider is enabled
	 */
	public static boolean isNetworkOrGPSActivated(Context a_Context) {
		// A missing location service counts as no provider enabled.
		LocationManager lm = (LocationManager) a_Context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		for (int i = 0; i < PROVIDERS.length; i++) {
			try {
				if (lm.isProviderEnabled(PROVIDERS[i])) {
					return true;
				}
			} catch (IllegalArgumentException e) {
				// provider not present on this device
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Removes the listener first, before the parent's own cleanup runs.
		unactivateLocation();
		super.onDestroy();
	}

	@Override
	protected void activateLocation() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "activateLocation");
		enableSpecificListener();
	}

	@Override
	protected synchronized void unactivateLocation() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "unactivateLocation");
		// removeUpdates is called only when a registration succeeded. mListening is reset in every
		// case, so a later activation registers again.
		if (mListening && mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		mListening = false;
	}

	@Override
	protected TLocation getTLocation(Location a_Location) {
		TLocation location = new TLocation();
		location._provider = a_Location.getProvider();
		location._latitude = a_Location.getLatitude();
		location._longitude = a_Location.getLongitude();
		location._fixTime = a_Location.getTime();
		// A fix without accuracy is stored as NaN, which isBetterLocation treats as the worst
		// possible accuracy.
		location._accuracy = a_Location.hasAccuracy() ? a_Location.getAccuracy() : Float.NaN;
		return location;
	}

	/**
	 * A fix is better when there is no current one, when it is significantly newer, or when it is
	 * not significantly older and more accurate, or as accurate and not older, or newer, not much
	 * less accurate and from the same provider.
	 */
	@Override
	protected boolean isBetterLocation(TLocation a_NewLocation, TLocation a_CurrentLocation) {
		if (a_NewLocation == null) {
			return false;
		}
		if (a_CurrentLocation == null) {
			return true;
		}

		// For example, a fix 3 minutes newer gives 180000, which is more than 120000, so it wins
		// whatever its accuracy; a fix 3 minutes older always loses.
		long timeDelta = a_NewLocation._fixTime - a_CurrentLocation._fixTime;
		if (timeDelta > SIGNIFICANT_TIME) {
			return true;
		} else if (timeDelta < -SIGNIFICANT_TIME) {
			return false;
		}
		// A fix with the same time is not newer.
		boolean isNewer = timeDelta > 0;

		// An unknown accuracy counts as the worst one.
		float newAccuracy = Float.isNaN(a_NewLocation._accuracy) ? Float.MAX_VALUE : a_NewLocation._accuracy;
		float currentAccuracy = Float.isNaN(a_CurrentLocation._accuracy) ? Float.MAX_VALUE : a_CurrentLocation._accuracy;
		// Negative when the new fix is more accurate: 20 m against 50 m gives -30. Two unknown
		// accuracies give 0, while an unknown accuracy against a known one gives a very large
		// value.
		float accuracyDelta = newAccuracy - currentAccuracy;
		// Two null providers count as the same provider.
		boolean isSameProvider = (a_NewLocation._provider == null) ? a_CurrentLocation._provider == null
				: a_NewLocation._provider.equals(a_CurrentLocation._provider);

		// A more accurate fix wins even when it is up to two minutes older.
		if (accuracyDelta < 0) {
			return true;
		} else if (isNewer && accuracyDelta == 0) {
			// With equal accuracy, a newer fix wins and a fix with the same time loses.
			return true;
		} else if (isNewer && accuracyDelta <= SIGNIFICANT_ACCURACY && isSameProvider) {
			// For example, same provider, 30 s newer, 150 m against 50 m: the delta is 100, which
			// is at most 200, so the new fix wins. From another provider it would lose.
			return true;
		}
		// For example, a fix with unknown accuracy loses to a known one unless it is more than two
		// minutes newer.
		return false;
	}

	/**
	 * Registers the listener on the enabled providers, if not done yet.
	 */
	@Override
	protected synchronized void enableSpecificListener() {
		// Returns early when already listening or when there is no context, so repeated activation
		// never registers twice.
		if (mListening || _context == null) {
			return;
		}
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		}
		if (mLocationManager == null) {
			Log.e("CLONEPHONE_SRV", TAG + "enableSpecificListener: no location service");
			return;
		}
		// Values of 0 or less become 0, asking the provider for updates as often as it gives them.
		long minTime = (_minTime > 0) ? _minTime : 0;
		float minDistance = (_minDistance > 0) ? _minDistance : 0;
		for (int i = 0; i < PROVIDERS.length; i++) {
			try {
				// Only providers the device has are requested; an absent provider would make
				// requestLocationUpdates throw IllegalArgumentException.
				if (mLocationManager.getAllProviders().contains(PROVIDERS[i])) {
					// Updates arrive on the main thread, whatever thread asks for them.
					mLocationManager.requestLocationUpdates(PROVIDERS[i], minTime, minDistance, mLocationListener,
							Looper.getMainLooper());
					// Set when at least one provider registered. If neither did, it stays false
					// and a later call tries again.
					mListening = true;
				}
			} catch (SecurityException e) {
				// A missing permission for one provider is logged, and the other provider is still
				// tried.
				Log.e("CLONEPHONE_SRV", TAG + "enableSpecificListener: no permission for " + PROVIDERS[i]);
			} catch (IllegalArgumentException e) {
				Log.e("CLONEPHONE_SRV", TAG + "enableSpecificListener: " + e.getMessage());
			}
		}
	}

	/**
	 * @return the best fix among the one received by the listener and the last known ones of the
	 *         providers, null if none
	 */
	@Override
	protected Location getSpecificLastBetterPosition() {
		Location best = null;
		TLocation bestT;
		synchronized (this) {
			// Read under the lock and then compared outside it. If the listener replaces the field
			// meanwhile, this result does not change.
			bestT = mLastReceived;
		}
		if (mLocationManager != null) {
			for (int i = 0; i < PROVIDERS.length; i++) {
				try {
					Location location = mLocationManager.getLastKnownLocation(PROVIDERS[i]);
					if (location != null) {
						TLocation locationT = getTLocation(location);
						// Each last known fix must beat the best fix so far, starting from the
						// listener's fix, and GPS is checked before network.
						if (isBetterLocation(locationT, bestT)) {
							bestT = locationT;
							// Keeps the provider's own Location with all its fields, rather than a
							// rebuilt one.
							best = location;
						}
					}
				} catch (SecurityException e) {
					Log.e("CLONEPHONE_SRV", TAG + "getSpecificLastBetterPosition: no permission for " + PROVIDERS[i]);
				} catch (IllegalArgumentException e) {
					// provider not present on this device
				}
			}
		}
		// Reached when no last known fix won: a Location is rebuilt from the TLocation with only
		// its provider, coordinates, time and accuracy.
		if (best == null && bestT != null) {
			best = new Location(bestT._provider);
			best.setLatitude(bestT._latitude);
			best.setLongitude(bestT._longitude);
			best.setTime(bestT._fixTime);
			// Accuracy is set only when it is known, so hasAccuracy stays false for a NaN fix.
			if (!Float.isNaN(bestT._accuracy)) {
				best.setAccuracy(bestT._accuracy);
			}
		}
		return best;
	}
}

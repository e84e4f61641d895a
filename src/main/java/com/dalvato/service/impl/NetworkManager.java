/*
 * Tracks device connectivity for a service host. onCreate wires the Android ConnectivityManager, a
 * listener list and the shared NetworkShareObject; onStart registers a receiver for connectivity
 * broadcasts; onDestroy unregisters it and cancels any probe. Each broadcast is handled on a fresh
 * thread that compares the reported network type with the last one seen, then calls
 * networkConnected, networkSwitch or networkDisConnected on every registered listener. A
 * ReachAbilityThread tests a host by opening a TCP connection to port 80, either looping in the
 * background on request or once, synchronously, for isConnectedReached. The caller, the broadcast
 * threads and the probe thread all share the listener list, the last network type and the probe
 * flags.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lifecycle order is onCreate, onStart, onDestroy; getShareObject returns null before onCreate and
 * after onDestroy.
 */
public class NetworkManager extends BAbstractServiceComponent {

	/**
	 * Name handed to the NetworkShareObject constructor in onCreate.
	 */
	public static final String NETWORK_SHARE_OBJECT = "NetworkShareObject";

	private static final String TAG = "NetworkManager - ";

	private Context mContext;

	public ConnectivityManager mConnectivityManager;

	/**
	 * Set by onStart even when no receiver could be registered, cleared by onDestroy, and reported
	 * by isStarted.
	 */
	private boolean mbStarted = false;

	private NetworkShareObject mNetworkShareObject;

	/** Host probed by the reachability check, from the ReachabilityHost parameter */
	private String mReachabilityHost = ReachAbilityThread.DEFAULT_HOSTNAME;

	/**
	 * Type of the last network seen by the receiver; it stays -1 until the first broadcast, so the
	 * first connected broadcast reports networkConnected rather than networkSwitch.
	 */
	private int miCurrentNetworkType = -1;

	/**
	 * Used in onStart so mBroadcastReceiver hears only connectivity-change broadcasts.
	 */
	private final IntentFilter _IntentFilterConnectivityChanged = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * Callbacks run on the broadcast worker threads or on the probe thread, not on the thread that
	 * registered the listener.
	 */
	public interface NetworkEventListener {

		public void networkConnected();

		public void networkDisConnected();

		public void networkSwitch();
	}

	/**
	 * isConnected checks only the active network, isConnectedReached also opens a TCP probe and
	 * blocks, and checkNetworkReachability starts the background probe.
	 */
	public interface INetworkEventRegister {
		public void registerNetworkEvent(
				NetworkEventListener a_NetworkEventListener);

		public void unregisterNetworkEvent(
				NetworkEventListener a_NetworkEventListener);

		public boolean isConnectedReached();

		public boolean isConnected();

		public void checkNetworkReachability();
	}

	/**
	 * Created in onCreate as a CopyOnWriteArrayList, so notification loops iterate over a snapshot
	 * and a listener may register or unregister during a callback without a
	 * ConcurrentModificationException.
	 */
	private List<NetworkEventListener> mNetworkEventListenerList = null;

	/**
	 * Inner class, so its methods delegate straight to the enclosing manager's private helpers and
	 * listener list.
	 */
	public class NetworkShareObject extends ShareObject implements
			INetworkEventRegister {

		public NetworkShareObject(final String a_Name, final Object a_Obj) {
			super(a_Name, a_Obj);
		}

		@Override
		public boolean isConnected() {
			return NetworkManager.this.isNetworkConnected();
		}

		/**
		 * Runs a DNS lookup and a socket connect with a 500 ms timeout on the caller's thread, so
		 * the call blocks until both finish.
		 */
		public boolean isConnectedReached() {
			return NetworkManager.this.isNetworkConnectedAndRreached();
		}

		public void checkNetworkReachability() {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "NetworkManager - checkNetworkReachability");
			}
			// Returns at once; the result arrives later as a networkConnected or
			// networkDisConnected callback from the probe thread.
			startReachAbilityCheck();
		}

		@Override
		public void registerNetworkEvent(
				final NetworkEventListener a_NetworkEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV",
						"NetworkManager - registerEventListener");
			}

			// The list stays null until onCreate has run.
			if (mNetworkEventListenerList != null) {
				if (a_NetworkEventListener != null) {
					// The list keeps duplicates, so a listener added twice gets each event twice.
					// Each remove takes out one copy.
					if (!mNetworkEventListenerList
							.add(a_NetworkEventListener)) {
						Log.e("CLONEPHONE_SRV",
								"NetworkManager - registerEventListener FAILED to add event listener");
					}
				} else {
					Log
							.e("CLONEPHONE_SRV",
									"NetworkManager - registerEventListener FAILED listener null");
				}
			} else {
				Log
						.e("CLONEPHONE_SRV",
								"NetworkManager - setEventListener FAILED mBatteryEventListenerList null");
			}
		}

		@Override
		public void unregisterNetworkEvent(
				final NetworkEventListener a_NetworkEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV",
						"NetworkManager - unregisterEventListener");
			}

			if (mNetworkEventListenerList != null) {
				if (a_NetworkEventListener != null) {
					if (!mNetworkEventListenerList
							.remove(a_NetworkEventListener)) {
						Log
								.e("CLONEPHONE_SRV",
										"NetworkManager - unregisterEventListener FAILED to remove event listener");
					}
				} else {
					// A null listener removes every registered listener, whereas
					// registerNetworkEvent rejects null.
					mNetworkEventListenerList.clear();
				}
			} else {
				Log
						.e("CLONEPHONE_SRV",
								"NetworkManager - unregisterEventListener FAILED mBatteryEventListenerList null");
			}

		}
	}

	@Override
	public void onCreate(final IServiceManager a_ServiceManager,
			final ServiceParserConfig.TServiceParameters a_ConfigParams, final Map a_ShareObjects) {
		if (AppConfig.VERBOSE) {
			Log.d("CLONEPHONE_SRV", "NetworkManager - onCreate");
		}

		// The cast requires getContext to return an Android Context; any other object throws
		// ClassCastException here.
		mContext = (Context) a_ServiceManager.getContext();

		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		mNetworkEventListenerList = new CopyOnWriteArrayList<NetworkEventListener>();

		// Without a ReachabilityHost parameter, the probe keeps the default host name from
		// ReachAbilityThread.
		if (a_ConfigParams.get("ReachabilityHost") != null) {
			mReachabilityHost = a_ConfigParams.get("ReachabilityHost");
		}

		mNetworkShareObject = new NetworkShareObject(NETWORK_SHARE_OBJECT,
				this);
	}

	@Override
	public void onStart(final Object a_BundleParams) {
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "NetworkManager - onStart");
		}

		// The flag is set before the null check, so isStarted reports true even when registration
		// was skipped.
		mbStarted = true;
		if (mContext != null) {
			mContext.registerReceiver(mBroadcastReceiver,
					_IntentFilterConnectivityChanged);
		} else {
			Log.e("CLONEPHONE_SRV", "NetworkManager - onStart mContext null");
		}
	}

	@Override
	public void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "NetworkManager - onDestroy");
		}

		if (mContext != null) {
			mContext.unregisterReceiver(mBroadcastReceiver);
		} else {
			Log.e("CLONEPHONE_SRV", "NetworkManager - onDestroy mContext null");
		}

		closeReachAbilityCheck();

		mbStarted = false;
		// Once these are cleared, isConnected and isConnectedReached return false, and a late
		// broadcast thread skips its work because mConnectivityManager is null.
		mConnectivityManager = null;
		mNetworkShareObject = null;
		mContext = null;
	}

	@Override
	public boolean isStarted() {
		return mbStarted;
	}

	@Override
	public ShareObject getShareObject() {
		return mNetworkShareObject;
	}

	/**
	 * onReceive only spawns a worker thread, so the handling below runs concurrently with other
	 * broadcasts and with the probe.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context a_Context, final Intent a_Intent) {

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "onReceive "
						+ a_Intent.toString());
			}

			// Copied into a final local so the anonymous thread can read it.
			final Intent oIntent = a_Intent;

			// handle the connectivity change on a separate thread
			Thread t = new Thread() {
				@Override
				public void run() {
					if (oIntent.getAction().equalsIgnoreCase(
							ConnectivityManager.CONNECTIVITY_ACTION)) {
						if (AppConfig.DEBUG) {
							Log
									.d(
											"CLONEPHONE_SRV",
											TAG
													+ "onReceive ConnectivityManager.CONNECTIVITY_ACTION");
						}

						if (mConnectivityManager != null) {
							int iNetworkInfoType = -1;
							// The key is the value of ConnectivityManager.EXTRA_NETWORK_INFO and
							// names the network the broadcast is about, which need not be the
							// active one.
							NetworkInfo oNetworkInfo = (NetworkInfo) oIntent
									.getParcelableExtra("networkInfo");
							iNetworkInfoType = oNetworkInfo.getType();
							if (AppConfig.DEBUG) {
								Log
										.d(
												"CLONEPHONE_SRV",
												TAG
														+ "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetworkInfoType"
														+ iNetworkInfoType);
							}

							// Example: starting from -1, a connected Wi-Fi broadcast (type 1)
							// gives networkConnected and stores 1; a later connected mobile
							// broadcast (type 0) gives networkSwitch and stores 0; a disconnected
							// broadcast for yet another type only stores that type and notifies no
							// one.
							if (miCurrentNetworkType != iNetworkInfoType) {
								if (AppConfig.DEBUG) {
									Log
											.d(
													"CLONEPHONE_SRV",
													TAG
															+ "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous");
								}

								if (oNetworkInfo.isConnected()) {
									if (miCurrentNetworkType != -1) {
										if (AppConfig.DEBUG) {
											Log
													.i(
															"CLONEPHONE_SRV",
															TAG
																	+ "onReceive update CurrentNetworkType "
																	+ miCurrentNetworkType);
										}

										if (mNetworkEventListenerList != null) {
											// A probe still in progress is cancelled before
											// listeners hear of the new network.
											stopReachAbilityCheck();

											for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
												aNetworkEventListener
														.networkSwitch();
											}
										}

									} else {
										if (AppConfig.DEBUG) {
											Log
													.d(
															"CLONEPHONE_SRV",
															TAG
																	+ "onReceive ConnectivityManager.CONNECTIVITY_ACTION miCurrentNetworkType == -1");
										}

										if (mNetworkEventListenerList != null) {
											stopReachAbilityCheck();

											for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
												aNetworkEventListener
														.networkConnected();
											}
										}

									}

								} else {
									if (AppConfig.DEBUG) {
										Log
												.d(
														"CLONEPHONE_SRV",
														TAG
																+ "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous and NOT connected");
									}
								}

								// update state
								miCurrentNetworkType = iNetworkInfoType;

							} else {

								// Same type as last time: the broadcast's own connected state
								// picks networkConnected or networkDisConnected, and the stored
								// type is left unchanged.
								if (oNetworkInfo.isConnected()) {
									if (AppConfig.DEBUG) {
										Log
												.w("CLONEPHONE_SRV", TAG
														+ "onReceive oNetworkInfo Connected()");
									}

									if (mNetworkEventListenerList != null) {
										stopReachAbilityCheck();

										for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
											aNetworkEventListener
													.networkConnected();
										}
									}
								} else {
									if (AppConfig.DEBUG) {
										Log
												.w("CLONEPHONE_SRV", TAG
														+ "onReceive oNetworkInfo NOT Connected()");
									}

									// No probe is stopped on this path; a running probe keeps
									// looping only while isNetworkConnected stays true.
									if (mNetworkEventListenerList != null) {
										for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
											aNetworkEventListener
													.networkDisConnected();
										}
									}
								}
							}

						} else {
							Log
									.e(
											"CLONEPHONE_SRV",
											TAG
													+ "onReceive ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail");
						}
					}
				}
			};

			t.start();
		}
	};

	/**
	 * Database, upgrade and bind hooks are not supported here: they return null or do nothing.
	 */
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	public Object onBind(Object a_Intent) {
		return null;
	}

	/**
	 * True only when a ConnectivityManager exists and its active network reports connected; no
	 * traffic is sent.
	 */
	private boolean isNetworkConnected() {
		boolean bAvailable = true;
		if (mConnectivityManager != null) {
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if (info == null) {
				if (AppConfig.DEBUG) {
					Log.v("CLONEPHONE",
							TAG + "isNetworkConnected - No ActiveNetworkInfo");
				}

				bAvailable = false;
			} else {
				if (!info.isConnected()) {
					if (AppConfig.DEBUG) {
						Log.v("CLONEPHONE", TAG
								+ "isNetworkConnected - NetWork is unavailable");
					}

					bAvailable = false;
				} else {
					bAvailable = true;
				}
			}
		} else {
			bAvailable = false;
		}

		return bAvailable;
	}

	/**
	 * Same checks as isNetworkConnected, followed by a single probe of mReachabilityHost on the
	 * caller's thread.
	 */
	private boolean isNetworkConnectedAndRreached() {
		boolean bAvailable = true;

		if (mConnectivityManager != null) {
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if (info == null) {
				if (AppConfig.DEBUG) {
					Log
							.v("CLONEPHONE", TAG
									+ "isNetworkConnectedAndRreached - No ActiveNetworkInfo");
				}

				bAvailable = false;
			} else {
				if (!info.isConnected()) {
					if (AppConfig.DEBUG) {
						Log
								.v("CLONEPHONE", TAG
										+ "isNetworkConnectedAndRreached - NetWork is unavailable");
					}

					bAvailable = false;
				} else {
					// The probe object is not started as a thread here; only its canConnect method
					// runs.
					ReachAbilityThread reachAbilityThread = new ReachAbilityThread(mReachabilityHost);
					if (reachAbilityThread.canConnect()) {
						bAvailable = true;
					} else {
						bAvailable = false;
					}
				}
			}
		} else {
			bAvailable = false;
		}

		return bAvailable;
	}

	private void startReachAbilityCheck() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "startReachAbilityCheck");
		}

		// The flag is set inside run, so it only blocks a second probe once the first has begun
		// running.
		if (!_reachabilityInProgress) {
			_reachAbilityThread = new ReachAbilityThread(mReachabilityHost);

			if (_reachAbilityThread.getState() != Thread.State.RUNNABLE) {
				try {
					_reachAbilityThread.start();
				} catch (IllegalThreadStateException itse) {
					Log.e("CLONEPHONE", TAG
							+ "startReachAbilityCheck ", itse);
				}
			} else {
				Log.i("CLONEPHONE", TAG
						+ "startReachAbilityCheck, thread already running");
			}
		} else {
			Log.i("CLONEPHONE", TAG
					+ "startReachAbilityCheck, thread already running "
					+ _reachabilityInProgress);
		}
	}

	/**
	 * Acts only while a probe reports itself in progress and, unlike closeReachAbilityCheck, keeps
	 * the reference.
	 */
	private void stopReachAbilityCheck() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "stopReachAbilityCheck");
		}

		final ReachAbilityThread oThread = _reachAbilityThread;
		if (_reachabilityInProgress && oThread != null) {
			// The canConnect() method blocks.
			// Interrupting does not stop this method.
			// So we have to interrupt and put a flag
			oThread._bCancelInvoKed = true;
			oThread.interrupt();
		}
	}

	/**
	 * Cancels the held probe whatever the in-progress flag says, then forgets it; onDestroy uses
	 * this.
	 */
	private void closeReachAbilityCheck() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "closeReachAbilityCheck");
		}

		if (_reachAbilityThread != null) {
			// The canConnect() method blocks.
			// Interrupting does not stop this method.
			// So we have to interrupt and put a flag
			_reachAbilityThread._bCancelInvoKed = true;
			_reachAbilityThread.interrupt();

		}
		_reachAbilityThread = null;
	}

	/**
	 * Either started as a background loop by startReachAbilityCheck or used directly for
	 * canConnect; its run method reads and writes the manager's _reachabilityInProgress flag and
	 * listener list.
	 */
	private class ReachAbilityThread extends Thread {

		private static final String DEFAULT_HOSTNAME = "google.com";

		private static final String TAG = "ReachAbilityThread - ";

		/**
		 * Lets the first failed probe in a run push networkDisConnected once; later failures in
		 * that run sleep and retry instead.
		 */
		private boolean _networkDisconnectedPushed = false;

		private String _hostname = DEFAULT_HOSTNAME;

		/**
		 * Written by stopReachAbilityCheck and closeReachAbilityCheck from other threads, and
		 * reset when run starts and when it ends.
		 */
		private boolean _bCancelInvoKed = false;

		public ReachAbilityThread() {
			super();
			_networkDisconnectedPushed = false;
			_bCancelInvoKed = false;
			_hostname = DEFAULT_HOSTNAME;
		}

		public ReachAbilityThread(String a_HostName) {
			super();
			_networkDisconnectedPushed = false;
			_bCancelInvoKed = false;
			_hostname = a_HostName;
		}

		/**
		 * Loops while the active network stays connected and the thread is neither interrupted nor
		 * cancelled; a successful probe notifies networkConnected and ends the run.
		 */
		public void run() {
			_networkDisconnectedPushed = false;
			_reachabilityInProgress = true;
			_bCancelInvoKed = false;

			// Check network state periodically until connection is back (can be
			// done through restart or interrupt).
			// or until network is completely disconnected (also check in case
			// interrupt has been called erroneously).
			while (!isInterrupted() && isNetworkConnected()) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG
							+ "ReachAbilityThread checking...");
				}

				// The canConnect() method blocks.
				// Interrupting does not stop this method.
				// So we have to interrupt and put a flag
				if (_bCancelInvoKed) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG
								+ "ReachAbilityThread cancel invoked");
					}
					break;
				}

				if (!canConnect()) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG
								+ "ReachAbilityThread checking because canConnect failed...");
					}

					// The first time network is fully disconnected,
					// we want to push the networkDisConnected event just once.
					// After that, continue checking until network is back.
					if (!_networkDisconnectedPushed) {

						_networkDisconnectedPushed = true;

						if (AppConfig.DEBUG) {
							Log
									.d(
											"CLONEPHONE",
											TAG
													+ "ReachAbilityThread run push networkDisConnected");
						}

						if (mNetworkEventListenerList != null) {
							for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
								aNetworkEventListener.networkDisConnected();

								// With at least one listener, this cancels and interrupts the
								// thread held in _reachAbilityThread; when that is this thread,
								// the loop ends at its next test instead of retrying.
								stopReachAbilityCheck();
							}
						}
					} else {
						// Once the disconnect has been pushed without the loop being stopped, the
						// probe is retried every 2000 ms.
						try {
							sleep(2000); // Check if connection has been
											// restored
						} catch (InterruptedException e) {
							// Awoken by interrupt thread.
							// This could be in order to stop the thread because
							// connection has been back and forth quickly.
							// But we check that in the loop.
						}
					}
				} else {

					if (mNetworkEventListenerList != null) {
						for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
							aNetworkEventListener.networkConnected();

							stopReachAbilityCheck();
						}
					}
					break;
				}
			}

			// Cleared when the loop ends, so a later startReachAbilityCheck can create a new
			// probe.
			_reachabilityInProgress = false;
			_bCancelInvoKed = false;
		}

		/**
		 * Returns null instead of throwing when the name cannot be resolved, and canConnect treats
		 * that as unreachable.
		 */
		private InetAddress isResolvable(final String hostname) {
			InetAddress retVal = null;

			try {
				retVal = InetAddress.getByName(hostname);
			} catch (UnknownHostException e) {
				Log.e("CLONEPHONE", TAG + "isResolvable() exception", e);
			}

			return retVal;
		}

		/**
		 * Reachable means a TCP connect to port 80 of the resolved address completes within 500
		 * ms; a DNS failure or any IOException gives false, so a host that resolves but drops the
		 * attempt fails after about 500 ms.
		 */
		public boolean canConnect() {

			final Socket sock = new Socket();

			final InetAddress inetAdr = isResolvable(_hostname);

			if (inetAdr != null) {

				final SocketAddress dest = new InetSocketAddress(inetAdr, 80);
				try {
					sock.connect(dest, 500);
				} catch (IOException e) {
					return false;
				} finally {
					if (sock.isConnected()) {
						try {
							sock.close();
						} catch (IOException e) {
							Log.e("CLONEPHONE", TAG + "waitForTimeOut() exception", e);
						}
					}
				}

				return true;

			} else {
				return false;
			}

		}

	}

	/**
	 * The most recent probe created by startReachAbilityCheck; the stop and close methods act on
	 * it.
	 */
	private ReachAbilityThread _reachAbilityThread = null;

	/**
	 * True while a probe's run loop is executing; set and cleared only by the probe thread itself.
	 */
	private boolean _reachabilityInProgress = false;

}

/*
 * One-shot timer run as an AsyncTask. start fixes the end time and launches the background wait,
 * reset pushes the end time forward, and cancel stops the wait. The callback runs through
 * onPostExecute only when the wait ran out uncancelled; AsyncTask does not call onPostExecute
 * after a cancel.
 */
package com.dalvato.tools;

import android.os.AsyncTask;
import android.os.SystemClock;

/**
 * Counts a delay in the background and calls its callback on the UI thread when the delay ends,
 * unless it was cancelled first. reset starts the delay again from now.
 * Must be created and started on the UI thread.
 */
public class TimeOutAsyncTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Called on the UI thread when the delay has ended.
	 */
	public interface TimeOutCallback {
		void onTimeout();
	}

	/** Longest single wait, in ms, between two looks at the clock */
	private static final long CHECK_INTERVAL = 100;

	private final int mTimeOut;
	private final TimeOutCallback mCallback;
	/** Uptime, in ms, at which the delay ends */
	private volatile long mEndTime;

	/**
	 * @param a_TimeOut delay in ms
	 */
	public TimeOutAsyncTask(int a_TimeOut, TimeOutCallback a_Callback) {
		mTimeOut = a_TimeOut;
		mCallback = a_Callback;
	}

	public void start() {
		// Set before executing; otherwise the loop would read 0 and end at once.
		mEndTime = SystemClock.uptimeMillis() + mTimeOut;
		// Own thread pool, so the wait does not hold back the application's other AsyncTasks.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void reset() {
		// The volatile write is seen by the loop at its next check. With a 1000 ms delay, a reset
		// at 800 ms moves the end to 1800 ms. A reset after the task has finished does nothing.
		mEndTime = SystemClock.uptimeMillis() + mTimeOut;
	}

	public void cancel() {
		cancel(true);
	}

	@Override
	protected Boolean doInBackground(Void... a_Params) {
		long lRemaining = mEndTime - SystemClock.uptimeMillis();
		while (lRemaining > 0 && !isCancelled()) {
			try {
				// Sleeping at most 100 ms means a reset or a cancel is noticed within one
				// interval.
				Thread.sleep(Math.min(lRemaining, CHECK_INTERVAL));
			} catch (InterruptedException e) {
				return Boolean.FALSE;
			}
			lRemaining = mEndTime - SystemClock.uptimeMillis();
		}
		return Boolean.valueOf(!isCancelled());
	}

	@Override
	protected void onPostExecute(Boolean a_TimedOut) {
		if (a_TimedOut.booleanValue() && mCallback != null) {
			mCallback.onTimeout();
		}
	}
}

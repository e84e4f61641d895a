package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.util.PlatformLib;

import java.util.Vector;

/**
 * Multithreaded workqueue
 *
 *
 */
public class MultiTaskWorker {
	// The tag.
	private static final String TAG = PlatformLib.getSimpleName(MultiTaskWorker.class.getName()) + " - ";

	/**
	 * Boolean to wait the end of the workqueue process
	 */
	private boolean _bWaitForEnd = false;

	/**
	 * Boolean to start or not the thread process
	 */
	private boolean _bAutoStart = false;

	/**
	 * Number of thread
	 */
	private final int _nThreads;

	/**
	 * Multithreaded queue
	 */
	private final Vector _queue;

	/**
	 * Pool of thread
	 */
	private final PoolWorker[] _threads;

	/**
	 * Constructor with thread number to use and if the process should start immediatly
	 * @param nThreads number of threads
	 * @param a_bAutoStart true mean it should start the thread
	 */
	public MultiTaskWorker(int nThreads, boolean a_bAutoStart ) {
		_nThreads = nThreads;
		_bAutoStart = a_bAutoStart;
		_queue = new Vector();
		// Slots stay null until start() runs, and waitForEnd() reads them, so start() must come
		// first.
		_threads = new PoolWorker[nThreads];

		if ( _bAutoStart )
		{
			start();
		}
	}

	/**
	 * Constructor with number of thread to use and start immediately all threads
	 * @param nThreads number of threads
	 */
	public MultiTaskWorker(int nThreads) {
		this(nThreads, true);
	}

	/**
	 * Create and start the worker threads
	 */
	public void start()
	{
		for (int i=0; i<_nThreads; i++) {
			_threads[i] = new PoolWorker(i);
			_threads[i].start();
		}
	}
	
	/**
	 * Add the task at the end of the queue and wake up a waiting thread
	 * 
	 * @param r the task to run
	 */
	public void execute(ITaskWrapper r) {
		synchronized(_queue) {
			_queue.insertElementAt(r, _queue.size());
			_queue.notify();
		}
	}

	/**
	 * Clear the queue of pending tasks.
	 */
	public void cancel() {
		synchronized(_queue) {
			_queue.removeAllElements();
		}
	}
	
	/**
	 * Wait until the queue is empty and all threads have ended.
	 */
	public void waitForEnd() {

		try {
			// Set before polling so that a worker finding the queue empty returns instead of
			// waiting. Workers already in wait() see it only once they are woken below.
			_bWaitForEnd = true;
			int nTmpQueueSize = 0;
			do {
				// An empty queue only means every task was taken; some tasks may still be running.
				synchronized(_queue) {nTmpQueueSize = _queue.size();}
				if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"waitForEnd(): # of pending tasks = " + nTmpQueueSize);
				if ( nTmpQueueSize > 0 )
					Thread.sleep(1000);
			} while ( nTmpQueueSize > 0 );
			
			// Now wait for each thread in turn to end
			int i = 0;
			while ( i < _nThreads )
			{
				if ( _threads[i].isAlive() )
				{
					if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"waitForEnd(): thread " + i + " still alive.");
					// Broadcast again on every pass, since a worker may have entered wait() after
					// an earlier notify. The continue keeps i on this thread until it dies.
					synchronized(_queue) { _queue.notifyAll(); }
					// This sleep is to give the broadcast for zombie thread to end
					Thread.sleep(200);
					continue;
				}
				if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"waitForEnd: Thread " + i + " ended.");
				i++;
			}
		} catch (InterruptedException e) {			
			// An interrupt ends the wait without waiting for the remaining threads.
			if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"wait interrupted", e);
		}
		
		if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"end of wait.");
	}

	/**
	 * Internal private class to handle thread management
	 * 
	 * Internal dedicated wrapper class that handle the thread itself
	 * 
	 *
	 */
	private class PoolWorker extends Thread {
		private final int _id;
		private Exception _exception = null;
		
		
		/**
		 * Constructor which keep the thread id
		 * @param id the thread index
		 */
		public PoolWorker(int id) {
			_id = id;
		}

		/**
		 * Basically run a dequeue process
		 */
		public void run() 
		{
			ITaskWrapper r;

			while (true) {
				synchronized (_queue) {
					// Check again after each wake, since another worker may already have drained
					// the queue.
					while (_queue.isEmpty()) {
						// Check if we should quit
						if ( _bWaitForEnd )
						{
							if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"T"+_id+": leaving");
							// We are done
							return;
						}

						try {
							if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"T"+_id+": empty queue, start waiting.");
							_queue.wait();
						} catch (InterruptedException ignored) {
						}
					}

					r = (ITaskWrapper) _queue.firstElement();
					_queue.removeElementAt(0);

				}
				// The task runs outside the lock so other workers can dequeue meanwhile. A failing
				// task does not stop this worker.
				try {
					if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"T"+_id+": processing task");
					r.run();
					if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"T"+_id+": end task");
				}
				catch  (Exception e ) {
					if ( AppConfig.DEBUG ) Log.d("CLONEPHONE", TAG+"T"+_id+": processing exception", e);
					_exception = e;
				}
			}
		}

		
	}
}

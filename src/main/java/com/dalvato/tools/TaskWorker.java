/*
 * Runs queued tasks one at a time on its own thread, in the order they were added. addTask appends
 * to the shared queue and wakes the thread. run takes the head task, runs it and only then removes
 * it, and it waits on the queue while the queue is empty. quit stops the loop at once, while
 * waitForEnd lets the queue drain and blocks the caller until the thread sets the quit flag.
 */
package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.util.PlatformLib;

import java.util.Vector;

public class TaskWorker implements Runnable
{
	private static final String TAG = PlatformLib.getSimpleName(TaskWorker.class.getName()) + " - ";

	private Thread _thread = null;
	private long _delayInterTask = 0;

	private boolean _quit = false;
	private boolean _bWaitForEnd = false;
	private Object _waitForEndLock = new Object();

	private Vector _queue = new Vector();

	private Exception _exception = null;

	public TaskWorker(boolean a_bAutoStart, boolean a_bLowPriority)
	{
		_thread = new Thread(this);

		if (a_bLowPriority)
		{
			// Low priority means a 200 ms sleep before each task, not a lower thread priority.
			_delayInterTask = 200;
		}

		if (a_bAutoStart)
		{
			_thread.start();
		}
	}

	public TaskWorker()
	{
		this(true, false);
	}

	public void start()
	{
		// Starts the thread only when it is not running, so calling this after an auto-start does
		// nothing.
		if ((_thread != null) && (!_thread.isAlive()))
		{
			_thread.start();
		}
	}

	private ITaskWrapper getNext()
	{
		ITaskWrapper lResult = null;
		if (!_queue.isEmpty())
		{
			lResult = (ITaskWrapper) _queue.firstElement();
		}
		return lResult;
	}

	public void waitForEnd()
	{
		if (!_quit)
		{
			try
			{
				_bWaitForEnd = true;

				synchronized (_queue)
				{
					_queue.notify();
				}

				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "start waiting.");

				synchronized (_waitForEndLock)
				{
					while (!_quit)
					{
						_waitForEndLock.wait();
					}
				}
			}
			catch (InterruptedException e)
			{
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "wait interrupted", e);
			}
		}

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "end of wait.");
	}

	@Override
	public void run()
	{

		while (!_quit)
		{
			ITaskWrapper lTask = getNext();

			if (lTask != null)
			{
				try
				{
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG + "processing new status");

					if (_delayInterTask > 0)
					{
						Thread.sleep(_delayInterTask);
					}

					lTask.run();

				}
				catch (Exception e)
				{
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG + "Status processing exception", e);
					// The exception is kept and rethrown by the next addTask call, and the loop
					// goes on with the remaining tasks.
					_exception = e;

				}

				// The task is removed only after it has run, so it stays at the head of the queue
				// while running.
				_queue.removeElement(lTask);

			}
			else
			{
				if (!_bWaitForEnd)
				{
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG + "empty queue: waiting.");

					synchronized (_queue)
					{
						try
						{
							// Checked again under the lock so that a task added, or a waitForEnd
							// call made, since getNext is not missed.
							if (_queue.isEmpty() && !_bWaitForEnd)
							{
								_queue.wait();
							}

						}
						catch (InterruptedException e)
						{
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE",
										TAG + "Status processing exception" + e);
						}
					}
				}
				else
				{
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG
								+ "empty queue & waiting for end: quit.");

					// Reached only after waitForEnd has been called and the queue is empty.
					// Notifying _waitForEndLock then releases that caller.
					_quit = true;

					synchronized (_waitForEndLock)
					{
						_waitForEndLock.notifyAll();
					}
				}
			}
		}

	}

	public void addTask(ITaskWrapper a_Task) throws Exception
	{
		// if thread has stopped with an exception.
		if (_exception != null)
		{
			throw _exception;
		}

		synchronized (_queue)
		{
			// After quit, or after a waitForEnd has finished, new tasks are dropped without any
			// error.
			if (!_quit)
			{
				_queue.addElement(a_Task);
				_queue.notify();
			}
		}

	}

	public void quit()
	{
		synchronized (_queue)
		{
			_quit = true;
			_queue.notify();
		}

	}

}

package com.dalvato.tools;

/**
 * A task queued on a TaskWorker or a MultiTaskWorker.
 */
public interface ITaskWrapper {

	/**
	 * Runs the task. An exception is caught and kept by the worker.
	 */
	public void run() throws Exception;
}

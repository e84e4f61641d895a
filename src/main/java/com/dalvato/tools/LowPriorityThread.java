/*
 * Thread subclass whose instances start at the lowest scheduling priority.
 */
package com.dalvato.tools;

/**
 * Thread running at the lowest priority, for background work that must not slow the caller.
 */
public class LowPriorityThread extends Thread {

	public LowPriorityThread() {
		super();
		setPriority(Thread.MIN_PRIORITY);
	}
}

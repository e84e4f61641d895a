/*
 * Exposes MultiTaskWorker under this name, passing the thread count and auto-start flag straight
 * through.
 */
package com.dalvato.tools;

public class ThreadPoolExecutor extends MultiTaskWorker 
{
	
	public ThreadPoolExecutor(int a_Threads) 
	{
		super(a_Threads);
		
	}

	public ThreadPoolExecutor(int a_Threads, boolean a_AutoStart) 
	{
		super(a_Threads, a_AutoStart);
		
	}
	
}

/*
 * Abstract receiver that fixes the context and intent filter it is built for at construction; both
 * fields are final and never change afterwards, and subclasses still supply onReceive.
 */
package com.dalvato.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Broadcast receiver that keeps the context and the filter it was built for.
 */
public abstract class BroadcastReceiverEx extends BroadcastReceiver {

	/** context the receiver belongs to */
	protected final Context _context;

	/** filter the receiver was built for */
	protected final IntentFilter _filter;

	public BroadcastReceiverEx(Context a_Context, IntentFilter a_Filter) {
		super();
		_context = a_Context;
		_filter = a_Filter;
	}
}

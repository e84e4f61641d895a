package com.dalvato.service.location;

import android.content.Context;

/**
 * Interface to callback new location.
 * 
 * Allow referenced class to cast new location.
 */
public interface ILocationListener {

	/**
	 * Method which is called when new location is called.
	 * 
	 * @param a_Context the context
	 * @param a_Location the new location
	 */
	abstract void onLocationChanged(final Context a_Context, final TLocation a_Location);
}

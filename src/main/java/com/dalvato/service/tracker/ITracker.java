package com.dalvato.service.tracker;

import java.util.Map;

/**
 * An analytics tracker that TrackManager feeds with page views and events.
 */
public interface ITracker {

	/**
	 * Sends the tracks recorded so far.
	 *
	 * @return true if they were sent
	 */
	public boolean dispatch();

	/**
	 * Records an event.
	 */
	public void event(String aCategory, String anAction, String aLabel, int aValue);

	/**
	 * Records a page view.
	 */
	public void pageView(String aPage);

	/**
	 * Configures the tracker from its configuration entry.
	 *
	 * @return false if a parameter it needs is missing
	 */
	public boolean setParam(Map aConfigParams);

	/**
	 * Starts tracking, with the android Context.
	 */
	public void start(Object aContext);

	/**
	 * Stops tracking.
	 */
	public void stop();
}

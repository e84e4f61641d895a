package com.dalvato.sync.client.engine.pim.api;

/**
 * A PIMList holding events (JSR 75 EventList).
 */
public interface EventList extends PIMList {

	/**
	 * @return a new event, stored only when it is committed
	 */
	Event createEvent();

	/**
	 * @param a_Event the event to copy
	 * @return a new event of this list holding the values of a_Event
	 */
	Event importEvent(Event a_Event);

	/**
	 * Removes an event from the list.
	 *
	 * @param a_Event the event to remove
	 * @throws PIMException if it cannot be removed
	 */
	void removeEvent(Event a_Event) throws PIMException;

	/**
	 * @param a_Frequency RepeatRule.DAILY, WEEKLY, MONTHLY or YEARLY
	 * @return the RepeatRule fields supported with that frequency
	 */
	int[] getSupportedRepeatRuleFields(int a_Frequency);
}

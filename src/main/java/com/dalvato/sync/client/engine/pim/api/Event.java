package com.dalvato.sync.client.engine.pim.api;

/**
 * An event of an EventList (JSR 75 Event). Field numbers follow JSR 75: 100 ALARM (seconds before
 * the start), 101 CLASS, 102 END, 103 LOCATION, 104 NOTE, 105 REVISION, 106 START, 107 SUMMARY,
 * 108 UID.
 */
public interface Event extends PIMItem {

	/**
	 * @return the repeat rule of the event, null if it does not repeat
	 */
	RepeatRule getRepeat();

	/**
	 * @param a_Rule the new repeat rule, null to stop the repetition
	 */
	void setRepeat(RepeatRule a_Rule);
}

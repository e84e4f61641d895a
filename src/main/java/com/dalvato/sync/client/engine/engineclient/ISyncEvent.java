package com.dalvato.sync.client.engine.engineclient;

/**
 * Receiver of the sync events.
 */
public interface ISyncEvent
{
	/**
	 * Reports a sync state.
	 * 
	 * @param a_nSyncState state: 0 init, 1 session start, 2 first request done, 4 sending,
	 *            5 receiving, 6 stop, 7 end (suspended), 8 end, 11 number of changes, 12 send
	 *            start, 13 receive start, 14 finalizing, 15 item fetched, 16 may start,
	 *            17 database closed, 18 database count, 19/20 scan, 21 authenticated, 22 new
	 *            version, 23 new password, 24 size to receive
	 * @param a_nDbId database id, or a code depending on the state
	 * @param a_EventInf progress information, may be null
	 * @return false to refuse the start (state 16)
	 */
	public boolean event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf);
}

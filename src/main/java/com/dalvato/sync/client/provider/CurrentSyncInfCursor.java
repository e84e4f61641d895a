/*
 * Exposes one in-memory SyncProvider.TCurrentSyncInf record as a read-only Android cursor with the
 * columns _id, database id and sync mode. getCount gives one row when a record was passed in and
 * zero rows when it is null, so AbstractCursor's positioning sees an empty cursor in that case.
 * Reads are answered only for the two data columns through getInt and the id column through
 * getLong; every other typed read throws UnsupportedOperationException.
 */
package com.dalvato.sync.client.provider;

import android.database.AbstractCursor;

/**
 * This class allows to manipulate a Current sync information cursor
 *
 */
public class CurrentSyncInfCursor extends AbstractCursor {

	/**
	 * These positions follow the order of the names returned by getColumnNames, so readers can
	 * pass them to getInt and getLong.
	 */
	public static final int ID_COLUMN_INDEX = 0;
	public static final int DB_ID_COLUMN_INDEX = 1;
	public static final int SYNC_MODE_COLUMN_INDEX = 2;

	private SyncProvider.TCurrentSyncInf mCurrentSyncInf;

	/**
	 * Contruct a new instance of {@link CurrentSyncInfCursor}
	 */
	public CurrentSyncInfCursor(final SyncProvider.TCurrentSyncInf a_TCurrentSyncInf) {
		mCurrentSyncInf = a_TCurrentSyncInf;
	}

	@Override
	public String[] getColumnNames() {
		final String[] names = new String[] { "_id", Sync.CurrentSyncInf.DB_ID, Sync.CurrentSyncInf.SYNC_MODE };
		return names;
	}

	@Override
	public int getCount() {
		// With a null record the count is zero, so moveToFirst returns false and callers never
		// reach the reads below.
		return (mCurrentSyncInf != null) ? 1 : 0;
	}

	@Override
	public double getDouble(final int column) {
		throw new UnsupportedOperationException("getDouble is not supported");
	}

	@Override
	public float getFloat(final int column) {
		throw new UnsupportedOperationException("getFloat is not supported");
	}

	@Override
	public int getInt(final int column) {
		// Column 0, the id, is not handled here; it is served by getLong instead.
		switch (column) {
			case DB_ID_COLUMN_INDEX:{
				return mCurrentSyncInf.DbId;
			}
			case SYNC_MODE_COLUMN_INDEX:{
				return mCurrentSyncInf.SyncMode;
			}
			default: {
				throw new UnsupportedOperationException("getInt is not supported");
			}
		}
	}

	@Override
	public long getLong(final int column) {
		switch (column) {
                        // The single row has no stored id, so the id column always reads as 0.
                        case ID_COLUMN_INDEX:{
                               return 0L;
                       }
			default: {
				throw new UnsupportedOperationException("getLong is not supported");
			}
		}
	}

	@Override
	public short getShort(final int column) {
		throw new UnsupportedOperationException("getShort is not supported");
	}

	@Override
	public String getString(final int column) {
		throw new UnsupportedOperationException("getString is not supported");
	}

	@Override
	public boolean isNull(final int column) {
		throw new UnsupportedOperationException("isNull is not supported");
	}

}

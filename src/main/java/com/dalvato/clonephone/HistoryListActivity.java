/*
 * Lists sync history entries from the Sync.History content provider, newest first, and opens
 * SyncHistoryActivity for a tapped row. onCreate attaches an empty MyListAdapter, sends a
 * broadcast and calls startQuery, which runs an asynchronous query through QueryHandler.
 * onQueryComplete gives the result cursor to the adapter, which formats each row's date with
 * getFormattedDate. The adapter's cursor is shared state: startQuery and onDestroy close it, and
 * onDestroy also clears mAdapter so that a result arriving late is closed instead of attached.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.Sync;

import uk.co.ee.clonephone.R;

/**
 * Displays the list of sync history entries.
 */
public class HistoryListActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "HistoryListActivity - ";
    protected MyListAdapter mAdapter;
    private ListView mListView;
    private QueryHandler mQueryHandler;

    /**
     * Token sent with each query; onQueryComplete only logs it.
     */
    private static final int QUERY_TOKEN = 52;

    @Override
    protected void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onCreate");

        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.history_list_activity);
        mListView = (ListView) findViewById(R.id.sync_history_list);
        mListView.setOnItemClickListener(this);

        // The handler must exist before startQuery below, and the adapter before any result
        // arrives, since onQueryComplete writes into mAdapter.
        mQueryHandler = new QueryHandler(this);

        mAdapter = new MyListAdapter(this, R.layout.history_list_item);
        mListView.setAdapter(mAdapter);
        // Sends this broadcast action each time the list is created.
        sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncScheduleManager.hidecannotsyncschedulenotification"));
        startQuery();
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onDestroy");
        if (mAdapter != null) {
            // Closes the adapter's cursor and drops the adapter, so a query still in flight will
            // find mAdapter null and close its own result.
            Cursor colsesor = mAdapter.getCursor();
            if ((colsesor != null) && (!colsesor.isClosed()))
                colsesor.close();
        }
        mAdapter = null;
        super.onDestroy();
    }

    /**
     * id is the row's _id, which CursorAdapter reports as the item id; it goes to
     * SyncHistoryActivity under the extra key "Id".
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent view = new Intent(this, SyncHistoryActivity.class);
        view.putExtra("Id", id);
        startActivity(view);
    }

    /**
     * Restarts the query.
     */
    public void startQuery() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "startQuery");
        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            if ((cursor != null) && (!cursor.isClosed()))
                cursor.close();
        }

        // Projects _id, which CursorAdapter needs, and date, sorted newest first. bindView reads
        // date by column index 1, so this order has to stay.
        mQueryHandler.startQuery(QUERY_TOKEN, null, Sync.History.CONTENT_URI, new String[] {
                "_id", "date"
        }, null, null, "date DESC");
    }

    public static String getFormattedDate(long a_Date, Context a_Context) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "getFormattedDate");

        // a_Date is in milliseconds since the epoch. These flags ask for a numeric date and the
        // time with capitalised AM/PM, laid out by the device locale.
        final int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_CAP_AMPM
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;

        return DateUtils.formatDateTime(a_Context, a_Date, flags);
    }

    /**
     * List adapter showing the date of each sync history entry.
     */
    public class MyListAdapter extends CursorAdapter {
        protected int mLayout;
        protected LayoutInflater mInflater;
        private Context mContext;
        /**
         * True until the first query result arrives; onQueryComplete clears it.
         */
        private boolean mLoading = true;

        public MyListAdapter(Context a_Context, int a_Layout) {
            // Starts with no cursor and with autoRequery on; rows appear only after
            // onQueryComplete calls changeCursor.
            super(a_Context, null, true);

            mContext = a_Context;
            mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = a_Layout;

        }

        public void setLoading(boolean a_Loading) {
            mLoading = a_Loading;
        }

        public boolean isLoading() {
            return mLoading;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // The date TextView is kept in the row's tag, so bindView reuses it instead of calling
            // findViewById on every bind.
            View view = mInflater.inflate(mLayout, parent, false);
            TextView tv = (TextView) view.findViewById(R.id.sync_date);
            view.setTag(tv);
            return view;
        }

        /** {@inheritDoc}
         * 
         * @see android.widget.CursorAdapter#bindView(android.view.View,
         *      android.content.Context, android.database.Cursor) */
        @Override
        public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
            TextView tv = (TextView) a_View.getTag();
            // Column 1 is date in the startQuery projection.
            String date = getFormattedDate(a_Cursor.getLong(1), mContext);
            tv.setText(date);
        }
    }

    /**
     * Query handler used to fetch the sync history in the background and
     * update the list.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        /**
         * Queries go through the activity's ContentResolver; AsyncQueryHandler delivers results on
         * the thread that created it, here the UI thread.
         */
        public QueryHandler(Context a_Context) {
            super(a_Context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (AppConfig.DEBUG)
                Log.d(QueryHandler.class.getSimpleName(), "onQueryComplete, token = " + token);

            // The cursor goes to the adapter only while the activity is live; changeCursor closes
            // the previous one. When finishing or destroyed, nothing else owns the new cursor, so it
            // is closed here.
            if (mAdapter != null && !HistoryListActivity.this.isFinishing()) {

                // Adapt the cursor
                mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);

            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

}

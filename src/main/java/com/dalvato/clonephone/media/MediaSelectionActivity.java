/*
 * Base screen that shows media thumbnails in a list where each row holds several columns, and lets
 * the user pick items. onCreate reads the launch extras, works out how many thumbnails fit across
 * the screen and builds a GalleryAdapter with no cursor yet. Query results delivered to
 * QueryHandler are handed to that adapter, and then setTexts refreshes the labels. bindView walks
 * the cursor one item per column and lets the subclass copy each row into an ImageCache. The
 * selection lives in mSelectedIds together with mSelectAll, and both are kept across recreation
 * through the saved-state bundle.
 */
package com.dalvato.clonephone.media;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.widget.LinearResourceCursorAdapter;
import com.dalvato.widget.MyPhotoCacheAdapter;
import com.dalvato.widget.PhotoAdapter;

import java.util.ArrayList;

import uk.co.ee.clonephone.R;

public abstract class MediaSelectionActivity extends Activity implements View.OnClickListener {

	/**
	 * class debug tag
	 */
	private static final String TAG = MediaSelectionActivity.class.getSimpleName() + " - ";

	public static final String PARAM_MEDIA_TYPE = "mediatype";
	public static final String PARAM_DB_ID = "dbid";
	public static final String PARAM_SELECT_ALL = "selectall";
	/**
	 * Read once in onCreate and copied into mSelectedIds, so ids passed at launch start out
	 * marked.
	 */
	public static final String PARAM_SYNC_IDS = "syncids";

	private static final String STATE_OUT_SELECT_ALL = "mSelectAll";
	private static final String STATE_OUT_SHOW_ALERT = "mShowSizeAlert";
	private static final String STATE_OUT_SELECTED_IDS = "mSelectedIds";

	protected Button mButtonLeft;
	protected Button mButtonRight;
	protected TextView mSelectedCount;
	protected int mMediaType;
	protected int mDbId;

	/**
	 * Set to null in onDestroy, which tells QueryHandler that a late result has no owner.
	 */
	protected GalleryAdapter mAdapter;
	protected ListView mGallery;
	protected QueryHandler mQueryHandler;
	protected LayoutInflater mInflater;
	/**
	 * Consumed once by the next query result, which restores the scroll position and optional
	 * focus, then clears both fields.
	 */
	protected Parcelable mListState;
	protected boolean mListHasFocus;
	protected boolean mSelectAll;
	protected boolean mShowSizeAlert = true;
	/**
	 * Lets the first onResume skip the requery, since the cursor has not arrived yet.
	 */
	private boolean mFirst = false;

	/**
	 * Holds the ids whose state differs from mSelectAll; see setCheckView.
	 */
	protected ArrayList<String> mSelectedIds;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle i_SavedInstanceState) {
		super.onCreate(i_SavedInstanceState);

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate");
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.media_selection_activity);

		Intent intent = getIntent();
		// The defaults apply when the extra is absent; select-all is on for any positive value.
		mMediaType = intent.getIntExtra(PARAM_MEDIA_TYPE, 1);
		mDbId = intent.getIntExtra(PARAM_DB_ID, 4096);
		mSelectAll = intent.getIntExtra(PARAM_SELECT_ALL, 0) > 0;

		mFirst = true;

		//--- liste des images ou vidéos
		mGallery = (ListView) findViewById(R.id.grid);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View hdr = mInflater.inflate(R.layout.media_gallery_header, mGallery, false);
		// The header is added before setAdapter, because older ListView implementations reject
		// headers added after an adapter is set.
		mGallery.addHeaderView(hdr);

		mButtonLeft = (Button) findViewById(R.id.button_left);
		mButtonRight = (Button) findViewById(R.id.button_right);

		mSelectedCount = (TextView) findViewById(R.id.selected_count);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();

		int screenWidth = dis.getWidth();
		int thumbnailWidth = (int) getResources().getDimension(R.dimen.thumbnail_size);
		int thumbnailMargin = (int) getResources().getDimension(R.dimen.thumbnail_spacing);

		// One margin is added to the width because n thumbnails need only n-1 gaps, and the last
		// column's right margin is zeroed in newView. Example: width 480, no padding, thumbnail
		// 100, margin 10 gives (480+10)/110 = 4 columns.
		int numColumns = (screenWidth - mGallery.getPaddingLeft() - mGallery.getPaddingRight() + thumbnailMargin) / (thumbnailWidth + thumbnailMargin);

		// The cursor starts as null, and the adapter reports loading until onQueryComplete
		// supplies one.
		mAdapter = new GalleryAdapter(this, R.layout.media_gallery_row, null, numColumns, buildPhotoAdapter());
		mGallery.setAdapter(mAdapter);
		mGallery.setOnScrollListener(mAdapter);

		mQueryHandler = new QueryHandler(this);

		mSelectedIds = new ArrayList<String>();
		String[] ids = getIntent().getStringArrayExtra(PARAM_SYNC_IDS);
		if (ids != null) {
			for (int i = 0; i < ids.length; ++i) {
				mSelectedIds.add(ids[i]);
			}
		}

		mButtonLeft.setOnClickListener(this);
		mButtonRight.setOnClickListener(this);
	}

	/**
	 * Tints the thumbnail when mSelectAll differs from list membership. With select-all off,
	 * listed items are tinted; with select-all on, the list acts as exclusions and unlisted items
	 * are tinted.
	 */
	protected void setCheckView(ImageCache a_ImageCache, boolean a_ItemInSelectedIds) {
		if (mSelectAll != a_ItemInSelectedIds) {
			a_ImageCache.CheckView.setBackgroundResource(0);
			a_ImageCache.ImageView.setColorFilter(getResources().getColor(R.color.selected_thumbnail_filter), PorterDuff.Mode.SRC_ATOP);
		} else {
			a_ImageCache.CheckView.setBackgroundResource(0);
			a_ImageCache.ImageView.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onResume");
		}

		// The photo adapter is paused in onPause and onDestroy, so it is resumed here on every
		// return.
		mAdapter.mPhotoAdapter.resume();

		if (!mFirst) {
			Cursor cursorImages = mAdapter.getCursor();
			if (cursorImages != null) {
				// The adapter was built without auto requery, so data changes made while the
				// screen was hidden are picked up only here.
				cursorImages.requery();
			}
		} else {
			mFirst = false;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onPause");
		}

		if (mAdapter != null) {
			mAdapter.mPhotoAdapter.pause();
		}

		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onDestroy");
		}

		if (mAdapter != null) {
			Cursor cursorImages = mAdapter.getCursor();
			if (cursorImages != null && !cursorImages.isClosed()) {
				cursorImages.close();
			}
			// Detaching the cursor and then nulling mAdapter makes any query that finishes
			// afterwards close its own cursor.
			mAdapter.changeCursor(null);

			mAdapter.mPhotoAdapter.pause();
		}

		mAdapter = null;

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Together with onRestoreInstanceState, this brings back the selection after recreation.
		outState.putStringArrayList(STATE_OUT_SELECTED_IDS, mSelectedIds);

		outState.putBoolean(STATE_OUT_SELECT_ALL, mSelectAll);

		outState.putBoolean(STATE_OUT_SHOW_ALERT, mShowSizeAlert);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		if (savedInstanceState != null) {
			// This replaces the list that onCreate filled from the launch extras, so the restored
			// selection wins.
			mSelectedIds = savedInstanceState.getStringArrayList(STATE_OUT_SELECTED_IDS);

			mSelectAll = savedInstanceState.getBoolean(STATE_OUT_SELECT_ALL);

			mShowSizeAlert = savedInstanceState.getBoolean(STATE_OUT_SHOW_ALERT);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context a_Context) {
			super(a_Context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// When the screen is finishing or destroyed, nothing takes the cursor, so it is closed here.
			if (mAdapter != null && !isFinishing()) {
				// Clearing the loading flag before changeCursor lets the adapter treat the new
				// rows as real data.
				mAdapter.setLoading(false);
				mAdapter.changeCursor(cursor);

				setTexts();

				if (mListState != null) {
					mGallery.onRestoreInstanceState(mListState);
					if (mListHasFocus) {
						mGallery.requestFocus();
					}
					mListHasFocus = false;
					mListState = null;
				}
			} else {
				cursor.close();
			}
		}
	}

	/**
	 * Maps one list row to mNumColumns consecutive cursor rows and forwards scroll events to the
	 * photo adapter.
	 */
	public class GalleryAdapter extends LinearResourceCursorAdapter implements AbsListView.OnScrollListener {

		private boolean mLoading;

		private MyPhotoCacheAdapter mPhotoAdapter;

		public GalleryAdapter(Context a_Context, int a_Layout, Cursor a_Cursor, int a_NumColumns, MyPhotoCacheAdapter a_photoAdapter) {
			super(a_Context, a_Layout, a_Cursor, a_NumColumns, false); // no auto requery

			mLoading = true;

			mPhotoAdapter = a_photoAdapter;
		}

		public void setLoading(boolean loading) {
			mLoading = loading;
		}

		public boolean isLoading() {
			return mLoading;
		}

		@Override
		public View newView(Context a_Context, Cursor a_Cursor, ViewGroup a_Parent) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "GalleryAdapter.newView()");
			}

			// The row from the base layout gets one inflated thumbnail per column. Each thumbnail
			// carries its ImageCache as a tag, so bindView can reuse the views without looking
			// them up again.
			ViewGroup row = (ViewGroup) super.newView(a_Context, a_Cursor, a_Parent);

			ImageCache imageCache;
			View child;
			ImageView icon;

			for (int i = 0; i < mNumColumns; i++) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "GalleryAdapter.newView() column " + i);
				}

				child = MediaSelectionActivity.this.mInflater.inflate(R.layout.media_thumbnail, row, false);

				imageCache = new ImageCache();
				imageCache.ImageView = ((ImageView) child.findViewById(R.id.photo));
				imageCache.CheckView = ((ImageView) child.findViewById(R.id.checkbox));
				imageCache.DateView = ((TextView) child.findViewById(R.id.sync_date));
				icon = ((ImageView) child.findViewById(R.id.icon));

				imageCache.CheckView.setVisibility(View.INVISIBLE);

				imageCache.DateView.setVisibility(View.INVISIBLE);
				if (mMediaType == 1) {
					icon.setImageResource(0);
				} else {
					icon.setImageResource(0);
				}

				child.setTag(imageCache);

				// Every thumbnail shares the activity as its click listener; the tag tells which
				// item was hit.
				child.setOnClickListener(MediaSelectionActivity.this);

				row.addView(child);

				// Zeroing the last column's right margin matches the width formula in onCreate.
				if (i == mNumColumns - 1) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
					lp.rightMargin = 0;
				}
			}

			return row;
		}

		@Override
		public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
			ViewGroup row = (ViewGroup) a_View;
			View child;
			ImageCache imageCache;

			// Limits the filled columns in the final row. Example: 10 items, 4 columns, position 8
			// gives min(4, 2) = 2 visible thumbnails and 2 hidden ones.
			int columnCount = Math.min(mNumColumns, a_Cursor.getCount() - a_Cursor.getPosition());

			for (int i = 0; i < mNumColumns; ++i) {
				child = row.getChildAt(i);

				if (i < columnCount) {
					child.setVisibility(View.VISIBLE);

					imageCache = (ImageCache) child.getTag();

					// A fresh PhotoInfos for each bind stops a recycled view from showing the
					// previous item's data.
					imageCache.PhotoInfos = new PhotoAdapter.PhotoCache.PhotoInfos();

					changeData(imageCache, a_Cursor);

					mPhotoAdapter.bindPhotoView(imageCache);

					// Moves the cursor forward one item per filled column, so the next column
					// reads the next row.
					a_Cursor.move(1);
				} else {
					child.setVisibility(View.INVISIBLE);
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mPhotoAdapter.onScrollStateChanged(view, scrollState);
		}

		/** {@inheritDoc} */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mPhotoAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};

	public final static class ImageCache extends PhotoAdapter.PhotoCache {
		protected ImageView CheckView;
		protected TextView DateView;

		/**
		 * Boxed Long, so it can stay null when no size is known.
		 */
		protected Long MediaSize;
	}

	/**
	 * Fills the cache from the cursor's current row before the photo is bound; it must not move
	 * the cursor.
	 */
	protected abstract void changeData(ImageCache imageCache, Cursor cursor);

	/**
	 * Called after each query result has been set on the adapter.
	 */
	protected abstract void setTexts();

	/**
	 * Called from onCreate while the adapter is being built, so mAdapter is still null at that
	 * point.
	 */
	protected abstract MyPhotoCacheAdapter buildPhotoAdapter();
}

package com.dalvato.widget;

import android.graphics.Bitmap;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-tier bitmap cache keyed by string. A hard list is bounded by total bytes and ordered most
 * recent first; a soft-reference map keeps every entry until the garbage collector reclaims it.
 */
public class BitmapCache
{
	private static final String TAG = BitmapCache.class.getSimpleName() + " - ";
	/**
	 * The "& false" makes this always false, so the debug logs in this file never run.
	 */
	private static final boolean DEBUG = AppConfig.DEBUG & false;

	private static BitmapCache mInstance;

	private AccessLimitedCache mCache;

	public static BitmapCache getInstance()
	{
		// The single instance is created on first use.
		if (mInstance == null)
		{
			mInstance = new BitmapCache();
		}
		return mInstance;
	}

	private BitmapCache()
	{
		// create a cache of 5 MB
		long cacheSize = 1024 * 1024 * 5;
		if (DEBUG)
			Log.d("CLONEPHONE", TAG + "BitmapCache, cacheSize = " + cacheSize);

		// 5 * 1024 * 1024 = 5,242,880 bytes. The limit applies to the hard list only.
		mCache = new AccessLimitedCache((int) cacheSize);
	}

	/**
	 * Clear cache, the object is reusable afterwards
	 */
	public void clear()
	{
		this.mCache.clear();
	}

	public void freeMemory()
	{
		if (DEBUG)
			Log.d("CLONEPHONE", TAG + "freeMemory");

		// Drops only the hard references. The soft entries stay reachable by key until collected.
		mCache.clearHardCache();
	}

	public Bitmap getBitmapFromCache(String url)
	{
		if (url == null)
		{
			return null;
		}
		else
		{
			return mCache.get(url);
		}
	}

	public void putBitmapInCache(String url, Bitmap bitmap)
	{
		if (url != null)
		{
			// The bitmap must not be null, because put and getSize dereference it.
			mCache.put(url, bitmap);
		}
	}

	public class AccessLimitedCache
	{

		/** Hard reference */
		private final LinkedList<Bitmap> mHardBitmapCache;
		/** Soft reference */
		private final ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache;
		/** limit size in bytes */
		private long mSizeLimit;
		/** total size of cache in bytes */
		private long mTotalSize = 0;

		public AccessLimitedCache(int maxCacheSize)
		{
			mSizeLimit = maxCacheSize;
			mSoftBitmapCache =
					new ConcurrentHashMap<String, SoftReference<Bitmap>>(100);
			mHardBitmapCache = new LinkedList<Bitmap>();
		}

		/**
		 * Gets the bitmap from cache, return null if not found.
		 * 
		 * @param key
		 * @return bitmap or null
		 */
		public Bitmap get(final String key)
		{
			// First try the soft reference
			SoftReference<Bitmap> softReference = mSoftBitmapCache.get(key);
			// A soft hit is put again so it moves to the front of the hard list.
			if (softReference != null)
			{
				Bitmap bitmap = softReference.get();
				if (bitmap != null)
				{
					// hit from soft ref, put it in the hard cache
					put(key, bitmap);
					return bitmap;
				}
				else
				{
					// Soft reference has been Garbage Collected
					mSoftBitmapCache.remove(key);
				}
			}
			return null;
		}

		/**
		 * Try to add a bitmap to the cache.
		 * 
		 * @param key
		 * @param bitmap
		 * @return true if put in the hard cache else false, for example when the bitmap is
		 *         too large for the cache.
		 */
		public boolean put(final String key, final Bitmap bitmap)
		{

			boolean successful = false;
			final int valueSize = getSize(bitmap);
			if (DEBUG)
				Log.d("CLONEPHONE", TAG + "put, photo size = " + valueSize + ", total = " + mTotalSize);
			if (DEBUG)
				Log.d("CLONEPHONE", TAG + "put, bitmap width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());

			synchronized (mHardBitmapCache)
			{
				// Check if the value is eligible to be put in the hard cache
				if (valueSize < mSizeLimit)
				{
					// If the value has already been added, we have to decrement
					// total size
					if (mHardBitmapCache.remove(bitmap))
					{
						if (DEBUG)
							Log.d("CLONEPHONE", TAG + "photo already in cache");
						mTotalSize -= valueSize;
					}

					// Free old space
					while ((mTotalSize + valueSize) > mSizeLimit)
					{
						Bitmap removed = mHardBitmapCache.removeLast();
						int removedSize = getSize(removed);
						if (DEBUG)
							Log.d("CLONEPHONE", TAG + "remove, photo size = " + removedSize);
						mTotalSize -= removedSize;
					}
					// Push the last recently used value
					mHardBitmapCache.add(0, bitmap);
					mTotalSize += valueSize;

					successful = true;
				}
			}

			// Also add the value to the soft cache in any case
			mSoftBitmapCache.put(key, new SoftReference<Bitmap>(bitmap));

			return successful;
		}

		/**
		 * Gets size of value.
		 * 
		 * @param bitmap
		 * @return size in bytes of bitmap
		 */
		protected int getSize(final Bitmap bitmap)
		{
			// Bytes per row times rows. For example, a 100 x 100 bitmap at 4 bytes per pixel gives
			// 400 * 100 = 40,000.
			int size = bitmap.getRowBytes() * bitmap.getHeight();

			return size;
		}

		/**
		 * Clear cache, the object is reusable afterwards
		 */
		public void clear()
		{
			if (DEBUG)
				Log.d("CLONEPHONE", TAG + "clear");

			// The total is reset together with the list so that it stays equal to the sum of the
			// listed bitmaps.
			synchronized (mHardBitmapCache)
			{
				this.mTotalSize = 0;
				this.mHardBitmapCache.clear();
			}
			this.mSoftBitmapCache.clear();
		}

		/**
		 * Clear hard cache, the object is reusable afterwards
		 */
		public void clearHardCache()
		{
			if (DEBUG)
				Log.d("CLONEPHONE", TAG + "clearHardCache");

			synchronized (mHardBitmapCache)
			{
				this.mTotalSize = 0;
				this.mHardBitmapCache.clear();
			}
		}
	}
}

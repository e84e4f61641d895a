/*
 * Static helpers sitting between the app's own media tables (reached through MediaTables content
 * URIs) and the platform MediaStore. They clear tables, and read or update per-file status and
 * sync fields. They count photos and videos added since the last sync, and fetch, generate or
 * rotate thumbnails. They convert between file-type and media-type codes, decode downsampled
 * bitmaps, and format byte sizes. They also keep Browsing rows and Albums rows consistent,
 * adjusting album file counts and covers after a delete or move, and they copy streams. The class
 * holds no state: each method opens its own resolver query and closes its cursor before returning.
 */
package com.dalvato.sync.client.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Useful toolbox for media management.
 */
public class MediaTools {
    /**
     * Prefix put before the message text of every log call in this class; the log tag itself is
     * passed separately.
     */
    private static final String TAG = "MediaTools - ";

	/**
	 * Clean all tables of the media db.
	 */
    static public void cleanMedia(Context a_Context) {
        // A null selection asks each provider URI to drop all its rows. The seven deletes run one
        // after another with no transaction, so an exception stops the tables that follow from
        // being cleared.
        a_Context.getContentResolver().delete(MediaTables.Files.CONTENT_URI, null, null);
        a_Context.getContentResolver().delete(MediaTables.Albums.CONTENT_URI, null, null);
        a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, null, null);
        a_Context.getContentResolver().delete(MediaTables.Browsing.CONTENT_URI, null, null);
        a_Context.getContentResolver().delete(MediaTables.Comment.CONTENT_URI, null, null);
        a_Context.getContentResolver().delete(MediaTables.UserProfile.CONTENT_URI, null, null);
        a_Context.getContentResolver().delete(MediaTables.Timeline.CONTENT_URI, null, null);
    }

	/**
	 * retrieve the photo path of the thumbnail for the photo referenced by id.
	 */
	static public String getPhotoPath(Context a_Context, long a_ImageId) {
		String oRet = null;
		// Platform thumbnail rows for the image are matched by IMAGE_ID. With no sort order, the
		// DATA path of whichever row comes first is returned, or null when there is no cursor or
		// no row.
		Cursor oCursor = a_Context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.DATA },
				MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
				new String[] { Long.toString(a_ImageId) }, null);
		if (oCursor != null) {
			if (oCursor.moveToFirst()) {
				oRet = oCursor.getString(0);
			}
			oCursor.close();
		}
		return oRet;
	}

	/**
	 * Retrieve the status of a media from Files table.
	 */
    static public int getStatus(Context a_Context, long a_Id) {
        // -1 is returned when the cursor is null or the id has no row, which keeps it apart from
        // the 0 that resetStatus writes.
        int oRet = -1;
        Cursor oCursor = a_Context.getContentResolver().query(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id),
                new String[] { "_status" }, null, null, null);

        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
                oRet = oCursor.getInt(0);
            }
            oCursor.close();
        }
        return oRet;
    }

	/**
	 * Update the status of a media from Files table.
	 */
    static public void updateStatus(Context a_Context, long a_Id, int a_Type, int a_NewStatus) {
        ContentValues values = new ContentValues(1);
        values.put("_status", a_NewStatus);
        // The id URI is combined with a _type=? selection carrying a_Type. The resolver's update
        // count is dropped, so the caller cannot tell whether the id and type pair matched a row.
        a_Context.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), values,
                "_type=?", new String[] { Integer.toString(a_Type) });
    }

	/**
	 * Reset the status of all media in the Files table.
	 */
    static public void resetStatus(Context a_Context) {
        ContentValues values = new ContentValues(1);
        // Only rows with a status above 0 are rewritten, for example 3 becomes 0, while rows
        // already at 0 or below are left untouched.
        values.put("_status", 0);
        a_Context.getContentResolver().update(MediaTables.Files.CONTENT_URI, values, "_status>0",
                null);
    }

	/**
	 * Update the status of a media from Files table.
	 */
    static public void updateSyncAndStatus(Context a_Context, long a_Id, int a_NewStatus, int a_SyncPos) {
        // Both columns change in a single update with no type filter, unlike updateStatus, so they
        // cannot be left out of step with each other.
        ContentValues values = new ContentValues(2);
        values.put("_status", a_NewStatus);
        values.put("_syncing", a_SyncPos);
        a_Context.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), values, null, null);
    }

	/**
	 * Get the number of photos and videos marked for sync and not yet uploaded.
	 */
    static public int getPhotosVideosNotYetUploadedCount(Context a_Context) {
    	int oRet = 0;
    	// The row passes when _syncing is 1 or more and _status is strictly above 2, so status 3
    	// counts and status 2 does not. Only _id is projected because just the row count is used.
    	Cursor oCursor = a_Context.getContentResolver().query(MediaTables.Files.CONTENT_URI, new String[] { "_id" },
    			"_syncing>= 1 AND _status>" + Integer.toString(2), null, null);
    	if (oCursor != null) {
    		if (oCursor.moveToFirst()) {
    			oRet = oCursor.getCount();
    		}
    		oCursor.close();
    	}
    	return oRet;
    }

    
	/**
	 * Get the number of photo and video to sync.
	 */
    static public int getPhotosVideosModifiedCount(Context a_Context) {
    	int oRet = 0;
    	// Stored times are divided by 1000 because MediaStore DATE_ADDED is in seconds. A missing
    	// preference gives 0, which makes every existing item count as modified.
    	long lastPhotoSyncDate = PreferencesManager.getLong(a_Context, "preflastsync", "photo", 0) / 1000;
    	long lastVideoSyncDate = PreferencesManager.getLong(a_Context, "preflastsync", "video", 0) / 1000;
    	long remindDate = PreferencesManager.getLong(a_Context, "UISettings", "remindlatertime", 0) / 1000;
    	
    	// The remind-later time acts as a floor. With a last photo sync at 1000 s and a reminder
    	// at 1500 s, only photos added after 1500 s are counted.
    	if (remindDate > lastPhotoSyncDate) {
    		lastPhotoSyncDate = remindDate;
    	}
    	if (remindDate > lastVideoSyncDate) {
    		lastVideoSyncDate = remindDate;
    	}
    	
    	// count video
		Cursor oCursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    			new String[] { MediaStore.Video.Media._ID },
    			MediaStore.Video.Media.DATE_ADDED + "> ?", new String[] { Long.toString(lastVideoSyncDate) }, null);		
		// The DATE_ADDED comparison is strict, so an item added in exactly the threshold second is
		// not counted. The video and photo counts are summed into oRet.
		if (oCursor != null) {
    		if (oCursor.moveToFirst()) {
    			oRet += oCursor.getCount();
    		}
    		oCursor.close();
    	}
    	
    	// count photo
    	oCursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    			new String[] { MediaStore.Images.Media._ID },
    			MediaStore.Images.Media.DATE_ADDED + "> ?", new String[] { Long.toString(lastPhotoSyncDate) }, null);		
		if (oCursor != null) {
    		if (oCursor.moveToFirst()) {
    			oRet += oCursor.getCount();
    		}
    		oCursor.close();
    	}
        return oRet;
    }

    
	/**
	 * Get the date of the latest backup for a given media type.
	 */
    static public long getLastBackupDate(Context a_Context, int a_MediaType) {
    	long oRet = 0;
    	// Only media types 1 and 2 read a stored date, and any other value returns 0. Unlike
    	// getPhotosVideosModifiedCount, the stored value is returned without dividing by 1000.
    	switch (a_MediaType) {
		case 1:
			oRet =  PreferencesManager.getLong(a_Context, "preflastsync", "photo", 0);
			break;
		case 2:
			oRet =  PreferencesManager.getLong(a_Context, "preflastsync", "video", 0);
			break;
		}
    	return oRet;
    }
    
	/**
	 * Get the number of photo currently in the sdcard.
	 */
    static public int getPhotoCount(Context a_Context) {
    	// No selection is given, so this counts every image row in the external MediaStore.
    	Cursor oCursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    			new String[] { MediaStore.Images.Media._ID },
    			null, null, null);		
		int oRet = 0;
		if (oCursor != null) {
    		if (oCursor.moveToFirst()) {
    			oRet = oCursor.getCount();
    		}
    		oCursor.close();
    	}
		return oRet;
    }

    
	/**
	 * Get the number of videos currently in the sdcard.
	 */
    static public int getVideoCount(Context a_Context) {
    	Cursor oCursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    			new String[] { MediaStore.Video.Media._ID },
    			null, null, null);		
		int oRet = 0;
		if (oCursor != null) {
    		if (oCursor.moveToFirst()) {
    			oRet = oCursor.getCount();
    		}
    		oCursor.close();
    	}
		return oRet;
    }
    
	/**
	 * Clear the thumbnails.
	 */
    static public void clearThumbnails(Context a_Context) {
        // Only thumbnail rows of types 1 and 2 are removed; type 4 rows are left for clearTracks.
        a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type=? or _type=? ",
                new String[] { Integer.toString(1), Integer.toString(2) });
    }

	/**
	 * Clear Tracks
	 */
	static public void clearTracks(Context a_Context) {
       a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type=4", null);
	}

	/**
	 * Get thumbnail for a media.
	 */
    static public Bitmap getThumbnail(Context a_Context, long a_Id) {
        Bitmap oResult = null;
        // The _thumbnail blob is read from the app's Thumbnails row with this id. The cursor is
        // closed on every branch, and before decoding, so it is not held while the bitmap is
        // built. The result is null for no cursor, no row, a NULL column or a failed decode.
        Cursor oCursor = a_Context.getContentResolver().query(ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_Id),
                new String[] { "_thumbnail" }, null, null, null);
        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
                if (!oCursor.isNull(0)) {
                    byte[] oBuff = oCursor.getBlob(0);
                    oCursor.close();
                    if (oBuff != null) {
                        oResult = BitmapFactory.decodeByteArray(oBuff, 0, oBuff.length);
                    }
                } else {
                    oCursor.close();
                }
            } else {
                oCursor.close();
            }
        }
        return oResult;
    }

	/**
	 * Get screen for a media.
	 */
    static public Bitmap getScreen(Context a_Context, long a_Id) {
        Bitmap oResult = null;
        // Works like getThumbnail(Context, long) but reads the _screen blob of the same Thumbnails
        // row.
        Cursor oCursor = a_Context.getContentResolver().query(ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_Id),
                new String[] { "_screen" }, null, null, null);
        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
                if (!oCursor.isNull(0)) {
                    byte[] oBuff = oCursor.getBlob(0);
                    oCursor.close();
                    if (oBuff != null) {
                        oResult = BitmapFactory.decodeByteArray(oBuff, 0, oBuff.length);
                    }
                } else {
                    oCursor.close();
                }
            } else {
                oCursor.close();
            }
        }
        return oResult;
    }


	/**
	 * Get thumbnail for a media given by its file name.
	 */
    static public Bitmap getThumbnail(Context a_Context, String a_FileName) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getThumbnail a_FileName " + a_FileName);
    	// The file type derived from the name picks the MediaStore table to search: 4 searches
    	// images and 2 searches videos. Any other value leaves the cursor null, so null is
    	// returned.
    	int oFileType = TFileParams.getFileType(null, a_FileName);
    	Cursor oCursor = null;
    	switch (oFileType) {
    	case 4:
    		// The lookup is by DISPLAY_NAME only, so when several files share a name the id of the
    		// first row returned is used.
    		oCursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DISPLAY_NAME + "=?",
                new String[] { a_FileName }, null);
    		break;
    	case 2:
    		oCursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DISPLAY_NAME + "=?",
                    new String[] { a_FileName }, null);
    		break;
    	}
        Bitmap oResult = null;
        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
            	long oId = oCursor.getLong(0);
            	// Only a positive id is passed to the generator-based overload, with orientation
            	// 0, so no rotation is applied.
            	if (oId > 0) {
            		oResult = getThumbnail(a_Context, oId, oFileType, 0);
            	}
            }
            oCursor.close();
        }
        return oResult;
    }

	/**
	 * Get a thumbnail from a media.
	 */
    static public Bitmap getThumbnail(Context a_Context, long a_Id, int a_FileType, int a_Orientation) {
        Bitmap oResult = null;
        try {
        	// Only file types 2 and 4 produce a bitmap; any other value returns null.
        	switch (a_FileType) {
        	case 2:
        		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "createVideoThumbnailGenerator");
        		IVideoThumbnail oVideoThumbnail = MediaFactory.createVideoThumbnailGenerator();
        		oResult = oVideoThumbnail.getThumbnail(a_Context.getContentResolver(), a_Id);
        		break;
        	case 4:
        		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "createThumbnailGenerator");
        		IImageThumbnail oImageThumbnail = MediaFactory.createThumbnailGenerator();
        		// Image thumbnails are requested at MICRO_KIND size from the generator that
        		// MediaFactory supplies.
        		oResult = oImageThumbnail.getThumbnail(a_Context.getContentResolver(), a_Id, MediaStore.Images.Thumbnails.MICRO_KIND);
        		// Rotation runs only for a nonzero orientation and a non-null bitmap. createBitmap
        		// with the matrix returns a new bitmap, so a rotation of 90 turns a 96x64
        		// thumbnail into 64x96.
        		if (a_Orientation != 0 && oResult != null) {
					Matrix matrix = new Matrix();
					matrix.setRotate(a_Orientation);
        			oResult =  Bitmap.createBitmap(oResult, 0, 0,
    						oResult.getWidth(), oResult.getHeight(), matrix,
    						false);
        		}
        		break;
        	}
        } catch (OutOfMemoryError e) {
        	// Catching OutOfMemoryError turns a failed allocation into a logged miss. If rotation
        	// fails here, oResult still holds the unrotated thumbnail, which is then returned.
        	if (AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "getThumbnail: Out of Memory");
        }    	        
        return oResult;
    }
    
	/**
	 * Get the path of the thumbnail of a media.
	 */
    static public String getThumbnailPath(Context a_Context, long a_Id, int a_FileType) {
        Cursor oCursor = null;
    	String oResult = null;
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getThumbnailPath: a_Id " + a_Id);
   	
    	// For both supported types, a thumbnail is generated first and the bitmap is used only to
    	// log a failure. The returned path comes from the platform thumbnail query that follows.
    	switch (a_FileType) {
    	case 4: {
    		IImageThumbnail oPhotoThumbnailGenerator = MediaFactory.createThumbnailGenerator();
    		if (oPhotoThumbnailGenerator != null) {
    	    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getThumbnailPath: generate thumbnail " + a_Id);
    	        Bitmap oImage = oPhotoThumbnailGenerator.getThumbnail(a_Context.getContentResolver(), a_Id,
    	        		MediaStore.Images.Thumbnails.MICRO_KIND);
    	        if (oImage == null && AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "getThumbnailPath: generate thumbnail FAILED" + a_Id);
    		}
    		// Sorting by KIND descending puts the highest kind constant first. With MediaStore's
    		// values, MICRO_KIND (3) comes ahead of MINI_KIND (1), and the first row's DATA path
    		// is returned.
    		oCursor = a_Context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
    	              new String[] { MediaStore.Images.Thumbnails.DATA },
    	              MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
    	              new String[] { Long.toString(a_Id) },
    	              MediaStore.Images.Thumbnails.KIND + " DESC");
    		break;
    	}
    	case 2: {
    		IVideoThumbnail oVideoThumbnailGenerator = MediaFactory.createVideoThumbnailGenerator();
    		if (oVideoThumbnailGenerator != null) {
    			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getThumbnailPath: generate thumbnail " + a_Id);
        		Bitmap oImage = oVideoThumbnailGenerator.getThumbnail(a_Context.getContentResolver(), a_Id);
        		if (oImage == null && AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "getThumbnailPath: generate thumbnail FAILED" + a_Id);
    		}
    		oCursor = a_Context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
    	              new String[] { MediaStore.Video.Thumbnails.DATA },
    	              MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
    	              new String[] { Long.toString(a_Id) },
    	              MediaStore.Video.Thumbnails.KIND + " DESC");
    		break;
    	}
    	}
    	// Types other than 2 and 4 never build a cursor, so null is returned.
    	if (oCursor != null) {
            if (oCursor.moveToFirst()) {
            	oResult = oCursor.getString(0);
            }
            oCursor.close();
        }
    	return oResult;
    }
    
    /**
     * Convert the file type definition to the media type definition.
     */
    static public int convertToMediaType(int a_FileType) {
    	// Maps file type 4 to 1, 2 to 2 and 1 to 4, and anything else to 0. convertToFileType
    	// reverses these and also maps media 5 to file 6, which this method turns back into 0.
    	int oRet = 0;
    	switch (a_FileType) {
    	case 4:
    		oRet = 1;
    		break;
    	case 2:
    		oRet = 2;
    		break;
    	case 1:
    		oRet = 4;
    		break;
    	}
    	return oRet;
    }
    
	/**
	 * Convert the media type definition to the file type definition.
	 */
    static public int convertToFileType(int a_MediaType) {
    	int oRet = 0;
    	switch (a_MediaType) {
    	case 1:
    		oRet = 4;
    		break;
    	case 2:
    		oRet = 2;
    		break;
    	case 5:
    		oRet = 6;
    		break;
    	case 4:
    		oRet = 1;
    		break;
    	}
    	return oRet;
    }
    
	
	/**
	 * Create a bitmap to show a thumbnail.
	 */
	public static Bitmap createThumbnailBitmap(Context a_Context, int a_Width, int a_Height, Uri a_Uri)
	        throws FileNotFoundException {
	    InputStream oIs = null;
	    
	    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "createThumbnailBitmap, uri = " + a_Uri);
	    	
	    int oWidth;
	    int oHeight;
	    try {
	        oIs = a_Context.getContentResolver().openInputStream(a_Uri);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // The first pass decodes bounds only, so no pixel memory is used. The stream is
	        // consumed and closed by this pass, which is why a second stream is opened for the
	        // real decode.
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(oIs, null, options);
	        
	        oWidth = options.outWidth;
	        oHeight = options.outHeight;
	    } catch (FileNotFoundException e) {
	    	Log.e("CLONEPHONE", TAG + "createThumbnailBitmap" + e.toString());
	        // A missing URI is logged and rethrown to the caller. A close failure in the finally
	        // block is only logged.
	        throw e;
	    } finally {
	        if (oIs != null) {
	            try {
	                oIs.close();
	            } catch (IOException e) {
	            	Log.e("CLONEPHONE", TAG + "createThumbnailBitmap", e);
	            }
	        }
	    }
	
	    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "createThumbnailBitmap, width = " + oWidth + ", height = " + oHeight);
	    
	    // keep the largest power of two that leaves the smaller side above the requested size
	    int oSampleSize = 1;
	    int oOldSampleSize = 1;
	    // Only the smaller side is compared with its target: the width with a_Width when the image
	    // is portrait, otherwise the height with a_Height. oOldSampleSize keeps the last power of
	    // two that still left that side above the target. For example, width 1000 and a_Width 200
	    // step through 1, 2 and 4 (1000/4 = 250 > 200), stop at 8 (125), and keep 4.
	    if (oWidth < oHeight) {
	        while (oWidth / oSampleSize > a_Width) {
	            oOldSampleSize = oSampleSize;
	            oSampleSize *= 2;
	        }
	    } else {
	        while (oHeight / oSampleSize > a_Height) {
	        	oOldSampleSize = oSampleSize;
	        	oSampleSize *= 2;
	        }
	    }
	    if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "outWidth=" + (oWidth/oOldSampleSize)
	    		+ " outHeight=" + (oHeight/oOldSampleSize));
	
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // The previous sample size is used rather than oSampleSize, so the decoded side stays at
	    // or above the requested size. In the example above it is 250 pixels, not 125.
	    options.inSampleSize = oOldSampleSize;
	    oIs = null;
	    try {
	        oIs = a_Context.getContentResolver().openInputStream(a_Uri);
	        // The finally block still closes this second stream after the decoded bitmap is
	        // returned.
	        return BitmapFactory.decodeStream(oIs, null, options);
	    } catch (FileNotFoundException e) {
	    	Log.e("CLONEPHONE", TAG + "createThumbnailBitmap" + e.toString());
	        throw e;
	    } finally {
	        if (oIs != null) {
	            try {
	                oIs.close();
	            } catch (IOException e) {
	            	Log.e("CLONEPHONE", TAG + "createThumbnailBitmap", e);
	            }
	        }
	    }
	}

	/**
	 * Compute and return a String representation of the file size.
	 */
	public static String getStringSize(long a_Size) {
		// convert in Mo
		String oExt = "Mo";
		// 1048576 is 1024 * 1024. Sizes under one such unit are shown in units of 1024 instead.
		// For example, 1572864 bytes gives 1.5 and 1500 bytes gives 1.4648438.
		float oSize = a_Size / 1048576F;
		if (oSize < 1) {
			// convert in Ko
			oSize = a_Size / 1024F;
			oExt = "Ko";
		}
		String oValue = Float.toString(oSize);
		int oDotPos = oValue.indexOf('.');
		// The Float text is cut, not rounded, to one digit after the dot, so "1.4648438" becomes
		// "1.4Ko". Text like "1.5" that already has at most one decimal is kept whole.
		if (oDotPos == -1 || oDotPos + 2 >= oValue.length()) {
			oValue += oExt;
		} else {
			oValue = oValue.substring(0, oDotPos + 2) + oExt;
		}
		return oValue;
	}

	/*
	 * Return URL of the media
	 */
	public static String getUrl (Context a_Context, String a_Guid, String a_Prefix) {
		if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "getUrl a_Guid: " + a_Guid);

		String strRet = null;
		// A null context or an empty guid returns null without querying.
		if ((a_Context == null) || (TextUtils.isEmpty(a_Guid))) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "getUrl invalid parameter");
		} else {
			Cursor oCursor = a_Context.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
	        		new String[] { "_url_public", "_type" }, "_guid = ?",
	        		new String[] { a_Guid }, null);  
			if (oCursor != null) {
				if (oCursor.moveToFirst()) {
					// A found row starts from an empty string. For _type 2 the prefix goes in
					// front of the stored _url_public, and every other type returns the stored URL
					// alone.
					strRet = "";
					int type = oCursor.getInt(1);
					switch (type) {
						case 2:
							strRet = a_Prefix;
					}
					strRet += oCursor.getString(0);
				}
				oCursor.close();
			}
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "getUrl strRet=" + strRet);
		}
		return strRet;
	}

	/*
	 * Return type of the media
	 */	
	public static int getType (Context a_Context, String a_Guid) {
		if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "getType a_Guid" + a_Guid);
		
		// 0 is returned when the guard fails or no Browsing row has the guid.
		int iRetType = 0;
		if ((a_Context == null) || (TextUtils.isEmpty(a_Guid))) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "getType invalid parameter");
		} else {
			Cursor oCursor = a_Context.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
		        		new String[] { "_type" }, "_guid=?",
		        		new String[] { a_Guid }, null);  
			if (oCursor != null) {
				if (oCursor.moveToFirst()) {
					iRetType = oCursor.getInt(0);
				}
				oCursor.close();
			}
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "getType iretType=" + iRetType);
		}
		return iRetType;
	}

	/*
	 * Delete media from browsing table
	 */	
	public static int deleteBrowsingItem (Context a_Context, String a_Guid, String a_AlbumGuid) {
		if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "deleteBrowsingItem a_Guid" + a_Guid);
		
		int iRet = -1;
		if ((a_Context == null) || (TextUtils.isEmpty(a_Guid))) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "deleteBrowsingItem invalid parameter");
		} else {
			// The number of deleted rows is subtracted from the album's _files_count. For example,
			// 5 files minus 1 deleted leaves 4, and reaching 0 also clears the album's
			// _url_thumbnail. The guard path returns -1 and touches nothing.
			iRet = a_Context.getContentResolver().delete(MediaTables.Browsing.CONTENT_URI, "_guid=?",
		        		new String[] { a_Guid });
			Cursor oCursor = a_Context.getContentResolver().query(
					MediaTables.Albums.CONTENT_URI, new String[] { "_files_count" },
					"_guid = ?", new String[] { a_AlbumGuid }, null);
			if (oCursor != null) {
				if (oCursor.moveToFirst()) {
					int count = oCursor.getInt(0);
					count -= iRet;
					ContentValues values = new ContentValues(1);
					values.put("_files_count", count);
					if (count == 0) {
						values.put("_url_thumbnail", (String)null);
					}
					a_Context.getContentResolver().update(MediaTables.Albums.CONTENT_URI, values,
							"_guid = ?", new String[] { a_AlbumGuid });
				}
				oCursor.close();
			}
		}
		return iRet;
	}

	/*
	 * Move media from album a_FromAlbumId to album a_ToAlbumId
	 */
	public static int moveBrowsingItem (Context a_Context, String a_Guid, String a_FromAlbumId, String a_ToAlbumId) {
		if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "moveBrowsingItem a_Guid" + a_Guid);

		int nMoved = 0;
		if ((a_Context == null) || (TextUtils.isEmpty(a_Guid))) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "moveBrowsingItem invalid parameter");
			nMoved = -1;
		} else {
			ContentValues values = new ContentValues(2);
			values.put("_album_guid", a_ToAlbumId);
			values.put("_pos", -1);  // put position at -1: media will be moved as first item
			// nMoved is the number of Browsing rows updated, and the album counts below are
			// shifted by that same number.
			nMoved = a_Context.getContentResolver().update(MediaTables.Browsing.CONTENT_URI, values,
						"_guid=?", new String[] { a_Guid });
			// A single query fetches both albums, and each row is told apart by comparing its guid
			// with the source id. With the source at 3, the target at 7 and one item moved, they
			// become 2 and 8.
			Cursor oCursor = a_Context.getContentResolver().query(MediaTables.Albums.CONTENT_URI,
					new String[] { "_guid", "_files_count", "_url_thumbnail", "_uid_thumbnail" },
					"_guid = ?" + " OR " + "_guid = ?",
					new String[] { a_FromAlbumId, a_ToAlbumId }, null);
			if (oCursor != null) {
				try {
					boolean bNext = oCursor.moveToFirst();
					while (bNext) {
						String strGuid = oCursor.getString(0);
						boolean bIsFromFolderId = strGuid.equals(a_FromAlbumId);
						// Each album row gets the current time in milliseconds as its
						// _modification_date.
						long timestamp = System.currentTimeMillis();
						int count = oCursor.getInt(1);
						if (bIsFromFolderId) {
							count -= nMoved; 
						} else {
							count += nMoved; 
						}
						ContentValues values1 = new ContentValues();
						// An album left with 0 files loses both its cover URL and cover uid.
						if (count == 0) {
							values1.put("_url_thumbnail", (String)null);
							values1.put("_uid_thumbnail", (String)null);
						}
						values1.put("_modification_date", timestamp);								
						values1.put("_files_count", count);
						a_Context.getContentResolver().update(MediaTables.Albums.CONTENT_URI, values1,
								"_guid = ?", new String[] { strGuid });
						bNext = oCursor.moveToNext();
					}
				} finally {
					// The finally block closes the cursor even if one of the album updates throws.
					oCursor.close();
				}
			}
		}
		return nMoved;
	}

	/*
	 * Refresh the album thumbnail using the first media of the album by position
	 */
	public static void refreshAlbumThumbnail(Context a_Context, String a_AlbumId) {
		if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "refreshAlbumThumbnail a_albumId" + a_AlbumId);

		if ((a_Context == null) || (TextUtils.isEmpty(a_AlbumId))) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "refreshAlbumThumbnail invalid parameter");
		} else {
			String oldId = null;
			String oldUrl = null;
			String newId = null;
			String newUrl = null;

			// get old photo
        	Cursor oCursor = a_Context.getContentResolver().query(MediaTables.Albums.CONTENT_URI,
	        		new String[] { "_uid_thumbnail", "_url_thumbnail" },
	        		"_guid = ? ",
	        		new String[] { a_AlbumId }, null);
        	if (oCursor != null) {
				try {
					if (oCursor.moveToFirst()) {
						oldId = oCursor.getString(0);
						oldUrl = oCursor.getString(1);
					}
				} finally {
					oCursor.close();
				}
            }

        	// get new photo
        	oCursor = a_Context.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
	        		new String[] { "_guid", "_url" },
	        		"_album_guid = ? ",
	        		new String[] { a_AlbumId }, "_pos ASC");
        	if (oCursor != null) {
        		try {
            		ContentValues values = new ContentValues();
            		if (oCursor.moveToFirst()) {
            			newId = oCursor.getString(0);
            			newUrl = oCursor.getString(1);
            		}
						// Both values are written even when the album has no rows, so an empty
						// album ends up with null cover fields.
						values.put("_uid_thumbnail", newId);
						values.put("_url_thumbnail", newUrl);
            		// _transac_id becomes -1 when either new value is null or differs from the old
            		// one. A changed URL with the same uid also sets it, while an unchanged
            		// non-null pair leaves _transac_id as it was.
            		if ((newId == null || !newId.equals(oldId))
            				|| (newUrl == null || !newUrl.equals(oldUrl))) {
						values.put("_transac_id", -1);
            		}
            		a_Context.getContentResolver().update(MediaTables.Albums.CONTENT_URI, values,
            				"_guid = ?",
            				new String[] { a_AlbumId });
        		} finally {
        			oCursor.close();
        		}
        	}
		}
	}
	
    /**
     * Utility method to copy an InputStream to an OutputStream.
     */
    static public long copyInputToOutput(InputStream a_InputStream, OutputStream a_OutputStream,
            int a_BufferSize) throws IOException {
        // read is kept outside the loops so the outer loop can see that the last call hit end of
        // stream.
        int read = 0;
        byte[] bytes = new byte[a_BufferSize];
        long total = 0;
        while (true) {
            int count = 0;
            // Each buffer is filled completely before it is written, so short reads are tolerated.
            // A 10000-byte stream with a 4096 buffer is written as 4096, 4096 and 1808 bytes and
            // returns 10000. Neither stream is closed here.
            while (count < bytes.length) {
                read = a_InputStream.read(bytes, count, bytes.length - count);
                if (read > 0) {
                    count += read;
                }
                if (read < 0) {
                    break;
                }
            }
            if (count > 0) {
                total += count;
                a_OutputStream.write(bytes, 0, count);
            }
            if (read < 0) {
                break;
            }
        }
        return total;
    }
}

/*
 * Records upload progress for photos and videos in the media Files table through the content
 * resolver. start() clears every row's _syncing value, then inserts or updates one row per id with
 * status 4 and a 1-based sync order, photos before videos. startFile() and endFile() then set each
 * file's status to 3 and afterwards to 2 or 1. A final status of 2 also broadcasts a thumbnail
 * extraction request carrying the server id.
 */
package com.dalvato.sync.client.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.dalvato.sync.client.media.connector.file.IUploadEvent;
import com.dalvato.sync.client.media.provider.MediaTables;

public class BUploaderEvent implements IUploadEvent
{

	/** Context of application **/
	private final Context mContext;

	public BUploaderEvent(Context a_Context)
	{
		mContext = a_Context;
	}

	@Override
	public void start(long[] a_PhotoIds, long[] a_VideoIds)
	{
		int lAddedCount = 0;

		if (null != a_PhotoIds || null != a_VideoIds)
		{
			// Remove of date syncing informations.
			ContentValues lValues = new ContentValues(1);
			lValues.put("_syncing", 0);
			// A null selection updates every row, so sync orders left over from an earlier run are
			// reset to 0 before the new ones are written.
			mContext.getContentResolver().update(MediaTables.Files.CONTENT_URI, lValues, null, null);

			int type;
			int status;

			if (null != a_PhotoIds)
			{
				type = 1;
				for (int i = 0; i < a_PhotoIds.length; i++)
				{
					status = 4;
					// The count is incremented before use, so the first photo gets order 1: with
					// two photos the orders are 1 and 2, and lAddedCount ends at 2.
					lAddedCount++;
					/* Checks if current entry exists in database. */
					if (MediaTools.getStatus(mContext, a_PhotoIds[i]) == -1)
					{
						lValues = new ContentValues(3);
						lValues.put("_id", a_PhotoIds[i]);
						lValues.put("_type", type);
						// Syncing order starts at 1
						lValues.put("_syncing", lAddedCount);
						lValues.put("_status", status);

						mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI, lValues);
					}
					else
					{
						MediaTools.updateSyncAndStatus(mContext, a_PhotoIds[i], status, lAddedCount);
					}
				}
			}

			if (null != a_VideoIds)
			{
				type = 2;
				status = 4;
				for (int i = 0; i < a_VideoIds.length; i++)
				{
					/* Checks if current entry exists in database. */
					if (MediaTools.getStatus(mContext, a_VideoIds[i]) == -1)
					{
						lValues = new ContentValues(3);
						lValues.put("_id", a_VideoIds[i]);
						lValues.put("_type", type);
						// Videos continue the photo numbering without changing lAddedCount. After
						// two photos, three videos get orders 3, 4 and 5.
						lValues.put("_syncing", lAddedCount + i + 1);
						lValues.put("_status", status);
						mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI, lValues);
					}
					else
					{
						MediaTools.updateSyncAndStatus(mContext, a_VideoIds[i], status, lAddedCount + i + 1);
					}
				}
			}
		}
	}

	@Override
	public void end(boolean a_Suspend)
	{
	}

	@Override
	public void startFile(long a_Id, int a_type)
	{
		MediaTools.updateStatus(mContext, a_Id, MediaTools.convertToMediaType(a_type), 3);
	}

	@Override
	public void endFile(long a_Id, int a_type, int a_Err, String a_ServerId)
	{
		int lStatus = 2;
		// Only error code 420 gives status 1; every other code, including any success value, gives
		// status 2.
		if (a_Err == 420)
		{
			lStatus = 1;
		}

		// The row update is skipped for type 0 or a negative id, but the thumbnail broadcast below
		// depends only on the status.
		if (a_type != 0 && a_Id >= 0x00)
		{
			MediaTools.updateStatus(mContext, a_Id, MediaTools.convertToMediaType(a_type), lStatus);
		}

		// Update thumbnail coming from the server
		if (lStatus == 2)
		{
			Intent lExtractThumbnailIntent = new Intent("uk.co.ee.clonephone.service.download.DownloadManager.extractthumbnail");
			// Id : the id of the file in media table's database
			lExtractThumbnailIntent.putExtra("Id", a_Id);
			lExtractThumbnailIntent.putExtra("FileType", a_type);
			// Guid : the guid used as the file name
			lExtractThumbnailIntent.putExtra("Guid", a_ServerId);
			mContext.sendBroadcast(lExtractThumbnailIntent);
		}
	}
}

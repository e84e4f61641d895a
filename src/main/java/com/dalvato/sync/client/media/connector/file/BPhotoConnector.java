/*
 * Limits the inherited media connector to images: listing, counting and inserting all use type 4,
 * whatever type the caller passes, and files go to the public Pictures folder.
 */
package com.dalvato.sync.client.media.connector.file;

import android.net.Uri;
import android.os.Environment;

import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.io.File;

/**
 * Connector for accessing image files
 */
public class BPhotoConnector extends BMediaConnector
{

  /**
   * TAG for traces
   */
  private static final String TAG = "BPhotoConnector - ";

  /**
   * @inheritDoc
   */
  @Override
  public void queryIds(int a_MediaType, String[] a_Projection, String a_Selection) throws SyncException
  {
    // Only type 4 rows join the shared id list; a null cursor throws SyncException(25).
    queryId(4, a_Projection, a_Selection);
  }

  @Override
  public File getExternalStoragePublicDirectory(int a_FileType)
  {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
  }

  @Override
  public Uri insertItem(File a_TmpFile, int a_FileType, long a_Size, long a_LastModifiedReceived, String a_MediaMimeType) throws SyncException
  {
    // insertPhoto copies to disk when a directory name is set, otherwise inserts through the media
    // store.
    return insertPhoto(a_TmpFile, a_Size, a_LastModifiedReceived, a_MediaMimeType);
  }

  @Override
  public int getItemCount()
  {
    return getItemCount(TFileParams.getMediaUri(4), LIST_ID_PROJECTION);
  }
}

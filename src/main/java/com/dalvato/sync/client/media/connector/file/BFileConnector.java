package com.dalvato.sync.client.media.connector.file;

import android.net.Uri;
import android.os.Environment;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.io.File;

/**
 * Connector for accessing files
 */
public class BFileConnector extends BAbstractFileConnector
{

  /**
   * TAG for traces
   */
  private static final String TAG = "BFileConnector - ";

  /**
   * Give the type of the file factory used for syncable items
   * @return the factory type
   */
  public int getFactoryType()
  {
    // Factory type 4 is returned for every instance.
    return 4;
  }

  @Override
  public Uri insertItem(File a_TmpFile, int a_FileType, long a_Size, long a_LastModifiedReceived, String a_MediaMimeType) throws SyncException
  {
    Uri uri = null;

    try
    {
      // Only the file system copy is made. No media database row is created, so uri stays null and
      // this method returns null once saving succeeds; a failed save throws SyncException(14).
      saveToFileSystem(a_TmpFile, _lastFileName, a_FileType, a_LastModifiedReceived);

      if (AppConfig.DEBUG)
      {
        AndroidDBLogger.debug(_lastFileName + " saved to filesystem");
      }
    }
    catch (Exception ex)
    {
      if (AppConfig.DEBUG)
      {
        AndroidDBLogger.error(ex);
      }
      throw new SyncException(14);
    }

    if (AppConfig.DEBUG)
    {
      AndroidDBLogger.debug("addItemEntry - " + uri);
    }

    return uri;

  }

  /**
   * @inheritDoc
   */
  @Override
  public void queryIds(int a_MediaType, String[] a_Projection, String a_Selection) throws SyncException
  {

  }

  @Override
  public File getExternalStoragePublicDirectory(int a_FileType)
  {
    // The Downloads directory is returned whatever a_FileType is.
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  @Override
  public int getItemCount()
  {
    // Always zero, consistent with queryIds adding no ids.
    return 0;
  }
}

package com.dalvato.sync.client.media.connector.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.tools.PreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Connector for accessing Media files
 */
public class BMediaConnector extends BAbstractFileConnector
{

  /**
   * TAG for traces
   */
  private static final String TAG = "BMediaConnector - ";

  /**
   * Call query algorithm for searching media files
   * 
   * @param a_Type
   *          the type of file to query
   * @param a_Projection
   *          columns from images to query
   * @param a_Selection
   *          additional sql selection clause
   * @throws SyncException
   *           when Media storage is not available
   */
  protected void queryId(int a_Type, String[] a_Projection, String a_Selection) throws SyncException
  {

    // "AND " is appended with no leading space, so a_Selection must end with whitespace. For
    // example, "x=1 " becomes "x=1 AND " followed by the extension clause.
    String requestSelection = a_Selection + "AND " + getExtensionSelection();

    // A null cursor means media storage cannot be read, which ends in SyncException(25). An empty
    // cursor simply adds nothing.
    Cursor c = ((Context) _params.mContext).getContentResolver().query(TFileParams.getMediaUri(a_Type), a_Projection, requestSelection, null, null);

    if (c != null)
    {
      // The lists are created only on the first call and reused afterwards, so calls for several
      // types append into the same _ids. _fileIds exists only if selective mode was on when _ids
      // was first created.
      if (_ids == null)
      {
        _ids = new LinkedList<TSyncId>();

        if (_bSelectiveMode)
        {
          _fileIds = new ArrayList<TFileId>();
        }
      }

      if (AppConfig.DEBUG)
      {
        AndroidDBLogger.debug("createSyncListIds - IMAGES cursor != null");
      }

      // The projection must put the media id in column 0 and the modification date in column 1.
      while (c.moveToNext())
      {
        long lid = c.getLong(0);
        long lModified = c.getLong(1);

        if (AppConfig.DEBUG)
        {
          AndroidDBLogger.debug("createSyncListIds - IMAGES id = " + lid);
        }

        TFileId fid = new TFileId(lid, a_Type);

        // The sync id is the media id as text, so id 42 becomes "42". The type is kept only in the
        // attached TFileId.
        _ids.add(new TSyncId(String.valueOf(fid.id), lModified, fid));

        if (_fileIds != null)
        {
          _fileIds.add(fid);
        }
      }

      c.close();
    }
    else
    {
      if (AppConfig.DEBUG)
      {
        AndroidDBLogger.error("getItemCount - queryId Media Storage Not available");
      }
      throw new SyncException(25);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void queryIds(int a_MediaType, String[] a_Projection, String a_Selection) throws SyncException
  {
    // a_MediaType is a bit mask with 4 for images, 2 for video and 1 for audio. A mask of 6
    // queries images and then videos, and that order is kept in _ids.
    if ((a_MediaType & 4) > 0)
    {
      queryId(4, a_Projection, a_Selection);
    }
    if ((a_MediaType & 2) > 0)
    {
      queryId(2, a_Projection, a_Selection);
    }
    if ((a_MediaType & 1) > 0)
    {
      queryId(1, a_Projection, a_Selection);
    }
  }

  /**
   * Add a new image item to the media database and file system
   * 
   * @param a_TmpFile
   *          tmp file to copy
   * @param a_Size
   *          size of the file
   * @param a_LastModifiedReceived
   *          modification date to set on the item
   * @param a_MediaMimeType
   *          the mime type of the media to create
   * @return uri of the new item
   * @throws SyncException
   *           on error
   */
  protected Uri insertPhoto(File a_TmpFile, long a_Size, long a_LastModifiedReceived, String a_MediaMimeType) throws SyncException
  {

    Uri uri = null;

    // insert the new file
    try
    {
      // With a directory configured, the file is copied there and registered by its path.
      // Otherwise the media store makes its own copy from the temporary file.
      if (_params.DirectoryName != null)
      {
        // copy localy then insert inside the media database
        File fi = saveToFileSystem(a_TmpFile, _lastFileName, 4, a_LastModifiedReceived);

        ContentValues content = new ContentValues();

        content.put(MediaStore.Images.Media.TITLE, _lastFileName);
        content.put(MediaStore.Images.Media.MIME_TYPE, a_MediaMimeType);
        // The size is measured on the copied file, and a_Size is not used here.
        content.put(MediaStore.Images.Media.SIZE, fi.length());
        content.put(MediaStore.Images.Media.DATE_MODIFIED, a_LastModifiedReceived / 1000);
        content.put(MediaStore.Images.Media.DATA, fi.getAbsolutePath());

        uri = ((Context) _params.mContext).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);

      }
      else
      {
        // insert through the media store, then set size and modification date on the new item
        String inserted = MediaStore.Images.Media.insertImage(((Context) _params.mContext).getContentResolver(), a_TmpFile.getPath(),
                _lastFileName, null);

        uri = Uri.parse(inserted);

        // The received size and modification date overwrite the values the media store derived
        // when it inserted the image.
        if (uri != null)
        {
          ContentValues content = new ContentValues(2);

          content.put(MediaStore.Images.Media.SIZE, a_Size);
          content.put(MediaStore.Images.Media.DATE_MODIFIED, a_LastModifiedReceived / 1000);

          ((Context) _params.mContext).getContentResolver().update(uri, content, null, null);

        }
      }

    }
    catch (Exception ex)
    {
      // Every failure, including one from saveToFileSystem, fails the item.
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
   * Add a new item to the media database for a video file
   * 
   * @param a_TmpFile
   *          tmp file to copy
   * @param a_Size
   *          size of the file
   * @param a_LastModifiedReceived
   *          modification date to set on the item
   * @param a_MediaMimeType
   *          the mime type of the media to create
   * @return uri of the new item
   * @throws SyncException
   *           on error
   */
  protected Uri insertVideo(File a_TmpFile, long a_Size, long a_LastModifiedReceived, String a_MediaMimeType) throws SyncException
  {

    Uri uri = null;

    try
    {
      if (_params.DirectoryName != null)
      {
        // copy localy then insert in the media database
        File fi = saveToFileSystem(a_TmpFile, _lastFileName, 2, a_LastModifiedReceived);

        ContentValues content = new ContentValues();

        content.put(MediaStore.Video.Media.TITLE, _lastFileName);
        content.put(MediaStore.Video.Media.MIME_TYPE, a_MediaMimeType);
        content.put(MediaStore.Video.Media.SIZE, fi.length());
        // Unlike insertPhoto, the date is read back from the copied file rather than taken from
        // a_LastModifiedReceived.
        content.put(MediaStore.Video.Media.DATE_MODIFIED, fi.lastModified() / 1000);
        content.put(MediaStore.Video.Media.DATA, fi.getAbsolutePath());

        uri = ((Context) _params.mContext).getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
      }
      else
      {
        FileInputStream is = new FileInputStream(a_TmpFile);

        ContentValues content = new ContentValues();

        String mimeType = a_MediaMimeType;
        // A null or empty mime type falls back to "video/mp4", but only on this branch; the
        // directory branch stores the mime type as given.
        if (TextUtils.isEmpty(a_MediaMimeType))
        {
          mimeType = "video/mp4";
        }

        content.put(MediaStore.Video.Media.TITLE, _lastFileName);
        content.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        content.put(MediaStore.Video.Media.SIZE, a_Size);
        content.put(MediaStore.Video.Media.DATE_MODIFIED, a_LastModifiedReceived / 1000);

        // The row has to exist first, because the output stream is opened on its Uri.
        uri = ((Context) _params.mContext).getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);

        // write the video content into the new media item
        OutputStream os = ((Context) _params.mContext).getContentResolver().openOutputStream(uri);

        MediaTools.copyInputToOutput(is, os, 2000);

        os.close();

        is.close();
      }

    }
    catch (Exception ex)
    {
      if (AppConfig.DEBUG)
      {
        AndroidDBLogger.error(ex);
      }
      // remove an incomplete media entry and report the failure
      if (uri != null)
      {
        try
        {
          ((Context) _params.mContext).getContentResolver().delete(uri, null, null);
        }
        catch (Exception ex2)
        {
          if (AppConfig.DEBUG)
          {
            AndroidDBLogger.error(ex2);
          }
        }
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
   * Add a new item to the media database for an audio file
   * 
   * @param a_TmpFile
   *          tmp file to copy
   * @param a_Size
   *          size of the file
   * @param a_LastModifiedReceived
   *          modification date of the received file
   * @param a_MediaMimeType
   *          the mime type of the media to create
   * @return uri of the new item
   * @throws SyncException
   *           on error
   */
  protected Uri insertMusic(File a_TmpFile, long a_Size, long a_LastModifiedReceived, String a_MediaMimeType) throws SyncException
  {
    Uri uri = null;

    try
    {
      // copy localy then insert inside the media database
      File fi = saveToFileSystem(a_TmpFile, _lastFileName, 1, a_LastModifiedReceived);

      ContentValues content = new ContentValues();

      content.put(MediaStore.Audio.Media.TITLE, _lastFileName);
      content.put(MediaStore.Audio.Media.MIME_TYPE, a_MediaMimeType);
      content.put(MediaStore.Audio.Media.SIZE, fi.length());
      content.put(MediaStore.Audio.Media.DATE_MODIFIED, fi.lastModified() / 1000);
      content.put(MediaStore.Audio.Media.DATA, fi.getAbsolutePath());
      // Flags the row as music.
      content.put(MediaStore.Audio.Media.IS_MUSIC, 1);

      uri = ((Context) _params.mContext).getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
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
      AndroidDBLogger.debug("insertMedia - " + uri);
    }

    return uri;
  }

  /**
   * @inheritDoc
   */
  @Override
  public Uri insertItem(File a_TmpFile, int a_FileType, long a_Size, long a_LastModifiedReceived, String a_MediaMimeType) throws SyncException
  {
    Uri uri = null;

    // Only the single values 2, 4 and 1 are handled. Anything else, including a combined mask such
    // as 6, is logged and returns null.
    if (a_FileType == 2)
    {
      uri = insertVideo(a_TmpFile, a_Size, a_LastModifiedReceived, a_MediaMimeType);
    }
    else if (a_FileType == 4)
    {
      uri = insertPhoto(a_TmpFile, a_Size, a_LastModifiedReceived, a_MediaMimeType);
    }
    else if (a_FileType == 1)
    {
      uri = insertMusic(a_TmpFile, a_Size, a_LastModifiedReceived, a_MediaMimeType);
    }
    else
    {
      if (AppConfig.DEBUG)
      {
        AndroidDBLogger.error("addItemEntry - bad type " + a_TmpFile);
      }
    }

    return uri;
  }

  @Override
  public File getExternalStoragePublicDirectory(int a_FileType)
  {
    // The Movies directory is returned whatever a_FileType is.
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
  }

  /**
   * Return the number of files matching the passed URI
   * 
   * @param a_Uri
   *          media uri to query
   * @param a_Projection
   *          columns to query
   * @return the number of matching files
   */
  protected int getItemCount(Uri a_Uri, String[] a_Projection)
  {
    int count = 0;

    // Only items with DATE_ADDED at or after the stored base date are counted. DATE_ADDED is in
    // seconds, so the stored value must be in seconds too. The default of 1 counts nearly every
    // item.
    long baseUploadTime = PreferencesManager.getLong((Context) _params.mContext, "Settings",
            "baseinstantuploaddate", 1L);

    // Rows without a display name are excluded from the count.
    String requestSelection = MediaStore.MediaColumns.DISPLAY_NAME + " IS NOT NULL AND " + MediaStore.MediaColumns.DATE_ADDED + ">="
            + Long.toString(baseUploadTime);

    // Unavailable storage returns 0 rather than throwing, unlike queryId.
    if (!PhoneStateManager.isMediaStorageAvailable())
    {
      if (AppConfig.DEBUG)
      {
        AndroidDBLogger.error("getItemCount - isMediaStorageAvailable Not available");
      }
      count = 0;
    }
    else
    {
      if (a_Uri != null)
      {
        // A null Uri or a null cursor adds nothing to the count.
        Cursor cursor = ((Context) _params.mContext).getContentResolver().query(a_Uri, a_Projection, requestSelection, null, null);

        if (cursor != null)
        {
          count += cursor.getCount();

          cursor.close();
        }
      }
    }

    return count;
  }

  @Override
  public int getItemCount()
  {
    int count = 0;
    // Sums the counts for each type bit set in _params.MediaType. For example, a value of 5 counts
    // images plus audio.
    if ((_params.MediaType & 4) > 0)
    {
      count += getItemCount(TFileParams.getMediaUri(4), LIST_ID_PROJECTION);
    }

    if ((_params.MediaType & 2) > 0)
    {
      count += getItemCount(TFileParams.getMediaUri(2), LIST_ID_PROJECTION);
    }

    if ((_params.MediaType & 1) > 0)
    {
      count += getItemCount(TFileParams.getMediaUri(1), LIST_ID_PROJECTION);
    }

    return count;
  }
}

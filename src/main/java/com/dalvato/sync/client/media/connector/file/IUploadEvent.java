package com.dalvato.sync.client.media.connector.file;

/**
 * Interface indication about an upload state
 */
public interface IUploadEvent
{

  /**
   * Callback called at the start of the transfer
   */
  void start(long[] a_Sizes, long[] a_Ids);

  /**
   * Callback called at the start of the transfer of a data file
   */
  void startFile(long a_FileSize, int a_FileType);

  /**
   * Callback called at the end of the transfer of a data file
   */
  void endFile(long a_FileSize, int a_FileType, int a_Result, String a_FileName);

  /**
   * Callback called at the end of the transfer
   */
  void end(boolean a_Success);
}

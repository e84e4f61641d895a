package com.dalvato.sync.client.media.connector.file;

/**
 * Id for identify a file on the device<br>
 * Two forms of object can be used according to known information : <br>
 * Global file ID<br>
 * or Path and Type
 */
public class TFileId
{
  /**
   * File id managed by the OS
   */
  public long id;

  /**
   * String containing the path
   */
  public String path;

  /**
   * Type of the file
   */
  public int type;

  /**
   * constructor from these file information
   * 
   * @param a_Id
   *          file id
   * @param a_Type
   *          type of file
   */
  public TFileId(long a_Id, int a_Type)
  {
    // In this form path stays null, so the item is identified by id and type.
    super();
    id = a_Id;
    type = a_Type;
  }

  /**
   * Construct a file id
   * 
   * @param a_Path
   *          path of the file
   * @param a_Type
   *          type of file
   */
  public TFileId(String a_Path, int a_Type)
  {
    // In this form id stays 0, so the item is identified by path and type.
    super();
    path = a_Path;
    type = a_Type;
  }
}

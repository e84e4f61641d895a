/*
 * Holds one received media item's metadata and optional body, and its save method writes it to one
 * of two provider tables. Items with a thumbnail URL update the Browsing table row matched by
 * position and type, and a row is inserted when none matches. Items without one go to the
 * Thumbnails table, inserted when no local id is given or updated by that id, with the body stored
 * only for types 1 and 2. The Thumbnails row id is kept through setRmsId.
 */
package com.dalvato.sync.client.media.connector.getFile;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.media.provider.MediaTables;

public class Thumbnail
{
    static final String TAG = "Thumbnail - ";

    /**
     * Row id in the Thumbnails table set by save; stays null on the Browsing path or when an
     * insert returns no URI.
     */
    private Long _rmsId;								// rms Item Id
    private String _name;							// Media name
    private String _uid;
    private long _size;
    private byte[] _body;
    private long _created;
    private int mType;
    /**
     * Position used to match Browsing rows and stored on inserted rows.
     */
    private int mPos;

    private String mUrlThumbnail;
    private String mUrlPreview;
    private String mUrlPrivate;
    private String mUrlPublic;
    private int mCommentCount;
    private String mUploaderUserId;
    private String mUploaderUserName;
    
	public void setRmsId(Long a_Id)
	{
		this._rmsId = a_Id;
	}
	
	public Long getRmsId()
	{
		return _rmsId;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String a_Name)
	{	
		this._name = a_Name;
	}
	
	public void setUid(String a_Uid)
	{
		this._uid = a_Uid;
	}
	
	public String getUid()
	{
		return _uid;
	}

	public void setCreated(long a_Created)
	{
		this._created = a_Created;
	}

	public long getCreated()
	{
		return _created;
	}

	public void setSize(long a_Size)
	{
		this._size = a_Size;
	}

	public long getSize()
	{
		return _size;
	}
	
	public void setBody(byte[] a_Body)
	{
		this._body = a_Body;
	}

	public byte[] getBody()
	{
		return _body;
	}
	
	public void setPos(int a_Pos)
	{
		this.mPos = a_Pos;
	}

	public void setType(int a_Type)
	{
		this.mType = a_Type;
	}

    public void setUrlThumbnail(String a_UrlThumbnail)
    {
        this.mUrlThumbnail = a_UrlThumbnail;
    }

    public void setUrlPreview(String a_UrlPreview)
    {
        this.mUrlPreview = a_UrlPreview;
    }

    public void setUrlPrivate(String a_UrlPrivate)
    {
        this.mUrlPrivate = a_UrlPrivate;
    }

    public void setUrlPublic(String a_UrlPublic)
    {
        this.mUrlPublic = a_UrlPublic;
    }

    public void setCommentCount(int a_CommentCount)
    {
        this.mCommentCount = a_CommentCount;
    }

    public void setUploaderUserId(String a_UploaderUserId)
    {
        this.mUploaderUserId = a_UploaderUserId;
    }

    public void setUploaderUserName(String a_UploaderUserName)
    {
        this.mUploaderUserName = a_UploaderUserName;
    }

	public void save(final Context a_Context,final String a_Luid, String a_AlbumGuid, boolean a_BigThumbnail)
	{
		final ContentValues values = new ContentValues(7);
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "save a_Luid : "+a_Luid);
		
		// The presence of a thumbnail URL alone decides which table is written.
		if (mUrlThumbnail != null)
		{
			// Updating Browsing table with the thumbnail url
			values.put("_name", _name);
			values.put("_size", _size);
			values.put("_date", _created);
			values.put("_guid", _uid);

			values.put("_url", mUrlThumbnail);
			values.put("_url_preview", mUrlPreview);
			values.put("_url_private", mUrlPrivate);
			values.put("_url_public", mUrlPublic);

			values.put("_type", mType);
			values.put("_comment_count", mCommentCount);
			values.put("_uploader_user_id", mUploaderUserId);
			values.put("_uploader_user_name", mUploaderUserName);

			// Matches the row at this position whose type equals this item's type or is 5; e.g.
			// position 3, type 1 and no album give arguments {"3", "1"}, and an album guid adds a
			// third argument.
			String where = "_pos=?  AND ( _type=? OR _type = 5 ) ";
			String[] items;
			if (a_AlbumGuid == null)
			{
				items = new String[]{Integer.toString(mPos), Integer.toString(mType)};
			}
			else
			{
				where += " AND _album_guid=?";
				items = new String[]{Integer.toString(mPos), Integer.toString(mType), a_AlbumGuid};
			}
			final int updatel = a_Context.getContentResolver().update(MediaTables.Browsing.CONTENT_URI, values, where,items );
			// No row updated means none exists yet, so one is inserted with its position and album
			// guid, which may be null.
			if(updatel==0)
			{
			    if (AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", TAG + "Browsing table could not be updated at position "+mPos +" -> inserting");
			    values.put("_pos",mPos);
			    values.put("_album_guid", a_AlbumGuid);
			    a_Context.getContentResolver().insert(MediaTables.Browsing.CONTENT_URI, values);
			}
		}
		else
		{    // Updating Thumbnails table with the body
			values.put("_name", getName());
			values.put("_guid", getUid());
			values.put("_size", getSize());
			values.put("_date", getCreated());
			values.put("_type", mType);

			// The body is stored only for types 1 and 2; a_BigThumbnail chooses the _screen column
			// over _thumbnail.
			if (mType == 2 || mType == 1)
			{
				if (!a_BigThumbnail)
                {
                    values.put("_thumbnail", getBody());
                }
                else
                {
                   values.put("_screen", getBody());
                }
			}
			
			// An empty or null local id means a new row; its id is the last path segment of the
			// returned URI, and a null URI leaves the row id unchanged.
			if (TextUtils.isEmpty(a_Luid))
			{
			    values.put("_pos",mPos);
				final Uri result = a_Context.getContentResolver().insert(MediaTables.Thumbnails.CONTENT_URI, values);
				if (result != null)
		        {
		            final long dbId = Long.parseLong(result.getLastPathSegment());
		            
                    setRmsId(new Long(dbId));
		        }
			}
			else
			{
			    // A non-empty local id must parse as a long, or this throws; the row id is
			    // recorded even when the update matches no row.
			    final long dbId = Long.parseLong(a_Luid);
			    a_Context.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, dbId), values, null, null);
				setRmsId(dbId);
			}
		}
	}
}

package com.dalvato.sync.client.engine.encoder.folder;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;

/**
 * Encode a Folder.
 *
 * <p>
 * Folder Element's are encoded in their CC format, refer to the Folder
 * Object document for details.
 * </p>
 * <p>
 * This class contains domain functionality only, therefore :
 * <li>knows the Folder object structure
 * <li>supports only the structure described in the object document
 * <li>can encode to the domain representation of the object.
 * <li>is only responsible to provide the "setters" to access application
 * properties values.
 * <li>is responsible to assert that attribute and field values are valids
 * </p>
 */
public class BFolderObjectEncoder {
	/** Object folder MIME type */
	public static final String CONTENT_TYPE = "application/vnd.omads-folder+wbxml";
	/** Object VERSION */
	public static final String CONTENT_VERSION = "1.2";

	/** Folder name */
	private String _name;
	/** Folder UID */
	private String _uid;
	/** Objects count */
	private int _count;
	/** Folder thumbnail URL */
	private String _urlThumbnail;
	/** Folder thumbnail UID */
	private String _uidThumbnail;
	/** Folder creation date */
	private long _creationDate;
	/** Folder modification date */
	private long _modificationDate;
	/** Folder role */
	private int _role;
	/** Folder access type */
	private int _accessType;
	/** Folder user comment */
	private String _description;
	/** Owner Uid */
	private String _ownerUid;
	/** Folder public url */
	private String _urlPublic;
	/** Folder mime type */
	private String _mimeType;
	/** Folder comments count */
	private int _commentCount;
	/** Uploader user id */
	private String _uploaderUserId;

	/**
	 * Folder name getter
	 *
	 * @return Folder name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Folder name setter
	 *
	 * @param a_Name Folder name
	 */
	public void setName(final String a_Name) {
		_name = a_Name;
	}

	/**
	 * Folder UID getter
	 *
	 * @return Folder UID
	 */
	public String getUid() {
		return _uid;
	}

	/**
	 * Folder UID setter
	 *
	 * @param a_Uid Folder UID
	 */
	public void setUid(final String a_Uid) {
		_uid = a_Uid;
	}

	/**
	 * Folder objects count
	 *
	 * @return Folder objects count
	 */
	public int getCount() {
		return _count;
	}

	/**
	 * Folder objects count setter
	 *
	 * @param a_Count Folder objects count to set
	 */
	public void setCount(final int a_Count) {
		_count = a_Count;
	}

	/**
	 * Folder thumbnail URL getter
	 *
	 * @return Folder thumbnail URL
	 */
	public String getUrlThumbnail() {
		return _urlThumbnail;
	}

	/**
	 * Folder thumbnail URL setter
	 *
	 * @param a_UrlThumbnail Folder thumbnail URL
	 */
	public void setUrlThumbnail(final String a_UrlThumbnail) {
		_urlThumbnail = a_UrlThumbnail;
	}

	/**
	 * Folder thumbnail UID getter
	 *
	 * @return Folder thumbnail UID
	 */
	public String getUidThumbnail() {
		return _uidThumbnail;
	}

	/**
	 * Folder thumbnail UID setter
	 *
	 * @param a_UidThumbnail Folder thumbnail UID
	 */
	public void setUidThumbnail(final String a_UidThumbnail) {
		_uidThumbnail = a_UidThumbnail;
	}

	/**
	 * Folder creation date getter
	 *
	 * @return Folder creation date
	 */
	public long getCreationDate() {
		return _creationDate;
	}

	/**
	 * Folder creation date setter
	 *
	 * @param a_CreationDate Folder creation date to set;
	 */
	public void setCreationDate(final long a_CreationDate) {
		_creationDate = a_CreationDate;
	}

	/**
	 * Folder modification date getter
	 *
	 * @return Foler modification date
	 */
	public long getModificationDate() {
		return _modificationDate;
	}

	/**
	 * Folder modification date setter
	 *
	 * @param a_ModificationDate Foler modification date to set
	 */
	public void setModificationDate(final long a_ModificationDate) {
		_modificationDate = a_ModificationDate;
	}

	/**
	 * Folder role getter (see sdk document)
	 *
	 * @return Folder role
	 */
	public int getRole() {
		return _role;
	}

	/**
	 * Folder role setter (see sdk document)
	 *
	 * @param a_Role Folder role to set
	 */
	public void setRole(final int a_Role) {
		_role = a_Role;
	}

	/**
	 * Folder access type getter
	 *
	 * @return Folder access type
	 */
	public int getAccessType() {
		return _accessType;
	}
	
	/**
	 * Folder access type setter
	 *
	 * @param a_AccessType Folder access type
	 */
	public void setAccessType(final int a_AccessType) {
		_accessType = a_AccessType;
	}

	/**
	 * Folder description getter
	 *
	 * @return Folder description
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * Folder description setter
	 *
	 * @param a_Description Folder description to set
	 */
	public void setDescription(final String a_Description) {
		_description = a_Description;
	}

	/**
	 * Folder owner UID getter
	 *
	 * @return Folder owner UID
	 */
	public String getOwnerUid() {
		return _ownerUid;
	}

	/**
	 * Folder owner UID setter
	 *
	 * @param a_OwnerUid Folder owner UID to set
	 */
	public void setOwnerUid(final String a_OwnerUid) {
		_ownerUid = a_OwnerUid;
	}

	/**
	 * Folder URL public getter
	 *
	 * @return Folder URL public
	 */
	public String getUrlPublic() {
		return _urlPublic;
	}

	/**
	 * Folder mime type getter
	 *
	 * @return Folder mime type
	 */
	public String getMimeType() {
		return _mimeType;
	}

	/**
	 * Folder comments count getter
	 *
	 * @return Folder comments count
	 */
	public int getCommentCount() {
		return _commentCount;
	}

	/**
	 * Folder uploader user id getter
	 *
	 * @return Uploader user id
	 */
	public String getUploaderUserId() {
		return _uploaderUserId;
	}

	/**
	 * Decode a received Folder
	 *
	 * @param a_Data Received data
	 *
	 * @exception SyncException
	 */
	public void decode(final byte[] a_Data) throws SyncException {
		// Null data is ignored and leaves every field unchanged.
		if (a_Data != null) {
			try {
				final BFolderObjectParser parser = new BFolderObjectParser();

				// A NumberFormatException from non-numeric numeric text is not caught here.
				parser.parse(a_Data);

				_name = parser.getName();
				_uid = parser.getUid();
				_count = parser.getCount();
				_urlThumbnail = parser.getUrlThumbnail();
				_uidThumbnail = parser.getUidThumbnail();
				_creationDate = parser.getCreationDate();
				_modificationDate = parser.getModificationDate();
				_role = parser.getRole();
				_accessType = parser.getAccessType();
				_description = parser.getDescription();
				_ownerUid = parser.getOwnerUid();
				// Public URL, MIME type, comment count and uploader id are only filled from
				// decoded data. encode never writes them and no setters exist for them.
				_urlPublic = parser.getUrlPublic();
				_mimeType = parser.getMimeType();
				_commentCount = parser.getCommentCount();
				_uploaderUserId = parser.getUploaderUserId();
			} catch (IOException e) {
				if (AppConfig.DEBUG) BSyncDBLogger.debug(e);
				throw new SyncException(10);
			}
		}
	}

	/**
	 * Encode a Folder
	 *
	 * @return Encoded Folder
	 */
	public byte[] encode()
	{
		// Tag ids must match those that BFolderObjectParser.data switches on (151 name through 161
		// owner), or a decode of this output loses fields. UID, thumbnail URL, thumbnail UID and
		// description are left out when null; all other fields are always written. Dates go
		// through BUtils.dateToUTC, and the parser reads them back with BUtils.UTCToDate.
		final WbXmlWriter writer = new WbXmlWriter(100);
		
	    writer.startDocument(4, 4612, false);
	    // A folder
	    writer.startElement(150);
	    {
	    	// Folder name
	    	writer.element(151, _name);
	    	// Folder UID
	    	if (_uid != null) {
	    		writer.element(153, _uid);
	    	}
	    	// Count of objects in the folder
	    	writer.element(154, Integer.toString(_count));
	    	// Preview Thumbnail URL
	    	if (_urlThumbnail != null) {
	    		writer.element(157, _urlThumbnail);
	    	}
	    	// Preview Thumbnail UID
	    	if (_uidThumbnail != null) {
	    		writer.element(160, _uidThumbnail);
	    	}
	    	// Creation Date
	    	writer.element(156, BUtils.dateToUTC(_creationDate));
	    	// Modification Date
	    	writer.element(152, BUtils.dateToUTC(_modificationDate));
	    	// Role
	    	writer.element(158, Integer.toString(_role));
	    	// AccessType
	    	writer.element(159, Integer.toString(_accessType));
	    	// User Description
	    	if (_description != null) {
	    		writer.element(155, _description);
	    	}
	    	// Owner Uid
	    	writer.element(161, _ownerUid);
	    }
	    // End of a folder
	    writer.endElement(150);
	    
		return writer.getData();
	}
}

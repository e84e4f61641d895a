package com.dalvato.sync.client.engine.encoder.folder;

import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Parse a Folder.
 *
 * <p>
 * Folder Element's are encoded in their CC format, refer to the Folder
 * Element document for details.
 * </p>
 *
 */
public class BFolderObjectParser extends BSyncMLCommonReader implements IWbXmlEvent{

	/** Parser used */
	private WbXmlParser _wbxmlParser = new WbXmlParser(this , SYNCMLENUM.FolderExtension);
	
	/** Current tag location when parsing the xml  document */
	private int _currentTag;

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
	 * Folder UID getter
	 *
	 * @return Folder UID
	 */
	public String getUid() {
		return _uid;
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
	 * Folder thumbnail URL getter
	 *
	 * @return Folder thumbnail URL
	 */
	public String getUrlThumbnail() {
		return _urlThumbnail;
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
	 * Folder creation date getter
	 *
	 * @return Folder creation date
	 */
	public long getCreationDate() {
		return _creationDate;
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
	 * Folder role getter (see sdk document)
	 *
	 * @return Folder role
	 */
	public int getRole() {
		return _role;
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
	 * Folder description getter
	 *
	 * @return Folder description
	 */
	public String getDescription() {
		return _description;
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
	 * Parses a Folder; parse errors are logged and passed to the caller.
	 *
	 * @param a_Data Data to parse
	 *
	 * @exception IOException Exception thrown with I/O specific error
	 */
	public void parse(final byte[] a_Data) throws IOException {
		// a_Data must not be null, because its length is read here. IOExceptions are logged and
		// rethrown. Fields are not reset, so a reused parser keeps
		// values from earlier buffers for any tag missing from the new one.
		try {
			_wbxmlParser.parseBuffer(a_Data, a_Data.length);
		}
		catch(IOException ex)
		{
			BSyncDBLogger.error("parse: exception", ex);
			throw ex;
		}
	}

	
	/** 
	 * this is where we take care of all wb xml element <br>
	 * called when starting an XML element <br>
	 * @param a_tagId The tag Id  
	 */
	public void start(int a_tagId) {
		// memorize the tag name that we will be reading 
		_currentTag = a_tagId;
	}

	/**
	 * Resetting to 0 drops any text that follows a closed child inside its parent, since data
	 * ignores tag 0.
	 */
	public void end(int a_tagId) {
		_currentTag = 0;
	}

	/**
	 * character data
	 *
	 * @param a_Data data read
	 * @return always false
	 */
	public boolean data(String a_Data) {
		// Text is routed by the last started known tag. Numeric fields use Integer.parseInt, so
		// non-numeric text throws NumberFormatException out of the parser. Tags 162 to 165 are
		// read here but never written by BFolderObjectEncoder.encode.
		switch(_currentTag)
		{
			case 151 : // Folder name
				_name = a_Data;
				break;
			case 153 : // Folder UID
				_uid = a_Data;
				break;
			case 154 : // Objects count
				_count = Integer.parseInt(a_Data);
				break;
			case 157 : // Thumbnail URL
				_urlThumbnail = a_Data;
				break;
			case 160 : // Thumbnail UID
				_uidThumbnail = a_Data;
				break;
			case 156 : // Creation date
				_creationDate = BUtils.UTCToDate(a_Data).getTime();
				break;
			case 152 : // Modification date
				_modificationDate = BUtils.UTCToDate(a_Data).getTime();
				break;
			case 158 : // Role
				_role = Integer.parseInt(a_Data);
				break;
			case 159 : // Access type
				_accessType = Integer.parseInt(a_Data);
				break;
			case 155 : // User description
				_description = a_Data;
				break;
			case 161 : // Owner UID
				_ownerUid = a_Data;
				break;
			case 162 : // Public URL
				_urlPublic = a_Data;
				break;
			case 163 : // Mime type
				_mimeType = a_Data;
				break;
			case 164 : // Comments count
				_commentCount = Integer.parseInt(a_Data);
				break;
			case 165 : // Uploader user id
				_uploaderUserId = a_Data;
				break;
			default:
				break;
		}
		return false;
	}

	//
	// IWbXmlEvent Implementation
	//

	public TOutputStream startElement(int nameSpace, boolean rootNamespace,	int ns_id, Hashtable unknownAttributes) throws IOException 
	{
		// Tags missing from the table map to 0 and are ignored, leaving _currentTag unchanged.
		// Text inside an unknown element is therefore credited to the last known tag.
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(nameSpace, ns_id);
		
		if (tagId != 0) {
			start(tagId);
		}
		
		return null;
	}

	public void endElement(int nameSpace, int ns_id) throws IOException {
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(nameSpace, ns_id);
		
		if (tagId != 0) {
			end(tagId);
		}		
	}

	public boolean dataElement(String data) throws IOException {		
		// Empty text is skipped, so an empty element keeps its default (null or 0) and parseInt is
		// never given "".
		if (data != null && data.length() > 0) {
			return data(data);			
		}
		return false;
	}

	/**
	 * Opaque byte data is ignored; every folder field is read from text.
	 */
	public void dataElement(byte[] byteBuf) throws IOException {
		
	}
	
	public void dataElement(byte[] byteBuf, int Size) throws IOException {
		
	}

}

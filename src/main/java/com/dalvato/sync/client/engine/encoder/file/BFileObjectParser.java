package com.dalvato.sync.client.engine.encoder.file;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Parser for file objects
 * 
 */
public class BFileObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

    /** Name foe this file, stock here, in order to be performance in the multipas case */
    private String _name;

    /** Uid foe this file, stock here, in order to be performance in the multipas case */
    private String _uid;

    /** Stock the real size of the final file */
    private long _bodySize;

    /** Url thumbnail */
    private String _urlThumbnail;

    /** URL preview */
    private String _urlPreview;

    /** Url private */
    private String _urlPrivate;

    /** URL public */
    private String _urlPublic;

    /** Modified */
    private String _modified;

    /** Type */
    private int _type;

    /** MIME Type */
    private String _mimeType;

    /** Comment count */
    private int _commentCount;

    /** Uploader user id */
    private String _uploaderUserId;

    /** Uploader user name */
    private String _uploaderUserName;

    /** Hash code for this object */
    private String _hashcode;

    /** structure use to stock the current output */
    private TOutputStream _currentOutput;

    /** wbxml parser use for this object */
    private WbXmlParser _wbxmlParser;

    /** if we can start to receive data */
    private boolean _ignore;

    /** Existing multi pass size */
    private long _emi;

    /**
     * Default constructor
     * 
     * @param a_StartSize
     *            the start size of the generalSize
     */
    public BFileObjectParser(final long a_StartSize) {
        // The received count starts at a_StartSize so bytes kept from an earlier pass are counted.
        // _emi stays 0 unless the two-argument constructor sets it.
        super();

        _type = 0;

        _emi = 0;
        _wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FileExtension);
        _currentOutput = new TOutputStream();

        _currentOutput.currentSize = a_StartSize;
    }

    /**
     * Default constructor
     * 
     * @param a_StartSize
     *            the start size of the generalSize
     * @param a_EMI
     *            existing multi pass size
     */
    public BFileObjectParser(final long a_StartSize, final long a_EMI) {
        this(a_StartSize);
        _emi = a_EMI;
    }

    /**
     * 
     * @return the name stock on this data (null if don't know)
     */
    public String getName() {
        return _name;
    }

    /**
     * 
     * @return the size at the end of the parsing (real file size)
     */
    public long getSize() {
        // The total is the declared size plus _emi, known only once the size element has been
        // parsed.
        return _currentOutput.totalSize;
    }

    /**
     * 
     * @return the size received so far
     */
    public long getSizeReceive() {
        return _currentOutput.currentSize;
    }

    /**
     * 
     * @return the body size sent by the server
     */
    public long getBodySize() {
        return _bodySize;
    }

    /**
     * 
     * @return the uid stock on this data (null if don't know)
     */
    public String getUid() {
        return _uid;
    }

    /**
     * 
     * @return the modified date (null if don't know)
     */
    public String getModified() {
        return _modified;
    }

    /**
     * 
     * @return the thumbnail url (null if don't know)
     */
    public String getUrlThumbnail() {
        return _urlThumbnail;
    }

    /**
     * 
     * @return the preview url (null if don't know)
     */
    public String getUrlPreview() {
        return _urlPreview;
    }

    /**
     * 
     * @return the private url (null if don't know)
     */
    public String getUrlPrivate() {
        return _urlPrivate;
    }

    /**
     * 
     * @return the public url (null if don't know)
     */
    public String getUrlPublic() {
        return _urlPublic;
    }

    /**
     * 
     * @return the type (0 by default)
     */
    public int getType() {
        return _type;
    }

    /**
     * 
     * @return the mime type (null if don't know)
     */
    public String getMimeType() {
        return _mimeType;
    }

    /**
     * 
     * @return the comment count (zero if don't know)
     */
    public int getCommentCount() {
        return _commentCount;
    }

    /**
     * 
     * @return the uploader user id (null if don't know)
     */
    public String getUploaderUserId() {
        return _uploaderUserId;
    }

    /**
     * 
     * @return the uploader user name (null if don't know)
     */
    public String getUploaderUserName() {
        return _uploaderUserName;
    }

    /**
     * Set the a_OuputStream use to stock the data
     * 
     * @param a_OuputStream
     *            the current stream use to stock the binary data
     */
    public void setOutput(final OutputStream a_OuputStream) {
        _currentOutput.outputStream = a_OuputStream;
    }

    /**
     * 
     * @return the current output defined here
     */
    public TOutputStream getOutput() {
        return (_currentOutput);
    }

    /**
     * close here the main output stream
     */
    public void closeOutput() {
        // Nulled after closing, so repeated calls do nothing. Close errors are only logged.
        if (_currentOutput.outputStream != null) {
            try {
                _currentOutput.outputStream.close();
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
            }
            _currentOutput.outputStream = null;
        }
    }

    /**
     * Parse a message received form the server
     * 
     * @param a_Data
     *            message in byte
     * @param a_Ignore
     *            ignore the data for the item
     * @throws IOException
     */
    public void parse(final byte[] a_Data, final boolean a_Ignore) throws IOException {
        // IOExceptions from the parser are logged and passed to the caller.
        _ignore = a_Ignore;
        try {
            _wbxmlParser.parseBuffer(a_Data, a_Data.length);
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(e);
            }
            throw e;
        }
    }

    /**
     * Parse a message received form the server
     * 
     * @param a_Data
     *            message in byte
     * @throws IOException
     */
    public void resume(final byte[] a_Data) throws IOException {
        // Continuation data is never ignored, even if the first part was parsed with a_Ignore set.
        _ignore = false;
        try {
            _wbxmlParser.resume(a_Data);
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(e);
            }
            throw e;
        }
    }

    /**
     * Resume the parsing of the pending data
     * 
     * @throws IOException
     */
    public void resume() throws IOException {
        try {
            _wbxmlParser.resume();
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(e);
            }
            throw e;
        }
    }

    /**
     * 
     * 
     * @param a_tagId
     *            start a tag event
     */
    public void start(final int a_tagId) {
        // Only one tag is tracked at a time, and text is routed by the most recent start tag.
        _currentTag = a_tagId;
    }

    /**
     * end tag event
     * 
     * @param a_tagId
     *            tag id
     */
    public void end(final int a_tagId) {
        // Any end tag clears the current tag, so text after a nested end belongs to no field.
        _currentTag = 0;
    }

    /**
     * I received a data type element
     * 
     * @param a_Data
     * @return if the data is accept by the PIM object
     */
    public boolean data(final String a_Data) {
        boolean result = false;

        // Only the size element makes this return true. Text under unknown tags is dropped.
        switch (_currentTag) {
            case 125: // file name
                _name = a_Data;
                break;
            case 127: // size
                result = true;
                // e.g. an EMI of 4000 and a size of "6000" give a total of 10000. Long.parseLong
                // throws NumberFormatException on non-numeric text, as does the parse for the body
                // size and the comment count.
                _currentOutput.totalSize = _emi + Long.parseLong(a_Data);
                break;
            case 128: // modified
                _modified = a_Data;
                break;
            case 129: // uid
                _uid = a_Data;
                break;
            case 131: // body size
                _bodySize = Long.parseLong(a_Data);
                break;
            case 137: // url thumbnail
                _urlThumbnail = a_Data;
                break;
            case 138: // url public
                _urlPublic = a_Data;
                break;
            case 139: // url private
                _urlPrivate = a_Data;
                break;
            case 140: // url preview
                _urlPreview = a_Data;
                break;
            case 141: // mime type
                _mimeType = a_Data;
                // The prefix match is case-sensitive. Other MIME types keep the previous type, 0
                // by default.
                if (a_Data.startsWith("image")) {
                    _type = 4;
                } else if (a_Data.startsWith("video")) {
                    _type = 2;
                }
                break;
            case 142: // comment count
                _commentCount = Integer.parseInt(a_Data);
                break;
            case 143: // uploader user id
                _uploaderUserId = a_Data;
                break;
            case 144: // uploader user name
                _uploaderUserName = a_Data;
                break;
            case 145: // hash
                _hashcode = a_Data;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Start element event
     * 
     * @param a_Ext
     *            extension id
     * @param a_rootExt
     *            if the extension is root
     * @param a_Id
     *            id of the element
     * @param a_Attributes
     *            attribute for the current tag
     * @throws IOException
     */
    public TOutputStream startElement(final int a_Ext, final boolean a_rootExt, final int a_Id,
            final Hashtable a_Attributes) throws IOException {
        // Unmapped elements (id 0) leave the current tag unchanged, and no per-element output is
        // ever returned.
        int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tagId != 0) {
            start(tagId);
        }
        return null;
    }

    /**
     * End element event
     * 
     * @param a_Ext
     *            extension id
     * @param a_Id
     *            id of the element
     * @throws IOException
     */
    public void endElement(final int a_Ext, final int a_Id) throws IOException {
        int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tagId != 0) {
            end(tagId);
        }
    }

    /**
     * Data returned
     * 
     * @param a_Data
     *            data to write
     * @return true if the data is accept (useless is stock in buffer)
     * @throws IOException
     */
    public boolean dataElement(final String a_Data) throws IOException {
        boolean result = false;
        // Empty text is dropped, so an empty element never overwrites a stored field.
        if (a_Data != null && a_Data.length() > 0) {
            result = data(a_Data);
        }
        return result;
    }

    /**
     * Data returned
     * 
     * @param a_Data
     *            data to write
     * @throws IOException
     */
    public void dataElement(final byte[] a_Data) throws IOException {
        // Body bytes are written only when not ignoring and inside the body element, and setOutput
        // must have supplied a stream before they arrive. currentSize grows by each chunk, e.g.
        // 1000 then 500 after a start size of 0 gives 1500.
        if (a_Data != null && a_Data.length > 0 && !_ignore) {
            switch (_currentTag) {
                case 126: // body
                    _currentOutput.outputStream.write(a_Data);
                    _currentOutput.currentSize += a_Data.length;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Data returned
     * 
     * @param a_Data
     *            data to write
     * @param a_Size
     *            size of the data
     * @throws IOException
     */
    public void dataElement(final byte[] a_Data, final int a_Size) throws IOException {
        // Same routing as the single-argument form. The whole array is written and counted.
        if (a_Data != null && a_Data.length > 0 && !_ignore) {
            switch (_currentTag) {
                case 126: // body
                    _currentOutput.outputStream.write(a_Data);
                    _currentOutput.currentSize += a_Data.length;
                    break;
                default:
                    break;
            }
        }
    }
}

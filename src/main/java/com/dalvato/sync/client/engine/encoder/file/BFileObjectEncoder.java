package com.dalvato.sync.client.engine.encoder.file;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encoder for file objects (application/vnd.omads-file+wbxml)
 * 
 */
public class BFileObjectEncoder implements IEncoderWriter {

    /** content type */
    public static final String CONTENT_TYPE = "application/vnd.omads-file+wbxml";

    /** content version */
    public static final String CONTENT_VERSION = "1.2";

    /** name of the file */
    private String _name;

    /** Uid of the object */
    private String _uid;

    /** size of the file, -1 means unset */
    private long _size;

    /** offset for the stream */
    private long _offset;

    /** modification date for this object */
    private String _modificationDate;

    /** hashcode for this object */
    private String _hashcode;

    /** Title */
    private String _title;

    /** Description */
    private String _description;

    /** tag */
    private String _tags;

    /** publishers (private public) */
    private String _publishers;

    /** transformation operation */
    private String _transform;

    /** stream corresponding to the file */
    private InputStream _inputStream;

    /** stream of the current part */
    private int _streamSize;

    /** string representation of the size */
    private String _stringSize;

    /** available size */
    private int _availableSize;

    /**
     * first encoding for this object
     */
    private boolean _first = true;

    /**
     * if this part is a resume of an object
     */
    private boolean _resume;

    /** if there is more data for this object */
    private boolean _moreData;

    /** Fileobject parser */
    private BFileObjectParser _fileObjectParser;

    /** code length of the name */
    private int _nameSize;

    /** size of the title */
    private int _titleSize;

    /** Description size */
    private int _descriptionSize;

    /** size of the tag */
    private int _tagsSize;

    /**
     * Set the name of the file
     * 
     * @param a_Name
     *            : name of the file
     */
    public void setName(final String a_Name) {
        // _nameSize is the UTF-8 byte count, not the char count, because the size estimates count
        // encoded bytes. A null name keeps the previous _nameSize.
        _name = a_Name;
        if (_name != null) {
            try {
                _nameSize = _name.getBytes("UTF-8").length;
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
            }
        }
    }

    /**
     * 
     * @param a_Uid
     */
    public void setUid(final String a_Uid) {
        _uid = a_Uid;
    }

    /**
     * Set the size of the file
     * 
     * @param a_Size
     *            : size of the file
     */
    public void setSize(final long a_Size) {
        // -1 marks an unset size. It makes setAvailableSize do nothing and getEncodedSize fall
        // back to the name-only estimate. _stringSize here is the whole size, and setBody replaces
        // it with the remaining size, so call this before setBody.
        _size = a_Size;
        _stringSize = Long.toString(_size);
    }

    /**
     * Define the modification date
     * 
     * @param a_ModificationDate
     *            modification date
     */
    public void setModificationDate(final long a_ModificationDate) {
        _modificationDate = BUtils.dateToUTC(a_ModificationDate);
    }

    /**
     * Set the hascode for this object
     * 
     * @param a_Hashcode
     *            : hashcode
     */
    public void setHashcode(final long a_Hashcode) {
        _hashcode = String.valueOf(a_Hashcode);
    }

    /**
     * Set meta data attach to this object
     * 
     * @param a_Publishers
     *            who can see this object
     * @param a_Title
     *            title of this object
     * @param a_Description
     *            description or this object
     * @param a_Tags
     *            tags for this object
     * @param a_Transform
     *            transormation for this object
     */
    public void setMetaData(final int a_Publishers, final String a_Title, final String a_Description, final String[] a_Tags, final int a_Transform) {

        // Publishers and transform are always set from ints, so they are never empty and are
        // always written in the first part.
        _publishers = Integer.toString(a_Publishers);
        _transform = Integer.toString(a_Transform);

        // Title, description and tags are stored only when non-empty. A null or empty value leaves
        // any earlier value and size in place.
        if (a_Title != null && a_Title.length() > 0) {
            _title = a_Title;
            try {
                _titleSize = _title.getBytes("UTF-8").length;
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
            }
        }

        if (a_Description != null && a_Description.length() > 0) {
            _description = a_Description;
            try {
                _descriptionSize = _description.getBytes("UTF-8").length;
            } catch (IOException e) {
                BSyncDBLogger.error(e);
            }
        }

        if (a_Tags != null && a_Tags.length > 0) {
            _tags = "";
            // Tags are joined with single spaces, e.g. {"a", "bc"} gives "a bc" with a size of 4
            // bytes.
            for (int i = 0; i < a_Tags.length; i++) {
                if (i > 0) {
                    _tags += " ";
                }
                _tags += a_Tags[i];
            }
            try {
                _tagsSize = _tags.getBytes("UTF-8").length;
            } catch (IOException e) {
                BSyncDBLogger.error(e);
            }
        }
    }

    /**
     * @return the file name (if the current mode is the write mode)
     */
    public String getFileName() {
        // Falls back to the parser's name, so with no name set this needs the parser created by
        // setOutput or decode.
        if (_name != null) {
            return _name;
        }
        return _fileObjectParser.getName();
    }

    /**
     * @return the file uid (if the current mode is the write mode)
     */
    public String getUid() {
        // This and the getters below read the parser, which exists only after setOutput or decode
        // and is dropped by close.
        return _fileObjectParser.getUid();
    }

    /**
     * @return the file modified (if the current mode is the write mode)
     */
    public String getModified() {
        return _fileObjectParser.getModified();
    }

    /**
     * @return the file size (if the current mode is the write mode)
     */
    public long getFileSize() {
        return _fileObjectParser.getSize();
    }

    /**
     * @return the received size (if the current mode is the write mode)
     */
    public long getFileSizeReceive() {
        return _fileObjectParser.getSizeReceive();
    }

    /**
     * @return the file body size (if the current mode is the write mode)
     */
    public long getBodySize() {
        return _fileObjectParser.getBodySize();
    }

    /**
     * @return the file url thumbnail (if the current mode is the write mode)
     */
    public String getUrlThumbnail() {
        return _fileObjectParser.getUrlThumbnail();
    }

    /**
     * @return the file url preview (if the current mode is the write mode)
     */
    public String getUrlPreview() {
        return _fileObjectParser.getUrlPreview();
    }

    /**
     * @return the file url private (if the current mode is the write mode)
     */
    public String getUrlPrivate() {
        return _fileObjectParser.getUrlPrivate();
    }

    /**
     * @return the file url public (if the current mode is the write mode)
     */
    public String getUrlPublic() {
        return _fileObjectParser.getUrlPublic();
    }

    /**
     * @return the file type (if the current mode is the write mode)
     */
    public int getType() {
        return _fileObjectParser.getType();
    }

    /**
     * @return mime type (if the current mode is the write mode)
     */
    public String getMimeType() {
        return _fileObjectParser.getMimeType();
    }

    /**
     * @return the comment count (if the current mode is the write mode)
     */
    public int getCommentCount() {
        return _fileObjectParser.getCommentCount();
    }

    /**
     * @return the file uploader's user id (if the current mode is the write mode)
     */
    public String getUploaderUserId() {
        return _fileObjectParser.getUploaderUserId();
    }

    /**
     * @return the file uploader's user name (if the current mode is the write mode)
     */
    public String getUploaderUserName() {
        return _fileObjectParser.getUploaderUserName();
    }

    /**
     * 
     * @return the offset of the current part
     */
    public long getOffset() {
        return _offset;
    }

    /**
     * 
     * @return the whole size
     */
    public long getSize() {
        // Returns 0 until both a body stream and a name are set. It counts the whole file size,
        // not the remaining size, and needs the modification date to be set.
        long mydataSize = 0;

        if (_inputStream != null && _name != null) {
            long streamSize = _size;
            int hashcodeLength = 0;

            if (_hashcode != null) {
                // Each optional text element costs its length plus 4 bytes of overhead, e.g. a
                // 13-digit hash adds 17.
                hashcodeLength = _hashcode.length() + 2 + 1 + 1;
            }

            // ((TimeStamp+Hash)+_stringSize)+_fileSize:
            mydataSize = WbXmlWriter.getSize(4610L)
            // Element
                    + 1 + WbXmlWriter.getSize(106L)
                    + WbXmlWriter.getSize(0L)
                    // file Name
                    + 1 + 1 + 1 + _nameSize
                    // modificationDate
                    + 1 + 1 + 1 + 1 + _modificationDate.length()
                    // file Info + text Info + stringSize Info + mydataData
                    + 1 + 1 + 1 + 1 + _stringSize.length()
                    + 1 + 1
                    // file Info + text Info + hashcode Info
                    + hashcodeLength
                    // file Info + text Info + mydataSize Info
                    + 1 + 1
                    // Element body
                    + WbXmlWriter.getSize(streamSize) + streamSize
                    // end Element
                    + 1
                    // end Element
                    + 1;

            // title
            if (_titleSize > 0) {
                mydataSize += _titleSize + 2 + 1 + 1;
            }

            if (_descriptionSize > 0) {
                mydataSize += _descriptionSize + 2 + 1 + 1;
            }
            if (_tagsSize > 0) {
                mydataSize += _tagsSize + 2 + 1 + 1;
            }

            if (_publishers != null && _publishers.length() > 0) {
                mydataSize += _publishers.length() + 2 + 1 + 1;
            }

            if (_transform != null && _transform.length() > 0) {
                mydataSize += _transform.length() + 2 + 1 + 1;
            }
        }

        return mydataSize;
    }

    /**
     * 
     * @return the available data size
     */
    public int getDataSize() {
        return _availableSize;
    }

    /**
     * Define the data of this object
     * 
     * @param a_InputStream
     *            stream corresponding to the data
     * @param a_Offset
     *            : offset
     */
    public void setBody(final InputStream a_InputStream, final long a_Offset) {
        // Closes any previous stream first, so replacing the body does not leave it open.
        closeInput();
        _inputStream = a_InputStream;
        _offset = a_Offset;

        // The declared size is what remains to send, e.g. size 5000 and offset 1200 give "3800".
        _stringSize = Long.toString(_size - _offset);

        // A positive offset marks a resume. The next part carries the short resume header instead
        // of the full first-part header.
        if (a_Offset > 0) {
            _resume = true;
            _first = false;
        }
    }

    /**
     * Build a parser for this object (read mode)
     * 
     * @param a_OuputStream
     *            stream use to wrte the data (receive from the server or from the client)
     */
    public void setOutput(final OutputStream a_OuputStream) {
        // An existing parser is kept; only its output stream changes.
        if (_fileObjectParser == null) {
            _fileObjectParser = new BFileObjectParser(0);
        }
        _fileObjectParser.setOutput(a_OuputStream);
    }

    /**
     * Build a parser for this object (read mode)
     * 
     * @param a_OuputStream
     *            stream use to wrte the data (receive from the server or from the client)
     * @param a_StartSize
     *            size use as a result for init the global part size
     * @param a_EMI
     *            EMI for process
     */
    public void setOutput(final OutputStream a_OuputStream, final long a_StartSize, final long a_EMI) {
        // Start size and EMI apply only when the parser is created here. With an existing parser
        // they are ignored.
        if (_fileObjectParser == null) {
            _fileObjectParser = new BFileObjectParser(a_StartSize, a_EMI);
        }
        _fileObjectParser.setOutput(a_OuputStream);
    }

    /**
     * 
     * @return the output for the current writer
     */
    public TOutputStream getOutput() {
        return (_fileObjectParser != null) ? _fileObjectParser.getOutput() : null;
    }

    /**
     * Close the current output
     */
    public void closeOutput() {
        if (_fileObjectParser != null) {
            _fileObjectParser.closeOutput();
        }
    }

    /**
     * Close the current input
     */
    public void closeInput() {
        if (_inputStream != null) {
            try {
                _inputStream.close();
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
            }
            _inputStream = null;
        }
    }

    /**
     * Close all the streams associate with this object
     * 
     */
    public void close() {
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("BFileObjectEncoder : close");
        }
        closeOutput();
        closeInput();
        _fileObjectParser = null;
    }

    /**
     * 
     * @return if there is more data for this object
     */
    public boolean moreData() {
        return _moreData;
    }

    /**
     * @return the header data corresponding to the file, without the body
     * @throws SyncException
     */
    public byte[] encode() throws SyncException {
        // Header only, with no body and no meta data. The UID is written only by this form.
        WbXmlWriter writer = new WbXmlWriter(100);

        writer.startDocument(3, 4610, false);

        // File
        writer.startElement(124);

        writer.element(125, _name);

        if (_modificationDate != null) {
            writer.element(128, _modificationDate);
        }

        // size
        writer.element(127, _stringSize);

        // hashcode
        if (_hashcode != null) {
            writer.element(145, _hashcode);
        }

        // only send the UID
        if (_uid != null) {
            writer.element(129, _uid);
        }

        writer.endElement(124);

        return writer.getData();
    }

    /**
     * decode a request from the server
     * 
     * @param a_Data
     *            data to decode
     * @param a_Ignore
     *            IF true, ignore the current data (pim items is not supported)
     * @throws SyncException
     */
    public void decode(final byte[] a_Data, final boolean a_Ignore) throws SyncException {
        // Null data is ignored. The first call parses a new document and later calls continue the
        // parser's pending state. A setBody with a positive offset clears _first, so even the
        // first call then goes to resume and needs a parser from setOutput.
        if (a_Data != null) {
            try {
                if (_first) {
                    if (_fileObjectParser == null) {
                        _fileObjectParser = new BFileObjectParser(0);
                    }
                    _fileObjectParser.parse(a_Data, a_Ignore);
                    _first = false;
                } else {
                    _fileObjectParser.resume(a_Data);
                }
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
                throw new SyncException(10);

            }
        }
    }

    /** 
     * resume the parsing for this file
     */
    public void decode() throws SyncException {
        // Needs the parser from setOutput or an earlier decode.
        try {
            _fileObjectParser.resume();
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(e);
            }
            throw new SyncException(10);
        }
    }

    /**
     * Compute the data size
     * 
     * @param a_Size
     *            available size
     * @throws SyncException
     */
    public void setAvailableSize(final int a_Size) throws SyncException {
        // With the size unset nothing is computed, and _availableSize and _moreData keep their
        // previous values.
        if (_size == -1) {
            return;
        }
        if (_resume) {
            try {
                // skip may move fewer bytes than asked, so anything short of the offset is treated
                // as a failure. This runs on every call while _resume is set, and
                // encode(WbXmlWriter) clears it, so call this once per resumed part.
                long skipSize = _inputStream.skip(_offset);
                if (skipSize != _offset) {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.error("Bad skipping  of the file : we want to skip " + _offset + " and we skip " + skipSize);
                    }
                    throw new SyncException(14);
                }
            } catch (IOException e) {
                BSyncDBLogger.error(e);
                close();
                throw new SyncException(14);
            }
        }
        // The remaining bytes are cast to int, so the remaining size must fit in an int.
        _streamSize = (int) (_size - _offset);

        if (_first) {
            // attention buffer for fileanme header
            if (_streamSize > a_Size - _name.length()) {
                _availableSize = a_Size - _name.length();
            } else {
                _availableSize = _streamSize;
            }
        } else {
            if (_streamSize > a_Size) {
                _availableSize = a_Size;
            } else {
                _availableSize = _streamSize;
            }
        }

        // e.g. offset 0, 990 available and size 5000 leave more data to send.
        if (_offset + _availableSize < _size) {
            _moreData = true;
        } else {
            _moreData = false;
        }
    }

    /**
     * encode data for this object
     * 
     * @param a_size
     *            max buff size
     * @return extraction of data
     * @throws SyncException
     */
    public byte[] encode(final int a_size) throws SyncException
    {
        // The extra 100 bytes leave room for the header around the body chunk. setAvailableSize
        // must run first because encode(WbXmlWriter) reads _availableSize and _moreData.
        WbXmlWriter writer = new WbXmlWriter(a_size + 100);
        setAvailableSize(a_size);
        try {
            encode(writer);
        } catch (SyncParserException e) {
            throw new SyncException(9);
        }
        return writer.getData();
    }

    /**
     * encode data for this object
     * 
     * @param a_writer
     * @throws SyncParserException
     */
    public void encode(final WbXmlWriter a_writer) throws SyncParserException {

        boolean hasWriteDoc = false;
        // The offset advances before writing, so getOffset afterwards gives where the next part
        // starts.
        _offset += _availableSize;

        if (_first) {

            // Full header with meta data. Unlike encode(), the modification date is written
            // without a null check, so it must be set.
            a_writer.startDocument(3, 4610, false);

            // File
            a_writer.startElement(124);

            a_writer.element(125, _name);

            a_writer.element(128, _modificationDate);

            a_writer.element(127, _stringSize);

            if (_hashcode != null) {
                a_writer.element(145, _hashcode);
            }

            // Meta data
            // title
            if (_titleSize > 0) {
                a_writer.element(132, _title);
            }

            // description
            if (_descriptionSize > 0) {
                a_writer.element(133, _description);
            }
            // tags
            if (_tagsSize > 0) {
                a_writer.element(134, _tags);
            }
            // publishers (private public)
            if (_publishers != null && _publishers.length() > 0) {
                a_writer.element(135, _publishers);
            }

            // transform
            if (_transform != null && _transform.length() > 0) {
                a_writer.element(136, _transform);
            }

            // body
            a_writer.element(126, _streamSize, _inputStream, _availableSize);

            // The body element above is given the full remaining size, but only _availableSize
            // bytes are read from the stream now. Later parts append the rest.
            hasWriteDoc = true;

        } else {
            if (_resume) {
                // A resume part opens a new document with only the size and the body, with no name
                // or meta data.
                a_writer.startDocument(3, 4610, false);

                // File
                a_writer.startElement(124);
                a_writer.element(127, _stringSize);
                a_writer.element(126, _streamSize, _inputStream, _availableSize);
                hasWriteDoc = true;
            } else {
                // A continuation part writes raw bytes into the body left open by an earlier part
                // and starts no document.
                a_writer.writeBytes(_inputStream, _availableSize);
            }
        }

        // if is end, close the stream
        if (!_moreData) {
            // close() drops the input, the output and the parser, but the writer stays usable for
            // the end tags.
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("BFileObjectEncoder.encode : no more data");
            }
            close();

            // The body end tag is written only when the last part is a raw continuation. A last
            // part that is a first or resume part writes only the file end tag.
            if (!_first && !_resume) {
                // Finish Body
                a_writer.endElement(126);
            }
            // Finish file
            a_writer.endElement(124);
        }

        // Only a part that started a document ends one.
        if (hasWriteDoc) {
            a_writer.endDocument();
        }

        // From here on parts are raw continuations, until a setBody with a positive offset starts
        // a resume again.
        if (_first) {
            _first = false;
        }
        if (_resume) {
            _resume = false;
        }
    }

    /**
     * @return the size of the encoded object (fixed after a write after the same objet)
     */
    public int getEncodedSize() {
        // Mirrors the bytes encode(WbXmlWriter) writes for the current flags and _availableSize,
        // so call it between setAvailableSize and encode. Any change to the layout there needs the
        // same change here.
        int mydataSize;

        if (_size == -1) {
            // With the size unset, the estimate covers a header holding only the name.
            mydataSize = WbXmlWriter.getSize(4610L)
            // Element
                    + 1 + WbXmlWriter.getSize(106L)
                    + WbXmlWriter.getSize(0L)
                    // file Name
                    + 1 + 1 + 1 + _nameSize + 1 + 1 + 1;
        } else {

            if (_first) {

                // file Size
                mydataSize = WbXmlWriter.getSize(4610L)
                // Element
                        + 1 + WbXmlWriter.getSize(106L)
                        + WbXmlWriter.getSize(0L)
                        // file Name
                        + 1 + 1 + 1 + _nameSize
                        // file Info
                        + 1 + 1 + 1 + 1 + _stringSize.length()
                        + 1 + 1;

                // modification
                if (_modificationDate != null) {
                    mydataSize += _modificationDate.length() + 2 + 1 + 1;
                }

                // title
                if (_titleSize > 0) {
                    mydataSize += _titleSize + 2 + 1 + 1;
                }

                // hashcode
                if (_hashcode != null) {
                    mydataSize += _hashcode.length() + 2 + 1 + 1;
                }
                // description
                if (_descriptionSize > 0) {
                    mydataSize += _descriptionSize + 2 + 1 + 1;
                }

                // tags
                if (_tagsSize > 0) {
                    mydataSize += _tagsSize + 2 + 1 + 1;
                }

                // publishers (private public)
                if (_publishers != null && _publishers.length() > 0) {
                    mydataSize += _publishers.length() + 2 + 1 + 1;
                }

                // transform
                if (_transform != null && _transform.length() > 0) {
                    mydataSize += _transform.length() + 2 + 1 + 1;
                }

                if (_inputStream != null) {
                    // The body costs its length prefix plus 2 bytes plus the chunk read now.
                    mydataSize += WbXmlWriter.getSize(_streamSize) + 2
                            + _availableSize;
                }
            } else {

                if (_resume) {
                    // file Size
                    mydataSize = WbXmlWriter.getSize(4610L)
                    // Element
                            + 1 + WbXmlWriter.getSize(106L)
                            + WbXmlWriter.getSize(0L)

                            // stringSize Info + mydataData
                            + 1 + 1 + 1 + _stringSize.length() + 1 + 1
                            // Size Info
                            + 1 + 1 + WbXmlWriter.getSize(_streamSize)
                            // mydataSize
                            + _availableSize;
                } else {
                    // A continuation part is only the raw chunk.
                    mydataSize = _availableSize;
                }
            }

            // The last part adds 2 end-tag bytes.
            if (!_moreData) {
                // end Element file
                mydataSize += 2;
            }
        }
        return mydataSize;
    }
}

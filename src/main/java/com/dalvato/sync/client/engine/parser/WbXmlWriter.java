/*
 * Serializes a WBXML token stream into one byte array that grows on demand. Callers name tags by
 * global id; writeTag maps each tag to a code page and a token, and it emits SWITCH_PAGE only when
 * the page changes, so _page must always match what the reader is tracking. An element stack, plus
 * a stack of the depth and page saved at each startDocument, lets a nested document be written and
 * unwound. A caller can save getLength, getDepth and getPage and later pass them to truncate to
 * roll back a partly written command.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * WBXML 1.2 writer into a growing byte buffer. Tags are given by their global id
 * (SYNCMLENUM.TagTable); the writer switches code pages as needed. Text is written inline
 * (STR_I, UTF-8), binary data as OPAQUE.
 * <p>
 * endElement(tag) closes the open elements up to tag; a tag that is not open (the continuation of
 * a document begun in an earlier buffer) gets a single END. A document begun with startDocument
 * may be written inside another one's data: endDocument forgets its open elements and restores
 * the code page of the enclosing document.
 */
public class WbXmlWriter
{
	/** WBXML version 1.2 */
	private static final int	VERSION				= 0x02;
	/** UTF-8 (IANA MIBenum) */
	private static final int	CHARSET_UTF8		= 106;

	private byte[]				_buffer;
	private int					_size;
	/** current code page */
	private int					_page;
	/** open elements */
	private int[]				_stack;
	private int					_depth;
	/** depth and code page saved by each startDocument */
	private int[]				_docDepth;
	private int[]				_docPage;
	private int					_docCount;

	public WbXmlWriter(int a_Size)
	{
		super();
		// The capacity is at least 16 bytes; e.g. 0 or -5 gives 16, so a negative size never
		// reaches the array allocation.
		_buffer = new byte[a_Size > 16 ? a_Size : 16];
		_stack = new int[16];
		_docDepth = new int[4];
		_docPage = new int[4];
	}

	/**
	 * @return the number of bytes of a_Value as a WBXML multi-byte integer
	 */
	public static int getSize(long a_Value)
	{
		int rSize = 1;

		// Counts 7-bit groups: 0 to 127 take 1 byte, 128 takes 2 and 16384 takes 3; the unsigned
		// shift makes a negative value count 10 bytes and end the loop.
		while ((a_Value >>>= 7) != 0)
			rSize++;
		return rSize;
	}

	/**
	 * Writes a document header. The tags of the document start in code page a_Page, which the
	 * reader derives from the public identifier. With a_StringId the SyncML 1.2 public identifier
	 * is written as its string, in the string table.
	 */
	public void startDocument(int a_Page, int a_PublicId, boolean a_StringId)
	{
		String publicId = null;

		// Only the SyncML identifier has a string form; any other id is written as a number, even
		// when a_StringId is true.
		if (a_StringId && a_PublicId == SYNCMLENUM.SyncMLExtension.IdIdentifier)
			publicId = SYNCMLENUM.SYNCML_12;

		// Saves the enclosing depth and page before the header, so endDocument can restore them
		// and endElement will not close elements of the enclosing document.
		if (_docCount == _docDepth.length)
		{
			_docDepth = grow(_docDepth);
			_docPage = grow(_docPage);
		}
		_docDepth[_docCount] = _depth;
		_docPage[_docCount] = _page;
		_docCount++;

		writeByte(VERSION);
		if (publicId != null)
		{
			byte[] table = utf8(publicId);

			// public id 0: the identifier is the string at index 0 of the string table
			writeInteger(0);
			writeInteger(0);
			writeInteger(CHARSET_UTF8);
			// The length includes the 0 terminator written after the string; e.g. 10 UTF-8 bytes
			// give 11.
			writeInteger(table.length + 1);
			writeBytes(table, 0, table.length);
			writeByte(0);
		}
		else
		{
			writeInteger(a_PublicId);
			writeInteger(CHARSET_UTF8);
			// Empty string table: length 0.
			writeInteger(0);
		}
		// Set after the header is written, so the first tag of the new document emits SWITCH_PAGE
		// only if its page differs from a_Page.
		_page = a_Page;
	}

	/**
	 * Ends the current document (see the class comment).
	 */
	public void endDocument()
	{
		// An endDocument with no matching startDocument is ignored.
		if (_docCount > 0)
		{
			_docCount--;
			// Only ever lowers the depth: elements the nested document left open are dropped from
			// the stack without END bytes.
			if (_depth > _docDepth[_docCount])
				_depth = _docDepth[_docCount];
			_page = _docPage[_docCount];
		}
	}

	public void startElement(int a_Tag)
	{
		writeTag(a_Tag, true);
		// The stack doubles when full, so the nesting depth is unbounded.
		if (_depth == _stack.length)
			_stack = grow(_stack);
		_stack[_depth++] = a_Tag;
	}

	public void endElement(int a_Tag)
	{
		// The search stops at the depth saved by the innermost startDocument, so from inside a
		// nested document a tag of the enclosing one is never matched and closed.
		int limit = _docCount > 0 ? _docDepth[_docCount - 1] : 0;
		int pos = _depth - 1;

		while (pos >= limit && _stack[pos] != a_Tag)
			pos--;
		// The tag is not open in the current document: one END is written for an element opened in
		// an earlier buffer, and the stack is left untouched.
		if (pos < limit)
		{
			writeByte(WbXmlParser.END);
		}
		else
		{
			// Also closes every element above the match; e.g. with the stack [Sync, Add, Item],
			// endElement(Add) writes two ENDs and leaves depth 1.
			while (_depth > pos)
			{
				writeByte(WbXmlParser.END);
				_depth--;
			}
		}
	}

	/**
	 * Writes an element without content.
	 */
	public void emptyElement(int a_Tag)
	{
		// The content bit stays clear, so no END follows and nothing is pushed on the stack.
		writeTag(a_Tag, false);
	}

	/**
	 * Writes an element holding a_Text; nothing when a_Text is null.
	 */
	public void element(int a_Tag, String a_Text)
	{
		if (a_Text != null)
		{
			startElement(a_Tag);
			writeString(a_Text);
			endElement(a_Tag);
		}
	}

	/**
	 * Writes an element holding opaque data; nothing when a_Data is null.
	 */
	public void element(int a_Tag, byte[] a_Data)
	{
		if (a_Data != null)
		{
			startElement(a_Tag);
			writeOpaque(a_Data, 0, a_Data.length);
			endElement(a_Tag);
		}
	}

	/**
	 * Opens element a_Tag and starts an opaque data of a_Total bytes, of which the first a_Length
	 * are read from a_Input now. The rest is appended later with writeBytes, and the element is
	 * left open.
	 */
	public void element(int a_Tag, int a_Total, InputStream a_Input, int a_Length) throws SyncParserException
	{
		startElement(a_Tag);
		writeByte(WbXmlParser.OPAQUE);
		// The header declares a_Total bytes, so exactly a_Total minus a_Length more bytes must be
		// appended with writeBytes before the element is closed.
		writeInteger(a_Total);
		writeBytes(a_Input, a_Length);
	}

	/**
	 * Appends a_Length bytes read from a_Input.
	 */
	public void writeBytes(InputStream a_Input, int a_Length) throws SyncParserException
	{
		int read;
		int total = 0;

		// Room for all a_Length bytes is reserved first, so read can write straight into _buffer
		// at _size.
		ensure(a_Length);
		try
		{
			while (total < a_Length)
			{
				// read may return fewer bytes than asked for, so the loop keeps going until
				// a_Length bytes have arrived.
				read = a_Input.read(_buffer, _size, a_Length - total);
				// Running out of input becomes READ_ERROR; the bytes read up to that point stay
				// counted in _size.
				if (read < 0)
					throw new SyncParserException(SyncParserException.READ_ERROR, "end of stream after " + total + " of " + a_Length + " bytes");
				_size += read;
				total += read;
			}
		}
		catch (IOException e)
		{
			throw new SyncParserException(SyncParserException.READ_ERROR, e.toString());
		}
	}

	/**
	 * Writes text content.
	 */
	public void writeString(String a_Text)
	{
		byte[] bytes = utf8(a_Text);

		// The text goes inline between STR_I and TERM_STR; e.g. "ab" adds 4 bytes.
		writeByte(WbXmlParser.STR_I);
		writeBytes(bytes, 0, bytes.length);
		writeByte(WbXmlParser.TERM_STR);
	}

	/**
	 * Writes opaque content.
	 */
	public void writeOpaque(byte[] a_Data, int a_Offset, int a_Length)
	{
		writeByte(WbXmlParser.OPAQUE);
		// The length is a multi-byte integer, so 200 bytes of data cost the OPAQUE byte plus 2
		// length bytes.
		writeInteger(a_Length);
		writeBytes(a_Data, a_Offset, a_Length);
	}

	/**
	 * @return a copy of the bytes written
	 */
	public byte[] getData()
	{
		byte[] rData = new byte[_size];

		System.arraycopy(_buffer, 0, rData, 0, _size);
		return rData;
	}

	/**
	 * @return the number of bytes written
	 */
	public int getLength()
	{
		return _size;
	}

	/**
	 * Drops everything written after a_Length bytes, open elements included.
	 */
	public void truncate(int a_Length, int a_Depth, int a_Page)
	{
		// Expects a length, depth and page taken together earlier from getLength, getDepth and
		// getPage; stack entries below a_Depth are reused as they are, and _docCount is not
		// changed.
		_size = a_Length;
		_depth = a_Depth;
		_page = a_Page;
	}

	/**
	 * Drops everything.
	 */
	public void reset()
	{
		_size = 0;
		_depth = 0;
		_page = 0;
		// Unlike truncate, this also clears the document stack.
		_docCount = 0;
	}

	public int getDepth()
	{
		return _depth;
	}

	public int getPage()
	{
		return _page;
	}

	private void writeTag(int a_Tag, boolean a_Content)
	{
		int page = SYNCMLENUM.TagTable.getExtension(a_Tag);

		// SWITCH_PAGE is written only on a page change, so consecutive tags on one page cost one
		// byte each.
		if (page != _page)
		{
			writeByte(WbXmlParser.SWITCH_PAGE);
			writeByte(page);
			_page = page;
		}
		// Bit 0x40 marks an element with content; e.g. token 0x05 with content becomes 0x45.
		writeByte(SYNCMLENUM.TagTable.getToken(a_Tag) | (a_Content ? 0x40 : 0));
	}

	private void writeInteger(long a_Value)
	{
		int size = getSize(a_Value);

		// Writes big-endian 7-bit groups with the continuation bit 0x80 on every byte but the
		// last; e.g. 300 becomes 0x82 0x2C.
		for (int i = size - 1; i >= 0; i--)
			writeByte((int) ((a_Value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
	}

	private void writeByte(int a_Byte)
	{
		// Capacity is checked for every byte, so callers never need to check it themselves.
		ensure(1);
		_buffer[_size++] = (byte) a_Byte;
	}

	private void writeBytes(byte[] a_Data, int a_Offset, int a_Length)
	{
		ensure(a_Length);
		System.arraycopy(a_Data, a_Offset, _buffer, _size, a_Length);
		_size += a_Length;
	}

	private void ensure(int a_Length)
	{
		if (_size + a_Length > _buffer.length)
		{
			// Doubles the capacity, or jumps straight to the needed size when doubling is not
			// enough; e.g. with length 16 and size 10, a need of 40 gives 50.
			byte[] buffer = new byte[Math.max(_buffer.length * 2, _size + a_Length)];

			System.arraycopy(_buffer, 0, buffer, 0, _size);
			_buffer = buffer;
		}
	}

	private static int[] grow(int[] a_Array)
	{
		// Doubles the array and keeps its contents; the stacks start at 16 and 4 entries, so they
		// never double from 0.
		int[] rArray = new int[a_Array.length * 2];

		System.arraycopy(a_Array, 0, rArray, 0, a_Array.length);
		return rArray;
	}

	private static byte[] utf8(String a_Text)
	{
		try
		{
			return a_Text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported
			return a_Text.getBytes();
		}
	}
}

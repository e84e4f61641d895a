/*
 * Decodes a WBXML document from a byte buffer or stream and reports it to an IWbXmlEvent as
 * callbacks for element start and end, string data and opaque byte data. parseBuffer or
 * parseStream reads the header and string table and picks the starting code page. Then process
 * pulls tokens through getNextToken, which decodes tags, attributes and page switches using a tag
 * stack and a stack of saved pages. A string callback that returns true suspends the loop until
 * resume() is called. Opaque data longer than the current buffer is handed over in parts, with
 * _sizeData carrying the remaining length until resume(byte[]) supplies the next buffer.
 */
package com.dalvato.sync.client.engine.parser;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

public class WbXmlParser
{
	/**
	 * Maps the byte offset of each string-table entry to its text, so STR_T and LITERAL indices
	 * resolve by offset.
	 */
	protected HashMap		_stringTable;
	/**
	 * Open tags that have content, innermost on top; an END token pops and closes the top one.
	 */
	protected Stack			_stackTag;
	/**
	 * Code pages left by a switch, so switching back to the page just below pops it instead of
	 * nesting a new one.
	 */
	protected Stack			_stackExtension;
	protected IWbXmlEvent	_wbxmlEvent;
	/**
	 * _pos counts bytes consumed from the current buffer and _size is that buffer's declared
	 * length; their difference bounds how much opaque data can be read now.
	 */
	protected int			_pos;
	protected int			_size;
	/**
	 * -1 when no opaque value is split, otherwise the bytes of the split value still to deliver,
	 * counting the part being read.
	 */
	protected int			_sizeData;
	protected byte			_version;
	protected int			_publicIdentifier;
	protected int			_publicIdentifierIndex;
	protected int			_charset;
	protected InputStream	_dataInput;
	protected Extension		_currentExtension;
	protected TWbXmlExtension	_wbxmlExtension;
	protected Tag			_currentTag;
	/**
	 * Replaced by each startElement return value; when non-null, the next opaque value is streamed
	 * into it and its token carries null bytes.
	 */
	protected TOutputStream _outputStream;

	public WbXmlParser ( IWbXmlEvent a_WbXmlEvent, TWbXmlExtension a_WbxmlExtension )
	{
		super();

		_wbxmlEvent					= a_WbXmlEvent;
		_stringTable				= new HashMap();
		_stackTag					= new Stack();
		_stackExtension				= new Stack();
		_currentExtension			= new Extension();
		_wbxmlExtension				= a_WbxmlExtension;
	}

	public void setWbXmlEvent( IWbXmlEvent a_WbXmlEvent )
	{
		_wbxmlEvent = a_WbXmlEvent;
	}

	/**
	 * Decodes one tag byte. END closes the tag on top of the stack. Otherwise the low six bits are
	 * the tag id, bit 0x40 means content follows and the tag is pushed, and bit 0x80 means an
	 * attribute list follows up to END; for example 0xC5 gives tag 5 with content and attributes.
	 * rootExtension is set when the tag opens at the depth where the current code page was
	 * entered.
	 */
	private Tag getNextTag( byte a_UInt8 ) throws IOException
	{
		Tag rTag = null;
		byte code = a_UInt8;

		if( code == END )
		{
			rTag     = ( Tag )_stackTag.pop();
			rTag.end = true;
		}
		else
		{
			rTag				= new Tag();
			rTag.extension		= _currentExtension.id;
			rTag.tagId			= (byte)( code & 0x3F );

			if( ( code & 0x80 ) != 0 )
			{
				rTag.hasAttribute = true;
			}
			if( ( code & 0x40 ) != 0 )
			{
				if ( _currentExtension.position == _stackTag.size() )
				{
					rTag.rootExtension = true;
				}
				rTag.hasContent = true;
				_stackTag.push( rTag );
			}
			if( rTag.hasAttribute )
			{
				code = getByte();
				// Each pass reads one attribute: a start byte, or LITERAL with a string-table key,
				// then value tokens until the next start byte or END.
				while ( code != END )
				{
					while( code == 0 )
					{
						// skip the code page switch and its page index
						getByte();
						code = getByte();
					}
					Attribute attr = new Attribute();
					if ( code == LITERAL ) 
					{
						attr.key = (String) _stringTable.get( new Integer( getInteger() ) );
					} else {
						attr.id = new Integer( code );					
					}
					code = getByte();
					// Value tokens have the high bit set, or are a page switch, entity, inline or
					// table string, or an extension; any other byte starts the next attribute or
					// ends the list.
					while ( ( code & 0xFF ) >= 128 || code == 0 || code == ENTITY || code == STR_I || code == STR_T || ( code & 0xFF ) >= ( EXT_I_0 & 0xFF ) && ( code & 0xFF ) <= ( EXT_I_2 & 0xFF ) || ( code & 0xFF ) >= ( EXT_T_0 & 0xFF ) && ( code & 0xFF ) <= ( EXT_T_2 & 0xFF ) )
					{
						switch ( code )
						{
						case STR_I: 		
							{
								attr.value = getString();	
								break;
							}
						
						// Opaque attribute values are read and discarded.
						case OPAQUE: 		
							{
								getBytes( getInteger() );
								break;
							}
						
						case STR_T:			
							{
								attr.value = getString( getInteger() );
								break;
							}

						case EXT_T_0:		
						case EXT_T_1:		
						case EXT_T_2:		
							{
								getInteger();
								break;
							}

						case EXT_I_0:
						case EXT_I_1:
						case EXT_I_2:
							{
								getString();
								break;
							}

						case EXT_0:
						case EXT_1:
						case EXT_2:
							{
							    break;
							}
							
						case 0:  		
							{
								// Skip the code page index
								getByte();
								break;
							}
						case ENTITY: 	
							{
								getInteger();
								break;
							}
						default : 			
							{
								// Skip the string table index of literal tokens
								if ( ( code & 0x7F ) - 5 == -1  )
								{
									getInteger();			
								}
								break;
							}
						}
						code = getByte();
					}
					// Attributes named only through the string table have no id and are not kept.
					if ( attr.id != null ) {
						rTag.attributes.put( attr.id, attr );
					}
				}
			}
		}
		return rTag;
	}

	/**
	 * Every byte read through here advances _pos, keeping it in step with the input; end of stream
	 * raises EOFException instead of returning -1.
	 */
	private byte getByte() throws IOException
	{
		byte rByte;
		int  read;

		_pos++;

		read = _dataInput.read();
		if ( read < 0 )
		{
			throw new EOFException( "Invalid data received in wbxml." );
		}
		rByte = ( byte )read;
		return rByte;
	}

	/**
	 * Reads a multi-byte integer with seven bits per byte, most significant first, where the high
	 * bit marks that more bytes follow; bytes 0x81 0x20 give (1 << 7) | 0x20 = 160.
	 */
	private int getInteger() throws IOException
	{
		byte code  = 0;
		int  value = 0;

		do
		{
			code  = getByte();
			value = value << 7 | code & 0x7F;
		} while( ( code & 0x80 ) != 0 );

		return value;
	}

	/**
	 * Collects bytes up to the terminating zero, which is consumed but not kept, and decodes them
	 * as UTF-8.
	 */
	private String getString() throws IOException
	{
		byte                  code = 0;
		ByteArrayOutputStream buffer;
		String                rString;

		buffer = new ByteArrayOutputStream();
		do
		{
			code = getByte();
			if( code != 0 )
			{
				buffer.write( code );
			}
		} while( code != 0 );
		rString = new String( buffer.toByteArray(), "UTF-8" );
		
		return rString;
	}

	/**
	 * Looks up a string-table entry by byte offset; an offset that starts no entry gives null.
	 */
	private String getString( int a_Index )
	{
		String rString = null;

		if( _stringTable != null )
		{
			rString = (String)_stringTable.get( Integer.valueOf( a_Index ) );
		}

		return rString;
	}

	/**
	 * Reads an opaque value preceded by its length, but only the part present in the current
	 * buffer. With an output stream set, the bytes are copied into it in chunks of at most 5000
	 * and null is returned; otherwise they are returned as an array.
	 */
	private byte[] getBytes() throws IOException
	{
		byte[] rBytes;
		int    length;
		int    i;
		long   total;

		rBytes = null;
		total  = 0;
		length = getInteger();

		if ( length < 0 )
		{
			throw new IOException( "Invalid data received in wbxml." );
		}

		// Data longer than the remaining input is delivered in parts;
		// _sizeData keeps the full length until then
		if( length > ( _size - _pos ) )
		{
            _sizeData   = length;
			length      = _size - _pos;
		}
		else
		{
			_sizeData = -1;
		}

		if ( _outputStream != null )
		{
			int dataRead = 5000;
			if ( length <  dataRead )
				dataRead = length;
			byte [] bytesRead = new byte[dataRead]; 
			int read;
			do
			{
				read = _dataInput.read( bytesRead, 0, dataRead );
				if ( read > 0 )
				{
					total = total + read;
					_outputStream.currentSize+=read;
					// currentSize is clamped to totalSize and the write shrinks by the excess, so
					// the stream never receives more than totalSize bytes in all: with totalSize
					// 100, currentSize 90 and a read of 20, only 10 bytes are written.
					if ( _outputStream.currentSize > _outputStream.totalSize )
					{
						read = (int) (read - (_outputStream.currentSize - _outputStream.totalSize));
						_outputStream.currentSize = _outputStream.totalSize;
					}
					boolean bFailed = false;
					int cpt = 0;
					// A write that throws IllegalArgumentException is retried after a 500 ms
					// pause; the third failure is rethrown as IOException.
					do
					{
						bFailed = false;
						try
						{
							_outputStream.outputStream.write ( bytesRead, 0, read );
						}
						catch ( java.lang.IllegalArgumentException wTreated )
						{
							Log.e("CLONEPHONE", "getBytes(): IllegalArgumentException - read = " + read );
							Log.e("CLONEPHONE", wTreated.getMessage() );
							cpt = cpt + 1;
							if ( cpt < 3 )
							{
								bFailed = true;
								try 
								{
									Thread.sleep ( 500 );
								}
								catch ( Exception wIgnored )
								{
								}
							}
							else
							{
								Log.e("CLONEPHONE", "getBytes(): IllegalArgumentException - redo - cpt = " + cpt );
								throw new IOException (wTreated );
							}
						}
					}
					while ( bFailed );
				    // Bytes read here bypass getByte, so _pos is advanced by hand.
				    _pos += read;
		    		// The next chunk is cut to what remains, so the loop never reads past length.
		    		if ( total < length )
		    		{
		    			if ( (length - total) > bytesRead.length )
		    			{
		    				dataRead = bytesRead.length;
		    			}
		    			else
		    			{
		    				dataRead = (int)(length - total);;
		    			}
		    		}
				}
				else
				{
					// A read that yields nothing before length is reached ends with IOException.
					Log.e("CLONEPHONE", "getBytes(): read = " + read + " => IOException!");
					throw new IOException();
				}
			}
			while ( total < length );
		}
		else 
		{
			rBytes = new byte[length];
			for( i = 0; i < length; i++ )
			{
				rBytes[i] = getByte();
			}
		}

		return rBytes;
	}
	
	/**
	 * Reads a_Size bytes, or only those left in the current buffer, setting _sizeData the same way
	 * getBytes() does.
	 */
	private byte[] getBytes(int a_Size) throws IOException
	{
		byte[]	rBytes;
		int     length;
	
		length = a_Size;
		if(length > (_size - _pos))
		{
		_sizeData	= length;
		length		= _size - _pos;
		}
		else
		{
			_sizeData	= -1;
		}
	
			rBytes = new byte[length];
			for( int i = 0; i < length; i++ )
			{
				rBytes[i] = getByte();
			}
	
		return rBytes;
	}
	    

	/**
	 * STR_I, STR_T and OPAQUE become data tokens; any other byte is decoded as a tag, after a
	 * leading SWITCH_PAGE and its page index are handled.
	 */
	private Token getNextToken() throws IOException
	{
		byte code;
		Token rToken;

		rToken = new Token();

		code = (byte)( getByte() );

		if( code == STR_I )
		{
			rToken.type       = Token.STRING_DATA;
			rToken.stringData = getString();
		}
		else if ( code == STR_T)
		{
			rToken.type = Token.STRING_DATA;
			rToken.stringData = getString( getInteger() );
		}
		else if( code == OPAQUE )
		{
			rToken.type      = Token.BYTES_DATA;
			rToken.bytesData = getBytes();
		}
		else
		{
			if( code == SWITCH_PAGE )
			{
				byte extId;

				extId = getByte();
				if( extId != _currentExtension.id )
				{
					// Switching to the page saved just below returns to it; any other page is
					// entered fresh, recording the current tag depth as its position.
					if( _stackExtension.size() != 0
					 && ((Extension)_stackExtension.peek() ).id == extId )
					{
						_currentExtension	= (Extension)_stackExtension.pop();
					}
					else
					{
						_stackExtension.push( _currentExtension );
						_currentExtension	= new Extension( extId, _stackTag.size() );
						// Mark the tag that opened the new code page
						if ( _currentTag != null )
							_currentTag.pushExtension = true;
					}
				}
				// The byte after the page index is decoded as the tag.
				code = getByte();
			}
			rToken.type   = Token.TAG;
			rToken.tag    = getNextTag( code );
			_currentTag	= rToken.tag;
		}

		return rToken;
	}

	/**
	 * Reads the header fields in order: version, public identifier (0 means a string-table offset
	 * follows), charset and string table. Then it picks the starting code page and runs process;
	 * an identifier that yields no page raises IOException.
	 */
	private void parse( InputStream a_StreamData ) throws IOException
	{
		_currentExtension	= null;
		_dataInput			= a_StreamData;

		_version = getByte();
		_publicIdentifier = getInteger();

		if ( _publicIdentifier == 0 )
		{
			_publicIdentifierIndex = getInteger();
		}

		_charset = getInteger();
		int stringTableLen = getInteger();

		// Rejecting a table longer than the rest of the buffer keeps getBytes(int) below from
		// splitting it.
		if ( stringTableLen > ( _size - _pos ) )
		{
			throw new IOException( "Invalid data received in wbxml." );
		}

		if( _publicIdentifier > 0 )
		{
			if(  _publicIdentifier == _wbxmlExtension.IdIdentifier )
			{
				_currentExtension	= new Extension( _wbxmlExtension.Extension, 0 );
			}
		}

		// Splits the table at zero bytes and keys each string by the offset of its first byte, so
		// the bytes a b 0 c d 0 give entries 0 -> ab and 3 -> cd.
		if ( stringTableLen > 0 )
		{
			byte[] bytes;
			int   offset;

			bytes = getBytes( stringTableLen );

			StringBuffer temp = new StringBuffer( stringTableLen );
			offset = 0;

			for( int i = 0; i < stringTableLen; i++ )
			{
				if( bytes[i] == 0 )
				{
					if( temp.length() > 0 )
					{
						_stringTable.put( new Integer( offset ), temp.toString() );
						temp = new StringBuffer( stringTableLen );
					}
				}
				else
				{
					if( temp.length() == 0 )
					{
						offset = i;
					}

					temp.append( (char)bytes[i] );
				}
			}

			if( temp.length() > 0 )
			{
				_stringTable.put( new Integer( offset ), temp.toString() );
			}

			// With a string identifier, the document type chooses page 0 or page 2.
			if( _publicIdentifier == 0
			 && _stringTable.size() > 0
			 && _currentExtension == null )
			{
				if( ( (String)_stringTable.get( new Integer( _publicIdentifierIndex ) ) ).equalsIgnoreCase( "-//SYNCML//DTD SyncML 1.2//EN" ) )
				{
					_currentExtension	= new Extension( 0, 0 );
				}
				else if( ( (String)_stringTable.get( _publicIdentifierIndex ) ).equalsIgnoreCase( "-//SYNCML//DTD DevInf 1.2//EN" ) )
				{
					_currentExtension	= new Extension( 2, 0 );
				}
			}
		}

		if( _currentExtension == null )
		{
			throw new IOException( "Invalid data received in wbxml." );
		}

		process();
	}

	/**
	 * Dispatches tokens to the event handler while input remains and no string callback has asked
	 * to suspend. Elements without content get endElement right after startElement, since no END
	 * token will follow for them.
	 */
	private void process() throws IOException
	{

		Token  token;
		boolean suspend;

		suspend = false;

		while( ( _dataInput.available() > 0 ) && !suspend )
		{
			token = getNextToken();
			switch( token.type )
			{
				case Token.TAG:
					if( token.tag.end )
					{
						_wbxmlEvent.endElement( token.tag.extension, token.tag.tagId );
					}
					else
					{
						_outputStream = _wbxmlEvent.startElement( token.tag.extension, token.tag.rootExtension, token.tag.tagId, token.tag.attributes );
						if ( ! token.tag.hasContent )
							_wbxmlEvent.endElement( token.tag.extension, token.tag.tagId );
					}
					break;

				case Token.STRING_DATA:
					if(  _wbxmlEvent.dataElement( (String)token.stringData ) )
					{
						suspend = true;
					}
					break;

				case Token.BYTES_DATA:
					if( _sizeData == -1 )
					{
						_wbxmlEvent.dataElement( token.bytesData );
					}
					else
					{
						// A split value is reported with the length still to come, which is then
						// reduced by this part.
						_wbxmlEvent.dataElement( token.bytesData, _sizeData );
						// data written to the output stream comes back as null
						if ( token.bytesData != null )
							_sizeData -= token.bytesData.length;
				}
					break;
			}
		}
	}

	/**
	 * _size and _pos are reset before parse, because the header checks and opaque splitting rely
	 * on them.
	 */
	public void parseBuffer( byte[] a_Buffer, int a_Size ) throws IOException
	{
		_size 		= a_Size;
		_pos  		= 0;    
      parse( (InputStream) new ByteArrayInputStream( a_Buffer, 0, a_Size ) );
	}

	/**
	 * a_Size is the number of bytes to treat as available now; opaque data beyond it is delivered
	 * in parts.
	 */
	public void parseStream( InputStream a_Stream, int a_Size ) throws IOException
	{
		_size 		= a_Size;
		_pos  		= 0;    
      parse( a_Stream );
	}

	/**
	 * Continues a loop suspended by a string callback, on the same input.
	 */
	public void resume() throws IOException
	{
      process();
	}

	/**
	 * Supplies the next buffer of a split opaque value, so it is only meaningful while _sizeData
	 * holds a pending length. If the rest fits, the last part is delivered and parsing goes on in
	 * this buffer; otherwise the whole buffer is one more part. With 10000 bytes pending, a
	 * 4000-byte buffer leaves 6000; a following 8000-byte buffer then ends the value and parses
	 * the other 2000 bytes.
	 */
	public void resume( byte[] a_Buffer  ) throws IOException
	{
		byte[] bytes;

		_size 		= a_Buffer.length;
		_pos  		= 0;
		_dataInput	= new ByteArrayInputStream( a_Buffer );
		bytes 		= getBytes( _sizeData );
		if( _sizeData == -1 )
		{
			_wbxmlEvent.dataElement( bytes );
			process();
		}	
		else
		{
			_wbxmlEvent.dataElement( bytes, _sizeData );
			_sizeData -= bytes.length;
		}

	}

	public static class WbXmlVersions
	{
		// ----+---------------------------------------------------------------
		//     | The version for wbxml
		//-------------------------------------------------------------------------
		public final static int					VERSION11						= 1;
	}

	public static class Attribute
	{
		public Integer						id;
		public String						key;
		public String						value;
	}

	/**
	 * A code page together with the tag-stack depth at which it was entered.
	 */
	private static class Extension
	{
		// ----+---------------------------------------------------------------
		//     | The id of extension
		//-------------------------------------------------------------------------
		public int							id;

		// ----+---------------------------------------------------------------
		//     | The position of tag in the tag stack
		//-------------------------------------------------------------------------
		public int							position;

		public Extension()
		{
			super();
			id		= 0;
			position= 0;
		}

		public Extension( int a_Id, int a_Position )
		{
			super();
			id		= a_Id;
			position= a_Position;
		}
	}

	/**
	 * An END token reuses the Tag that opened the element, with end set, so both callbacks see the
	 * same page and id.
	 */
	private static class Tag
	{
		public boolean						end;
		public int							extension;
		public int							tagId;
		public boolean						rootExtension;
		public boolean						pushExtension;
		public boolean						hasAttribute;
		public boolean						hasContent;
		public Hashtable					attributes;

		public Tag()
		{
			super();
			end				= false;
			extension		= 0;
			rootExtension	= false;
			pushExtension   = false;
			hasAttribute	= false;
			hasContent		= false;
			tagId			= 0;
			attributes		= new Hashtable();
		}
	}

	/**
	 * type tells which of tag, stringData or bytesData is filled.
	 */
	static class Token
	{
		public static final int				TAG				= 0;
		public static final int				STRING_DATA		= 1;
		public static final int				BYTES_DATA		= 2;

		public int							type;
		public Tag							tag;
		public String						stringData;
		public byte[]						bytesData;
	}

	/**
	 * SWITCH_PAGE and TERM_STR share 0x00, and UNKNOWN_PUBLIC_IDENTIFIER shares 0x01 with END.
	 */
	public static final byte					SWITCH_PAGE						= (byte)0x00;
	public static final byte					END								= (byte)0x01;
	public static final byte					ENTITY							= (byte)0x02;
	public static final byte					STR_I							= (byte)0x03;
	public static final byte					LITERAL							= (byte)0x04;
	public static final byte					EXT_I_0							= (byte)0x40;
	public static final byte					EXT_I_1							= (byte)0x41;
	public static final byte					EXT_I_2							= (byte)0x42;
	public static final byte					EXT_T_0							= (byte)0x80;
	public static final byte					EXT_T_1							= (byte)0x81;
	public static final byte					EXT_T_2							= (byte)0x82;
	public static final byte					STR_T							= (byte)0x83;
	public static final byte					EXT_0							= (byte)0xC0;
	public static final byte					EXT_1							= (byte)0xC1;
	public static final byte					EXT_2							= (byte)0xC2;
	public static final byte					OPAQUE							= (byte)0xC3;
	public static final byte					TERM_STR 						= (byte)0x00;
	public static final byte					UNKNOWN_PUBLIC_IDENTIFIER		= (byte)0x01;
}

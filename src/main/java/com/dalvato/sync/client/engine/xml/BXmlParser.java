package com.dalvato.sync.client.engine.xml;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Multipurpose XML parser. The concrete XML Events gerated by this parser are
 * handled by the class implementing IXmlEvent.
 */
public class BXmlParser implements ContentHandler {

	/** Event to be handled according to the context. */
	private IXmlEvent _xmlEvent;

	/** SAX reader used for the parsing. */
	private XMLReader _xmlReader;

	/** Content of the XML tag, i.e. all XML data between XML tag. */
	private StringBuffer _xmlContent;

	/** Boolean for verbose mode. */
	private static final boolean DEBUG = true && AppConfig.VERBOSE;

	/**
	 * Initialise the XmlParser and use a SAXParser
	 * 
	 * @param a_FileXmlEvent IXmlEvent
	 */
	public BXmlParser(IXmlEvent a_FileXmlEvent) {
		try {
			// Namespace-aware, so that startElement and endElement receive the local names they pass on
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			_xmlReader = factory.newSAXParser().getXMLReader();
		} catch (Exception e) {
			BSyncDBLogger.error("BXmlParser: exception", e); //$NON-NLS-1$
		}

		// Do not resolve external entities
		try {
			// External general and parameter entities are disabled, so a DOCTYPE cannot make the
			// reader fetch files or URLs beyond the supplied input.
			_xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			_xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		} catch (SAXException e) {
			// A reader that rejects either feature only logs the error, and parsing then uses its
			// default entity handling.
			BSyncDBLogger.error("BXmlParser: exception", e); //$NON-NLS-1$
		}

		// Must be set before any parse call; this object receives the SAX callbacks and forwards
		// them to _xmlEvent.
		_xmlReader.setContentHandler(this);

		_xmlEvent = a_FileXmlEvent;
	}

	/**
	 * Set the EventHandler for the parser.
	 * 
	 * @param a_FileXmlEvent event handler.
	 */
	public void setXmlEvent(IXmlEvent a_FileXmlEvent) {
		// Replacing the handler lets the same reader be reused; the new handler receives the
		// callbacks from then on.
		_xmlEvent = a_FileXmlEvent;
	}

	/**
	 * Parse an XML file.
	 * 
	 * @param a_FileName the name if the file to parse.
	 * @throws XmlParserException exception.
	 */
	public void parseFile(String a_FileName) throws XmlParserException {
		/* Open the input file */
		InputStream file = null;

		try {
			file = new FileInputStream(a_FileName);
		} catch (FileNotFoundException e) {
			// Code 2 is used only when the file cannot be opened; read and parse errors use 3.
			throw new XmlParserException(2, e);
		}

		/* Launch the parsing process */
		try {
			// Bytes are passed in undecoded, so the parser applies the document's own encoding
			// declaration.
			_xmlReader.parse(new InputSource(file));
		} catch (IOException e) {
			throw new XmlParserException(3, e);
		} catch (SAXException e) {
			throw new XmlParserException(3, e);
		} finally {
			try {
				// file is never null here, because a failed open has already thrown.
				file.close();
			} catch (IOException e) {
				// nothing more to do on close failure
			}
		}
	}

	/**
	 * Parse an array of byte.
	 * 
	 * @param a_Buffer the buffer containing the data.
	 * @throws XmlParserException exception.
	 */
	public void parseBuffer(byte[] a_Buffer) throws XmlParserException {
		// Bytes are passed in undecoded, so the parser picks the encoding from the content and XML
		// declaration.
		ByteArrayInputStream bufferedReader = new ByteArrayInputStream(a_Buffer);

		/* Launch the parsing process */
		try {
			_xmlReader.parse(new InputSource(bufferedReader));
		} catch (IOException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(e);
			throw new XmlParserException(3, e);
		} catch (SAXException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(e);
			throw new XmlParserException(3, e);
		}
	}

	/**
	 * Parse a stream.
	 * 
	 * @param a_Stream the stream that contains an XML response
	 * @throws XmlParserException exception.
	 */
	public void parseStream(InputStream a_Stream) throws XmlParserException {

		/* Launch the parsing process */
		try {
			// The stream is not closed here; the caller keeps ownership of it.
			_xmlReader.parse(new InputSource(a_Stream));
		} catch (IOException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(e);
			throw new XmlParserException(3, e);
		} catch (SAXException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(e);
			throw new XmlParserException(3, e);
		}
	}

	/**
	 * Append to the content stored into the _xmlContent string. If start position is greater than 0
	 * and character from [start] is a '\n', we must check that the previous character is a
	 * '\r'.<br>This will map the additionnal '\r' to take into account the missing characters loss
	 * of the parsing.
	 */
	@Override
	public void characters(char[] a_Ch, int a_Start, int a_Length) {
		// Created on first use, then cleared in place between elements rather than replaced.
		if (_xmlContent == null) _xmlContent = new StringBuffer();

		/* Add '\r' (carriage return) characters when needed */
		if (a_Start > 0 && a_Ch[a_Start] == '\n' && a_Ch[a_Start - 1] == '\r') {

			// Only leading '\n' characters of this chunk are each written as "\r\n". Example:
			// buffer "a\r\n\nb" with start 2 and length 3 appends "\r\n\r\n", then "b".
			while (a_Length > 0 && a_Ch[a_Start] == '\n') {
				a_Start++;
				a_Length--;

				_xmlContent.append("\r\n"); //$NON-NLS-1$
			}
		}

		// Skipped when the whole chunk was newlines already written by the loop.
		if (a_Length > 0) _xmlContent.append(a_Ch, a_Start, a_Length);
	}

	/** End of document. */
	@Override
	public void endDocument() {

	}

	/**
	 * End of element. All the characters added in the _xmlContent by parsingthe characters() method
	 * will be given to the data element.
	 * 
	 * @param a_NamespaceURI namespace URI
	 * @param a_LocalName name of the local element.
	 * @param a_qName name of the localElement.
	 */
	@Override
	public void endElement(String a_NamespaceURI, String a_LocalName,
			String a_qName) {

		/* Handle the data if there is some and data element is implemented */
		if ((_xmlContent != null) && (_xmlContent.length() > 0)) {
			// An element with no text gets no dataElement call. Text before a child element was
			// cleared in startElement, so only text after the last child reaches its parent here.
			String data = _xmlContent.toString();
			if (DEBUG)BSyncDBLogger.debug("data = " + data);
			_xmlEvent.dataElement(data);
			// Cleared so this text is not carried into the next element.
			_xmlContent.delete(0, _xmlContent.length());
		}

		if (DEBUG)BSyncDBLogger.debug("</" + a_LocalName + ">");
		// Sent for every element, whether or not it had text.
		_xmlEvent.endElement(a_LocalName);
	}

	/** End prefix mapping. */
	@Override
	public void endPrefixMapping(String a_Prefix) {

	}

	/** Whitespace. */
	@Override
	public void ignorableWhitespace(char[] a_Ch, int a_Start, int a_Length) {
	}

	/** Process instructions. */
	@Override
	public void processingInstruction(String a_Target, String a_Data) {
	}

	/** Set document locator. */
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	/** Skipped entity. */
	@Override
	public void skippedEntity(String a_Name) {
	}

	/** Start document. */
	@Override
	public void startDocument() {
	}

	/**
	 * Start element. This will store the attribute to the HashMap
	 * 
	 * @param a_NamespaceURI namespace URI of the element.
	 * @param a_LocalName name of the local element.
	 * @param a_qName name of the element.
	 * @param atts list of attributes of the element.
	 */
	@Override
	public void startElement(String a_NamespaceURI, String a_LocalName,
			String a_qName, Attributes atts) {
		/* Put all the attributes in the HashMap */
		HashMap attributes = new HashMap<String, String>(atts.getLength());
		for (int i = 0; i < atts.getLength(); i++) {
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);

			// Attributes sharing a local name under different prefixes collide; the later value
			// wins.
			attributes.put(name, value);
		}

		/* Clean the content buffer for the data */
		if (_xmlContent != null) _xmlContent.delete(0, _xmlContent.length());

		if (DEBUG)BSyncDBLogger.debug("<" + a_LocalName + ">");
		// The handler gets a new map for each element.
		_xmlEvent.startElement(a_LocalName, attributes);
	}

	/** Start prefix mapping. */
	@Override
	public void startPrefixMapping(String a_Prefix, String a_Uri) {
	}
}

package com.dalvato.sync.client.engine.parser;

import com.dalvato.sync.client.engine.parser.SYNCMLENUM.TagTable;

import java.io.IOException;

/**
 * Writes SyncML 1.2 messages in WBXML, one method per command, between startMessage and
 * endMessage.
 * <p>
 * The message size is kept under the maximum size: a Status, Results, Add/Replace, Delete or Move
 * that would pass it is not written and a SyncParserException of type 7 is thrown instead. Its
 * int parameter is the number of item data bytes that still fit in a truncated copy of the
 * command (one item, marked MoreData, with the meta Size of the whole data), or the free bytes
 * for a command without data. The other commands are always written.
 * <p>
 * In SyncML light mode (startMessage(.., true)) Status and Results leave out MsgRef; the reader
 * then takes the id of the message that carries them.
 */
public class BSyncMLWriter
{
	/** bytes kept to close a message: END Sync, Final, END SyncBody, END SyncML and a margin */
	private static final int	CLOSE_SIZE		= 8;

	/**
	 * bytes a truncated copy of a command may need beyond the original one: MoreData, a Meta of
	 * its own with the code page switches, and the Size element (plus its digits)
	 */
	private static final int	TRUNCATE_SIZE	= 12;

	/**
	 * bytes added to an item data from an encoder: a code page switch, Data tag, OPAQUE, END Data,
	 * MoreData, END Item, END command
	 */
	private static final int	ENCODED_SIZE	= 8;

	/** filter grammar of the Record of a filter */
	private static final String	FILTER_TYPE		= "syncml:filtertype-cgi";

	/** property of a CTCap telling that the datastore supports stream hashes */
	public static final String	STREAM_HASH		= "X-STREAM-HASH";

	private WbXmlWriter			_writer;
	private int					_maxSize;
	private boolean				_light;

	/** command start, to take the command back when it does not fit */
	private int					_mark;
	private int					_markDepth;
	private int					_markPage;

	/** item data bytes written in the current command */
	private int					_dataLength;

	/** an encoder has written (and consumed) data in the current command */
	private boolean				_encoded;

	/** the current command is written whatever its size */
	private boolean				_maxSizeOff;

	public BSyncMLWriter(int a_MaxSize)
	{
		super();
		_maxSize = a_MaxSize;
		_writer = new WbXmlWriter(a_MaxSize);
	}

	/**
	 * Sets the maximum size of a message.
	 */
	public void setMaxBufferSize(int a_MaxSize)
	{
		_maxSize = a_MaxSize;
	}

	/**
	 * Sets the writer the messages go to. null drops the current message: getSize() is then 0
	 * until the next startMessage.
	 */
	public void setOutput(WbXmlWriter a_Output)
	{
		if (a_Output == null)
			_writer = new WbXmlWriter(_maxSize);
		else
			_writer = a_Output;
	}

	/**
	 * @return the message written so far
	 */
	public byte[] getData()
	{
		return _writer.getData();
	}

	/**
	 * @return the size of the message written so far
	 */
	public int getSize()
	{
		return _writer.getLength();
	}

	/**
	 * @return the room left for the data of an item, once its command and the end of the message
	 *         are written
	 */
	public int getFreeSize()
	{
		int rFree = _maxSize - _writer.getLength() - CLOSE_SIZE - getCommandReserve();

		return rFree > 0 ? rFree : 0;
	}

	/**
	 * @return the smallest room worth filling with a command or with a chunk of an item
	 */
	public int getLowerSize()
	{
		return Math.max(200, _maxSize / 10);
	}

	/**
	 * Starts a new message with its SyncHdr.
	 */
	public void startMessage(TSyncHeader a_Header, boolean a_Light) throws IOException
	{
		_light = a_Light;
		_writer.reset();
		_writer.startDocument(0, SYNCMLENUM.SyncMLExtension.IdIdentifier, true);
		_writer.startElement(TagTable.SyncML);
		_writer.startElement(TagTable.SyncHdr);
		_writer.element(TagTable.VerDTD, a_Header.VersionDtd);
		_writer.element(TagTable.VerProto, a_Header.VersionProto);
		_writer.element(TagTable.SessionID, a_Header.SessionId);
		_writer.element(TagTable.MsgID, Integer.toString(a_Header.MsgId));
		location(TagTable.Target, a_Header.Target);
		location(TagTable.Source, a_Header.Source);
		_writer.element(TagTable.RespURI, a_Header.ResponseUri);
		if (a_Header.Credential != null)
		{
			TMetaInf meta = new TMetaInf();

			meta.Format = a_Header.Credential.Format;
			meta.Type = a_Header.Credential.Type;
			_writer.startElement(TagTable.Cred);
			meta(meta);
			_writer.element(TagTable.Data, a_Header.Credential.Data);
			_writer.endElement(TagTable.Cred);
		}
		if (a_Header.MaxMsgSize > 0)
		{
			_writer.startElement(TagTable.Meta);
			_writer.element(TagTable.MaxMsgSize, Integer.toString(a_Header.MaxMsgSize));
			_writer.endElement(TagTable.Meta);
		}
		_writer.endElement(TagTable.SyncHdr);
		_writer.startElement(TagTable.SyncBody);
	}

	/**
	 * Ends the message, with Final when a_Final.
	 */
	public void endMessage(boolean a_Final) throws IOException
	{
		if (a_Final)
			_writer.emptyElement(TagTable.Final);
		_writer.endElement(TagTable.SyncML);
		_writer.endDocument();
	}

	public void alert(TAlert a_Alert) throws IOException
	{
		_writer.startElement(TagTable.Alert);
		cmdId(a_Alert.CmdId, a_Alert.NoResponse);
		_writer.element(TagTable.Data, Integer.toString(a_Alert.SyncMode));
		if (a_Alert.Items != null && a_Alert.Items.length > 0)
			unlimitedItems(a_Alert.Items);
		else
			unlimitedItems(new TItem[] { a_Alert.getItem() });
		_writer.endElement(TagTable.Alert);
	}

	public void put(TPut a_Put) throws IOException
	{
		TItem item = new TItem();
		TMetaInf meta = new TMetaInf();

		item.Source = a_Put.Source;
		item.DevInf = a_Put.DevInf;
		meta.Type = a_Put.Type;
		_writer.startElement(TagTable.Put);
		cmdId(a_Put.CmdId, false);
		meta(meta);
		unlimitedItems(new TItem[] { item });
		_writer.endElement(TagTable.Put);
	}

	public void get(TGet a_Get) throws IOException
	{
		TMetaInf meta = new TMetaInf();

		meta.Type = a_Get.Type;
		_writer.startElement(TagTable.Get);
		cmdId(a_Get.CmdId, a_Get.NoResponse);
		meta(meta);
		unlimitedItems(a_Get.Items);
		_writer.endElement(TagTable.Get);
	}

	/**
	 * Opens a Sync; its commands follow, and endSync closes it.
	 */
	public void startSync(TStartSync a_Sync) throws IOException
	{
		_writer.startElement(TagTable.Sync);
		cmdId(a_Sync.CmdId, a_Sync.NoResponse);
		location(TagTable.Target, a_Sync.Target);
		location(TagTable.Source, a_Sync.Source);
		if (a_Sync.ItemsCount > 0)
		{
			TMetaInf meta = new TMetaInf();

			meta.Size = Long.toString(a_Sync.ItemsCount);
			meta(meta);
		}
		if (a_Sync.NumberOfChanges >= 0)
			_writer.element(TagTable.NumberOfChanges, Integer.toString(a_Sync.NumberOfChanges));
	}

	public void endSync() throws IOException
	{
		_writer.endElement(TagTable.Sync);
	}

	public void map(TMap a_Map) throws IOException
	{
		_writer.startElement(TagTable.Map);
		cmdId(a_Map.CmdId, false);
		location(TagTable.Target, a_Map.Target);
		location(TagTable.Source, a_Map.Source);
		if (a_Map.Items != null)
		{
			for (int i = 0; i < a_Map.Items.length; i++)
			{
				if (a_Map.Items[i] != null)
				{
					_writer.startElement(TagTable.MapItem);
					location(TagTable.Target, a_Map.Items[i].Target);
					location(TagTable.Source, a_Map.Items[i].Source);
					_writer.endElement(TagTable.MapItem);
				}
			}
		}
		_writer.endElement(TagTable.Map);
	}

	public void status(TStatus a_Status) throws IOException, SyncParserException
	{
		mark();
		_writer.startElement(TagTable.Status);
		cmdId(a_Status.CmdId, false);
		if (!_light)
			_writer.element(TagTable.MsgRef, Integer.toString(a_Status.MsgRef));
		_writer.element(TagTable.CmdRef, Integer.toString(a_Status.CmdRef));
		_writer.element(TagTable.Cmd, PARSERENUM.SyncCmd.toString(a_Status.Cmd));
		_writer.element(TagTable.TargetRef, a_Status.TargetRef);
		_writer.element(TagTable.SourceRef, a_Status.SourceRef);
		if (a_Status.Chal != null)
		{
			_writer.startElement(TagTable.Chal);
			meta(a_Status.Chal);
			_writer.endElement(TagTable.Chal);
		}
		_writer.element(TagTable.Data, Integer.toString(a_Status.RetCode));
		if (a_Status.Items != null)
			items(a_Status.Items);
		_writer.endElement(TagTable.Status);
		check();
	}

	/**
	 * Writes a Results. A NoResponse Results carries NoResp.
	 */
	public void result(TResults a_Results) throws IOException, SyncParserException
	{
		mark();
		_writer.startElement(TagTable.Results);
		cmdId(a_Results.CmdId, a_Results.NoResponse);
		if (!_light && a_Results.MsgRef > 0)
			_writer.element(TagTable.MsgRef, Integer.toString(a_Results.MsgRef));
		_writer.element(TagTable.CmdRef, Integer.toString(a_Results.CmdRef));
		meta(a_Results.getMetaInf());
		_writer.element(TagTable.TargetRef, a_Results.TargetRef);
		if (a_Results.Items != null)
			items(a_Results.Items);
		_writer.endElement(TagTable.Results);
		check();
	}

	/**
	 * Writes an Add (Cmd 8) or a Replace (any other Cmd).
	 */
	public void replace(TSyncCmd a_Cmd) throws IOException, SyncParserException
	{
		syncCmd(a_Cmd.Cmd == PARSERENUM.SyncCmd.Add ? TagTable.Add : TagTable.Replace, a_Cmd);
	}

	public void delete(TSyncCmd a_Cmd) throws IOException, SyncParserException
	{
		syncCmd(TagTable.Delete, a_Cmd);
	}

	public void move(TSyncCmd a_Cmd) throws IOException, SyncParserException
	{
		syncCmd(TagTable.Move, a_Cmd);
	}

	private void syncCmd(int a_Tag, TSyncCmd a_Cmd) throws SyncParserException
	{
		mark();
		_writer.startElement(a_Tag);
		cmdId(a_Cmd.CmdId, a_Cmd.NoResponse);
		if (a_Cmd.SoftDelete)
			_writer.emptyElement(TagTable.SftDel);
		meta(a_Cmd.getMetaInf());
		items(a_Cmd.Items);
		_writer.endElement(a_Tag);
		check();
	}

	/**
	 * Room kept by getFreeSize for the command around an item data.
	 */
	private int getCommandReserve()
	{
		return Math.max(256, _maxSize / 20);
	}

	private void mark()
	{
		_mark = _writer.getLength();
		_markDepth = _writer.getDepth();
		_markPage = _writer.getPage();
		_dataLength = 0;
		_encoded = false;
	}

	/**
	 * Takes the command just written back and throws the message full exception when the message
	 * passes the maximum size. A command whose encoder has run is kept, since its data can't be
	 * read again.
	 */
	private void check() throws SyncParserException
	{
		int size = _writer.getLength();

		if (size + CLOSE_SIZE > _maxSize && !_encoded)
		{
			int free = _maxSize - CLOSE_SIZE - _mark;

			if (_dataLength > 0)
			{
				// what the command takes beside its data, plus what a truncated copy adds
				free -= size - _mark - _dataLength + TRUNCATE_SIZE + Integer.toString(_dataLength).length();
			}
			_writer.truncate(_mark, _markDepth, _markPage);
			throw new SyncParserException(SyncParserException.MESSAGE_FULL, free > 0 ? free : 0);
		}
	}

	private void cmdId(int a_CmdId, boolean a_NoResponse)
	{
		_writer.element(TagTable.CmdID, Integer.toString(a_CmdId));
		if (a_NoResponse)
			_writer.emptyElement(TagTable.NoResp);
	}

	private void location(int a_Tag, TSourceTarget a_Location)
	{
		if (a_Location != null)
		{
			_writer.startElement(a_Tag);
			_writer.element(TagTable.LocURI, a_Location.LocUri);
			_writer.element(TagTable.LocName, a_Location.LocName);
			if (a_Location.Filter != null)
				filter(a_Location.Filter);
			_writer.endElement(a_Tag);
		}
	}

	private void filter(TFilter a_Filter)
	{
		TMetaInf meta = new TMetaInf();

		meta.Type = FILTER_TYPE;
		_writer.startElement(TagTable.Filter);
		meta(meta);
		if (a_Filter.FieldProperties != null)
		{
			meta = new TMetaInf();
			meta.Type = a_Filter.FieldType;
			_writer.startElement(TagTable.Field);
			_writer.startElement(TagTable.Item);
			meta(meta);
			_writer.startElement(TagTable.Data);
			properties(a_Filter.FieldProperties);
			_writer.endElement(TagTable.Field);
		}
		if (a_Filter.Record != null)
		{
			_writer.startElement(TagTable.Record);
			_writer.startElement(TagTable.Item);
			_writer.element(TagTable.Data, a_Filter.Record);
			_writer.endElement(TagTable.Record);
		}
		_writer.element(TagTable.FilterType, a_Filter.FilterType);
		_writer.endElement(TagTable.Filter);
	}

	private void meta(TMetaInf a_Meta)
	{
		if (a_Meta != null
		 && (a_Meta.FieldLevel
		  || a_Meta.Format != null
		  || a_Meta.Type != null
		  || a_Meta.Size != null
		  || a_Meta.Last != null
		  || a_Meta.Next != null
		  || a_Meta.Version != null
		  || a_Meta.NextNonce != null
		  || a_Meta.MaxObjSize != null
		  || a_Meta.EMI != null))
		{
			_writer.startElement(TagTable.Meta);
			if (a_Meta.FieldLevel)
				_writer.emptyElement(TagTable.FieldLevel);
			_writer.element(TagTable.Format, a_Meta.Format);
			_writer.element(TagTable.Type, a_Meta.Type);
			_writer.element(TagTable.Size, a_Meta.Size);
			if (a_Meta.Last != null || a_Meta.Next != null)
			{
				_writer.startElement(TagTable.Anchor);
				_writer.element(TagTable.Last, a_Meta.Last);
				_writer.element(TagTable.Next, a_Meta.Next);
				_writer.endElement(TagTable.Anchor);
			}
			_writer.element(TagTable.Version, a_Meta.Version);
			_writer.element(TagTable.NextNonce, a_Meta.NextNonce);
			_writer.element(TagTable.MaxObjSize, a_Meta.MaxObjSize);
			_writer.element(TagTable.EMI, a_Meta.EMI);
			_writer.endElement(TagTable.Meta);
		}
	}

	/**
	 * Items of a command written whatever its size.
	 */
	private void unlimitedItems(TItem[] a_Items) throws IOException
	{
		_maxSizeOff = true;
		try
		{
			items(a_Items);
		}
		catch (SyncParserException e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			_maxSizeOff = false;
		}
	}

	private void items(TItem[] a_Items) throws SyncParserException
	{
		if (a_Items != null)
		{
			for (int i = 0; i < a_Items.length; i++)
			{
				if (a_Items[i] != null)
					item(a_Items[i]);
			}
		}
	}

	private void item(TItem a_Item) throws SyncParserException
	{
		_writer.startElement(TagTable.Item);
		location(TagTable.Target, a_Item.Target);
		location(TagTable.Source, a_Item.Source);
		location(TagTable.SourceParent, a_Item.SourceParent);
		location(TagTable.TargetParent, a_Item.TargetParent);
		meta(a_Item.Meta);
		if (a_Item.DevInf != null)
		{
			_writer.startElement(TagTable.Data);
			devInf(a_Item.DevInf);
			_writer.endElement(TagTable.Data);
		}
		else if (a_Item.Data != null)
		{
			_writer.element(TagTable.Data, a_Item.Data);
			_dataLength += a_Item.Data.length;
		}
		else if (a_Item.Writer != null)
		{
			encoded(a_Item.Writer);
		}
		if (a_Item.Truncated)
			_writer.emptyElement(TagTable.MoreData);
		_writer.endElement(TagTable.Item);
	}

	/**
	 * Writes the data of an encoder. Its size is checked before the encoder runs, since encoding
	 * consumes its input.
	 */
	private void encoded(IEncoderWriter a_Encoder) throws SyncParserException
	{
		int size = a_Encoder.getEncodedSize();
		int free = _maxSize - CLOSE_SIZE - _writer.getLength() - ENCODED_SIZE - WbXmlWriter.getSize(size);

		if (size > free && !_maxSizeOff)
		{
			free -= TRUNCATE_SIZE + Integer.toString(size).length();
			_writer.truncate(_mark, _markDepth, _markPage);
			throw new SyncParserException(SyncParserException.MESSAGE_FULL, free > 0 ? free : 0);
		}

		WbXmlWriter data = new WbXmlWriter(size + 16);

		_encoded = true;
		a_Encoder.encode(data);
		_writer.element(TagTable.Data, data.getData());
		_dataLength += data.getLength();
	}

	private void devInf(TDevInf a_DevInf)
	{
		_writer.startElement(TagTable.DI_DevInf);
		_writer.element(TagTable.DI_VerDTD, "1.2");
		_writer.element(TagTable.DI_Man, a_DevInf.Manufacturer);
		_writer.element(TagTable.DI_Mod, a_DevInf.Model);
		_writer.element(TagTable.DI_OEM, a_DevInf.OEM);
		_writer.element(TagTable.DI_FwV, a_DevInf.Firmware);
		_writer.element(TagTable.DI_SwV, a_DevInf.Software);
		_writer.element(TagTable.DI_HwV, a_DevInf.Hardware);
		_writer.element(TagTable.DI_DevID, a_DevInf.DeviceId);
		_writer.element(TagTable.DI_DevTyp, a_DevInf.DeviceType);
		if (a_DevInf.Utc)
			_writer.emptyElement(TagTable.DI_UTC);
		if (a_DevInf.SupportLargeObjs)
			_writer.emptyElement(TagTable.DI_SupportLargeObjs);
		if (a_DevInf.SupportNumberOfChanges)
			_writer.emptyElement(TagTable.DI_SupportNumberOfChanges);
		if (a_DevInf.DataStores != null)
		{
			for (int i = 0; i < a_DevInf.DataStores.length; i++)
			{
				if (a_DevInf.DataStores[i] != null)
					dataStore(a_DevInf.DataStores[i]);
			}
		}
		_writer.endElement(TagTable.DI_DevInf);
	}

	private void dataStore(TDataStore a_DataStore)
	{
		_writer.startElement(TagTable.DI_DataStore);
		_writer.element(TagTable.DI_SourceRef, a_DataStore.SourceRef);
		_writer.element(TagTable.DI_DisplayName, a_DataStore.DisplayName);
		if (a_DataStore.MaxGuidSize > 0)
			_writer.element(TagTable.DI_MaxGUIDSize, Integer.toString(a_DataStore.MaxGuidSize));
		encoding(TagTable.DI_RxPref, a_DataStore.DecodingPref);
		encodings(TagTable.DI_Rx, a_DataStore.Decoding);
		encoding(TagTable.DI_TxPref, a_DataStore.EncodingPref);
		encodings(TagTable.DI_Tx, a_DataStore.Encoding);
		if (a_DataStore.SyncCapabilities != null)
		{
			for (int i = 0; i < a_DataStore.SyncCapabilities.length; i++)
			{
				TSyncCapabilities capabilities = a_DataStore.SyncCapabilities[i];

				if (capabilities != null)
				{
					_writer.startElement(TagTable.DI_CTCap);
					_writer.element(TagTable.DI_CTType, capabilities.ContentType);
					_writer.element(TagTable.DI_VerCT, capabilities.Version);
					if (capabilities.FieldLevel)
						_writer.emptyElement(TagTable.DI_FieldLevel);
					properties(capabilities.Properties);
					if (capabilities.SupportStreamHash)
					{
						_writer.startElement(TagTable.DI_Property);
						_writer.element(TagTable.DI_PropName, STREAM_HASH);
						_writer.endElement(TagTable.DI_Property);
					}
					_writer.endElement(TagTable.DI_CTCap);
				}
			}
		}
		if (a_DataStore.SupportHierarchicalSync)
			_writer.emptyElement(TagTable.DI_SupportHierarchicalSync);
		if (a_DataStore.SyncModes != null)
		{
			_writer.startElement(TagTable.DI_SyncCap);
			for (int i = 0; i < a_DataStore.SyncModes.length; i++)
				_writer.element(TagTable.DI_SyncType, Integer.toString(a_DataStore.SyncModes[i]));
			_writer.endElement(TagTable.DI_SyncCap);
		}
		encoding(TagTable.DI_FilterRx, a_DataStore.FilterRx);
		if (a_DataStore.FilterCapabilities != null)
		{
			_writer.startElement(TagTable.DI_FilterCap);
			_writer.element(TagTable.DI_CTType, a_DataStore.FilterCapabilities.Type);
			_writer.element(TagTable.DI_VerCT, a_DataStore.FilterCapabilities.Version);
			texts(TagTable.DI_FilterKeyword, a_DataStore.FilterCapabilities.KeyWords);
			texts(TagTable.DI_PropName, a_DataStore.FilterCapabilities.PropNames);
			_writer.endElement(TagTable.DI_FilterCap);
		}
		_writer.endElement(TagTable.DI_DataStore);
	}

	private void encoding(int a_Tag, TEncodingInf a_Encoding)
	{
		if (a_Encoding != null)
		{
			_writer.startElement(a_Tag);
			_writer.element(TagTable.DI_CTType, a_Encoding.ContentType);
			_writer.element(TagTable.DI_VerCT, a_Encoding.Version);
			_writer.endElement(a_Tag);
		}
	}

	private void encodings(int a_Tag, TEncodingInf[] a_Encodings)
	{
		if (a_Encodings != null)
		{
			for (int i = 0; i < a_Encodings.length; i++)
				encoding(a_Tag, a_Encodings[i]);
		}
	}

	private void properties(TProperty[] a_Properties)
	{
		if (a_Properties != null)
		{
			for (int i = 0; i < a_Properties.length; i++)
			{
				TProperty property = a_Properties[i];

				if (property != null)
				{
					_writer.startElement(TagTable.DI_Property);
					_writer.element(TagTable.DI_PropName, property.Name);
					texts(TagTable.DI_ValEnum, property.ValEnums);
					if (property.PropParams != null)
					{
						for (int j = 0; j < property.PropParams.length; j++)
						{
							TPropParam param = property.PropParams[j];

							if (param != null)
							{
								_writer.startElement(TagTable.DI_PropParam);
								_writer.element(TagTable.DI_ParamName, param.Name);
								_writer.element(TagTable.DI_DataType, param.Type);
								texts(TagTable.DI_ValEnum, param.ValEnums);
								_writer.endElement(TagTable.DI_PropParam);
							}
						}
					}
					_writer.endElement(TagTable.DI_Property);
				}
			}
		}
	}

	private void texts(int a_Tag, String[] a_Texts)
	{
		if (a_Texts != null)
		{
			for (int i = 0; i < a_Texts.length; i++)
				_writer.element(a_Tag, a_Texts[i]);
		}
	}
}

/*
 * A WbXmlParser drives the reader through startElement, dataElement and endElement. The reader
 * keeps a stack of open element ids. Each command is built in a field and handed to the handler
 * when its closing element arrives. _command names the command being read, and it routes CmdID,
 * NoResp, MsgRef, CmdRef and item lists to that command's object. Each Item in a sync command
 * produces its own TSyncCmd. Call setData, optionally setOutputStream, then processData; each call
 * resets the per-message state, so one reader can read several messages in turn.
 */
package com.dalvato.sync.client.engine.parser;

import com.dalvato.sync.client.engine.parser.SYNCMLENUM.TagTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads a SyncML 1.2 message in WBXML and hands its commands to an ISyncHandler, in message order:
 * startMessage after the SyncHdr, then alert, status, put, get, results, map, startSync /
 * listSyncCmd (once per item of an Add, Replace, Delete or Move) / endSync, and endMessage at the
 * end of the SyncBody.
 * <p>
 * The item data of an Add, Replace or Results goes into the TOutputStream given to
 * setOutputStream (instead of TItem.Data) when that stream is open and its id is null or the
 * Source LocURI of the item.
 * <p>
 * A Status or Results without MsgRef refers to the id of the message that carries it. An absent
 * NumberOfChanges reads as -1.
 */
public class BSyncMLReader extends BSyncMLCommonReader implements IWbXmlEvent
{
	private ISyncHandler			_handler;
	/**
	 * Message buffer and the number of its bytes to parse, both set by setData and read by
	 * processData.
	 */
	private byte[]					_data;
	private int						_length;
	/**
	 * Kept across processData calls; it is used only for Data directly inside an Item of an Add,
	 * Replace or Results.
	 */
	private TOutputStream			_outputStream;

	/** open elements (global ids, 0 for unknown ones) */
	private int[]					_tags;
	/**
	 * Number of open elements. _tags[0] to _tags[_depth - 1] hold their ids, with the innermost
	 * last.
	 */
	private int						_depth;
	/** text of the current element */
	private StringBuffer			_text;

	/**
	 * Recreated for each message. Its MsgId becomes the default MsgRef of a Status or Results, so
	 * that default is correct only for commands that follow the MsgID element.
	 */
	private TSyncHeader				_header;
	private boolean					_final;

	/** current command (global id) and its objects */
	private int						_command;
	private TAlert					_alert;
	private TStatus					_status;
	private TPut					_put;
	private TGet					_get;
	private TResults				_results;
	private TMap					_map;
	private TMapItem				_mapItem;
	private TSyncCmd				_syncCmd;
	private TStartSync				_sync;
	/**
	 * startSync is called late, at the first Add, Replace, Delete or Move. By then the Sync's
	 * Target, Source, Meta and NumberOfChanges, which come before the commands, have been read.
	 */
	private boolean					_syncStarted;
	/**
	 * Replaced by startCommand for each command. It receives every Item that is not under a sync
	 * command, a Field or a Record.
	 */
	private ArrayList				_items;
	private ArrayList				_mapItems;

	private TItem					_item;
	/** items that hold the current one (the item of a Target with a filter) */
	private ArrayList				_outerItems;
	/**
	 * Collects the bytes of the current Item's Data. It is null outside an Item's Data, so
	 * dataElement sends text elsewhere to _text.
	 */
	private ByteArrayOutputStream	_itemData;
	/**
	 * The location element being read. LocURI and LocName are kept only while it is non-null, so
	 * elsewhere they are dropped.
	 */
	private TSourceTarget			_location;
	private TMetaInf				_meta;
	private TCredential				_credential;
	private TFilter					_filter;

	private TDevInf					_devInf;
	private ArrayList				_dataStores;
	private TDataStore				_dataStore;
	private ArrayList				_rx;
	private ArrayList				_tx;
	private ArrayList				_ctCaps;
	private ArrayList				_syncTypes;
	private TEncodingInf			_encoding;
	private TSyncCapabilities		_ctCap;
	private TFilterCapabilities		_filterCap;
	private ArrayList				_keywords;
	private ArrayList				_propNames;
	private ArrayList				_properties;
	private TProperty				_property;
	private ArrayList				_valEnums;
	private ArrayList				_params;
	private TPropParam				_param;
	private ArrayList				_paramValEnums;

	public BSyncMLReader(ISyncHandler a_Handler)
	{
		super();
		_handler = a_Handler;
		// Starts with room for 32 open elements; startElement doubles the array when it fills.
		_tags = new int[32];
		_text = new StringBuffer();
		_outerItems = new ArrayList();
	}

	/**
	 * Sets the message to read: the first a_Length bytes of a_Data.
	 */
	public void setData(byte[] a_Data, int a_Length)
	{
		_data = a_Data;
		_length = a_Length;
	}

	/**
	 * Sets the stream receiving the data of the next chunk of an item (see the class comment).
	 */
	public void setOutputStream(TOutputStream a_OutputStream)
	{
		_outputStream = a_OutputStream;
	}

	/**
	 * Reads the message given to setData.
	 */
	public void processData() throws IOException
	{
		// A new parser is made for each message, with this reader as the receiver of its
		// callbacks.
		WbXmlParser parser = new WbXmlParser(this, SYNCMLENUM.SyncMLExtension);

		// Resets the per-message state; _outputStream and the DevInf fields are left as they are.
		_depth = 0;
		_currentTag = 0;
		_header = new TSyncHeader();
		_final = false;
		_command = 0;
		_sync = null;
		_item = null;
		_outerItems.clear();
		_location = null;
		_meta = null;
		parser.parseBuffer(_data, _length);
	}

	/**
	 * Converts the id into a global TagTable id, pushes it and opens the object that the element
	 * starts. It returns _outputStream only for an Item's Data that should go to that stream, and
	 * null otherwise.
	 */
	public TOutputStream startElement(int a_Ext, boolean a_RootExt, int a_Id, Hashtable a_Attributes) throws IOException
	{
		int tag = TagTable.getSyncMlId(a_Ext, a_Id);
		// Read before the push, so this is the enclosing element.
		int parent = _currentTag;
		TOutputStream rOutput = null;

		// Growth example: when a 33rd element opens, the 32 ids are copied into an array of 64.
		if (_depth == _tags.length)
		{
			int[] tags = new int[_depth * 2];

			System.arraycopy(_tags, 0, tags, 0, _depth);
			_tags = tags;
		}
		_tags[_depth++] = tag;
		_currentTag = tag;
		// Cleared so that text read before a child element is not taken as the child's text.
		_text.setLength(0);

		switch (tag)
		{
		case TagTable.Alert:
			_alert = new TAlert();
			startCommand(tag);
			break;
		case TagTable.Status:
			_status = new TStatus();
			// Overwritten in endElement when the Status carries its own MsgRef.
			_status.MsgRef = _header.MsgId;
			startCommand(tag);
			break;
		case TagTable.Put:
			_put = new TPut();
			startCommand(tag);
			break;
		case TagTable.Get:
			_get = new TGet();
			_get.MsgId = _header.MsgId;
			startCommand(tag);
			break;
		case TagTable.Results:
			_results = new TResults();
			_results.MsgRef = _header.MsgId;
			startCommand(tag);
			break;
		case TagTable.Map:
			_map = new TMap();
			_mapItems = new ArrayList();
			startCommand(tag);
			break;
		case TagTable.MapItem:
			_mapItem = new TMapItem();
			break;
		case TagTable.Sync:
			// Sync does not call startCommand, so _items keeps its previous list. Setting _command
			// sends the Sync's CmdID and NoResp to _sync.
			_sync = new TStartSync();
			_syncStarted = false;
			_command = tag;
			break;
		case TagTable.Add:
		case TagTable.Replace:
		case TagTable.Delete:
		case TagTable.Move:
			_syncCmd = new TSyncCmd(tag == TagTable.Add ? PARSERENUM.SyncCmd.Add
			                      : tag == TagTable.Replace ? PARSERENUM.SyncCmd.Replace
			                      : tag == TagTable.Delete ? PARSERENUM.SyncCmd.Delete : PARSERENUM.SyncCmd.Move);
			// Runs only for the first command of a Sync, so the handler gets startSync once per
			// Sync, before any listSyncCmd.
			if (_sync != null && !_syncStarted)
			{
				_syncStarted = true;
				_handler.startSync(_sync);
			}
			// Sets _command to this command's tag. Its end sets _command back to Sync while a Sync
			// is open.
			startCommand(tag);
			break;
		case TagTable.Item:
			// An Item inside an Item, such as one inside a Target's Filter, saves the outer Item;
			// endItem restores it.
			if (_item != null)
				_outerItems.add(_item);
			_item = new TItem();
			_itemData = null;
			break;
		case TagTable.Data:
			// Only Data directly under an Item collects bytes. Data under a Status, Alert or Cred
			// goes to _text and is read as text.
			if (parent == TagTable.Item && _item != null)
			{
				_itemData = new ByteArrayOutputStream();
				// The stream is chosen when its id is null or equals the Source LocURI of the
				// Item. For example, an id of 42 matches only an Item whose Source appeared before
				// its Data with LocURI 42.
				if ((_command == TagTable.Add || _command == TagTable.Replace || _command == TagTable.Results)
				 && _outputStream != null
				 && _outputStream.outputStream != null
				 && (_outputStream.id == null || (_item.Source != null && _outputStream.id.equals(_item.Source.LocUri))))
				{
					rOutput = _outputStream;
				}
			}
			break;
		case TagTable.Source:
		case TagTable.Target:
		case TagTable.SourceParent:
		case TagTable.TargetParent:
			startLocation(tag, parent);
			break;
		case TagTable.Cred:
			_credential = new TCredential();
			break;
		case TagTable.Meta:
			_meta = new TMetaInf();
			break;
		case TagTable.Filter:
			_filter = new TFilter();
			// A Filter is attached to the open location, for example the Target of an Alert item.
			if (_location != null)
				_location.Filter = _filter;
			break;
		case TagTable.Field:
			// Field, CTCap and DevInf Property all share _properties. A Property closing inside a
			// Field adds itself to the Field's list.
			_properties = new ArrayList();
			break;

		case TagTable.DI_DevInf:
			_devInf = new TDevInf();
			_dataStores = new ArrayList();
			break;
		case TagTable.DI_DataStore:
			_dataStore = new TDataStore();
			_rx = new ArrayList();
			_tx = new ArrayList();
			_ctCaps = new ArrayList();
			break;
		case TagTable.DI_RxPref:
		case TagTable.DI_Rx:
		case TagTable.DI_TxPref:
		case TagTable.DI_Tx:
		case TagTable.DI_FilterRx:
			_encoding = new TEncodingInf();
			break;
		case TagTable.DI_CTCap:
			_ctCap = new TSyncCapabilities();
			_properties = new ArrayList();
			break;
		case TagTable.DI_SyncCap:
			_syncTypes = new ArrayList();
			break;
		case TagTable.DI_FilterCap:
			_filterCap = new TFilterCapabilities();
			_keywords = new ArrayList();
			_propNames = new ArrayList();
			break;
		case TagTable.DI_Property:
			_property = new TProperty();
			_valEnums = new ArrayList();
			_params = new ArrayList();
			break;
		case TagTable.DI_PropParam:
			_param = new TPropParam();
			_paramValEnums = new ArrayList();
			break;
		default:
			break;
		}
		return rOutput;
	}

	public void endElement(int a_Ext, int a_Id) throws IOException
	{
		int tag;
		int parent;
		String text;

		// An end with no open element is ignored.
		if (_depth == 0)
			return;
		// Pops the element and makes its parent the current tag again.
		tag = _tags[--_depth];
		parent = _depth > 0 ? _tags[_depth - 1] : 0;
		_currentTag = parent;
		// Only text read since the last start or end of an element; text before a child element
		// was cleared.
		text = _text.toString();
		_text.setLength(0);

		switch (tag)
		{
		// SyncML
		case TagTable.SyncHdr:
			// Called when SyncHdr closes, so every header child, including Cred and Meta
			// MaxMsgSize, is already in _header.
			_handler.startMessage(_header);
			break;
		case TagTable.SyncBody:
			// Final comes inside SyncBody before its end, so _final is already set here.
			_handler.endMessage(_final);
			break;
		case TagTable.Final:
			_final = true;
			break;
		case TagTable.VerDTD:
			_header.VersionDtd = text;
			break;
		case TagTable.VerProto:
			_header.VersionProto = text;
			break;
		case TagTable.SessionID:
			_header.SessionId = text;
			break;
		case TagTable.MsgID:
			// toInt throws IOException on text that is not a number, which ends the parse.
			_header.MsgId = toInt(text);
			break;
		case TagTable.RespURI:
			_header.ResponseUri = text;
			break;
		case TagTable.LocURI:
			if (_location != null)
				_location.LocUri = text;
			break;
		case TagTable.LocName:
			if (_location != null)
				_location.LocName = text;
			break;
		case TagTable.Source:
		case TagTable.Target:
		case TagTable.SourceParent:
		case TagTable.TargetParent:
			_location = null;
			break;
		case TagTable.Cred:
			// Only the header keeps a Cred. A Cred anywhere else is dropped.
			if (parent == TagTable.SyncHdr)
				_header.Credential = _credential;
			_credential = null;
			break;
		case TagTable.Meta:
			endMeta(parent);
			break;
		case TagTable.CmdID:
			setCmdId(toInt(text));
			break;
		case TagTable.NoResp:
			setNoResponse();
			break;
		case TagTable.MsgRef:
			if (_command == TagTable.Status)
				_status.MsgRef = toInt(text);
			else if (_command == TagTable.Results)
				_results.MsgRef = toInt(text);
			break;
		case TagTable.CmdRef:
			if (_command == TagTable.Status)
				_status.CmdRef = toInt(text);
			else if (_command == TagTable.Results)
				_results.CmdRef = toInt(text);
			break;
		case TagTable.Cmd:
			if (_command == TagTable.Status)
				_status.Cmd = PARSERENUM.SyncCmd.parseInt(text);
			break;
		case TagTable.TargetRef:
			if (_command == TagTable.Status)
				_status.TargetRef = text;
			else if (_command == TagTable.Results)
				_results.TargetRef = text;
			break;
		case TagTable.SourceRef:
			if (_command == TagTable.Status)
				_status.SourceRef = text;
			break;
		case TagTable.NumberOfChanges:
			if (_sync != null)
				_sync.NumberOfChanges = toInt(text);
			break;
		case TagTable.SftDel:
			if (_syncCmd != null)
				_syncCmd.SoftDelete = true;
			break;
		case TagTable.MoreData:
			if (_item != null)
				_item.Truncated = true;
			break;
		case TagTable.Data:
			endData(parent, text);
			break;
		case TagTable.Item:
			endItem(parent);
			break;
		case TagTable.FilterType:
			if (_filter != null)
				_filter.FilterType = text;
			break;
		case TagTable.Filter:
			_filter = null;
			break;
		case TagTable.MapItem:
			if (_mapItems != null)
				_mapItems.add(_mapItem);
			_mapItem = null;
			break;
		case TagTable.Alert:
			// Items are converted, and syncInit called, only when the Alert has items; otherwise
			// Items stays as TAlert sets it.
			if (_items.size() > 0)
			{
				_alert.Items = toItems(_items);
				_alert.syncInit();
			}
			_command = 0;
			_handler.alert(_alert);
			break;
		case TagTable.Status:
			if (_items.size() > 0)
				_status.Items = toItems(_items);
			_command = 0;
			_handler.status(_status);
			break;
		case TagTable.Put:
			if (_items.size() > 0)
			{
				// Only the first Item is read. A Type from the Put's own Meta wins over the Item's
				// Meta.
				TItem item = (TItem) _items.get(0);

				_put.Source = item.Source;
				_put.DevInf = item.DevInf;
				if (_put.Type == null && item.Meta != null)
					_put.Type = item.Meta.Type;
			}
			_command = 0;
			_handler.put(_put);
			break;
		case TagTable.Get:
			if (_items.size() > 0)
				_get.Items = toItems(_items);
			_command = 0;
			_handler.get(_get);
			break;
		case TagTable.Results:
			if (_items.size() > 0)
				_results.Items = toItems(_items);
			_command = 0;
			_handler.results(_results);
			break;
		case TagTable.Map:
			// _mapItems is always set here because the Map start created it.
			_map.Items = new TMapItem[_mapItems.size()];
			_mapItems.toArray(_map.Items);
			_command = 0;
			_handler.map(_map);
			break;
		case TagTable.Add:
		case TagTable.Replace:
		case TagTable.Delete:
		case TagTable.Move:
			_syncCmd = null;
			// After a sync command ends, later elements of the Sync are routed to the Sync again.
			_command = _sync != null ? TagTable.Sync : 0;
			break;
		case TagTable.Sync:
			// A Sync with no commands still gets startSync before endSync, so the handler always
			// receives the pair.
			if (!_syncStarted)
				_handler.startSync(_sync);
			_sync = null;
			_command = 0;
			_handler.endSync();
			break;

		// MetInf
		case TagTable.MaxMsgSize:
			// Only a Meta directly under SyncHdr is read. After the pop, _tags[_depth - 1] is the
			// Meta and _tags[_depth - 2] its parent, which must be SyncHdr.
			if (parent == TagTable.Meta && _depth > 1 && _tags[_depth - 2] == TagTable.SyncHdr)
				_header.MaxMsgSize = toInt(text);
			break;
		case TagTable.Type:
			if (_meta != null)
				_meta.Type = text;
			break;
		case TagTable.Format:
			if (_meta != null)
				_meta.Format = text;
			break;
		case TagTable.Version:
			if (_meta != null)
				_meta.Version = text;
			break;
		case TagTable.EMI:
			if (_meta != null)
				_meta.EMI = text;
			break;
		case TagTable.Size:
			if (_meta != null)
				_meta.Size = text;
			break;
		case TagTable.Last:
			if (_meta != null)
				_meta.Last = text;
			break;
		case TagTable.Next:
			if (_meta != null)
				_meta.Next = text;
			break;
		case TagTable.MaxObjSize:
			if (_meta != null)
				_meta.MaxObjSize = text;
			break;
		case TagTable.NextNonce:
			if (_meta != null)
				_meta.NextNonce = text;
			break;
		case TagTable.FieldLevel:
			if (_meta != null)
				_meta.FieldLevel = true;
			break;

		// DevInf
		case TagTable.DI_DevInf:
			// The DevInf goes to the current Item. endData then does not copy the Item's Data
			// bytes.
			_devInf.DataStores = new TDataStore[_dataStores.size()];
			_dataStores.toArray(_devInf.DataStores);
			if (_item != null)
				_item.DevInf = _devInf;
			_devInf = null;
			break;
		case TagTable.DI_Man:
			_devInf.Manufacturer = text;
			break;
		case TagTable.DI_Mod:
			_devInf.Model = text;
			break;
		case TagTable.DI_OEM:
			_devInf.OEM = text;
			break;
		case TagTable.DI_FwV:
			_devInf.Firmware = text;
			break;
		case TagTable.DI_SwV:
			_devInf.Software = text;
			break;
		case TagTable.DI_HwV:
			_devInf.Hardware = text;
			break;
		case TagTable.DI_DevID:
			_devInf.DeviceId = text;
			break;
		case TagTable.DI_DevTyp:
			_devInf.DeviceType = text;
			break;
		case TagTable.DI_UTC:
			_devInf.Utc = true;
			break;
		case TagTable.DI_SupportLargeObjs:
			_devInf.SupportLargeObjs = true;
			break;
		case TagTable.DI_SupportNumberOfChanges:
			_devInf.SupportNumberOfChanges = true;
			break;
		case TagTable.DI_DataStore:
			// Each list becomes an array only when it has entries, so an empty one leaves the
			// field as TDataStore sets it.
			if (_rx.size() > 0)
			{
				_dataStore.Decoding = new TEncodingInf[_rx.size()];
				_rx.toArray(_dataStore.Decoding);
			}
			if (_tx.size() > 0)
			{
				_dataStore.Encoding = new TEncodingInf[_tx.size()];
				_tx.toArray(_dataStore.Encoding);
			}
			if (_ctCaps.size() > 0)
			{
				_dataStore.SyncCapabilities = new TSyncCapabilities[_ctCaps.size()];
				_ctCaps.toArray(_dataStore.SyncCapabilities);
			}
			_dataStores.add(_dataStore);
			_dataStore = null;
			break;
		case TagTable.DI_SourceRef:
			if (_dataStore != null)
				_dataStore.SourceRef = text;
			break;
		case TagTable.DI_DisplayName:
			// A DisplayName is kept only when its parent is a DataStore; one inside a Property is
			// ignored.
			if (parent == TagTable.DI_DataStore)
				_dataStore.DisplayName = text;
			break;
		case TagTable.DI_MaxGUIDSize:
			if (_dataStore != null)
				_dataStore.MaxGuidSize = toInt(text);
			break;
		case TagTable.DI_RxPref:
			_dataStore.DecodingPref = _encoding;
			break;
		case TagTable.DI_Rx:
			_rx.add(_encoding);
			break;
		case TagTable.DI_TxPref:
			_dataStore.EncodingPref = _encoding;
			break;
		case TagTable.DI_Tx:
			_tx.add(_encoding);
			break;
		case TagTable.DI_FilterRx:
			_dataStore.FilterRx = _encoding;
			break;
		case TagTable.DI_CTType:
			// The owner is chosen by parent: CTCap, then FilterCap, then the open Rx, Tx, RxPref,
			// TxPref or FilterRx encoding.
			if (parent == TagTable.DI_CTCap)
				_ctCap.ContentType = text;
			else if (parent == TagTable.DI_FilterCap)
				_filterCap.Type = text;
			else if (_encoding != null)
				_encoding.ContentType = text;
			break;
		case TagTable.DI_VerCT:
			if (parent == TagTable.DI_CTCap)
				_ctCap.Version = text;
			else if (parent == TagTable.DI_FilterCap)
				_filterCap.Version = text;
			else if (_encoding != null)
				_encoding.Version = text;
			break;
		case TagTable.DI_CTCap:
			if (_properties.size() > 0)
			{
				_ctCap.Properties = new TProperty[_properties.size()];
				_properties.toArray(_ctCap.Properties);
			}
			_ctCaps.add(_ctCap);
			_ctCap = null;
			break;
		case TagTable.DI_FieldLevel:
			if (_ctCap != null)
				_ctCap.FieldLevel = true;
			break;
		case TagTable.DI_SupportHierarchicalSync:
			if (_dataStore != null)
				_dataStore.SupportHierarchicalSync = true;
			break;
		case TagTable.DI_SyncType:
			_syncTypes.add(text);
			break;
		case TagTable.DI_SyncCap:
			// Each SyncType text must be numeric; otherwise toInt throws IOException.
			_dataStore.SyncModes = new int[_syncTypes.size()];
			for (int i = 0; i < _dataStore.SyncModes.length; i++)
				_dataStore.SyncModes[i] = toInt((String) _syncTypes.get(i));
			break;
		case TagTable.DI_FilterKeyword:
			_keywords.add(text);
			break;
		case TagTable.DI_FilterCap:
			if (_keywords.size() > 0)
				_filterCap.KeyWords = toTexts(_keywords);
			if (_propNames.size() > 0)
				_filterCap.PropNames = toTexts(_propNames);
			_dataStore.FilterCapabilities = _filterCap;
			_filterCap = null;
			break;
		case TagTable.DI_PropName:
			if (parent == TagTable.DI_FilterCap)
				_propNames.add(text);
			else if (_property != null)
				_property.Name = text;
			break;
		case TagTable.DI_ValEnum:
			if (parent == TagTable.DI_PropParam)
				_paramValEnums.add(text);
			else if (_property != null)
				_valEnums.add(text);
			break;
		case TagTable.DI_ParamName:
			_param.Name = text;
			break;
		case TagTable.DI_DataType:
			if (parent == TagTable.DI_PropParam)
				_param.Type = text;
			break;
		case TagTable.DI_PropParam:
			if (_paramValEnums.size() > 0)
				_param.ValEnums = toTexts(_paramValEnums);
			_params.add(_param);
			_param = null;
			break;
		case TagTable.DI_Property:
			if (_valEnums.size() > 0)
				_property.ValEnums = toTexts(_valEnums);
			if (_params.size() > 0)
			{
				_property.PropParams = new TPropParam[_params.size()];
				_params.toArray(_property.PropParams);
			}
			// A property named BSyncMLWriter.STREAM_HASH is not listed; it only sets
			// SupportStreamHash on the CTCap.
			if (_ctCap != null && BSyncMLWriter.STREAM_HASH.equals(_property.Name))
				_ctCap.SupportStreamHash = true;
			else if (_properties != null)
				_properties.add(_property);
			_property = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Inside an Item's Data the text is stored as UTF-8 bytes; anywhere else it is appended to
	 * _text. Always returns false.
	 */
	public boolean dataElement(String a_Data) throws IOException
	{
		if (a_Data != null)
		{
			if (_currentTag == TagTable.Data && _itemData != null)
				_itemData.write(a_Data.getBytes("UTF-8"));
			else
				_text.append(a_Data);
		}
		return false;
	}

	/**
	 * Opaque bytes inside an Item's Data are stored as they come; elsewhere they are decoded as
	 * UTF-8 text.
	 */
	public void dataElement(byte[] a_Data) throws IOException
	{
		if (a_Data != null)
		{
			if (_currentTag == TagTable.Data && _itemData != null)
				_itemData.write(a_Data);
			else
				_text.append(new String(a_Data, "UTF-8"));
		}
	}

	public void dataElement(byte[] a_Data, int a_Size) throws IOException
	{
		dataElement(a_Data);
	}

	/**
	 * Each command gets a fresh item list, so items never carry over from one command to the next.
	 */
	private void startCommand(int a_Tag)
	{
		_command = a_Tag;
		_items = new ArrayList();
	}

	/**
	 * A Source, Target, SourceParent or TargetParent starts: it is given to its owner.
	 */
	private void startLocation(int a_Tag, int a_Parent)
	{
		// A location is always created so that its LocURI is read. When the parent has no slot for
		// it, for example a Source under a Status, it is dropped when it ends.
		_location = new TSourceTarget();

		if (a_Parent == TagTable.Item && _item != null)
		{
			if (a_Tag == TagTable.Source)
				_item.Source = _location;
			else if (a_Tag == TagTable.Target)
				_item.Target = _location;
			else if (a_Tag == TagTable.SourceParent)
				_item.SourceParent = _location;
			else
				_item.TargetParent = _location;
		}
		else if (a_Parent == TagTable.SyncHdr)
		{
			if (a_Tag == TagTable.Source)
				_header.Source = _location;
			else if (a_Tag == TagTable.Target)
				_header.Target = _location;
		}
		else if (a_Parent == TagTable.Sync && _sync != null)
		{
			if (a_Tag == TagTable.Source)
				_sync.Source = _location;
			else if (a_Tag == TagTable.Target)
				_sync.Target = _location;
		}
		else if (a_Parent == TagTable.MapItem && _mapItem != null)
		{
			if (a_Tag == TagTable.Source)
				_mapItem.Source = _location;
			else if (a_Tag == TagTable.Target)
				_mapItem.Target = _location;
		}
		else if (a_Parent == TagTable.Map && _map != null)
		{
			if (a_Tag == TagTable.Source)
				_map.Source = _location;
			else if (a_Tag == TagTable.Target)
				_map.Target = _location;
		}
	}

	/**
	 * A Meta ends: it is given to its owner.
	 */
	private void endMeta(int a_Parent)
	{
		// Cleared first, so Type or Format elements read after this Meta are ignored.
		TMetaInf meta = _meta;

		_meta = null;
		switch (a_Parent)
		{
		case TagTable.Item:
			if (_item != null)
				_item.Meta = meta;
			break;
		case TagTable.Cred:
			if (_credential != null)
			{
				// Only Format and Type move into the credential.
				_credential.Format = meta.Format;
				_credential.Type = meta.Type;
			}
			break;
		case TagTable.Chal:
			if (_command == TagTable.Status)
				_status.Chal = meta;
			break;
		case TagTable.Put:
			_put.Type = meta.Type;
			break;
		case TagTable.Get:
			_get.Type = meta.Type;
			break;
		case TagTable.Results:
			setMeta(_results, meta);
			break;
		case TagTable.Add:
		case TagTable.Replace:
		case TagTable.Delete:
		case TagTable.Move:
			setMeta(_syncCmd, meta);
			break;
		case TagTable.Sync:
			// Meta Size of a Sync becomes ItemsCount; text that is not a number gives 0.
			if (_sync != null && meta.Size != null)
				_sync.ItemsCount = toLong(meta.Size);
			break;
		default:
			break;
		}
	}

	/**
	 * Copies meta information into a command. A numeric EMI is the offset of a chunk.
	 */
	private static void setMeta(TCmd a_Cmd, TMetaInf a_Meta)
	{
		if (a_Cmd != null && a_Meta != null)
		{
			if (a_Meta.Type != null)
				a_Cmd.EncodingType = a_Meta.Type;
			if (a_Meta.Version != null)
				a_Cmd.EncodingVersion = a_Meta.Version;
			if (a_Meta.FieldLevel)
				a_Cmd.FieldLevel = true;
			if (a_Meta.Size != null)
				a_Cmd.Size = toLong(a_Meta.Size);
			if (a_Meta.EMI != null)
			{
				a_Cmd.EMI = a_Meta.EMI;
				a_Cmd.Offset = toLong(a_Meta.EMI);
			}
		}
	}

	/**
	 * Data under a Status is its return code, and Data under an Alert is its sync mode; both must
	 * be numeric.
	 */
	private void endData(int a_Parent, String a_Text) throws IOException
	{
		switch (a_Parent)
		{
		case TagTable.Status:
			_status.RetCode = toInt(a_Text);
			break;
		case TagTable.Alert:
			_alert.SyncMode = toInt(a_Text);
			break;
		case TagTable.Cred:
			if (_credential != null)
				_credential.Data = a_Text;
			break;
		case TagTable.Item:
			// Data stays null when it is empty or when the Item carries a DevInf.
			if (_item != null && _itemData != null && _itemData.size() > 0 && _item.DevInf == null)
				_item.Data = _itemData.toByteArray();
			_itemData = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Restores the outer Item first, then gives the finished Item to the owner named by its
	 * parent.
	 */
	private void endItem(int a_Parent) throws IOException
	{
		TItem item = _item;

		_item = _outerItems.size() > 0 ? (TItem) _outerItems.remove(_outerItems.size() - 1) : null;
		switch (a_Parent)
		{
		case TagTable.Add:
		case TagTable.Replace:
		case TagTable.Delete:
		case TagTable.Move:
			if (_syncCmd != null)
			{
				// One TSyncCmd per Item, copying the command's fields. For example, a Replace with
				// three Items calls listSyncCmd three times with the same CmdId.
				TSyncCmd cmd = new TSyncCmd(_syncCmd.Cmd);

				cmd.CmdId = _syncCmd.CmdId;
				cmd.NoResponse = _syncCmd.NoResponse;
				cmd.SoftDelete = _syncCmd.SoftDelete;
				cmd.FieldLevel = _syncCmd.FieldLevel;
				cmd.EncodingType = _syncCmd.EncodingType;
				cmd.EncodingVersion = _syncCmd.EncodingVersion;
				cmd.EMI = _syncCmd.EMI;
				cmd.Size = _syncCmd.Size;
				cmd.Offset = _syncCmd.Offset;
				// The Item's Meta overrides the command's Meta; a null Meta changes nothing.
				setMeta(cmd, item.Meta);
				cmd.Items = new TItem[] { item };
				_handler.listSyncCmd(cmd);
			}
			break;
		case TagTable.Field:
			if (_filter != null)
			{
				if (item.Meta != null)
					_filter.FieldType = item.Meta.Type;
				// Uses the _properties list that the Field start created and its Properties
				// filled.
				_filter.FieldProperties = new TProperty[_properties.size()];
				_properties.toArray(_filter.FieldProperties);
			}
			break;
		case TagTable.Record:
			// The Record's Data becomes the filter's record text, read as UTF-8.
			if (_filter != null && item.Data != null)
				_filter.Record = new String(item.Data, "UTF-8");
			break;
		default:
			// _items is null before the first command, and then the Item is dropped.
			if (_items != null)
				_items.add(item);
			break;
		}
	}

	/**
	 * The CmdID goes to the command named by _command. Inside a Sync but outside its commands,
	 * that is the Sync itself.
	 */
	private void setCmdId(int a_CmdId)
	{
		switch (_command)
		{
		case TagTable.Alert:
			_alert.CmdId = a_CmdId;
			break;
		case TagTable.Status:
			_status.CmdId = a_CmdId;
			break;
		case TagTable.Put:
			_put.CmdId = a_CmdId;
			break;
		case TagTable.Get:
			_get.CmdId = a_CmdId;
			break;
		case TagTable.Results:
			_results.CmdId = a_CmdId;
			break;
		case TagTable.Map:
			_map.CmdId = a_CmdId;
			break;
		case TagTable.Sync:
			_sync.CmdId = a_CmdId;
			break;
		case TagTable.Add:
		case TagTable.Replace:
		case TagTable.Delete:
		case TagTable.Move:
			_syncCmd.CmdId = a_CmdId;
			break;
		default:
			break;
		}
	}

	/**
	 * NoResp inside a Status, Put or Map sets nothing.
	 */
	private void setNoResponse()
	{
		switch (_command)
		{
		case TagTable.Alert:
			_alert.NoResponse = true;
			break;
		case TagTable.Get:
			_get.NoResponse = true;
			break;
		case TagTable.Results:
			_results.NoResponse = true;
			break;
		case TagTable.Sync:
			_sync.NoResponse = true;
			break;
		case TagTable.Add:
		case TagTable.Replace:
		case TagTable.Delete:
		case TagTable.Move:
			_syncCmd.NoResponse = true;
			break;
		default:
			break;
		}
	}

	private static TItem[] toItems(ArrayList a_Items)
	{
		TItem[] rItems = new TItem[a_Items.size()];

		a_Items.toArray(rItems);
		return rItems;
	}

	private static String[] toTexts(ArrayList a_Texts)
	{
		String[] rTexts = new String[a_Texts.size()];

		a_Texts.toArray(rTexts);
		return rTexts;
	}

	/**
	 * Surrounding blanks are trimmed: " 12 " gives 12. Empty or other text throws IOException,
	 * which ends the parse.
	 */
	private static int toInt(String a_Text) throws IOException
	{
		try
		{
			return Integer.parseInt(a_Text.trim());
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Invalid number in SyncML message: " + a_Text);
		}
	}

	/**
	 * @return the number in a_Text, 0 if it holds none
	 */
	private static long toLong(String a_Text)
	{
		try
		{
			return Long.parseLong(a_Text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}

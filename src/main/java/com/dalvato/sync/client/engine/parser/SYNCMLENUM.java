/*
 * Maps SyncML WBXML tags between a single global int id and a (code page, token) pair, using
 * per-page base ids and token counts, so tag constants from all pages can be compared directly.
 * getSyncMlId turns a parsed page and token into an id. getExtension and getToken turn an id back
 * into the page and token to write. The TWbXmlExtension constants pair each document kind's public
 * identifier with its code page.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * WBXML tables of the SyncML 1.2 documents (OMA SyncML 1.2 / DevInf 1.2 token values) and of the
 * file and folder object documents.
 * <p>
 * Every tag has a global id: code page 0 (SyncML) tokens 0x05-0x3C are ids 1-56, page 1
 * (MetInf) tokens 0x05-0x16 are ids 57-74, page 2 (DevInf) tokens 0x05-0x34 are ids 75-122, page 3
 * (file object) tokens 0x05-0x1A are ids 124-145 and page 4 (folder object) tokens 0x05-0x14 are
 * ids 150-165.
 */
final public class SYNCMLENUM
{
	/** SyncML 1.2 messages: public identifier 0x1201, code page 0 */
	public static final TWbXmlExtension	SyncMLExtension	= new TWbXmlExtension(0x1201, 0);

	/** file objects (application/vnd.omads-file+wbxml): public identifier 4610, code page 3 */
	public static final TWbXmlExtension	FileExtension	= new TWbXmlExtension(4610, 3);

	/** folder objects (application/vnd.omads-folder+wbxml): public identifier 4612, code page 4 */
	public static final TWbXmlExtension	FolderExtension	= new TWbXmlExtension(4612, 4);

	/** string form of the SyncML 1.2 public identifier */
	public static final String			SYNCML_12		= "-//SYNCML//DTD SyncML 1.2//EN";

	/**
	 * Tag ids and the arithmetic between ids and page tokens; BASE and COUNT must agree with the
	 * constants below.
	 */
	public static class TagTable
	{
		/** first global id of each code page, and its number of tokens */
		private static final int[]		BASE			= { 1, 57, 75, 124, 150 };
		/**
		 * Parallel to BASE: page i covers ids BASE[i] to BASE[i] + COUNT[i] - 1, so page 2 covers
		 * 75 to 122. Ids 123 and 146 to 149 fall in no page.
		 */
		private static final int[]		COUNT			= { 56, 18, 48, 22, 16 };
		/** token of the first tag of a code page */
		private static final int		FIRST_TOKEN		= 0x05;

		// Code page 0
		public static final int	Add = 1;
		public static final int	Alert = 2;
		public static final int	Archive = 3;
		public static final int	Atomic = 4;
		public static final int	Chal = 5;
		public static final int	Cmd = 6;
		public static final int	CmdID = 7;
		public static final int	CmdRef = 8;
		public static final int	Copy = 9;
		public static final int	Cred = 10;
		public static final int	Data = 11;
		public static final int	Delete = 12;
		public static final int	Exec = 13;
		public static final int	Final = 14;
		public static final int	Get = 15;
		public static final int	Item = 16;
		public static final int	Lang = 17;
		public static final int	LocName = 18;
		public static final int	LocURI = 19;
		public static final int	Map = 20;
		public static final int	MapItem = 21;
		public static final int	Meta = 22;
		public static final int	MsgID = 23;
		public static final int	MsgRef = 24;
		public static final int	NoResp = 25;
		public static final int	NoResults = 26;
		public static final int	Put = 27;
		public static final int	Replace = 28;
		public static final int	RespURI = 29;
		public static final int	Results = 30;
		public static final int	Search = 31;
		public static final int	Sequence = 32;
		public static final int	SessionID = 33;
		public static final int	SftDel = 34;
		public static final int	Source = 35;
		public static final int	SourceRef = 36;
		public static final int	Status = 37;
		public static final int	Sync = 38;
		public static final int	SyncBody = 39;
		public static final int	SyncHdr = 40;
		public static final int	SyncML = 41;
		public static final int	Target = 42;
		public static final int	TargetRef = 43;
		/**
		 * Id 44 has no constant here, so VerDTD maps to token 45 - 1 + 5 = 0x31.
		 */
		public static final int	VerDTD = 45;
		public static final int	VerProto = 46;
		public static final int	NumberOfChanges = 47;
		public static final int	MoreData = 48;
		public static final int	Field = 49;
		public static final int	Filter = 50;
		public static final int	Record = 51;
		public static final int	FilterType = 52;
		public static final int	SourceParent = 53;
		public static final int	TargetParent = 54;
		public static final int	Move = 55;
		public static final int	Correlator = 56;

		// Code page 1
		public static final int	Anchor = 57;
		public static final int	EMI = 58;
		public static final int	Format = 59;
		public static final int	FreeID = 60;
		public static final int	FreeMem = 61;
		public static final int	Last = 62;
		public static final int	Mark = 63;
		public static final int	MaxMsgSize = 64;
		public static final int	Mem = 65;
		public static final int	MetInf = 66;
		public static final int	Next = 67;
		public static final int	NextNonce = 68;
		public static final int	SharedMem = 69;
		public static final int	Size = 70;
		public static final int	Type = 71;
		public static final int	Version = 72;
		public static final int	MaxObjSize = 73;
		public static final int	FieldLevel = 74;

		// Code page 2
		public static final int	DI_CTCap = 75;
		public static final int	DI_CTType = 76;
		public static final int	DI_DataStore = 77;
		public static final int	DI_DataType = 78;
		public static final int	DI_DevID = 79;
		public static final int	DI_DevInf = 80;
		public static final int	DI_DevTyp = 81;
		public static final int	DI_DisplayName = 82;
		public static final int	DI_DSMem = 83;
		public static final int	DI_Ext = 84;
		public static final int	DI_FwV = 85;
		public static final int	DI_HwV = 86;
		public static final int	DI_Man = 87;
		public static final int	DI_MaxGUIDSize = 88;
		public static final int	DI_MaxID = 89;
		public static final int	DI_MaxMem = 90;
		public static final int	DI_Mod = 91;
		public static final int	DI_OEM = 92;
		public static final int	DI_ParamName = 93;
		public static final int	DI_PropName = 94;
		public static final int	DI_Rx = 95;
		public static final int	DI_RxPref = 96;
		public static final int	DI_SharedMem = 97;
		public static final int	DI_MaxSize = 98;
		public static final int	DI_SourceRef = 99;
		public static final int	DI_SwV = 100;
		public static final int	DI_SyncCap = 101;
		public static final int	DI_SyncType = 102;
		public static final int	DI_Tx = 103;
		public static final int	DI_TxPref = 104;
		public static final int	DI_ValEnum = 105;
		public static final int	DI_VerCT = 106;
		public static final int	DI_VerDTD = 107;
		public static final int	DI_XNam = 108;
		public static final int	DI_XVal = 109;
		public static final int	DI_UTC = 110;
		public static final int	DI_SupportNumberOfChanges = 111;
		public static final int	DI_SupportLargeObjs = 112;
		public static final int	DI_Property = 113;
		public static final int	DI_PropParam = 114;
		public static final int	DI_MaxOccur = 115;
		public static final int	DI_NoTruncate = 116;
		/**
		 * Id 117 has no constant here; DI_FilterRx maps to token 118 - 75 + 5 = 0x30.
		 */
		public static final int	DI_FilterRx = 118;
		public static final int	DI_FilterCap = 119;
		public static final int	DI_FilterKeyword = 120;
		public static final int	DI_FieldLevel = 121;
		/**
		 * The last page 2 id, with token 122 - 75 + 5 = 0x34, the highest COUNT[2] allows. Pages 3
		 * and 4 have no named constants in this class.
		 */
		public static final int	DI_SupportHierarchicalSync = 122;

		/**
		 * @return the global id of token a_Token of code page a_Ext, 0 if there is none
		 */
		public static int getSyncMlId(int a_Ext, int a_Token)
		{
			// 0 is never a tag id, since page 0 starts at 1, so it marks a token outside every
			// table.
			int rId = 0;

			// The page bound is tested before COUNT is indexed. An unknown page, a token below
			// 0x05 or a token past the page's count therefore returns 0 instead of throwing.
			if (a_Ext >= 0
			 && a_Ext < BASE.length
			 && a_Token >= FIRST_TOKEN
			 && a_Token < FIRST_TOKEN + COUNT[a_Ext])
			{
				// Example: page 1, token 0x0C gives 57 + 12 - 5 = 64, which is MaxMsgSize.
				rId = BASE[a_Ext] + a_Token - FIRST_TOKEN;
			}
			return rId;
		}

		/**
		 * @return the code page of global id a_Id, -1 if there is none
		 */
		public static int getExtension(int a_Id)
		{
			// Linear search over the five pages; the ranges don't overlap, so at most one matches.
			for (int i = 0; i < BASE.length; i++)
			{
				if (a_Id >= BASE[i] && a_Id < BASE[i] + COUNT[i])
					return i;
			}
			// Reached for ids 0, 123, 146 to 149, negative ids and anything above 165.
			return -1;
		}

		/**
		 * @return the token of global id a_Id in its code page
		 */
		public static int getToken(int a_Id)
		{
			// Inverse of getSyncMlId: 64 gives 64 - 57 + 5 = 0x0C. An id in no page makes
			// getExtension return -1, and BASE[-1] throws ArrayIndexOutOfBoundsException, so
			// callers must pass a known id.
			return a_Id - BASE[getExtension(a_Id)] + FIRST_TOKEN;
		}
	}
}

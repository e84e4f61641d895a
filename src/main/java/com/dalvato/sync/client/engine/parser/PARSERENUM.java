/*
 * Defines the integer codes the sync parser passes around: command kinds with conversions to and
 * from their element names, sync modes with helpers that classify them, and return codes. Commands
 * and modes travel as plain ints, so callers compare them against these constants rather than
 * against enum types. The mode helpers map a normal mode to its slow counterpart and group modes
 * by direction. The return codes mix three-digit status values with local codes offset from BASE.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Holds only nested constant groups and static helpers; being final, it cannot be extended.
 */
final public class PARSERENUM
{
	/**
	 * Command identifiers run consecutively from Unknown (0) up to Search (15), each one more than
	 * the one declared before it, so inserting a constant mid-list shifts every later value.
	 */
	public static class SyncCmd
	{
		/** Sync command */
		public static final int	Unknown		= 0;
		/** Sync command */
		public static final int	Alert		= Unknown + 1;
		/** Sync command */
		public static final int	StartSync	= Alert + 1;
		/** Sync command */
		public static final int	Delete		= StartSync + 1;
		/** Sync command */
		public static final int	Replace		= Delete + 1;
		/** Sync command */
		public static final int	Map			= Replace + 1;
		/** Sync command */
		public static final int	Put			= Map + 1;
		/** Sync command */
		public static final int	Get			= Put + 1;
		/** Sync command */
		public static final int	Add			= Get + 1;
		/** Sync command */
		public static final int	Result		= Add + 1;
		/** Sync command */
		public static final int	StartMessage= Result + 1;
		/** Sync command */
		public static final int	EndSync		= StartMessage + 1;
		/** Sync command */
		public static final int	EndMessage	= EndSync + 1;
		/** Sync command */
		public static final int	Status		= EndMessage + 1;
		/** Sync command */
		public static final int	Move		= Status + 1;
		/** Sync command */
		public static final int	Search		= Move + 1;

		/**
		 * Maps an element name to its command code by exact, case-sensitive comparison; a null
		 * argument throws NullPointerException because compareTo is called on it. Several names
		 * differ from the constant names: "SyncHdr" gives StartMessage, "Results" gives Result and
		 * "Sync" gives StartSync. EndSync, EndMessage and Status are never returned, and any
		 * unmatched name, such as "Status" or "results", yields Unknown.
		 */
		public static final int parseInt(String a_Cmd)
		{
			if (a_Cmd.compareTo("SyncHdr") == 0)
				return StartMessage;
			else if (a_Cmd.compareTo("Alert") == 0)
				return Alert;
			else if (a_Cmd.compareTo("Put") == 0)
				return Put;
			else if (a_Cmd.compareTo("Results") == 0)
				return Result;
			else if (a_Cmd.compareTo("Get") == 0)
				return Get;
			else if (a_Cmd.compareTo("Add") == 0)
				return Add;
			else if (a_Cmd.compareTo("Replace") == 0)
				return Replace;
			else if (a_Cmd.compareTo("Delete") == 0)
				return Delete;
			else if (a_Cmd.compareTo("Move") == 0)
				return Move;
			else if (a_Cmd.compareTo("Sync") == 0)
				return StartSync;
			else if (a_Cmd.compareTo("Search") == 0)
				return Search;
			else if (a_Cmd.compareTo("Map") == 0)
				return Map;
			return Unknown;
		}

		/**
		 * Inverse of parseInt for every code parseInt can return, so toString(parseInt("Sync"))
		 * gives "Sync" again. Codes with no case fall through to the initial "Unknown": Unknown
		 * itself, EndSync, EndMessage, Status and any out-of-range int.
		 */
		public static final String toString(int a_Cmd)
		{
			String rString = "Unknown";

			switch (a_Cmd)
			{
			case Alert:
				rString = "Alert";
				break;
			case StartSync:
				rString = "Sync";
				break;
			case Delete:
				rString = "Delete";
				break;
			case Replace:
				rString = "Replace";
				break;
			case Map:
				rString = "Map";
				break;
			case Put:
				rString = "Put";
				break;
			case Get:
				rString = "Get";
				break;
			case Add:
				rString = "Add";
				break;
			case Result:
				rString = "Results";
				break;
			case StartMessage:
				rString = "SyncHdr";
				break;
			case Move:
				rString = "Move";
				break;
			case Search:
				rString = "Search";
				break;
			}

			return rString;
		}
	}

	/**
	 * Most mode values form one run: CLIENT_2WAY_SYNC is 200 and each following mode adds one, so
	 * SLOW_SYNC is 201 and SERVER_REFRESH_SYNC_BY_SERVER is 210. The constants after that run have
	 * fixed values outside it.
	 */
	public static class SyncMode
	{
		public static final int	UNDEFINED						= 0;
		public static final int	CLIENT_2WAY_SYNC				= 200;
		public static final int	SLOW_SYNC						= CLIENT_2WAY_SYNC + 1;
		public static final int	CLIENT_1WAY_SYNC				= SLOW_SYNC + 1;
		public static final int	CLIENT_REFRESH_SYNC				= CLIENT_1WAY_SYNC + 1;
		public static final int	SERVER_1WAY_SYNC				= CLIENT_REFRESH_SYNC + 1;
		public static final int	SERVER_REFRESH_SYNC				= SERVER_1WAY_SYNC + 1;
		public static final int	TWO_WAY_SYNC_BY_SERVER			= SERVER_REFRESH_SYNC + 1;
		public static final int	CLIENT_1WAY_SYNC_BY_SERVER		= TWO_WAY_SYNC_BY_SERVER + 1;
		public static final int	CLIENT_REFRESH_SYNC_BY_SERVER	= CLIENT_1WAY_SYNC_BY_SERVER + 1;
		public static final int	SERVER_1WAY_SYNC_BY_SERVER		= CLIENT_REFRESH_SYNC_BY_SERVER + 1;
		public static final int	SERVER_REFRESH_SYNC_BY_SERVER	= SERVER_1WAY_SYNC_BY_SERVER + 1;
		public static final int	SERVER_GET						= 1001;
		public static final int	SERVER_GET_ITEMS				= 2001;
		public static final int	SERVER_GET_NUMBER_OF_CHANGES	= SERVER_GET_ITEMS + 1;
		public static final int	SERVER_DELETE_ITEMS				= SERVER_GET_NUMBER_OF_CHANGES + 1;
		public static final int	INFORMATIONAL					= 101;
		public static final int	NEXT_PACKAGE					= 222;
		public static final int	SUSPEND							= 224;
		public static final int	RESUME							= 225;

		/**
		 * Returns the slow counterpart of a normal mode: 200 (CLIENT_2WAY_SYNC) becomes 201
		 * (SLOW_SYNC), CLIENT_1WAY_SYNC becomes CLIENT_REFRESH_SYNC and SERVER_1WAY_SYNC becomes
		 * SERVER_REFRESH_SYNC. Any other value is returned unchanged, including modes that are
		 * already slow and the _BY_SERVER variants, so applying it twice gives the same result as
		 * applying it once.
		 */
		public static final int toSlowSync(int a_SyncMode)
		{
			int rSlowSync = a_SyncMode;

			switch (a_SyncMode)
			{
			case CLIENT_2WAY_SYNC:
				rSlowSync = SLOW_SYNC;
				break;

			case CLIENT_1WAY_SYNC:
				rSlowSync = CLIENT_REFRESH_SYNC;
				break;

			case SERVER_1WAY_SYNC:
				rSlowSync = SERVER_REFRESH_SYNC;
				break;
			default:
				break;
			}

			return rSlowSync;
		}

		/**
		 * True only for the three values toSlowSync can produce, so isSlowMode(toSlowSync(m))
		 * holds for every m that toSlowSync changes.
		 */
		public static final boolean isSlowMode(int a_SyncMode)
		{
			return a_SyncMode == SLOW_SYNC
					|| a_SyncMode == CLIENT_REFRESH_SYNC
					|| a_SyncMode == SERVER_REFRESH_SYNC;
		}

		/**
		 * Matches only the two SERVER_ modes, one-way and refresh; the _BY_SERVER variants are not
		 * included.
		 */
		public static final boolean isImportMode(int a_SyncMode)
		{
			return a_SyncMode == SERVER_1WAY_SYNC
					|| a_SyncMode == SERVER_REFRESH_SYNC;
		}

		/**
		 * Counterpart of isImportMode for the two CLIENT_ one-way and refresh modes.
		 */
		public static final boolean isExportMode(int a_SyncMode)
		{
			return a_SyncMode == CLIENT_1WAY_SYNC
					|| a_SyncMode == CLIENT_REFRESH_SYNC;
		}

		/**
		 * True when both modes fall in the same direction group, that is both server one-way or
		 * refresh, or both client one-way or refresh. A two-way or unrelated mode never matches,
		 * even against itself, so isSameMode(CLIENT_2WAY_SYNC, CLIENT_2WAY_SYNC) is false.
		 */
		public static final boolean isSameMode(int a_SyncMode1, int a_SyncMode2)
		{
			return ((a_SyncMode1 == SERVER_1WAY_SYNC || a_SyncMode1 == SERVER_REFRESH_SYNC) && (a_SyncMode2 == SERVER_1WAY_SYNC || a_SyncMode2 == SERVER_REFRESH_SYNC))
					|| ((a_SyncMode1 == CLIENT_1WAY_SYNC || a_SyncMode1 == CLIENT_REFRESH_SYNC) && (a_SyncMode2 == CLIENT_1WAY_SYNC || a_SyncMode2 == CLIENT_REFRESH_SYNC));
		}
	}

	/**
	 * Return codes come from two ranges: values from OK (0) up to STREAM_FAILED (611), and codes
	 * built from BASE. No two constants in this class share a value.
	 */
	public static class RetCode
	{
		/**
		 * Local codes are BASE plus a small offset, so EOF is 12290 and BUFFER_ALREADY_USED is
		 * 12297. This keeps them apart from the three-digit values declared alongside them.
		 */
		public static final int	BASE							= 12288;
		/** RetCode */
		public static final int	OK								= 0;
		/** RetCode */
		public static final int	ADDED							= 201;
		/** RetCode */
		public static final int	STATUS_OK						= 200;

		public static final int	SML_RESP_RENEW_TOKEN			= 217;

		/** RetCode */
		public static final int	AUTH_OK							= 212;

		/** RetCode */
		public static final int	ALREADY_EXIST					= 418;

		/** RetCode */
		public static final int	NOT_AUTHORIZED					= 401;	// das Anfordern
																		// des Dienstes
																		// steht in
																		// keinem
																		// Zusammenhang
																		// mit der
																		// von ihm
																		// angegebenen
																		// Benutzerquali
		/** RetCode */
		public static final int	NOT_ALLOWED						= 405;	// Methode wurde
																		// nicht auf die
																		// in der
																		// Anforderung
																		// identifizierte
																		// Ressource
																		// angewandt.
		/** RetCode */
		public static final int	NOT_SUPPORTED					= 406;	// Fehler des
																		// Client, der
																		// durch Anzeige
																		// dieses Codes
																		// deutlich
																		// signalisiert
																		// wird, dass der
																		// Client nicht
																		// in der Lage
																		// ist, eine
																		// Antwort in
																		// einem der im
																		// Element
																		// AcceptableCont
																		// & n der
																		// Anforderung
																		// angegebenen
																		// Formate zu
																		// verarbeiten
		/** RetCode */
		public static final int	AUTHENTICATION_REQUIRED			= 407;
		/** RetCode */
		public static final int	COMMAND_FAILED					= 500;
		/** RetCode */
		public static final int	SERVICE_UNAVAILABLE				= 503;	// Server kann
																			// keine eigene
																			// Anforderung
																			// bearbeiten,
																			// da ein
																			// Init-Befehl
																			// vorausgeht.
																			// Längere
																			// Dienstverfüg-
																			// barkeit wird
																			// vom Client
																			// erwartet.
		/** RetCode */
		public static final int	CONFLICT_SERVER_WINS			= 409;

		/**
		 * These three conflict outcomes, 207, 208 and 209, sit in the 2xx range with ADDED and
		 * STATUS_OK, whereas CONFLICT_SERVER_WINS is 409.
		 */
		public static final int	CONFLICT_MERGE					= 207;
		public static final int CONFLICT_CLIENT_WINS			= 208;
		public static final int CONFLICT_DUP                    = 209; 	
		
		/** RetCode */
		public static final int	ITEM_BUFFERED					= 213;

		/** RetCode */
		public static final int	NOT_EXECUTED					= 215;

		/** RetCode */
		public static final int	UNSUPPORTED_MEDIA				= 415;	// Dienst oder
																		// angeforderte
																		// Methode kann
																		// den bei der
																		// Anforderung
																		// enthaltenen
																		// Daten nicht
																		// entsprechen.
		/** RetCode */
		public static final int	DEVICE_FULL						= 420;	// Stellt dem
																		// Client die
																		// Tatsache
																		// dar, dass der
																		// vom Server
																		// enthaltene
																		// Daten- oder
																		// Objektsatz
																		// nicht genug
																		// Speicher auf
																		// dem Client
																		// belegt.
		/** RetCode */
		public static final int	SIZE_MISMATCH					= 424;
		/** RetCode */
		public static final int	FORBIDDEN						= 403;	// Server versteht
																		// die Anfrage,
																		// aber
																		// verweigert die
																		// Durchführung.
		/** RetCode */
		public static final int	GATEWAY_TIMEOUT					= 504;	// Server arbeitet
																		// als Gateway
																		// oder Proxy
																		// und hat keine
																		// rechtzeitige
																		// Antwort von
																		// dem
																		// Folgeserver
																		// erhalten.
		/** RetCode */
		public static final int	REFRESH_REQUIRED				= 508;
		/** RetCode */
		public static final int	ROAMING_NOT_ALLOWED				= 601;
		/** RetCode */
		public static final int	SIM_SWAP_FORBIDDEN				= 602;
		/** RetCode */
		public static final int	TOKEN_EXPIRED					= 603;
		/** RetCode */
		public static final int	USER_DEACTIVATED				= 425;
		/** RetCode */
		public static final int STREAM_FAILED                   = 611;
		/** RetCode */
		public static final int	EOF								= BASE + 2;
		/** RetCode */
		public static final int	RESP_BAD_REQUEST 				= BASE + 4;
		/** RetCode */
		public static final int	BUFFER_FULL						= BASE + 5;
		/** RetCode */
		public static final int	BUFFER_NOT_INITIALIZED			= BASE + 6;
		/** RetCode */
		public static final int	NOT_FOUND						= BASE + 7;
		/** RetCode */
		public static final int	BAD_PROTOCOL					= BASE + 8;
		/** RetCode */
		public static final int	BUFFER_ALREADY_USED				= BASE + 9;

	}
}

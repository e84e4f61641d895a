/*
 * Stand-in for the operator's SyncML server, which the app reaches at servicefactory.xml's
 * SyncServerUrl (http://127.0.0.1:8182/sync). Written from what the client (BSyncManager,
 * BSyncEngine, BSyncHttpConnection) sends and expects: one HTTP POST per SyncML 1.2 message in
 * WBXML, read and written with the app's own BSyncMLReader and BSyncMLWriter (SyncMLSession).
 *
 * It keeps, in memory, the accounts that tests add, the items of each user and datastore (server
 * id -> data and type), and per device and datastore the client id map, the last anchor and the
 * last change seen, so that what one phone backs up another restores.
 *
 * Tests and the start harness: SyncMLServer.start() (idempotent), addUser(login, password),
 * putItem/deleteItem/items to seed and read a user's datastore (for example "./Files"),
 * alerts() for the sync modes the clients asked for, breakAfter(n) to break a session off,
 * stopAfter(n) to stop listening (the connection drops) until start() again, holdAt(bytes) to hold
 * an answer, as a slow network, until release().
 * The media connectors' filter records, listing datastores and thumbnails (GET /thumbnail) are
 * MediaBrowsing's.
 */
package stubs.syncml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class SyncMLServer
{
	public static final int		PORT		= 8182;
	public static final String	PATH		= "/sync";

	/** System property holding the running server's stop action, shared by every class loader */
	private static final String	STOP_KEY	= "stubs.syncml.stop";

	/** One item of a user's datastore */
	static final class Item
	{
		byte[]	data;
		String	type;
		String	version;
		/** change number of its last change, and the device that made it (null: the server) */
		long	seq;
		String	origin;
		boolean	deleted;
	}

	/** What the server knows of one device's copy of a datastore */
	static final class Device
	{
		String						anchor;
		long						syncedSeq;
		final Map<String, String>	sidByLuid	= new HashMap<String, String>();

		String luid(String a_Sid)
		{
			for (Map.Entry<String, String> e : sidByLuid.entrySet())
			{
				if (e.getValue().equals(a_Sid))
					return e.getKey();
			}
			return null;
		}

		void unmapSid(String a_Sid)
		{
			String luid = luid(a_Sid);

			if (luid != null)
				sidByLuid.remove(luid);
		}
	}

	static final class Account
	{
		final String								password;
		final Map<String, Map<String, Item>>		stores	= new HashMap<String, Map<String, Item>>();
		final Map<String, Device>					devices	= new HashMap<String, Device>();
		/** last run of each device and datastore, kept so that a suspended one can resume */
		final Map<String, SyncMLSession.Run>		runs	= new HashMap<String, SyncMLSession.Run>();
		long										seq;
		int											nextId;

		Account(String a_Password)
		{
			password = a_Password;
		}

		Map<String, Item> store(String a_Name)
		{
			Map<String, Item> store = stores.get(a_Name);

			if (store == null)
			{
				store = new LinkedHashMap<String, Item>();
				stores.put(a_Name, store);
			}
			return store;
		}

		Device device(String a_DeviceId, String a_Name)
		{
			String key = a_DeviceId + "|" + a_Name;
			Device device = devices.get(key);

			if (device == null)
			{
				device = new Device();
				devices.put(key, device);
			}
			return device;
		}

		/** Stores data under a_Sid (a new id when null) and returns the id */
		String put(String a_Name, String a_Sid, String a_Type, String a_Version, byte[] a_Data, String a_Origin)
		{
			Item item = new Item();

			if (a_Sid == null)
				a_Sid = Integer.toString(++nextId);
			item.data = a_Data;
			item.type = a_Type;
			item.version = a_Version;
			item.seq = ++seq;
			item.origin = a_Origin;
			store(a_Name).put(a_Sid, item);
			return a_Sid;
		}

		boolean delete(String a_Name, String a_Sid, String a_Origin)
		{
			Item item = store(a_Name).get(a_Sid);

			if (item == null || item.deleted)
				return false;
			item.deleted = true;
			item.data = null;
			item.seq = ++seq;
			item.origin = a_Origin;
			return true;
		}
	}

	static final Object							LOCK		= new Object();
	static final Map<String, Account>			ACCOUNTS	= new HashMap<String, Account>();
	static final Map<String, SyncMLSession.State>	SESSIONS	= new HashMap<String, SyncMLSession.State>();
	static final Map<String, String>			NONCES		= new HashMap<String, String>();
	private static final List<String>			ALERTS		= new ArrayList<String>();

	private static HttpServer					sServer;
	private static int							sBreakAfter	= -1;
	private static int							sStopAfter;
	/** the answer to the message that brings an item's chunks to this size waits for release() */
	static long									sHoldAt;
	static boolean								sHolding;
	/** the session is broken off: requests are refused until a device starts a new one */
	static boolean								sBroken;

	private SyncMLServer()
	{
	}

	/** Starts the server on 127.0.0.1:8182 unless it runs already (in this or another class loader) */
	public static synchronized void start() throws IOException
	{
		if (sServer != null)
			return;
		// The stop action of a server started in another class loader is kept in the JVM-wide
		// system properties, so it runs first to free the port.
		Object other = System.getProperties().get(STOP_KEY);
		if (other instanceof Runnable)
			((Runnable) other).run();
		HttpServer server = null;
		for (int i = 0; server == null; i++)
		{
			try
			{
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
			}
			catch (BindException e)
			{
				// another test run on this machine may hold the port for a while
				if (i == 600)
					throw e;
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ie)
				{
					throw e;
				}
			}
		}
		server.createContext(PATH, new HttpHandler()
		{
			public void handle(HttpExchange a_Exchange) throws IOException
			{
				exchange(a_Exchange);
			}
		});
		server.createContext("/thumbnail", new HttpHandler()
		{
			public void handle(HttpExchange a_Exchange) throws IOException
			{
				MediaBrowsing.thumbnail(a_Exchange);
			}
		});
		server.start();
		sServer = server;
		System.getProperties().put(STOP_KEY, new Runnable()
		{
			public void run()
			{
				stop();
			}
		});
	}

	public static synchronized void stop()
	{
		if (sServer != null)
		{
			sServer.stop(0);
			sServer = null;
			System.getProperties().remove(STOP_KEY);
		}
	}

	/** Forgets every account, item, session and alert */
	public static void reset()
	{
		synchronized (LOCK)
		{
			ACCOUNTS.clear();
			SESSIONS.clear();
			NONCES.clear();
			ALERTS.clear();
			sBreakAfter = -1;
			sStopAfter = 0;
			sBroken = false;
			sHoldAt = 0;
			sHolding = false;
		}
	}

	/** Adds (or replaces with an empty one) the account of a_Login */
	public static void addUser(String a_Login, String a_Password)
	{
		synchronized (LOCK)
		{
			ACCOUNTS.put(a_Login, new Account(a_Password));
		}
	}

	/**
	 * Adds an item to a user's datastore, or changes item a_Sid, as a change made on the server.
	 * 
	 * @return the server id of the item
	 */
	public static String putItem(String a_Login, String a_Name, String a_Sid, String a_Type, byte[] a_Data)
	{
		synchronized (LOCK)
		{
			// ACCOUNTS.get gives null for a login never added, so putItem, deleteItem and items
			// throw NullPointerException for it.
			return ACCOUNTS.get(a_Login).put(a_Name, a_Sid, a_Type, null, a_Data, null);
		}
	}

	public static void deleteItem(String a_Login, String a_Name, String a_Sid)
	{
		synchronized (LOCK)
		{
			ACCOUNTS.get(a_Login).delete(a_Name, a_Sid, null);
		}
	}

	/** @return the data of the user's items in a datastore, by server id */
	public static Map<String, byte[]> items(String a_Login, String a_Name)
	{
		Map<String, byte[]> items = new LinkedHashMap<String, byte[]>();

		synchronized (LOCK)
		{
			for (Map.Entry<String, Item> e : ACCOUNTS.get(a_Login).store(a_Name).entrySet())
			{
				if (!e.getValue().deleted)
					items.put(e.getKey(), e.getValue().data);
			}
		}
		return items;
	}

	/** @return the alerts received, as "datastore code" ("./Files 203"), and forgets them */
	public static List<String> alerts()
	{
		synchronized (LOCK)
		{
			List<String> alerts = new ArrayList<String>(ALERTS);

			ALERTS.clear();
			return alerts;
		}
	}

	/**
	 * Answers a_Replies more messages, then breaks the session off: HTTP 503 to every request until
	 * a device starts a new session.
	 */
	public static void breakAfter(int a_Replies)
	{
		synchronized (LOCK)
		{
			sBreakAfter = a_Replies;
		}
	}

	/** Answers a_Replies more messages, then stops, as a dropped connection; start() brings it back. */
	public static void stopAfter(int a_Replies)
	{
		synchronized (LOCK)
		{
			sStopAfter = a_Replies;
		}
	}

	/** Holds the answer to the message that brings an item sent in chunks to a_Bytes, until release() */
	public static void holdAt(long a_Bytes)
	{
		synchronized (LOCK)
		{
			sHoldAt = a_Bytes;
		}
	}

	/** @return whether an answer is held */
	public static boolean holding()
	{
		synchronized (LOCK)
		{
			return sHolding;
		}
	}

	/** Sends the answer held (the client may have gone meanwhile) */
	public static void release()
	{
		synchronized (LOCK)
		{
			sHolding = false;
			LOCK.notifyAll();
		}
	}

	static void alerted(String a_Name, int a_Code)
	{
		ALERTS.add(a_Name + " " + a_Code);
	}

	private static void exchange(HttpExchange a_Exchange) throws IOException
	{
		byte[] reply = null;
		int code = 200;

		try
		{
			byte[] body = read(a_Exchange);

			synchronized (LOCK)
			{
				// breakAfter counts down once per message. After breakAfter(1), the next message
				// is still answered (1 becomes 0), and the one after it sets sBroken (0 becomes
				// -1). From then on SyncMLSession refuses every message but one with MsgId 1, and
				// process turns a refused message into null, so the reply is HTTP 503.
				if (sBreakAfter == 0)
					sBroken = true;
				if (sBreakAfter >= 0)
					sBreakAfter--;
				reply = SyncMLSession.process(body);
				if (reply == null)
					code = 503;
				// LOCK.wait gives up LOCK so that release() can get in. No executor is set, so the
				// JDK HttpServer handles every exchange on its one dispatcher thread, and while an
				// answer is held no other request, /thumbnail included, is served.
				while (sHolding)
					LOCK.wait();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			code = 500;
		}
		if (reply == null)
		{
			a_Exchange.sendResponseHeaders(code, -1);
		}
		else
		{
			a_Exchange.getResponseHeaders().set("Content-Type", "application/vnd.syncml+wbxml");
			a_Exchange.sendResponseHeaders(code, reply.length);
			OutputStream out = a_Exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
		a_Exchange.close();
		synchronized (LOCK)
		{
			// The countdown runs after the reply is written and closed, so the client gets the
			// last answer before the port closes; stopAfter(1) answers one message, then stops.
			if (sStopAfter > 0 && --sStopAfter == 0)
				stop();
		}
	}

	private static byte[] read(HttpExchange a_Exchange) throws IOException
	{
		InputStream in = a_Exchange.getRequestBody();

		if ("gzip".equalsIgnoreCase(a_Exchange.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}

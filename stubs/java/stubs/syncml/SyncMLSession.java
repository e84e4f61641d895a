/*
 * Part of the SyncML server stand-in (see SyncMLServer): reads one client message with the app's
 * BSyncMLReader and answers it with its BSyncMLWriter. A device's session (State) lasts from its
 * message 1 on; a datastore's run (Run) is kept by the account so that Alert 225 can resume it.
 */
package stubs.syncml;

import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.parser.BSyncMLReader;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.ISyncHandler;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TAlert;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TDevInf;
import com.dalvato.sync.client.engine.parser.TFilter;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TMetaInf;
import com.dalvato.sync.client.engine.parser.TPut;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStartSync;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.sync.client.engine.parser.TSyncHeader;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.syncml.SyncMLServer.Account;
import stubs.syncml.SyncMLServer.Device;
import stubs.syncml.SyncMLServer.Item;

final class SyncMLSession implements ISyncHandler
{
	private static final String	DEVINF		= "./devinf12";
	private static final String	DEVINF_TYPE	= "application/vnd.syncml-devinf+wbxml";

	/** A command of the server's Sync, sent in one piece or in chunks */
	static final class Out
	{
		int		cmd;
		String	sid;
		String	luid;
		String	type;
		String	version;
		byte[]	data;
		/** bytes written so far, and those the client took (status 213) */
		int		offset;
		int		acked;
	}

	/** One sync of a datastore with a device, from its Alert to its last Map */
	static final class Run
	{
		final String				name;
		int							mode;
		String						client;
		String						next;
		/** the client's Sync arrived; the server's commands are built; they were announced */
		boolean						received;
		boolean						built;
		boolean						opened;
		boolean						committed;
		long						snapshot;
		final LinkedList<Out>		out		= new LinkedList<Out>();
		/** commands waiting for their status, by "message:command" */
		final Map<String, Out>		sent	= new HashMap<String, Out>();
		/** chunks waiting for their status: where each one ends */
		final Map<String, Integer>	chunks	= new HashMap<String, Integer>();
		/** server ids the client sent in this run */
		final Set<String>			touched	= new HashSet<String>();
		/** chunks received so far by client id, and the announced sizes */
		final Map<String, ByteArrayOutputStream>	parts	= new HashMap<String, ByteArrayOutputStream>();
		final Map<String, Long>		sizes	= new HashMap<String, Long>();
		/** where a file object's body starts in the chunks held, and the items held or ended by a chunk when the run resumed */
		final Map<String, Long>		bodies	= new HashMap<String, Long>();
		final Set<String>			resumed	= new HashSet<String>();
		final Set<String>			done	= new HashSet<String>();
		/** the Alert's filter (MediaBrowsing), and the number of files a listing found */
		TFilter						filter;
		long						total;

		Run(String a_Name, int a_Mode)
		{
			name = a_Name;
			mode = a_Mode;
		}

		boolean sendsItems()
		{
			return mode == 200 || mode == 201 || mode == 204 || mode == 205;
		}

		/** Alert 225: what was sent without a status goes again (a chunked item from its last taken chunk) */
		void resume()
		{
			received = false;
			opened = false;
			committed = false;
			chunks.clear();
			resumed.addAll(parts.keySet());
			resumed.addAll(done);
			done.clear();
			if (!out.isEmpty())
				out.getFirst().offset = out.getFirst().acked;
			for (Out o : sent.values())
			{
				o.offset = 0;
				out.addFirst(o);
			}
			sent.clear();
		}
	}

	/** A device's session */
	static final class State
	{
		final String				device;
		Account						account;
		boolean						auth;
		boolean						suspended;
		boolean						clientFinal;
		int							msgId;
		int							maxSize	= 10000;
		String						sessionId;
		String						serverUri;
		TDevInf						devInf;
		final List<Run>				runs		= new ArrayList<Run>();
		final LinkedList<TStatus>	statuses	= new LinkedList<TStatus>();
		final LinkedList<TResults>	results		= new LinkedList<TResults>();

		State(String a_Device)
		{
			device = a_Device;
		}
	}

	private State			s;
	private TSyncHeader		mHeader;
	private Run				mCurrent;
	private int				mCmdId;
	private boolean			mRefused;

	/** Reads a client message and returns the answer */
	static byte[] process(byte[] a_Body) throws IOException
	{
		SyncMLSession message = new SyncMLSession();
		BSyncMLReader reader = new BSyncMLReader(message);

		reader.setData(a_Body, a_Body.length);
		reader.processData();
		if (message.s == null)
			throw new IOException("no SyncHdr");
		// A refused message builds no answer: null makes SyncMLServer.exchange reply HTTP 503 with
		// no body.
		return message.mRefused ? null : message.reply();
	}

	public void startMessage(TSyncHeader a_Header)
	{
		String device = a_Header.Source.LocUri;

		mHeader = a_Header;
		if (SyncMLServer.sBroken && a_Header.MsgId != 1)
		{
			// a session broken off: this message is not taken (no state of it is kept)
			mRefused = true;
			s = new State(device);
			return;
		}
		SyncMLServer.sBroken = false;
		s = SyncMLServer.SESSIONS.get(device);
		if (s == null || a_Header.MsgId == 1)
		{
			s = new State(device);
			SyncMLServer.SESSIONS.put(device, s);
		}
		s.sessionId = a_Header.SessionId;
		s.serverUri = a_Header.Target != null ? a_Header.Target.LocUri : null;
		s.clientFinal = false;
		if (a_Header.MaxMsgSize > 0)
			s.maxSize = a_Header.MaxMsgSize;

		TStatus status = status(PARSERENUM.SyncCmd.StartMessage, 0, false);
		status.TargetRef = s.serverUri;
		status.SourceRef = device;
		if (a_Header.Credential != null)
			status.RetCode = authenticate(status);
		else
			status.RetCode = s.auth ? 200 : 407;
	}

	/** Checks the credentials: 212 and the session is the account's, or 401 with a challenge */
	private int authenticate(TStatus a_Status)
	{
		String type = mHeader.Credential.Type;
		String login;
		boolean ok;
		Account account;

		if ("syncml:auth-md5".equals(type))
		{
			String nonce = SyncMLServer.NONCES.get(s.device);

			login = mHeader.Source.LocName;
			account = login != null ? SyncMLServer.ACCOUNTS.get(login) : null;
			ok = account != null && nonce != null
				&& BUtils.getMD5Key(login, account.password, nonce).equals(mHeader.Credential.Data);
		}
		else
		{
			String text = new String(Base64.getDecoder().decode(mHeader.Credential.Data.trim()), StandardCharsets.UTF_8);
			int colon = text.indexOf(':');

			login = colon < 0 ? text : text.substring(0, colon);
			account = SyncMLServer.ACCOUNTS.get(login);
			// off Wi-Fi the device sends "syncml" in place of the password: the mobile network
			// has identified the subscriber, so a known login is enough
			ok = account != null && colon >= 0 && (account.password.equals(text.substring(colon + 1))
				|| "syncml".equals(text.substring(colon + 1)));
		}
		s.auth = ok;
		if (ok)
		{
			s.account = account;
			return 212;
		}
		a_Status.Chal = new TMetaInf();
		a_Status.Chal.Format = "b64";
		if ("syncml:auth-md5".equals(type))
		{
			String nonce = UUID.randomUUID().toString();

			SyncMLServer.NONCES.put(s.device, nonce);
			a_Status.Chal.Type = type;
			a_Status.Chal.NextNonce = Base64.getEncoder().encodeToString(nonce.getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			a_Status.Chal.Type = "syncml:auth-basic";
		}
		return 401;
	}

	public void alert(TAlert a_Alert)
	{
		if (!s.auth)
			return;
		TStatus status = status(PARSERENUM.SyncCmd.Alert, a_Alert.CmdId, a_Alert.NoResponse);
		status.TargetRef = a_Alert.Target != null ? a_Alert.Target.LocUri : null;
		status.SourceRef = a_Alert.Source != null ? a_Alert.Source.LocUri : null;
		status.RetCode = 200;

		int mode = a_Alert.SyncMode;
		if (mode == 224)
		{
			s.suspended = true;
			SyncMLServer.alerted(s.device, mode);
			return;
		}
		// Only the client-started codes 200 to 205 and resume 225 open a run; suspend 224 is
		// handled above. The server-alerted codes 206 to 210, or any other code, get 406 and no
		// run.
		if ((mode < 200 || mode > 205) && mode != 225)
		{
			status.RetCode = 406;
			return;
		}
		String name = name(status.TargetRef);
		String key = s.device + "|" + name;
		Device device = s.account.device(s.device, name);
		Run run = s.account.runs.get(key);

		if (mode == 225)
		{
			if (run != null)
			{
				run.resume();
			}
			else
			{
				run = new Run(name, 201);
				status.RetCode = 508;
			}
		}
		else
		{
			// a one-way or two-way sync needs the anchor the server kept: otherwise a slow sync
			if ((mode == 200 || mode == 202 || mode == 204)
			 && (device.anchor == null || !device.anchor.equals(a_Alert.LastSync)))
			{
				mode = PARSERENUM.SyncMode.toSlowSync(mode);
				status.RetCode = 508;
			}
			run = new Run(name, mode);
			if (mode == 205)
				device.sidByLuid.clear();
		}
		run.client = status.SourceRef;
		run.next = a_Alert.NewSync;
		run.filter = a_Alert.Target != null ? a_Alert.Target.Filter : null;
		s.account.runs.put(key, run);
		s.runs.remove(run);
		s.runs.add(run);
		SyncMLServer.alerted(name, a_Alert.SyncMode);
	}

	public void put(TPut a_Put)
	{
		if (!s.auth)
			return;
		TStatus status = status(PARSERENUM.SyncCmd.Put, a_Put.CmdId, false);
		status.SourceRef = a_Put.Source != null ? a_Put.Source.LocUri : null;
		status.RetCode = 200;
		s.devInf = a_Put.DevInf;
	}

	public void get(TGet a_Get)
	{
		if (!s.auth)
			return;
		TStatus status = status(PARSERENUM.SyncCmd.Get, a_Get.CmdId, a_Get.NoResponse);
		TItem item = a_Get.Items != null && a_Get.Items.length > 0 ? a_Get.Items[0] : null;

		status.TargetRef = item != null && item.Target != null ? item.Target.LocUri : null;
		TResults results = new TResults();
		results.CmdRef = a_Get.CmdId;
		results.MsgRef = mHeader.MsgId;
		results.Items = new TItem[] { new TItem() };
		status.RetCode = 200;
		if (DEVINF.equals(status.TargetRef) || DEVINF_TYPE.equalsIgnoreCase(a_Get.Type))
		{
			results.EncodingType = DEVINF_TYPE;
			results.Items[0].Source = location(DEVINF);
			// its datastores are those alerted in this message, known once it is read
			results.Items[0].DevInf = new TDevInf();
		}
		else
		{
			// "<datastore>" asks for its number of items (task 2002), "<datastore>/<id>" for an item (2001)
			String name = name(status.TargetRef);
			int slash = name.lastIndexOf('/');

			// A LocURI naming a known datastore, or with no slash past the "./" prefix, asks for a
			// count. "./Files" (slash at 1) counts the items not deleted, and an unknown "./Music"
			// gives 0 and creates an empty store. Otherwise the part after the last slash is a
			// server id: "./Files/5" reads item 5 of ./Files, and gives 404 if it is missing or
			// deleted.
			if (s.account.stores.containsKey(name) || slash <= 1)
			{
				int count = 0;

				for (Item i : s.account.store(name).values())
					count += i.deleted ? 0 : 1;
				results.Items[0].Data = Integer.toString(count).getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				Item found = s.account.store(name.substring(0, slash)).get(name.substring(slash + 1));

				if (found == null || found.deleted)
				{
					status.RetCode = 404;
					return;
				}
				results.EncodingType = found.type;
				results.EncodingVersion = found.version;
				results.Items[0].Source = location(name.substring(slash + 1));
				results.Items[0].Data = found.data;
			}
		}
		s.results.add(results);
	}

	public void results(TResults a_Results)
	{
		// A Results from the client only gets status 200; its items are neither read nor kept.
		if (s.auth)
			status(PARSERENUM.SyncCmd.Result, a_Results.CmdId, a_Results.NoResponse).RetCode = 200;
	}

	public void status(TStatus a_Status)
	{
		if (!s.auth)
			return;
		String key = a_Status.MsgRef + ":" + a_Status.CmdRef;

		for (Run run : s.runs)
		{
			Integer end = run.chunks.remove(key);

			if (end != null && a_Status.RetCode == 213 && !run.out.isEmpty())
				run.out.getFirst().acked = end.intValue();
			if (end != null || run.sent.remove(key) != null)
				break;
		}
	}

	public void map(TMap a_Map)
	{
		if (!s.auth)
			return;
		TStatus status = status(PARSERENUM.SyncCmd.Map, a_Map.CmdId, false);
		status.TargetRef = a_Map.Target != null ? a_Map.Target.LocUri : null;
		status.SourceRef = a_Map.Source != null ? a_Map.Source.LocUri : null;
		status.RetCode = 200;

		Device device = s.account.device(s.device, name(status.TargetRef));
		for (TMapItem item : a_Map.Items)
		{
			device.unmapSid(item.Target.LocUri);
			device.sidByLuid.put(item.Source.LocUri, item.Target.LocUri);
		}
	}

	public void startSync(TStartSync a_Sync)
	{
		mCurrent = null;
		if (!s.auth)
			return;
		TStatus status = status(PARSERENUM.SyncCmd.StartSync, a_Sync.CmdId, a_Sync.NoResponse);
		status.TargetRef = a_Sync.Target != null ? a_Sync.Target.LocUri : null;
		status.SourceRef = a_Sync.Source != null ? a_Sync.Source.LocUri : null;
		for (Run run : s.runs)
		{
			if (run.name.equalsIgnoreCase(name(status.TargetRef)))
				mCurrent = run;
		}
		if (mCurrent == null && status.TargetRef != null)
		{
			// a Sync without an Alert (deletes by server id, task 2003): a run of this message only
			mCurrent = new Run(name(status.TargetRef), 0);
		}
		status.RetCode = mCurrent != null ? 200 : 404;
		if (mCurrent != null)
			mCurrent.received = true;
	}

	public void endSync()
	{
		mCurrent = null;
	}

	public void listSyncCmd(TSyncCmd a_Cmd)
	{
		if (!s.auth)
			return;
		TStatus status = status(a_Cmd.Cmd, a_Cmd.CmdId, a_Cmd.NoResponse);
		TItem item = a_Cmd.Items[0];
		String luid = item.Source != null ? item.Source.LocUri : null;

		status.SourceRef = luid;
		status.TargetRef = item.Target != null ? item.Target.LocUri : null;
		if (mCurrent != null && luid == null && status.TargetRef != null && a_Cmd.Cmd == PARSERENUM.SyncCmd.Delete)
		{
			// deleted by server id
			s.account.device(s.device, mCurrent.name).unmapSid(status.TargetRef);
			status.RetCode = s.account.delete(mCurrent.name, status.TargetRef, s.device) ? 200 : 211;
		}
		else if (mCurrent == null || luid == null)
			status.RetCode = 404;
		else if (a_Cmd.Cmd == PARSERENUM.SyncCmd.Delete)
			status.RetCode = delete(luid);
		else if (a_Cmd.Cmd == PARSERENUM.SyncCmd.Replace || a_Cmd.Cmd == PARSERENUM.SyncCmd.Add)
			status.RetCode = receive(a_Cmd, item, luid, status);
		else
			status.RetCode = 406;
	}

	public void endMessage(boolean a_Final)
	{
		s.clientFinal = a_Final;
	}

	/** An item from the client, whole or in chunks; its status tells the server id (TargetRef) */
	private int receive(TSyncCmd a_Cmd, TItem a_Item, String a_Luid, TStatus a_Status)
	{
		Run run = mCurrent;
		byte[] data = a_Item.Data != null ? a_Item.Data : new byte[0];
		ByteArrayOutputStream part = run.parts.get(a_Luid);
		Long body = run.bodies.get(a_Luid);
		boolean resumed = run.resumed.remove(a_Luid);

		// after an Alert 225 the client sends again the end of an item that came whole before the
		// break, its status lost: the item stays as it is
		if (resumed && part == null && !a_Item.Truncated)
		{
			a_Status.TargetRef = s.account.device(s.device, run.name).sidByLuid.get(a_Luid);
			return 200;
		}
		// chunks follow each other whole; the offset (EMI) of a file object's chunk counts its
		// body, which starts after the header of the first chunk. The first chunk after an Alert
		// 225 resumes the item at that body offset (after all that is held when no later chunk
		// told where the body starts): what is held beyond goes, and so does the encoder's resume
		// header, a document of the size left up to the body's OPAQUE token and length. A last
		// chunk has no offset: resuming the item, what it brings ends it at the announced size.
		if (a_Cmd.Offset > 0 || resumed && part != null && !a_Item.Truncated)
		{
			// The body start of a file object comes from a chunk with an offset: with 500 bytes
			// held and Offset 460, the body starts at 40. An offset that, counted from that start,
			// points past what is held fails with 500.
			if (part == null || body != null && body.longValue() + a_Cmd.Offset > part.size())
				return 500;
			if (resumed)
			{
				int at = 0;

				// WBXML writes the opaque length as a multi-byte integer whose bytes, all but the
				// last, have the high bit set and so are negative as Java bytes. The first loop
				// passes the OPAQUE token and the second passes the length, leaving at on the
				// first byte of body data.
				while (data[at++] != WbXmlParser.OPAQUE)
					;
				while (data[at++] < 0)
					;
				data = Arrays.copyOfRange(data, at, data.length);
				// This is how much of the held data stays. For a last chunk (no offset), it is the
				// announced size minus what the chunk brings: size 1000 and 300 bytes give 700.
				// Otherwise it is the body start plus the offset, or all that is held when the
				// start is not known.
				long keep = a_Cmd.Offset == 0 ? run.sizes.get(a_Luid).longValue() - data.length
					: body != null ? body.longValue() + a_Cmd.Offset : part.size();
				if (keep > part.size())
					return 500;
				byte[] kept = Arrays.copyOf(part.toByteArray(), (int) keep);
				part.reset();
				part.write(kept, 0, kept.length);
			}
			else
				run.bodies.put(a_Luid, Long.valueOf(part.size() - a_Cmd.Offset));
		}
		if (a_Item.Truncated)
		{
			// one announcing the whole size again without an offset starts the item anew
			if (a_Cmd.Offset == 0 && (part == null || a_Cmd.Size == run.sizes.get(a_Luid).longValue()))
			{
				part = new ByteArrayOutputStream();
				run.parts.put(a_Luid, part);
				run.sizes.put(a_Luid, Long.valueOf(a_Cmd.Size));
				run.bodies.remove(a_Luid);
			}
			part.write(data, 0, data.length);
			hold(part.size());
			return 213;
		}
		if (part != null)
		{
			long size = run.sizes.remove(a_Luid).longValue();

			run.parts.remove(a_Luid);
			part.write(data, 0, data.length);
			data = part.toByteArray();
			hold(data.length);
			if (size > 0 && data.length != size)
				return 424;
			run.done.add(a_Luid);
		}

		Account account = s.account;
		Device device = account.device(s.device, run.name);
		Map<String, Item> store = account.store(run.name);
		String sid = device.sidByLuid.get(a_Luid);
		Item old = sid != null ? store.get(sid) : null;
		int code = 200;

		if (old == null || old.deleted)
		{
			// an item the server already holds, which this device has not mapped, is matched
			sid = null;
			for (Map.Entry<String, Item> e : store.entrySet())
			{
				if (!e.getValue().deleted && Arrays.equals(e.getValue().data, data) && device.luid(e.getKey()) == null)
				{
					sid = e.getKey();
					break;
				}
			}
			if (sid == null)
				sid = account.put(run.name, null, a_Cmd.EncodingType, a_Cmd.EncodingVersion, data, s.device);
			device.sidByLuid.put(a_Luid, sid);
			code = 201;
		}
		else if (!Arrays.equals(old.data, data))
		{
			account.put(run.name, sid, a_Cmd.EncodingType, a_Cmd.EncodingVersion, data, s.device);
		}
		run.touched.add(sid);
		a_Status.TargetRef = sid;
		return code;
	}

	/** SyncMLServer.holdAt: an item's chunks reach the size from which this answer is held */
	private static void hold(long a_Size)
	{
		if (SyncMLServer.sHoldAt > 0 && a_Size >= SyncMLServer.sHoldAt)
		{
			SyncMLServer.sHoldAt = 0;
			SyncMLServer.sHolding = true;
		}
	}

	private int delete(String a_Luid)
	{
		Device device = s.account.device(s.device, mCurrent.name);
		String sid = device.sidByLuid.remove(a_Luid);

		if (sid == null || !s.account.delete(mCurrent.name, sid, s.device))
			return 211;
		mCurrent.touched.add(sid);
		return 200;
	}

	/** The server's changes for the device, once the client has sent its own */
	private void build(Run a_Run)
	{
		Device device = s.account.device(s.device, a_Run.name);
		boolean all = a_Run.mode == 201 || a_Run.mode == 205;

		a_Run.built = true;
		a_Run.snapshot = s.account.seq;
		MediaBrowsing.Filter filter = new MediaBrowsing.Filter(a_Run.filter);
		if (MediaBrowsing.sources(a_Run.name) != null)
		{
			a_Run.total = MediaBrowsing.list(a_Run, s.account, filter);
			return;
		}
		for (Map.Entry<String, Item> e : s.account.store(a_Run.name).entrySet())
		{
			String sid = e.getKey();
			Item item = e.getValue();
			String luid = device.luid(sid);

			// Two kinds of item are skipped: what the client sent in this run, and, outside a slow
			// or refresh sync (201, 205), what has not changed since the device's last synced
			// change number or was last changed by this device itself.
			if (a_Run.touched.contains(sid)
			 || (!all && (item.seq <= device.syncedSeq || s.device.equals(item.origin))))
				continue;
			if (item.deleted)
			{
				if (!all && luid != null)
				{
					Out o = new Out();

					o.cmd = PARSERENUM.SyncCmd.Delete;
					o.sid = sid;
					o.luid = luid;
					a_Run.out.add(o);
					device.unmapSid(sid);
				}
				continue;
			}
			BFileObjectEncoder file = MediaBrowsing.file(item);
			if (file != null && !filter.accepts(sid, file))
				continue;
			if (all && luid != null)
			{
				// after a slow sync the device lacks what it did not send
				device.unmapSid(sid);
				luid = null;
			}
			Out o = new Out();
			o.cmd = luid == null ? PARSERENUM.SyncCmd.Add : PARSERENUM.SyncCmd.Replace;
			o.sid = sid;
			o.luid = luid;
			o.type = item.type;
			o.version = item.version;
			o.data = item.data;
			a_Run.out.add(o);
		}
	}

	private byte[] reply() throws IOException
	{
		BSyncMLWriter writer = new BSyncMLWriter(s.maxSize);
		TSyncHeader header = new TSyncHeader();
		boolean full = false;

		header.VersionDtd = "1.2";
		header.VersionProto = "SyncML/1.2";
		header.SessionId = s.sessionId;
		header.MsgId = ++s.msgId;
		header.Target = location(s.device);
		header.Source = location(s.serverUri);
		writer.startMessage(header, false);
		mCmdId = 0;
		try
		{
			while (!s.statuses.isEmpty())
			{
				s.statuses.getFirst().CmdId = ++mCmdId;
				writer.status(s.statuses.getFirst());
				s.statuses.removeFirst();
			}
			while (!s.results.isEmpty())
			{
				TResults results = s.results.getFirst();

				results.CmdId = ++mCmdId;
				if (results.Items[0].DevInf != null)
					results.Items[0].DevInf = devInf();
				writeResults(writer, results);
				s.results.removeFirst();
			}
		}
		catch (SyncParserException e)
		{
			full = true;
		}
		if (s.auth && !s.suspended)
		{
			// the server's changes follow the client's last message; once begun they go on
			for (Run run : s.runs)
			{
				if (full)
					break;
				if (!run.received || !run.sendsItems() || (!run.built && !s.clientFinal))
					continue;
				if (!run.built)
					build(run);
				if (run.opened && run.out.isEmpty())
					continue;
				if (run.opened && writer.getFreeSize() < writer.getLowerSize())
					full = true;
				else
					full = writeSync(writer, run);
			}
		}

		// The message is not final while statuses or results wait for a later message, while the
		// message is full, or while a run still has commands to write.
		boolean pending = full || !s.statuses.isEmpty() || !s.results.isEmpty();
		boolean sending = false;
		for (Run run : s.runs)
		{
			if (run.received && s.clientFinal && !run.committed && (!run.sendsItems() || (run.built && run.out.isEmpty())))
			{
				Device device = s.account.device(s.device, run.name);

				device.anchor = run.next;
				if (run.built)
					device.syncedSeq = run.snapshot;
				run.committed = true;
			}
			pending |= run.sendsItems() && run.received && !run.out.isEmpty();
			sending |= run.built && run.received;
		}
		// final once nothing is left, after the client's last message or the server's package
		writer.endMessage(!s.auth || s.suspended || ((s.clientFinal || sending) && !pending));
		return writer.getData();
	}

	/**
	 * Writes a Results; one too big for the message goes in chunks, the rest staying first in the
	 * queue (the exception tells the message is full).
	 */
	private void writeResults(BSyncMLWriter a_Writer, TResults a_Results) throws IOException, SyncParserException
	{
		try
		{
			a_Writer.result(a_Results);
		}
		catch (SyncParserException e)
		{
			TItem item = a_Results.Items[0];
			int free = e.getIntParameter();

			if (e.getExceptionType() != SyncParserException.MESSAGE_FULL || item.Data == null || free <= 0 || free >= item.Data.length)
				throw e;
			TResults chunk = new TResults(a_Results.TargetRef);

			chunk.CmdId = a_Results.CmdId;
			chunk.CmdRef = a_Results.CmdRef;
			chunk.MsgRef = a_Results.MsgRef;
			chunk.EncodingType = a_Results.EncodingType;
			chunk.EncodingVersion = a_Results.EncodingVersion;
			chunk.Size = a_Results.Size > 0 ? a_Results.Size : item.Data.length;
			chunk.Offset = a_Results.Offset;
			chunk.Items = new TItem[] { new TItem() };
			chunk.Items[0].Source = item.Source;
			chunk.Items[0].Truncated = true;
			chunk.Items[0].Data = Arrays.copyOf(item.Data, free);
			a_Writer.result(chunk);
			a_Results.Size = chunk.Size;
			a_Results.Offset += free;
			item.Data = Arrays.copyOfRange(item.Data, free, item.Data.length);
			throw e;
		}
	}

	/** Writes the server's Sync of a run: @return true when the message is full */
	private boolean writeSync(BSyncMLWriter a_Writer, Run a_Run) throws IOException
	{
		TStartSync sync = new TStartSync();
		boolean first = true;

		sync.CmdId = ++mCmdId;
		sync.Source = location(a_Run.name);
		sync.Target = location(a_Run.client);
		if (!a_Run.opened)
		{
			sync.NumberOfChanges = a_Run.out.size();
			sync.ItemsCount = a_Run.total;
		}
		a_Run.opened = true;
		a_Writer.startSync(sync);
		try
		{
			while (!a_Run.out.isEmpty())
			{
				Out o = a_Run.out.getFirst();
				int rest = o.data != null ? o.data.length - o.offset : 0;

				try
				{
					write(a_Writer, a_Run, o, rest);
				}
				catch (SyncParserException e)
				{
					// When the message is full, the room the writer reports loses 8 bytes plus the
					// offset's digits (5 more at offset 12000). A piece of that size is written
					// only if the data does not all fit, and, after another command of this Sync,
					// only if the piece is at least getLowerSize(). Other writer errors become
					// IOException.
					if (e.getExceptionType() != SyncParserException.MESSAGE_FULL)
						throw new IOException(e.getMessage());
					// the room the writer tells is for a chunk with the whole size in its meta;
					// the offset of a later chunk (EMI) takes a few bytes more
					int free = e.getIntParameter() - 8
						- (o.offset > 0 ? Integer.toString(o.offset).length() : 0);

					// a piece of the data goes now, unless too little room is left for one
					if (rest > free && free > 0 && (first || free >= a_Writer.getLowerSize()))
						write(a_Writer, a_Run, o, free);
					return true;
				}
				first = false;
			}
		}
		catch (SyncParserException e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			a_Writer.endSync();
		}
		return false;
	}

	/** Writes a_Length bytes of a command's data from its offset, as its last chunk if they end it */
	private void write(BSyncMLWriter a_Writer, Run a_Run, Out a_Out, int a_Length) throws IOException, SyncParserException
	{
		TSyncCmd cmd = new TSyncCmd(a_Out.cmd);
		TItem item = new TItem();
		boolean last = a_Out.data == null || a_Out.offset + a_Length >= a_Out.data.length;

		cmd.CmdId = ++mCmdId;
		cmd.Items = new TItem[] { item };
		item.Source = location(a_Out.sid);
		if (a_Out.luid != null)
			item.Target = location(a_Out.luid);
		if (a_Out.data != null)
		{
			cmd.EncodingType = a_Out.type;
			cmd.EncodingVersion = a_Out.version;
			item.Data = Arrays.copyOfRange(a_Out.data, a_Out.offset, a_Out.offset + a_Length);
			if (!last)
			{
				item.Truncated = true;
				cmd.Size = a_Out.data.length;
				cmd.Offset = a_Out.offset;
			}
		}
		if (a_Out.cmd == PARSERENUM.SyncCmd.Delete)
			a_Writer.delete(cmd);
		else
			a_Writer.replace(cmd);
		if (last)
		{
			a_Out.offset = 0;
			a_Out.acked = 0;
			a_Run.out.remove(a_Out);
			a_Run.sent.put(s.msgId + ":" + cmd.CmdId, a_Out);
		}
		else
		{
			a_Out.offset += a_Length;
			a_Run.chunks.put(s.msgId + ":" + cmd.CmdId, Integer.valueOf(a_Out.offset));
		}
	}

	private TDevInf devInf()
	{
		TDevInf devInf = new TDevInf();

		// The identity values are fixed. The datastore list comes from s.runs, every run alerted
		// in this session so far, not from the stores the account holds.
		devInf.Manufacturer = "stubs";
		devInf.Model = "SyncMLServer";
		devInf.DeviceId = "stubs-syncml";
		devInf.DeviceType = "server";
		devInf.Utc = true;
		devInf.SupportLargeObjs = true;
		devInf.SupportNumberOfChanges = true;
		devInf.DataStores = new TDataStore[s.runs.size()];
		for (int i = 0; i < s.runs.size(); i++)
		{
			TDataStore store = new TDataStore();

			store.SourceRef = s.runs.get(i).name;
			store.DisplayName = store.SourceRef;
			store.MaxGuidSize = 32;
			store.SyncModes = new int[] { 1, 2, 3, 4, 5, 6, 7 };
			// the server takes and gives back what the device said it sends and receives
			if (s.devInf != null && s.devInf.DataStores != null)
			{
				for (TDataStore device : s.devInf.DataStores)
				{
					if (device != null && store.SourceRef.equalsIgnoreCase(device.SourceRef))
					{
						// The values are crossed over: what the device encodes, the server
						// decodes, and what the device decodes, the server encodes.
						store.DecodingPref = device.EncodingPref;
						store.Decoding = device.Encoding;
						store.EncodingPref = device.DecodingPref;
						store.Encoding = device.Decoding;
						store.SyncCapabilities = device.SyncCapabilities;
					}
				}
			}
			devInf.DataStores[i] = store;
		}
		return devInf;
	}

	/** A status to send for a command of this message (kept out of the answer with NoResp) */
	private TStatus status(int a_Cmd, int a_CmdRef, boolean a_NoResponse)
	{
		TStatus status = new TStatus();

		status.Cmd = a_Cmd;
		status.CmdRef = a_CmdRef;
		status.MsgRef = mHeader.MsgId;
		if (!a_NoResponse)
			s.statuses.add(status);
		return status;
	}

	private static TSourceTarget location(String a_Uri)
	{
		TSourceTarget location = new TSourceTarget();

		location.LocUri = a_Uri;
		return location;
	}

	/** The datastore of a LocURI, without the connector parameters that follow '?' */
	private static String name(String a_Uri)
	{
		if (a_Uri == null)
			return "";
		int query = a_Uri.indexOf('?');
		return query < 0 ? a_Uri : a_Uri.substring(0, query);
	}
}

/*
 * Part of the SyncML server stand-in (see SyncMLServer): what the media connectors ask of the
 * server beyond keeping items. The filter record of an Alert (syncml:filtertype-cgi, as the file
 * and get connectors write it: "NUMBER&EQ;24&AND;START&EQ;0&AND;EXT&EQ;jpg,png&AND;size&LT;5000",
 * "ID&EQ;3,7" or "ID&NE;3,7") picks the files the server sends. The listing datastores of
 * BGetConnector (./PhotoThumbnail, ./VideoThumbnail, ./PhotoVideoThumbnail) list the files of
 * ./Photo and ./Video a page at a time, each a file object without body carrying its size, its
 * server id and the URL of its thumbnail; GET /thumbnail makes that thumbnail from the picture, at
 * the width and height the Alert's filter fields asked for.
 */
package stubs.syncml;

import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TFilter;
import com.dalvato.sync.client.engine.parser.TPropParam;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import stubs.syncml.SyncMLServer.Account;
import stubs.syncml.SyncMLServer.Item;

final class MediaBrowsing
{
	static final String	FILE_TYPE	= "application/vnd.omads-file+wbxml";

	/** Each listing datastore, then the datastores whose files it lists */
	private static final String[][]	LISTINGS	= { { "./PhotoThumbnail", "./Photo" }, { "./VideoThumbnail", "./Video" },
		{ "./PhotoVideoThumbnail", "./Photo", "./Video" } };

	/** What an Alert's filter asks for; a filter without a term accepts every file */
	static final class Filter
	{
		String[]	extensions;
		long		sizeBelow	= -1;
		Set<String>	ids;
		boolean		notIds;
		int			start;
		int			number		= -1;
		int			width;
		int			height;

		Filter(TFilter a_Filter)
		{
			if (a_Filter == null)
				return;
			if (a_Filter.Record != null)
			{
				for (String term : a_Filter.Record.split("&AND;"))
				{
					// Only the key gives a term its meaning, and the operator counts only for ID,
					// where &NE; inverts the set, so "size&EQ;5000" also means below 5000. Terms
					// are split on &AND; alone, and a term whose operator is not EQ, NE or LT is
					// skipped. An &OR; therefore stays inside a value: "EXT&EQ;jpg&OR;EXT&EQ;png"
					// gives the one extension "jpg&OR;EXT&EQ;png".
					String[] parts = term.split("&(EQ|NE|LT);", 2);

					if (parts.length < 2)
						continue;
					String key = parts[0];
					String value = parts[1];
					if (key.equals("EXT"))
						extensions = value.split(",");
					else if (key.equals("size"))
						sizeBelow = Long.parseLong(value);
					else if (key.equals("ID"))
					{
						ids = new HashSet<String>(Arrays.asList(value.split(",")));
						notIds = term.contains("&NE;");
					}
					else if (key.equals("START"))
						start = Integer.parseInt(value);
					else if (key.equals("NUMBER"))
						number = Integer.parseInt(value);
				}
			}
			if (a_Filter.FieldProperties != null)
			{
				for (TProperty property : a_Filter.FieldProperties)
				{
					if (property == null || !"thumbnail".equals(property.Name) || property.PropParams == null)
						continue;
					for (TPropParam param : property.PropParams)
					{
						if ("width".equals(param.Name))
							width = Integer.parseInt(param.ValEnums[0]);
						else if ("height".equals(param.Name))
							height = Integer.parseInt(param.ValEnums[0]);
					}
				}
			}
		}

		boolean accepts(String a_Sid, BFileObjectEncoder a_File)
		{
			String name = a_File.getFileName();

			if (ids != null && ids.contains(a_Sid) == notIds)
				return false;
			if (sizeBelow > 0 && a_File.getFileSize() >= sizeBelow)
				return false;
			if (extensions == null)
				return true;
			String extension = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
			for (String e : extensions)
			{
				if (e.equalsIgnoreCase(extension))
					return true;
			}
			return false;
		}
	}

	private MediaBrowsing()
	{
	}

	/** The header of a stored file object (name, size, date), or null for another kind of item */
	static BFileObjectEncoder file(Item a_Item)
	{
		if (a_Item.deleted || !FILE_TYPE.equals(a_Item.type))
			return null;
		try
		{
			BFileObjectEncoder file = new BFileObjectEncoder();

			file.decode(a_Item.data, false);
			return file;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** @return the datastores a listing datastore lists, or null for another datastore */
	static String[] sources(String a_Name)
	{
		for (String[] listing : LISTINGS)
		{
			if (listing[0].equalsIgnoreCase(a_Name))
				return Arrays.copyOfRange(listing, 1, listing.length);
		}
		return null;
	}

	/**
	 * Fills a listing run with the page of files its filter asks for, each added as a file object
	 * with its thumbnail URL; @return the number of files the filter accepts, in every page
	 */
	static long list(SyncMLSession.Run a_Run, Account a_Account, Filter a_Filter)
	{
		List<String[]> found = new ArrayList<String[]>();
		Map<String, BFileObjectEncoder> files = new HashMap<String, BFileObjectEncoder>();

		for (String store : sources(a_Run.name))
		{
			for (Map.Entry<String, Item> e : a_Account.store(store).entrySet())
			{
				BFileObjectEncoder file = file(e.getValue());

				if (file != null && a_Filter.accepts(e.getKey(), file))
				{
					found.add(new String[] { store, e.getKey() });
					files.put(e.getKey(), file);
				}
			}
		}
		// A page is found[start, start + number), cut at the end of the list. A missing NUMBER
		// (-1) takes all files from START on, and a START past the end sends nothing, while the
		// count returned still covers every match. For example, 30 matches with START 24 and
		// NUMBER 24 send the files at 24 to 29.
		int end = a_Filter.number < 0 ? found.size() : Math.min(found.size(), a_Filter.start + a_Filter.number);
		for (int i = a_Filter.start; i < end; i++)
		{
			String store = found.get(i)[0];
			String sid = found.get(i)[1];
			BFileObjectEncoder file = files.get(sid);
			String name = file.getFileName();
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			// the account goes by its own key, so that no URL of a former account is used again
			String url = "http://127.0.0.1:" + SyncMLServer.PORT + "/thumbnail?account=" + System.identityHashCode(a_Account)
				+ "&store=" + encode(store) + "&id=" + sid + "&width=" + a_Filter.width + "&height=" + a_Filter.height;
			WbXmlWriter writer = new WbXmlWriter(500);

			writer.startDocument(3, 4610, false);
			writer.startElement(124);
			writer.element(125, name);
			writer.element(129, sid);
			if (file.getModified() != null)
				writer.element(128, file.getModified());
			writer.element(131, Long.toString(file.getFileSize()));
			writer.element(137, url);
			writer.element(141, (store.equals("./Photo") ? "image/" : "video/") + (extension.equals("jpg") ? "jpeg" : extension));
			// last, as the reader stops at the size to wait for the body: here none (size 0)
			writer.element(127, "0");
			writer.endElement(124);

			SyncMLSession.Out out = new SyncMLSession.Out();
			out.cmd = PARSERENUM.SyncCmd.Add;
			out.sid = sid;
			out.type = FILE_TYPE;
			out.data = writer.getData();
			a_Run.out.add(out);
		}
		return found.size();
	}

	/** GET /thumbnail?account&store&id&width&height: the picture of a file, fitted into width x height, as a JPEG */
	static void thumbnail(HttpExchange a_Exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		byte[] reply = null;

		for (String pair : String.valueOf(a_Exchange.getRequestURI().getRawQuery()).split("&"))
		{
			int equal = pair.indexOf('=');
			if (equal > 0)
				query.put(pair.substring(0, equal), URLDecoder.decode(pair.substring(equal + 1), "UTF-8"));
		}
		Item item = null;
		synchronized (SyncMLServer.LOCK)
		{
			for (Account account : SyncMLServer.ACCOUNTS.values())
			{
				if (Integer.toString(System.identityHashCode(account)).equals(query.get("account")) && query.get("store") != null)
					item = account.store(query.get("store")).get(query.get("id"));
			}
		}
		BFileObjectEncoder file = item != null ? file(item) : null;
		if (file != null)
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			BufferedImage picture;

			file.setOutput(body);
			file.decode();
			picture = ImageIO.read(new ByteArrayInputStream(body.toByteArray()));
			if (picture != null)
			{
				int width = Integer.parseInt(query.get("width"));
				int height = Integer.parseInt(query.get("height"));
				// The picture is only ever shrunk, keeping its proportions: 4000 x 3000 into 160 x
				// 160 scales by 0.04 to 160 x 120. A width or height of 0 keeps the full size.
				double scale = width > 0 && height > 0
					? Math.min(1, Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight())) : 1;
				BufferedImage thumbnail = new BufferedImage(Math.max(1, (int) (picture.getWidth() * scale)),
					Math.max(1, (int) (picture.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = thumbnail.createGraphics();
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				graphics.drawImage(picture, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
				graphics.dispose();
				ImageIO.write(thumbnail, "jpg", out);
				reply = out.toByteArray();
			}
		}
		if (reply == null)
		{
			a_Exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			a_Exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			a_Exchange.sendResponseHeaders(200, reply.length);
			a_Exchange.getResponseBody().write(reply);
		}
		a_Exchange.close();
	}

	private static String encode(String a_Text)
	{
		try
		{
			return URLEncoder.encode(a_Text, "UTF-8");
		}
		catch (IOException e)
		{
			return a_Text;
		}
	}
}

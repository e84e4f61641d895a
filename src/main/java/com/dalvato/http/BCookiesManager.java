/*
 * Keeps a map of Apache HttpClient cookies keyed by name. The map can be filled by hand or from a
 * client, pushed into a DefaultHttpClient's cookie store, and saved to a private app file between
 * runs. setCookies replaces the client's store with the map and getCookies replaces the map with
 * the client's store, so the two match only right after those calls. serializeCookies writes the
 * map as a list of SerializableCookie wrappers, and deserializeCookies reads them back, skips
 * expired ones and merges the rest into the map.
 */
package com.dalvato.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class BCookiesManager implements ICookiesManager {
	private static final String TAG = "BCookiesManager - ";
	private static final String LOGTAG = "CLONEPHONE_SRV";

	public static final String FILENAME_COOKIE_STORE = "cookiestore";

	/**
	 * Keyed by cookie name only, so cookies with the same name but different domains or paths
	 * collapse to whichever was put last.
	 */
	HashMap<String, Cookie> _cookies = new HashMap<String, Cookie>();

	public boolean hasCookie(String a_CookieName) {
		Cookie cook = _cookies.get(a_CookieName);
		boolean hasCook = (cook != null);

		if (AppConfig.DEBUG) {
			Log.v(LOGTAG, TAG + "hasCookie "
					+ a_CookieName + ": " + hasCook);
		}

		return hasCook;
	}

	@Override
	public boolean removeCookie(Context aContext, String a_Name) {
		boolean bFound = false;
		if (_cookies.containsKey(a_Name)) {
			bFound = true;
			_cookies.remove(a_Name);
		}

		if (AppConfig.DEBUG) {
			Log.v(LOGTAG, TAG + "removeCookie " + a_Name
					+ ": " + (bFound ? "" : "not") + " found.");
		}

		return bFound;
	}

	/**
	 * aClient must be a DefaultHttpClient or null, otherwise the cast throws ClassCastException.
	 * The saved file is left untouched until serializeCookies runs again.
	 */
	public void removeAllCookies(Context aContext, Object aClient) {
		DefaultHttpClient client = (DefaultHttpClient) aClient;
		if (null != client) {
			client.getCookieStore().clear();
		}
		_cookies.clear();

		if (AppConfig.DEBUG) {
			Log.v(LOGTAG, TAG + "all cookies removed");
		}
	}

	public void addCookie(Context aContext, String aUrl, String a_Name,
			String a_Value) {

		if (AppConfig.DEBUG) {
			Log.d(LOGTAG, TAG + "addCookie(): " + a_Name);
		}

		BasicClientCookie cookie = new BasicClientCookie(a_Name, a_Value);

		Uri uri = Uri.parse(aUrl);
		// A URL without a host yields null here, leaving the cookie with a null domain.
		String sDomain = uri.getHost();

		cookie.setVersion(1);
		cookie.setDomain(sDomain);
		cookie.setPath("/");

		_cookies.put(a_Name, cookie);
	}

	@Override
	public void setCookies(Context aContext, Object aClient) {
		if (AppConfig.DEBUG) {
			Log.d(LOGTAG, TAG + "setCookies()");
		}

		DefaultHttpClient client = (DefaultHttpClient) aClient;
		if (null != client) {
			// Clearing first means cookies the client received but that were not copied back with
			// getCookies are lost.
			client.getCookieStore().clear();
			Iterator<Map.Entry<String, Cookie>> itr = _cookies.entrySet()
					.iterator();
			while (itr.hasNext()) {
				final Cookie cookie = itr.next().getValue();

				if (AppConfig.DEBUG) {
					Log.d(LOGTAG, TAG
							+ "setCookies(); add " + cookie.toString());
				}

				client.getCookieStore().addCookie(cookie);
			}
		}

	}

	@Override
	public void getCookies(Context aContext, Object aClient) {
		// Unlike setCookies there is no null check, so a null client throws NullPointerException.
		DefaultHttpClient client = (DefaultHttpClient) aClient;

		// Clearing first drops cookies added by addCookie that were not yet pushed to a client.
		// When the store holds same-named cookies for several domains, the last one in its list
		// wins.
		_cookies.clear();
		List<Cookie> cookies = client.getCookieStore().getCookies();
		for (Cookie c : cookies) {
			_cookies.put(c.getName(), c);
		}
	}

	@Override
	public void serializeCookies(Context aContext) {
		if (AppConfig.DEBUG) {
			Log.v(LOGTAG, TAG + "serializeCookies");
		}

		// Serialize the cookies
		if (null != aContext) {
			// With a null context nothing is written and no error is reported.
			ArrayList<SerializableCookie> sCookieList = new ArrayList<SerializableCookie>();
			Iterator<Map.Entry<String, Cookie>> itr = _cookies.entrySet()
					.iterator();
			Cookie cookie;
			while (itr.hasNext()) {
				cookie = itr.next().getValue();
				if (AppConfig.DEBUG) {
					Log.d(LOGTAG, TAG
							+ "serializing cookie: " + String.valueOf(cookie));
				}
				sCookieList.add(new SerializableCookie(cookie));
			}

			// Now out to a file
			ObjectOutputStream out = null;
			try {
				// MODE_PRIVATE truncates the file on each write, so an empty map writes an empty
				// list over earlier cookies.
				out = new ObjectOutputStream(aContext.openFileOutput(
						FILENAME_COOKIE_STORE, Context.MODE_PRIVATE));
				out.writeObject(sCookieList);
				out.close();
				// Nulling after a successful close keeps the finally block from closing twice; it
				// closes the stream only when a write failed.
				out = null;
			} catch (Exception e) {
				Log.e(LOGTAG, TAG + "serialize", e);
			} finally {
				if (null != out) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(LOGTAG, TAG + "serialize",
								e);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deserializeCookies(Context aContext) {

		if (AppConfig.DEBUG) {
			Log.v(LOGTAG, TAG + "deserializeCookies");
		}

		// Read the cookies in from file
		ObjectInputStream in = null;
		if (null != aContext) {
			try {
				in = new ObjectInputStream(aContext.openFileInput(FILENAME_COOKIE_STORE));
				ArrayList<SerializableCookie> sCookieList = (ArrayList<SerializableCookie>) in
						.readObject();
				in.close();
				in = null;

				Iterator<SerializableCookie> itr = sCookieList.iterator();
				Cookie cookie;
				while (itr.hasNext()) {
					SerializableCookie sCookie = itr.next();
					// A cookie with no expiry date is never treated as expired here, so it is
					// reloaded on every run.
					cookie = sCookie.getCookie();

					// Check the cookie hasn't expired.
					if (null != cookie.getExpiryDate() &&
							cookie.getExpiryDate().getTime() < System.currentTimeMillis()) {
						if (AppConfig.DEBUG) {
							Log.d(LOGTAG, TAG + "cookie "
									+ cookie.getName() + " expired");
						}
						continue;
					}

					if (AppConfig.DEBUG) {
						Log.d(LOGTAG, TAG
								+ "deserializing cookie: "
								+ String.valueOf(cookie));
					}
					// The map is not cleared beforehand, so saved cookies overwrite in-memory ones
					// of the same name and leave other entries in place.
					_cookies.put(cookie.getName(), cookie);
				}
			} catch (FileNotFoundException fe) {
				// A missing file, such as on first run, is normal and is logged only in debug
				// builds.
				if (AppConfig.DEBUG) {
					Log.d(LOGTAG, TAG
							+ "deserialize - file " + FILENAME_COOKIE_STORE
							+ " not found");
				}
			} catch (Exception e) {
				// The whole list is read before any entry is added, so a corrupt or unreadable
				// file loads no cookies.
				Log.e(LOGTAG, TAG + "deserialize", e);
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e(LOGTAG, TAG
								+ "deserialize", e);
					}
				}
			}
		}
	}

	private static class SerializableCookie implements Serializable {
		/**
		 * Changing this value makes existing files fail to read; deserializeCookies then logs the
		 * error and loads nothing.
		 */
		private static final long serialVersionUID = 1559103655681236818L;

		private Cookie mCookie;

		public SerializableCookie(Cookie a_Cookie) {
			mCookie = a_Cookie;
		}

		public Cookie getCookie() {
			return mCookie;
		}

		/**
		 * Fields are written in a fixed order that readObject must repeat exactly; adding a field
		 * means changing both methods.
		 */
		private void writeObject(ObjectOutputStream a_Out) throws IOException {
			a_Out.writeObject(mCookie.getName());
			a_Out.writeObject(mCookie.getValue());
			a_Out.writeInt(mCookie.getVersion());
			a_Out.writeObject(mCookie.getDomain());
			a_Out.writeObject(mCookie.getPath());
			a_Out.writeObject(mCookie.getExpiryDate());
			a_Out.writeObject(mCookie.getComment());
			a_Out.writeBoolean(mCookie.isSecure());
		}

		private void readObject(ObjectInputStream a_In) throws ClassNotFoundException,
				IOException {
			// Always rebuilds a BasicClientCookie whatever the original cookie's class was, and
			// any data not written by writeObject is not restored.
			BasicClientCookie cookie = new BasicClientCookie((String) a_In.readObject(),
					(String) a_In.readObject());
			cookie.setVersion(a_In.readInt());
			cookie.setDomain((String) a_In.readObject());
			cookie.setPath((String) a_In.readObject());
			cookie.setExpiryDate((Date) a_In.readObject());
			cookie.setComment((String) a_In.readObject());
			cookie.setSecure(a_In.readBoolean());
			mCookie = cookie;
		}
	}
}

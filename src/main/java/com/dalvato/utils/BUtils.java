/*
 * Static helpers for the sync engine. They convert dates between milliseconds or Date and the
 * compact UTC, local and day text forms, and split delimited text. They also build the nested MD5
 * credential for SyncML authentication and compute hash codes for values and files. Every date
 * method builds its own SimpleDateFormat, because instances of that class are not thread-safe.
 */
package com.dalvato.utils;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Helpers of the sync engine: dates in the SyncML forms, MD5 credentials and hash codes.
 */
public class BUtils {

	private static final String TAG = "BUtils - ";

	/** UTC date and time, as "20140521T134500Z" */
	private static final String UTC_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

	/** Local date and time, as "20140521T134500" */
	private static final String LOCAL_FORMAT = "yyyyMMdd'T'HHmmss";

	/** Local date, as "20140521" */
	private static final String DATE_FORMAT = "yyyyMMdd";

	/**
	 * @param a_Date date (ms)
	 * @return the date in UTC, as "20140521T134500Z"
	 */
	public static String dateToUTC(long a_Date) {
		return toUtc(new Date(a_Date));
	}

	/**
	 * @param a_Date date
	 * @return the date in UTC, as "20140521T134500Z"
	 */
	public static String toUtc(Date a_Date) {
		SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
		// Without this zone the formatter would print local time while the pattern still ends in a
		// literal Z.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(a_Date);
	}

	/**
	 * Reads a date in UTC ("20140521T134500Z"), in local time ("20140521T134500") or a local day
	 * ("20140521").
	 * 
	 * @param a_Date the text
	 * @return the date
	 * @throws IllegalArgumentException if the text is none of these forms
	 */
	public static Date UTCToDate(String a_Date) {
		if (a_Date == null) {
			throw new IllegalArgumentException("no date");
		}
		String text = a_Date.trim();
		SimpleDateFormat format;
		// The form is chosen by shape. A trailing Z means UTC; otherwise a T means local date and
		// time; otherwise the text is a local day, so "20140521" parses as local midnight.
		if (text.endsWith("Z")) {
			format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		else if (text.indexOf('T') != -1) {
			format = new SimpleDateFormat(LOCAL_FORMAT, Locale.US);
		}
		else {
			format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		}
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		format.setLenient(false);
		try {
			return format.parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date: " + a_Date);
		}
	}

	/**
	 * @param a_Date date (ms)
	 * @return the local date and time to the minute, as "2014-05-21 13:45"
	 */
	public static String dateToString(long a_Date) {
		return dateToString(a_Date, false);
	}

	/**
	 * @param a_Date date (ms)
	 * @param a_WithSeconds add the seconds
	 * @return the local date and time, as "2014-05-21 13:45" or "2014-05-21 13:45:07"
	 */
	public static String dateToString(long a_Date, boolean a_WithSeconds) {
		// Uses the device's default time zone; Locale.US keeps ASCII digits.
		SimpleDateFormat format = new SimpleDateFormat(a_WithSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.US);
		return format.format(new Date(a_Date));
	}

	/**
	 * Splits a text at each separator.
	 * 
	 * @param a_Text the text
	 * @param a_Separator the separator
	 * @param a_SkipEmpty leave out the empty parts
	 * @return the parts, none for a null text
	 */
	public static String[] split(String a_Text, char a_Separator, boolean a_SkipEmpty) {
		ArrayList parts = new ArrayList();
		if (a_Text != null) {
			int start = 0;
			// The <= lets a trailing separator yield a last empty part. "a;;b" gives "a", "", "b",
			// and "a;" gives "a", "". An empty text yields one empty part unless empty parts are
			// skipped.
			while (start <= a_Text.length()) {
				int end = a_Text.indexOf(a_Separator, start);
				if (end == -1) {
					end = a_Text.length();
				}
				String part = a_Text.substring(start, end);
				if (!a_SkipEmpty || part.length() > 0) {
					parts.add(part);
				}
				start = end + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.toArray(result);
		return result;
	}

	/**
	 * SyncML MD5 credential: B64(MD5(B64(MD5(login:password)):nonce)).
	 * 
	 * @param a_Login login
	 * @param a_Password password
	 * @param a_Nonce nonce given by the server, empty before the first challenge
	 * @return the credential data
	 */
	public static String getMD5Key(String a_Login, String a_Password, String a_Nonce) {
		try {
			// The inner digest over login:password is Base64-encoded. The outer digest covers that
			// text, a colon and the nonce, and is Base64-encoded too.
			byte[] userDigest = new MD5((a_Login + ":" + a_Password).getBytes("UTF-8")).getDigest();
			String b64User = new String(Base64.encodeBase64(userDigest), "US-ASCII");
			byte[] digest = new MD5((b64User + ":" + a_Nonce).getBytes("UTF-8")).getDigest();
			return new String(Base64.encodeBase64(digest), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 and US-ASCII are always supported
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return a hash code made of two hash codes
	 */
	public static int combineHash(int a_Hash1, int a_Hash2) {
		// Int arithmetic wraps on overflow; combineHash(1, 2) is 33.
		return 31 * a_Hash1 + a_Hash2;
	}

	/**
	 * Hash code of a file: CRC32 of its first bytes, mixed with its length.
	 * 
	 * @param a_File the file
	 * @param a_NbBytes number of bytes read from the start of the file
	 * @return the hash code, 0 if the file cannot be read
	 */
	public static long createFileHash(File a_File, int a_NbBytes) {
		CRC32 crc = new CRC32();
		FileInputStream in = null;
		try {
			in = new FileInputStream(a_File);
			byte[] buffer = new byte[4096];
			int left = a_NbBytes;
			// Stops after a_NbBytes or at end of file, whichever comes first. A zero or negative
			// a_NbBytes reads nothing and leaves the CRC at 0.
			while (left > 0) {
				int read = in.read(buffer, 0, Math.min(buffer.length, left));
				if (read <= 0) {
					break;
				}
				crc.update(buffer, 0, read);
				left -= read;
			}
		} catch (IOException e) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "createFileHash: cannot read " + a_File, e);
			}
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "createFileHash: cannot close " + a_File, e);
					}
				}
			}
		}
		// Mixing in the length separates files that share the same first bytes. An empty file
		// gives 31 * 0 + 0 = 0, the same value as a read failure.
		return 31 * a_File.length() + crc.getValue();
	}
}

package com.dalvato.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Locale;

/**
 * Phone number helper
 * 
 */
public final class PhoneNumberTools {
  private final static String TAG = "PhoneNumberTools - ";

	/**
	 * National phone number format
	 */
	public final static int PHONENUMBER_FORMAT_NATIONAL = 1;

	/**
	 * International phone number format
	 */
	public final static int PHONENUMBER_FORMAT_INTERNATIONAL = 2;

	/**
	 * International phone number format with plus
	 */
	public final static int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS = 3;

	/**
	 * International phone number format with double zero
	 */
	public final static int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO = 4;

	/**
	 * Unknown phone number format
	 */
	public final static int PHONENUMBER_FORMAT_UNKNOWN = 0;

	/**
	 * Unknown phone number
	 */
	public final static int PHONENUMBER_UNKNOWN_CALL = 5;

	/**
	 * Regular expression of the characters removed from a phone number.
	 */
	public static final String FILTER = "[ -]";

	/**
	 * Minimum length of a phone number
	 */
	public static final int  MINIMUM_PHONENUMBER_LENGHT = 4;

	/**
	 * Basic string handling
	 */
	public static final String PLUS = "+";
	public static final String ZERO = "0";
	public static final String DOUBLE_FOUR ="44";
	public static final String DOUBLE_ZERO = ZERO + ZERO;


	/***
	 * Remove spaces and dashes from the phone number string.
	 * 
	 * @param a_PhoneNumber
	 *            to analyse.
	 * @return a filtered phone number, or the number itself if it is hidden.
	 */
	public static String filterPhoneNumber(String a_PhoneNumber) {
		// Remove every space and dash present in the string.
		return !isHiddenPhoneNumber(a_PhoneNumber) ? a_PhoneNumber.replaceAll(FILTER, "") : a_PhoneNumber;
	}

	/**
	 * Check if a string is containing only numeric character (so only 0 to 9)
	 * 
	 * @param a_Str
	 *            The string to check
	 * @return true if the string contain only numeric character.
	 */
	public static boolean isOnlyNumeric(String a_Str) {
		if (a_Str == null || a_Str.length() == 0) {
			return false;
		} else {
			// Signs, '+' and spaces all fail, and null or empty input gives false.
			char[] chars = a_Str.toCharArray();
			for (int x = 0; x < chars.length; x++) {
				char c = chars[x];
				if ((c < '0') || (c > '9'))
					return false;
			}
			return true;
		}
	}

	/**
	 * Check if a string is an international phone number. That is this string
	 * contain a + or a 00 then only numeric character.
	 * 
	 * @param a_PhoneNumber
	 *            The phone number to check
	 * @return true if the string is an international phone number.
	 */
	public static boolean isInternationalPhoneNumber(String a_PhoneNumber) {
		// If this is an hidden phone number, then this is not an international number
		if ( isHiddenPhoneNumber(a_PhoneNumber ) )
		{
			return false;
		}

		String phoneNumber = PhoneNumberTools.filterPhoneNumber(a_PhoneNumber);

		// It can be an international phone number
		if (phoneNumber != null && phoneNumber.length() >= MINIMUM_PHONENUMBER_LENGHT) {
			// Check if the international phone number begins with +
			if ((phoneNumber.startsWith(PLUS) && phoneNumber.charAt(1) != '0') || phoneNumber.startsWith(DOUBLE_ZERO)) {
				// We have an international phone number, validate with the
				// string after the +
				if (phoneNumber.length() >= MINIMUM_PHONENUMBER_LENGHT) {
					// Drops the '+' or the first '0' of "00", so "+33612345678" checks
					// "33612345678". The length check above also keeps charAt(1) in range.
					return isOnlyNumeric(phoneNumber.substring(1));
				}
			}
		}

		return false;
	}

	/**
	 * Check if a string is an national phone number. That is this string
	 * contains only numeric character.
	 * 
	 * @param a_PhoneNumber
	 *            The phone number to check
	 * @return true if the string contains only numeric character.
	 */
	public static boolean isNationalPhoneNumber(String a_PhoneNumber) {
		// If this is a hidden phone number, then this is a national number
		// (since no prefix to handle)
		if ( isHiddenPhoneNumber(a_PhoneNumber)) 
		{
			return true;
		}

		String phoneNumber = PhoneNumberTools.filterPhoneNumber(a_PhoneNumber);

		// There is no minimum length here, so "1" counts as national. Spaces and dashes are
		// removed first.
		if ( !phoneNumber.startsWith(PLUS) && !phoneNumber.startsWith(DOUBLE_ZERO) ) {
			return isOnlyNumeric(phoneNumber);
		}

		return false;
	}

	/***
	 * Check if a string is a phone number. It can be international or national
	 * phone number.
	 * 
	 * @param a_PhoneNumber
	 *            The phone number to check
	 * @return true if this phone number is correct.
	 */
	public static boolean isPhoneNumber(String a_PhoneNumber) {
		String phoneNumber = PhoneNumberTools.filterPhoneNumber(a_PhoneNumber);

		// Hidden numbers pass through unfiltered and count as national, so "-1" is a phone number
		// here.
		return isNationalPhoneNumber(phoneNumber) || isInternationalPhoneNumber(phoneNumber);
	}

	/**
	 * Check if a string is an international phone prefix. That is this string
	 * begins with a + (not followed by 0) or with 00.
	 * 
	 * @param a_Prefix
	 *            The prefix to check
	 * @return true if the string is an international prefix correct.
	 */
	public static boolean isInternationalPrefix(String a_Prefix) {
		// Two characters are enough and digits are not checked, so "+3" and "00" pass while "+0"
		// does not.
		String phoneNumber = PhoneNumberTools.filterPhoneNumber(a_Prefix);

		// It can be an international phone number
		if (phoneNumber != null && phoneNumber.length() >= 2) {
			// Check if the international phone number begins with + or 00
			if ((phoneNumber.startsWith(PLUS) && phoneNumber.charAt(1) != '0') || phoneNumber.startsWith(DOUBLE_ZERO)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get the format of the phone number.
	 * 
	 * @param a_PhoneNumber
	 *            to analyse.
	 * @return One of the following: <code>
	 * <ul>
	 * 	<li>PhoneNumberTools.PHONENUMBER_FORMAT_NATIONAL</li>
	 * 	<li>PhoneNumberTools.PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS</li>
	 * 	<li>PhoneNumberTools.PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO</li>
	 * 	<li>PhoneNumberTools.PHONENUMBER_FORMAT_UNKNOWN</li>
	 * 	<li>PhoneNumberTools.PHONENUMBER_UNKNOWN_CALL</li>
	 * </ul>
	 * </code>
	 */
	public static int getPhoneNumberFormat(String a_PhoneNumber) {
		String phoneNumber = PhoneNumberTools.filterPhoneNumber(a_PhoneNumber);

		// Default format is unknown
		int format = PHONENUMBER_FORMAT_UNKNOWN;

		// Tested on the raw argument, so a hidden number wins over every other format.
		// PHONENUMBER_FORMAT_INTERNATIONAL is never returned, and "0033612345678" gives 4.
		if ( isHiddenPhoneNumber( a_PhoneNumber ) )
		{
			format = PHONENUMBER_UNKNOWN_CALL;
		}
		else if (isInternationalPhoneNumber(phoneNumber)) {
			if (phoneNumber.startsWith(PLUS)) {
				format = PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS;
			} else if (phoneNumber.startsWith(DOUBLE_ZERO)) {
				format = PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO;
			}
		} else if (isNationalPhoneNumber(phoneNumber)) {
			format = PHONENUMBER_FORMAT_NATIONAL;
		}

		return format;
	}

	/**
	 * Build an international phone prefix.
	 * 
	 * @param a_InternationalPrefix
	 *            Prefix to use to build this phone prefix
	 * @param a_InternationalFormat
	 *            format to use
	 * 
	 * @return International phone prefix, or an empty string for any other format.
	 */
	public static String buildInternationalPrefix(String a_InternationalPrefix, int a_InternationalFormat) {
		String phoneNumber = PhoneNumberTools.filterPhoneNumber(a_InternationalPrefix);

		// "+33" with DOUBLE_ZERO gives "0033", "0033" with PLUS gives "+33", and a bare "33" gets
		// the requested prefix. Any other format, PHONENUMBER_FORMAT_INTERNATIONAL included, gives
		// "".
		switch (a_InternationalFormat) {
		case PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO:
			if (!phoneNumber.startsWith(DOUBLE_ZERO)) {
				if (phoneNumber.startsWith(PLUS)) {
					phoneNumber = phoneNumber.substring(1);
				}

				phoneNumber = DOUBLE_ZERO + phoneNumber;
			}

			break;
		case PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS:
			if (!phoneNumber.startsWith(PLUS)) {
				if (phoneNumber.startsWith(DOUBLE_ZERO)) {
					phoneNumber = phoneNumber.substring(2);
				}

				phoneNumber = PLUS + phoneNumber;
			}
			break;
		default:
			phoneNumber = "";
			break;
		}

		return phoneNumber;
	}

	/**
	 * Build an international phone number using the prefix specify in
	 * a_InternationalPrefix
	 * 
	 * @param a_InternationalPrefix
	 *            Prefix to use to build this phone number
	 * @param a_NationalPhoneNumber
	 *            The national phone number
	 * @param a_InternationalFormat
	 *            format to use
	 * 
	 * @return International phone number.
	 */
	public static String buildInternationalPhoneNumber(String a_InternationalPrefix, String a_NationalPhoneNumber,
			int a_InternationalFormat) {

		if (!isHiddenPhoneNumber(a_NationalPhoneNumber)) {

			String nationalPhoneNumber = PhoneNumberTools.filterPhoneNumber(a_NationalPhoneNumber);
			String internationalPrefix = PhoneNumberTools.filterPhoneNumber(a_InternationalPrefix);

			// Delete initial zero, if needed
			if (nationalPhoneNumber.startsWith(ZERO)) {
				// Only one leading zero is dropped, so "+33" with "06 12 34 56 78" and PLUS gives
				// "+33612345678".
				nationalPhoneNumber = nationalPhoneNumber.substring(1);
			}

			// Build the correct international phone number
			return buildInternationalPrefix(internationalPrefix, a_InternationalFormat) + nationalPhoneNumber;
		}
		else
		{
			return a_NationalPhoneNumber;
		}
	}

	/**
	 * Returns null for null, empty or hidden input.
	 */
	public static String removePrefix(String phoneNumber) {
		if (phoneNumber == null) {
			Log.e("CLONEPHONE", TAG+"removePrefix: phoneNumber IS NULL");
			return null;
		}
		else if ( isHiddenPhoneNumber( phoneNumber ) || TextUtils.isEmpty(phoneNumber) )
		{
			if ( AppConfig.DEBUG )
				Log.w("CLONEPHONE", TAG+"removePrefix: unknow number");

			return null;
		}

		// Get the "normalized" number
		String jid = phoneNumber.replace(" ", "").replace("-", "");

		// The 00 test must come before the single-zero test. Country codes are taken as two
		// digits, so "0033612345678", "+33612345678" and "0612345678" all give "612345678". A 00
		// number of four characters or fewer, or a + number of three or fewer, is kept as it is.
		if (jid.startsWith("00")) {
			// international number
			if ( jid.length() > 4 )
				jid = jid.substring(4);
		} 
		else if (jid.startsWith("0")) {
			// national number
			jid = jid.substring(1);
		} 
		else if (jid.startsWith("+")) {
				// +33 for example
			if ( jid.length() > 3 )
				jid = jid.substring(3);
		}

		
		return jid;
	}

	public static String replacePrefix(String phoneNumber,
			String defaultCountryCode) {
		if (phoneNumber == null) {
			Log.e("CLONEPHONE", TAG+ "getJID: phoneNumber IS NULL");
			return null;
		}

		// Get the "normalized" number
		String jid = phoneNumber.replace(" ", "").replace("-", "");

		// "0033612345678" becomes "+33612345678", and "0612345678" with "33" becomes
		// "+33612345678". Anything else only loses its spaces and dashes. Hidden markers are not
		// checked, so "-1" comes back as "1".
		if (jid.startsWith("00")) {
			jid = "+" + jid.substring(2);
		}
		else if (jid.startsWith("0")) {
			jid = "+" + defaultCountryCode + jid.substring(1);
		}

		return jid;
	}
	
	/**
	 * Check if this phone number is an hidden phone number
	 * 
	 * @param phoneNumber the phone number to check ("-1" or "-2" when hidden)
	 * @return true if we have an hidden phone number
	 */
	public static boolean isHiddenPhoneNumber( String phoneNumber ) {
		// Only exact matches count; null and empty give false.
		if (!TextUtils.isEmpty(phoneNumber) && ( phoneNumber.equals("-1") || phoneNumber.equals("-2") ) )
			return true;
		else
			return false;
	}
	
	/**
	 * Return the international prefix with the SIM (or if unavailable with the locale)
	 * @param context 
	 * 		App Context 
	 * @param countryCode 
	 * 		List of country codes compared with the SIM and locale countries
	 * @param countryPrefix 
	 * 		Prefix associated to each country code, at the same index
	 * @return International prefix of the SIM country, else of the locale country, else "001"
	 */
	public static String getInternationalPrefixFromLocaleOrSim(Context context, String[] countryCode, String[] countryPrefix) {
		String newPrefix = "", previouspref = "";
		TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Get locale configuration
		Locale loc = null;
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		if (conf != null)
			loc = conf.locale;

		// A SIM match always wins over a locale match, and when several entries match, the last
		// one wins. countryPrefix must be at least as long as countryCode. A matching entry with
		// an empty prefix counts as no match.
		for (int i = 0; i < countryCode.length; i++) {
			// We take the default sim prefix first
			if (mTelephonyManager.getSimCountryIso()
					.equalsIgnoreCase(countryCode[i])) {
				newPrefix = countryPrefix[i];

				// Else, we take the locale prefix
			} else if (loc.getCountry()
					.equalsIgnoreCase(countryCode[i])) {
				previouspref = countryPrefix[i];
			}
		}

		if ((newPrefix.equalsIgnoreCase("")) && (previouspref.equalsIgnoreCase(""))) {
			// Neither SIM nor locale country in list
			newPrefix = "001";
		}else if ((newPrefix.equalsIgnoreCase(""))) {
			newPrefix = previouspref;
		} 
		
		return newPrefix;
	}
	
	/**
	 * Prepend a + to a number that starts neither with +, 00 nor 0.
	 * @param phoneNumber the phone number to normalize
	 * @return the normalized phone number
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		String nn = phoneNumber;
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"number not normalized = " + nn);
		// The input must not be null, and one-character input is returned unchanged. "33612345678"
		// becomes "+33612345678". Anything starting with 0, which covers 00, is kept.
		if (phoneNumber.length() > 1) {
			if (phoneNumber.charAt(0) != '+' && (!(phoneNumber.substring(0, 2).equals("00")) && phoneNumber.charAt(0) != '0')) {
				nn = "+".concat(phoneNumber);
			}
		}
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"number normalized = " + nn);
		return nn;
	}
	
	public static String buildNationalPhoneNumber(String a_InternationalPhoneNumber) {
		
		if (!isHiddenPhoneNumber(a_InternationalPhoneNumber)) {
			String internationalPhoneNumber = PhoneNumberTools.filterPhoneNumber(a_InternationalPhoneNumber);
			
			String nationalPhoneNumber = internationalPhoneNumber;

			// The country code is kept, so "+33612345678" becomes "033612345678". At least two
			// characters must remain after filtering.
			if (internationalPhoneNumber.startsWith(PLUS) && internationalPhoneNumber.charAt(1) != '0') {
				nationalPhoneNumber = ZERO + internationalPhoneNumber.substring(1);
			}

			// The raw argument is tested but the filtered one is sliced, so the two agree only
			// when the first two characters are not spaces or dashes. "0033612345678" becomes
			// "033612345678".
			if (a_InternationalPhoneNumber.startsWith(DOUBLE_ZERO)) {
				nationalPhoneNumber = ZERO + internationalPhoneNumber.substring(2);
			}
			
			// Only a bare 44 prefix is dropped, so "447700900123" becomes "07700900123".
			// "+447700900123" is handled above and keeps the code as "0447700900123".
			if (a_InternationalPhoneNumber.startsWith(DOUBLE_FOUR)) {
				nationalPhoneNumber = ZERO + internationalPhoneNumber.substring(2);
			}

			return nationalPhoneNumber;
		}
		else
			return a_InternationalPhoneNumber;
	}
	
	/**
	 * Check if a string is an national phone number. That is this string
	 * contains only numeric character with a zero at the beginning
	 * 
	 * @param a_PhoneNumber
	 *            The phone number to check
	 * @return true if the string contains only numeric character with a zero at the beginning
	 */
	public static boolean isNationalPhoneNumberWithZero(String a_PhoneNumber) {
		
		// If this is a hidden phone number, then this is a national number
		// (since no prefix to handle)
		if ( isHiddenPhoneNumber(a_PhoneNumber)) 
		{
			return true;
		}

		String phoneNumber = PhoneNumberTools.filterPhoneNumber(a_PhoneNumber);

		if ( !phoneNumber.startsWith(PLUS) && !phoneNumber.startsWith(DOUBLE_ZERO) ) {
			// "0612345678" passes and "612345678" does not.
			return (phoneNumber.startsWith(ZERO)) ? isOnlyNumeric(phoneNumber) : false ;
		}

		return false;
	}
}

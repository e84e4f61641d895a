/*
 * Static string helper that upper-cases the first character of a text.
 */
package com.dalvato.tools;

/**
 * String helpers.
 */
public class StringTools {

	/**
	 * Upper-cases the first character of a text, leaving the rest as it is ("yesterday, 10:12"
	 * becomes "Yesterday, 10:12").
	 * 
	 * @param a_Text the text, may be null or empty
	 * @return the capitalized text, or a_Text itself when it is null or empty
	 */
	public static String capitalize(String a_Text) {
		if (a_Text == null || a_Text.length() == 0) {
			return a_Text;
		}
		// Character.toUpperCase maps only the first char, with no locale rules; "a" gives "A".
		return Character.toUpperCase(a_Text.charAt(0)) + a_Text.substring(1);
	}
}

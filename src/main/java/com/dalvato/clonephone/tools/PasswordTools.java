/*
 * Decides whether a password meets the account rules, checking its length and then scanning its
 * characters.
 */
package com.dalvato.clonephone.tools;

import com.dalvato.app.AppConfig;

/**
 * Password rules of the account screens (sign-up, change of password).
 */
public class PasswordTools {

	/**
	 * Checks a password against the rules: between AppConfig.PASSWORD_MINIMAL_LENGTH and
	 * AppConfig.PASSWORD_MAXIMUM_LENGTH characters, letters and digits only, with at least one
	 * letter and one digit. For example "abcd1234" passes, "abcdefgh" (no digit) and "abcd 1234"
	 * (a space) do not.
	 * 
	 * @param a_Password the password to check
	 * @return true when the password follows the rules
	 */
	public static boolean passwordIsAlphaNumericValidated(String a_Password) {
		// Null and out-of-range lengths fail before any scan.
		if (a_Password == null || a_Password.length() < AppConfig.PASSWORD_MINIMAL_LENGTH
				|| a_Password.length() > AppConfig.PASSWORD_MAXIMUM_LENGTH) {
			return false;
		}
		boolean lHasLetter = false;
		boolean lHasDigit = false;
		for (int i = 0; i < a_Password.length(); i++) {
			char lChar = a_Password.charAt(i);
			// Only ASCII digits and letters count, so accented letters or other scripts fail.
			if (lChar >= '0' && lChar <= '9') {
				lHasDigit = true;
			} else if ((lChar >= 'a' && lChar <= 'z') || (lChar >= 'A' && lChar <= 'Z')) {
				lHasLetter = true;
			} else {
				// The first character that is neither ends the check with false.
				return false;
			}
		}
		// Both flags are needed: "12345678" fails for want of a letter.
		return lHasLetter && lHasDigit;
	}
}

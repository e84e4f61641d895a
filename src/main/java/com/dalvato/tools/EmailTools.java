package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.regex.Pattern;

/**
 * This class contains tools used for emails.
 */
public class EmailTools {

    /**
     * Local part: 1..256 letters, digits, dots, underscores or hyphens. Domain: a first label of
     * up to 65 characters, any number of dotted middle labels of up to 26, and a final 2..4 letter
     * label.
     */
    public static final Pattern EMAIL_ADDRESS_PATTERN =
            Pattern.compile("[a-zA-Z0-9\\.\\_\\-]{1,256}"
                            + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                            + "\\.([a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}\\.)*"
                            + "[a-zA-Z]{2,4}");
    
    /**
     * Same shape with lower case only, so any upper-case letter fails.
     */
    public static final Pattern EMAIL_ADDRESS_LOWERCASE_PATTERN =
            Pattern.compile("[a-z0-9\\.\\_\\-]{1,256}"
                            + "\\@" + "[a-z0-9][a-z0-9\\-]{0,64}"
                            + "\\.([a-z0-9][a-z0-9\\-]{0,25}\\.)*"
                            + "[a-z]{2,4}");
    
    /**
     * @param a_Email The email.
     * @return true if email is valid.
     */
    public static boolean isEmailValid(String a_Email) {
        // matches() requires the whole string to fit; a null argument throws NullPointerException.
        return EMAIL_ADDRESS_PATTERN.matcher(a_Email).matches();
    }
    
    /**
     * @param a_Email The email.
     * @return true if email is lowercase and valid.
     */
    public static boolean isEmailValidAndLowercase(String a_Email) {
        return EMAIL_ADDRESS_LOWERCASE_PATTERN.matcher(a_Email).matches();
    }
    
    /**
     * Check that the local part contains fewer than two "-" or "_" in total and no ".."
     * @param a_Email String to check
     * @return True if the email has a local part that passes the check, false other way
     */
    public static boolean isValidCharacters(String a_Email) {
        boolean result = false;
        // No '@' gives false; only the text before the first '@' is checked. "a-b" passes, "a-b_c"
        // fails with two.
        int aChapIndex = a_Email.indexOf('@');
        if (aChapIndex != -1) {
            String name = a_Email.substring(0, aChapIndex);
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", "EmailTools name == " + name);
            int theCount = 0;
            int len = name.length();
            for (int i = 0; i < len; i++) {
                if (name.charAt(i) == '_' || name.charAt(i) == '-') {
                    theCount++;
                }
            }
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", "EmailTools theCount == " + theCount);
            result = theCount < 2 && !name.contains("..");
        }
        
        return result;
    }
}

package com.dalvato.util;

/**
 * Library of static methods available in java and not implemented in advance
 * phone or versa versa.
 * 
 */
public class PlatformLib {

	/**
	 * Get A Simple name from a given class. Same functionation as
	 * Class.getSimpleName implemented in java.
	 * 
	 * @param a_class
	 *            the class.
	 * @return The Class name without package.
	 */
	public static java.lang.String getSimpleName(Class a_class) {
		// Works on the binary name, so a nested class keeps its outer part: "a.B$C" gives "B$C",
		// where Class.getSimpleName gives "C".
		return getSimpleName(a_class.getName());
	}

	/**
	 * Get a simple name from a string describing the class name. Same
	 * functionality as Class.getSimpleName implemented in java.
	 * 
	 * @param a_Name
	 *            Complete name of the class, with the package.
	 * @return The Class name without package.
	 */
	public static java.lang.String getSimpleName(java.lang.String a_Name) {
		java.lang.String resultName;

		final int i = a_Name.lastIndexOf('.');
		// With no dot there is no package, and the name is returned as given: "com.a.Foo" gives
		// "Foo", "Foo" stays "Foo".
		if (i >= 0) {
			resultName = a_Name.substring(i + 1);
		} else {
			resultName = a_Name;
		}

		return resultName;
	}

	/**
	 * Wrapper class for static function of Java's <code>String</code> class.
	 * 
	 * 
	 */
	public static class String {
		/**
		 * Used when using 'format' function in Java. All String.format()
		 * statement should be replace by PlatformLib.String.format(...)
		 * 
		 * @param a_Fromat
		 * @param a_Parameter
		 * @return
		 */
		public static java.lang.String format(java.lang.String a_Fromat,
				java.lang.String a_Parameter) {
			// Only one argument is passed, so the format may contain at most one specifier that
			// consumes an argument.
			return java.lang.String.format(a_Fromat, a_Parameter);
		}
	}

	/**
	 * Wrapper class for static function of Java's <code>Boolean</code> class.
	 * 
	 * 
	 */
	public static class Boolean {
		public static boolean parseBoolean(java.lang.String aValue) {
			// Only "true", in any letter case, gives true; null and every other value give false.
			return java.lang.Boolean.parseBoolean(aValue);
		}

		public static java.lang.String toString(boolean b) {
			return java.lang.Boolean.toString(b);
		}
	}

}

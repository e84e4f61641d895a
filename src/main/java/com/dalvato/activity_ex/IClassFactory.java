package com.dalvato.activity_ex;

/**
 * A step of an activity factory XML may name, in its classFactory attribute, a class implementing
 * this interface instead of the activity class itself: ActivityParserConfig creates it with its
 * no-argument constructor and launches the class it names.
 */
public interface IClassFactory {

	/**
	 * @return the fully qualified name of the activity class to launch
	 */
	String getClassName();
}

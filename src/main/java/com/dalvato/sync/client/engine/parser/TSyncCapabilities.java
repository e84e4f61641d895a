/*
 * Plain data holder for one capability set: a version, a content type, two flags, a list of
 * allowed values and a list of properties, with no behavior.
 */
package com.dalvato.sync.client.engine.parser;

public class TSyncCapabilities
{
	public String	Version;
	public String	ContentType;

	public 			  boolean FieldLevel;
	public 			  boolean SupportStreamHash;
  
	public String [] ValEnums;
	
	public TProperty[]	Properties;

}

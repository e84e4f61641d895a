/*
 * Pairs a public identifier with its starting code page; WbXmlWriter.startDocument compares
 * IdIdentifier to decide whether to write the string form.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * A WBXML document type: its numeric public identifier and the code page its tags start in.
 */
public class TWbXmlExtension
{
	public int	IdIdentifier;
	public int	Extension;

	public TWbXmlExtension(int a_IdIdentifier, int a_Extension)
	{
		super();
		IdIdentifier = a_IdIdentifier;
		Extension = a_Extension;
	}
}

/*
 * Immutable pairing of a name with an object. Both fields are final, set once by the constructor,
 * and neither is checked for null.
 */
package com.dalvato.service;

/**
 * Object a service component publishes, under a name, to the components created after it.
 */
public class ShareObject {

	/** name under which the object is published */
	private final String _name;

	/** the published object */
	private final Object _shareObject;

	public ShareObject(String a_Name, Object a_Object) {
		_name = a_Name;
		_shareObject = a_Object;
	}

	public String getName() {
		return _name;
	}

	public Object getShareObject() {
		return _shareObject;
	}
}

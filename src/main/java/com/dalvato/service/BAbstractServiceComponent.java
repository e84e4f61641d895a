/*
 * Gives service components default behaviour so a subclass overrides only what it needs. The
 * interface onCreate flattens the parsed configuration so that each parameter name maps to its
 * "value" entry, then passes the result to the plain-Map onCreate overload, which subclasses
 * override. The other methods return neutral defaults: started true, no binding, no share object,
 * no database components, and version 5000.
 */
package com.dalvato.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base abstract component to factorise service code.
 */
public abstract class BAbstractServiceComponent implements IServiceComponent {

	// ************************************* CONSTANTS ***********************************
	// ***************************************************************************
	protected final static int DEFAULT_SERVICE_VERSION = 5000;

	// ************************************ SERVICE INTERFACE ****************************
	// ***************************************************************************
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
		// Keep only the "value" entry of each configuration parameter
		Map map = null;
		// A null configuration leads to a null map being passed on, not an empty one.
		if (a_ConfigParams != null) {
			map = new HashMap(a_ConfigParams._parameters.size());
			for (Iterator it = a_ConfigParams._parameters.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				// For example, {"url": {"value": "x", "type": "s"}} becomes {"url": "x"}. Names
				// whose entry is null or has no "value" are dropped.
				Map param = (Map) a_ConfigParams._parameters.get(name);
				if (param != null) {
					if (param.get("value") != null) {
						map.put(name, param.get("value"));
					}
				}
			}
		}
		onCreate(a_ServiceManager, map, a_ShareObjects);
	}

	/**
	 * Subclasses override this overload, which receives the flattened name-to-value map.
	 */
	public void onCreate(IServiceManager a_ServiceManager, Map a_ConfigParams, Map a_ShareObjects) {}
	@Override
	public void onStart(Object a_BundleParams) {}
	/**
	 * Reports started by default, since the empty onStart does no work.
	 */
	@Override
	public boolean isStarted() {return true;}
	@Override
	public Object onBind(Object a_Intent) {return null;}
	@Override
	public ShareObject getShareObject() {return null;}
	@Override
	public List getDatabaseComponents() {return null;}
	@Override
	public void onUIStateChanged(boolean a_bUiEnabled) {}
	@Override
	public int getServiceVersion() {return DEFAULT_SERVICE_VERSION;}
}

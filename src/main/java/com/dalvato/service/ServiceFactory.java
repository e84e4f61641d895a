/*
 * Builds the service components described by the manager's configuration, keeps them in a map
 * keyed by component name and routes lifecycle calls to them. open instantiates each enabled entry
 * by reflection, runs onCreate, then onUpgrade when its stored version differs, then the optional
 * auto-start, and persists the new version; it must run before the start, bind and UI methods,
 * which only see components in the map. Starting goes back through the IServiceManager, which
 * decides the thread, and close destroys and forgets every component in the map.
 */
package com.dalvato.service;

import android.content.Context;

import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// ///////////////////////////////////////////////////////////////////////////
// / CLASS
// ///////////////////////////////////////////////////////////////////////////
public class ServiceFactory {

	// ------------------------------------------------------------------------
	// DECLARATIONS
	// ------------------------------------------------------------------------
	/** all the service components */
	private Map _ServiceComponents;

	/**
	 * Callback into the hosting service for configuration, logging and component starts.
	 */
	private final IServiceManager _ServiceManager;

	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------
	public ServiceFactory(IServiceManager a_ServiceManager) {
		_ServiceManager = a_ServiceManager;
		_ServiceComponents = new HashMap();
	}

	public boolean open(Context a_Context) {

		boolean bOk = false;

		// build the list of services component
		ArrayList listServiceComponentsClass = (ArrayList)_ServiceManager.loadConfig();

		// A null or empty list leaves the factory empty and makes open return false; any non-empty
		// list gives true, even if every entry is disabled or fails to instantiate.
		if ( listServiceComponentsClass != null && listServiceComponentsClass.size() > 0 ) {

			// One map is handed to every onCreate and filled as components are created, so a
			// component finds the share objects of components earlier in the list at creation
			// time, while later ones appear in the same map afterwards.
			Map shareObjects = new HashMap();

			// Fallback previous version for components with no stored entry of their own; -1 when
			// nothing was ever stored.
			int lastVersionCode = PreferencesManager.getInt(a_Context,
					"coreservice", "versionCode",
					-1);

			// create all components
			for ( int i = 0; i < listServiceComponentsClass.size(); i++ ) {

				ServiceParserConfig.TServiceComponentClass service = (ServiceParserConfig.TServiceComponentClass)listServiceComponentsClass	.get(i);

				_ServiceManager.debug("newComponent - onCreate, name = "
						+ service._name + ", enable = " + service._enable
						+ ", class = " + service._class + ", autostart = "
						+ service._autoStart + ", parameters = "
						+ service._parameters);

				// create all components
				if ( service._enable == false ) {
					_ServiceManager.debug("component disable, name = "
							+ service._name);
				} else {

					IServiceComponent component = newServiceComponent(service._class);

					if ( component == null ) {
						_ServiceManager.error("newComponent - impossible to create component be sure that a default constructor exist in "
								+ service._name);
					} else {

						// The alias, when set, replaces the class name as the preferences key, so
						// entries with the same alias share one stored version.
						String classForPublic;
						if (service._alias != null) {
							classForPublic = service._alias;
						} else {
							classForPublic = service._class;
						}
						final int savedVersion = PreferencesManager.getInt(a_Context,
								"SRVSettings", classForPublic,
								-1);
						// Example: no stored entry and a global code of 12 gives 12, and with
						// component version 5000 onUpgrade(12, 5000) runs; with neither stored,
						// onUpgrade(-1, 5000) runs.
						int lastSavedVersion = (savedVersion != -1) ? savedVersion : lastVersionCode;

						final int newVersion = component.getServiceVersion();

						// onCreate comes before onUpgrade and any auto-start, so upgrade code
						// already has the manager, parameters and share objects.
						component.onCreate(_ServiceManager, service._parameters, shareObjects);

						if (lastSavedVersion != newVersion) {
							component.onUpgrade(lastSavedVersion, newVersion);
						}

						// start service if desired
						if ( service._autoStart ) {
							// Auto-start runs synchronously on the calling thread with a null
							// parameter, unlike startComponent.
							component.onStart(null);
						}

						ShareObject shareObject = component.getShareObject();
						// Only share objects with a name and a value are published; a later one
						// with the same name replaces the earlier.
						if (shareObject != null
								&& shareObject.getName() != null
								&& shareObject.getShareObject() != null) {
							shareObjects.put(shareObject.getName(),	shareObject);
						}

						// A duplicate name replaces the earlier component in the map, so close and
						// the start methods no longer reach that instance.
						_ServiceComponents.put(service._name, component);

						// The version is written only after creation and upgrade have returned, so
						// an exception there leaves the old value and the upgrade runs again on
						// the next open.
						if (lastSavedVersion != newVersion) {
							PreferencesManager.setInt(a_Context,
									"SRVSettings",
									classForPublic, newVersion);
						}
					}
				}
			}

			bOk = true;

		}

		return bOk;
	}

	public void close()  {
		if ( _ServiceComponents != null ) {
			// Destroys in HashMap iteration order, which is undefined; clearing afterwards makes a
			// second close do nothing.
			for ( Iterator iter = _ServiceComponents.values().iterator(); iter.hasNext(); ) {
				IServiceComponent component = (IServiceComponent)iter.next();
				component.onDestroy();
			}
			_ServiceComponents.clear();

		}
	}

	private IServiceComponent newServiceComponent(String a_Class) {

		try {
			// Needs a no-argument constructor; a loading or construction failure logs a warning
			// and returns null, which open reports as an error.
			return (IServiceComponent)Class.forName(a_Class).newInstance();
		} catch (IllegalAccessException ex) {
			_ServiceManager.warning("IllegalAccessException : " + ex.toString());
		} catch (InstantiationException ex) {
			_ServiceManager.warning("InstantiationException : " + ex.toString());
		} catch (ClassNotFoundException ex) {
			_ServiceManager.warning("ClassNotFoundException : " + ex.toString());
		}

		return null;
	}

	/**
	 * 
	 * @param a_Intent
	 * @param serviceName
	 * @return true if the component start was requested, false if the name is null,
	 *         the component is unknown or already started
     */
	public boolean startComponent(Object a_Intent, String serviceName) {
		_ServiceManager.debug("start component serviceName " + serviceName);

		// A null name returns false without logging an error.
		if ( serviceName != null ) {
			IServiceComponent component = (IServiceComponent)_ServiceComponents	.get(serviceName);
			if ( component == null ) {
				_ServiceManager	.error("start component serviceName not found" + serviceName);
			} else if ( component.isStarted() == false ) {
				_ServiceManager.debug("start component " + component.getClass()
						.getName());
				// The manager may only queue the start, as DeviceService does, so true means
				// requested, not finished; an immediate second call can still see isStarted false
				// and request again.
				_ServiceManager.startComponent(a_Intent, component);
				return true;
			}
		}
		return false;

	}

	public void startAllComponent(Object a_Intent) {

		for ( Iterator iter = _ServiceComponents.values().iterator(); iter
				.hasNext(); ) {
			IServiceComponent component = (IServiceComponent)iter.next();
			if ( component.isStarted() == false ) {
				_ServiceManager.debug("start component " + component.getClass()
						.getName());
				// The intent argument is not forwarded, so every component receives a null start
				// parameter.
				_ServiceManager.startComponent(null, component);
			}
		}

	}

	/**
	 * 
	 * @param a_Intent
	 * @param a_ServiceName
	 *            null value means find all service components and get the result
	 *            of the first implementation
	 * @return {@link Object}
	 */
	public Object onBind(Object a_Intent, String a_ServiceName) {

		if ( _ServiceComponents != null ) {

			_ServiceManager.debug("onBind component serviceName "
					+ a_ServiceName);

			// With no name, the first component in HashMap iteration order that returns a non-null
			// binder wins, and none is started first.
			if ( a_ServiceName == null ) {

				for ( Iterator iter = _ServiceComponents.values().iterator(); iter.hasNext(); ) {

					IServiceComponent component = (IServiceComponent)iter.next();

					Object obj = component.onBind(a_Intent);
					if ( obj != null ) {
						_ServiceManager.debug("onBind with component " + component.getClass()
								.getName());
						return obj;
					}

				}

			} else {

				IServiceComponent component = (IServiceComponent)_ServiceComponents.get(a_ServiceName);
				if ( component == null ) {
					_ServiceManager	.error("onBind component serviceName not found" + a_ServiceName);
				} else {

					if ( component.isStarted() == false ) {
						_ServiceManager.debug("start component " + component.getClass().getName());
						// Started synchronously before binding so the component is running when
						// its binder is requested.
						_ServiceManager.onStartComponent(a_Intent,component);
					}

					return component.onBind(a_Intent);
				}

			}

		}

		// Reached for an unknown name, when no component returns a binder, or when a named
		// component's onBind itself returns null is handled above.
		return null;
	}

	/**
	 * Forward the UI state to all the components
	 *
	 * @param a_bUiEnabled
	 */
	public void onUIStateChanged(boolean a_bUiEnabled) {

		// Every component is notified, started or not.
		if ( _ServiceComponents != null ) {

			for (Iterator iter = _ServiceComponents.values().iterator(); iter.hasNext();) {
				IServiceComponent component = (IServiceComponent)iter.next();
				component.onUIStateChanged(a_bUiEnabled);
			}

		}

	}
}

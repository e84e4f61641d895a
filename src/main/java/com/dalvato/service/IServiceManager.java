/*
 * Contract for the host that service components run in. Components log through it, obtain its
 * Context and the parsed component list from it, and ask it to start other components, either
 * posted to the main thread or run at once.
 */
package com.dalvato.service;

import java.util.List;

/**
 * Host of the service components: logging, starting components and configuration.
 */
public interface IServiceManager {

	public void debug(String a_Text);

	public void warning(String a_Text);

	public void error(String a_Text);

	/**
	 * Posts the component's onStart to the main thread.
	 */
	public void startComponent(Object a_Intent, IServiceComponent a_Component);

	/**
	 * Runs the component's onStart at once on the caller's thread.
	 */
	public void onStartComponent(Object a_Intent, IServiceComponent a_Component);

	/**
	 * @return the android Context of the host
	 */
	public Object getContext();

	/**
	 * @return the configured components, an ArrayList of ServiceParserConfig.TServiceComponentClass
	 */
	public List loadConfig();
}

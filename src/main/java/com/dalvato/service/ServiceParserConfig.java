/*
 * Collects the services configuration from a stream of element start and end events. Subclasses
 * implement loadAndParse to read their resource and feed each element to startElement and
 * endElement in document order. startElement creates a component record when a component opens and
 * routes parameters either into it or into the currently open list; database elements are stored
 * as they arrive. endElement commits the component and closes any open list. Only one current
 * component and one current list are tracked, so parameter and list elements outside a component
 * are dropped, and tag names match in any letter case.
 */
package com.dalvato.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of the service components and of the core database, built from the element
 * events of the services section:
 *
 * <pre>
 * &lt;database name="file.db"/&gt;                          database file shared by all components
 * &lt;db class="..." alias="..."/&gt;                      IDatabaseComponent created directly
 * &lt;dbcomponent class="..." alias="..."/&gt;             IDatabaseProviderComponent giving database components
 * &lt;component name="..." class="..." enable="true" autostart="false" alias="..."&gt;
 *     &lt;parameter name="..." value="..." .../&gt;
 *     &lt;parameterslist name="..."&gt;
 *         &lt;parameter name="..." value="..." .../&gt;
 *     &lt;/parameterslist&gt;
 * &lt;/component&gt;
 * </pre>
 *
 * A component is enabled unless enable="false" and starts on creation only with
 * autostart="true".
 */
public abstract class ServiceParserConfig {

	// ------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------
	private static final String TAG_DATABASE = "database";
	private static final String TAG_DB = "db";
	private static final String TAG_DB_COMPONENT = "dbcomponent";
	private static final String TAG_COMPONENT = "component";
	private static final String TAG_PARAMETER = "parameter";
	private static final String TAG_PARAMETERS_LIST = "parameterslist";

	private static final String ATTR_NAME = "name";
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_ALIAS = "alias";
	private static final String ATTR_ENABLE = "enable";
	private static final String ATTR_AUTOSTART = "autostart";

	// ------------------------------------------------------------------------
	// NESTED CLASSES
	// ------------------------------------------------------------------------
	/**
	 * A configured service component.
	 */
	public static class TServiceComponentClass {
		/**
		 * Value of the name attribute, null when the attribute is absent.
		 */
		public String _name;
		public boolean _enable;
		public String _class;
		public boolean _autoStart;
		/**
		 * Created together with the component, so it is never null, even for a component without
		 * parameters.
		 */
		public TServiceParameters _parameters = new TServiceParameters();
		public String _alias;
	}

	/**
	 * Parameters of a service component. Each parameter is kept as the map of all its attributes.
	 */
	public static class TServiceParameters {
		/** parameter name to its attributes */
		public Map _parameters = new LinkedHashMap();
		/** list name to (parameter name to its attributes) */
		public Map _parametersList = new LinkedHashMap();

		/**
		 * @return the "value" attribute of the parameter, null if absent
		 */
		public String get(String a_Name) {
			// For example, a parameter with name="port" value="80" returns "80"; other attributes
			// of the parameter are only reachable through the map.
			Map attrs = (Map) _parameters.get(a_Name);
			return (attrs == null) ? null : (String) attrs.get("value");
		}

		/**
		 * @return the "value" attribute of the parameter as an int, a_Default if absent or not a
		 *         number
		 */
		public int getInt(String a_Name, int a_Default) {
			String value = get(a_Name);
			if (value != null) {
				try {
					// Trimmed so that " 80 " parses as 80; "80x", or a value that is empty after
					// trimming, falls back to the default.
					return Integer.parseInt(value.trim());
				} catch (NumberFormatException e) {
					// keep the default
				}
			}
			return a_Default;
		}

		/**
		 * @return the named list, parameter name to its attributes, null if absent
		 */
		public Map getParametersList(String a_ListName) {
			// Returns the stored map itself, so changes a caller makes to it reach the
			// configuration.
			return (Map) _parametersList.get(a_ListName);
		}

		/**
		 * @return the attributes of a parameter of the named list, null if absent
		 */
		public Map getParameters(String a_ListName, String a_Name) {
			Map list = getParametersList(a_ListName);
			// Null both when the list is missing and when the list lacks that parameter.
			return (list == null) ? null : (Map) list.get(a_Name);
		}

		@Override
		public String toString() {
			return "parameters = " + _parameters + ", lists = " + _parametersList;
		}
	}

	/**
	 * A configured database class.
	 */
	public static class TDatabaseComponentClass {
		public String _class;
		public String _alias;

		@Override
		public String toString() {
			return "class = " + _class + ", alias = " + _alias;
		}
	}

	// ------------------------------------------------------------------------
	// DECLARATIONS
	// ------------------------------------------------------------------------
	private final ArrayList<TServiceComponentClass> _serviceComponents = new ArrayList<TServiceComponentClass>();
	/**
	 * dbcomponent entries, in document order.
	 */
	private final ArrayList<TDatabaseComponentClass> _databaseComponents = new ArrayList<TDatabaseComponentClass>();
	/**
	 * db entries, in document order.
	 */
	private final ArrayList<TDatabaseComponentClass> _databases = new ArrayList<TDatabaseComponentClass>();
	/**
	 * A later database element replaces the name from an earlier one.
	 */
	private String _databaseName;

	/** component being read, null outside a component element */
	private TServiceComponentClass _currentComponent;
	/** list being read, null outside a parameterslist element */
	private Map _currentList;

	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------
	/**
	 * Reads the configuration from the given resources.
	 */
	public abstract void loadAndParse(Object a_Resources);

	/**
	 * Returns the internal list, not a copy. It only fills as events are fed in, so read it once
	 * loadAndParse has run.
	 */
	public List<TServiceComponentClass> getServiceComponents() {
		return _serviceComponents;
	}

	public List<TDatabaseComponentClass> getDatabaseComponents() {
		return _databaseComponents;
	}

	public List<TDatabaseComponentClass> getDatabases() {
		return _databases;
	}

	public String getDatabaseName() {
		return _databaseName;
	}

	/**
	 * Start of an element of the services section.
	 */
	protected void startElement(String a_Name, Map a_Attributes) {
		if (TAG_COMPONENT.equalsIgnoreCase(a_Name)) {
			// A component opened while another is still open replaces it; only the component that
			// is current at a closing tag is added.
			_currentComponent = new TServiceComponentClass();
			_currentComponent._name = (String) a_Attributes.get(ATTR_NAME);
			_currentComponent._class = (String) a_Attributes.get(ATTR_CLASS);
			_currentComponent._alias = (String) a_Attributes.get(ATTR_ALIAS);
			// Only "false", in any letter case, disables the component. A missing attribute or any
			// other value leaves it enabled.
			_currentComponent._enable = !"false".equalsIgnoreCase((String) a_Attributes.get(ATTR_ENABLE));
			// Only "true", in any letter case, turns autostart on. A missing attribute (null) or
			// any other value gives false.
			_currentComponent._autoStart = Boolean.parseBoolean((String) a_Attributes.get(ATTR_AUTOSTART));
		} else if (TAG_PARAMETERS_LIST.equalsIgnoreCase(a_Name)) {
			// A list outside a component is ignored and _currentList stays null, so the parameters
			// inside it are dropped as well.
			if (_currentComponent != null) {
				_currentList = new LinkedHashMap();
				// Lists are keyed by name. A second list with the same name replaces the first,
				// while keeping the first one's position in the LinkedHashMap.
				_currentComponent._parameters._parametersList.put(a_Attributes.get(ATTR_NAME), _currentList);
			}
		} else if (TAG_PARAMETER.equalsIgnoreCase(a_Name)) {
			// Inside a list, a parameter goes to that list only, not to the component's plain
			// parameters.
			if (_currentList != null) {
				// The attributes are copied into a new HashMap, so later changes to the caller's
				// map do not reach the stored parameter. A repeated parameter name overwrites the
				// earlier entry.
				_currentList.put(a_Attributes.get(ATTR_NAME), new HashMap(a_Attributes));
			} else if (_currentComponent != null) {
				_currentComponent._parameters._parameters.put(a_Attributes.get(ATTR_NAME), new HashMap(a_Attributes));
			}
		} else if (TAG_DATABASE.equalsIgnoreCase(a_Name)) {
			_databaseName = (String) a_Attributes.get(ATTR_NAME);
		} else if (TAG_DB.equalsIgnoreCase(a_Name)) {
			// db entries name IDatabaseComponent classes and dbcomponent entries name
			// IDatabaseProviderComponent classes, so the two kinds are kept in separate lists.
			_databases.add(newDatabaseComponentClass(a_Attributes));
		} else if (TAG_DB_COMPONENT.equalsIgnoreCase(a_Name)) {
			_databaseComponents.add(newDatabaseComponentClass(a_Attributes));
		}
	}

	/**
	 * End of an element of the services section.
	 */
	protected void endElement(String a_Name) {
		if (TAG_COMPONENT.equalsIgnoreCase(a_Name)) {
			// Guards against a closing tag that has no open component.
			if (_currentComponent != null) {
				_serviceComponents.add(_currentComponent);
			}
			_currentComponent = null;
			// Closing a component also closes any list left open, so no later parameter lands in
			// the old list.
			_currentList = null;
		} else if (TAG_PARAMETERS_LIST.equalsIgnoreCase(a_Name)) {
			_currentList = null;
		}
	}

	/**
	 * Reads class and alias, either of which may be null. Shared by db and dbcomponent elements.
	 */
	private TDatabaseComponentClass newDatabaseComponentClass(Map a_Attributes) {
		TDatabaseComponentClass db = new TDatabaseComponentClass();
		db._class = (String) a_Attributes.get(ATTR_CLASS);
		db._alias = (String) a_Attributes.get(ATTR_ALIAS);
		return db;
	}
}

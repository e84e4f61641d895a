/*
 * Builds a single content provider from the parsed XML config and routes each call to one of
 * several database components by the first segment of the URI path. onCreate creates one
 * CoreDatabaseHelper for the configured database name and instantiates the components. Each
 * component is opened with that shared helper and registered twice: by provider id for routing,
 * and in a component-to-config map. The helper gets that map and passes each component its config
 * entry when the database is opened. delete, getType, insert, query and update share one pattern:
 * missing or unknown ids are logged and yield 0 or null.
 */
package com.dalvato.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Core database provider
 * 
 */
public class CoreDatabaseProvider extends ContentProvider { 

	/** Debug tag **/
	private static final String TAG = "CoreDatabaseProvider - ";
	
	/** The database */
	private CoreDatabaseHelper mOpenHelper;
	
	/** List of components */
	private HashMap<String, IDatabaseComponent> mComponents;

	
	@Override
	public boolean onCreate() {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", "CoreDatabaseProvider - onCreate");

		// Parse the xml config
		DeviceServiceParserConfig parser = new DeviceServiceParserConfig();
		// Keyed by component instance, not by provider id. It is handed to the helper so that the
		// helper's onOpen can give each component its own config entry.
		HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> databasesVersions = new HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass>();
		
		parser.loadAndParse(getContext().getResources());
		
		List<ServiceParserConfig.TDatabaseComponentClass> components = parser.getDatabaseComponents();
		List<ServiceParserConfig.TDatabaseComponentClass> databases = parser.getDatabases();

		// Nothing is built unless the config lists at least one simple database or one split
		// component. In that case mOpenHelper and mComponents stay null and onCreate still returns
		// true.
		if((components != null && !components.isEmpty()) || (databases != null && !databases.isEmpty())) {
			final String databaseName = parser.getDatabaseName();
			if(!TextUtils.isEmpty(databaseName)) {
				// The helper must exist before any component is opened, because
				// openContentProvider passes it to every component's open call.
				mOpenHelper = new CoreDatabaseHelper(getContext(), databaseName);
				// simple components (not split on multiple database, default)
				mComponents = new HashMap<String, IDatabaseComponent>(components.size());
				IDatabaseComponent provider;
				// Simple entries: the class named by each database entry yields exactly one
				// component, registered with that entry.
				for(ServiceParserConfig.TDatabaseComponentClass dbinfo : databases) {
					provider = DeviceService.newDatabaseComponent(dbinfo._class);
					openContentProvider(databasesVersions, dbinfo, provider);
				}
				// complex component split on multiple database
				for(ServiceParserConfig.TDatabaseComponentClass dbinfo : components) {
					// Split entries: the class yields a provider component that lists several
					// IDatabaseComponent instances. All of them are registered against the same
					// config entry.
					IDatabaseProviderComponent compoProvider = DeviceService.newDatabaseProviderComponent(dbinfo._class);
					if(compoProvider != null) {
						List elements = compoProvider.getDatabaseComponents();
						if(elements != null) {
							for(Iterator iter = elements.iterator(); iter.hasNext();) {
								provider = (IDatabaseComponent)iter.next();
								openContentProvider(databasesVersions, dbinfo, provider);
							}
						}
						else {
							Log.e("CLONEPHONE", "CoreDatabaseProvider - onCreate, the component : " + dbinfo + " have no IDatabaseComponent interface");
						}
					}
					else {
						Log.e("CLONEPHONE", "CoreDatabaseProvider - onCreate, impossible to create the component : " + dbinfo);
					}
				}
			}
			else {
				Log.e("CLONEPHONE", "CoreDatabaseProvider - onCreate, no database name.");
			}
			// The map is filled in place by every openContentProvider call above, so the helper
			// receives all registered components at once.
			mOpenHelper.setComponents(databasesVersions);
		}
		return true;
	}

	/**
	 * open and register a database component
	 * 
	 * @param a_ComponentsInfos mapping between component infos and components 
	 * @param a_dbinfo infos for a component
	 * @param a_provider the component to be registered
	 */
	protected void openContentProvider(Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> a_ComponentsInfos, ServiceParserConfig.TDatabaseComponentClass a_dbinfo, IDatabaseComponent a_provider) {
		if(a_provider != null) {
			String providerId = a_provider.getProviderId();
			if(AppConfig.DEBUG) Log.d("CLONEPHONE", "CoreDatabaseProvider - onCreate, new providerId = " + providerId);
			// Every component receives the same helper, so all of them work in the one database
			// named by the config.
			a_provider.open(getContext(), mOpenHelper);
			
			// If two components report the same provider id, the later one replaces the earlier in
			// mComponents and receives all routed calls. Both stay in the config map and both
			// still get onOpen from the helper.
			a_ComponentsInfos.put(a_provider, a_dbinfo);
			mComponents.put(providerId, a_provider);
		}
		else {
			Log.e("CLONEPHONE", "CoreDatabaseProvider - onCreate, impossible to create the component: " + a_dbinfo);
		}
	}
	
	/**
	 * The first path segment is the provider id used for routing. For a URI whose path is
	 * /contacts/5 this returns "contacts". It returns null when the path has no segments.
	 */
	private String getFirstPathSegment(Uri a_Uri) {
		List<String> segments = a_Uri.getPathSegments();
		String segment = null;
		if(segments != null && segments.size() > 0) {
			segment = segments.get(0);
		}
		if(AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "getFirstPathSegment, return " + segment);
		return segment;
	}
	
	@Override
	public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs) {
		if(AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "delete, uri = " + a_Uri + ", where = " + a_Where);
		int rows = 0;
		// Same routing as insert, query, update and getType. When no component matches, 0 rows is
		// returned rather than an error being thrown.
		String providerId = getFirstPathSegment(a_Uri);
		if(providerId != null) {
			IDatabaseComponent provider = mComponents.get(providerId);
			if(provider != null) {
				rows = provider.delete(a_Uri, a_Where, a_WhereArgs);
			}
			else {
				Log.e("CLONEPHONE", TAG + "delete, unknown provider-id = " + providerId);
			}
		}
		else {
			Log.e("CLONEPHONE", TAG + "delete, no provider-id");
		}
		return rows;
	}

	@Override
	public String getType(Uri a_Uri) {
		if(AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "getType, uri = " + a_Uri);
		String type = null;
		String providerId = getFirstPathSegment(a_Uri);
		if(providerId != null) {
			IDatabaseComponent provider = mComponents.get(providerId);
			if(provider != null) {
				// A null type here also means the component itself knows no type for this URI.
				// Callers cannot tell that apart from an unknown provider id.
				type = provider.getType(a_Uri);
			}
			else {
				Log.e("CLONEPHONE", TAG + "getType, unknown provider-id = " + providerId);
			}
		}
		else {
			Log.e("CLONEPHONE", TAG + "getType, no provider-id");
		}
		return type;
	}

	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Contentvalues) {
		if(AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "insert, uri = " + a_Uri + ", value = " + a_Contentvalues);
		Uri uri = null;
		String providerId = getFirstPathSegment(a_Uri);
		if(providerId != null) {
			IDatabaseComponent provider = mComponents.get(providerId);
			if(provider != null) {
				// The returned URI comes unchanged from the component, so its form is decided by
				// each component.
				uri = provider.insert(a_Uri, a_Contentvalues);
			}
			else {
				Log.e("CLONEPHONE", TAG + "insert, unknown provider-id = " + providerId);
			}
		}
		else {
			Log.e("CLONEPHONE", TAG + "insert, no provider-id");
		}
		return uri;
	}

	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
		if(AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "query, uri = " + a_Uri);
		Cursor cr = null;
		String providerId = getFirstPathSegment(a_Uri);
		if(providerId != null) {
			IDatabaseComponent provider = mComponents.get(providerId);
			if(provider != null) {
				cr = provider.query(a_Uri, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
			}
			else {
				// Unlike the other operations, an unknown id is logged only in debug builds. The
				// caller just gets a null cursor.
				if(AppConfig.DEBUG) Log.e("CLONEPHONE", TAG + "query, unknown provider-id = " + providerId);
			}
		}
		else {
			Log.e("CLONEPHONE", TAG + "query, no provider-id");
		}
		return cr;
	}

	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		if(AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "update, uri = " + a_Uri + ", where = " + a_Where + ", value = " + a_Values);
		int rows = 0;
		String providerId = getFirstPathSegment(a_Uri);
		if(providerId != null) {
			IDatabaseComponent provider = mComponents.get(providerId);
			if(provider != null) {
				// The row count is whatever the component reports. An unrouted call counts as 0
				// rows updated.
				rows = provider.update(a_Uri, a_Values, a_Where, a_WhereArgs);
			}
			else {
				Log.e("CLONEPHONE", TAG + "update, unknown provider-id = " + providerId);
			}
		}
		else {
			Log.e("CLONEPHONE", TAG + "update, no provider-id");
		}
		return rows;
	}
	
}

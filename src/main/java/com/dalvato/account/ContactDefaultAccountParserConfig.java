package com.dalvato.account;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AbstractParserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Retrieve default account according to configuration from file
 * "res/xml/default_account.xml". The file is parsed when the instance is
 * created.
 * <br>
 * The class will retrieve contact account according to the phone Manufacturer/Model.
 */
public class ContactDefaultAccountParserConfig extends AbstractParserConfig {

	private static final String TAG = ContactDefaultAccountParserConfig.class.getSimpleName() + " - ";
	
	/** Path of the XML resource file. */
	private static final String DEFAULT_XML = "res/xml/default_account.xml";
	
	private List<DefaultAccount>		_defaultAccounts = new ArrayList<DefaultAccount>();
	private DefaultAccount				_currentDefaultAccount;
	
	/**
	 * Create instance of ContactDefaultAccountParserConfig for a valid
	 * application context and parse value as part of the instance creation.
	 * 
	 * @param a_Context Application valid Context.
	 */
	public ContactDefaultAccountParserConfig(Context a_Context) {
		// Parsing must come after super(), because field initializers such as _defaultAccounts run
		// only once the superclass constructor returns.
		super(a_Context, DEFAULT_XML);
		
		loadAndParse();
	}
	
	@Override
	public void startElement(String a_Name, Map a_Attributes) {
		// Elements other than account are ignored.
		if (a_Name.equalsIgnoreCase("account")) {
			_currentDefaultAccount = new DefaultAccount();
			
			// Attributes that are not present stay null.
			if (a_Attributes.containsKey("manufacturer"))
				_currentDefaultAccount._Manufacturer = (String) a_Attributes.get("manufacturer");
			
			if (a_Attributes.containsKey("model"))
				_currentDefaultAccount._Model = (String) a_Attributes.get("model");

			if (a_Attributes.containsKey("type"))
				_currentDefaultAccount._Type = (String) a_Attributes.get("type");
			
			if (a_Attributes.containsKey("name"))
				_currentDefaultAccount._Name = (String) a_Attributes.get("name");

			// Logged only in debug builds; any of these values may be null.
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "loadAndParse - manufacturer = " + _currentDefaultAccount._Manufacturer);
				Log.d("CLONEPHONE_SRV", TAG + "loadAndParse - model        = " + _currentDefaultAccount._Model);
				Log.d("CLONEPHONE_SRV", TAG + "loadAndParse - type         = " + _currentDefaultAccount._Type);
				Log.d("CLONEPHONE_SRV", TAG + "loadAndParse - name         = " + _currentDefaultAccount._Name);
			}
		}
		
	}

	@Override
	public void endElement(String a_Name) {
		if (a_Name.equalsIgnoreCase("account")) {
			// Accounts are stored at their end tag, in file order.
			_defaultAccounts.add(_currentDefaultAccount);
			_currentDefaultAccount = null;
		}
	}

	@Override
	public void dataElement(String a_Data) {
		// Nothing to do.
	}

	/**
	 * Get DefaultAccount containing information for the default account 
	 * according to manufacturer and model.
	 * The manufacturer and model used should correspond as much as possible to
	 * {@linkplain android.os.Build#MANUFACTURER} and {@linkplain android.os.Build#MODEL}.
	 * @param a_Manufacturer
	 * @param a_Model
	 * @return DefaultAccount corresponding to the manufacturer and model if
	 * that exists, null if information for this manufacturer could not be found.
	 */
	public DefaultAccount getDefaultAccount(String a_Manufacturer, String a_Model) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "getDefaultAccount for manufacturer = " + a_Manufacturer + " and model = " + a_Model);
		}		
		
		DefaultAccount 	oDefaultAccount 	= null;
		
		// The first match in file order wins. Both manufacturer and model must match, ignoring
		// case, so an entry without a model is never returned. A null argument matches nothing.
		for (int i = 0; i < _defaultAccounts.size(); i++) {
			oDefaultAccount = _defaultAccounts.get(i);
			if (oDefaultAccount != null &&
					oDefaultAccount._Manufacturer != null && 
					oDefaultAccount._Manufacturer.equalsIgnoreCase(a_Manufacturer) &&
					oDefaultAccount._Model != null &&
					oDefaultAccount._Model.equalsIgnoreCase(a_Model)) {
				return oDefaultAccount;
			}
		}
		
		return null;		
	}
	
	/**
	 * Representation of the information for the account by default according to a
	 * device manufacturer/model.
	 */
	public class DefaultAccount {
		public String _Manufacturer;	// Device manufacturer.
		public String _Model;			// Device model.
		public String _Type;			// Account type to use as default one for the couple Manufacturer/Model.
		public String _Name;			// Account name to use as default one for the couple Manufacturer/Model.
	}
}

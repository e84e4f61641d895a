package com.dalvato.account;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.ee.clonephone.R;

/**
 * Each loadAndParse call appends to the same list and nothing clears it, so loading a file twice
 * lists its accounts twice.
 */
public class ContactAccountParserConfig 
{
	private static final String TAG = ContactAccountParserConfig.class.getSimpleName() + " - ";
	
	/** Contact account currently being parsed. */
	protected ContactAccount		_currentContactAccountComponent;
	/** List of contact account parsed from xml account file. */
	protected List<ContactAccount> 	_contactaccount = new ArrayList<ContactAccount>();
		
	/**
	 * Use xml file R.xml.account to parse and populate contact account
	 * information.
	 * @param a_Context
	 */
	public void loadAndParse(Context a_Context) {
		loadAndParse(a_Context, R.xml.account);
	}
	
	/**
	 * Load xml from given xml id to be parsed.
	 * @param a_Context
	 * @param a_iXmlResourceId
	 */
	public void loadAndParse(Context a_Context, int a_iXmlResourceId) {
		// Resource id 0 is never a valid resource, so nothing is parsed.
		if (a_iXmlResourceId != 0) {
			XmlResourceParser parser = a_Context.getResources().getXml(a_iXmlResourceId);
			loadAndParse(a_Context, parser);
		}
	}
	
	/**
	 * Load xml to be parsed using their resource name.
	 * @param a_Context valid application context.
	 * @param a_XmlResourceName name of the xml to load as resource to be parsed.
	 */
	public void loadAndParse(Context a_Context, String a_XmlResourceName) {
		if (TextUtils.isEmpty(a_XmlResourceName)) {
			if (AppConfig.DEBUG)
				Log.e("CLONEPHONE_SRV", TAG + "loadAndParse - a_XmlResourceName EMPTY");
		}
		else {
			XmlResourceParser parser;
			try {
				// A missing asset throws IOException, which is logged only in debug builds; the
				// list is left unchanged.
				parser = a_Context.getAssets().openXmlResourceParser(a_XmlResourceName);
				loadAndParse(a_Context, parser);
			} catch (IOException e) {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE_SRV", TAG + "loadAndParse - " + a_XmlResourceName + " not found");
			}
		}
	}
	
	private void loadAndParse(Context a_Context, XmlResourceParser a_Parser) {
		try {
			int eventType = a_Parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (a_Parser.getName().equalsIgnoreCase("account")) {
						_currentContactAccountComponent = parseContactAccount(a_Context, a_Parser);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (a_Parser.getName().equalsIgnoreCase("account")) {
						// An account is stored only at its end tag. An account nested in another
						// makes the outer end tag store null, so readers of the list skip null
						// entries.
						_contactaccount.add(_currentContactAccountComponent);
						_currentContactAccountComponent = null;
					}
				}
				eventType = a_Parser.next();
			}
		} catch (IOException ex) {
			// A parse error stops reading, but accounts already stored are kept.
			Log.e("CLONEPHONE", "loadAndParse", ex);
		} catch (XmlPullParserException ex) {
			Log.e("CLONEPHONE", "loadAndParse", ex);
		}
	}
	
	/**
	 * @return List of all contact account parsed from xml file.
	 * Each ContactAccount in the list may have the following parameters:
	 * <ul>
	 * 	<li>name
	 * 	<li>icon
	 * 	<li>hidden
	 * 	<li>type
	 * 	<li>manufacturer
	 * 	<li>displayLabel 
	 * </ul>
	 * */
	public List<ContactAccount> getContactAccountComponents()
	{
		// Returns the internal list itself, so callers that change its entries change them for
		// every later reader.
		return _contactaccount;
	}
	
	/**
	 * Parse xml file and retrieve information of contact account represented as
	 * xml tag &lt;account&gt;.</br>
	 * Retrieve following attributes:
	 * <li>name
	 * 	<li>icon
	 * 	<li>hidden
	 * 	<li>type
	 * 	<li>manufacturer
	 * 	<li>displayname 
	 * 
	 * @param a_Parser
	 * @return ContactAccount information retrieve from parser when Tag
	 * "account" encounter and parsing finish on this tag.
	 */
	public static ContactAccount parseContactAccount(Context a_Context, XmlResourceParser a_Parser)
	{
		ContactAccount oContactAccountComponent = ContactAccountFactory.createEmpty(a_Context);
		oContactAccountComponent.setNameVisible(false);
		
		String strValue;
		for (int i = 0; i < a_Parser.getAttributeCount(); i++)
		{
			String paramName = a_Parser.getAttributeName(i);
			if (paramName.equalsIgnoreCase("displayname"))
			{
				strValue = a_Parser.getAttributeValue(i);
				// An empty displayname falls back to phone_account_name; an absent one keeps
				// whatever empty() left.
				if (!TextUtils.isEmpty(strValue))
					oContactAccountComponent.displayLabel = strValue;
				else
					oContactAccountComponent.displayLabel = a_Context.getResources().getString(R.string.phone_account_name);
			}
			else if (paramName.equalsIgnoreCase("icon"))
			{
				strValue = a_Parser.getAttributeValue(i);
				
				int resID = -1;
				if (!TextUtils.isEmpty(strValue))
				{
					resID = a_Context.getResources().getIdentifier(strValue, "drawable", a_Context.getPackageName());
				}
				
				// getIdentifier gives 0 for an unknown name, and -1 stays when the attribute is
				// empty; both fall back to icon_phone.
				if (resID > 0)
					oContactAccountComponent.icon = a_Context.getResources().getDrawable(resID);
				else
					oContactAccountComponent.icon = a_Context.getResources().getDrawable(R.drawable.icon_phone);
			}
			else if (paramName.equalsIgnoreCase("name"))
			{
				oContactAccountComponent.name = a_Parser.getAttributeValue(i);
			}
			else if (paramName.equalsIgnoreCase("type"))
			{
				oContactAccountComponent.type = a_Parser.getAttributeValue(i);
			}
			else if (paramName.equalsIgnoreCase("manufacturer"))
			{
				oContactAccountComponent._manufacturer = a_Parser.getAttributeValue(i);
			}
			else if (paramName.equalsIgnoreCase("hidden"))
			{
				// Only "true", in any case, gives true; any other value gives false.
				oContactAccountComponent.hidden = Boolean.parseBoolean(a_Parser.getAttributeValue(i));
			}
		}
		
		return oContactAccountComponent;
	}
}

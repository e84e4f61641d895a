package com.dalvato.sync.client.engine.pim.api;

/**
 * Contact extension constants.
 */
public class ContactEx {
	/** Hash code of the image photo. */
	public static final int X_PHOTO_HASH = 5101;

	/*
	 * Extended JSR 75 PIM Fields
	 */

	/** Social networking friend group field. */
	public static final int X_SN_FRIEND = 5000;

	/** X-UID field. */
	public static final int X_UID = 5020;

	/** X-ON-FAVORITE field. */
	public static final int X_ON_FAVORITE = 1235;

	/** X-PROFILE_FRIEND group field. */
	public static final int X_PROFILE_FRIEND = 5010;

	/** address field. */
	public static final int X_ADDR = 1220;
	/** email field. */
	public static final int X_EMAIL = 1226;
	/** IM field. */
	public static final int X_IM = 1227;
	/** label field. */
	public static final int X_LABEL = 1400;
	/** ablabel field. */
	public static final int X_ABLABEL = 1401;
	/** tel field. */
	public static final int X_TEL = 1225;
	/** server revision. */
	public static final int X_SERVER_REV = 1230;
	/** Revision. */
	public static final int REVISION = 5100;

	/*
	 * End extended JSR 75 PIM Fields
	 */

	/** Starting PIM field number. */
	public static final int X_ADDITIONAL_PIM_START = X_SN_FRIEND;

	/** X-UID field name. */
	public static final String X_UID_NAME = "UID"; //$NON-NLS-1$

	/*
	 * Additionnal fields for contact
	 */

	/** Contact CONTACT_POINT field. */
	public static final int CONTACT_POINT = 1200;

	/** Contact CONTACT_POINT_TEL field. */
	public static final int CONTACT_POINT_TEL = CONTACT_POINT + 1;

	/** Contact CONTACT_POINT_EMAIL field. */
	public static final int CONTACT_POINT_EMAIL = CONTACT_POINT + 2;

	/** Contact CONTACT_POINT_IM field. */
	public static final int CONTACT_POINT_IM = CONTACT_POINT + 3;

	/** Contact CATEGORY field. */
	public static final int CATEGORY = CONTACT_POINT + 100;

	/** Contact IM field. */
	public static final int IM = 1100;

	/** IM protocol mask. */
	public static final int IM_PROTOCOL_MASK = 0xFFF << 20;
	/** ATTR_AIM IM protocol. */
	public static final int IM_ATTR_AIM = 1 << 20;
	/** ATTR_ICQ IM protocol. */
	public static final int IM_ATTR_ICQ = 1 << 21;
	/** ATTR_JABBER IM protocol. */
	public static final int IM_ATTR_JABBER = 1 << 22;
	/** ATTR_MSN IM protocol. */
	public static final int IM_ATTR_MSN = 1 << 23;
	/** ATTR_SSIP IM protocol. */
	public static final int IM_ATTR_SSIP = 1 << 24;
	/** ATTR_WVILLAGE IM protocol. */
	public static final int IM_ATTR_WVILLAGE = 1 << 25;
	/** ATTR_YAHOO IM protocol. */
	public static final int IM_ATTR_YAHOO = 1 << 26;
	/** ATTR_OTHER IM protocol. */
	public static final int IM_ATTR_OTHER = 1 << 27;
	/** ATTR_GOOGLE_TALK IM protocol. */
	public static final int IM_ATTR_GOOGLE_TALK = 1 << 28;
	/** ATTR_QQ IM protocol. */
	public static final int IM_ATTR_QQ = 1 << 29;
	/** ATTR_SKYPE IM protocol. */
	public static final int IM_ATTR_SKYPE = 1 << 30;
	/** ATTR_NETMEETING IM protocol. */
	public static final int IM_ATTR_NETMEETING = -1 << 31;

	/** MyFavorites groupId field. */
	public static final int MYFAVES_ID = 1001;
	/** MyFavorites UI position groupId field. */
	public static final int MYFAVES_UI_POSITION = 1002;
	/** MyFavorites UI position date. */
	public static final int MYFAVES_UI_POSITION_DATE = 1003;
	/** MyFavorites phone number. */
	public static final int MYFAVES_PHONE_NUMBER = 1004;
	/** MyFavorites local icon. */
	public static final int MYFAVES_LOCAL_ICON = 1005;
	/** MyFavorites local icon date. */
	public static final int MYFAVES_LOCAL_ICON_DATE = 1006;
	/** MyFavorites servive id. */
	public static final int MYFAVES_BILL_ID = 1007;
	/** MyFavorites name. */
	public static final int MYFAVES_NAME = 1008;
	/** MyFavorites local icon file name. */
	public static final int MYFAVES_LOCAL_ICON_FILENAME = 1009;

	/** TMO Group */
	public static final int TAGS = CONTACT_POINT + 10;
	/** TMO Group */
	public static final int TAGS_LINKED = CONTACT_POINT + 11;
	/** TMO Group Status */
	public static final int TMO_GROUP_STATUS = CONTACT_POINT + 9;
	/** TMO Group Status: Group id */
	public static final int STATUS_GRP_ID = CONTACT_POINT + 10;
	/** TMO Group Status: MyF id */
	public static final int STATUS_MYF_ID = CONTACT_POINT + 11;
	/** TMO Group Status: Field value */
	public static final int STATUS_VALUE = CONTACT_POINT + 12;
	/** TAG Value */
	public static final int TAG_VALUE = CONTACT_POINT + 1;
	/** TAG Date */
	public static final int TAG_DATE = CONTACT_POINT + 2;
	/** TAG Provider */
	public static final int TAG_PROVIDER = CONTACT_POINT + 3;
	/** TMO Group Change: Group id */
	public static final int CHANGE_GRP_ID = CONTACT_POINT + 14;
	/** TMO Group Change: MyF id */
	public static final int CHANGE_MYF_ID = CONTACT_POINT + 15;
	/** TMO Group Change: Field value */
	public static final int CHANGE_VALUE = CONTACT_POINT + 16;
	/** TMO Group Number */
	public static final int TMO_GROUP_NUMBER = CONTACT_POINT + 5;
	/** TMO Group Number: Group id */
	public static final int NUMBER_GRP_ID = CONTACT_POINT + 6;
	/** TMO Group Number: MyF id */
	public static final int NUMBER_MYF_ID = CONTACT_POINT + 7;
	/** TMO Group Number: Field value */
	public static final int NUMBER_VALUE = CONTACT_POINT + 8;
	/** TMO Group Change */
	public static final int TMO_GROUP_CHANGE = CONTACT_POINT + 13;
	/** User id. */
	public static final int USER_ID = CONTACT_POINT + 15;
	/** Linking status. */
	public static final int LINKING_STATUS = CONTACT_POINT + 16;
	/** TMO Group UIPOS */
	public static final int TMO_GROUP_UIPOS = CONTACT_POINT + 17;
	/** TMO Group UIPOS: Group id */
	public static final int UIPOS_GRP_ID = CONTACT_POINT + 18;
	/** TMO Group UIPOS: MyF id */
	public static final int UIPOS_MYF_ID = CONTACT_POINT + 19;
	/** TMO Group UIPOS: Field value */
	public static final int UIPOS_VALUE = CONTACT_POINT + 20;

	/** Favorite flag. */
	public static final int X_FAVORITE = CATEGORY + 15;
}

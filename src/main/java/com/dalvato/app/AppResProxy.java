/*
 * Maps Android resource identifiers onto fixed names grouped in nested holder classes, so other
 * code can read AppResProxy.layout.login_activity instead of the generated R class of the
 * uk.co.ee.clonephone package. Most fields copy an R constant of the same name. Some copy the
 * constant of a differently named resource, and others are literal 0 or negative numbers that come
 * from no resource at all. The styleable holder keeps literal positions into the attribute arrays
 * exposed at the top of the class. getFont is the only method: it loads typefaces from the app's
 * assets/fonts folder and keeps up to three of them in two parallel static arrays that last for
 * the whole process.
 */
package com.dalvato.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import uk.co.ee.clonephone.R;

/**
 * Resources Proxy.
 */
public class AppResProxy {

	/** Number of cached fonts */
	private static final int NB_FONT = 3;

	/** Tag for log */
	private static final String TAG = "AppResProxy - ";

	/**
	 * Each int[] here is the attribute list that obtainStyledAttributes takes for one custom view.
	 * Assigning an array copies only the reference, so each field is the very same array object as
	 * the R.styleable field it reads, and a write into an element here is seen through R.styleable
	 * too. Positions inside these arrays come from the literal constants in the styleable holder
	 * near the end of the class. Those literals must agree with the order the resource compiler
	 * gave each array.
	 */
	public static final int[] styleable_TabItem = R.styleable.TabItem;
	public static final int[] styleable_BDrawableButton = R.styleable.BDrawableButton;
	public static final int[] styleable_BImageButton = R.styleable.BImageButton;
	public static final int[] styleable_BNavBar = R.styleable.BNavBar;
	public static final int[] styleable_ButtonGridLayout = R.styleable.ButtonGridLayout;
	public static final int[] styleable_MyTextView = R.styleable.MyTextView;
	public static final int[] styleable_MyListView = R.styleable.MyListView;
	public static final int[] styleable_StatusBar = R.styleable.StatusBar;
	/**
	 * Like the other entries in this block, the value is the array itself, not an index. Code that
	 * wants one attribute's slot combines this array with a constant such as MyRadioButton_tabMode
	 * from the styleable holder below.
	 */
	public static final int[] styleable_MyRadioButton = R.styleable.MyRadioButton;
	public static final int[] styleable_BubbleTextView = R.styleable.BubbleTextView;
	public static final int[] styleable_ToolbarWidget = R.styleable.ToolbarWidget;
	public static final int[] styleable_EcoGallery = R.styleable.EcoGallery;
	public static final int[] styleable_CustomAbsSpinner = R.styleable.CustomAbsSpinner;

	/**
	 * A holder's static or non-static declaration does not change how callers reach it. Every
	 * field in every holder is static, so AppResProxy.menu.main and AppResProxy.raw.alarm are both
	 * read through the class name and need no instance of AppResProxy or of the holder.
	 */
	public static class menu {
		/**
		 * Menu resource ids, the kind MenuInflater.inflate takes together with the Menu to fill.
		 * main and main_sync are separate resources, so inflating one does not bring in the items
		 * of the other.
		 */
		public static final int main = R.menu.main;
		public static final int main_sync = R.menu.main_sync;
	}

	/**
	 * Raw resource ids, read as bytes through Resources.openRawResource. Each call to
	 * openRawResource returns a new InputStream that the caller has to close; the id itself
	 * carries no data.
	 */
	public class raw {
		public static final int alarm = R.raw.alarm;
		public static final int legal_notice = R.raw.legal_notice;
	}
	/**
	 * Style resource ids, copied one for one from R.style. A style id is what setTheme or a style
	 * parameter such as PopupWindow.setAnimationStyle accepts. It is not a set of values that can
	 * be read from the field directly.
	 */
	public class style {
		public static final int CustomActivityTheme = R.style.CustomActivityTheme;
		public static final int Animation_TypingFilter = R.style.Animation_TypingFilter;
		public static final int Animation_TypingFilterRestore = R.style.Animation_TypingFilterRestore;
	}

	/**
	 * Animation resource ids in next/prev and in/out pairs. Activity.overridePendingTransition
	 * takes the entering animation first and the exiting one second, so an in field goes first and
	 * its matching out field second in such a call.
	 */
	public static final class anim {
		public static final int slide_next_in = R.anim.slide_next_in;
		public static final int slide_next_out = R.anim.slide_next_out;
		public static final int slide_prev_in = R.anim.slide_prev_in;
		public static final int slide_prev_out = R.anim.slide_prev_out;
	}

	/**
	 * Dimension resource ids, not sizes. Each must be resolved, for example with
	 * Resources.getDimensionPixelSize, before it is used as a size. Using the field directly as a
	 * size would treat the resource id itself as a number of pixels.
	 */
	public static final class dimen {
		public static final int signup_tc_padding_right = R.dimen.signup_tc_padding_right;
		public static final int panel_drawable_padding = R.dimen.panel_drawable_padding;
		public static final int text_add_photo = R.dimen.text_add_photo;
		public static final int thumbnail_size = R.dimen.thumbnail_size;
		public static final int thumbnail_spacing = R.dimen.thumbnail_spacing;
	}

	/**
	 * View ids, used with findViewById and compared with View.getId in click handlers. Most copy
	 * R.id constants, one reuses another view's id, and some are 0 or negative literals. Fields
	 * that share a value cannot both be case labels of one switch, because Java rejects duplicate
	 * case constants, and a getId comparison cannot tell them apart.
	 */
	public class id {
		public static final int backspace = R.id.backspace;
		/**
		 * These three, and pound, star and digits further down, are negative literals not taken
		 * from R.id. Ids generated for this app's package are positive, so none of these can match
		 * a view inflated from a layout. A view carries one of them only if code assigns it with
		 * setId. The values -20, -21 and -22 differ from each other, so a handler can still tell
		 * the three apart.
		 */
		public static final int dialer_button_call = -21;
		public static final int dialer_button_latest = -20;
		public static final int dialer_button_save = -22;
		public static final int button_left = R.id.button_left;
		public static final int button_right = R.id.button_right;
		public static final int buyMoreLink = R.id.buyMoreLink;
		public static final int menu_settings = R.id.menu_settings;
		public static final int menu_faq = R.id.menu_faq;
		public static final int menu_about = R.id.menu_about;
		public static final int backup_reminder_text = R.id.backup_reminder_text;
		public static final int selected_count = R.id.selected_count;
		public static final int popup_secondary_link = R.id.popup_secondary_link;
		public static final int popup_text = R.id.popup_text;
		public static final int popup_title = R.id.popup_title;
		public static final int popup_icon = R.id.popup_icon;
		public static final int webview = R.id.webview;
		public static final int password_send = R.id.password_send;
		public static final int sim_db_title = R.id.sim_db_title;
		public static final int heading1_select_db = R.id.heading1_select_db;
		public static final int heading2 = R.id.heading2;
		public static final int restore_skip_text_setup = R.id.restore_skip_text_setup;
		public static final int restore_skip_tip_text = R.id.restore_skip_tip_text;
		public static final int restore_skip_label = R.id.restore_skip_label;
		/**
		 * The four sync_progress_* ids are independent R.id values. A layout that shows progress
		 * must declare each of them for findViewById to return a view and not null.
		 */
		public static final int sync_progress_item_name = R.id.sync_progress_item_name;
		public static final int sync_progress_label = R.id.sync_progress_label;
		public static final int sync_progress_item_percent = R.id.sync_progress_item_percent;
		public static final int sync_progress_bar = R.id.sync_progress_bar;
		public static final int leave_text_1 = R.id.leave_text_1;
		/**
		 * pound is -11, star is -10 and digits below is -13. They differ from each other and from
		 * the -20 to -22 group, so a map or switch keyed on these six values keeps every key
		 * separate.
		 */
		public static final int pound = -11;
		public static final int star = -10;
		/**
		 * The digit ids are declared zero, then nine down to one, but declaration order has no
		 * effect. Each value is whatever R.id holds, so code must not assume the ten ids are
		 * consecutive or ascending, or derive one digit's id from another by adding or
		 * subtracting.
		 */
		public static final int zero = R.id.zero;
		public static final int nine = R.id.nine;
		public static final int eight = R.id.eight;
		public static final int seven = R.id.seven;
		public static final int six = R.id.six;
		public static final int five = R.id.five;
		public static final int four = R.id.four;
		public static final int three = R.id.three;
		public static final int two = R.id.two;
		public static final int one = R.id.one;
		public static final int scrollview = R.id.scrollview;
		public static final int mode_title = R.id.mode_title;
		public static final int mode_text = R.id.mode_text;
		public static final int mode = R.id.mode;
		public static final int seek_bar = R.id.seek_bar;
		public static final int seek_text = R.id.seek_text;
		public static final int contact_sources = R.id.contact_sources;
		public static final int headersubtitleText = R.id.headersubtitleText;
		public static final int forgotPasswordLayout = R.id.forgotPasswordLayout;
		public static final int warning_paragraph1 = R.id.warning_paragraph1;
		public static final int warning_heading2 = R.id.warning_heading2;
		public static final int cloneSetup_text_3_1_layout = R.id.cloneSetup_text_3_1_layout;
		public static final int cloneSetup_text_3_1 = R.id.cloneSetup_text_3_1;
		public static final int congratulation_label = R.id.congratulation_label;
		public static final int sectionTitle = R.id.sectionTitle;
		public static final int forgot_password_message = R.id.forgot_password_message;
		public static final int text1 = R.id.text1;
		public static final int radio_group = R.id.radio_group;
		public static final int quikRestoreNoMMLayout = R.id.quikRestoreNoMMLayout;
		public static final int quikRestoreLayout = R.id.quikRestoreLayout;
		public static final int cloneSetup_text_3_layout = R.id.cloneSetup_text_3_layout;
		public static final int cloneSetup_text_3 = R.id.cloneSetup_text_3;
		public static final int changeEmailLayout = R.id.changeEmailLayout;
		/**
		 * password_send1 to password_send6 follow the same rule as the digits. Each value comes
		 * from R.id on its own, so stepping from one field's value to the next by adding 1 does
		 * not reliably reach the next view.
		 */
		public static final int password_send1 = R.id.password_send1;
		public static final int password_send2 = R.id.password_send2;
		public static final int password_send3 = R.id.password_send3;
		public static final int password_send4 = R.id.password_send4;
		public static final int password_send5 = R.id.password_send5;
		public static final int password_send6 = R.id.password_send6;
		public static final int progressbar = R.id.progressbar;
		public static final int clone_setup_layout_1 = R.id.clone_setup_layout_1;
		public static final int clone_setup_layout_2 = R.id.clone_setup_layout_2;
		public static final int icon = R.id.icon;
		public static final int clone_text_1 = R.id.clone_text_1;
		public static final int clone_text_2 = R.id.clone_text_2;
		public static final int clone_text_3 = R.id.clone_text_3;
		public static final int clone_text_4 = R.id.clone_text_4;
		public static final int title = R.id.title;
		public static final int btn_done = R.id.btn_done;
		public static final int viewWebHistoryText = R.id.viewWebHistoryText;
		public static final int change_password = R.id.change_password;
		/**
		 * help_text is bound to the id generated for hello_title, not to one named help_text.
		 * findViewById(AppResProxy.id.help_text) therefore returns the view that a layout declares
		 * as hello_title, and it returns null in a layout that has no such view.
		 */
		public static final int help_text = R.id.hello_title;
		public static final int change_email = R.id.change_email;
		/**
		 * These three hold 0, a value the resource compiler never gives a view id; Android uses 0
		 * as the null resource id. None of them can identify a view from a layout. They also equal
		 * each other and every other 0 field in this holder, namely buttonOk, cropZoneSquare,
		 * buttonCancel, handle, button_back, cropZoneCircle, image and parent.
		 */
		public static final int button_help = 0;
		public static final int button_faq = 0;
		public static final int button_terms = 0;
		public static final int about_text2 = R.id.about_text2;
		public static final int about_text1 = R.id.about_text1;
		public static final int about_title = R.id.about_title;
		/**
		 * one_button_main and start_sync below hold the same id. Of two getId tests, one for each
		 * field, whichever is evaluated first always wins, and the other can never be reached for
		 * that view.
		 */
		public static final int one_button_main = R.id.one_button_main;
		public static final int text_set_lost_phone_number = R.id.text_set_lost_phone_number;
		public static final int text_locate = R.id.text_locate;
		public static final int buttonOk = 0;
		public static final int text9 = R.id.text9;
		public static final int text8 = R.id.text8;
		public static final int text7 = R.id.text7;
		public static final int text6 = R.id.text6;
		/**
		 * cropZoneSquare and cropZoneCircle further down are both 0. Comparing a view id with them
		 * cannot tell one crop zone from the other, and neither matches a view inflated from a
		 * layout.
		 */
		public static final int cropZoneSquare = 0;
		public static final int text_passcode_format_error = R.id.text_passcode_format_error;
		public static final int button_negative = R.id.button_negative;
		public static final int buttonCancel = 0;
		public static final int toast_text = R.id.toast_text;
		/**
		 * digits, like the dialer and key fields above, is a negative literal, so it names no
		 * layout view until code gives some view this id with setId.
		 */
		public static final int digits = -13;
		public static final int text = R.id.text;
		/**
		 * handle holds 0 and so equals every other 0 id in this holder. findViewById(0) finds
		 * nothing among views inflated from layouts, because those carry positive ids.
		 */
		public static final int handle = 0;
		public static final int account_password = R.id.account_password;
		public static final int account_email_text = R.id.account_email_text;
		public static final int restoreTips = R.id.restoreTips;
		public static final int account_login = R.id.account_login;
		public static final int account_password_conf = R.id.account_password_conf;
		public static final int clone_progress_text_3_layout = R.id.clone_progress_text_3_layout;
		public static final int clone_progress_text_3 = R.id.clone_progress_text_3;
		public static final int congratulation_layout = R.id.congratulation_layout;
		public static final int account_new_password_conf = R.id.account_new_password_conf;
		public static final int account_new_password = R.id.account_new_password;
		public static final int changeEmailDoneLayout = R.id.changeEmailDoneLayout;
		public static final int account_email = R.id.account_email;
		public static final int tc_validation = R.id.tc_validation;
		public static final int button_quit = R.id.button_quit;
		public static final int button_decline = R.id.button_decline;
		public static final int inelligible_warning_paragraph3 = R.id.inelligible_warning_paragraph3;
		public static final int inelligible_warning_paragraph2 = R.id.inelligible_warning_paragraph2;
		public static final int insurance_details = R.id.insurance_details;
		public static final int insurance_Text = R.id.insurance_Text;
		public static final int lock_wipe_details = R.id.lock_wipe_details;
		public static final int lock_wipe_Text = R.id.lock_wipe_Text;
		public static final int lockNwipe = R.id.lockNwipe;
		public static final int text_lockNwipe = R.id.text_lockNwipe;
		public static final int locate = R.id.locate;
		public static final int wifi_warning_paragraph1 = R.id.wifi_warning_paragraph1;
		public static final int lost_phone_warning_heading2 = R.id.lost_phone_warning_heading2;
		public static final int lost_phone_warning_paragraph1 = R.id.lost_phone_warning_paragraph1;
		public static final int downgrade_detail = R.id.downgrade_detail;
		public static final int upgrade_text = R.id.upgrade_text;
		public static final int text4_sub = R.id.text4_sub;
		public static final int text3_sub = R.id.text3_sub;
		public static final int text2_sub = R.id.text2_sub;
		public static final int text1_sub = R.id.text1_sub;
		public static final int text2 = R.id.text2;
		public static final int text3 = R.id.text3;
		public static final int text4 = R.id.text4;
		public static final int planType = R.id.planType;
		public static final int history_device = R.id.history_device;
		public static final int viewWebHistoryURL = R.id.viewWebHistoryURL;
		public static final int account_username = R.id.account_username;
		public static final int account_url = R.id.account_url;
		public static final int account = R.id.account;
		public static final int btn_skip_restore = R.id.btn_skip_restore;
		public static final int text5_sub = R.id.text5_sub;
		public static final int text6_sub = R.id.text6_sub;
		public static final int text5 = R.id.text5;
		public static final int bullet_3 = R.id.bullet_3;
		public static final int bullet_2 = R.id.bullet_2;
		/**
		 * pwd_char4 down to pwd_char1 are declared in reverse, which does not affect their values.
		 * Code that walks the four character views must list them by field name, not count from
		 * one value to the next.
		 */
		public static final int pwd_char4 = R.id.pwd_char4;
		public static final int pwd_char3 = R.id.pwd_char3;
		public static final int explanation_text_lockNwipe = R.id.explanation_text_lockNwipe;
		public static final int pwd_char2 = R.id.pwd_char2;
		public static final int pwd_char1 = R.id.pwd_char1;
		public static final int account_url_wifi_text = R.id.account_url_wifi_text;
		public static final int account_url_text = R.id.account_url_text;
		public static final int account_divider = R.id.account_divider;
		public static final int account_url_wifi = R.id.account_url_wifi;
		public static final int sectionTitleTextMain = R.id.sectionTitleTextMain;
		public static final int sectionTitleText2 = R.id.sectionTitleText2;
		public static final int sectionTitleText = R.id.sectionTitleText;
		public static final int button_positive = R.id.button_positive;
		public static final int bullet_4 = R.id.bullet_4;
		public static final int bullet_1 = R.id.bullet_1;
		public static final int headersubtitle = R.id.headersubtitle;
		public static final int storageType = R.id.storageType;
		public static final int buttonmodemanual = R.id.buttonmodemanual;
		public static final int textmodeweekly = R.id.textmodeweekly;
		public static final int textmodemonthly = R.id.textmodemonthly;
		public static final int buttonmodemonthly = R.id.buttonmodemonthly;
		public static final int btn_upgrade = R.id.btn_upgrade;
		public static final int btn_wifi_off = R.id.btn_wifi_off;
		public static final int manageLink = R.id.manageLink;
		public static final int changePasswordDoneLayout = R.id.changePasswordDoneLayout;
		public static final int changePasswordLayout = R.id.changePasswordLayout;
		public static final int syncTips = R.id.syncTips;
		public static final int version = R.id.version;
		public static final int clone_progress_text_1 = R.id.clone_progress_text_1;
		public static final int forgotPasswordDoneLayout = R.id.forgotPasswordDoneLayout;
		public static final int toggle_text = R.id.toggle_text;
		public static final int footer = R.id.footer;
		public static final int toggleButton = R.id.toggleButton;
		public static final int ackg_text_3 = R.id.ackg_text_3;
		public static final int ackg_text_2 = R.id.ackg_text_2;
		public static final int ackg_text_1 = R.id.ackg_text_1;
		public static final int ackg_title = R.id.ackg_title;
		public static final int header_icon = R.id.header_icon;
		public static final int tc_layout = R.id.tc_layout;
		/**
		 * start_sync is bound to the one_button_main id, not to one named start_sync. Both names
		 * therefore refer to the same view in any layout, and a listener registered through one of
		 * them serves the other as well.
		 */
		public static final int start_sync = R.id.one_button_main;
		public static final int panel_warning_layout = R.id.panel_warning_layout;
		public static final int picker_text = R.id.picker_text;
		public static final int toggle_layout = R.id.toggle_layout;
		/**
		 * The three db_status_sync_* ids are distinct R.id values, so each can be a separate case
		 * in a switch over a clicked view's id.
		 */
		public static final int db_status_sync_ok = R.id.db_status_sync_ok;
		public static final int db_status_sync_now = R.id.db_status_sync_now;
		public static final int db_status_sync_later = R.id.db_status_sync_later;
		public static final int phone_locator_details = R.id.phone_locator_details;
		public static final int phone_locator_Text = R.id.phone_locator_Text;
		public static final int login_forgot_password = R.id.login_forgot_password;
		public static final int account_new_email = R.id.account_new_email;
		public static final int account_new_email_cnf = R.id.account_new_email_cnf;
		public static final int automatic_sync_check = R.id.automatic_sync_check;
		public static final int autosync_checkbox = R.id.autosync_checkbox;
		public static final int autosync_relativeLayout = R.id.autosync_relativeLayout;
		public static final int btn_callOwner = R.id.btn_callOwner;
		public static final int btn_clone_now = R.id.btn_clone_now;
		public static final int btn_full_restore = R.id.btn_full_restore;
		public static final int btn_go_to_login = R.id.btn_go_to_login;
		public static final int btn_go_to_setup = R.id.btn_go_to_setup;
		public static final int btn_login = R.id.btn_login;
		public static final int btn_ok = R.id.btn_ok;
		public static final int btn_quick_restore = R.id.btn_quick_restore;
		public static final int btn_reset_passcode = R.id.btn_reset_passcode;
		public static final int btn_restore_later = R.id.btn_restore_later;
		public static final int btn_send = R.id.btn_send;
		public static final int btn_signup = R.id.btn_signup;
		public static final int btn_unlock = R.id.btn_unlock;
		public static final int button_accept = R.id.button_accept;
		/**
		 * button_back holds 0, the null resource id, like the other zero fields in this holder. A
		 * click test against it never matches a view inflated from a layout.
		 */
		public static final int button_back = 0;
		public static final int button_discover = R.id.button_discover;
		public static final int button_dont_remind = R.id.button_dont_remind;
		public static final int button_next = R.id.button_next;
		public static final int button_wifi_settings = R.id.button_wifi_settings;
		/**
		 * The weekday button ids are declared alphabetically, not in week order, and their values
		 * come from R.id. Mapping a button to a day therefore has to go by field name, not by the
		 * numeric order of the ids.
		 */
		public static final int buttondayfriday = R.id.buttondayfriday;
		public static final int buttondaymonday = R.id.buttondaymonday;
		public static final int buttondaysaturday = R.id.buttondaysaturday;
		public static final int buttondaysunday = R.id.buttondaysunday;
		public static final int buttondaythursday = R.id.buttondaythursday;
		public static final int buttondaytuesday = R.id.buttondaytuesday;
		public static final int buttondaywednesday = R.id.buttondaywednesday;
		/**
		 * The mode button ids and the item_mode_* ids further down are separate R.id values even
		 * where their names share a word such as daily or weekly. A handler that tests only one
		 * family will not react to views carrying the other.
		 */
		public static final int buttonmodeatchanges = R.id.buttonmodeatchanges;
		public static final int buttonmodedaily = R.id.buttonmodedaily;
		public static final int buttonmodeweekly = R.id.buttonmodeweekly;
		public static final int calendar_empty = R.id.calendar_empty;
		public static final int calendar_intro = R.id.calendar_intro;
		public static final int calendar_list = R.id.calendar_list;
		public static final int calendar_name = R.id.calendar_name;
		public static final int checkbox = R.id.checkbox;
		/**
		 * cropZoneCircle is 0 and equal to cropZoneSquare, so these two fields cannot serve as two
		 * different switch cases.
		 */
		public static final int cropZoneCircle = 0;
		public static final int daily = R.id.daily;
		public static final int database_animation = R.id.database_animation;
		public static final int database_name = R.id.database_name;
		public static final int database_selection_list = R.id.database_selection_list;
		public static final int date_picker = R.id.date_picker;
		public static final int details = R.id.details;
		public static final int divider = R.id.divider;
		public static final int downgrade_text_1 = R.id.downgrade_text_1;
		public static final int downgrade_text_2 = R.id.downgrade_text_2;
		public static final int downgrade_text_3 = R.id.downgrade_text_3;
		public static final int grid = R.id.grid;
		public static final int heading1_phone_response = R.id.heading1_phone_response;
		public static final int heading2_alreadyUser = R.id.heading2_alreadyUser;
		public static final int heading2_automaticMode = R.id.heading2_automaticMode;
		public static final int heading2_msisdn_info = R.id.heading2_msisdn_info;
		public static final int heading2_newUser = R.id.heading2_newUser;
		public static final int hide_application = R.id.hide_application;
		public static final int history_added_device = R.id.history_added_device;
		public static final int history_added_server = R.id.history_added_server;
		public static final int history_date = R.id.history_date;
		public static final int history_deleted_device = R.id.history_deleted_device;
		public static final int history_deleted_server = R.id.history_deleted_server;
		public static final int history_duration = R.id.history_duration;
		public static final int history_item = R.id.history_item;
		public static final int history_list = R.id.history_list;
		public static final int history_modified_device = R.id.history_modified_device;
		public static final int history_modified_server = R.id.history_modified_server;
		public static final int history_server = R.id.history_server;
		public static final int history_size = R.id.history_size;
		public static final int history_status = R.id.history_status;
		public static final int history_type = R.id.history_type;
		public static final int history_type_text = R.id.history_type_text;
		/**
		 * image holds 0, the null resource id, like the other zero entries in this holder. It
		 * equals parent below, so the two are indistinguishable wherever they are compared.
		 */
		public static final int image = 0;
		public static final int image_background = R.id.image_background;
		public static final int insurance_layout = R.id.insurance_layout;
		public static final int item_mode_at_changes = R.id.item_mode_at_changes;
		public static final int item_mode_daily = R.id.item_mode_daily;
		public static final int item_mode_manual = R.id.item_mode_manual;
		public static final int item_mode_monthly = R.id.item_mode_monthly;
		public static final int item_mode_weekly = R.id.item_mode_weekly;
		public static final int landing_after_wipe_1 = R.id.landing_after_wipe_1;
		public static final int lastCloneText = R.id.lastCloneText;
		public static final int last_sync_date = R.id.last_sync_date;
		public static final int learn_lock_wipe = R.id.learn_lock_wipe;
		public static final int learn_passcode_link = R.id.learn_passcode_link;
		public static final int learn_upgrade = R.id.learn_upgrade;
		public static final int legal_notice_webview = R.id.legal_notice_webview;
		public static final int lock_information_text_1 = R.id.lock_information_text_1;
		public static final int lock_information_text_2 = R.id.lock_information_text_2;
		public static final int lock_information_text_2_1 = R.id.lock_information_text_2_1;
		public static final int lock_information_text_2_2 = R.id.lock_information_text_2_2;
		public static final int lock_information_text_3 = R.id.lock_information_text_3;
		public static final int lock_wipe_check = R.id.lock_wipe_check;
		public static final int lock_wipe_layout = R.id.lock_wipe_layout;
		public static final int login_warning_paragraph1 = R.id.login_warning_paragraph1;
		public static final int mode_list = R.id.mode_list;
		public static final int monthly = R.id.monthly;
		public static final int name = R.id.name;
		public static final int new_phone_detected_1 = R.id.new_phone_detected_1;
		public static final int new_phone_detected_2 = R.id.new_phone_detected_2;
		public static final int new_phone_detected_3 = R.id.new_phone_detected_3;
		public static final int new_phone_detected_label = R.id.new_phone_detected_label;
		public static final int page_state_indicator = R.id.page_state_indicator;
		public static final int panel_auto_clone_layout = R.id.panel_auto_clone_layout;
		public static final int panel_clone_or_history_tips_layout = R.id.panel_clone_or_history_tips_layout;
		public static final int panel_done_1 = R.id.panel_done_1;
		public static final int panel_done_2 = R.id.panel_done_2;
		public static final int panel_done_layout = R.id.panel_done_layout;
		public static final int panel_last_clone_history_layout = R.id.panel_last_clone_history_layout;
		public static final int panel_plan_details_layout = R.id.panel_plan_details_layout;
		public static final int panel_progress_layout = R.id.panel_progress_layout;
		public static final int panel_storage_limit_warning_layout = R.id.panel_storage_limit_warning_layout;
		public static final int panel_storagebar_layout = R.id.panel_storagebar_layout;
		/**
		 * parent is 0 as well. It belongs to the same set of equal zero ids as buttonOk,
		 * buttonCancel, handle, button_back and image.
		 */
		public static final int parent = 0;
		public static final int phone_locator_layout = R.id.phone_locator_layout;
		public static final int phone_response_edit_text = R.id.phone_response_edit_text;
		public static final int phone_response_text = R.id.phone_response_text;
		public static final int photo = R.id.photo;
		public static final int planText = R.id.planText;
		public static final int previous_Button_Link = R.id.previous_Button_Link;
		public static final int reminder = R.id.reminder;
		public static final int roaming = R.id.roaming;
		public static final int screen_header = R.id.screen_header;
		public static final int select_calendar = R.id.select_calendar;
		public static final int separator_device = R.id.separator_device;
		public static final int separator_top = R.id.separator_top;
		public static final int separator_type = R.id.separator_type;
		public static final int setup_Button = R.id.setup_Button;
		public static final int setup_description = R.id.setup_description;
		public static final int setup_image = R.id.setup_image;
		public static final int sizetext = R.id.sizetext;
		public static final int skip_Button_Link = R.id.skip_Button_Link;
		public static final int splash_version = R.id.splash_version;
		public static final int status_not_synced_dbs = R.id.status_not_synced_dbs;
		public static final int status_not_synced_dbs_more_details = R.id.status_not_synced_dbs_more_details;
		public static final int status_not_synced_dbs_title = R.id.status_not_synced_dbs_title;
		public static final int status_synced_dbs = R.id.status_synced_dbs;
		public static final int status_synced_dbs_title = R.id.status_synced_dbs_title;
		public static final int stopAlarm = R.id.stopAlarm;
		public static final int stop_sync = R.id.stop_sync;
		public static final int storageMaxText = R.id.storageMaxText;
		public static final int storageMaxText_animation = R.id.storageMaxText_animation;
		public static final int storageMinText = R.id.storageMinText;
		public static final int storageText = R.id.storageText;
		public static final int storage_bar = R.id.storage_bar;
		public static final int storage_limit_warning_heading2 = R.id.storage_limit_warning_heading2;
		public static final int storage_limit_warning_paragraph1 = R.id.storage_limit_warning_paragraph1;
		public static final int sync_date = R.id.sync_date;
		public static final int sync_history_list = R.id.sync_history_list;
		public static final int sync_status_note = R.id.sync_status_note;
		public static final int term = R.id.term;
		public static final int text7_sub = R.id.text7_sub;
		public static final int text_1 = R.id.text_1;
		public static final int text_enter_password = R.id.text_enter_password;
		public static final int text_reason = R.id.text_reason;
		public static final int textnotification = R.id.textnotification;
		public static final int time = R.id.time;
		public static final int toggle_button = R.id.toggle_button;
		public static final int type = R.id.type;
		public static final int wait_animation = R.id.wait_animation;
		public static final int web_wizard = R.id.web_wizard;
		public static final int weekly = R.id.weekly;
		public static final int welcome_tour = R.id.welcome_tour;
	}
	
	/**
	 * Color resource ids, not ARGB values. They must be resolved with Resources.getColor before
	 * being passed to setTextColor or setBackgroundColor. Passing the id itself would be taken as
	 * a color whose bits are the id.
	 */
	public class color {
		public static final int window_background = R.color.window_background;
		public static final int title_color = R.color.title_color;
		public static final int selected_thumbnail_filter = R.color.selected_thumbnail_filter;
		public static final int contact_bckg = R.color.contact_bckg;
		public static final int music_bckg = R.color.music_bckg;
		public static final int solid_white = R.color.solid_white;
		public static final int video_bckg = R.color.video_bckg;
		public static final int transparent = R.color.transparent;
		public static final int paragraph_text = R.color.paragraph_text;
		public static final int heading1_text = R.color.heading1_text;
		public static final int text_color = R.color.text_color;
		public static final int photo_bckg = R.color.photo_bckg;
		public static final int sms_bckg = R.color.sms_bckg;
		public static final int event_bckg = R.color.event_bckg;
		public static final int link_text_color = R.color.link_text_color;
		/**
		 * solid_grey_dark is 0, which names no color resource. Resolving it through getColor
		 * throws Resources.NotFoundException, while using 0 directly as a color value gives fully
		 * transparent black.
		 */
		public static final int solid_grey_dark = 0;
		public static final int passcode_mismatch_color = R.color.passcode_mismatch_color;
	}

	/**
	 * Layout resource ids, the kind Activity.setContentView and LayoutInflater.inflate take.
	 * Inflating one creates new view objects each time; the id itself holds no views.
	 */
	public class layout {
		public static final int about_activity = R.layout.about_activity;
		public static final int about_notice_activity = R.layout.about_notice_activity;
		/**
		 * image_cropping and add_photo below are 0. No layout has that id, so setContentView or
		 * inflate given either of them cannot produce a view hierarchy and fails with
		 * Resources.NotFoundException.
		 */
		public static final int image_cropping = 0;
		public static final int history_list_item = R.layout.history_list_item;
		public static final int clone_setup_done_activity = R.layout.clone_setup_done_activity;
		public static final int settings_activity = R.layout.settings_activity;
		public static final int faq_activity = R.layout.faq_activity;
		public static final int add_photo = 0;
		/**
		 * section_header_with_out_image and section_header are separate layouts. Views declared in
		 * only one of them are null when looked up in a hierarchy inflated from the other.
		 */
		public static final int section_header_with_out_image = R.layout.section_header_with_out_image;
		public static final int main_sync_activity = R.layout.main_sync_activity;
		public static final int section_header = R.layout.section_header;
		public static final int popup_activity = R.layout.popup_activity;
		public static final int edu_walk_thru_wizard = R.layout.edu_walk_thru_wizard;
		public static final int leave_activity = R.layout.leave_activity;
		public static final int reminder_activity = R.layout.reminder_activity;
		public static final int signup_activity = R.layout.signup_activity;
		public static final int terms_conditions_activity = R.layout.terms_conditions_activity;
		public static final int change_email_activity = R.layout.change_email_activity;
		public static final int toast = R.layout.toast;
		public static final int settings_locate_activity = R.layout.settings_locate_activity;
		public static final int settings_roaming_activity = R.layout.settings_roaming_activity;
		public static final int alarm_activity = R.layout.alarm_activity;
		public static final int auth_needed_activity = R.layout.auth_needed_activity;
		public static final int calendar_selection_activity = R.layout.calendar_selection_activity;
		public static final int calendars_list = R.layout.calendars_list;
		public static final int change_password_activity = R.layout.change_password_activity;
		public static final int clone_setup = R.layout.clone_setup;
		public static final int db_status_activity = R.layout.db_status_activity;
		public static final int discover_activity = R.layout.discover_activity;
		public static final int downgrade_activity = R.layout.downgrade_activity;
		public static final int forgot_password = R.layout.forgot_password;
		public static final int forgot_password_with_cr = R.layout.forgot_password_with_cr;
		public static final int help_activity = R.layout.help_activity;
		public static final int history_list_activity = R.layout.history_list_activity;
		public static final int inelligible_customer = R.layout.inelligible_customer;
		public static final int lock_information_activity = R.layout.lock_information_activity;
		public static final int login_activity = R.layout.login_activity;
		public static final int main_db_list_item = R.layout.main_db_list_item;
		public static final int media_gallery_footer = R.layout.media_gallery_footer;
		public static final int media_gallery_header = R.layout.media_gallery_header;
		public static final int media_gallery_row = R.layout.media_gallery_row;
		public static final int media_selection_activity = R.layout.media_selection_activity;
		public static final int media_thumbnail = R.layout.media_thumbnail;
		public static final int menu_item_separator = R.layout.menu_item_separator;
		public static final int methods_list_dlg = R.layout.methods_list_dlg;
		public static final int methods_list_item = R.layout.methods_list_item;
		public static final int new_phone_detected = R.layout.new_phone_detected;
		/**
		 * notification_progress_bar is a layout id too. Like any layout id here it only says which
		 * XML to inflate, for example into RemoteViews, and carries no view state.
		 */
		public static final int notification_progress_bar = R.layout.notification_progress_bar;
		public static final int restore_skip_activity = R.layout.restore_skip_activity;
		public static final int select_db_activity = R.layout.select_db_activity;
		public static final int select_db_list_item = R.layout.select_db_list_item;
		public static final int set_password_activity = R.layout.set_password_activity;
		public static final int settings_account_activity = R.layout.settings_account_activity;
		public static final int settings_autosync_dayofmonth_activity = R.layout.settings_autosync_dayofmonth_activity;
		public static final int settings_autosync_dayofweek_activity = R.layout.settings_autosync_dayofweek_activity;
		public static final int settings_checker_activity = R.layout.settings_checker_activity;
		public static final int settings_lock_wipe_activity = R.layout.settings_lock_wipe_activity;
		public static final int settings_lost_phone_response_activity = R.layout.settings_lost_phone_response_activity;
		public static final int settings_mode_activity = R.layout.settings_mode_activity;
		public static final int splashscreen_activity = R.layout.splashscreen_activity;
		public static final int sync_history = R.layout.sync_history;
		public static final int sync_history_empty_item = R.layout.sync_history_empty_item;
		public static final int sync_history_full = R.layout.sync_history_full;
		public static final int sync_history_header = R.layout.sync_history_header;
		public static final int sync_history_item = R.layout.sync_history_item;
		public static final int textview = R.layout.textview;
		public static final int two_buttons_bar = R.layout.two_buttons_bar;
		public static final int web_view_wizard = R.layout.web_view_wizard;
		public static final int wifi_activity = R.layout.wifi_activity;
	}

	/**
	 * String resource ids for getString and getText. Most copy the R.string constant of the same
	 * name. Several carry the id of a differently named string, and several are 0, which getString
	 * rejects with Resources.NotFoundException.
	 */
	public class string {
		public static final int restore_skip_setup_text = R.string.restore_skip_setup_text;
		public static final int restore_tips_text_1 = R.string.restore_tips_text_1;
		public static final int turn_wifi_on = R.string.turn_wifi_on;
		public static final int toast_bundle_added = R.string.toast_bundle_added;
		/**
		 * confirm_pincode, added further down and contact_deleted all hold this one id. Each shows
		 * the confirm_pincode text, and the three compare equal.
		 */
		public static final int confirm_pincode = R.string.confirm_pincode;
		public static final int turn_wifi_on_link = R.string.turn_wifi_on_link;
		public static final int enter_pincode = R.string.enter_pincode;
		/**
		 * error_APN_uncorrect is bound to the error_delete_items string, and the
		 * error_delete_items field further down holds that same id. Both display the same text and
		 * cannot be told apart by value.
		 */
		public static final int error_APN_uncorrect = R.string.error_delete_items;
		public static final int error_authentication_text = R.string.error_authentication_text;
		public static final int error_network_unavailable_text = R.string.error_network_unavailable_text;
		public static final int error_tc_not_checked = R.string.error_tc_not_checked;
		public static final int error_email_mismatch = R.string.error_email_mismatch;
		public static final int error_password_mismatch = R.string.error_password_mismatch;
		public static final int error_blank_email = R.string.error_blank_email;
		/**
		 * error_internal, error_no_certificate and popup_internal_error all hold this id. Editing
		 * the error_internal text changes what all three show.
		 */
		public static final int error_internal = R.string.error_internal;
		public static final int service_app_status_started = R.string.service_app_status_started;
		public static final int service_sync_started = R.string.service_sync_started;
		public static final int error_forget_password = R.string.error_forget_password;
		public static final int error_email_format_incorrect = R.string.error_email_format_incorrect;
		public static final int error_password_format_incorrect = R.string.error_password_format_incorrect;
		public static final int error_password_incorrect = R.string.error_password_incorrect;
		public static final int error_password_dont_match = R.string.error_password_dont_match;
		public static final int error_email_already_in_use = R.string.error_email_already_in_use;
		public static final int settings_contact_sources = R.string.settings_contact_sources;
		public static final int settings_header = R.string.settings_header;
		public static final int settings_reminder = R.string.settings_reminder;
		public static final int settings_reminder_text = R.string.settings_reminder_text;
		public static final int settings_locate_header = R.string.settings_locate_header;
		public static final int settings_locate_on = R.string.settings_locate_on;
		public static final int settings_locate_off = R.string.settings_locate_off;
		public static final int setup_lock_wipe = R.string.setup_lock_wipe;
		public static final int setup_lock_wipe_description = R.string.setup_lock_wipe_description;
		public static final int setup_lock_wipe_button = R.string.setup_lock_wipe_button;
		public static final int setup_phone_locator = R.string.setup_phone_locator;
		public static final int setup_phone_locator_description = R.string.setup_phone_locator_description;
		public static final int setup_phone_locator_button = R.string.setup_phone_locator_button;
		public static final int setup_Incomplete = R.string.setup_Incomplete;
		public static final int available = R.string.available;
		public static final int not_available = R.string.not_available;
		/**
		 * updated, backed_up, deleted and failed each point at a string with a different name:
		 * clone_now, backup_header, clone_setup and error_application. What they display is
		 * whatever text those resources hold, so changing the clone_now text, for example, also
		 * changes what updated shows.
		 */
		public static final int updated = R.string.clone_now;
		public static final int backed_up = R.string.backup_header;
		public static final int deleted = R.string.clone_setup;
		public static final int failed = R.string.error_application;
		/**
		 * Server addresses are held as string resources and come back from getString at run time.
		 * The field holds only the id, so the address can differ per resource configuration
		 * without any change to code that reads it.
		 */
		public static final int sync_server_url = R.string.sync_server_url;
		public static final int sync_server_url_wifi = R.string.sync_server_url_wifi;
		public static final int settings_monday = R.string.settings_monday;
		public static final int sync_connecting = R.string.sync_connecting;
		public static final int sync_authenticating = R.string.sync_authenticating;
		public static final int sync_checking_differences = R.string.sync_checking_differences;
		public static final int photo = R.string.photo;
		public static final int video = R.string.video;
		public static final int sync_error_media_storage_access = R.string.sync_error_media_storage_access;
		public static final int stop_sync = R.string.stop_sync;
		public static final int popup_error_title = R.string.popup_error_title;
		public static final int setup_clonephone_button = R.string.setup_clonephone_button;
		public static final int sync_sync_item = R.string.sync_sync_item;
		public static final int setup_clonephone = R.string.setup_clonephone;
		public static final int setup_complete = R.string.setup_complete;
		public static final int setup_clonephone_description = R.string.setup_clonephone_description;
		public static final int clonephone_lower = R.string.clonephone_lower;
		public static final int find_phone_lower = R.string.find_phone_lower;
		public static final int confirm_passcode_reset_new = R.string.confirm_passcode_reset_new;
		public static final int lock_wipe_lower = R.string.lock_wipe_lower;
		public static final int enter_passcode_reset_new = R.string.enter_passcode_reset_new;
		public static final int insurance_lower = R.string.insurance_lower;
		public static final int signup_email_group_send = R.string.signup_email_group_send;
		public static final int clone_text = R.string.clone_text;
		public static final int settings_choose_sync_mode = R.string.settings_choose_sync_mode;
		public static final int sync_error_updating_account = R.string.sync_error_updating_account;
		public static final int leave_text_1 = R.string.leave_text_1;
		public static final int enter_passcode_deactivate = R.string.enter_passcode_deactivate;
		public static final int auth_needed_expired_title = R.string.auth_needed_expired_title;
		public static final int auth_needed_expired_text = R.string.auth_needed_expired_text;
		public static final int auth_needed_never_title = R.string.auth_needed_never_title;
		public static final int auth_needed_never_text = R.string.auth_needed_never_text;
		public static final int auth_needed_header = R.string.auth_needed_header;
		public static final int clone_in_progress = R.string.clone_in_progress;
		public static final int restore_in_progress = R.string.restore_in_progress;
		public static final int pincode_old = R.string.pincode_old;
		public static final int clonephone_my_phone = R.string.clonephone_my_phone;
		public static final int start_clonephone = R.string.start_clonephone;
		public static final int about_text2 = R.string.about_text2;
		public static final int about_url = R.string.about_url;
		public static final int account_text = R.string.account_text;
		public static final int ackg_text_3 = R.string.ackg_text_3;
		/**
		 * These three are 0, as are app_status_*, firstboot_notification_*, more_info_url_* and
		 * the first eight notification_* entries further down. getString(0) throws
		 * Resources.NotFoundException, so a caller has to test for 0 before using any of them for
		 * a lookup.
		 */
		public static final int add_photo_avatar = 0;
		public static final int add_photo_camera = 0;
		public static final int add_photo_camera_album = 0;
		/**
		 * added holds the confirm_pincode id. Text shown through added is the confirm_pincode
		 * text, and added compares equal to confirm_pincode and contact_deleted.
		 */
		public static final int added = R.string.confirm_pincode;
		public static final int alert_message = R.string.alert_message;
		public static final int app_name = R.string.app_name;
		/**
		 * app_status_blacklisted and app_status_roaming are both 0, so they equal each other and
		 * cannot distinguish the two statuses by value.
		 */
		public static final int app_status_blacklisted = 0;
		public static final int app_status_roaming = 0;
		public static final int autosync_off_notification_text = R.string.autosync_off_notification_text;
		/**
		 * backup_help_text is bound to the backup_restore_help_text string, a name different from
		 * the field's own.
		 */
		public static final int backup_help_text = R.string.backup_restore_help_text;
		public static final int backup_help_text_edit_url_available = R.string.backup_help_text_edit_url_available;
		public static final int backup_help_text_edit_url_unavailable = R.string.backup_help_text_edit_url_unavailable;
		public static final int backup_reminder_header = R.string.backup_reminder_header;
		public static final int backup_reminder_text = R.string.backup_reminder_text;
		public static final int btn_restore_done = R.string.btn_restore_done;
		public static final int btn_signup = R.string.btn_signup;
		public static final int button_cancel = R.string.button_cancel;
		public static final int button_continue = R.string.button_continue;
		public static final int button_done = R.string.button_done;
		public static final int button_exit = R.string.button_exit;
		public static final int button_go_to_settings = R.string.button_go_to_settings;
		public static final int button_hide_app = R.string.button_hide_app;
		public static final int button_login = R.string.button_login;
		public static final int button_next = R.string.button_next;
		public static final int button_no = R.string.button_no;
		public static final int button_ok = R.string.button_ok;
		public static final int button_quit = R.string.button_quit;
		public static final int button_resume_sync_negative = R.string.button_resume_sync_negative;
		public static final int button_resume_sync_positive = R.string.button_resume_sync_positive;
		public static final int button_retry = R.string.button_retry;
		public static final int button_save = R.string.button_save;
		public static final int button_set_clone = R.string.button_set_clone;
		public static final int button_skip = R.string.button_skip;
		public static final int button_start = R.string.button_start;
		public static final int button_turn_wifi_on = R.string.button_turn_wifi_on;
		public static final int button_upgrade = R.string.button_upgrade;
		public static final int button_upgrade2 = R.string.button_upgrade2;
		public static final int button_yes = R.string.button_yes;
		public static final int buy_more_url = R.string.buy_more_url;
		public static final int calendar_removed_decided_failed_text = R.string.calendar_removed_decided_failed_text;
		public static final int calendar_removed_decided_text = R.string.calendar_removed_decided_text;
		public static final int calendar_removed_undecided_intro = R.string.calendar_removed_undecided_intro;
		public static final int calendar_selected_name = R.string.calendar_selected_name;
		public static final int change_email_title = R.string.change_email_title;
		public static final int change_password_title = R.string.change_password_title;
		public static final int cloneSetup_text_2 = R.string.cloneSetup_text_2;
		public static final int clone_completed = R.string.clone_completed;
		public static final int clone_event = R.string.clone_event;
		public static final int clone_progress_text_1 = R.string.clone_progress_text_1;
		public static final int clone_text_2 = R.string.clone_text_2;
		public static final int clone_text_2_manually = R.string.clone_text_2_manually;
		public static final int clone_text_3 = R.string.clone_text_3;
		public static final int clone_text_3_manually = R.string.clone_text_3_manually;
		public static final int clone_text_manually = R.string.clone_text_manually;
		public static final int clone_tips_auto_off = R.string.clone_tips_auto_off;
		public static final int clone_tips_auto_on = R.string.clone_tips_auto_on;
		public static final int close_text = R.string.close_text;
		/**
		 * contact resolves to the db_status_title string and contacts to db_status_sync_now. The
		 * two fields differ by one letter but point at unrelated resource names, so their texts
		 * need not be related.
		 */
		public static final int contact = R.string.db_status_title;
		/**
		 * contact_deleted shares the confirm_pincode id with confirm_pincode and added. Any text
		 * change made for one shows up in all three.
		 */
		public static final int contact_deleted = R.string.confirm_pincode;
		public static final int contacts = R.string.db_status_sync_now;
		public static final int database_contact = R.string.database_contact;
		public static final int database_event = R.string.database_event;
		public static final int database_feed = R.string.database_feed;
		public static final int database_file = R.string.database_file;
		public static final int database_message = R.string.database_message;
		public static final int database_music = R.string.database_music;
		public static final int database_photo = R.string.database_photo;
		public static final int database_profile = R.string.database_profile;
		public static final int database_selection_autosync_header = R.string.database_selection_autosync_header;
		public static final int database_selection_autosync_list_title = R.string.database_selection_autosync_list_title;
		public static final int database_selection_restore_header = R.string.database_selection_restore_header;
		public static final int database_selection_restore_list_title = R.string.database_selection_restore_list_title;
		public static final int database_sms = R.string.database_sms;
		public static final int database_sn = R.string.database_sn;
		public static final int database_video = R.string.database_video;
		/**
		 * The dateutils_* entries are separate strings. A caller that builds a relative date picks
		 * one id per case, so each needs its own text in every language the app ships.
		 */
		public static final int dateutils_datetime_prefix = R.string.dateutils_datetime_prefix;
		public static final int dateutils_days_ago = R.string.dateutils_days_ago;
		public static final int dateutils_last_month = R.string.dateutils_last_month;
		public static final int dateutils_last_week = R.string.dateutils_last_week;
		public static final int dateutils_months_ago = R.string.dateutils_months_ago;
		public static final int dateutils_today = R.string.dateutils_today;
		public static final int dateutils_weeks_ago = R.string.dateutils_weeks_ago;
		public static final int dateutils_yesterday = R.string.dateutils_yesterday;
		public static final int downgrade_T1_from_T2 = R.string.downgrade_T1_from_T2;
		public static final int downgrade_T1_from_T3 = R.string.downgrade_T1_from_T3;
		public static final int downgrade_T2 = R.string.downgrade_T2;
		public static final int downgrade_text_1 = R.string.downgrade_text_1;
		public static final int error_account_msisdn_exist = R.string.error_account_msisdn_exist;
		public static final int error_change_email_persistence_error = R.string.error_change_email_persistence_error;
		public static final int error_communication = R.string.error_communication;
		public static final int error_create_location_resource = R.string.error_create_location_resource;
		public static final int error_create_profile = R.string.error_create_profile;
		public static final int error_creating_account_alreadyexist = R.string.error_creating_account_alreadyexist;
		public static final int error_delete_items = R.string.error_delete_items;
		public static final int error_device_not_compliant = R.string.error_device_not_compliant;
		public static final int error_email_not_found = R.string.error_email_not_found;
		public static final int error_email_not_valid = R.string.error_email_not_valid;
		public static final int error_email_not_verify = R.string.error_email_not_verify;
		public static final int error_email_password_mismatch = R.string.error_email_password_mismatch;
		public static final int error_forbidden = R.string.error_forbidden;
		public static final int error_forgot_pass_msisdn_not_registered = R.string.error_forgot_pass_msisdn_not_registered;
		public static final int error_forgot_password_missing_parameter = R.string.error_forgot_password_missing_parameter;
		public static final int error_forgot_password_no_user_found = R.string.error_forgot_password_no_user_found;
		public static final int error_forgot_psw_invalid_msisdn = R.string.error_forgot_psw_invalid_msisdn;
		public static final int error_get_command_list = R.string.error_get_command_list;
		public static final int error_get_location_list = R.string.error_get_location_list;
		public static final int error_get_user = R.string.error_get_user;
		public static final int error_login_msisdn_dont_match = R.string.error_login_msisdn_dont_match;
		public static final int error_login_msisdn_not_registered = R.string.error_login_msisdn_not_registered;
		public static final int error_login_not_found = R.string.error_login_not_found;
		public static final int error_login_password_identical = R.string.error_login_password_identical;
		public static final int error_low_battery_text = R.string.error_low_battery_text;
		public static final int error_message_str = R.string.error_message_str;
		public static final int error_msisdn_not_valid_format = R.string.error_msisdn_not_valid_format;
		public static final int error_msisdn_not_vf = R.string.error_msisdn_not_vf;
		/**
		 * error_no_certificate is bound to the error_internal string, not to one named after it.
		 * error_no_certificate_text on the next line is a different resource.
		 */
		public static final int error_no_certificate = R.string.error_internal;
		public static final int error_no_certificate_text = R.string.error_no_certificate_text;
		public static final int error_no_sim_to_lock_wipe = R.string.error_no_sim_to_lock_wipe;
		public static final int error_password_empty = R.string.error_password_empty;
		public static final int error_password_not_same = R.string.error_password_not_same;
		public static final int error_password_rules = R.string.error_password_rules;
		public static final int error_password_wrong = R.string.error_password_wrong;
		public static final int error_precondition_failed = R.string.error_precondition_failed;
		public static final int error_retrieve_space = R.string.error_retrieve_space;
		public static final int error_roaming_network = R.string.error_roaming_network;
		public static final int error_server_not_responding = R.string.error_server_not_responding;
		public static final int error_server_system_error = R.string.error_server_system_error;
		public static final int error_server_unavailable = R.string.error_server_unavailable;
		public static final int error_sim_swap_forbidden_text = R.string.error_sim_swap_forbidden_text;
		public static final int error_unknown_error = R.string.error_unknown_error;
		public static final int error_unknown_text = R.string.error_unknown_text;
		public static final int error_update_command = R.string.error_update_command;
		public static final int error_update_profile = R.string.error_update_profile;
		public static final int error_user_provisionning = R.string.error_user_provisionning;
		public static final int error_username_empty = R.string.error_username_empty;
		public static final int faq_url = R.string.faq_url;
		/**
		 * firstboot_notification_text and firstboot_notification_title are 0. Resolving either
		 * through getString throws Resources.NotFoundException.
		 */
		public static final int firstboot_notification_text = 0;
		public static final int firstboot_notification_title = 0;
		/**
		 * These hold string resource ids, not font names. getFont below takes the name as a
		 * String, so one of these must first be turned into text with getString before it can be
		 * passed there.
		 */
		public static final int font_arial = R.string.font_arial;
		public static final int font_arial_bold = R.string.font_arial_bold;
		public static final int font_ee_nobblee_bold = R.string.font_ee_nobblee_bold;
		public static final int get_more_storage_url = R.string.get_more_storage_url;
		public static final int header_clone_phone = R.string.header_clone_phone;
		public static final int help_url = R.string.help_url;
		public static final int history_contact = R.string.history_contact;
		public static final int history_device = R.string.history_device;
		public static final int history_event = R.string.history_event;
		public static final int history_photo = R.string.history_photo;
		public static final int history_server = R.string.history_server;
		/**
		 * history_size_kb, history_size_mb and size_bytes further down are separate strings, one
		 * per size unit. A caller that chooses the unit from a byte count chooses the matching id
		 * along with it.
		 */
		public static final int history_size_kb = R.string.history_size_kb;
		public static final int history_size_mb = R.string.history_size_mb;
		public static final int history_sms = R.string.history_sms;
		public static final int history_status_daily_nb_reached = R.string.history_status_daily_nb_reached;
		public static final int history_status_ko = R.string.history_status_ko;
		public static final int history_status_low_battery = R.string.history_status_low_battery;
		public static final int history_status_network_roaming = R.string.history_status_network_roaming;
		public static final int history_status_network_unavailable = R.string.history_status_network_unavailable;
		public static final int history_status_network_wifi = R.string.history_status_network_wifi;
		public static final int history_status_ok = R.string.history_status_ok;
		public static final int history_status_partial_sync = R.string.history_status_partial_sync;
		public static final int history_status_sim_swap_forbidden = R.string.history_status_sim_swap_forbidden;
		public static final int history_status_stopped = R.string.history_status_stopped;
		public static final int history_status_token_expired = R.string.history_status_token_expired;
		public static final int history_type_backup = R.string.history_type_backup;
		public static final int history_type_restore = R.string.history_type_restore;
		public static final int history_video = R.string.history_video;
		public static final int http_status_str = R.string.http_status_str;
		public static final int inelligible_customer_text_2 = R.string.inelligible_customer_text_2;
		public static final int inelligible_customer_text_2_local = R.string.inelligible_customer_text_2_local;
		public static final int initial_locate_setup_no_network_failed = R.string.initial_locate_setup_no_network_failed;
		public static final int initial_setup_no_network_failed = R.string.initial_setup_no_network_failed;
		public static final int item_selected = R.string.item_selected;
		public static final int landing_after_wipe_1 = R.string.landing_after_wipe_1;
		public static final int landing_after_wipe_2 = R.string.landing_after_wipe_2;
		public static final int last_clone_text = R.string.last_clone_text;
		public static final int last_restore_text = R.string.last_restore_text;
		public static final int learn_how_to_lock_wipe_url = R.string.learn_how_to_lock_wipe_url;
		public static final int learn_how_to_upgrade_url = R.string.learn_how_to_upgrade_url;
		public static final int location_goto_settings_activate = R.string.location_goto_settings_activate;
		public static final int location_goto_settings_decline = R.string.location_goto_settings_decline;
		public static final int location_service_must_be_enabled_msg = R.string.location_service_must_be_enabled_msg;
		public static final int lock_n_wipe_new_passcode_saved_toaster = R.string.lock_n_wipe_new_passcode_saved_toaster;
		public static final int lock_wipe_admin_not_set = R.string.lock_wipe_admin_not_set;
		public static final int lock_wipe_not_set = R.string.lock_wipe_not_set;
		public static final int lost_phone_warning_paragraph1 = R.string.lost_phone_warning_paragraph1;
		public static final int manage_data_text = R.string.manage_data_text;
		/**
		 * The two media_local_selection_button_* fields are bound to
		 * media_selection_button_select_all and media_selection_button_select_new, which drop
		 * "local" from the name. No string named media_local_selection_button_* is referenced
		 * here.
		 */
		public static final int media_local_selection_button_select_all = R.string.media_selection_button_select_all;
		public static final int media_local_selection_button_select_new = R.string.media_selection_button_select_new;
		public static final int media_local_selection_text = R.string.media_local_selection_text;
		public static final int media_local_selection_text2 = R.string.media_local_selection_text2;
		public static final int media_local_selection_title_first_backup = R.string.media_local_selection_title_first_backup;
		public static final int media_local_selection_title_next_backup = R.string.media_local_selection_title_next_backup;
		public static final int media_remote_selection_text = R.string.media_remote_selection_text;
		public static final int media_remote_selection_text2 = R.string.media_remote_selection_text2;
		public static final int media_remote_selection_title = R.string.media_remote_selection_title;
		public static final int media_selection_count = R.string.media_selection_count;
		public static final int media_sync_prefix = R.string.media_sync_prefix;
		public static final int message_authentification_failed = R.string.message_authentification_failed;
		public static final int message_db_added = R.string.message_db_added;
		public static final int message_db_deleted = R.string.message_db_deleted;
		public static final int message_delivered = R.string.message_delivered;
		public static final int message_sent = R.string.message_sent;
		public static final int message_unsent = R.string.message_unsent;
		/**
		 * more_info_url_faq, more_info_url_help and more_info_url_terms are 0. faq_url, help_url
		 * and terms_url elsewhere in this holder are separate, non-zero string ids.
		 */
		public static final int more_info_url_faq = 0;
		public static final int more_info_url_help = 0;
		public static final int more_info_url_terms = 0;
		public static final int new_calendar_selected = R.string.new_calendar_selected;
		public static final int new_phone_detected_1 = R.string.new_phone_detected_1;
		public static final int not_synced_dbs_more_details_link = R.string.not_synced_dbs_more_details_link;
		public static final int not_synced_dbs_more_details_text = R.string.not_synced_dbs_more_details_text;
		/**
		 * These eight notification_* entries are 0 and equal to each other. From
		 * notification_cannotsyncschedule_text on, the notification_* fields copy real R.string
		 * ids.
		 */
		public static final int notification_account_db_change_add = 0;
		public static final int notification_account_db_change_del = 0;
		public static final int notification_authneeded_text = 0;
		public static final int notification_authneeded_title = 0;
		public static final int notification_calendar_not_available = 0;
		public static final int notification_calendar_not_selected = 0;
		public static final int notification_calendar_removed_decided = 0;
		public static final int notification_calendar_removed_undecided = 0;
		public static final int notification_cannotsyncschedule_text = R.string.notification_cannotsyncschedule_text;
		public static final int notification_clone_suspended = R.string.notification_clone_suspended;
		public static final int notification_database_client_full = R.string.notification_database_client_full;
		public static final int notification_database_server_full = R.string.notification_database_server_full;
		public static final int notification_discover = R.string.notification_discover;
		public static final int notification_no_connection_title = R.string.notification_no_connection_title;
		public static final int notification_reminder_text = R.string.notification_reminder_text;
		public static final int notification_reminder_title = R.string.notification_reminder_title;
		public static final int ok = R.string.ok;
		public static final int overquota_reached = R.string.overquota_reached;
		public static final int phone_account_name = R.string.phone_account_name;
		public static final int phone_label_home = R.string.phone_label_home;
		public static final int phone_label_mobile = R.string.phone_label_mobile;
		public static final int phone_label_work = R.string.phone_label_work;
		public static final int photo_selection_backup_header = R.string.photo_selection_backup_header;
		public static final int photo_selection_restore_header = R.string.photo_selection_restore_header;
		public static final int photos = R.string.photos;
		public static final int pincode_mismatch = R.string.pincode_mismatch;
		public static final int plan_type_T1 = R.string.plan_type_T1;
		public static final int plan_type_T2 = R.string.plan_type_T2;
		public static final int plan_type_T3 = R.string.plan_type_T3;
		public static final int popup_3g_unavailable = R.string.popup_3g_unavailable;
		public static final int popup_account_blocked = R.string.popup_account_blocked;
		public static final int popup_account_error = R.string.popup_account_error;
		public static final int popup_activate_gps = R.string.popup_activate_gps;
		public static final int popup_admin_unactive = R.string.popup_admin_unactive;
		public static final int popup_backup_time = R.string.popup_backup_time;
		public static final int popup_calendar_not_available = R.string.popup_calendar_not_available;
		public static final int popup_calendar_not_available_confirmation = R.string.popup_calendar_not_available_confirmation;
		public static final int popup_database_client_full = R.string.popup_database_client_full;
		public static final int popup_db_unselected = R.string.popup_db_unselected;
		public static final int popup_email_missing = R.string.popup_email_missing;
		public static final int popup_features_activated = R.string.popup_features_activated;
		public static final int popup_features_deactivated = R.string.popup_features_deactivated;
		public static final int popup_first_use_wifi_activated = R.string.popup_first_use_wifi_activated;
		public static final int popup_internal_error = R.string.error_internal;
		public static final int popup_last_sync_failure = R.string.popup_last_sync_failure;
		public static final int popup_locate_features_deactivated = R.string.popup_locate_features_deactivated;
		public static final int popup_login_missing = R.string.popup_login_missing;
		public static final int popup_low_battery = R.string.popup_low_battery;
		public static final int popup_network_error_reg_ko = R.string.popup_network_error_reg_ko;
		public static final int popup_network_error_reg_ok = R.string.popup_network_error_reg_ok;
		public static final int popup_network_issue = R.string.popup_network_issue;
		public static final int popup_network_issue_wifi_auth = R.string.popup_network_issue_wifi_auth;
		public static final int popup_network_roaming = R.string.popup_network_roaming;
		public static final int popup_no_login = R.string.popup_no_login;
		public static final int popup_no_password = R.string.popup_no_password;
		public static final int popup_password_missing = R.string.popup_password_missing;
		public static final int popup_renew_token_forbidden_error = R.string.popup_renew_token_forbidden_error;
		public static final int popup_restore_time = R.string.popup_restore_time;
		public static final int popup_restore_wifi_unavailable = R.string.popup_restore_wifi_unavailable;
		public static final int popup_roaming = R.string.popup_roaming;
		public static final int popup_server_error = R.string.popup_server_error;
		public static final int popup_single_db_unselected = R.string.popup_single_db_unselected;
		public static final int popup_skip_restore = R.string.popup_skip_restore;
		public static final int popup_sync_interrupted = R.string.popup_sync_interrupted;
		public static final int popup_sync_issue = R.string.popup_sync_issue;
		public static final int popup_sync_unknown_device = R.string.popup_sync_unknown_device;
		public static final int popup_technicalError = R.string.popup_technicalError;
		public static final int popup_user_deactivated = R.string.popup_user_deactivated;
		public static final int product_name = R.string.product_name;
		public static final int quick_restore_completed = R.string.quick_restore_completed;
		public static final int reminder_header = R.string.reminder_header;
		public static final int reset_password_succes = R.string.reset_password_succes;
		public static final int restore_completed = R.string.restore_completed;
		public static final int restore_progress_text_1 = R.string.restore_progress_text_1;
		public static final int restore_skip_t1_setup_text = R.string.restore_skip_t1_setup_text;
		public static final int service_sync_contact = R.string.service_sync_contact;
		public static final int service_sync_label = R.string.service_sync_label;
		/**
		 * The *_format strings are ordinary string ids. Any placeholders they contain are filled
		 * in by the caller, for example through getString with format arguments; the field itself
		 * has no knowledge of them.
		 */
		public static final int settings_dayofmonth_format = R.string.settings_dayofmonth_format;
		public static final int settings_friday = R.string.settings_friday;
		public static final int settings_insurance_header = R.string.settings_insurance_header;
		public static final int settings_lockNwipe_header = R.string.settings_lockNwipe_header;
		public static final int settings_lockNwipe_off = R.string.settings_lockNwipe_off;
		public static final int settings_lockNwipe_on = R.string.settings_lockNwipe_on;
		public static final int settings_mode_at_any_change = R.string.settings_mode_at_any_change;
		public static final int settings_mode_at_every_n_changes_prefix = R.string.settings_mode_at_every_n_changes_prefix;
		public static final int settings_mode_at_every_n_changes_suffix = R.string.settings_mode_at_every_n_changes_suffix;
		public static final int settings_mode_daily = R.string.settings_mode_daily;
		public static final int settings_mode_manual = R.string.settings_mode_manual;
		public static final int settings_mode_monthly = R.string.settings_mode_monthly;
		public static final int settings_mode_monthly_nd = R.string.settings_mode_monthly_nd;
		public static final int settings_mode_monthly_rd = R.string.settings_mode_monthly_rd;
		public static final int settings_mode_monthly_st = R.string.settings_mode_monthly_st;
		public static final int settings_mode_monthly_th = R.string.settings_mode_monthly_th;
		public static final int settings_mode_sync = R.string.settings_mode_sync;
		public static final int settings_mode_sync_header = R.string.settings_mode_sync_header;
		public static final int settings_mode_weekly = R.string.settings_mode_weekly;
		public static final int settings_monthly_format = R.string.settings_monthly_format;
		public static final int settings_phone_locator = R.string.settings_phone_locator;
		public static final int settings_roaming_activated = R.string.settings_roaming_activated;
		public static final int settings_roaming_deactivated = R.string.settings_roaming_deactivated;
		public static final int settings_saturday = R.string.settings_saturday;
		public static final int settings_sunday = R.string.settings_sunday;
		public static final int settings_thursday = R.string.settings_thursday;
		public static final int settings_tuesday = R.string.settings_tuesday;
		public static final int settings_wednesday = R.string.settings_wednesday;
		public static final int settings_weekly_format = R.string.settings_weekly_format;
		public static final int sim_swap = R.string.sim_swap;
		public static final int sim_swap_toast = R.string.sim_swap_toast;
		public static final int size_bytes = R.string.size_bytes;
		public static final int status_no_contact_account = R.string.status_no_contact_account;
		public static final int status_not_synced_db_title = R.string.status_not_synced_db_title;
		public static final int status_sim_db_title = R.string.status_sim_db_title;
		public static final int status_synced_db_title = R.string.status_synced_db_title;
		public static final int storage_limit_warning_almost_reached_1 = R.string.storage_limit_warning_almost_reached_1;
		public static final int storage_limit_warning_almost_reached_2 = R.string.storage_limit_warning_almost_reached_2;
		public static final int storage_limit_warning_reached_1 = R.string.storage_limit_warning_reached_1;
		public static final int storage_limit_warning_reached_2 = R.string.storage_limit_warning_reached_2;
		public static final int sync_backup_suspending = R.string.sync_backup_suspending;
		public static final int sync_cannotrun_lowbattery = R.string.sync_cannotrun_lowbattery;
		public static final int sync_contact_db = R.string.sync_contact_db;
		public static final int sync_done_message = R.string.sync_done_message;
		public static final int sync_done_title = R.string.sync_done_title;
		public static final int sync_event_db = R.string.sync_event_db;
		public static final int sync_file_db = R.string.sync_file_db;
		public static final int sync_finalizing = R.string.sync_finalizing;
		public static final int sync_first_use = R.string.sync_first_use;
		public static final int sync_first_use_toast = R.string.sync_first_use_toast;
		public static final int sync_generic_error_notification = R.string.sync_generic_error_notification;
		public static final int sync_help_text = R.string.sync_help_text;
		public static final int sync_help_text_edit_url_available = R.string.sync_help_text_edit_url_available;
		public static final int sync_help_text_edit_url_unavailable = R.string.sync_help_text_edit_url_unavailable;
		public static final int sync_intializing = R.string.sync_intializing;
		public static final int sync_music_db = R.string.sync_music_db;
		public static final int sync_photo_db = R.string.sync_photo_db;
		public static final int sync_receive_item = R.string.sync_receive_item;
		public static final int sync_receiving = R.string.sync_receiving;
		public static final int sync_reminder_header = R.string.sync_reminder_header;
		public static final int sync_reminder_text = R.string.sync_reminder_text;
		public static final int sync_renew_token = R.string.sync_renew_token;
		public static final int sync_restore_suspending = R.string.sync_restore_suspending;
		public static final int sync_send_item = R.string.sync_send_item;
		public static final int sync_sending = R.string.sync_sending;
		public static final int sync_sms_db = R.string.sync_sms_db;
		public static final int sync_status_note = R.string.sync_status_note;
		public static final int sync_suspended = R.string.sync_suspended;
		public static final int sync_suspended_lowbattery = R.string.sync_suspended_lowbattery;
		public static final int sync_sync_suspending = R.string.sync_sync_suspending;
		public static final int sync_terminated = R.string.sync_terminated;
		public static final int sync_token_expires_soon = R.string.sync_token_expires_soon;
		public static final int sync_video_db = R.string.sync_video_db;
		public static final int terms_agreement = R.string.terms_agreement;
		public static final int terms_agreement_auto = R.string.terms_agreement_auto;
		public static final int terms_url = R.string.terms_url;
		/**
		 * The time_* strings come in singular and plural forms such as time_one_hour and
		 * time_hours. These are plain string ids, not plurals resources, so the caller chooses
		 * between the two by count.
		 */
		public static final int time_hours = R.string.time_hours;
		public static final int time_hours_ago = R.string.time_hours_ago;
		public static final int time_min_ago = R.string.time_min_ago;
		public static final int time_minutes = R.string.time_minutes;
		public static final int time_one_hour = R.string.time_one_hour;
		public static final int time_one_hour_ago = R.string.time_one_hour_ago;
		public static final int time_one_minute = R.string.time_one_minute;
		public static final int time_one_year = R.string.time_one_year;
		public static final int time_seconds = R.string.time_seconds;
		public static final int time_years = R.string.time_years;
		public static final int ui_activity_authenticating_waiting = R.string.ui_activity_authenticating_waiting;
		public static final int update_available_text = R.string.update_available_text;
		public static final int update_critical_text = R.string.update_critical_text;
		public static final int update_title = R.string.update_title;
		public static final int version_prefix = R.string.version_prefix;
		public static final int video_selection_backup_header = R.string.video_selection_backup_header;
		public static final int video_selection_restore_header = R.string.video_selection_restore_header;
		public static final int videos = R.string.videos;
		public static final int web_link = R.string.web_link;
		public static final int web_link_display_name = R.string.web_link_display_name;
		public static final int web_url = R.string.web_url;
		public static final int welcome_header = R.string.welcome_header;
		public static final int welcome_login = R.string.welcome_login;
		public static final int welcome_signup = R.string.welcome_signup;
		public static final int what_is_this_insurance = R.string.what_is_this_insurance;
		public static final int wifi_off_cloneSetup_text_3 = R.string.wifi_off_cloneSetup_text_3;
		public static final int wifi_off_cloneSetup_text_3_1 = R.string.wifi_off_cloneSetup_text_3_1;
		public static final int wifi_on_cloneSetup_text_3 = R.string.wifi_on_cloneSetup_text_3;
	}
	/**
	 * XML resource ids read through Resources.getXml, which returns an XmlResourceParser
	 * positioned before the first tag. Each call parses from the start, and the caller closes the
	 * parser when done.
	 */
	public class xml {
		public static final int account = R.xml.account;
		public static final int activityfactory = R.xml.activityfactory;
		public static final int touractivityfactory = R.xml.touractivityfactory;
		public static final int clonesetup_factory = R.xml.clonesetup_factory;
		public static final int identification_failed_factory = R.xml.identification_failed_factory;
		public static final int auto_login_failed_factory = R.xml.auto_login_failed_factory;
		public static final int excluded_account = R.xml.excluded_account;
		public static final int servicefactory = R.xml.servicefactory;
		/**
		 * Excluded account for edition (none)
		 */
		public static final int excluded_account_for_edition = 0;
	}

	/**
	 * Drawable ids for setImageResource, getDrawable and notification icons. Several point at a
	 * drawable whose name differs from the field's, and some are 0.
	 */
	public class drawable {
		public static final int chevron_aqua = R.drawable.chevron_aqua;
		/**
		 * firstboot_notification is 0 and names no drawable. getDrawable(0) throws
		 * Resources.NotFoundException, while ImageView.setImageResource(0) leaves the view with no
		 * image.
		 */
		public static final int firstboot_notification = 0;
		public static final int bullet_contacts = R.drawable.bullet_contacts;
		public static final int bullet_photos = R.drawable.bullet_photos;
		public static final int bullet_videos = R.drawable.bullet_videos;
		public static final int bullet_music = R.drawable.bullet_music;
		public static final int bullet_events = R.drawable.bullet_events;
		public static final int status_notification = R.drawable.status_notification;
		public static final int link_text_bckg = R.drawable.link_text_bckg;
		/**
		 * The two storage_limit_* fields are bound to the drawables named
		 * shape_storage_limit_*_background, so the resource names carry a prefix that the field
		 * names lack.
		 */
		public static final int storage_limit_almost_reached_background = R.drawable.shape_storage_limit_almost_reached_background;
		public static final int storage_limit_reached_background = R.drawable.shape_storage_limit_reached_background;
		/**
		 * icon_home_24, icon_work_24, icon_mobile_24 and icon_mail_24 are all 0, so they equal one
		 * another and none of them resolves to a drawable.
		 */
		public static final int icon_home_24 = 0;
		public static final int icon_work_24 = 0;
		public static final int icon_mobile_24 = 0;
		public static final int icon_mail_24 = 0;
		/**
		 * The three setup_* image fields point at the placeholder_clone_phone,
		 * placeholder_lock_and_wipe and placeholder_find_my_phone drawables. Replacing those
		 * drawables changes the images these fields give.
		 */
		public static final int setup_clonephone_image = R.drawable.placeholder_clone_phone;
		public static final int setup_lock_wipe_button_image = R.drawable.placeholder_lock_and_wipe;
		public static final int setup_phone_locator_image = R.drawable.placeholder_find_my_phone;
		public static final int ic_restore = R.drawable.ic_restore;
		public static final int ic_yourclone28x28px = R.drawable.ic_yourclone28x28px;
		public static final int icon_phone = R.drawable.icon_phone;
		/**
		 * icon_status_bar and icon_status_bar_warning are different drawables.
		 * icon_status_bar_other, icon_status_bar_warning and notification_indicator_warning all
		 * hold the icon_status_bar_warning id, so those three show the same image.
		 */
		public static final int icon_status_bar = R.drawable.icon_status_bar;
		public static final int icon_status_bar_other = R.drawable.icon_status_bar_warning;
		public static final int ic_alert_red = R.drawable.ic_alert_red;
		public static final int icon_status_bar_warning = R.drawable.icon_status_bar_warning;
		public static final int edu_find_your_phone = R.drawable.edu_find_your_phone;
		public static final int edu_lock_and_wipe = R.drawable.edu_lock_and_wipe;
		public static final int edu_clone_phone = R.drawable.edu_clone_phone;
		public static final int edu_more_storage = R.drawable.edu_more_storage;
		public static final int edu_replacement = R.drawable.edu_replacement;
		/**
		 * From btn_dial_delete to picto_avatar_library, ten consecutive fields are 0. Each names
		 * no drawable and equals the others, so a selector or a comparison cannot distinguish
		 * them.
		 */
		public static final int btn_dial_delete = 0;
		public static final int btn_dial_delete_active = 0;
		public static final int btn_dial_textfield = 0;
		public static final int btn_dial_textfield_active = 0;
		public static final int ic_dial_number = 0;
		public static final int ic_default_video = 0;
		public static final int ic_default_photo = 0;
		public static final int picto_take_picture = 0;
		public static final int picto_photos_contact = 0;
		public static final int picto_avatar_library = 0;
		/**
		 * splash_screen_background is bound to the drawable named splash_screen.
		 */
		public static final int splash_screen_background = R.drawable.splash_screen;
		public static final int notification_indicator_warning = R.drawable.icon_status_bar_warning;
		public static final int ic_alert_yellow = R.drawable.ic_alert_yellow;
		public static final int imageplaceholder_fully_loaded = R.drawable.imageplaceholder_fully_loaded;
		public static final int imageplaceholder_lite = R.drawable.imageplaceholder_lite;
		public static final int imageplaceholder_loaded = R.drawable.imageplaceholder_loaded;
		/**
		 * Each on/off pair here is two separate drawables with their own ids. A view that shows a
		 * checked state switches between the two members of one pair; the pairs share no ids with
		 * each other.
		 */
		public static final int indicator_circle_on = R.drawable.indicator_circle_on;
		public static final int indicator_circle_off = R.drawable.indicator_circle_off;
		public static final int photos_checkbox_on = R.drawable.photos_checkbox_on;
		public static final int photos_checkbox_off = R.drawable.photos_checkbox_off;
		public static final int contacts_checkbox_on = R.drawable.contacts_checkbox_on;
		public static final int contacts_checkbox_off = R.drawable.contacts_checkbox_off;
		public static final int videos_checkbox_on = R.drawable.videos_checkbox_on;
		public static final int videos_checkbox_off = R.drawable.videos_checkbox_off;
		public static final int events_checkbox_on = R.drawable.events_checkbox_on;
		public static final int events_checkbox_off = R.drawable.events_checkbox_off;
		public static final int music_checkbox_on = R.drawable.music_checkbox_on;
		public static final int music_checkbox_off = R.drawable.music_checkbox_off;
		/**
		 * These two entries are 0 and name no drawable.
		 */
		public static final int media_check_on = 0;
		public static final int media_check_off = 0;
		/**
		 * avatar_default_man and its _thumbnail form are two separate drawables. Choosing the
		 * thumbnail does not scale the other image; it loads a different resource.
		 */
		public static final int avatar_default_man = R.drawable.avatar_default_man;
		public static final int avatar_default_man_thumbnail = R.drawable.avatar_default_man_thumbnail;
		public static final int congratulations_tick = R.drawable.congratulations_tick;
		public static final int my_arrow = R.drawable.my_arrow;
	}

	/**
	 * Array resource ids, read with getStringArray, getIntArray or obtainTypedArray depending on
	 * how each array is declared. A TypedArray from obtainTypedArray must be recycled by its
	 * caller.
	 */
	public class array {
		public static final int databasesToBackup = R.array.databasesToBackup;
		public static final int databasesToRestore = R.array.databasesToRestore;
		public static final int databasesToRestoreMedia = R.array.databasesToRestoreMedia;
		public static final int databasesToSync = R.array.databasesToSync;
		public static final int databasesForRestoreQuickSync = R.array.databasesForRestoreQuickSync;
		public static final int databasesSelectedForBackup = R.array.databasesSelectedForBackup;
		public static final int databasesForAutoSync = R.array.databasesForAutoSync;
		public static final int databasesForContactSan = R.array.databasesForContactSan;
		public static final int databasesSelectedForAutoSync = R.array.databasesSelectedForAutoSync;
		public static final int valid_mcc_mnc_codes = R.array.valid_mcc_mnc_codes;
		/**
		 * These three fields use snake_case names for resources named in camelCase:
		 * settingMainMenuOrder, settingsOptionMenuOrder and scheduledSyncMenuOrder. Code elsewhere
		 * sees only the field names.
		 */
		public static final int setting_main_menu_order = R.array.settingMainMenuOrder;
		public static final int settings_option_menu_order = R.array.settingsOptionMenuOrder;
		public static final int scheduled_sync_menu_order = R.array.scheduledSyncMenuOrder;
		public static final int databasesRestoreSyncModes = R.array.databasesRestoreSyncModes;
		public static final int databasesBackupSyncModes = R.array.databasesBackupSyncModes;
		public static final int databasesSyncSyncModes = R.array.databasesSyncSyncModes;
		public static final int databasesRestoreQuickSyncModes = R.array.databasesRestoreQuickSyncModes;
		public static final int databasesRestoreMediaSyncModes = R.array.databasesRestoreMediaSyncModes;
	}
	
	/**
	 * Attribute id for a default style, the kind passed as defStyleAttr to a view constructor or
	 * to obtainStyledAttributes. The EcoGallery array above is the matching attribute list.
	 */
	public class attr {
		public static final int ecoGalleryStyle = R.attr.ecoGalleryStyle;
	}
	/**
	 * Positions inside the R.styleable arrays exposed at the top of the class, written as literals
	 * and not read from R. A TypedArray from obtainStyledAttributes(attrs, styleable_X) is read at
	 * these indexes, so each value must equal the slot the resource compiler gave that attribute.
	 * If an attribute is added to or removed from a declare-styleable, R is regenerated but these
	 * numbers are not.
	 */
	public class styleable {
		/**
		 * CustomAbsSpinner_entries is slot 0 of styleable_CustomAbsSpinner. With one named
		 * attribute, that is the first and only position used here.
		 */
		public static final int CustomAbsSpinner_entries = 0;
		/**
		 * For EcoGallery the values run gravity 0, animationDuration 1, unselectedAlpha 2 and
		 * spacing 3. That is the order of slots in the array, not the order of these lines, so
		 * reordering the lines changes nothing, while changing a number reads a different
		 * attribute.
		 */
		public static final int EcoGallery_animationDuration = 1;
		public static final int EcoGallery_gravity = 0;
		public static final int EcoGallery_spacing = 3;
		public static final int EcoGallery_unselectedAlpha = 2;
		public static final int BubbletextView_bckColor = 0;
		/**
		 * There are nine BDrawableButton slots: On at 0 to 2, Off at 3 to 5 and Clicked at 6 to 8,
		 * each group ordered center, right, left. For example, srcRightOff is 4, so getDrawable(4)
		 * on the TypedArray yields the drawable given for that attribute.
		 */
		public static final int BDrawableButton_srcCenterClicked = 6;
		public static final int BDrawableButton_srcCenterOff = 3;
		public static final int BDrawableButton_srcCenterOn = 0;
		public static final int BDrawableButton_srcLeftClicked = 8;
		public static final int BDrawableButton_srcLeftOff = 5;
		public static final int BDrawableButton_srcLeftOn = 2;
		public static final int BDrawableButton_srcRightClicked = 7;
		public static final int BDrawableButton_srcRightOff = 4;
		public static final int BDrawableButton_srcRightOn = 1;
		/**
		 * BImageButton has six slots: On, Off and Clicked at 0 to 2, then the Checked variants at
		 * 3 to 5 in the same order. Each checked slot is its plain slot plus 3; for example, srcOn
		 * is 0 and srcOnChecked is 3.
		 */
		public static final int BImageButton_srcClicked = 2;
		public static final int BImageButton_srcClickedChecked = 5;
		public static final int BImageButton_srcOff = 1;
		public static final int BImageButton_srcOffChecked = 4;
		public static final int BImageButton_srcOn = 0;
		public static final int BImageButton_srcOnChecked = 3;
		/**
		 * BNavBar uses slots 0 to 3: the two buttons first, then the center text, then animation.
		 * Each index only holds while the BNavBar attribute array keeps that order.
		 */
		public static final int BNavBar_animation = 3;
		public static final int BNavBar_buttonLeft = 0;
		public static final int BNavBar_buttonRight = 1;
		public static final int BNavBar_textCenter = 2;
		public static final int ButtonGridLayout_columns = 0;
		public static final int MyTextView_fontName = 0;
		/**
		 * Slots 0 and 1 of the MyListView array have no constant here. The four named attributes
		 * take slots 2 to 5, so reading slot 0 or 1 gets attributes not named in this class.
		 */
		public static final int MyListView_bckg_default = 2;
		public static final int MyListView_bckg_selected = 3;
		public static final int MyListView_bckg_pressed = 4;
		public static final int MyListView_dividerColor = 5;
		public static final int StatusBar_titleText = 0;
		/**
		 * bckDisabled, bottomSelected and textColorDisabled hold -1, which is no slot of the
		 * TabItem array. A TypedArray getter given -1 indexes outside its backing data, so these
		 * values may only be used behind a test that skips the read.
		 */
		public static final int TabItem_bckDisabled = -1;
		/**
		 * The other TabItem slots run from 0 to 11 without gaps: backgrounds 0 to 2 (normal,
		 * selected, pressed), text colors 3 to 5 (normal, selected, pressed), then tag 6, left and
		 * right margins 7 and 8, activity 9, selected 10 and font 11.
		 */
		public static final int TabItem_bckNormal = 0;
		public static final int TabItem_bckPressed = 2;
		public static final int TabItem_bckSelected = 1;
		public static final int TabItem_bottomSelected = -1;
		public static final int TabItem_textColorDisabled = -1;
		public static final int TabItem_textColorNormal = 3;
		public static final int TabItem_textColorPressed = 5;
		public static final int TabItem_textColorSelected = 4;
		public static final int TabItem_tag = 6;
		public static final int TabItem_leftMargin = 7;
		public static final int TabItem_rightMargin = 8;
		public static final int TabItem_activity = 9;
		public static final int TabItem_selected = 10;
		public static final int TabItem_font = 11;
		/**
		 * MyRadioButton_tabMode is slot 0 of styleable_MyRadioButton. ToolbarWidget uses slots 0
		 * to 5: background first, then the four separator corners, then the separator color.
		 */
		public static final int MyRadioButton_tabMode = 0;
		public static final int ToolbarWidget_bckDrawable = 0;
		public static final int ToolbarWidget_sepLeftCorner = 1;
		public static final int ToolbarWidget_sepRightCorner = 2;
		public static final int ToolbarWidget_sepTopCorner = 3;
		public static final int ToolbarWidget_sepBottomCorner = 4;
		public static final int ToolbarWidget_sepColor = 5;
	}

	/**
	 * Arrays of font strings
	 */
	private static String[] arrayFontStr = new String[NB_FONT];

	/**
	 * Arrays of font
	 */
	private static Typeface[] arrayFont = new Typeface[NB_FONT];

	/**
	 * Returns the typeface for the asset fonts/<nomFont>, loading it on the first request and
	 * serving it from the static cache afterwards. It returns null when context is null, when
	 * nomFont is null or empty, when loading yields null, or when all three cache slots already
	 * hold other names. Because the cache is static, a typeface loaded through any Context stays
	 * for the life of the process and is shared by every caller.
	 */
	public static  Typeface getFont(Context context, String nomFont) {
		// res stays null unless a branch below assigns it. Each rejected case therefore ends in a
		// null return and not an exception; only an exception thrown by createFromAsset can leave
		// the method early.
		Typeface res = null;
		if( null == context) {
			// All logging in this method depends on AppConfig.DEBUG. With it off, a rejected call
			// returns null without any trace in the log.
			if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getFont, invalid context");
		} else {
			if(null == nomFont) {
				if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getFont, unknown font");
			} else {
				// An empty name is rejected here, before the cache is touched. This keeps a
				// useless "fonts/" path from being loaded and from taking a slot.
				if(0 != nomFont.length()) {
					int i;
					// Slots fill from index 0 upward and are never emptied, so the cached names
					// form a prefix followed by nulls. Example with the names A.ttf, B.ttf, A.ttf,
					// C.ttf, D.ttf in that order: A is loaded into slot 0, B into slot 1, A is
					// then found at slot 0 and returned, and C goes to slot 2. For D, all three
					// names are compared, none matches, the loop ends with i at 3, and null comes
					// back without a log line.
					for(i = 0 ; i < arrayFontStr.length; i++) {
						// Init of tab is done with null to compare by indice
						if(null == arrayFontStr[i]) {
							// nomFont is appended to "fonts/" as given, so it must be the file
							// name as it sits under assets/fonts. createFromAsset reads the font
							// through the Context's AssetManager. Any exception it throws
							// propagates out of getFont with the slot left unrecorded.
							arrayFont[i] = Typeface.createFromAsset(context.getAssets(), "fonts/" + nomFont);
							// The name is recorded only after a non-null Typeface comes back. On
							// null, arrayFont[i] holds null and arrayFontStr[i] stays null, so the
							// slot remains free and the next call for any name tries to load into
							// this same slot.
							if(null != arrayFont[i]) {
								arrayFontStr[i] = nomFont;
								if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "init, font = " + nomFont);
								res = arrayFont[i];
							} else {
								res = null;
								if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "init, unknown font = " + nomFont);
							}

							// Breaking here ends the search after the first free slot, so one call
							// loads at most one font and fills at most one slot. Without the
							// break, the loop would go on to the next null slot and load the same
							// font there as well.
							break;
						} else {
							// compareTo returns 0 only for identical character sequences, so the
							// match is exact and case-sensitive. For example, Arial.ttf and
							// arial.ttf would take two separate slots, each holding its own
							// Typeface.
							if(0 == nomFont.compareTo(arrayFontStr[i])) {
								res = arrayFont[i];
								break;
							}
						}
					}
				} else {
					if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getFont, unknown font");
				}
			}
		}

		// The caller receives either a cached Typeface or null. Since null stands for every
		// failure case, a caller that needs a font must handle null, for example by keeping the
		// view's current typeface.
		return res;
	}
}

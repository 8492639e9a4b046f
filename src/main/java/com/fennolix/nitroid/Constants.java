/*
 * Holds the application's shared constant values: build switches, Intent action and extra keys,
 * file paths, bit-flag sets for options, notifications and runtime behaviour, status codes, format
 * strings and server defaults. Nothing here has behaviour; other classes read these fields
 * directly. The primitive and String fields with constant initializers are inlined into each class
 * that reads them, so changing one takes effect only in readers that are rebuilt. Several groups
 * are bit masks meant to be combined with | and tested with &. Others, such as appointment
 * statuses, are plain codes compared by equality.
 */
package com.fennolix.nitroid;

import android.webkit.WebSettings;

import java.util.Date;

public class Constants {
	/**
	 * Both switches are compile-time constants, so a test like if (DEBUG_BUILD) in another class
	 * is fixed when that class is built; flipping them affects only classes rebuilt afterwards.
	 */
	public static final boolean DEBUG_BUILD = false;
	public static final boolean FORCE_DEBUG = false;

	/**
	 * Refers forward, by class name, to SOURCE_FENNOLIX; Java allows this because both are
	 * constant fields, so SOURCE is 0 here. It should hold one of the three SOURCE_ codes below.
	 */
	public static final int SOURCE = Constants.SOURCE_FENNOLIX;
	public static final boolean IS_DEMO_BUILD = false;
	
	
	/**
	 * Not a compile-time constant: it is computed when Constants is first initialized, by calling
	 * toString on the platform enum, which gives its name, NORMAL. Reading it therefore also loads
	 * the android.webkit enum at that point.
	 */
	public final static String DEFAULT_TEXT_SIZE = WebSettings.TextSize.NORMAL.toString();
	
	//--- PURCHASE_LOCATION
	public final static String PURCHASE_LOCATION_MARKET_LIC = "License is valid";
	/**
	 * Messages come in sets of three, for a valid licence, a trial and an expired trial, with
	 * MARKET, HAND and ND sets; the MARKET and ND licence texts are identical.
	 */
	public final static String PURCHASE_LOCATION_MARKET_TRIAL = "Free Edition.\nBrought to you by Example Software Inc.";
	public final static String PURCHASE_LOCATION_MARKET_EXPIRED = "Free Edition.\nFull version available in the Market!";
	public final static String PURCHASE_LOCATION_HAND_LIC = "Visit http://www.handango.com for upgrades";
	public final static String PURCHASE_LOCATION_HAND_TRIAL = "All features enabled for trial.\nVisit http://www.handango.com to buy.";
	public final static String PURCHASE_LOCATION_HAND_EXPIRED = "Hope you liked the trial.\nVisit http://www.handango.com to buy.";

	public final static String PURCHASE_LOCATION_ND_LIC = "License is valid";
	public final static String PURCHASE_LOCATION_ND_TRIAL ="All features enabled. (:";
	public final static String PURCHASE_LOCATION_ND_EXPIRED = "Hope you liked the trial.\nFull version available in the Market!";
	
	
	public static final String HANDANGO_SITE_LINK = "http://www.handango.com";
	public static final String MARKET_SITE_LINK = "http://www.android.com/market";
	
	/**
	 * Codes for the SOURCE field above; they are plain values, not bits.
	 */
	public static final int SOURCE_FENNOLIX = 0;
	public static final int SOURCE_HANDANGO = 1;
	public static final int SOURCE_MARKET = 2;

	
	public static final int EVAL_PERIOD_DAYS=5;
	
	//Base date for determining replication
	public static final Date BASE_REPL_DATE = new Date(108 , 11 , 5);
	
	/**
	 * Name and version are separate constants, so raising the version alone leaves the file name,
	 * and therefore the existing file, unchanged.
	 */
	public static final String WINDROID_DB_NAME = "windroid.db";	
	public static final int WINDROID_DB_VERSION = 1;
	
	public static final int CALENDAR_BATCH_SIZE=1000;
	public static final int CONTACT_BATCH_SIZE=10;
	
	/**
	 * Appointment status codes run 0 to 6 without gaps; they are exclusive values, so compare them
	 * with == rather than masking.
	 */
	public static final int APPT_STATUS_ACCEPTED = 0;
	public static final int APPT_STATUS_DECLINED = 1;
	public static final int APPT_STATUS_TENTATIVE = 2;
	public static final int APPT_STATUS_NEEDS_ACTION = 3;
	public static final int APPT_STATUS_DELEGATED = 4;
	public static final int APPT_STATUS_COMPLETED = 5;
	public static final int APPT_STATUS_IN_PROG = 6;
	
	public static final int DEFAULT_AUTO_SNOOZE=5;
			
	/**
	 * Intent action names; Intent matching compares them as exact strings, so a renamed value must
	 * change everywhere the same action is sent or filtered. All but ACTION_START_LICENSE share
	 * the windroid. prefix.
	 */
	public static final String ACTION_VIEW_CALENDAR = "windroid.VIEW_CALENDAR";
	public static final String ACTION_VIEW_CALENDAR_DAY = "windroid.VIEW_CALENDAR_DAY";
	public static final String ACTION_VIEW_ATTACHMENTS = "windroid.VIEW_ATTACHMENTS";
	public static final String ACTION_ADD_ATTACHMENTS = "windroid.ADD_ATTACHMENTS";
	public static final String ACTION_VIEW_MESSAGE = "windroid.VIEW_MESSAGE";
	public static final String ACTION_VIEW_EMAIL_LIST = "windroid.VIEW_EMAILLIST";
	public static final String ACTION_SEND_MAIL = "windroid.SEND_MAIL";
	public static final String ACTION_EDIT_EVENT = "windroid.EDIT_EVENT";
	public static final String ACTION_SHOW_EVENT = "windroid.SHOW_EVENT";
	public static final String ACTION_VIEW_CONTACTS = "windroid.VIEW_CONTACTS";
	public static final String ACTION_EDIT_TASK = "windroid.EDIT_TASK";
	public static final String ACTION_VIEW_TASKS = "windroid.VIEW_TASKS";
	public static final String ACTION_SHOW_TASK = "windroid.SHOW_TASK";
	public static final String ACTION_EDIT_CONTACT = "windroid.EDIT_CONTACT";
	public static final String ACTION_SHOW_CONTACT = "windroid.SHOW_CONTACT";
	public static final String ACTION_SETTINGS = "windroid.SETTINGS";
	public static final String ACTION_VIEW_ACTIVATE = "windroid.ACTIVATE";
	public static final String ACTION_START_LICENSE="com.fennolix.touchdownpro.STARTLICENSE";
	public static final String ACTION_PIN = "windroid.PIN";
	public static final String ACTION_DIAGNOSTICS = "windroid.DIAGNOSTICS";
	public static final String ACTION_ABOUT = "windroid.ABOUT";
	public static final String ACTION_CAL_OPTIONS = "windroid.CALENDAR_OPTIONS";
	public static final String ACTION_VIEW_HTML = "windroid.VIEW_HTML";
	public static final String ACTION_VIEW_PEAKTIMES = "windroid.PEAKTIMES";
	public static final String ACTION_VIEW_OOF = "windroid.OOF";
	public static final String ACTION_EASY_CONFIG = "windroid.EZ_CONFIG";
	public static final String ACTION_START_LISTENER_SERVICE = "windroid.START_LISTENER_SERVICE";
	public static final String ACTION_CROP_PHOTO = "windroid.CROP_PHOTO";
	public static final String ACTION_PICK_FILE = "windroid.PICK_FILE";
	
	/**
	 * Same prefix form as the action names but a separate set; the poll and two refresh commands
	 * are distinct strings, so a receiver can tell them apart with equals.
	 */
	public final static String THREAD_COMMAND_POLL = "windroid.THREAD_POLL";	
	public final static String THREAD_COMMAND_REFRESH_CALENDAR = "windroid.THREAD_REFRESH_CALENDAR";
	public final static String THREAD_COMMAND_REFRESH_CONTACTS = "windroid.THREAD_REFRESH_CONTACTS";
	
	/**
	 * Format names compared as text; note the mixed case, so equals with "html" would not match
	 * FORMAT_HTML.
	 */
	public final static String FORMAT_HTML = "HTML";
	public final static String FORMAT_TEXT = "Text";

	//Notifications
	public final static int NOTIFICATION_NONE = 1;
	/**
	 * Notification choices are distinct powers of two, so several combine into one int: VIBRATE |
	 * SOUND | LIGHTS is 4 + 8 + 32 = 44, and (44 & NOTIFICATION_SOUND) != 0 tests one of them.
	 */
	public final static int NOTIFICATION_VIBRATE = 4;
	public final static int NOTIFICATION_SOUND = 8;
	/**
	 * DEFAULTS takes 2, the bit left between NONE at 1 and VIBRATE at 4, so each value in this set
	 * stays a single separate bit.
	 */
	public static final int NOTIFICATION_DEFAULTS = 2;
	public final static int NOTIFICATION_SOUND_CUSTOM = 16;
	public final static int NOTIFICATION_LIGHTS = 32;
	public final static int NOTIFICATION_INSIST = 64;
	
	/**
	 * Held as a char array, the form the java.security.KeyStore load and store methods take for a
	 * password.
	 */
	public final static char[] KEYSTORE_PASSWORD = { 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' };

	public static final String TCHDWN_GROUP_NAME = "TouchDown-Exchange";
	public static final String TCHDWN_GROUP_NOTES = "Automatically created by TouchDown: Please do not remove";

	/**
	 * A String.format pattern with one %s: formatting with "mail" yields a path ending in
	 * trust_mail.cer, so each distinct argument gets its own certificate file in the same
	 * directory as the key store file below.
	 */
	public static final String CERT_FILE_PATH_FORMAT = "/data/data/com.fennolix.nitroid/trust_%s.cer";
	public static final String KEYSTORE_FILE_PATH = "/data/data/com.fennolix.nitroid/trusted.keys";
	public static final String DB_CONFIG_PATH = "/data/data/com.fennolix.nitroid/db.loc";
	
	/**
	 * Keys for Intent extras; a value stored under one of these must be read back with the same
	 * key and a getter of the matching type.
	 */
	public static final String PARAM_EXTRA_ITEMID = "windroid.extra.ITEM_ID";
	public static final String PARAM_EXTRA_PASSWORD = "windroid.extra.PASSWORD";
	public static final String PARAM_EXTRA_USERID = "windroid.extra.USERID";
	public static final String PARAM_EXTRA_PIN_ACTION = "windroid.extra.PIN_ACTION";
	public static final String PARAM_EXTRA_PIN_MINLEN = "windroid.extra.PIN_MIN_LEN";
	public static final String PARAM_EXTRA_CONTACT_NAME = "windroid.extra.CONTACT_NAME";
	public static final String PARAM_EXTRA_CONTACT_EMAIL = "windroid.extra.CONTACT_EMAIL";
	public static final String PARAM_EXTRA_CONTACT_OBJECT = "windroid.extra.CONTACT_OBJECT";
	public static final String PARAM_EXTRA_SMSNO = "windroid.extra.SMSNO";
	public final static String PARAM_EXTRA_EMAIL = "windroid.extra.EMAIL";
	public static final String PARAM_EXTRA_SHOWDAY = "windroid.extra.SHOW_DATE";
	public static final String PARAM_EXTRA_START_TIME = "windroid.extra.START_TIME";
	public static final String PARAM_EXTRA_END_TIME = "windroid.extra.END_TIME";
	/**
	 * Unlike its neighbours this key is protected, so it is visible only within this package and
	 * to subclasses of Constants.
	 */
	protected static final String PARAM_EXTRA_SELECTED_PIN = "windroid.extra.SELECTED_PIN";
	public static final String PARAM_EXTRA_PIN_FAILURE = "windroid.extra.PIN_FAILURE";
	public static final String PARAM_EXTRA_CALENDAR_MODE = "windroid.extra.CALENDAR_MODE";
	public static final String PARAM_EXTRA_FORCE_RESTART = "windroid.extra.FORCE_RESTART";
	public static final String PARAM_EXTRA_WIDGET_ID = "windroid.extra.WIDGET_ID";
	public static final String PARAM_EXTRA_WIDGET_MODE = "windroid.extra.WIDGET_MODE";
	public static final String PARAM_EXTRA_CC_ADDRESS = "windroid.extra.CC_ADDRESS";
	public static final String PARAM_EXTRA_TO_ADDRESS = "windroid.extra.TO_ADDRESS";	
	public final static String PARAM_EXTRA_SUBJECT = "windroid.extra.SUBJECT";	
	public final static String PARAM_EXTRA_REPLY_ITEMID = "windroid.extra.REPLY_ITEM_ID";
	public final static String PARAM_EXTRA_BODY = "windroid.extra.BODY";	

	public final static String PARAM_EXTRA_REPLYALL_ITEMID = "windroid.extra.REPLYALL_ITEM_ID";
	public final static String PARAM_EXTRA_FWD_ITEMID = "windroid.extra.FWD_ITEM_ID";
	public final static String PARAM_EXTRA_SAVE_ALL_FLAG = "windroid.extra.SAVE_ALL_FLAG";
	public final static String PARAM_EXTRA_DRAFT_ITEMID = "windroid.extra.DRAFT_ITEMID";
	public static final String PARAM_EXTRA_TIMED_LAUNCH = "windroid.extra.TIMED_LAUNCH";
	public static final String PARAM_EXTRA_SERVER = "windroid.extra.SERVER";
	public static final String PARAM_EXTRA_SERIAL_NO = "windroid.extra.SERIAL_NO";
	public static final String PARAM_EXTRA_START_PATH = "windroid.extra.START_PATH";
	public static final String PARAM_EXTRA_SELECTED_PATH = "windroid.extra.SELECTED_PATH";
	public static final String PARAM_EXTRA_ORGBITMAP = "windroid.extra.ORGBITMAP";
	public static final String PARAM_EXTRA_CROPBITMAP = "windroid.extra.CROPBITMAP";
	public static final String PARAM_EXTRA_PICK_FILE = "windroid.extra.PICK_FILE";
	public static final String PARAM_EXTRA_PICK_FOLDER = "windroid.extra.PICK_FOLDER";

	/**
	 * Written in query-string form: two key=value pairs joined by &.
	 */
	public static final String DEFAULT_ISA_FLAGS="destination=Z2F&flags=0";
		
	/**
	 * The two paths begin with / so they can follow a host name directly; DEF_SERVER_CLASS is a
	 * fully qualified class name, a form that Class.forName accepts.
	 */
	public static final String DEF_ACTIVE_SYNC_PATH = "/Microsoft-ActiveSync";
	public static final String DEF_EWS_PATH = "/ews/exchange.asmx";
	public static final String DEF_SERVER_CLASS = "com.fennolix.exchange.Exchange2007SP1ServiceProvider";
	public static final String DEF_SERVER_TYPE = "Exchange 2007 SP1";

	public final static String  EXCHANGE_ACCOUNT_ID = "Exchange Mail";
	/**
	 * ContactColumns repeats this authority literally in its URIs rather than reading this field,
	 * so a change here must be copied there by hand.
	 */
	public final static String  AUTHORITY = "com.fennolix.dataproviders.WindroidDataProvider";
	public static final String  DEFAULT_SIGNATURE = "Sent from my Android phone using TouchDown (www.vendor.example)";
	
	public static final String NOTIFICATION_EXCEED_TYPE_PUSH = "Push Notifications";
	public static final String NOTIFICATION_EXCEED_TYPE_TIMEOUT = "Timeouts";
	
	public static final String MAIL_TO_SCHEME = "mailto";
	/**
	 * MESSAGE_SEPARATOR and MESSAGE_SEPARATOR_START hold the same text, so a search for either
	 * finds the same marker.
	 */
	public static final String MESSAGE_SEPARATOR = "-----Original Message-----";

	public static final String ENCODING_UTF8 = "UTF-8";

	/**
	 * HTML entity texts for >, <, non-breaking space and double quote; there is no entry for &, so
	 * replacing characters with these alone leaves ampersands as they are.
	 */
	public static final String ESCAPE_GT = "&gt;";
	public static final String ESCAPE_LT = "&lt;";
	public static final String ESCAPE_NBSP = "&nbsp;";
	public static final String ESCAPE_QUOT = "&quot;";

	public static final String METHOD_REQUEST ="request";
	
	/**
	 * Subject prefixes end at the colon, with no trailing space.
	 */
	public static final String FWD_PREFIX = "FW:";
	public static final String REPLY_PREFIX = "RE:";
	
	public static final String OVERSIZE_BODY_TITLE = "Message Skipped, Too big.";
	public static final String OVERSIZE_BODY_MESSAGE = "This message was not stored by TouchDown because the size of the message exceeded the maximum allowed limit.\nAttempting to save this messace could have resulted in TouchDown running out of memory.";
	
	public static final String MESSAGE_SEPARATOR_END = "";
	public static final String MESSAGE_SEPARATOR_START = "-----Original Message-----";
	
	public final static String ID_FIELD = "_id";	
	public static final String VERSIONS_HEADER = "Versions:";	
	public static final String AUTOSAVE_ID_PREFIX = "AUTO_SAVED:";
	/**
	 * Absolute paths under /sdcard and the app's /data/data directory; they are fixed strings, not
	 * resolved from the runtime environment.
	 */
	public static final String CLIENT_CERT_PATH_PFX = "/sdcard/client.pfx";	
	public static final String CLIENT_CERT_PATH = "/sdcard/client.cer";
	public static final String CRIT_LOGGING_PATH = "/data/data/com.fennolix.nitroid/critical.ap";
	public static final String CALL_LOGGING_PATH = "/data/data/com.fennolix.nitroid/ocr.ap";
	/**
	 * Declared long, as are the PIN_ACTION values, so putting one straight into an Intent extra
	 * stores a long that must be read with getLongExtra.
	 */
	public static final long MIN_PINLENGTH=4;
	/**
	 * 5 is RUNTIME_SELECTORS (1) plus RUNTIME_SHOW_COMMANDBAR (4), so by default selectors and the
	 * command bar are on and the other three runtime bits are off.
	 */
	public static final int DEFAULT_RUNTIME_FLAGS = 5;
	
	/**
	 * Runtime switches are single bits from 1 to 16, combined and tested like the notification
	 * set.
	 */
	public static final int RUNTIME_SELECTORS = 1;
	public static final int RUNTIME_MOVE_TO_ANY = 2;
	public static final int RUNTIME_SHOW_COMMANDBAR = 4;
	public static final int RUNTIME_SHOW_PARTIES_EMAIL = 8;
	public static final int RUNTIME_SHOW_PARTIES_EVENT = 16;
	
	/**
	 * Each server type label pairs with a fully qualified provider class; there are two ActiveSync
	 * classes, ASYNC_SERVER_CLASS and ASYNC_SERVER_CLASS121, but only one ActiveSync label.
	 */
	public static final String ASYNC_SERVER_TYPE = "ActiveSync 2.5";
	public static final String ASYNC_SERVER_CLASS = "com.fennolix.activesync.ActiveSyncServiceProvider25";
	public static final String ASYNC_SERVER_CLASS121 = "com.fennolix.activesync.ActiveSyncServiceProvider121";
	public static final String WEBDAV_SERVER_TYPE = "Exchange 2003/2007";
	public static final String WEBDAV_SERVER_CLASS = "com.fennolix.exchange.e2003.Exchange2003ServiceProvider";
	public static final String MSRPC_USER_AGENT = "MSRPC";
	public static final String IE7_USER_AGENT = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; SU 3.1; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; InfoPath.2; )";

	public static final String TITLE_APPOINTMENT_REMINDER = "Appointment(s)";
	public static final String TASK_REMINDER_TITLE = "Task Reminder";
	public static final int BODY_ABSTRACT_LENGTH = 100;

	public static final int MAX_LOG_SIZE_KB = 300;
	/**
	 * Two %s slots separated by " :": formatting "09:00" and "Review" gives "09:00 :Review".
	 */
	public static final String APPOINTMENT_REMINDER_LINE = "%s :%s";
	public static final String SD_BACKUP_PATH = "/sdcard/fennolix/touchdown/backups/1/tdbackup.db";
	
	public static final String APPT_TENTATIVE = "Tentative";
	
	/**
	 * Four %s slots: the first two fill the When range joined by a dash, the third the Where line
	 * and the fourth the text after the separator line. The ALLDAY form has no second time and
	 * takes three arguments. Both When lines end with a tab before the newline.
	 */
	public static final String FMT_INVITE_BODY = "When: %s-%s.\t\nWhere: %s\n\n*~*~*~*~*~*~*~*~*~*~\n\n%s\n\n";
	public static final String FMT_INVITE_BODY_ALLDAY = "When: %s, All Day.\t\nWhere: %s\n\n*~*~*~*~*~*~*~*~*~*~\n\n%s\n\n";
	
	
	/**
	 * Response prefixes keep the colon but add no space.
	 */
	public static final String PREFIX_TENTATIVE = "Tentative:";
	public static final String PREFIX_ACCEPTED = "Accepted:";
	public static final String PREFIX_DECLINED = "Declined:";
	
	public static final String APPT_ACCEPT = "Accept";
	public static final String APPT_DECLINE = "Decline";

	/**
	 * DEV_DB_PATH is on internal storage and SD_DB_PATH on the SD card; the SD one ends in a
	 * numbered subfolder, like the attachment and backup paths.
	 */
	public final static String DEV_DB_PATH = "/data/data/com.fennolix.nitroid/databases";
	public final static String SD_DB_PATH = "/sdcard/fennolix/touchdown/database/1";

	public static final int EVENT_AGE_CUTOFF = 14;
	public static final int MAX_SEND_RETRY_COUNT = 2;
	public static final int MAX_BODY_ABSTRACT_LEN = 200;
	/**
	 * Notification ids are spaced apart; NotificationManager replaces an earlier notification
	 * posted with the same id, so each kind keeps its own slot.
	 */
	public static final int NOTIFICATION_ID_EMAIL = 1000;
	public static final int NOTIFICATION_ID_REFRESH = 2000;
	public static final int NOTIFICATION_ID_APPOINTMENT = 3000;
	
	/**
	 * Option switches are bits from 1 to 16384; 256 is not given a name here, and no option is
	 * named above 16384.
	 */
	public static final int OPTION_HTML_EMAIL = 1;
	public static final int OPTION_START_AT_EMAIL = 2;
	public static final int OPTION_REMIND_APPOINTMENT = 4;
	public static final int OPTION_NOTIFY_NEW_EMAIL = 8;
	public static final int OPTION_NOTIFY_POLL_FAILURE = 16;
	public static final int OPTION_NOTIFY_POLL_SUCCESS = 32;
	public static final int OPTION_OPTIMIZED_WATERMARK_03 = 64;
	public static final int OPTION_ISA_SERVER_03 = 128;
	public final static int OPTION_ENABLE_PUSH = 512;

	public static final int OPTION_SUPPRESS_SERVER_DELETE = 1024;
	public static final int OPTION_SUPPRESS_SERVER_READ = 2048;
	public static final int OPTION_CONSTANT_CONTACT_SYNC = 4096;
	public static final int OPTION_DEFER_UPDATES = 8192;
	public static final int OPTION_DISABLE_SMARTS = 16384;
	
	/**
	 * 8525 = 8192 + 256 + 64 + 8 + 4 + 1: DEFER_UPDATES, the unnamed 256 bit,
	 * OPTIMIZED_WATERMARK_03, NOTIFY_NEW_EMAIL, REMIND_APPOINTMENT and HTML_EMAIL. ENABLE_PUSH,
	 * the two suppress flags and the rest are off by default.
	 */
	public static final int DEFAULT_OPTIONS = 8525;
	
	public static final int HTTP_CONNECTION_TIMEOUT = 300000;
	public static final int HTTP_SOCKET_TIMEOUT = 300000;

	/**
	 * Both file names end in .vcs.
	 */
	public static final String MEETING_ICS_FILE_NAME = "TDinvite.vcs";
	public static final String MEETINGRESP_ICS_FILE_NAME = "TDresp.vcs";

	
	public static final int DEF_POLL_INTERVAL = 60;
	public static final int DEF_MAX_MESSAGES = 100;
	public static final int DEF_MAX_MSG_AGE = 3;
	public static final int DEFAULT_MAIL_NOTIFICATION_OPT = 2;
	public static final int DEFAULT_EVENT_NOTIFICATION_OPT = 2;

	public static final int MAX_RECURRENCE_EXPANSION = 100;
	
	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;

	/**
	 * Holds the end of a tag without its namespace prefix, so a substring search for it matches an
	 * opening tag such as <x:collblob>, whatever prefix comes before it.
	 */
	public static final String COLL_BLOB_ELEMENT_START = ":collblob>";
	
	//ACTIVESYNC FOLDER TYPES
	public static final String FOLDER_TYPE_NOTE = "IPF.Note";
	/**
	 * IPF. class strings for folder kinds; they are compared as exact, case-sensitive text.
	 */
	public static final String FOLDER_TYPE_SNOTE = "IPF.StickyNote";
	public static final String FOLDER_TYPE_APPT = "IPF.Appointment";
	public static final String FOLDER_TYPE_TASK = "IPF.Task";
	public static final String FOLDER_TYPE_CONTACT = "IPF.Contact";
	
	//EXCHANGE FOLDER TYPES
	public static final String FOLDER_TYPE_NOTE_03 = "urn:content-classes:mailfolder";	
	/**
	 * The urn:content-classes: folder values differ only in their last word.
	 */
	public static final String FOLDER_TYPE_APPT_03 = "urn:content-classes:calendarfolder";	
	public static final String FOLDER_TYPE_CONTACT_03 = "urn:content-classes:contactfolder";
	public static final String FOLDER_TYPE_FLDR_03 = "urn:content-classes:folder";
	
	//MESSAGE CLASSES
	public static final String CLASS_MESSAGE = "urn:content-classes:message";	
	/**
	 * Item classes use the same urn:content-classes: scheme as the folder values above.
	 */
	public static final String CLASS_CALENDAR_MESSAGE = "urn:content-classes:calendarmessage";
	public static final String CLASS_MESSAGE_DELIVERY = "urn:content-classes:mdn";
	public static final String CLASS_MESSAGE_RECALL_REPORT = "urn:content-classes:recallreport";
	public static final String CLASS_TASK = "urn:content-classes:task";
	public static final String CLASS_NOTE = "urn:content-classes:note";
	
	public static final String VENDOR_T_MO = "TMODEMO5834";
	public static final String VENDOR_T_MO_SIGNATURE = "TouchDown Demo version for T-Mobile";
	public static final String LBL_ASSISTANT_PHONE = "Assistant Phone";
	public static final String PRO_URI = "market://search?q=pname:com.fennolix.touchdownpro";
	public static final String ND_DBG_TAG = "WND-DBG";
	public static final long MAX_ITEM_SIZE = 500000;
	
	public static final String EULA_FILE = "EULA.txt";
	public static final String LICENSE_FILE_LOCATION = "/data/data/com.fennolix.touchdownpro";
	public static final String LICENSE_FILE_LOCATION2 = "/data/data/com.fennolix.touchdownpro/files";
	public static final String LICENSE_FILE_NAME = "temp.bin";
	
	/**
	 * PIN actions are distinct codes, 1 and 2, not bits.
	 */
	public static final long PIN_ACTION_CREATE_MODIFY= 1;
	public static final long PIN_ACTION_GET= 2;
	
	public static final String ND_SITE_LINK = "http://www.vendor.example";
		
	public static final String DEFAULT_NOTIFICATION_PATH = "/system/media/audio/notifications";
	/**
	 * SDCARD_DATA_ROOT is the parent of the attachment cache, backup and SD database folders named
	 * in other constants here.
	 */
	public static final String SDCARD_DATA_ROOT = "/sdcard/fennolix";
	public static final String ATTACHMENT_CACHE_FOLDER = "/sdcard/fennolix/touchdown/attachments/1";
	
	public static final String WAKE_UP_LISTENER = "windroid.WAKE_UP_LISTENER";
}

/*
 * Holds the content URIs, MIME types and column names for email records served by a content
 * provider. BaseColumns adds the _ID and _COUNT column names.
 */
package com.fennolix.nitroid;

import android.net.Uri;
import android.provider.BaseColumns;

public class EmailColumns implements BaseColumns {
	// base uri for email records.
	private static final String CONTENT_URI_PART = "content://com.fennolix.dataproviders.WindroidDataProvider/emails/";
	/**
	 * Takes one number through String.format, so message 42 gives ".../emails/message/42".
	 */
	public static final String MAIL_MESSAGE_URI_FORMAT = "content://com.fennolix.dataproviders.WindroidDataProvider/emails/message/%d";
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_PART);
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.windroid.email";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.windroid.email";
	public static final String EMAIL_FOLDER_ID = "folderid";
	public static final String EMAIL_UID = "emailuid";	
	public static final String RECEIVED_TIME = "received";
	public static final String SENDER_NAME = "sendername";
	public static final String SENDER_EMAIL = "senderemail";
	public static final String SUBJECT = "subject";
	public static final String SEEN = "seen";
	public static final String REPLIED = "replied";
	public static final String BODY = "body";
	public static final String BODY_ABSTRACT = "bodyabstract";
}

/*
 * Holds the URIs, MIME types and default sort order for event records, using the same provider
 * authority as the email columns; rows sort by StartDateTime, oldest first.
 */
package com.fennolix.nitroid;

import android.net.Uri;
import android.provider.BaseColumns;

public class EventColumns implements BaseColumns {
	// uri format for a single event record.
	public static final String CONTACT_URI_FORMAT = "content://com.fennolix.dataproviders.WindroidDataProvider/events/event/%d";

	public static final Uri CONTENT_URI = Uri.parse("content://com.fennolix.dataproviders.WindroidDataProvider/events/");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.windroid.events";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.windroid.event";
	public static final String DEFAULT_SORT_ORDER = "StartDateTime ASC";
}

/*
 * Holds the constants for the Tasks content provider: the base content URI, a per-task URI format,
 * the directory and single-item MIME types, and the default sort by Subject ascending.
 */
package com.fennolix.nitroid;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <p>
 * TaskColumns
 * </p>
 * Defines the columns for the Tasks Data provider
 */
public class TaskColumns implements BaseColumns {

	  public static final Uri CONTENT_URI = Uri.parse(
		        "content://com.fennolix.dataproviders.WindroidDataProvider/tasks/");

		  /**
		   * Fill %d with a whole-number task id through String.format, so an id of 7 gives a URI
		   * ending in tasks/task/7.
		   */
		  public static final String CONTACT_URI_FORMAT
		    = "content://com.fennolix.dataproviders.WindroidDataProvider/tasks/task/%d";

		  public static final String CONTENT_TYPE
	  	= "vnd.android.cursor.dir/vnd.windroid.task";

	  public static final String CONTENT_ITEM_TYPE
	  	= "vnd.android.cursor.item/vnd.windroid.task";

	  public static final String DEFAULT_SORT_ORDER = "Subject ASC";

}

package com.fennolix.nitroid;

import android.net.Uri;
import android.provider.BaseColumns;

//Columns used by the Contacts content providers.
public class ContactColumns implements BaseColumns{

    //The content:// style URL for this table
    public static final Uri CONTENT_URI = Uri.parse("content://com.fennolix.dataproviders.WindroidDataProvider/contacts/");    
    /**
     * %d takes the contact row ID; for example, 42 gives .../contacts/contact/42. The authority
     * must match Constants.AUTHORITY.
     */
    public static final String CONTACT_URI_FORMAT="content://com.fennolix.dataproviders.WindroidDataProvider/contacts/contact/%d";
    
    public static final String CONTENT_TYPE="vnd.android.cursor.dir/vnd.windroid.contact";
    public static final String CONTENT_ITEM_TYPE="vnd.android.cursor.item/vnd.windroid.contact";
    
    /**
     * An SQL ORDER BY fragment on the FullName column.
     */
    public static final String DEFAULT_SORT_ORDER = "FullName ASC";    
}

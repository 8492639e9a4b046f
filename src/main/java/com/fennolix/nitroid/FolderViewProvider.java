/*
 * Provides a read-only list of emails from the app database for one content URI. Rows are reshaped
 * into name, description, icon and intent columns. Each query first calls reinitHelpers, which
 * reopens the database helper when the database path has changed or a reset was requested.
 * emailChanged notifies observers of the emails URI, and the cursors that query returns are
 * registered on the URI they were queried with. Delete, insert and update change nothing.
 */
package com.fennolix.nitroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.CallLogger;

import java.util.HashMap;

public class FolderViewProvider extends ContentProvider {
	private DBHelpers mDBHelper = null;
	/**
	 * Records the path the helper was opened with, so reinitHelpers can detect when
	 * DBHelpers.getDBPath moves.
	 */
	private String mOpenedDBPath = null;

	private static final int EMAIL = 1;
	private static final UriMatcher mMatcher;
	public static final Uri EMAIL_CONTENT_URI = Uri
			.parse("content://com.fennolix.droid20.dataproviders.FolderViewProvider/emails");
	private static final HashMap<String, String> LIVE_FOLDER_PROJECTION_MAP_EMAIL;

	private static final String[] EMAIL_LIST_PROJECTION = new String[] {
			"_id", "name", "description",
			"icon_package", "icon_resource", };
	
	/**
	 * The flag is static, so it is shared by all provider instances. resetNextOperation sets it,
	 * and the next reinitHelpers call clears it after reopening.
	 */
	protected static boolean bResetOnNextOperation = false;
	
	public static void resetNextOperation()
	{
		bResetOnNextOperation = true;
	}

	static {

		// The static initializer needs MainApp.Instance to be available before this class is first
		// loaded.
		Intent.ShortcutIconResource sirread = Intent.ShortcutIconResource.fromContext(MainApp.Instance, R.drawable.read_email);
		
		Intent.ShortcutIconResource sirunread = Intent.ShortcutIconResource.fromContext(MainApp.Instance, R.drawable.unread_email);
		
		LIVE_FOLDER_PROJECTION_MAP_EMAIL = new HashMap<String, String>();
		LIVE_FOLDER_PROJECTION_MAP_EMAIL.put("_id", "_id AS _id");
		LIVE_FOLDER_PROJECTION_MAP_EMAIL.put("name", "Subject AS name");
		LIVE_FOLDER_PROJECTION_MAP_EMAIL.put("description",
				"StrFrom AS description");
		// read and unread emails show different icons
		LIVE_FOLDER_PROJECTION_MAP_EMAIL.put("icon_resource", "CASE "
				+ "IsSeen WHEN 1 THEN '" + sirread.resourceName
				+ "' ELSE '" + sirunread.resourceName + "' END AS "
				+ "icon_resource");
		LIVE_FOLDER_PROJECTION_MAP_EMAIL.put("icon_package", "'"
				+ sirread.packageName + "' AS icon_package");

		// The intent column builds a view URI in SQL. For example, _id 42 gives the emails URI
		// prefix followed by 42.
		LIVE_FOLDER_PROJECTION_MAP_EMAIL.put("intent",
				"'viewmessage://com.fennolix.droid20.dataproviders.FolderViewProvider/emails/' || "
						+ "_id AS intent");

		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		mMatcher.addURI(
				"com.fennolix.droid20.dataproviders.FolderViewProvider",
				"emails", EMAIL);
	}
	
	/**
	 * Any failure while notifying is caught and ignored, so callers never see it.
	 */
	public static void emailChanged()
	{
		try
		{
			MainApp.Instance.getContentResolver().notifyChange(EMAIL_CONTENT_URI, null);
		}catch (Exception oops){}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return openDB();
	}
	
	private boolean openDB()
	{
		boolean openedok = false;
		try {
			// initialize the helpers
			PackageInfo pi = getContext().getPackageManager().getPackageInfo(
					getContext().getPackageName(), 0);

			// The app's versionCode is passed as the database version.
			mDBHelper = new DBHelpers(getContext().getApplicationContext(),
					DBHelpers.getDBPath(), null, pi.versionCode, false);
			
			mOpenedDBPath = DBHelpers.getDBPath();

			openedok = true;
		} catch (Exception oops) {
			CallLogger
					.Log(true,	"FATAL Exception opening database, getting dbhelper:"
							+ oops.getMessage());
		}
		// Returns false when an exception occurs. After such a failure during a reopen, mDBHelper
		// stays null, and query then returns null.
		return openedok;

	}

	public synchronized void reinitHelpers()
	{
		// The helper is reopened when it was never opened, when the database path has changed, or
		// when a reset is pending.
		if (mOpenedDBPath == null || !DBHelpers.getDBPath().equals(mOpenedDBPath) || bResetOnNextOperation)
		{
			bResetOnNextOperation = false;
	
			try
			{
				if (mDBHelper != null)
				{
					mDBHelper.close();
					mDBHelper = null;
					mOpenedDBPath = null;
				}
	
				openDB();
			} catch (Exception oops)
			{
				CallLogger
						.Log(true,
								"FATAL Exception opening database, getting dbhelper:"
										+ oops.getMessage());
			}
		}
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db;
		// Only the helper check and the database fetch run under the lock. Another thread
		// therefore cannot close or swap the helper between those two steps, while the query
		// itself runs outside the lock.
		synchronized (this) {
			reinitHelpers();
			
			if (mDBHelper == null)
				return null;
			db = mDBHelper.getReadableDatabase();
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		MailMessage msg = new MailMessage();
		switch (mMatcher.match(uri))
		{
		case EMAIL:
			qb.setTables(msg.getTableName());
			qb.setProjectionMap(LIVE_FOLDER_PROJECTION_MAP_EMAIL);
			// Only rows with ReceivedOn set are returned. LIMIT is added to the sort clause, so at
			// most 100 rows come back, newest first.
			Cursor curs = qb.query(db, projection, "ReceivedOn"
					+ " NOT NULL", selectionArgs, null, null,
					"ReceivedOn" + " DESC LIMIT 100");
			// Registering the cursor on the queried URI lets a notifyChange on the same URI, as
			// sent by emailChanged, reach it.
			curs.setNotificationUri(getContext().getContentResolver(), uri);
			return curs;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}

package com.fennolix.nitroid;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.ExceptionHandler;

public class MainApp extends Application {
	public static MainApp Instance = null;
	
	@Override
	public SQLiteDatabase openOrCreateDatabase (String name, int mode, SQLiteDatabase.CursorFactory factory)	{
		return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
	}
	
	public MainApp()	{		
		Instance=this;
		
		ExceptionHandler.setHandler();
	}

	/**
	 * The package versionCode, which is also the schema version of the databases; 1 if it cannot
	 * be read.
	 */
	public static int getVersionCode()	{
		try {
			return Instance.getPackageManager().getPackageInfo(Instance.getPackageName(), 0).versionCode;
		}
		catch (Exception ex) {
			return 1;
		}
	}
}

package com.fennolix.nitroid;

import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;

/**
 * MainApp as Robolectric runs it for the start and every test (Robolectric takes Test + the
 * manifest's application class when there is one): first gives this machine the folders that a
 * phone always has and the app writes to by fixed paths, its data folder and the SD card, and
 * lets go of the database and account that an earlier test of this process left open, as a fresh
 * start of the app has none.
 */
public class TestMainApp extends MainApp {
	@Override
	public void onCreate() {
		new File("/data/data/com.fennolix.nitroid").mkdirs();
		new File("/sdcard").mkdirs();
		BaseServiceProvider.clearAccountSettings();
		BaseServiceProvider.clearDatabaseSettings();
		super.onCreate();
	}
}

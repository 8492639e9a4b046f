package com.fennolix.nitroid;

import java.io.File;

/**
 * MainApp as Robolectric runs it for the start and every test (Robolectric takes Test + the
 * manifest's application class when there is one): first gives this machine the folders that a
 * phone always has and the app writes to by fixed paths, its data folder and the SD card.
 */
public class TestMainApp extends MainApp {
	@Override
	public void onCreate() {
		new File("/data/data/com.fennolix.nitroid").mkdirs();
		new File("/sdcard").mkdirs();
		super.onCreate();
	}
}

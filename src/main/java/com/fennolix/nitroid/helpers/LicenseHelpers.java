package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_AccountData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Licence state of the app. Nothing here can confirm a licence: there is no licence server or key
 * algorithm, and the separate licence app is not part of this code, so no key and no file is
 * accepted. The app runs its trial of Constants.EVAL_PERIOD_DAYS from its installation; once that
 * has run out it runs in RUNMODE_EXPIRED, which the callers lock (Email, Calendar and Contacts
 * buttons, and everything that IsLite disables).
 */
public class LicenseHelpers
{
	public static final int RUNMODE_TRIAL = 0;
	public static final int RUNMODE_EXPIRED = 2;

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final String PREFS = "licensing";
	private static final String PREF_START = "trial_start";
	private static final String PREF_SEEN = "last_seen";

	public static boolean mAutoLicensed = false;
	public static boolean mLicensed = false;
	public static boolean mIsDynamicLicense = false;
	public static String mVendorSignatureLine = null;

	// Start of the trial and the latest time seen, in ms; -1 until CheckLicensing has run. Only
	// read and written under the class lock, which is never held while the database is read.
	private static long mTrialStart = -1;
	private static long mLastSeen = 0;

	/**
	 * Works out the trial start: the earliest of the installation dates stored with the accounts,
	 * the package's first install time and the start recorded before. Rewriting an account's
	 * installation date (new account, upgrade) therefore never restarts the trial, and a clock
	 * set back never brings it back, since the latest time seen counts.
	 */
	public static void CheckLicensing(Context ctx)
	{
		long now = System.currentTimeMillis();
		long start = Long.MAX_VALUE;
		long seen = now;
		SharedPreferences prefs = null;
		try
		{
			prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			start = prefs.getLong(PREF_START, Long.MAX_VALUE);
			seen = Math.max(seen, prefs.getLong(PREF_SEEN, 0));
		}
		catch (Exception ex)
		{
		}
		try
		{
			long installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
			if (installed > 0)
				start = Math.min(start, installed);
		}
		catch (Exception ex)
		{
		}
		try
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
			// The plain row class: AccountParameters.afterLoad would take these rows as the current
			// account.
			ND_AccountData ap = new ND_AccountData();
			ArrayList<DBBase> accounts = ap.loadWhere(db, false, ap.getColumnNames(), null, null, null, null, null, null, null);
			for (int i = 0; accounts != null && i < accounts.size(); i++)
			{
				ND_AccountData acc = (ND_AccountData) accounts.get(i);
				if (acc.InstallationDate != null)
					start = Math.min(start, acc.InstallationDate.getTime());
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception reading installation date", ex);
		}
		// No installation found anywhere: the trial starts now.
		if (start == Long.MAX_VALUE)
			start = now;
		synchronized (LicenseHelpers.class)
		{
			mTrialStart = start;
			mLastSeen = seen = Math.max(mLastSeen, seen);
		}
		try
		{
			prefs.edit().putLong(PREF_START, start).putLong(PREF_SEEN, seen).commit();
		}
		catch (Exception ex)
		{
		}
	}

	public static int getRunMode()
	{
		return getTrialDaysLeft() > 0 ? RUNMODE_TRIAL : RUNMODE_EXPIRED;
	}

	/**
	 * Days (or part of a day) left in the trial; 0 once it has run out. A start after the latest
	 * time seen can only come from a clock that was set back, and counts as run out.
	 */
	private static long getTrialDaysLeft()
	{
		boolean bChecked;
		synchronized (LicenseHelpers.class)
		{
			bChecked = mTrialStart >= 0;
		}
		if (!bChecked)
			CheckLicensing(MainApp.Instance);
		synchronized (LicenseHelpers.class)
		{
			mLastSeen = Math.max(mLastSeen, System.currentTimeMillis());
			long left = mTrialStart + Constants.EVAL_PERIOD_DAYS * DAY_MS - mLastSeen;
			if (mLastSeen < mTrialStart || left <= 0)
				return 0;
			return (left + DAY_MS - 1) / DAY_MS;
		}
	}

	/**
	 * The reduced edition: true once the trial has run out.
	 */
	public static boolean IsLite()
	{
		return getRunMode() != RUNMODE_TRIAL;
	}

	public static boolean IsDynamicLicense()
	{
		return mIsDynamicLicense;
	}

	/**
	 * No key scheme exists to check a key against, so no key is confirmed.
	 */
	public static boolean ValidateLicenseKey(String key)
	{
		return false;
	}

	public static String getLicensingMessage()
	{
		long left = getTrialDaysLeft();
		if (left > 0)
			return "Trial version: " + left + (left == 1 ? " day" : " days") + " left.";
		return "Trial period has expired.";
	}

	public static String getPurchaseLocationMessage()
	{
		boolean bTrial = getRunMode() == RUNMODE_TRIAL;
		switch (Constants.SOURCE)
		{
		case Constants.SOURCE_HANDANGO:
			return bTrial ? Constants.PURCHASE_LOCATION_HAND_TRIAL : Constants.PURCHASE_LOCATION_HAND_EXPIRED;
		case Constants.SOURCE_MARKET:
			return bTrial ? Constants.PURCHASE_LOCATION_MARKET_TRIAL : Constants.PURCHASE_LOCATION_MARKET_EXPIRED;
		default:
			return bTrial ? Constants.PURCHASE_LOCATION_ND_TRIAL : Constants.PURCHASE_LOCATION_ND_EXPIRED;
		}
	}

	public static String getPurchaseLink()
	{
		switch (Constants.SOURCE)
		{
		case Constants.SOURCE_HANDANGO:
			return Constants.HANDANGO_SITE_LINK;
		case Constants.SOURCE_MARKET:
			return Constants.MARKET_SITE_LINK;
		default:
			return Constants.ND_SITE_LINK;
		}
	}

	/**
	 * Shows the licence agreement (R.raw.eula) until it is accepted; acceptance is marked by the
	 * file Constants.EULA_FILE. Declining closes the activity.
	 */
	public static void showEULAIfNecessary(final Activity act)
	{
		final File accepted = act.getFileStreamPath(Constants.EULA_FILE);
		if (accepted.exists())
			return;

		String text = "";
		try
		{
			InputStream in = act.getResources().openRawResource(R.raw.eula);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int n;
			while ((n = in.read(buff)) > 0)
				out.write(buff, 0, n);
			in.close();
			text = out.toString("UTF-8");
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception reading EULA", ex);
		}

		AlertDialog.Builder bldr = new AlertDialog.Builder(act);
		bldr.setTitle("License Agreement");
		bldr.setMessage(text);
		bldr.setCancelable(false);
		bldr.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new FileOutputStream(accepted).close();
				}
				catch (Exception ex)
				{
					CallLogger.Log("Exception saving EULA acceptance", ex);
				}
			}
		});
		bldr.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				act.finish();
			}
		});
		bldr.show();
	}
}

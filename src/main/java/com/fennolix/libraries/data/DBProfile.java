package com.fennolix.libraries.data;

import android.content.Context;

import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class DBProfile
{
	public static final String DEFAULT_PROFILE_ID = "1";
	public String mProfileID = null;
	public String mProfileName = null;
	public boolean mbIsDeleted = false;
	public boolean mbIsOnSD = false;
	
	public DBProfile(String pid, String pname, boolean bDeleted, boolean bIsOnSD)
	{
		this.mProfileID = pid;
		this.mProfileName = pname;
		this.mbIsDeleted = bDeleted;
		this.mbIsOnSD = bIsOnSD;
	}
	
	
	protected static String mCurrentProfileID = DEFAULT_PROFILE_ID;
	protected static String mCurrentDBPath = null;
	public static ArrayList<DBProfile> mCachedProfiles = null;
	
	public static String getCurrentProfileID()
	{
		return mCurrentProfileID;
	}
	
	
	// TODO: hasProfiles - Checks for the presence of more than 1 profile to determine whether it's worth showing it as an option
	public static boolean hasProfiles()
	{
		// by default, include only non-deleteds
		ArrayList<DBProfile> profs = listProfiles(false, false);
		// The default entry counts, so this is true only when at least one added, non-deleted
		// profile exists.
		return profs.size() > 1;
	}
	

	// TODO: resetProfiles - kinda like unseting the globals - drops the cached list and falls back to the default profile
	public static void resetProfiles()
	{
		mCachedProfiles = null;
		// The next reload may replace this id again with the first line of profiles.lst.
		mCurrentProfileID = DEFAULT_PROFILE_ID;
		setDBPath();
	}

	
	// TODO: setDBPath - Returns the db path and determines() the supposed DB path given the current profile
	protected static DBProfile mCurrentProfile = null;

	// compute the db path for the current profile as soon as the class is loaded
	static
	{
		// This block must stay below the field initializers above it. Static initializers run in
		// source order, so an initializer placed after it would overwrite what setDBPath just set.
		// It reads profiles.lst through MainApp.Instance, so that must exist before DBProfile is
		// first touched.
		setDBPath();
	}

	public static String setDBPath()
	{
		if (mCurrentProfile == null || !mCurrentProfile.mProfileID.equals(mCurrentProfileID))
			mCurrentProfile = getCurrProfile();
		
		// The default profile keeps its database at the top level. Other profiles use a
		// subdirectory named by id, e.g. id "3" gives "3/windroid.db".
		if (StoopidHelpers.isNullOrEmpty(mCurrentProfileID) || mCurrentProfileID.equals(DEFAULT_PROFILE_ID))
			mCurrentDBPath = "windroid.db";
		else
			mCurrentDBPath = mCurrentProfileID + "/" + "windroid.db";
		
		if (mCurrentProfile.mbIsOnSD)
		{
			mCurrentDBPath = "/sdcard/fennolix/touchdown/database/" + mCurrentDBPath; // if database is on sd, then the last level directory is already there - so you don't have to append
		}
		else
		{
			// database lives in the application local database directory
			File dbdir = MainApp.Instance.getDatabasePath("WINDROID");
			// For id "3", this swaps "WINDROID" in the app's database path for "3/windroid.db".
			mCurrentDBPath = dbdir.getAbsolutePath().replace("WINDROID", mCurrentDBPath);		
	
		}
		return mCurrentDBPath;
	} 

	
	
	public static String getDBPath()
	{
		return mCurrentDBPath != null ? mCurrentDBPath : setDBPath();
	}
	

	public static String getDBPathBLOB()
	{
		return getDBPathBLOB(getDBPath());
	}

	
	public static String getDBPathBLOB(String sp)
	{
		if (sp == null)
			return null;
		
		// The blob database sits beside the main one: ".../3/windroid.db" becomes
		// ".../3/blobs.db".
		return sp.replace("windroid.db", "blobs.db");
	}
	

	public static String getAttachmentsPath()
	{
		// Unlike the database path, the default profile also gets its own id folder here, e.g.
		// ".../attachments/1".
		return "/sdcard/fennolix/touchdown/attachments/" + mCurrentProfileID;
	}

	
	
	
	
	// TODO: getDBPath - Returns the DB path for internal, sd and backups - if up to the caller to ensure the directory exists
	public static enum DB_PATH_MODE
	{
		local, // application local database path /data/....
		sdcard, // sd card drive - /sdcard/fennolix/...
		backup
	};
	
	
	public static String getDBPath(DB_PATH_MODE mode)
	{
		// ensure profile is valid
		if (mCurrentProfile == null || !mCurrentProfile.mProfileID.equals(mCurrentProfileID))
			mCurrentProfile = getCurrProfile();
		
		String sdb;
		if (StoopidHelpers.isNullOrEmpty(mCurrentProfileID) || mCurrentProfileID.equals(DEFAULT_PROFILE_ID))
			sdb = "windroid.db";
		else
			sdb = mCurrentProfileID + "/" + "windroid.db";
		
		if (mode == DB_PATH_MODE.local)
		{
			File dbdir = MainApp.Instance.getDatabasePath("WINDROID");
			sdb = dbdir.getAbsolutePath().replace("WINDROID", sdb);			
		}
		else if (mode == DB_PATH_MODE.backup)
		{
			// Example for id "3": "/sdcard/fennolix/touchdown/backups/3/windroid.db".
			sdb = "/sdcard/fennolix/touchdown/backups/" + sdb; // if it's on the sd card, then, by default, it's defined as upto one directory after /sdcard/fennolix/touchdown - so you just tack on the proID
		}
		else // if (mode == DB_PATH_MODE.sdcard)
		{
			sdb = "/sdcard/fennolix/touchdown/database/" + sdb; // if database is on sd, then the last level directory is already there - so you don't have to append
		}
		
		return sdb;
	} 

	
	public String getInstanceDBPath(DB_PATH_MODE mode)
	{
		String pth;
		
		// This uses this instance's id, not the current profile's. An empty id is not treated as
		// the default here.
		if (mProfileID.equals(DEFAULT_PROFILE_ID))
			pth = "windroid.db";
		else
			pth = mProfileID + "/" + "windroid.db";
		
		if (mode == DB_PATH_MODE.local)
		{
			File dbdir = MainApp.Instance.getDatabasePath("WINDROID");
			pth = dbdir.getAbsolutePath().replace("WINDROID", pth);			
		}
		else if (mode == DB_PATH_MODE.backup)
		{
			pth = "/sdcard/fennolix/touchdown/backups/" + pth; // if it's on the sd card, then, by default, it's defined as upto one directory after /sdcard/fennolix/touchdown - so you just tack on the proID
		}
		else // if (mode == DB_PATH_MODE.sdcard)
		{
			pth = "/sdcard/fennolix/touchdown/database/" + pth; // if database is on sd, then the last level directory is already there - so you don't have to append
		}
		
		return pth;
	}
	

	public static DBProfile getCurrProfile()
	{
		ArrayList<DBProfile> profs = listProfiles(false, false);
		for (int i = 0; i < profs.size(); i++)
		{
			DBProfile prof = profs.get(i);
			if (prof.mProfileID.equals(mCurrentProfileID))
				return prof;
		}
	
		// Returns null when the current id is not among the non-deleted profiles.
		return null;
	}
	
	
	// TODO: setCurrentProfileID - tells the db to use another profile 
	// - basically updates the global with the new current profile id and saves the list
	public static void setCurrentProfileID(String sProfileID)
	{
		StringBuilder sbErr = new StringBuilder();
		// The full list is loaded before the id is changed. A forced reload resets
		// mCurrentProfileID from the file, which would undo the new id if done afterwards.
		ArrayList<DBProfile> profs = listProfiles(true, true);
		mCurrentProfileID = sProfileID;
		setDBPath();
		saveProfiles(profs, sbErr);
	}

	
	// TODO: listProfiles - gets the list of profiles	
	public static ArrayList<DBProfile> listProfiles(boolean bIncludeDeleteds, boolean bForce)
	{
		if (mCachedProfiles == null || bForce )
		{
			ArrayList<DBProfile> profs = new ArrayList<DBProfile>();
			// The first line of the file replaces mCurrentProfileID below. The old value is kept
			// so the path is recomputed only when the id actually changes.
			String oldProfile = mCurrentProfileID;
			FileInputStream fis = null;
			
			try
			{
				fis = MainApp.Instance.openFileInput("profiles.lst");
			}
			catch (FileNotFoundException e)
			{
				fis = null;
			}
			
			if (fis == null)
			{
			// No profile list
			}
			else
			{
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				try
				{
					// File layout: the first line is the current profile id. Each later line is
					// "id<TAB>name<TAB>deleted<TAB>onSD", with the flags written as 1 or 0.
					String sline = br.readLine();
					mCurrentProfileID = sline.trim();
					boolean bFound = false;
					while (true)
					{
						sline = br.readLine();
						
						// A blank line or end of file ends the list. A line without exactly four
						// fields also stops reading, and the entries already read are kept.
						if (StoopidHelpers.isNullOrEmpty(sline))
							break;
						
						String[] strs = sline.split("\t");
						
						if (strs == null || strs.length != 4)
						{
							// corrupt data - stop reading
							break;
						}
						
						int iDel = Integer.parseInt(strs[2]);
						
						int iSD = Integer.parseInt(strs[3]);
						
						DBProfile dbp = new DBProfile(strs[0], strs[1], iDel == 1, iSD == 1);
						profs.add(dbp);
						
						if (!dbp.mbIsDeleted && dbp.mProfileID.equals(mCurrentProfileID))
							bFound = true;
					}
					
					// A current id that names a deleted profile also falls back to the default.
					if (!bFound)
					{
						// current profile is not in the list - fall back to the default
						mCurrentProfileID = DEFAULT_PROFILE_ID;
					}
					
					br.close();
					isr.close();
					fis.close();
				}
				catch (Exception e)
				{
				// If file is corrupted, we're left with an empty list - and have to add default profile
				}
			}
		
			
			// An unreadable, empty or missing file still yields one entry, the default profile
			// "1", on the device.
			if (profs.size() == 0)
			{
				// add default profile to list
				mCurrentProfileID = DEFAULT_PROFILE_ID;
				profs.add(new DBProfile(DEFAULT_PROFILE_ID, MainApp.Instance.getString(R.string.default_account), false, false));
			}
			
			// The cache is filled before setDBPath runs. setDBPath calls getCurrProfile, which
			// calls listProfiles again; with the cache set, that inner call returns it instead of
			// re-reading the file.
			mCachedProfiles = profs;
			
			if (!oldProfile.equals(mCurrentProfileID))
				setDBPath();
			
		}
		
		if (bIncludeDeleteds)
			return mCachedProfiles;
		
		ArrayList<DBProfile> nondel = new ArrayList<DBProfile>();
		for (DBProfile p : mCachedProfiles)
			if (!p.mbIsDeleted)
				nondel.add(p);
		return nondel;
	}
	

	public static boolean saveProfiles(ArrayList<DBProfile> profs, StringBuilder sbErr)
	{
		mCachedProfiles = null; // nuke the cache - so the next call forcefully reloads from disk
		FileOutputStream fos = null;
		try
		{
			fos = MainApp.Instance.openFileOutput("profiles.lst", Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException e)
		{
			sbErr.append(MainApp.Instance.getString(R.string.exception_opening_profile_list_) + e.getMessage());
			return false;
		}
		
		if (fos == null)
		{
			sbErr.append(MainApp.Instance.getString(R.string.error_opening_profile_list_));
			return false;
		}
		
		// save the list in a text format with tab as separator
		OutputStreamWriter osw = new OutputStreamWriter(fos);
		BufferedWriter bw = new BufferedWriter(osw);
		try
		{
			if (StoopidHelpers.isNullOrEmpty(mCurrentProfileID))
				mCurrentProfileID = DEFAULT_PROFILE_ID;
			bw.write(mCurrentProfileID);
			bw.newLine();
			for (int i = 0; i < profs.size(); i++)
			{
				bw.write(profs.get(i).mProfileID + "\t" + profs.get(i).mProfileName + "\t" + (profs.get(i).mbIsDeleted ? "1" : "0") + "\t" +  (profs.get(i).mbIsOnSD ? "1" : "0"));
				bw.newLine();
			}
			
			bw.close();
			osw.close();
			fos.close();
		
		}
		catch (IOException e)
		{
			sbErr.append(MainApp.Instance.getString(R.string.exception_opening_profile_list_) + e.getMessage());
			return false;
		}
		
		// After a save, the cache is the list the caller passed. It holds deleted entries if that
		// list had them, until the next forced reload.
		mCachedProfiles = profs;
		mCurrentProfile = null; // to make it be re-queried
		mCurrentDBPath = null; // reset thedb path and forcefull
		setDBPath(); // reset the db path if they changed the current profile or default profile
		return true;
	}

	
	// TODO: addProfile -- returns the id of the added profile, or null if it fails
	public static String addProfile(String profileName, StringBuilder sbErr)
	{
		// Only non-deleted profiles are checked for duplicate names, and the check ignores case.
		// The list passed to saveProfiles is this same cached list, so entries marked deleted are
		// written back too.
		ArrayList<DBProfile> profs = listProfiles(true, false);
		if (profs == null || profs.size() < 1)
		{
			sbErr.append(MainApp.Instance.getString(R.string.unable_to_get_profile_list));
			return null;
		}
		
		for(int i = 0 ; i < profs.size() ; i++)
		{
			if (!profs.get(i).mbIsDeleted && profs.get(i).mProfileName.equalsIgnoreCase(profileName))
			{
				sbErr.append(MainApp.Instance.getString(R.string.a_profile_with_the_same_name_already_exists));
				return null;
			}
		}

		// The new id is the last listed id plus one: ids 1, 2, 5 give "6". A non-numeric last id
		// gives "2".
		DBProfile prof = profs.get(profs.size() - 1);
		int pid = 1;
		try
		{
			pid = Integer.parseInt(prof.mProfileID);
		}
		catch (Exception e)
		{
			// just choose 1 by default
		}
		
		String npid = "" + (pid +1);
		profs.add(new DBProfile(npid, profileName, false, false)); // FALSE ==> not on SD
		
		if (!saveProfiles(profs, sbErr))
			return null;
		
		return npid;
	}
	
	
	public static boolean deleteProfile(String profileID, StringBuilder sbErr)
	{
		// include deleteds
		ArrayList<DBProfile> profs = listProfiles(true, false);
		if (profs == null || profs.size() < 1)
			return false;
		
		boolean bdel = false;
		for (int i = 1 ; i < profs.size() ; i++) // loop starting with 1 - because we don't allow the user to delete the default (first one = indice 0)
		{
			DBProfile prof = profs.get(i);
			if (prof.mProfileID.equals(profileID))
			{
				// A deleted profile is only flagged, and its line stays in the file. Index 0 is
				// skipped, so the first entry can never be flagged.
				prof.mbIsDeleted = true;
				bdel = true;
				break;
			}
		}
		
		if (!bdel)
		{
			sbErr.append(MainApp.Instance.getString(R.string.profile_not_found_in_list));
			return false;
		}
		
		return saveProfiles(profs, sbErr);
	}
	
	
	
	public static boolean updateProfile(String profileID, String ProfileName, StringBuilder sbErr)
	{
		// include deleteds
		ArrayList<DBProfile> profs = listProfiles(true, false);
		if (profs == null || profs.size() < 1)
			return false;
		
		boolean bdel = false;
		for (int i = 1 ; i < profs.size() ; i++) // loop starting with 1 - because we don't allow the user to change the default (first one = indice 0)
		{
			DBProfile prof = profs.get(i);
			if (prof.mProfileID.equals(profileID))
			{
				prof.mProfileName = ProfileName;
				bdel = true;
				break;
			}
		}
		
		if (!bdel)
		{
			sbErr.append(MainApp.Instance.getString(R.string.profile_not_found_in_list));
			return false;
		}
		
		return saveProfiles(profs, sbErr);
	}
	

	public static boolean nuke()
	{
		try
		{
			MainApp.Instance.deleteFile("profiles.lst");
			// The cached list is dropped, so the next listProfiles call re-reads from disk.
			mCachedProfiles = null;
			mCurrentProfile = null;
			DBProfile.mCurrentProfileID = DBProfile.DEFAULT_PROFILE_ID;
			setDBPath();
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	public String getStatusString()
	{
		if (!mbIsOnSD)
			return MainApp.Instance.getString(R.string.database_is_on_device);
		else
			return MainApp.Instance.getString(R.string.database_is_on_sd_card);
	}

	
	// TODO: SetBDLocation
	public static boolean setProfileDBLocation(boolean bSD, String Profid, StringBuilder sbErr)
	{
		// includes deleteds
		ArrayList<DBProfile> profs = listProfiles(true, false);
		if (profs == null || profs.size() < 1)
			return false;
		
		boolean bdel = false;
		for (int i = 0 ; i < profs.size() ; i++) 
		{
			DBProfile prof = profs.get(i);
			if (prof.mProfileID.equals(Profid))
			{
				prof.mbIsOnSD = bSD;
				bdel = true;
				break;
			}
		}
		
		if (!bdel)
		{
			sbErr.append(MainApp.Instance.getString(R.string.profile_not_found_in_list));
			return false;
		}
		
		return saveProfiles(profs, sbErr);
	}

}

/*
 * Parses a multistatus folder listing and replaces the stored folders with it. saveFolders walks
 * the XML with a pull parser and passes each response element to processFolderResponseNode. That
 * method passes each propstat to processPropStats, which builds a Folder from a status-200
 * propstat and saves it. The first folder matching the localized inbox name becomes the fixed,
 * enabled inbox, and folders enabled before keep that state. bSeenInboxAlready and bAllSaved are
 * reset on each call, but bNeedsDelete is not.
 */
package com.fennolix.exchange.e2003;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.helpers.language.LanguageHelpers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FolderListResponse
{
	/**
	 * Set false after the first delete and never set back, so only the first save through this
	 * instance clears existing rows.
	 */
	boolean bNeedsDelete = true;
	
	/**
	 * Ensures that only the first folder matching the inbox name is treated as the inbox.
	 */
	protected boolean bSeenInboxAlready = false;
	
	/**
	 * Turned false by any failed save or any exception inside one propstat; parsing carries on
	 * regardless.
	 */
	protected boolean bAllSaved = true;
	
	public boolean saveFolders(String body, SQLiteDatabase db, String AccountID)
	{
		boolean bResult = false;

		try
		{
			bSeenInboxAlready = false;
			bAllSaved = true;
			
			XmlPullParserFactory parserFact;
			
			parserFact = XmlPullParserFactory.newInstance();
			
			parserFact.setNamespaceAware(true);
			XmlPullParser xpp = parserFact.newPullParser();
		
			xpp.setInput(new StringReader(body));			
			
			// Read before anything is deleted, so folders the user enabled earlier can be
			// re-enabled after the table is cleared.
			ArrayList<Folder> enabledFolders = Folder.getEnabledFolders(db);
			
			int currEvent = xpp.getEventType();
			String sEvent = xpp.getName();
			while(currEvent != XmlPullParser.END_DOCUMENT)
			{
				if (currEvent == XmlPullParser.START_TAG)
				{
					sEvent = xpp.getName();
				}
				
				if (currEvent == XmlPullParser.START_TAG && sEvent.equals("response"))
				{
					processFolderResponseNode(xpp, db, AccountID, enabledFolders);
				}
				
				currEvent = xpp.next();
			}
			
			bResult = bAllSaved;
		}
		catch(Exception ex)
		{
			
		}
		
		// Returns false if parsing threw (folders saved before it remain saved) or if a folder
		// could not be saved (only that folder is skipped).
		return bResult;
	}

	private void processFolderResponseNode(XmlPullParser xpp, SQLiteDatabase db, String AccountID, ArrayList<Folder> enabledFolders) throws XmlPullParserException, IOException
	{
		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();
		
		// Consumes events until the closing response tag, so the outer loop resumes after this
		// response.
		while(!(currEvent == XmlPullParser.END_TAG && xpp.getName().equals("response")))
		{
			if (currEvent == XmlPullParser.START_TAG)
				sEvent = xpp.getName();
			
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("propstat"))
			{
				processPropStats(xpp, db, AccountID, enabledFolders);
			}
			
			currEvent = xpp.next();
		}
	}

	private void processPropStats(XmlPullParser xpp, SQLiteDatabase db, String AccountID, ArrayList<Folder> enabledFolders) throws XmlPullParserException, IOException
	{
		try
		{
			PropstatInfo psi = PropstatInfo.parsePropStat(xpp);
			if (psi != null)
			{
				if (psi.StatusCode == 200)
				{
					Folder fldr = new Folder();
					
					fldr.AccountID = AccountID;
					fldr.FolderID = psi.getURLProperty("href");
					fldr.IsDistingiushed = false;
					fldr.IsEnabled = false;
					fldr.Name = psi.getStringProperty("displayname");
					fldr.ParentFolderID = psi.getURLProperty("parentname");
					fldr.Path = psi.getStringProperty("href");
					fldr.FolderType = getFolderType(psi.getStringProperty("contentclass"));

					boolean bIsInbox = false;
					// Accepts the localized inbox name raw, with '+' for spaces, or with "%20" for
					// spaces.
					if (fldr.Name.equalsIgnoreCase(LanguageHelpers.getInboxName()) || 
					    fldr.Name.equalsIgnoreCase(LanguageHelpers.getInboxName().replace(' ', '+')) ||
					    fldr.Name.equalsIgnoreCase(LanguageHelpers.getInboxName().replace(" ", "%20")))
					{
						// the inbox name may come with its spaces encoded
						bIsInbox = true;						
					}
						
					
					// A later folder with the same name is stored as an ordinary folder.
					if (!bSeenInboxAlready && bIsInbox)					
					{
						fldr.IsEnabled = true;
						fldr.IsFixed = bIsInbox;
						// Stores a lower-cased, decoded name, e.g. "In+Box" becomes "in box".
						fldr.DistingiushedName = psi.getStringProperty("displayname").toLowerCase().replace('+', ' ').replace("%20", " ");
						bSeenInboxAlready = true;
					}
					
					// check if we need to enable the folder...
					String error = "";
					if (enabledFolders != null)
					{
						for (int i = 0; i < enabledFolders.size(); i++)
						{
							// Matching is by FolderID (the href), not by display name.
							if (fldr.FolderID.equals(enabledFolders.get(i).FolderID))
							{
								fldr.IsEnabled = true;
								break;
							}
						}
					}
					
					if (bNeedsDelete)
					{
						// Deletion waits until the first folder is ready, so a reply with no
						// usable folders leaves the old rows in place.
						fldr.deleteWhere(db, "1=1", error);
						bNeedsDelete = false;
					}
					
					if (!fldr.save(db, error))
						bAllSaved = false;
				}
			}
		}
		catch(Exception ex)
		{
			bAllSaved = false;
		}
	}
	
	/**
	 * Folder and mail-folder classes map to mail, the calendar class to appointments and the
	 * contact class to contacts. Any other class yields null.
	 */
	private String getFolderType(String sclas)
	{
		String s = null;
		
		if (sclas.equalsIgnoreCase("urn:content-classes:folder") ||
			sclas.equalsIgnoreCase("urn:content-classes:mailfolder"))
		{
			s = "IPF.Note";
		}
		else if (sclas.equalsIgnoreCase("urn:content-classes:calendarfolder"))
		{
			s = "IPF.Appointment";
		}
		else if (sclas.equalsIgnoreCase("urn:content-classes:contactfolder"))
		{
			s = "IPF.Contact";
		}		
		
		return s;
	}
	
	
}

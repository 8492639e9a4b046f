package com.fennolix.exchange;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.UIHelpers;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar and folder provider that speaks to the server through the SOAP binding in mProxy, not
 * through the inherited ActiveSync calls.
 */
public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121
{
	
	/**
	 * Every method here dereferences this, so it must be assigned before any call; if it is null,
	 * the NullPointerException is swallowed by each method's outer catch.
	 */
	ExchangeServiceBinding mProxy = null;

	/// <summary>
	/// Refresh the inbox folders list on the phone. This does not refresh the 
	/// contents of the folders, just the list of valid folders.
	/// </summary>
	/// <param name="db">The database holding the folder records</param>
	@Override
	public void refreshInboxFolders(SQLiteDatabase db)
	{
		// Get a list of all the enable folders, this is what it currently
		// says in the data store
		ArrayList<Folder> enabledFolders = Folder.getEnabledFolders(db);
		// The cached folder table is wiped only once the first matching folder has arrived, so an
		// empty or failed FindFolder leaves the old folder list in place.
		boolean bNeedsClear = true;
		
		try
		{
			boolean bInboxSeen = false;
			ExchangeServiceBinding.FindFolderType fft = mProxy.new FindFolderType();
			fft.FolderShape = mProxy.new FolderResponseShapeType();
			fft.FolderShape.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.AllProperties;
			// Three roots searched with Deep traversal; a folder under more than one root may be
			// returned more than once.
			fft.ParentFolderIds = new com.fennolix.exchange.ExchangeServiceBinding.BaseFolderIdType[3];
			com.fennolix.exchange.ExchangeServiceBinding.DistinguishedFolderIdType dfit = mProxy.new DistinguishedFolderIdType();
			dfit.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.calendar;
			fft.ParentFolderIds[0] = dfit;
			com.fennolix.exchange.ExchangeServiceBinding.DistinguishedFolderIdType dfit1 = mProxy.new DistinguishedFolderIdType();
			dfit1.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.contacts;
			fft.ParentFolderIds[1] = dfit1;
			com.fennolix.exchange.ExchangeServiceBinding.DistinguishedFolderIdType dfit2 = mProxy.new DistinguishedFolderIdType();
			dfit2.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.msgfolderroot;
			fft.ParentFolderIds[2] = dfit2;
			fft.Traversal = com.fennolix.exchange.ExchangeServiceBinding.FolderQueryTraversalType.Deep;
			ExchangeServiceBinding.FindFolderResponseType ffrt = mProxy.FindFolder(fft);
			if (ffrt == null || ffrt.ResponseMessages == null || ffrt.ResponseMessages.Items == null ||
					ffrt.ResponseMessages.Items.length <= 0)
				return;
			
			for (int i = 0; i < ffrt.ResponseMessages.Items.length; i++)
			{
				ExchangeServiceBinding.FindFolderResponseMessageType firmt;
				// Exact class match, so subclasses of the response type are skipped, not cast.
				if (ffrt.ResponseMessages.Items[i].getClass().equals(ExchangeServiceBinding.FindFolderResponseMessageType.class))
				{
					firmt = (ExchangeServiceBinding.FindFolderResponseMessageType) ffrt.ResponseMessages.Items[i];					
					
					for (int j = 0; firmt.RootFolder != null && firmt.RootFolder.Folders != null && j < firmt.RootFolder.Folders.length; j++)
					{
						ExchangeServiceBinding.BaseFolderType bft = firmt.RootFolder.Folders[j];
						
						// Only these four element kinds become folder records; any other tag is
						// skipped.
						if (bft.ParentTag != null && (bft.ParentTag.equalsIgnoreCase("folder") ||
								bft.ParentTag.equalsIgnoreCase("calendarfolder") ||
								bft.ParentTag.equalsIgnoreCase("contactsfolder") ||
								bft.ParentTag.equalsIgnoreCase("tasksfolder")))
						{
							Folder fld = new Folder();
							fld.AccountID = mAccountParams.AccountID;
							fld.FolderChangeKey = bft.FolderId.ChangeKey;
							fld.FolderType = bft.FolderClass;
							fld.FolderID = bft.FolderId.Id;
							fld.IsDistingiushed = false;
							if (bft.ParentFolderId != null)
								fld.ParentFolderID = bft.ParentFolderId.Id;
							// Enabled state is carried over from the list read before the wipe,
							// matched by FolderID; folders new on the server start disabled.
							fld.IsEnabled = this.isFolderInList(fld.FolderID, enabledFolders);
							fld.Name = bft.DisplayName;
							
							// Only the first folder whose name matches the localized inbox name is
							// marked distinguished; later folders with the same name stay
							// ordinary.
							if (!bInboxSeen && 
									fld.Name.equalsIgnoreCase(LanguageHelpers.getInboxName()))
							{
								fld.DistingiushedName = fld.Name;
								fld.IsDistingiushed = true;
								bInboxSeen = true;
							}
							// Save the folder details to the data store
							String error = "";
							try
							{
								// Remove all the existing cached folders once,
								// before the first folder is saved
								if (bNeedsClear)
								{
									// "1=1" matches every row, so the whole cached folder table is
									// cleared.
									fld.deleteWhere(db,
											"1=1", error);
									bNeedsClear = false;
								}
								fld.save(db, error);
							}
							catch (Exception ex) {}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}		
	}

	/**
	 * Linear scan by FolderID; a null list, a null folderID or a null stored ID never matches.
	 */
	private boolean isFolderInList(String folderID, ArrayList<Folder> enabledFolders)
	{
		if (enabledFolders != null)
		{
			// Perform a simple searach in the folders list
			for (int i = 0; i < enabledFolders.size(); i ++)
			{
				String fldid = enabledFolders.get(i).FolderID;
				
				if (folderID != null && fldid != null && folderID.equals(fldid))
					return true;
			}
			
			return false;
		}
		else
			return false;
	}

	private void clearFoldersOtherThanInbox(SQLiteDatabase db)
	{
		Folder.clearFoldersOtherThanInbox(db);
	}

	/**
	 * Looks up the server's distinguished inbox and either updates the stored inbox record's IDs
	 * or replaces it with a new record.
	 */
	@Override
	public void updateInBoxID(SQLiteDatabase db)
	{
		try
		{
			ExchangeServiceBinding.GetFolderType fft = mProxy.new GetFolderType();
			fft.FolderShape = mProxy.new FolderResponseShapeType();
			fft.FolderShape.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.AllProperties;
			fft.FolderIds = new ExchangeServiceBinding.BaseFolderIdType[1];
			com.fennolix.exchange.ExchangeServiceBinding.DistinguishedFolderIdType dfit = mProxy.new DistinguishedFolderIdType();
			dfit.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
			fft.FolderIds[0] = dfit;
			CallLogger.Log("Calling GetFolder");
			ExchangeServiceBinding.GetFolderResponseType ffrt = mProxy.GetFolder(fft);
			CallLogger.Log("GetFolder returned");
			if (ffrt == null || ffrt.ResponseMessages == null || ffrt.ResponseMessages.Items == null ||
					ffrt.ResponseMessages.Items.length <= 0)
				return;
			
			CallLogger.Log("Found response messages : " + ffrt.ResponseMessages.Items.length);
			for (int i = 0; i < ffrt.ResponseMessages.Items.length; i++)
			{
				ExchangeServiceBinding.FolderInfoResponseMessageType firmt;
				CallLogger.Log("Processing response message : " + i);
				CallLogger.Log("Response message class : " + ffrt.ResponseMessages.Items[i].getClass());
				if (ffrt.ResponseMessages.Items[i].getClass().equals(ExchangeServiceBinding.FolderInfoResponseMessageType.class))
				{
					firmt = (ExchangeServiceBinding.FolderInfoResponseMessageType) ffrt.ResponseMessages.Items[i];					
					CallLogger.Log("FolderInfo Response message : " + firmt.MessageText);
					if (firmt.Folders == null)
					{
						CallLogger.Log("FolderInfo Response message folders list is NULL, skipping");
						continue;						
					}
					
					for (int j = 0; j < firmt.Folders.length; j++)
					{
						ExchangeServiceBinding.BaseFolderType bft = firmt.Folders[j];
						
						// Looked up again for each returned folder, so a second folder would
						// overwrite the same record.
						Folder fld = Folder.getInboxFolder(db);
						
						if (fld != null)
						{
							CallLogger.Log("Updating inbox folder");
							fld.FolderID = bft.FolderId.Id;
							fld.ParentFolderID = bft.ParentFolderId.Id;
							CallLogger.Log("Name " + bft.DisplayName);
							CallLogger.Log("Parent " + fld.ParentFolderID);
							CallLogger.Log("FolderID " + fld.FolderID);
							// Save the folder details to the data store
							String error = "";
							try
							{
								fld.save(db, error);
								CallLogger.Log("Saved!");
							}
							catch (Exception ex) {}
						}
						else
						{
							// Create a new folder record
							CallLogger.Log("Creating a new inbox folder record");
							fld = new Folder();
							fld.AccountID = mAccountParams.AccountID;
							fld.IsDistingiushed = true;
							fld.IsEnabled = true;
							fld.Name = bft.DisplayName;
							fld.DistingiushedName = bft.DisplayName;
							
							if (bft.ParentFolderId != null)
								fld.ParentFolderID = bft.ParentFolderId.Id;
							
							if (bft.FolderId != null)
								fld.FolderID = bft.FolderId.Id;
							
							CallLogger.Log("Name " + bft.DisplayName);
							CallLogger.Log("Parent " + fld.ParentFolderID);
							CallLogger.Log("FolderID " + fld.FolderID);
							
							// Save the folder details to the data store
							String error = "";
							try
							{								
								// Removes any record whose distinguished name equals the localized
								// inbox name, ignoring case, so the new record is the only one.
								// Single quotes are doubled for the SQL literal: a name O'X
								// becomes 'o''x'.
								fld.deleteWhere(db,
										"lower(DistingiushedName)='" + LanguageHelpers.getInboxName().toLowerCase().replace("'", "''") + "'", error);
								fld.save(db, error);
								CallLogger.Log("Saved!");
							}
							catch (Exception ex) {}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception calling GetFolder", ex);
		}		
	}

	/// <summary>
	/// Refresh items in the calendar to account for changes/new events/
	/// updates etc. This method will refresh the calendar from the 
	/// server copy and update local calendar items
	/// </summary>
	/// <param name="uiupdater">Used to report progress in the user interface</param>
	/// <param name="day">Day from which to refresh the calendar</param>
	/// <param name="nDays">Number of days after the above that you should
	/// refresh entries</param>
	/// <param name="sbError">Receives the error text on failure</param>
	@Override
	public int refreshCalendar(StatusBarUpdater uiupdater, Date day, int nDays, StringBuilder sbError)
	{
		try
		{
			int nChanges = 0;
			if (!initializeForCall(sbError))
				return -1;
			
			UIHelpers.UpdateUI(uiupdater, null, "Cleaning up Calendar...");
			
			Calendar now = Calendar.getInstance();			
			// Watermark is MaxDays + 1 days before now, keeping the current time of day; with
			// MaxDays 30 events older than 31 days are cleared.
			now.add(Calendar.DATE, -mAccountParams.MaxDays - 1);
			long timeWatermark = now.getTime().getTime();

			// Clear out the events in the data store that are older than
			// the configured number of days
			clearEventsBeforeTime(mAccountParams.AccountID, new Date(timeWatermark));

			UIHelpers.UpdateUI(uiupdater, null, "Refreshing Calendar...");

			// Lets go and get the calendar entries from the server
			ExchangeServiceBinding.FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = new ExchangeServiceBinding.BaseFolderIdType[1];
			ExchangeServiceBinding.DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.calendar;
			fit.ParentFolderIds[0] = dfid;
			fit.Traversal = ExchangeServiceBinding.ItemQueryTraversalType.Shallow;
			ExchangeServiceBinding.ItemResponseShapeType irst = mProxy.new ItemResponseShapeType();
			// First pass fetches IDs only; full properties come from the GetItem call below.
			irst.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.IdOnly;			
			irst.IncludeMimeContent = false;
			irst.IncludeMimeContentSpecified = true;
			fit.ItemShape = irst;
			ExchangeServiceBinding.CalendarViewType ipv = mProxy.new CalendarViewType();
			fit.Item = ipv;

			Calendar cal = Calendar.getInstance();
			cal.setTime(day);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
					cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

			// Shift the local day boundaries by the time zone offset
			TimeZone tz = cal.getTimeZone();
			ipv.StartDate = cal.getTime();
			// Subtracts the zone offset at that instant; with an offset of +2h (7,200,000 ms)
			// local midnight moves two hours earlier. Start and end take their offsets separately,
			// so a daylight-saving change inside the range gives them different shifts.
			ipv.StartDate = new Date (ipv.StartDate.getTime() - tz.getOffset(ipv.StartDate.getTime()));
			// A window of at least one day; the raised value is also what clearEventsForDay
			// receives below.
			if (nDays < 1)
				nDays = 1;
			cal.add(Calendar.DATE, nDays);
			ipv.EndDate = cal.getTime();
			ipv.EndDate = new Date (ipv.EndDate.getTime() - tz.getOffset(ipv.EndDate.getTime()));
			// Caps the view at 1000 occurrences. The value and its Specified flag are set
			// together, as with the other Specified pairs here.
			ipv.MaxEntriesReturned = 1000;
			ipv.MaxEntriesReturnedSpecified = true;

			// Collect the IDs of the calendar items found in the view
			ArrayList<String> arrIDs = new ArrayList<String>();
			
			// Stored events for the range are cleared only once the first calendar item is in
			// hand, so a failed or empty GetItem leaves them in place.
			boolean bNeedsClearing = true;
			
			ExchangeServiceBinding.FindItemResponseType firt = mProxy.FindItem(fit);
			if (firt == null || firt.ResponseMessages == null || firt.ResponseMessages.Items == null || 
					firt.ResponseMessages.Items.length <= 0)
			{
				UIHelpers.UpdateUI(uiupdater, "Error", "Error getting calendar entries.");				
				return -1;
			}

			for (int i = 0; i < firt.ResponseMessages.Items.length; i++)
			{
				ExchangeServiceBinding.FindItemResponseMessageType firmt = 
					(ExchangeServiceBinding.FindItemResponseMessageType) firt.ResponseMessages.Items[i];
				
				if (firmt.ResponseCode != ExchangeServiceBinding.ResponseCodeType.NoError)
				{
					UIHelpers.UpdateUI(uiupdater, "Error refreshing calendar", 
							firmt.MessageText);
					break;
				}
				
				ExchangeServiceBinding.ArrayOfRealItemsType aort = 
					(ExchangeServiceBinding.ArrayOfRealItemsType) firmt.RootFolder.Item;
				ExchangeServiceBinding.ItemType[] Items = aort.Items;

				if (Items == null)
					// No errors, just an empty set of calendar items
					continue;
				
				for (int itm = 0; itm < Items.length; itm++)
				{
					ExchangeServiceBinding.ItemType realitm = Items[itm];					
					if (realitm.getClass().equals(ExchangeServiceBinding.CalendarItemType.class))
						arrIDs.add(realitm.ItemId.Id);
				}
			}
			
			// Did we find any items?
			if (arrIDs.size() < 1)
			{
				// No events returned for this day, this means we have to clean 
				// up the data store
				this.clearEventsForDay(mAccountParams.AccountID, day, nDays);
				// With no IDs the range is cleared and 0 returned, without refreshing alarms.
				return 0;
			}
				
			ExchangeServiceBinding.GetItemType git = mProxy.new GetItemType();
			git.ItemIds = new ExchangeServiceBinding.BaseItemIdType[arrIDs.size()];

			// Fetch the full set of calendar items
			int i;
			for (i = 0; i < arrIDs.size(); i++)
			{
				ExchangeServiceBinding.ItemIdType biid = mProxy.new ItemIdType();
				biid.Id = arrIDs.get(i);
				git.ItemIds[i] = biid;
			}

			git.ItemShape = mProxy.new ItemResponseShapeType();
			git.ItemShape.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.AllProperties;
			git.ItemShape.BodyType = ExchangeServiceBinding.BodyTypeResponseType.Text;
			git.ItemShape.BodyTypeSpecified = true;
			git.ItemShape.IncludeMimeContent = false;
			git.ItemShape.IncludeMimeContentSpecified = true;
			git.ItemShape.AdditionalProperties = ExchangePropertyHelpers.getCalendarAdditionalProps(mProxy);
			
			UIHelpers.UpdateUI(uiupdater, null, "Downloading events (" + 
					git.ItemIds.length + ")...");
			
			ExchangeServiceBinding.GetItemResponseType fir = mProxy.GetItem(git);
			int nItemsGot = 0;
			int nTotalItems = git.ItemIds.length;
			// nChanges is never counted up: the result is 0, or -1 if any GetItem response reports
			// an error. Items saved before that error are kept.
			if (fir != null && fir.ResponseMessages.Items.length > 0)
			{
				for (i = 0; i < fir.ResponseMessages.Items.length; i++)
				{
					ExchangeServiceBinding.ItemInfoResponseMessageType iirt =
						(ExchangeServiceBinding.ItemInfoResponseMessageType) fir.ResponseMessages.Items[i];
					
					if (iirt.ResponseCode != ExchangeServiceBinding.ResponseCodeType.NoError)
					{
						UIHelpers.UpdateUI(uiupdater, "Error refreshing calendar", 
								iirt.MessageText);
						nChanges = -1;
						break;
					}
					
					if (null == iirt.Items)
						continue;
					
					ExchangeServiceBinding.ArrayOfRealItemsType realItems =
						iirt.Items;
					
					ExchangeServiceBinding.ItemType[] Items = null;
					
					if (realItems != null)
						Items = realItems.Items;
					
					if (Items == null)
						// No errors, just an empty set of calendar items
						continue;
					
					for (int itm = 0; itm < Items.length; itm++)
					{
						ExchangeServiceBinding.ItemType realitm = Items[itm];					
						if (realitm.getClass().equals(ExchangeServiceBinding.CalendarItemType.class))
						{					
							// If we haven't already, clear calendar items for the day
							if (bNeedsClearing)
							{
								this.clearEventsForDay(mAccountParams.AccountID, day, nDays);
								bNeedsClearing = false;
							}

							realitm = (ExchangeServiceBinding.CalendarItemType) realitm;						
							Event evt = extractEvent((ExchangeServiceBinding.CalendarItemType) realitm);
							this.SaveEvent(mAccountParams.AccountID, evt, true, false, null);

							UIHelpers.UpdateUI(uiupdater, null, 
									String.format ("Downloaded %d items of %d", ++nItemsGot, nTotalItems));
						}
					}
				}
			}
							
			UIHelpers.UpdateUI(uiupdater, null, "Done refreshing calendar.");
			RefreshAppointmentAlarms();
			return nChanges;
		}
		catch (Exception ex)
		{
			String err = ex.getMessage() + "-> Error synchronizing";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			UIHelpers.UpdateUI(uiupdater, null, err);
			return -1;
		}
	}

	/**
	 * Maps one server calendar item to a local Event. Start and end are taken as UTC.
	 */
	private Event extractEvent(ExchangeServiceBinding.CalendarItemType cal)
	{
		Event evt = new Event();
		evt.AccountID = mAccountParams.AccountID;
		evt.Subject = cal.Subject;
		evt.Location = cal.Location;
		
		// Body is trimmed, and HTML bodies are stripped to text.
		if (cal.Body != null && cal.Body.Value != null)
		{
			evt.Body = cal.Body.Value.trim();
		
			if (cal.Body.BodyType1 == ExchangeServiceBinding.BodyTypeType.HTML)
				evt.Body = MailMessage.StripXML(evt.Body);
		}
		
		evt.Attendees = extractAttendees(cal.RequiredAttendees);
		evt.Optionals = extractAttendees(cal.OptionalAttendees);
		evt.Resources = extractAttendees(cal.Resources);
		evt.Organizers = extractRecipient(cal.Organizer);
		evt.IsUTC = true;		
		evt.Direction = 1;
		evt.Status	= 1;
		evt.RetryCount = 0;
		evt.EventChangeKey = cal.ItemId.ChangeKey;
		evt.EventID	= cal.ItemId.Id;

		evt.IsAllDay = cal.IsAllDayEvent;
		evt.IsRecurrence = cal.IsRecurring;
		// Reminder type and status follow whether a reminder is set
		evt.ReminderType = (cal.ReminderIsSet ? 1 : 2);
		evt.ReminderStatus = evt.ReminderType;

		evt.StartDateTime = cal.Start;
		evt.EndDateTime = cal.End;
		// Whole minutes, truncated: 09:00 to 10:30 gives 90.
		evt.DurationMins = (int) ((evt.EndDateTime.getTime() - evt.StartDateTime.getTime()) / (60 * 1000));

		evt.ReminderAt = null;
		
		// Privacy is mapped to the sensitivity option in Exchange
		switch (cal.Sensitivity)
		{
			case Personal:
				evt.Privacy = 1;
				break;
			case Private:
				evt.Privacy = 2;
				break;
			case Confidential:
				evt.Privacy = 3;
				break;
			case Normal:
			default:
				evt.Privacy = 0;
				break;
		}
		
		// Setup the free busy state
		switch (cal.LegacyFreeBusyStatus)
		{
			case Free:
				evt.FBStatus = 0;
				break;
			case Tentative:
				evt.FBStatus = 1;
				break;
			case OOF:
				evt.FBStatus = 3;
				break;
			case Busy:
			default:
				evt.FBStatus = 2;
				break;
		}

		// Use the reminder due time if given, otherwise work it out
		// from the minutes before the start
		if (cal.ReminderDueBySpecified)
			evt.ReminderAt = cal.ReminderDueBy;
		else if (cal.ReminderMinutesBeforeStart != null && 
				cal.ReminderMinutesBeforeStart.length() > 0)
			try
			{
				// Convert the reminder minutes to reminder time 
				long minsbefore = Long.parseLong(cal.ReminderMinutesBeforeStart);
				// Minutes become milliseconds before start: "15" gives 900,000 ms earlier. An
				// unparsable value leaves ReminderAt null.
				evt.ReminderAt = new Date(evt.StartDateTime.getTime() - 60 * minsbefore * 1000);
			}
			catch (Exception ex) {}
		
		UIHelpers.UpdateUI(null, null, "Event: " + evt.Subject);
		
		return evt;
	}

	/**
	 * Builds "Name<email>". Angle brackets in the name become square ones so the address stays the
	 * only bracketed part: name "A <B>" with "a@x" gives "A [B]<a@x>". A null recipient yields "",
	 * and a failure after the name keeps what was built so far.
	 */
	private String extractRecipient(
			ExchangeServiceBinding.SingleRecipientType rec)
	{
		String str = "";
		
		try
		{
			if (rec.Item.Name != null)
				str = rec.Item.Name.replace('<', '[').replace('>', ']');

			if (rec.Item.EmailAddress != null)
				str += "<" + rec.Item.EmailAddress + ">";
		}
		catch (Exception ex) {}

		return str;
	}

}

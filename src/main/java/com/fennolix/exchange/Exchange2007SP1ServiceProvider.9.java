package com.fennolix.exchange;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.UIHelpers;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Exchange 2007 SP1 provider that builds its mail, calendar and out-of-office requests through an
 * ExchangeServiceBinding on top of ActiveSyncServiceProvider121.
 */
public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121 {

	/**
	 * Request objects are inner-class instances made with mProxy.new, so this must be non-null
	 * before any request is built.
	 */
	ExchangeServiceBinding mProxy = null;
	enum FieldOperation {
		DELETE,
		CHANGE,
		NOCHANGE;
	}
	public boolean supportsInvites() {
		return true;
	}
	/**
	 * Downloads messages received in the last nWhichData days from the inbox and enabled folders,
	 * 10 IDs per page. The existing local mails in that range are replaced. An empty server
	 * response ends the loop but still returns true.
	 */
	public boolean getEmailHistory(StatusBarUpdater uiupdater,
			int nWhichData, StringBuilder sbError) {
		try {
			if (initializeForCall(sbError) == false)
				return false;
			UIHelpers.UpdateUI(uiupdater, "Fetching Email", "Starting Email download...");
			boolean bEndLoop = false;
			SQLiteDatabase db = getDatabase(mContext, true, true);
			ArrayList<Folder> enabledFolders = null;
			// A failed folder lookup is ignored, and the search then covers the inbox alone.
			try { enabledFolders = Folder.getEnabledFolders(db, true); } catch(Exception ignored) {}
			// Slot 0 is always the inbox and enabled folder i goes in slot i+1, so 3 enabled
			// folders give an array of 4.
			int nFolders = 1;
			if (enabledFolders != null && enabledFolders.size() > 0)
				nFolders += enabledFolders.size();
			ExchangeServiceBinding.FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = new ExchangeServiceBinding.BaseFolderIdType[nFolders];
			ExchangeServiceBinding.DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
			fit.ParentFolderIds[0] = dfid;
			
			// only items received within the last nWhichData days
			fit.Restriction = mProxy.new RestrictionType();
			ExchangeServiceBinding.IsGreaterThanOrEqualToType gtedate = mProxy.new IsGreaterThanOrEqualToType();
			ExchangeServiceBinding.PathToUnindexedFieldType pit = mProxy.new PathToUnindexedFieldType();
			pit.FieldURI =  ExchangeServiceBinding.UnindexedFieldURIType.itemDateTimeReceived;
			gtedate.Item = pit;
			ExchangeServiceBinding.FieldURIOrConstantType constdate = mProxy.new FieldURIOrConstantType();
			ExchangeServiceBinding.ConstantValueType cvt = mProxy.new ConstantValueType();
			Calendar cal = Calendar.getInstance();
			// With nWhichData 7, the cutoff is this moment seven days ago. The same cutoff is
			// later used to delete local mails, so both ranges match.
			cal.add(Calendar.DATE, -1 * nWhichData);
			cvt.Value = ExchangeDateFormats.convertToExchangeDate(cal.getTime());
			constdate.Item = cvt;
			gtedate.FieldURIOrConstant = constdate;
			fit.Restriction.Item = gtedate;
			if (enabledFolders != null && enabledFolders.size() > 0) {
				for (int i=0; i<enabledFolders.size(); i++) {
					Folder fld = enabledFolders.get(i);
					if (fld.IsDistingiushed == false) {
						ExchangeServiceBinding.FolderIdType fitype = mProxy.new FolderIdType();
						fitype.Id = fld.FolderID;
						fit.ParentFolderIds[i+1] = fitype;
					}
					else {
						ExchangeServiceBinding.DistinguishedFolderIdType disttype = mProxy.new DistinguishedFolderIdType();
						disttype.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
						fit.ParentFolderIds[i+1] = disttype;
					}
				}
			}
			fit.Traversal = ExchangeServiceBinding.ItemQueryTraversalType.Shallow;
			ExchangeServiceBinding.ItemResponseShapeType irst = mProxy.new ItemResponseShapeType();
			// Only IDs come back here. getAndSaveEmails fetches the message content separately.
			irst.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.IdOnly;
			if (mAccountParams.isHTMLEmailEnabled())
				irst.BodyType = ExchangeServiceBinding.BodyTypeResponseType.HTML;
			else
				irst.BodyType = ExchangeServiceBinding.BodyTypeResponseType.Text;
			irst.BodyTypeSpecified = true;
			irst.IncludeMimeContent = false;
			irst.IncludeMimeContentSpecified = true;
			fit.ItemShape = irst;
			ExchangeServiceBinding.IndexedPageViewType ipv = mProxy.new IndexedPageViewType();
			fit.Item = ipv;
			// initial list item
			ipv.BasePoint = ExchangeServiceBinding.IndexBasePointType.Beginning;
			ipv.Offset = 0;
			ipv.MaxEntriesReturned = 10;
			ipv.MaxEntriesReturnedSpecified = true;
			// The range is cleared at most once per call, and only after a page with at least one
			// message ID. If no IDs are found, local mail is kept.
			boolean bNeedsDelete = true;
			while (bEndLoop == false) {
				UIHelpers.UpdateUI(uiupdater, "Fetching Email", "Getting email list...");
				ExchangeServiceBinding.FindItemResponseType firt  = mProxy.FindItem(fit);
				if (firt == null || firt.ResponseMessages == null || firt.ResponseMessages.Items == null || firt.ResponseMessages.Items.length <= 0) {
					UIHelpers.UpdateUI(uiupdater, "Error", "Failed fetching messages.");
					break;
				}
				// Only the first response message is read. The continue below ends this for loop,
				// and the while loop then reissues FindItem with the new offset.
				for (int i=0; i<firt.ResponseMessages.Items.length && i <= 0; i++) {
					ArrayList<String> brandNewMails = new ArrayList<String>();
					ArrayList<String> addedChangedMailIDs = new ArrayList<String>();
					ArrayList<MailMessage> addedChangedMail = new ArrayList<MailMessage>();
					ArrayList<Contact> addedChangedContacts = new ArrayList<Contact>();
					ExchangeServiceBinding.FindItemResponseMessageType firmt = (ExchangeServiceBinding.FindItemResponseMessageType)firt.ResponseMessages.Items[i];
					if (firmt.RootFolder != null && firmt.RootFolder.Item != null) {
						int i1 = firmt.RootFolder.TotalItemsInView;
						ExchangeServiceBinding.ItemType[] Items = ((ExchangeServiceBinding.ArrayOfRealItemsType)firmt.RootFolder.Item).Items;
						if (Items != null) {
							for (int itm=0; itm < Items.length; itm++) {
									ExchangeServiceBinding.ItemType realitm = Items[itm];
									// Only plain messages are collected. Other item types in the
									// folders are skipped.
									if (realitm.getClass().equals(ExchangeServiceBinding.MessageType.class)) {
										addedChangedMailIDs.add(realitm.ItemId.Id);
									}
							}
						}
					}
					// clear the existing mails in the range once, before the first page is saved
					if (addedChangedMailIDs.size() > 0) {
						if (bNeedsDelete) {
							bNeedsDelete = false;
							deleteEmailsAfter(cal.getTimeInMillis());
							if (uiupdater != null)
								uiupdater.onRefresh();
						}
					}
					// get the changed mails
					UIHelpers.UpdateUI(uiupdater, "Fetching Email", "Getting messages...");
					getAndSaveEmails(
							uiupdater, 
							brandNewMails, 
							addedChangedMailIDs,
							addedChangedMail, 
							addedChangedContacts);
					// The next page starts at the offset the server returned. An offset of 0 ends
					// the loop even if the range is incomplete, so the same page is never
					// requested again.
					if (firmt.RootFolder.IncludesLastItemInRange	== false && firmt.RootFolder.IndexedPagingOffset >= 1) {
						// get next page
						ipv = mProxy.new IndexedPageViewType();
						fit.Item = ipv;
						ipv.BasePoint = ExchangeServiceBinding.IndexBasePointType.Beginning;
						ipv.Offset = firmt.RootFolder.IndexedPagingOffset;
						String strProg = String.format("Downloaded %d of %d", firmt.RootFolder.IndexedPagingOffset, firmt.RootFolder.TotalItemsInView);
						UIHelpers.UpdateUI(uiupdater, null, strProg);
						CallLogger.Log(String.format("Downloaded %d of %d", firmt.RootFolder.IndexedPagingOffset, firmt.RootFolder.TotalItemsInView));
						ipv.MaxEntriesReturned = 10;
						ipv.MaxEntriesReturnedSpecified = true;
						if (uiupdater != null) {
							uiupdater.onRefresh();
						}
						continue;
					}
					else {
						bEndLoop = true;
						break;
					}
				}
			}
			UIHelpers.UpdateUI(uiupdater, null, "Done fetching messages.");
		} catch (Exception ex) {
			String err = ex.getMessage() + "-> Error synchronizing";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			UIHelpers.UpdateUI(uiupdater, "Error", err);
			return false;
		}
		return true;
	}
	/**
	 * Builds one change per field. A null field (or an empty attendee list) becomes a delete, and
	 * anything else becomes a set. Start, end, free/busy, sensitivity and all-day are always sent.
	 */
	private ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> getEventChanges(Event evt)
	{
		ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> clchanges = new ArrayList<>();
    	Calendar cal = Calendar.getInstance();
    	TimeZone tz = cal.getTimeZone();
    	// The offset is taken at the start time and reused for the end time, so an event that
    	// crosses a DST switch shifts both times by the same amount.
    	long nOffset = tz.getOffset(evt.StartDateTime.getTime());
    	
    	FieldOperation fo;
    	if (evt.Attendees == null || evt.Attendees.length() == 0)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarRequiredAttendees, clchanges);
		}
		else if (fo == FieldOperation.CHANGE){
			ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
			cit.RequiredAttendees = MakeAttendeeArray(mProxy, evt.Attendees);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarRequiredAttendees, cit, clchanges);
		}
    	if (evt.Optionals == null || evt.Optionals.length() == 0)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarOptionalAttendees, clchanges);
		}
		else if (fo == FieldOperation.CHANGE) {
			ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
			cit.OptionalAttendees = MakeAttendeeArray(mProxy, evt.Optionals);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarOptionalAttendees, cit, clchanges);
		}
		// Unlike attendees, an empty subject or location is set as empty rather than deleted.
		if (evt.Subject == null)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemSubject, clchanges);
		}
		else if (fo == FieldOperation.CHANGE) {
			ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
			cit.Subject = evt.Subject;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemSubject, cit, clchanges);
		}
		if (evt.Location == null)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarLocation, clchanges);
		}
		else if (fo == FieldOperation.CHANGE) {
			ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
			cit.Location = evt.Location;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarLocation, cit, clchanges);
		}
		// set the start date, shifted by the local time zone offset
		fo = FieldOperation.CHANGE;
		ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
		Calendar c = Calendar.getInstance();
		c.setTime(evt.StartDateTime);
		// The local offset is subtracted. For UTC+2 (7,200,000 ms), a 10:00 start is sent as
		// 08:00. The int cast holds because zone offsets stay within about ±50,400,000 ms.
		c.add(Calendar.MILLISECOND, (int) -1 * ((int)nOffset));
		cit.Start = c.getTime();
		cit.StartSpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarStart, cit, clchanges);
		// change the FB type
		fo = FieldOperation.CHANGE;
		cit = mProxy.new CalendarItemType();
		cit.LegacyFreeBusyStatus =  getFBStatus(evt);
		cit.LegacyFreeBusyStatusSpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarLegacyFreeBusyStatus, cit, clchanges);
    	// set the sensitivity
		fo = FieldOperation.CHANGE;
		cit = mProxy.new CalendarItemType();
		cit.Sensitivity = getSensitivity(evt);
		cit.SensitivitySpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemSensitivity, cit, clchanges);
		// set the end date
		fo = FieldOperation.CHANGE;
		cit = mProxy.new CalendarItemType();
		Calendar c1 = Calendar.getInstance();
		c1.setTime(evt.EndDateTime);
		c1.add(Calendar.MILLISECOND, (int) -1 * ((int)nOffset));
		cit.End = c1.getTime();
		cit.EndSpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarEnd, cit, clchanges);
		// set allday flag
		fo = FieldOperation.CHANGE;
		cit = mProxy.new CalendarItemType();
		cit.IsAllDayEvent = evt.IsAllDay;
		cit.IsAllDayEventSpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarIsAllDayEvent, cit, clchanges);
		// change reminder
		fo = FieldOperation.CHANGE;
		// The reminder is only written for type 1 with a reminder time. Otherwise the server's
		// reminder fields are left as they are.
		if (evt.ReminderType == 1 && evt.ReminderAt !=null) {
				cit = mProxy.new CalendarItemType();
				cit.ReminderIsSet = true;
				cit.ReminderIsSetSpecified = true;
				addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemReminderIsSet, cit, clchanges);
				long diff = evt.StartDateTime.getTime() - evt.ReminderAt.getTime();
				cit = mProxy.new CalendarItemType();
				// Integer division truncates, so a reminder 15.5 minutes before the start (930,000
				// ms) gives "15". A reminder after the start gives a negative value.
				cit.ReminderMinutesBeforeStart = "" + (diff/60000);
				addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemReminderMinutesBeforeStart, cit, clchanges);
		}
		if (evt.Body == null)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemBody, clchanges);
		}
		else if (fo == FieldOperation.CHANGE) {
			ExchangeServiceBinding.CalendarItemType calcit = mProxy.new CalendarItemType();
			calcit.Body = mProxy.new BodyType();
			// The body is always sent as plain text, even when the account uses HTML mail.
			calcit.Body.BodyType1 = ExchangeServiceBinding.BodyTypeType.Text;
			calcit.Body.Value = evt.Body;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemBody, calcit, clchanges);
		}
		return clchanges;
	}
	public boolean requiresLicense() {
		return false;
	}
	public boolean requiresCalendarRefresh() {
		return true;
	}
	/**
	 * Marks the account as Exchange 2007 SP1 with 15-unit polling, then reports success only if
	 * the subscription renews. A failed save is ignored and does not stop the renewal.
	 */
	public boolean checkProtocol(AccountParameters newParams,
			SecurityConfig newsc, StringBuilder sb) {
		mAccountParams = newParams;
    	mAccountParams.ServerClass = "com.fennolix.exchange.Exchange2007SP1ServiceProvider";
    	mAccountParams.ServerType = "Exchange 2007 SP1";
    	mAccountParams.PollInterval = 15;
    	mAccountParams.IsPollingEnabled = true;
    	SQLiteDatabase db = getDatabase();
    	try {
    		mAccountParams.save(db, "");
    	}
    	catch(Throwable ignored) {}
    	initializeConnection(newParams);
		return RenewSubscription(null, newParams, sb);
	}
	public boolean initForProtocol(AccountParameters newParams,
			SecurityConfig newsc, StringBuilder sb) {
		// Always returns true, whatever the folder refresh does.
		refreshInboxFolders();
		return true;
	}
	public boolean getOOF(OofSettings currentOOF,
			StringBuilder sbError) {
		try {
			if (initializeForCall(sbError) == false)
				return false;
			ExchangeServiceBinding.GetUserOofSettingsRequest goof = mProxy.new GetUserOofSettingsRequest();
			goof.Mailbox = mProxy.new EmailAddress();
			goof.Mailbox.Address = mAccountParams.EmailAddress;
			ExchangeServiceBinding.GetUserOofSettingsResponse goofr = mProxy.GetUserOofSettings(goof);
			// A missing result is recorded in sbError but still counts as success, and currentOOF
			// is left unchanged.
			if (goofr == null || goofr.OofSettings == null) {
				sbError.append("OOF settings returned NULL");
				return true;
			}
			// Empty reply messages leave the existing text and its Specified flag as they were.
			if (goofr.OofSettings.ExternalReply !=null && goofr.OofSettings.ExternalReply.Message!=null && goofr.OofSettings.ExternalReply.Message.length() > 0) {
				currentOOF.ExternalOOF = goofr.OofSettings.ExternalReply.Message;
				currentOOF.bExternalOOFSpecified = true;
			}
			if (goofr.OofSettings.InternalReply !=null && goofr.OofSettings.InternalReply.Message!=null && goofr.OofSettings.InternalReply.Message.length() > 0) {
				currentOOF.InternalOOF = goofr.OofSettings.InternalReply.Message;
				currentOOF.bInternalOOFSpecified = true;
			}
			ExchangeServiceBinding.Duration dur = goofr.OofSettings.Duration;
			currentOOF.OOFStart = dur.StartTime;
			currentOOF.OOFEnd = dur.EndTime;
			// Any other state value leaves mState as it was.
			if (goofr.OofSettings.OofState == ExchangeServiceBinding.OofState.Enabled) {
				currentOOF.mState = OofSettings.OOFSTATE.ENABLED;
			}
			if (goofr.OofSettings.OofState == ExchangeServiceBinding.OofState.Disabled) {
				currentOOF.mState = OofSettings.OOFSTATE.DISABLED;
			}
			if (goofr.OofSettings.OofState == ExchangeServiceBinding.OofState.Scheduled) {
				currentOOF.mState = OofSettings.OOFSTATE.SCHEDULED;
			}
		} catch (Exception ex) {
			String err = ex.getMessage() + "-> Getting OOF Settings";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			return false;
		}
		return true;
	}
}

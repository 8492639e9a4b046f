package com.fennolix.exchange;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.exchange.ExchangeServiceBinding.*;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import java.util.ArrayList;
import java.util.Calendar;

public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121 {
	ExchangeServiceBinding mProxy = null;

	/**
	 * Fetches full items for the given IDs in one GetItem call and sorts them by class into the
	 * mail, contact and task lists, which are only appended to. A null or empty ID list returns
	 * without contacting the server. Any Throwable is logged and ends the batch, keeping whatever
	 * was already added.
	 */
	private void getChangedEmailsBatch(StatusBarUpdater uiUpdater,
			ArrayList<String> brandNewMails, ArrayList<String> addedChangedMailIDs,
			ArrayList<MailMessage> addedChangedMail, ArrayList<Contact> addedChangedContacts,
			ArrayList<Task> addedChangedTasks) {
		try {
			boolean bNeedCalendarRefresh = false;
			if ( addedChangedMailIDs == null || addedChangedMailIDs.size() == 0)
				return;
			DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			GetItemType git = mProxy.new GetItemType();
			git.ItemIds = new BaseItemIdType[addedChangedMailIDs.size()];
			for ( int i = 0; i < addedChangedMailIDs.size(); i++ ){
				ItemIdType biid = mProxy.new ItemIdType();
				biid.Id = addedChangedMailIDs.get(i);
				git.ItemIds[i] = biid;
			}
			git.ItemShape = mProxy.new ItemResponseShapeType();
			git.ItemShape.BaseShape = DefaultShapeNamesType.AllProperties;
			if ( mAccountParams.isHTMLEmailEnabled() )
				git.ItemShape.BodyType = BodyTypeResponseType.HTML;
			else
				git.ItemShape.BodyType = BodyTypeResponseType.Text;
			git.ItemShape.BodyTypeSpecified = true;
			git.ItemShape.IncludeMimeContent = false;
			git.ItemShape.IncludeMimeContentSpecified = true;

			CallLogger.Log("Downloading updates (" + git.ItemIds.length + ")...");
			GetItemResponseType fir = mProxy.GetItem(git);
			if ( fir != null && fir.ResponseMessages.Items.length > 0 ){
				for ( int i = 0; i < fir.ResponseMessages.Items.length; i++ ){
					ItemInfoResponseMessageType iirt = (ItemInfoResponseMessageType)fir.ResponseMessages.Items[i];
					if ( iirt.Items != null && iirt.Items.Items != null &&
							iirt.Items.Items.length > 0 ){
						ArrayOfRealItemsType aort = iirt.Items;
						for ( int imsg = 0; imsg < aort.Items.length; imsg++ ){

							// Matching is by exact class, not instanceof. A meeting message only
							// reaches its own branch, and any subclass not listed here goes to the
							// unknown-type log.
							if ( aort.Items[imsg].getClass().equals(MeetingRequestMessageType.class)){
								MailMessage mms = this.extractMeetingRequestMessage((MeetingRequestMessageType)aort.Items[imsg]);
								// A message already read is removed from brandNewMails so it is
								// not treated as new.
								if ( mms.IsSeen )
									removeMessageWithID(brandNewMails, mms.MessageID);

								if ( mms != null ){
									CallLogger.Log("Found meeting request message ");
									addedChangedMail.add(mms);
								}
							} else if ( aort.Items[imsg].getClass().equals(MeetingResponseMessageType.class)){
								MailMessage mms = this.extractMeetingResponseMessage((MeetingResponseMessageType)aort.Items[imsg]);
								if ( mms.IsSeen )
									removeMessageWithID(brandNewMails, mms.MessageID);

								if ( mms != null ){
									CallLogger.Log("Found meeting message ");
									addedChangedMail.add(mms);
								}
							} else if ( aort.Items[imsg].getClass().equals(MessageType.class)){
								MailMessage mms = this.extractMailMessage((MessageType)aort.Items[imsg]);
								if ( mms.IsSeen )
									removeMessageWithID(brandNewMails, mms.MessageID);

								if ( mms != null ){
									CallLogger.Log("Found message ");
									addedChangedMail.add(mms);
								}
							} else if ( aort.Items[imsg].getClass().equals(ContactItemType.class)){
								ContactItemType citype = (ContactItemType)aort.Items[imsg];
								Contact cnt = this.extractContact(citype);
								if ( cnt != null ){
									CallLogger.Log("Found contact ");
									addedChangedContacts.add(cnt);
								}
							} else if ( aort.Items[imsg].getClass().equals(TaskType.class)){
								TaskType citype = (TaskType)aort.Items[imsg];
								Task tsk = this.extractTask((TaskType)aort.Items[imsg]);
								if ( tsk != null ){
									CallLogger.Log("Found task ");
									addedChangedTasks.add(tsk);
								}
							} else if ( aort.Items[imsg].getClass().equals(CalendarItemType.class)){
								CalendarItemType citype = (CalendarItemType)aort.Items[imsg];
								if ( citype.Start != null ){
									CallLogger.Log("Found calendar event ");
									Calendar calToday = Calendar.getInstance();
									Calendar calEvent = Calendar.getInstance();
									calEvent.setTime(citype.Start);
									// Recurring masters are neither saved nor counted toward the
									// today refresh.
									if ( citype.CalendarItemType1 != CalendarItemTypeType.RecurringMaster ){
										//refresh the event if it falls on today
										if (calEvent.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) &&
												calEvent.get(Calendar.MONTH) == calToday.get(Calendar.MONTH) &&
												calEvent.get(Calendar.DAY_OF_MONTH) == calToday.get(Calendar.DAY_OF_MONTH) ){
											// Events dated today are not saved one by one. A
											// single calendar refresh for today runs after the
											// loop. Events on other dates are saved as they are
											// found.
											bNeedCalendarRefresh = true;
										} else{
											Event evt = this.extractEvent(citype);
											this.SaveEvent(mAccountParams.AccountID, evt, 
													true, 
													false, null);
										}
									} 
								}
							} else {
								CallLogger.Log("Unknown event type:" + aort.Items[imsg].getClass());
							}
						}
					}
				}
			}
			//if the calendar needs a refresh, redo it
			if ( bNeedCalendarRefresh ){
				String smsg = "Downloading calendar updates ...";
				CallLogger.Log(smsg);
				UIHelpers.UpdateUI(uiUpdater, null, smsg);
				StringBuilder sbError = new StringBuilder();
				// Refreshes the calendar starting at today's date with a count of 1.
				this.refreshCalendar(uiUpdater, StoopidHelpers.getTodayDateOnly(), 1, sbError);
			}
		} catch ( Throwable e ){
			CallLogger.Log("Exception getting changed item bodies :" + e.getMessage());
		}
	}

	private Task extractTask(TaskType citype) {
		Task tsk = new Task();
		tsk.TaskChangeKey = citype.ItemId.ChangeKey;
		tsk.TaskID = citype.ItemId.Id;
		tsk.Subject = citype.Subject;
		tsk.Body = MailMessage.StripXML(citype.Body.Value);
		tsk.CompletedDate = citype.CompleteDate;
		tsk.StartDate = citype.StartDate;
		tsk.DueDate = citype.DueDate;
		tsk.ReminderAt = citype.ReminderDueBy;
		// ReminderStatus is 2 when there is no reminder time, 12 when the reminder time has
		// already passed, and 1 otherwise.
		if (StoopidHelpers.isNullOrEmpty(tsk.ReminderAt))
		{
			tsk.ReminderStatus = 2;
		} else if (tsk.ReminderAt.getTime() < Calendar.getInstance().getTimeInMillis()) {
			tsk.ReminderStatus = 12;
		} else {
			tsk.ReminderStatus = 1;
		}

		// Low maps to 0 and High to 2. Any other value, including null, maps to 1.
		if (citype.Importance == ImportanceChoicesType.Low)
			tsk.Importance = 0;
		else if (citype.Importance == ImportanceChoicesType.High)
			tsk.Importance = 2;
		else
			tsk.Importance = 1;

		// Personal maps to 1, Private to 2 and Confidential to 3. Any other value, including null,
		// maps to 0.
		if (citype.Sensitivity == SensitivityChoicesType.Personal)
			tsk.Sensitivity = 1;
		else if (citype.Sensitivity == SensitivityChoicesType.Private)
			tsk.Sensitivity = 2;
		else if (citype.Sensitivity == SensitivityChoicesType.Confidential)
			tsk.Sensitivity = 3;
		else
			tsk.Sensitivity = 0;

		tsk.IsComplete = citype.IsComplete;
		return tsk;
	}

	/**
	 * Pages through the Tasks folder 10 IDs at a time, then fetches each page's full items by ID
	 * and saves them. Returns false if initialization fails or an exception is thrown. A FindItem
	 * call with no response shows an error but still returns true.
	 */
	@Override
	public boolean fetchAllTasks(StringBuilder sbError) {
		boolean bEndLoop = false;
		try {
			if ( this.initializeForCall(sbError) == false )
				return false;
			FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = new BaseFolderIdType[1];
			DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			dfid.Id = DistinguishedFolderIdNameType.tasks;
			fit.ParentFolderIds[0] = dfid;
			fit.Traversal = ItemQueryTraversalType.Shallow;
			ItemResponseShapeType irst = mProxy.new ItemResponseShapeType();
			// Only IDs are listed here; bodies and other properties come from the per-page GetItem
			// call.
			irst.BaseShape = DefaultShapeNamesType.IdOnly;
			irst.IncludeMimeContent = false;
			irst.IncludeMimeContentSpecified = true;
			fit.ItemShape = irst;
			IndexedPageViewType ipv = mProxy.new IndexedPageViewType();
			fit.Item = ipv;
			ipv.BasePoint = IndexBasePointType.Beginning;
			ipv.Offset = 0;
			ipv.MaxEntriesReturned = 10;
			ipv.MaxEntriesReturnedSpecified = true;
			int nTotalTasks = 0;
			int nTasksSeen = 0;
			boolean bNeedsClearing = true;
			while ( bEndLoop == false ){
	
				ArrayList<String> taskIDs = new ArrayList<String>();
				FindItemResponseType firt = mProxy.FindItem(fit);
				if ( firt == null || firt.ResponseMessages == null || 
						firt.ResponseMessages.Items == null || firt.ResponseMessages.Items.length <= 0 ){
					UIHelpers.UpdateUI(null, "Error", "Failed fetching tasks.");
					bEndLoop = true;
					break;
				}
	
				for ( int i = 0; i < firt.ResponseMessages.Items.length; i++ ){		
					FindItemResponseMessageType firmt = ((FindItemResponseMessageType)firt.ResponseMessages.Items[i]);
	
					if ( firmt.RootFolder != null && firmt.RootFolder.Item != null){
						nTotalTasks = firmt.RootFolder.TotalItemsInView;
						ArrayOfRealItemsType arot = ((ArrayOfRealItemsType)(firmt.RootFolder.Item));
						ItemType[] Items = arot.Items;
						if ( Items != null ){
							for ( int itm = 0; itm < Items.length; itm++ ){
								ItemType realitm = Items[itm];
								if (realitm.getClass().equals(TaskType.class)) {
									// Local tasks are cleared only once, at the first TaskType the
									// server returns. A failed first call or an empty Tasks folder
									// therefore leaves the local tasks untouched. The views are
									// refreshed right away so they do not keep showing the cleared
									// tasks.
									if ( bNeedsClearing ){
										clearAllTasks(mAccountParams.AccountID);
										bNeedsClearing = false;
										RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
										RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.MainScreen);
										RefreshManager.performRefresh();		
									}
									taskIDs.add(realitm.ItemId.Id);
								}
							}
						}
					}
					
					if ( taskIDs.size() > 0){
						ArrayList<String> brandNewMails = new ArrayList<String>();
						ArrayList<MailMessage> addedChangedMail = new ArrayList<MailMessage>();
						ArrayList<Contact> addedChangedContacts = new ArrayList<Contact>();
						ArrayList<Task> addedChangedTasks = new ArrayList<Task>();
						// The task IDs go through the generic batch fetch. Only the task list is
						// used; the mail and contact lists are discarded.
						getChangedEmailsBatch(null, brandNewMails, taskIDs, addedChangedMail, addedChangedContacts, addedChangedTasks);
						nTasksSeen += addedChangedTasks.size();
						for ( int ic = 0; ic < addedChangedTasks.size(); ic++ ){
							SaveTask(addedChangedTasks.get(ic));
						}
						UIHelpers.UpdateUI(null, null, String.format("Got %d tasks of %d", nTasksSeen, nTotalTasks));
					}
					
					// The break leaves only the inner for loop; bEndLoop is what stops the outer
					// while. Paging stops when the server reports the last item is included, or
					// when the next offset is below 1.
					if ( firmt.RootFolder.IncludesLastItemInRange ||  firmt.RootFolder.IndexedPagingOffset < 1 ){
						bEndLoop = true;
						break;
					}
					// else move to the next page
					IndexedPageViewType ipv1 = mProxy.new IndexedPageViewType();
					fit.Item = ipv1;
					ipv1.BasePoint = IndexBasePointType.Beginning;
					ipv1.Offset = firmt.RootFolder.IndexedPagingOffset;
					UIHelpers.UpdateUI(null, null, String.format("Downloaded %d of %d", firmt.RootFolder.IndexedPagingOffset, firmt.RootFolder.TotalItemsInView));
					ipv1.MaxEntriesReturned = 10;
					ipv1.MaxEntriesReturnedSpecified = true;

				}				
			}
			
			//refresh the UI
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.MainScreen);
			RefreshManager.performRefresh();				
			UIHelpers.UpdateUI(null, null, "Done fetching tasks.");

		} catch (Exception e) {
			String err = e.getMessage() + "-> Error synchronizing";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			UIHelpers.UpdateUI(null, "Error", err);
			return false;
		}
		return true;
	}

	/**
	 * Removes only the first matching ID; a null list is left alone.
	 */
	private void removeMessageWithID(ArrayList<String> brandNewMails, String messageID) {
		for ( int i = 0; brandNewMails != null && i < brandNewMails.size(); i++ ){
			if ( brandNewMails.get(i).equals(messageID) ){
				brandNewMails.remove(i);
				break;
			}
		}
	}

	private MailMessage extractGenericMessage(
				ItemType msg) 
	{
		MailMessage mms = new MailMessage();

		mms.MessageID = msg.ItemId.Id;
		mms.MessageChangeKey = msg.ItemId.ChangeKey;
		if ( msg.Body != null ){
			mms.Body = msg.Body.Value;
			mms.BodyFormat = msg.Body.BodyType1.toString();
		}
		mms.IsSeen = false;
		mms.Subject = msg.Subject;
		mms.ReceivedOn = msg.DateTimeReceived;
		mms.FolderID = msg.ParentFolderId.Id;
		// The sender is always this fixed text, not taken from the item.
		mms.StrFrom = "Exchange Server";
		
		// Only file attachments with neither a ContentId nor a ContentLocation are listed, one
		// "id<TAB>name" line each. For example, two such attachments give two lines and an
		// AttachmentCount of 2. An attachment that throws while formatting is skipped and not
		// counted.
		if ( msg.Attachments != null && msg.Attachments.length > 0 ){
			mms.AttachmentList = "";
			for ( int iatt = 0; iatt < msg.Attachments.length; iatt++ ){
				AttachmentType att = msg.Attachments[iatt];
				if ( att.ContentId == null && att.ContentLocation == null ){
					if ( att.ParentTag.equalsIgnoreCase("FileAttachment")){
						try {
							mms.AttachmentList += String.format("%s\t%s\n", att.AttachmentId.Id, att.Name);
							mms.AttachmentCount++;
						} catch ( Exception e ){
						}
					}
				}
			}
		}
		try {
			mms.StrTo = msg.DisplayTo;
		}catch (Exception e ){
			
		}
		try {
			mms.StrCC = msg.DisplayCc;
		}catch (Exception e ){
			
		}		
		
		UIHelpers.UpdateUI(null, null, "Message: " + mms.Subject);
		return mms;
	}

	/**
	 * Marks the message as type 1. Response types other than the five listed leave AttendeeStatus
	 * as extractMailMessage set it.
	 */
	private MailMessage extractMeetingResponseMessage(
			MeetingResponseMessageType msg) {
		MailMessage msr = extractMailMessage(msg);
		msr.MessageType = 1;
		msr.MeetingStatus = "CONFIRMED";
		if ( msg.ResponseType == ResponseTypeType.Accept ){
			msr.AttendeeStatus = 0;
		}
		if ( msg.ResponseType == ResponseTypeType.Decline )
			msr.AttendeeStatus = 1;
		if ( msg.ResponseType == ResponseTypeType.Tentative )
			msr.AttendeeStatus = 2;
		if ( msg.ResponseType == ResponseTypeType.NoResponseReceived )
			msr.AttendeeStatus = 3;
		if ( msg.ResponseType == ResponseTypeType.Organizer )
			msr.AttendeeStatus = 4;
		return msr;
	}

	/**
	 * 
	 * @param msg - Meeting Request Message 
	 * @return The message that represents a meeting request
	 */
	private MailMessage extractMeetingRequestMessage(
			MeetingRequestMessageType msg) {
		// Marks the message as type 3 and copies AppointmentState unchanged as the attendee
		// status.
		MailMessage mms = extractMailMessage(msg);
		mms.MessageType = 3;
		mms.MeetingStatus = "CONFIRMED";
		mms.AttendeeStatus = msg.AppointmentState;
		return mms;
	}

}

/*
 * Builds the Sync request body for protocol version 121, reusing the folder list, change queue and
 * helpers set up by ASRequestSync. writeRequest emits one Collection per folder containing its
 * sync key and folder id. Folders with a real key also get GetChanges, a window size of 20,
 * type-specific Options and, when queued changes exist, a Commands block. The body helpers write
 * an AirSyncBase Body on code page 17, then reselect the item's own page (4 for events, 1 for
 * contacts, 9 for tasks) so later item fields encode on the right page.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;
import java.util.ArrayList;

public class ASRequestSync121 extends ASRequestSync {
	
	public ASRequestSync121(String BaseURL, ArrayList<Folder> FolderList, BaseServiceProvider bsp, 
			ArrayList<DBBase> changeQueue, String User, String Domain) {
		super(BaseURL, FolderList, bsp, changeQueue, User, Domain);
	}

	@Override
	protected byte getASProtocolVersion() {
		return 121;
	}
	
	@Override
	protected void writeRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException {
		ser.startDocument(null, false);
		ser.setCodePage((byte)0);
		ser.startTag(CodePages.AirSync.Sync.ordinal(), true);
		ser.startTag(CodePages.AirSync.Collections.ordinal(), true);

		for (int i=0; i< mFolderList.size(); i++)
		{
			Folder fldr = mFolderList.get(i);
			ser.startTag(CodePages.AirSync.Collection.ordinal(), true);
			ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);
			// A null key is sent as "0".
			if (fldr.ASSyncKey != null)
				ser.text(fldr.ASSyncKey);
			else
				ser.text("0");
			ser.endTag();
			ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
			ser.text(fldr.ASFolderID);
			ser.endTag();
			// Folders whose key is null or "0" get only SyncKey and CollectionId; changes are
			// requested and sent only once a non-zero key exists.
			if (fldr.ASSyncKey != null && !fldr.ASSyncKey.equals("0"))
			{
				// GetChanges is opened with false and has no matching endTag; the next endTag
				// belongs to WindowSize.
				ser.startTag(CodePages.AirSync.GetChanges.ordinal(), false);
				ser.startTag(CodePages.AirSync.WindowSize.ordinal(), true);
				ser.text("20");
				ser.endTag();

				// Tasks, Calendar, Contacts and Email each add an Options block. A type string can
				// match at most one of these tests, and any other folder type gets no Options.
				if (fldr.getASFolderTypeString().equalsIgnoreCase("Tasks"))
				{
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);
					// BodyPreference lives on AirSyncBase page 17, so the page is switched in and
					// set back to 0 before Options closes. This keeps the following AirSync tags
					// encoded against page 0.
					ser.setCodePage((byte)17);
					
					ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
					ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
					// Body type 1 with a truncation size of 200000 is requested for tasks,
					// calendar and contacts; email asks for type 2.
					ser.text("1");
					ser.endTag();
					ser.startTag(CodePages.AirSyncBase.TruncationSize.ordinal(), true);
					ser.text("200000");
					ser.endTag();
					ser.endTag();
					
					ser.setCodePage((byte)0);
					ser.endTag();
				}
				if (fldr.getASFolderTypeString().equalsIgnoreCase("Calendar"))
				{
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);

					// FilterType is an AirSync tag, so it is written before the switch to page 17.
					ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);
					ser.text("4");
					ser.endTag();

					ser.setCodePage((byte)17);
					ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
					ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
					ser.text("1");
					ser.endTag();
					ser.startTag(CodePages.AirSyncBase.TruncationSize.ordinal(), true);
					ser.text("200000");
					ser.endTag();
					ser.endTag();
					ser.setCodePage((byte)0);

					ser.endTag();
				}
				if (fldr.getASFolderTypeString().equalsIgnoreCase("Contacts"))
				{
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);
					ser.setCodePage((byte)17);

					ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
					ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
					ser.text("1");
					ser.endTag();
					ser.startTag(CodePages.AirSyncBase.TruncationSize.ordinal(), true);
					ser.text("200000");
					ser.endTag();
					ser.endTag();
					
					ser.setCodePage((byte)0);
					ser.endTag();
				}
				if (fldr.getASFolderTypeString().equalsIgnoreCase("Email"))
				{
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);

					ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);
					// The email filter comes from EmailHistorySetting, written as decimal text.
					ser.text(""+ EmailHistorySetting);
					ser.endTag();

					ser.setCodePage((byte)17);
					ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
					ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
					ser.text("2");
					ser.endTag();
					ser.startTag(CodePages.AirSyncBase.TruncationSize.ordinal(), true);
					ser.text("200000");
					ser.endTag();
					ser.endTag();
					ser.setCodePage((byte)0);
					
					ser.endTag();
				}
				// Commands is written only when folderHasChanges finds queued items for this
				// folder. Adds, deletes and updates are emitted in that order.
				if (folderHasChanges(fldr,mChangeQueue))
				{
					ser.startTag(CodePages.AirSync.Commands.ordinal(), true);
					insertAdds(ser,fldr);
					insertDeletes(ser,fldr);
					insertUpdates(ser,fldr);
					// Items leave their own page selected; the next Collection is an AirSync tag.
					ser.setCodePageIfChanged((byte) 0);
					ser.endTag();
				}
			}
			// Closes Collection whether or not GetChanges, Options or Commands were written.
			ser.endTag();
		}
		ser.endTag();
		ser.endTag();
		ser.endDocument();
	}
	
	protected void addBody(Event evt, Event org, WBXMLSerializer ser) throws IOException
	{
		// Writes the event body only when it is non-empty and either there is no original, the
		// original has no body, or the bodies differ. Page 4 is selected afterwards for the
		// remaining event fields.
		if (evt != null && evt.Body != null && evt.Body.length() > 0 && (org == null || org.Body == null || (!evt.Body.equals(org.Body))))
		{
			try { 
				ser.setCodePage((byte)17);

				ser.startTag(CodePages.AirSyncBase.Body.ordinal(), true);
				ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
				ser.text("1");
				ser.endTag();
				ser.startTag(CodePages.AirSyncBase.Data.ordinal(), true);
				ser.text(evt.Body);
				ser.endTag();
				ser.endTag();
				ser.setCodePage((byte)4);
			} catch (IOException e) {
				//else not written.
			}
		}
	}
	
	protected void serializeAttendee(WBXMLSerializer ser, ASAttendee attendee) throws IOException
	{
		ser.startTag(CodePages.Calendar.Attendee.ordinal(), true);
		// Email is always written. Name is added only when non-empty, and Status and Type are sent
		// as decimal text.
		writeTextTag(attendee.Email,null,CodePages.Calendar.Attendee_Email.ordinal(),ser);
		if (attendee.Name != null && attendee.Name.length() > 0)
		{
			writeTextTag(attendee.Name,null,CodePages.Calendar.Attendee_Name.ordinal(),ser);
		}
		writeTextTag(""+attendee.Status,null,CodePages.Calendar.Attendee_Status.ordinal(),ser);
		writeTextTag(""+attendee.Type,null,CodePages.Calendar.Attendee_Type.ordinal(),ser);
		ser.endTag();
	}
	
	protected void writeContactNote(Contact cnt, Contact org, WBXMLSerializer ser)
	{
		// Applies the same change test as addBody to the contact Note, which is sent as an
		// AirSyncBase Body. Page 1 is selected afterwards.
		if (cnt != null && cnt.Note != null && cnt.Note.length() > 0 && (org == null || org.Note == null || (!cnt.Note.equals(org.Note))))
		{
			try { 
				ser.setCodePage((byte)17);
				ser.startTag(CodePages.AirSyncBase.Body.ordinal(), true);
				ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
				ser.text("1");
				ser.endTag();
				ser.startTag(CodePages.AirSyncBase.Data.ordinal(), true);
				ser.text(cnt.Note);
				ser.endTag();
				ser.endTag();
				ser.setCodePage((byte)1);
			} catch (IOException e) {
				//else not written.
			}
		}
	}
	protected void addBody(Task evt, Task org, WBXMLSerializer ser) throws IOException
	{
		if (evt != null && evt.Body != null && evt.Body.length() > 0 && (org == null || org.Body == null || (!evt.Body.equals(org.Body))))
		{
			try { 
				ser.setCodePage((byte)17);

				ser.startTag(CodePages.AirSyncBase.Body.ordinal(), true);
				ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
				ser.text("1");
				ser.endTag();
				ser.startTag(CodePages.AirSyncBase.Data.ordinal(), true);
				ser.text(evt.Body);
				ser.endTag();
				ser.endTag();
				// Restores page 9 so the task fields that follow encode on the task page.
				ser.setCodePage((byte)9);
			} catch (IOException e) {
				//else not written.
			}
		}
	}
}

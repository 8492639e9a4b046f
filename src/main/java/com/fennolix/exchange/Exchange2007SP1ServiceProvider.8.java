package com.fennolix.exchange;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.exchange.ExchangeServiceBinding.*;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Exchange Web Services implementation layered over the ActiveSync 12.1 provider. Every request
 * object is built as an inner instance of mProxy, so mProxy must be set before any of these
 * methods build a request.
 */
public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121 {

	
	ExchangeServiceBinding mProxy=null;

	/**
	 *  Extracts the attendee array into a single string
	 */
	private String extractAttendees(ExchangeServiceBinding.AttendeeType[] attendees)
	{
		StringBuilder attd=new StringBuilder();
		if (attendees!=null && attendees.length>0)
		{
			for(int i=0;i<attendees.length;++i)
			{
				if (attendees[i].Mailbox!=null)
				{
					// Angle brackets in the display name become square brackets so that '<' and
					// '>' only ever mark the email address.
					if (attendees[i].Mailbox.Name!=null) attd.append(attendees[i].Mailbox.Name.replace('<','[').replace('>', ']'));
					if (attendees[i].Mailbox.EmailAddress!=null) attd.append("<").append(attendees[i].Mailbox.EmailAddress).append(">");
					attd.append(";");
				}
			}
		}
		return attd.toString();
	}

	

	@Override
	public boolean MoveItem(StatusBarUpdater uiUpdater, AccountParameters accountParams,
			String originalMessageID, String originalMessageChangeKey,
			String originalFolder, String folderID, StringBuilder sbError) {
		try
		{
			// Set up the proxy first; on failure sbError already explains why.
			if (initializeForCall(sbError)==false) return false;
			
			UIHelpers.UpdateUI(uiUpdater,null, "Moving item");

			ExchangeServiceBinding.MoveItemType mit=mProxy.new MoveItemType();
			
			mit.ToFolderId=mProxy.new TargetFolderIdType();
			ExchangeServiceBinding.FolderIdType fit=mProxy.new FolderIdType();
			fit.Id=folderID;
			mit.ToFolderId.Item=fit;

			ExchangeServiceBinding.ItemIdType itms[]=new ExchangeServiceBinding.ItemIdType[1];
			itms[0]=mProxy.new ItemIdType();
			// Only the item Id is sent, with no ChangeKey.
			itms[0].Id=originalMessageID;
			mit.ItemIds=itms;
			
			ExchangeServiceBinding.MoveItemResponseType mirt=mProxy.MoveItem(mit);
			if (mirt!=null && mirt.ResponseMessages!=null && mirt.ResponseMessages.Items!=null && mirt.ResponseMessages.Items.length>0)
			{
				for(int i=0;i<mirt.ResponseMessages.Items.length;++i)
				{
					ExchangeServiceBinding.ResponseMessageType rmt=mirt.ResponseMessages.Items[i];
					if (rmt.ResponseCode!=ExchangeServiceBinding.ResponseCodeType.NoError)
					{
						sbError.append(rmt.MessageText);
						return false;
					}
					// Only the first response message decides the result, because both branches
					// return on the first pass.
					return true;
				}
			}
			else
			{
				sbError.append("Error moving item");
				return false;
			}

		}
		catch(Exception ex)
		{
			sbError.append(ex.getMessage() + ":moving item");
		}
		return false;
	}

	

	@Override
	public String downloadAttachmentToFile(MailMessage mms,
			String attachmentID, String spath, StringBuilder sbError) {
		try
		{
			if (initializeForCall(sbError)==false) return null;
			
			ExchangeServiceBinding.GetAttachmentType gat=mProxy.new GetAttachmentType();
			gat.AttachmentIds=new ExchangeServiceBinding.RequestAttachmentIdType[1];
			gat.AttachmentIds[0]=mProxy.new RequestAttachmentIdType();
			gat.AttachmentIds[0].Id=attachmentID;
			CallLogger.Log("Going to getAttachment call");
			ExchangeServiceBinding.GetAttachmentResponseType gart=mProxy.GetAttachment(gat);
			CallLogger.Log("Completed getAttachment call");
			if (gart!=null && gart.ResponseMessages!=null && gart.ResponseMessages.Items!=null && gart.ResponseMessages.Items.length>0)
			{
				for(int i=0;i<gart.ResponseMessages.Items.length;++i)
				{
					ExchangeServiceBinding.AttachmentInfoResponseMessageType rmt=(ExchangeServiceBinding.AttachmentInfoResponseMessageType)gart.ResponseMessages.Items[i];
					if (rmt.ResponseCode!=ExchangeServiceBinding.ResponseCodeType.NoError)
					{
						sbError.append(rmt.MessageText);
						return null;
					}
					
					if (rmt.Attachments==null ) return null;
					
					for(int att=0;att<rmt.Attachments.length;++att)
					{
						ExchangeServiceBinding.AttachmentType atch=rmt.Attachments[att];
						// Among the returned attachments, only the one whose Id matches the
						// request is saved.
						if (atch.AttachmentId.Id.equals(attachmentID))
						{
						
							try
							{
								// A match that is not a file attachment fails this cast. The inner
								// catch records it and the loop keeps looking.
								ExchangeServiceBinding.FileAttachmentType fat=(ExchangeServiceBinding.FileAttachmentType)atch;
								if (fat.Content==null) return null;
								File fl=new File(spath);
								// Creates missing parent directories so the stream can open the
								// file.
								fl.getParentFile().mkdirs();
								FileOutputStream fos= new FileOutputStream(fl);
								fos.write(fat.Content);
								
								fos.close();
								
								return spath;
							}
							catch(Exception ex)
							{
								sbError.append(ex.getMessage() + ":saving attachment");
							}
							
							
						}
						
						
					}
					// only the first response message is examined
					return null;
				}
			}
			else
			{
				sbError.append("Error downloading attachment:GetAttachmentResponseType was null");
				return null;
			}
			
			
		}
		catch(Exception ex)
		{
			sbError.append(ex.getMessage() + ":downloading attachment item");
		}
		
		return null;
	}

	

	@Override
	public boolean respondCalendarMessage(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, MailMessage msg,
			StringBuilder sbError) {
		try
		{
			UIHelpers.UpdateUI(uiUpdater,null, "Responding...");
			
			if (initializeForCall(sbError)==false) return false;
			
			ExchangeServiceBinding.CreateItemType cit=mProxy.new CreateItemType();
			// SendOnly sends the reply without keeping a copy in the mailbox.
			cit.MessageDisposition=MessageDispositionType.SendOnly;
			cit.Items=mProxy.new NonEmptyArrayOfAllItemsType();
			cit.Items.Items=new ExchangeServiceBinding.ItemType[1];
			
			// SendAction 9 accepts and 10 declines. Any other value sends a tentative accept.
			switch(msg.SendAction)
			{
				case 9:
				{
					AcceptItemType ait=mProxy.new AcceptItemType();
					cit.Items.Items[0]=ait;
					ItemIdType iit=mProxy.new ItemIdType();
					iit.Id=msg.OriginalMessageID;
					iit.ChangeKey=msg.OriginalMessageChangeKey;
					ait.ReferenceItemId=iit;
				}
				break;
				case 10:
				{
					DeclineItemType dit=mProxy.new DeclineItemType();
					cit.Items.Items[0]=dit;
					ItemIdType diit=mProxy.new ItemIdType();
					diit.Id=msg.OriginalMessageID;
					diit.ChangeKey=msg.OriginalMessageChangeKey;
					dit.ReferenceItemId=diit;
				}
				break;
				default:
				{
					TentativelyAcceptItemType tit=mProxy.new TentativelyAcceptItemType();
					cit.Items.Items[0]=tit;
					ItemIdType tiit=mProxy.new ItemIdType();
					tiit.Id=msg.OriginalMessageID;
					tiit.ChangeKey=msg.OriginalMessageChangeKey;
					tit.ReferenceItemId=tiit;
				}
				break;
			}
			
			CreateItemResponseType cirt=mProxy.CreateItem(cit);
			
			if (cirt!=null && cirt.ResponseMessages!=null && cirt.ResponseMessages.Items!=null && cirt.ResponseMessages.Items.length>0)
			{
				// Only the first response item is checked.
				ItemInfoResponseMessageType iirm=(ItemInfoResponseMessageType)cirt.ResponseMessages.Items[0];
				if (iirm.ResponseCode==ResponseCodeType.NoError)
				{
					return true;
				}
				else
				{
					String sErr="Error responding to meeting:" + iirm.MessageText;
					sbError.append(sErr);
					CallLogger.Log(sErr);
				}
			}
			else
			{
				String sErr="Error responding to meeting, CreateItemResponse returned NULL";
				sbError.append(sErr);
				CallLogger.Log(sErr);
			}
		}
		catch(Exception ex)
		{
			sbError.append(ex.getMessage() + "->responding to item");
			Log.e("WND-DBG","Exception deleting item:" + ex.getMessage());
		}
		return false;
	}

	@Override
	public boolean searchesFields() {
		// Reports that SearchAddresses ignores its SearchField argument.
		return false;
	}

	@Override
	public ArrayList<Contact> SearchAddresses(String SearchField,
			String term, StringBuilder sbError) {
		ArrayList<Contact> cnts=new ArrayList<Contact>();
		try
		{
			if (initializeForCall(sbError)==false) return null;
			
			// force the Exchange 2007 SP1 schema version for name resolution
			mProxy.setServerVersion(WebServiceProxyBase.VERSION_EXCHANGE2007_SP1);
			ResolveNamesType rnt=mProxy.new ResolveNamesType();
			rnt.ReturnFullContactData=true;
			rnt.UnresolvedEntry=term;
			ResolveNamesResponseType rnrt=mProxy.ResolveNames(rnt);
			
			if (rnrt!=null && rnrt.ResponseMessages!=null && rnrt.ResponseMessages.Items!=null)
			{								
				ResponseMessageType itms[]=rnrt.ResponseMessages.Items;
				for(int i=0;i<itms.length;++i)
				{
					ResponseMessageType rmt=itms[i];
					// An exact class match is required, so subclasses of
					// ResolveNamesResponseMessageType are skipped.
					if (rmt.getClass().equals(ResolveNamesResponseMessageType.class))
					{
						ResolveNamesResponseMessageType rnrmt=(ResolveNamesResponseMessageType)rmt;
						if (rnrmt.ResolutionSet!=null && rnrmt.ResolutionSet.Resolution!=null)
						{
							for(int j=0;j<rnrmt.ResolutionSet.Resolution.length;++j)
							{
								ResolutionType rt=rnrmt.ResolutionSet.Resolution[j];
								// Resolutions without contact data are dropped. Email1 comes from
								// the resolved mailbox, not from the contact.
								if (rt.Contact!=null)
								{
									Contact cnt=extractContact(rt.Contact);
									cnt.Email1=rt.Mailbox.EmailAddress;
									cnts.add(cnt);
								}
							}
						}
					}
				}
				
				return cnts;
			}
		}
		catch(Exception ex)
		{
			String sErr="Exception searching GAL:" + ex.getMessage();
			sbError.append(sErr);
			CallLogger.Log(sErr);
			return null;
		}
		finally
		{
			//clear the version forcing override..
			mProxy.clearServerVersion();
		}
		
		// A missing response gives an empty list, while an exception gives null.
		return cnts;
	}



	@Override
	public boolean CreateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Event evt, StringBuilder sbError) {
		try
		{
			
			Calendar cal=Calendar.getInstance();
			TimeZone tz=cal.getTimeZone();
			// The offset is taken at the start instant only and is applied to both start and end.
			long nOffset=tz.getOffset(evt.StartDateTime.getTime());
			
			
			CalendarItemType calit=mProxy.new CalendarItemType();
						
			CreateItemType cit=mProxy.new CreateItemType();
			cit.Items=mProxy.new NonEmptyArrayOfAllItemsType();
			cit.Items.Items=new ItemType[1];
			cit.Items.Items[0]=calit;
			
			calit.Subject=evt.Subject;
			if (evt.Body!=null)
			{
				calit.Body=mProxy.new BodyType();
				calit.Body.BodyType1=BodyTypeType.Text;
				calit.Body.Value=evt.Body;
			}
			calit.Location=evt.Location;
			calit.LegacyFreeBusyStatus=getFBStatus(evt);
			calit.LegacyFreeBusyStatusSpecified=true;
			calit.Sensitivity=getSensitivity(evt);
			calit.SensitivitySpecified=true;
			if (evt.ReminderType==1)
			{
				calit.ReminderIsSet=true;
				calit.ReminderIsSetSpecified=true;
				// Minutes between StartDateTime and ReminderAt, sent as a string.
				calit.ReminderMinutesBeforeStart="" + StoopidHelpers.getDateDiffMinutes(evt.StartDateTime, evt.ReminderAt);
			}
			else
			{
				calit.ReminderIsSet=false;
				calit.ReminderIsSetSpecified=true;
				calit.ReminderDueBySpecified=false;
			}
			
			if (evt.IsAllDay)
			{
				calit.IsAllDayEvent=true;
				calit.IsAllDayEventSpecified=true;
			}
			
			calit.RequiredAttendees=MakeAttendeeArray(mProxy,evt.Attendees);
			calit.OptionalAttendees=MakeAttendeeArray(mProxy,evt.Optionals);
			// Invitations go out only when at least one required or optional attendee was parsed.
			// Otherwise the event is created silently.
			if (calit.RequiredAttendees==null && calit.OptionalAttendees==null)
			{
				cit.SendMeetingInvitations=CalendarItemCreateOrDeleteOperationType.SendToNone;
			}
			else
			{
				cit.SendMeetingInvitations=CalendarItemCreateOrDeleteOperationType.SendToAllAndSaveCopy;
			}
			
            Calendar c=Calendar.getInstance();
            c.setTime(evt.StartDateTime);
            //Shift the local time by the zone offset at the start time.
            c.add(Calendar.MILLISECOND, (int)-nOffset);
			calit.Start=c.getTime();
			calit.StartSpecified=true;
			Calendar c2=Calendar.getInstance();
            c2.setTime(evt.EndDateTime);
            //Change same as described above
            c2.add(Calendar.MILLISECOND, (int)-nOffset);
			calit.End=c2.getTime();
			calit.EndSpecified=true;
			
			CreateItemResponseType cirt=mProxy.CreateItem(cit);
			
			if (cirt!=null && cirt.ResponseMessages!=null && cirt.ResponseMessages.Items!=null && cirt.ResponseMessages.Items.length>0)
			{
				ItemInfoResponseMessageType iirm=(ItemInfoResponseMessageType)cirt.ResponseMessages.Items[0];
				if (iirm.ResponseCode==ResponseCodeType.NoError)
				{
					return true;
				}
				else
				{
					Log.e("WND-DBG","Error saving event:" + iirm.MessageText);
				}
			}
			else
			{
				Log.e("WND-DBG","Error saving event");
			}
			
			
		}
		catch(Exception ex)
		{
			
		}
		return false;
	}

	/**
	 * Privacy 1 maps to Personal, 2 to Private and 3 to Confidential. Any other value maps to
	 * Normal.
	 */
	private SensitivityChoicesType getSensitivity(Event evt) {
		SensitivityChoicesType type=null;
		switch(evt.Privacy)
		{
			case 1:
				type=SensitivityChoicesType.Personal;
				break;
			case 2:
				type=SensitivityChoicesType.Private;
				break;
			case 3:
				type=SensitivityChoicesType.Confidential;
				break;
			default:
				type=SensitivityChoicesType.Normal;
				break;
		}
		return type;
	}

	/**
	 * FBStatus 0 maps to Free, 1 to Tentative and 3 to OOF. Every other value, including 2, maps
	 * to Busy.
	 */
	private LegacyFreeBusyType getFBStatus(Event evt) {
		LegacyFreeBusyType type=null;
		switch(evt.FBStatus)
		{
		case 0:
			type=LegacyFreeBusyType.Free;
			break;
		case 1:
			type=LegacyFreeBusyType.Tentative;
			break;
		case 3:
			type=LegacyFreeBusyType.OOF;
			break;
		default:
			type=LegacyFreeBusyType.Busy;
			break;
		}
		return type;
	}

	/**
	 * Returns null for null or empty input, or when nothing parses. CreateEvent relies on that
	 * null to choose SendToNone.
	 */
	private AttendeeType[] MakeAttendeeArray(ExchangeServiceBinding proxy, String strTo)
    {
        if (strTo==null) return null;
        if (strTo.length()==0) return null;
        
        ArrayList<Addressee> adds=Addressee.ParseAddresses(strTo);
        if (adds==null || adds.size()<1) return null;

        AttendeeType addarray[]=new AttendeeType[adds.size()];
        
        for (int i=0;i<adds.size();++i)
        {
            Addressee ad=adds.get(i);
            // Entries without a valid email are replaced in place with the result of resolveName
            // before the attendee is built.
            if (Addressee.IsValidEmail(ad.Email)==false)
            {
            	ad.Email=resolveName(ad.Email);
            }
            
            AttendeeType eat=proxy.new AttendeeType();
            eat.Mailbox=proxy.new EmailAddressType();
            eat.Mailbox.EmailAddress=ad.Email;
            eat.Mailbox.Name=ad.Name;
            addarray[i]=eat;
        }
        return addarray;
    }

	@Override
	public boolean UpdateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Event evt, StringBuilder sbError) {
		try
		{
			mProxy.new CalendarItemType();
			
			UpdateItemType uit=mProxy.new UpdateItemType();
			uit.ItemChanges=new ItemChangeType[1];
			uit.ItemChanges[0]=mProxy.new ItemChangeType();
			
			ItemIdType id =mProxy.new ItemIdType();
			id.Id=evt.OriginalEventID;
			id.ChangeKey=evt.OriginalEventChangeKey;
			uit.ItemChanges[0].Item=id;
			
			uit.ConflictResolution=ConflictResolutionType.AlwaysOverwrite;
			uit.MessageDisposition=MessageDispositionType.SendAndSaveCopy;
			uit.MessageDispositionSpecified=true;
			uit.SendMeetingInvitationsOrCancellations=CalendarItemUpdateOperationType.SendToAllAndSaveCopy;
			uit.SendMeetingInvitationsOrCancellationsSpecified=true;
			
			
				
			ArrayList<ItemChangeDescriptionType> clchanges=getEventChanges(evt);
			// With no field changes, nothing is sent to the server and the update counts as
			// successful.
			if (clchanges==null || clchanges.size()==0)
			{
				return true;
			}
			else
			{
				uit.ItemChanges[0].Updates=new ItemChangeDescriptionType[clchanges.size()];
				for(int i=0;i<clchanges.size();++i)
				{
					ItemChangeDescriptionType icdt=clchanges.get(i);
					uit.ItemChanges[0].Updates[i]=icdt;
				}
				
				// This replaces the AlwaysOverwrite set above, so the request always goes out with
				// AutoResolve.
				uit.ConflictResolution=ConflictResolutionType.AutoResolve;
				UpdateItemResponseType uirt=mProxy.UpdateItem(uit);
				
				
				if (uirt!=null && uirt.ResponseMessages!=null && uirt.ResponseMessages.Items!=null && uirt.ResponseMessages.Items.length>0)
				{
					UpdateItemResponseMessageType iirm=(UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0];
					if (iirm.ResponseCode==ResponseCodeType.NoError)
					{
						return true;
					}
					else
					{
						// A response code other than NoError is only logged and still returns
						// true. Only a missing response returns false.
						Log.e("WND-DBG","Error updating Contact :" + iirm.MessageText);
						return true;
					}
				}
				else
				{
					Log.e("WND-DBG","Error updating contact");
					return false;
				}
			}
			
			
		}
		catch(Exception e)
		{
			
		}
		return false;
	}
	
	


}

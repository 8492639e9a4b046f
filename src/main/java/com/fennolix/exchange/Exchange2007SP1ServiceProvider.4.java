package com.fennolix.exchange;

import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.exchange.ExchangeServiceBinding.*;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121
{
	ExchangeServiceBinding mProxy = null;
	
	
	
	
	
	
	@Override
	public boolean SendMessage(StatusBarUpdater uiUpdater, AccountParameters accountParams, MailMessage msg, StringBuilder sbError)
	{
		try
		{
			UIHelpers.UpdateUI(uiUpdater, null, "Sending message...");
			
			
			CreateItemType cit = mProxy.new CreateItemType();
			
			cit.MessageDisposition = MessageDispositionType.SendAndSaveCopy;
			
			cit.Items = mProxy.new NonEmptyArrayOfAllItemsType();
			
			cit.Items.Items = new ItemType[1];
			
			BodyType bt = mProxy.new BodyType();
			// BodyFormat must name a BodyTypeType constant. Otherwise valueOf throws and the send
			// fails through the catch below.
			bt.BodyType1 = BodyTypeType.valueOf(msg.BodyFormat);
			
			
			String sBody = msg.Body;
			
			// A null body is treated as empty so the signature can still be appended.
			if(null == sBody)
				sBody = "";
			
			//if a signature is set, then append it to the end
			if(null != accountParams)
			{
				if(null != accountParams.MessageSignature)
				{					
					// The signature is added as HTML only when both the signature and the body are
					// HTML. Its newlines are stripped because every newline in an HTML body is
					// turned into a br tag below.
					if(accountParams.isSignatureHTML() &&
					   null != msg.BodyFormat &&
					   msg.BodyFormat.equals("HTML"))
							sBody+="<br><br>" +  accountParams.MessageSignature.replace("\n", "");
					else
						sBody+="\n\n" + accountParams.MessageSignature;
				}
			}
			
			if(null != msg.BodyFormat &&
					   msg.BodyFormat.equals("HTML"))
				bt.Value = StoopidHelpers.EncodeXML(StoopidHelpers.HTMLWrap(msg.BodyFormat,sBody).replace("\n", "<br>"));
			else
				bt.Value = StoopidHelpers.EncodeXML(sBody);
				
			
			// SendAction 2 is reply, 3 is reply all and 4 is forward, each referring to the
			// original item by id and change key. Any other value sends a new message.
			switch(msg.SendAction)
			{
			
				case 2:
						ReplyToItemType rtit = mProxy.new ReplyToItemType();
						cit.Items.Items[0] = rtit;
						
						// With QuoteOriginal, the text goes in NewBodyContent, which the server
						// puts above the quoted original. Otherwise it goes in Body.
						if(msg.QuoteOriginal)
							rtit.NewBodyContent = bt;
						else
							rtit.Body = bt;	
						
						rtit.ToRecipients = MakeRecipientArray(mProxy,msg.StrTo);
						rtit.CcRecipients = MakeRecipientArray(mProxy,msg.StrCC);
						rtit.BccRecipients = MakeRecipientArray(mProxy,msg.StrBCC);
						
						ItemIdType iit = mProxy.new ItemIdType();
						iit.Id = msg.OriginalMessageID;
						iit.ChangeKey = msg.OriginalMessageChangeKey;
						rtit.ReferenceItemId = iit;
						
						break;
				case 3:
						ReplyAllToItemType rait = mProxy.new ReplyAllToItemType();
						cit.Items.Items[0] = rait;
						
						if(msg.QuoteOriginal)
							rait.NewBodyContent = bt;
						else
							rait.Body = bt;	
						
						rait.ToRecipients = MakeRecipientArray(mProxy,msg.StrTo);
						rait.CcRecipients = MakeRecipientArray(mProxy,msg.StrCC);
						rait.BccRecipients = MakeRecipientArray(mProxy,msg.StrBCC);
						
						ItemIdType iit1 = mProxy.new ItemIdType();
						iit1.Id = msg.OriginalMessageID;
						iit1.ChangeKey = msg.OriginalMessageChangeKey;
						rait.ReferenceItemId = iit1;
						
						break;
				case 4:
					ForwardItemType fwit = mProxy.new ForwardItemType();
					cit.Items.Items[0] = fwit;
					
					if(msg.QuoteOriginal)
						fwit.NewBodyContent = bt;
					else
						fwit.Body = bt;	
					
					fwit.ToRecipients = MakeRecipientArray(mProxy,msg.StrTo);
					fwit.CcRecipients = MakeRecipientArray(mProxy,msg.StrCC);
					fwit.BccRecipients = MakeRecipientArray(mProxy,msg.StrBCC);
					
					ItemIdType iit2 = mProxy.new ItemIdType();
					iit2.Id = msg.OriginalMessageID;
					iit2.ChangeKey = msg.OriginalMessageChangeKey;
					fwit.ReferenceItemId = iit2;
					
					break;
					
				default:
					MessageType mit = mProxy.new MessageType();
					cit.Items.Items[0] = mit;
					
					mit.Body = bt;
					
					mit.ToRecipients = MakeRecipientArray(mProxy,msg.StrTo);
					mit.CcRecipients = MakeRecipientArray(mProxy,msg.StrCC);
					mit.BccRecipients = MakeRecipientArray(mProxy,msg.StrBCC);			
					
					break;					
			};
			
			if(null != msg.AttachmentList &&
				msg.AttachmentList.length() > 0)
			{
				// A message with attachments is saved to Drafts instead of sent, because
				// attachments can only be added to an existing item. createAndSendWithAttachments
				// then attaches the files and sends the draft.
				cit.MessageDisposition = MessageDispositionType.SaveOnly;
				cit.MessageDispositionSpecified = true;				
				
				DistinguishedFolderIdType dfDraftsFolder = mProxy.new DistinguishedFolderIdType();
				dfDraftsFolder.Id = DistinguishedFolderIdNameType.drafts;
				
				cit.SavedItemFolderId = mProxy.new TargetFolderIdType();
				cit.SavedItemFolderId.Item = dfDraftsFolder;
			}
			
			// Set after the switch, because every branch stores its item in Items[0].
			cit.Items.Items[0].Subject = StoopidHelpers.EncodeXML(msg.Subject);
			
			CreateItemResponseType cirt = mProxy.CreateItem(cit);
			
			if(null != cirt &&
			   null!= cirt.ResponseMessages &&
			   null != cirt.ResponseMessages.Items &&
			   cirt.ResponseMessages.Items.length > 0)
			{
				// The first response message is assumed to be an ItemInfoResponseMessageType. Its
				// first item's id is the saved draft when attachments are present.
				ItemInfoResponseMessageType iirm = 
					(ItemInfoResponseMessageType)cirt.ResponseMessages.Items[0];
				
				if(iirm.ResponseCode == ResponseCodeType.NoError)
				{
					if(null != msg.AttachmentList &&
					   msg.AttachmentList.length() > 0)
					{
						ItemIdType iiItemid = mProxy.new ItemIdType();
						iiItemid.Id = iirm.Items.Items[0].ItemId.Id;
						iiItemid.ChangeKey = iirm.Items.Items[0].ItemId.ChangeKey;
						
						return createAndSendWithAttachments(iiItemid,msg.AttachmentList);
					}
					else return true;					
				}
				else
				{
					String sErr = "Error sending message :" + iirm.MessageText;
					sbError.append(sErr);
					CallLogger.Log(sErr);					
				}
			}
			else
			{
				String sErr = "Error sending message, CreateItemResponse returned NULL";
				sbError.append(sErr);
				CallLogger.Log(sErr);	
			}
		}
		catch(Exception e)
		{
			// Every failure path appends to sbError and returns false.
			String sErr = "Exception sending message:" + e.getMessage();
			sbError.append(sErr);
			CallLogger.Log("Sending Message",e);
		}
		
		
		return false;
	}
	
	
	private boolean createAndSendWithAttachments(ItemIdType iiItemid,String attachmentList)
	{
		// One file path per line. Empty lines and paths that don't exist are skipped, and an
		// exception on one file doesn't stop the rest.
		String[] atts = attachmentList.split("\n");
		
		ItemIdType itemID = iiItemid;
		
		if(atts != null &&
		   atts.length != 0)
		{
			for(int att = 0; att < atts.length; att++)
			{
				if(atts[att].length() != 0)
				{
					try
					{
						File fl = new File(atts[att]);
						
						if(fl.exists())
						{
							ItemIdType iit = addAttachmentToItem(atts[att],iiItemid);
							// Each CreateAttachment returns the root item's new change key, so
							// itemID keeps the latest one. If an attachment fails, the previous id
							// is kept. SendItem is given this latest id.
							itemID = (iit!= null)?iit:itemID;				
						}
					}
					catch(Exception e){;}
				}
			}
		}
		
		//send the message from drafts
		
		try
		{
			sendMessageFromDrafts(itemID);
			return true;
		}
		catch(WebServiceException e)
		{
			CallLogger.Log("Exception Sending Message",e);
		}
		
		return false;
	}
	
	private void sendMessageFromDrafts(ItemIdType iiCreateItemid) throws WebServiceException
	{
		SendItemType siSendItem = mProxy.new SendItemType();
		
		siSendItem.ItemIds = new BaseItemIdType[1];
		
		siSendItem.SavedItemFolderId = mProxy.new TargetFolderIdType();
		
		DistinguishedFolderIdType siSentItemsFolder = mProxy.new DistinguishedFolderIdType();
		siSentItemsFolder.Id = DistinguishedFolderIdNameType.sentitems;
		
		siSendItem.SavedItemFolderId.Item = siSentItemsFolder;	
		
		// A copy of the sent message is kept in Sent Items.
		siSendItem.SaveItemToFolder = true;		
		
		siSendItem.ItemIds[0] = iiCreateItemid;
								
		SendItemResponseType srSendItemReponseMessage = mProxy.SendItem(siSendItem);
		
		if(srSendItemReponseMessage.ResponseMessages.Items[0].ResponseClass ==
			ResponseClassType.Error)
		{
			CallLogger.Log("Error sending message : " + 
							srSendItemReponseMessage.ResponseMessages.Items[0].MessageText);
		}
	}
	
	private ItemIdType addAttachmentToItem(String att,ItemIdType iiItemid) throws WebServiceException, IOException
	{
		ItemIdType iiAttachmentItemid = mProxy.new ItemIdType();
		
		File fl = new File(att);
		FileInputStream fis = new FileInputStream(att);
		
		byte[] buff = new byte[(int)fl.length()];
		fis.read(buff);
		
		fis.close();
		
		FileAttachmentType faFileAttach = mProxy.new FileAttachmentType();
		faFileAttach.Content = buff;
		faFileAttach.Name = fl.getName();
		
		CreateAttachmentType amAttachmentMessage = mProxy.new CreateAttachmentType();
		amAttachmentMessage.Attachments = new AttachmentType[1];
		amAttachmentMessage.Attachments[0] = faFileAttach;
		amAttachmentMessage.ParentItemId = iiItemid;
		
		CreateAttachmentResponseType caCreateAttachmentResponse = 
			mProxy.CreateAttachment(amAttachmentMessage);
		
		if(caCreateAttachmentResponse.ResponseMessages.Items[0].ResponseClass ==
			ResponseClassType.Error)
		{
			CallLogger.Log("Error attaching file : " + 
							caCreateAttachmentResponse.ResponseMessages.Items[0].MessageText);
			return null;
		}
		else
		{
			AttachmentInfoResponseMessageType amAttachmentResponseMessage =
				(AttachmentInfoResponseMessageType)caCreateAttachmentResponse.ResponseMessages.Items[0];
			
			CallLogger.Log("Attachment was created");
			
			// The root item id and change key are returned because adding the attachment changes
			// the parent's change key.
			iiAttachmentItemid.Id = amAttachmentResponseMessage.Attachments[0].AttachmentId.RootItemId;
			iiAttachmentItemid.ChangeKey = amAttachmentResponseMessage.Attachments[0].AttachmentId.RootItemChangeKey;
		}
		
		return iiAttachmentItemid;
	}
	

	@Override
	public boolean MarkItemRead(StatusBarUpdater uiUpdater, AccountParameters accountParams, String originalMessageID, String originalMessageChangeKey, StringBuilder sbError, boolean bRead)
	{
		try
		{
			UpdateItemType uit = mProxy.new UpdateItemType();
			
			// SaveOnly because changing the read flag must not send anything.
			uit.MessageDisposition = MessageDispositionType.SaveOnly;
			uit.MessageDispositionSpecified = true;
			
			ItemIdType iit = mProxy.new ItemIdType();			
			iit.Id = originalMessageID;
			iit.ChangeKey = originalMessageChangeKey;
			
			uit.ItemChanges = new ItemChangeType[1];
			
			ItemChangeType ict = mProxy.new ItemChangeType();
			ict.Item = iit;
			ict.Updates = new ItemChangeDescriptionType[1];
			
			uit.ItemChanges[0] = ict;
			
			PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
			pift.FieldURI = UnindexedFieldURIType.messageIsRead;
			
			MessageType msgit = mProxy.new MessageType();
			
			msgit.IsRead = bRead;
			// IsReadSpecified must be true or the IsRead value is not sent.
			msgit.IsReadSpecified = true;
			
			SetItemFieldType sift = mProxy.new SetItemFieldType();
			sift.Item = pift;
			sift.Item1 = msgit;
			
			ict.Updates[0] = sift;
			
			// AutoResolve lets the update go through even if the change key is stale.
			uit.ConflictResolution = ConflictResolutionType.AutoResolve;
			
			UpdateItemResponseType uirt = mProxy.UpdateItem(uit);
			
			if(null != uirt &&
			   null!= uirt.ResponseMessages &&
			   null != uirt.ResponseMessages.Items &&
			   uirt.ResponseMessages.Items.length > 0)
			{
				UpdateItemResponseMessageType iirm = 
					(UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0];
				
				if(iirm.ResponseCode == ResponseCodeType.NoError)
					return true;
				else
				{
					Log.e("WND-DBG","Error updating message :" + iirm.MessageText);
					return true;
				}
			}
			else
				Log.e("WND-DBG","Error updating message");
		}
		catch(Exception e)
		{}
		
		return false;
	}
	
	
	
	/**
	 * Returns null when the text is null or empty or parses to no addresses. The EWS field is then
	 * left unset rather than given an empty array.
	 */
	private EmailAddressType[] MakeRecipientArray(ExchangeServiceBinding proxy, String strTo)
	{
		if(null != strTo &&
				strTo.length() != 0)
		{
			ArrayList<Addressee> adds = Addressee.ParseAddresses(strTo);
			
			if(null != adds &&
			   adds.size() >= 1)
			{
				EmailAddressType[] addarray = new EmailAddressType[adds.size()];
				
				for(int i = 0; i < adds.size(); i++)
				{
					Addressee ad = (Addressee)adds.get(i);
					
					// Entries that aren't valid addresses are passed to ResolveNames. They are
					// kept as typed if resolution fails.
					if(false == Addressee.IsValidEmail(ad.Email))
					{
						ad.Email = resolveName(ad.Email);					
					}
					
					
					EmailAddressType eat = proxy.new EmailAddressType();
					eat.EmailAddress = ad.Email;
					eat.Name = ad.Name;
					addarray[i] = eat;
					
				}
				
				return addarray;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first resolution's mailbox address. Otherwise, including after any exception, it
	 * returns the input unchanged.
	 */
	private String resolveName(String email)
	{
		try
		{
			ResolveNamesType rnt = mProxy.new ResolveNamesType();
			rnt.ReturnFullContactData= true;
			rnt.UnresolvedEntry = email;
			
			ResolveNamesResponseType rnrt = mProxy.ResolveNames(rnt);
			
			if(null!= rnrt &&
			   null != rnrt.ResponseMessages && 
			   null !=  rnrt.ResponseMessages.Items && 
			   rnrt.ResponseMessages.Items.length > 0)
			{
				ResolveNamesResponseMessageType rnrmt = 
					(ResolveNamesResponseMessageType)rnrt.ResponseMessages.Items[0];
				
				if(null != rnrmt.ResolutionSet &&
				   null != rnrmt.ResolutionSet.Resolution &&
				   rnrmt.ResolutionSet.Resolution.length > 0)
				{
					ResolutionType rt = rnrmt.ResolutionSet.Resolution[0];
					
					if(null != rt.Mailbox &&
					   null != rt.Mailbox.EmailAddress && 
					   rt.Mailbox.EmailAddress.length() > 0)
						return rt.Mailbox.EmailAddress;					
				}
			}			
		}
		catch(Exception e)
		{
			Log.e("WND-DBG","Exception resolving address:" + e.getMessage());
		}
		
		return email;
	}
	
	
}

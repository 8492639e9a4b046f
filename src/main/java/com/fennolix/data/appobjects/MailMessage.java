/*
 * Represents one row of the mail table and adds the queries and message-building logic around it.
 * The constants give the codes kept in SendAction, Status, Importance, MessageType and Direction.
 * Mail operations such as read, delete or move are stored as new outgoing rows with Status QUEUED
 * that point back at the target mail through OriginalMessageID, and cleanQueue, resendQueue and
 * getMessageQueue then act on rows by status. Every successful save also refreshes the search
 * index entry keyed by MessageID. getMessageFinalBody assembles the outgoing text from Body, the
 * account signature and the quoted original.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.data.dataobjects.ND_MailMessageData;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.FileType;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class MailMessage extends ND_MailMessageData 
{	

	
	/**
	 * Codes stored in SendAction; 9 to 11 are meeting responses that
	 * getVCalStringForMeetingResponse turns into a PARTSTAT value.
	 */
	public static final int MSG_SEND_ACTION_SEND=1;
	public static final int MSG_SEND_ACTION_REPLY=2;
	public static final int MSG_SEND_ACTION_REPLYALL=3;
	public static final int MSG_SEND_ACTION_FORWARD=4;
	public static final int MSG_SEND_ACTION_DELETE=5;
	public static final int MSG_SEND_ACTION_MARK_READ=6;
	public static final int MSG_SEND_ACTION_MARK_UNREAD=7;
	public static final int MSG_SEND_ACTION_MOVE=8;
	public static final int MSG_SEND_ACTION_ACCEPT=9;
	public static final int MSG_SEND_ACTION_DECLINE=10;
	public static final int MSG_SEND_ACTION_TENTATIVE=11;

	/**
	 * Status codes: cleanQueue keeps only 1, 6 and 7, and resendQueue moves 4 and 5 back to 2.
	 */
	public static final int MSG_STATUS_RECEIVED=1;
	public static final int MSG_STATUS_QUEUED=2;
	public static final int MSG_STATUS_SENT=3;
	public static final int MSG_STATUS_RETRY=4;
	public static final int MSG_STATUS_ERROR=5;
	public static final int MSG_STATUS_DRAFT=6;
	public static final int MSG_STATUS_AUTOSAVED=7;
	
	
	public static final int IMPORTANCE_LOW=0;
	public static final int IMPORTANCE_NORMAL=1;
	public static final int IMPORTANCE_HIGH=2;
	
	/**
	 * Bit flags combined in MessageType and tested with AND, so 0x03 counts as both a calendar
	 * message and a meeting request.
	 */
	public static final int MSG_TYPE_NONE=0x00;
	public static final int MSG_TYPE_CALENDAR=0x01;
	public static final int MSG_TYPE_MEETING_REQ=0x02;
	public static final int MSG_TYPE_DELIVERY_NOTIFICATION=0x04;
	public static final int MSG_TYPE_RECALL_REPORT=0x08;
	public static final int MSG_TYPE_MEETING_CANCEL=0x10;


	public static final int MSG_DIRECTION_IN=1;
	public static final int MSG_DIRECTION_OUT=2;
	
	/**
	 * Defaults make a new object an incoming, received, normal-importance mail with no retries;
	 * the queue methods overwrite Direction and Status afterwards.
	 */
	public MailMessage() 
	{
		Direction=MailMessage.MSG_DIRECTION_IN;
		Status=MSG_STATUS_RECEIVED;
		RetryCount=0;
		Importance=IMPORTANCE_NORMAL;
	}
	
	public DBBase newInstance() 
	{
		return new MailMessage();
	}

	/**
	 * Always returns true, so saving is never blocked here.
	 */
	public boolean beforeSave()
	{
		if(BodyAbstract!=null)
		{
		}
		return true;
	}

	/**
	 * Every save also writes the mail's entry in the search index that SearchAny reads: the body
	 * text, and the subject and addresses as its search fields.
	 */
	@Override
	public boolean save(SQLiteDatabase db, String errMsg)
	{
		// The index is written only when the base save succeeded and there is a MessageID to key
		// it by; the body is indexed with markup stripped.
		boolean b = super.save(db, errMsg);
		if (b && MessageID != null)
			BlobDBHelper.writeBlob(MessageID, 1, StripXML(Body), BlobDBHelper.joinFields(Subject, StrFrom, StrTo), Subject);
		return b;
	}
	

	
	/**
	 * Removes tags one character at a time and returns the trimmed text, or null for a null body.
	 * Tag text is gathered in currtag, and only tags starting "br " / "br/" / "p " / "p/" leave a
	 * newline: "a<br/>b" gives "a\nb", but "a<br>b" gives "ab".
	 */
	public static String StripXML(String body) 
	{
		if(body!=null)
		{
			StringBuilder sb=new StringBuilder();
			boolean bInTag=false;
			String currtag="";
	 		for(int i=0;i<body.length();i++)
	 		{
	 			char ch=body.charAt(i);
	 			// Outside a tag, a known entity is dropped whole, not decoded: "a&lt;b" gives
	 			// "ab". An unknown entity drops only the '&': "&amp;" gives "amp;".
	 			if(bInTag==false && ch=='&')
	 			{
	 				int nskip=getEscapeLength(body,i);
	 				if(nskip>0)
	 				{
	 					// The loop's own increment supplies the last step: "&nbsp;" returns 6, i
	 					// advances 5, then 1.
	 					i+=nskip-1;
	 				}
	 				continue;
	 			}
	 			else if(ch=='>')
	 			{
	 				bInTag=false;
	 				if(currtag.toLowerCase().startsWith("br ") || currtag.toLowerCase().startsWith("br/")) 
	 				{
	 					sb.append("\n");
	 				}
	 				else if(currtag.toLowerCase().startsWith("p ") || currtag.toLowerCase().startsWith("p/")) 
	 				{
	 					sb.append("\n");
	 				}
	 				continue;
	 			}
				else if(bInTag==true)
				{
					currtag+=ch;
					continue;
				}
	 			// Each new tag starts with an empty currtag, so the newline test sees only the
	 			// latest tag.
	 			if(ch=='<')
	 			{
	 				bInTag=true;
	 				currtag= "";
	 				continue;
	 			}
	 			sb.append(ch);
	 		}
	 		// Trimming also removes newlines produced by a leading or trailing br or p tag.
	 		return sb.toString().trim();
		}
		return null;
	}


	/**
	 * Returns the length of one of four entities starting at i, else 0. The window is capped at
	 * the string end, so an entity cut off near the end returns 0 without throwing; i must lie
	 * inside body.
	 */
	public static int getEscapeLength(String body, int i) 
	{
		String esc=body.substring(i,Math.min(i+10,body.length()));
		if(esc.startsWith("&gt;"))
		{
			return "&gt;".length();
		}
		else if(esc.startsWith("&lt;"))
		{
			return "&lt;".length();
		}
		else if(esc.startsWith("&nbsp;"))
		{
			return "&nbsp;".length();
		}
		else if(esc.startsWith("&quot;"))
		{
			return "&quot;".length();
		}
		return 0;
	}


	/**
	 * Returns null when no row matches, more than one matches, or the load throws.
	 */
	public static MailMessage getMessageForID(SQLiteDatabase db,long iMessage) 
	{
		try
		{
			MailMessage msg=new MailMessage();
			String error="";
			ArrayList<DBBase> al=msg.loadWhere(db, false, msg.getColumnNames(), "_id=?",  new String[]{""+iMessage},null, null, null, null,error);
			if(al!=null && al.size()==1)
			{
				return (MailMessage)al.get(0);
			}
		}
		catch(Exception ex)
		{
		}
		return null;

	}


	//Cleanup outbox
	public static void cleanQueue(SQLiteDatabase db) 
	{
		try
		{
			MailMessage obj=new MailMessage();
			String err="";
			// Deletes every queued, sent, retry and error row, keeping received mail, drafts and
			// autosaves.
			String qry="delete from "+obj.getTableName()+" where Status not in ("+MSG_STATUS_RECEIVED+", "+MSG_STATUS_AUTOSAVED+", "+MSG_STATUS_DRAFT+")";
			obj.doQuery(db, qry, err);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception cleaning message queue:"+ex.getMessage());
		}
		
	}

	//Re-send outbox, except drafts
	public static void resendQueue(SQLiteDatabase db) 
	{
		try
		{
			MailMessage obj=new MailMessage();
			String err="";
			// Failed and retrying rows go back to QUEUED with the retry counter reset.
			String qry="update "+obj.getTableName()+" set Status="+MSG_STATUS_QUEUED+", RetryCount=0 where Status in ("+MSG_STATUS_ERROR+", "+MSG_STATUS_RETRY+")";
			obj.doQuery(db, qry, err);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception cleaning message queue:"+ex.getMessage());
		}
		
	}


	/**
	 * Both counts come from count(*) queries on FolderID. On an exception it returns false, and
	 * nTotal may already be set while nUnread is not.
	 */
	public static boolean getMessageCounts(SQLiteDatabase db,String folderID, IntWrapper nTotal, IntWrapper nUnread) 
	{
		try
		{
			MailMessage obj=new MailMessage();
			String err="";
			String qry="FolderID=?";
			nTotal.Value=obj.doScalarQuery(db, "count(*)", qry,  new String[]{folderID}, err);
			qry="IsSeen=0 and FolderID=?";
			nUnread.Value=obj.doScalarQuery(db, "count(*)", qry,  new String[]{folderID}, err);
			return true;
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception getting message count:"+ex.getMessage());
		}
		return false;

	}

	/*
	 * Queue a read,unread, delete, etc operation.
	 * If bOverwrite is set, the original message will be updated.
	 */
	public static void queueOperation(SQLiteDatabase db,long iitem, int action, boolean bOverwrite,boolean bKeepBody)
	{
		// Returns silently when no row has this _id.
		MailMessage org=getMessageForID(db,iitem);
		if(org==null)
			return;
		
		MailMessage msg=null;

		// With bOverwrite the loaded row itself becomes the operation and keeps its _id; otherwise
		// a fresh object with _id -1 carries it.
		if(bOverwrite)
		{
			msg=org;
		}
		else
		{
			msg=new MailMessage();
			msg._id=-1;
		}

		if(!bKeepBody)
		{
			// When msg is the original, this blanks the original's stored body too.
			msg.Body="";
		}
		String error="";

			// When msg and org are the same object, this must run before MessageID is replaced
			// below, or the operation would point at itself.
			msg.OriginalMessageID=org.MessageID;
			msg.OriginalMessageChangeKey=org.MessageChangeKey;
			msg.Direction=MailMessage.MSG_DIRECTION_OUT;
			msg.Status=MailMessage.MSG_STATUS_QUEUED;
			msg.FolderID=org.FolderID;
			msg.SendAction=action;
			msg.IsSeen=true;
			// The new MessageID is the current time in milliseconds as a string.
			msg.MessageID=""+Calendar.getInstance().getTimeInMillis();
			
			msg.save(db, error);
			// Only read-state changes refresh the mail widget, since they change the unread
			// display.
			if(action==MSG_SEND_ACTION_MARK_READ || action==MSG_SEND_ACTION_MARK_UNREAD)
				MailWidgetProvider.forceUpdate(MainApp.Instance);

		
	}

	/*
	 * Queue a move operation.
	 */
	public static void queueMoveOperation(SQLiteDatabase db,long iitem,String FolderID)
	{
		// Returns silently when no row has this _id.
		MailMessage org=getMessageForID(db,iitem);
		if(org==null)
			return;
		
		MailMessage msg=new MailMessage();
		String error="";

			msg._id=-1;
			msg.OriginalMessageID=org.MessageID;
			msg.OriginalMessageChangeKey=org.MessageChangeKey;
			msg.Direction=MailMessage.MSG_DIRECTION_OUT;
			msg.Status=MailMessage.MSG_STATUS_QUEUED;
			msg.SendAction=MailMessage.MSG_SEND_ACTION_MOVE;
			msg.FolderID=FolderID;
			// BodyAbstract carries the source folder, while FolderID holds the destination.
			msg.BodyAbstract=org.FolderID;
			msg.IsSeen=true;
			msg.MessageID=""+Calendar.getInstance().getTimeInMillis();
			msg.save(db, error);
			
			// The local copy is moved at once, without waiting for the queued operation to be
			// sent.
			org.FolderID=FolderID;
			org.save(db, error);
		
	}


	public static MailMessage getMessageForMessageID(SQLiteDatabase db, String msgid) 
	{
		try
		{
			MailMessage msg=new MailMessage();
			String error="";
			ArrayList<DBBase> al=msg.loadWhere(db, false, msg.getColumnNames(), "MessageID=?",  new String[]{msgid},null, null, null, null,error);
			if(al!=null && al.size()==1)
			{
				return (MailMessage)al.get(0);
			}
		}
		catch(Exception ex)
		{
		}
		return null;
	}

	/**
	 * As getMessageForMessageID, but loads only the columns that identify and list the message,
	 * not the body.
	 */
	public static MailMessage getMessageForMessageIDCompact(SQLiteDatabase db, String msgid) 
	{
		try
		{
			MailMessage msg=new MailMessage();
			// Fields outside this column list stay at their constructor defaults or null.
			String[] cols=new String[]{FLD__ID, FLD_MESSAGEID, FLD_FOLDERID, FLD_SUBJECT, FLD_STRFROM, FLD_RECEIVEDON, FLD_ISSEEN};
			ArrayList<DBBase> al=msg.loadWhere(db, false, cols, "MessageID=?",  new String[]{msgid},null, null, null, null,"");
			if(al!=null && al.size()==1)
			{
				return (MailMessage)al.get(0);
			}
		}
		catch(Exception ex)
		{
		}
		return null;
	}

	/*
	 * Get this message's header for quoting. Unwrapped.
	 */
	public String getFormattedHeader() 
	{
		String hdr="";
		if(StrFrom!=null)
		{
			hdr+=("From: "+StrFrom.replaceAll("<", "[").replaceAll(">", "]")+"\n");
		}
		if(ReceivedOn!=null)
		{
			hdr+=("Received: "+DateFormat.getInstance().format(ReceivedOn)+"\n");
		}
		if(StrTo!=null)
		{
			hdr+=("To: "+StrTo.replaceAll("<", "[").replaceAll(">", "]")+"\n");
		}
		if(StrCC!=null)
		{
			hdr+=("CC: "+StrCC.replaceAll("<", "[").replaceAll(">", "]")+"\n");
		}
		if(Subject!=null)
		{
			hdr+=("Subject: "+Subject+"\n"+"\n");
		}
		return hdr;
	}


	/*
	 * Get this message's header for quoting. HTML -- XML escape needed.
	 */
	public String getHTMLFormattedHeader() 
	{
		// Brackets are swapped before EncodeXML, so addresses show as [..] rather than escaped
		// entities. The date is inserted without encoding.
		String hdr="";
		if(StrFrom!=null)
		{
			hdr+="<b>From:</b> "+StoopidHelpers.EncodeXML(StrFrom.replaceAll("<", "[").replaceAll(">", "]"))+"<br>";
		}
		if(ReceivedOn!=null)
		{
			hdr+="<b>Received:</b> " + DateFormat.getInstance().format(ReceivedOn)+"<br>";
		}
		if(StrTo!=null)
		{
			hdr+="<b>To:</b> " + StoopidHelpers.EncodeXML(StrTo.replaceAll("<", "[").replaceAll(">", "]"))+"<br>";
		}
		if(StrCC!=null)
		{
			hdr+="<b>CC:</b> " + StoopidHelpers.EncodeXML(StrCC.replaceAll("<", "[").replaceAll(">", "]"))+"<br>";
		}
		if(Subject!=null)
		{
			hdr+="<b>Subject:</b> "+StoopidHelpers.EncodeXML(Subject)+"<br><br>";
		}
		return hdr;
	}

	

	public String getUniqueAttachmentName(String AttachmentID)
	{
		String fname=AttachmentID;
		if(AttachmentList!=null && AttachmentList.length()!=0)
		{
			fname=null;
			String[] atts=AttachmentList.split("\n");
			// A list of only newlines splits to nothing and returns null.
			if(atts==null || atts.length==0)
			{
				return fname;
			}
			Hashtable<String, String> htnames=new Hashtable<String, String>();
			for(int i=0;i<atts.length;i++)
			{
				String s=atts[i];
				try
				{
					String[] pieces=s.split("\t");
					// Lines without exactly one tab are skipped and not recorded, but they still
					// count in the index i.
					if(pieces!=null && pieces.length==2)
					{
						
						fname=pieces[1];
						if(pieces[0].equals(AttachmentID))
						{
							if(i!=0)
							{
								if(htnames.containsKey(fname))
								{
									int idot=fname.lastIndexOf(".");
									if(idot>0)
									{
										String tfname=fname.substring(0,idot)+""+i+fname.substring(idot);
										fname=tfname;
									}
									else
									{
										fname+=""+i;
									}
								}
							}
							return fname;
						}
						htnames.put(fname, fname);
						
					}
				}
				catch(Exception ex)
				{
					continue;
				}
			}
			return null;
		}
		return fname;
	}

	//Format is id<tab>name<new line>id<tab>name....
	//We don't need the uniquename -- it's implicit in the order (starts from 0).
	private ArrayList<AttachmentInfo> getAttachments() 
	{
		if(AttachmentList!=null && AttachmentList.length()!=0)
		{
			String[] atts=AttachmentList.split("\n");
			if(atts==null || atts.length==0)
			{
				return null;
			}
			ArrayList<AttachmentInfo> attlist=new ArrayList<AttachmentInfo>();
			Hashtable<String, String> htnames=new Hashtable<String, String>();
			for(int i=0;i<atts.length;i++)
			{
				String s=atts[i];
				try
				{
					String[] pieces=s.split("\t");
					if(pieces!=null && pieces.length==2)
					{
						
						String fname=pieces[1];
						// The line index i is the suffix, and names are recorded in order, so the
						// result matches getUniqueAttachmentName for the same ID.
						String tfname=getUniqueFileName(fname,htnames,i);
						
						AttachmentInfo ai=new AttachmentInfo();
						ai.AttachmentID=pieces[0];
						ai.AttachmentName=fname;
						ai.AttachmentUniqueName=tfname;
						// IconResource is set only when FileType recognises the name.
						FileType ft=FileType.getFileType(fname);
						if(ft!=null)
							ai.IconResource=ft.Icon;
						attlist.add(ai);
						
					}
					else
					{
						continue;
					}
				}
				catch(Exception ex)
				{
					continue;
				}
			}
			return attlist;
		}
		return null;
	}

	/**
	 * Returns fname unchanged for offs 0 or a name not yet in htnames; otherwise offs goes before
	 * the extension ("notes" at 3 gives "notes3", ".cfg" gives ".cfg3"). Every call records fname,
	 * so callers must pass one table across all lines in order.
	 */
	public static String getUniqueFileName(String fname,
			Hashtable<String, String> htnames,int offs)
	{
		String tfname=fname;
		if(offs!=0)
		{
			if(htnames.containsKey(fname))
			{
				int idot=fname.lastIndexOf(".");
				if(idot>0)
				{
					tfname=fname.substring(0,idot)+""+offs+fname.substring(idot);
				}
				else
				{
					tfname=fname+""+offs;
				}
			}
		}
		htnames.put(fname, fname);
		return tfname;
	}


	
	/**
	 * Null until UpdateAttachmentInfoList runs, and not refreshed when AttachmentList changes.
	 */
	public ArrayList<AttachmentInfo> Attachments=null;
	public void UpdateAttachmentInfoList()
	{
		Attachments=getAttachments();
	}

	public boolean IsMeetingRequest() 
	{
		return (MessageType&MSG_TYPE_MEETING_REQ)==MSG_TYPE_MEETING_REQ;
	}

	public static boolean IsMeetingRequest(int typ) 
	{
		return (typ&MSG_TYPE_MEETING_REQ)==MSG_TYPE_MEETING_REQ;
	}

	public boolean IsCalendarMessage() 
	{
		return (MessageType&MSG_TYPE_CALENDAR)==MSG_TYPE_CALENDAR;
	}

	public static boolean IsCalendarMessage(int typ) 
	{
		return (typ&MSG_TYPE_CALENDAR)==MSG_TYPE_CALENDAR;
	}

	public boolean IsDeliveryNotification() 
	{
		return (MessageType&MSG_TYPE_DELIVERY_NOTIFICATION)==MSG_TYPE_DELIVERY_NOTIFICATION;
	}

	public static boolean IsDeliveryNotification(int typ) 
	{
		return (typ&MSG_TYPE_DELIVERY_NOTIFICATION)==MSG_TYPE_DELIVERY_NOTIFICATION;
	}

	public boolean IsRecallReport() 
	{
		return (MessageType&MSG_TYPE_RECALL_REPORT)==MSG_TYPE_RECALL_REPORT;
	}

	public static boolean IsRecallReport(int typ) 
	{
		return (typ&MSG_TYPE_RECALL_REPORT)==MSG_TYPE_RECALL_REPORT;
	}

	/**
	 * A cancel can be tested only from a type value passed in, as no instance form is present.
	 */
	public static boolean IsMeetingCancel(int typ) 
	{
		return (typ&MSG_TYPE_MEETING_CANCEL)==MSG_TYPE_MEETING_CANCEL;
	}

	/**
	 * Removes the mails that a server search brought in (IsSearchResult=1).
	 */
	public static void clearSearchResults()
	{
		try
		{
			MailMessage msg=new MailMessage();
			// Runs on the application's shared database rather than on one passed in.
			msg.deleteWhere(BaseServiceProvider.getDatabase(MainApp.Instance, false), FLD_ISSEARCHRESULT + "=1", "");
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG","Exception clearing search results:" + ex.getMessage());
		}
	}


	public static ArrayList<MailMessage> getMessageQueue(SQLiteDatabase db) 
	{
		try
		{
			MailMessage msg=new MailMessage();
			String error="";
			// Loads rows whose status is neither received nor queued. Returns null on failure, or
			// an empty list when nothing matches.
			ArrayList<DBBase> al=msg.loadWhere(db, false, msg.getColumnNames(), "Status<>? and Status<>?",  new String[]{""+MSG_STATUS_RECEIVED,""+MSG_STATUS_QUEUED},null, null, null, null,error);
			if(al!=null)
			{
				ArrayList<MailMessage> msgs= new ArrayList<MailMessage>();
				for(int i=0;i<al.size();i++)
				{
					msgs.add((MailMessage)al.get(i));
				}
				return msgs;
			}
		}
		catch(Exception ex)
		{
		}
		return null;
	}

	//Delete all items received on or after the given time.
	public static void deleteItemsFromDate(SQLiteDatabase db,long timeInMillis) 
	{
		try
		{
			MailMessage obj=new MailMessage();
			String err="";
			// ReceivedOn is compared as milliseconds, and the bound is inclusive.
			String qry="delete from "+obj.getTableName()+" where ReceivedOn>="+timeInMillis;
			obj.doQuery(db, qry, err);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception cleaning message queue:"+ex.getMessage());
		}
		
	}
	
	
	public String getMessageFinalBody(SQLiteDatabase db,AccountParameters ap)
	{
		return getMessageFinalBody(db,ap,true);
	}

	/**
	 * A null Body is returned as null. For HTML, the user's text is XML-encoded with newlines as
	 * <br>, so typed markup shows literally; the signature is appended raw only when marked HTML.
	 * Replies and forwards with QuoteOriginal then add the original: with bMerge false only its
	 * header is added and the result wrapped; with bMerge true its body is merged in and the
	 * result returned unwrapped.
	 */
	public String getMessageFinalBody(SQLiteDatabase db,AccountParameters ap,boolean bMerge)
	{
		if(Body==null)
			return Body;

		MailMessage orgMessage = null;
		if(OriginalMessageID!=null)
		{
			// Stays null when the original is missing or its MessageID matches several rows.
			orgMessage = getMessageForMessageID(db, OriginalMessageID); 
		}
		
		String sBody=Body;

		
		if(BodyFormat!=null && BodyFormat.equals("HTML"))
		{
			sBody = (StoopidHelpers.EncodeXML(sBody))
					.replace("\n", "<br>");

			if (ap != null && ap.MessageSignature != null) 
			{
				if (ap.isSignatureHTML()) 
				{
					sBody += "<br><br>"+ap.MessageSignature;
				} 
				else 
				{
					sBody += "<br><br>"+(StoopidHelpers.EncodeXML(ap.MessageSignature))
							.replace("\n", "<br>");
				}
			}

		}
		else
		{
			if (ap != null && ap.MessageSignature != null) 
			{
				sBody += "\n\n"+ap.MessageSignature;
			}

		}

		if (SendAction != MSG_SEND_ACTION_SEND && QuoteOriginal) 
		{
			if(!bMerge)
			{
				if(BodyFormat!=null && BodyFormat.equals("HTML"))
				{
					
					sBody+="<br>";
					if (orgMessage != null)
					{
						sBody += "<br>\n-----Original Message-----\n<br>"
								+ orgMessage.getHTMLFormattedHeader();
					}
				}
				else
				{
					
					sBody += "\r\n";
					if (orgMessage != null)
					{
						sBody += "\n\n-----Original Message-----\n"
								+ orgMessage.getFormattedHeader();
					}
				
				}
				
				return StoopidHelpers.HTMLWrap(BodyFormat,sBody);
			}
			else
			{
				if (orgMessage != null)
				{
					
					// Any format other than "Text" or null is merged as HTML. Merged results are
					// returned without HTMLWrap.
					if (BodyFormat==null || BodyFormat.equals("Text")) 
					{
						return MergeTextBodies(sBody, orgMessage);

					} 
					else 
					{
						return MergeHTMLBodies(sBody, orgMessage);
					}
				}
				// Without the original there is nothing to merge, and the text is returned
				// unwrapped.
				return sBody;
			}
		}
		return StoopidHelpers.HTMLWrap(BodyFormat, sBody);
	}


	/**
	 * Puts the new text, a separator and the original's header right after the original's opening
	 * body tag, found case-insensitively: for "<html><BODY x>hi" the result is "<html><BODY x>" +
	 * insert + "<br>hi". With no body tag, or no '>' after it, the insert goes before the whole
	 * original. If the original has no body, only the new text is returned.
	 */
	private String MergeHTMLBodies(String body, MailMessage org) 
	{
		String sfinalBody="";
		String stobeinserted="";
		if(body!=null)
			stobeinserted+=body;
		if(org!=null && org.Body!=null)
		{
			stobeinserted+="<br><br>\n-----Original Message-----\n<br>"
							+ org.getHTMLFormattedHeader();
			
			//Insert right after the opening body tag of the original.
			String escBody=StoopidHelpers.fixupMBCS(org.Body);
			boolean bInserted=false;
			String orgLow=escBody.toLowerCase();
			int iinsert=orgLow.indexOf("<body");
			if(iinsert>=0)
			{
				iinsert=orgLow.indexOf(">",iinsert+1);
				if(iinsert>0)
				{
					// The pre-increment puts the '>' in the prefix, so the rest starts just after
					// the tag.
					String sprefix=escBody.substring(0,++iinsert);
					sfinalBody=sprefix;
					sfinalBody+=stobeinserted;
					sfinalBody+="<br>";
					sfinalBody+=escBody.substring(iinsert);
					bInserted=true;
				}
				
			}
			if(!bInserted)
			{
				//Add normally.
				sfinalBody=stobeinserted;
				sfinalBody+="<br>";
				sfinalBody+=escBody;
			}
		}
		else
		{
			sfinalBody=stobeinserted;
		}
		return sfinalBody;
	}


	/**
	 * The separator and header are added whenever the original exists, even when its body is null.
	 */
	private String MergeTextBodies(String body, MailMessage org)
	{
		String sfinal="";
		if(body!=null)
			sfinal+=body;
		if(org!=null)
		{
			sfinal+="\n\n-----Original Message-----\n";
			sfinal+=org.getFormattedHeader();
			if(org.Body!=null)
				sfinal+=org.Body;
		}
		return sfinal;
	}

	/**
	 * Only the end of the whole list is tested, so only the last attachment's name counts.
	 */
	public boolean isCalendarRequest()
	{
		if(AttachmentList!=null)
		{
			return AttachmentList.endsWith("TDinvite.vcs");
		}
		return false;
	}

	/*
	 * Get the next message in this folder.
	 */
	public MailMessage getNextMessage(SQLiteDatabase db)
	{
		// Needs a non-null ReceivedOn. Mails received at exactly the same time are skipped,
		// because the comparison is strict.
		ArrayList<DBBase> dbs = loadWhere(db, true, getColumnNames(), "ReceivedOn>? and FolderID=? and Direction=?", new String[] {"" + ReceivedOn.getTime(),FolderID,""+MailMessage.MSG_DIRECTION_IN} , null, null, "ReceivedOn ASC", "1", "");
		if (dbs != null && dbs.size() > 0)
		{
			return (MailMessage) dbs.get(0);
		}
		return null;
	}

	/*
	 * Get the previous message in this folder.
	 */
	public MailMessage getPrevMessage(SQLiteDatabase db)
	{
		ArrayList<DBBase> dbs = loadWhere(db, true, getColumnNames(), "ReceivedOn<? and FolderID=? and Direction=?", new String[] {"" + ReceivedOn.getTime(),FolderID,""+MailMessage.MSG_DIRECTION_IN} , null, null, "ReceivedOn DESC", "1", "");
		if (dbs != null && dbs.size() > 0)
		{
			return (MailMessage) dbs.get(0);
		}
		return null;
	}

	public static ArrayList<DBBase> getHomeMail(SQLiteDatabase db,AccountParameters ap) 
	{
		return getHomeMail(db,ap,5);
	}

	/**
	 * Returns up to MaxMails unread, undeleted incoming mails from the last day, newest first; the
	 * default is 5.
	 */
	public static ArrayList<DBBase> getHomeMail(SQLiteDatabase db,AccountParameters ap,int MaxMails) 
	{
		//Get unread incoming items received within the past day...
		MailMessage msg=new MailMessage();
		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		long lreceivetime=cal.getTimeInMillis();
		ArrayList<DBBase> dbs= msg.loadWhere(db, true, msg.getColumnNames(), "ReceivedOn>? AND IsSeen=0 AND IsDeleted=0 AND Direction=?", new String[] {""+lreceivetime,""+MailMessage.MSG_DIRECTION_IN} , null, null, "ReceivedOn DESC", ""+MaxMails, "");
		return dbs;
	}

	/**
	 * Writes the response as TDresp.vcs under the original's attachment path. On success
	 * AttachmentList becomes that file path; if writing fails, it keeps the "ICS001\tTDresp.vcs"
	 * form set first.
	 */
	public void formMeetingResponseVCal(BaseServiceProvider bsp,MailMessage orgMessage, int ResponseAction) 
	{
		String ical=getVCalStringForMeetingResponse(bsp,orgMessage,ResponseAction);
		AttachmentCount=1;
		AttachmentList="ICS001\tTDresp.vcs";
		//Save it to the cache path for attachments.
		String pth=bsp.makeAttachmentPath(orgMessage,"TDresp.vcs");
		try
		{
			File fl=new File(pth);
			File par=fl.getParentFile();
			par.mkdirs();
			FileOutputStream fos=new FileOutputStream(pth);
			try
			{
				fos.write(ical.getBytes("UTF-8"));
			}
			finally
			{
				fos.close();
			}
			AttachmentCount=1;
			AttachmentList=pth;
		}
		catch(Exception ex)
		{
			;
		}
	}

	/**
	 * Any action other than decline or tentative answers ACCEPTED. As a side effect, an empty Body
	 * is replaced by that response word and CRLF. Times come from the original's MeetingStart and
	 * MeetingEnd, and the stamp is the current time.
	 */
	private String getVCalStringForMeetingResponse(BaseServiceProvider bsp,MailMessage orgMessage, int responseAction) 
	{
		String ResponseVal="ACCEPTED";
		switch(responseAction)
		{
			case MailMessage.MSG_SEND_ACTION_ACCEPT:
				break;
			case MailMessage.MSG_SEND_ACTION_DECLINE:
				ResponseVal="DECLINED";
				break;
			case MailMessage.MSG_SEND_ACTION_TENTATIVE:
				ResponseVal="TENTATIVE";
				break;
		}
	
		if(StoopidHelpers.isNullOrEmpty(Body))
		{
			Body=ResponseVal+"\r\n";
		}
		String sResp=
				"BEGIN:VCALENDAR\r\n"+
				"METHOD:REPLY\r\n"+
				"BEGIN:VEVENT\r\n"+
					"DTSTART:"+ExchangeDateFormats.convertToASExchangeDateZulu(orgMessage.MeetingStart)+"\r\n"+
				    "DTEND:"+ExchangeDateFormats.convertToASExchangeDateZulu(orgMessage.MeetingEnd)+"\r\n"+
				    "DTSTAMP:"+ExchangeDateFormats.convertToASExchangeDateZulu(new Date())+"\r\n"+
					"UID:"+orgMessage.MeetingID+"\r\n"+
				    "ATTENDEE;PARTSTAT="+ResponseVal+";CN=\""+bsp.mAccountParams.EmailAddress+"\":MAILTO:"+bsp.mAccountParams.EmailAddress+"\r\n"+
				"END:VEVENT\r\n"+
				"END:VCALENDAR";
		return sResp;
	}

}

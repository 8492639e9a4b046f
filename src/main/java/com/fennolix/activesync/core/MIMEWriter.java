/*
 * Builds an outgoing message in MIME form from a MailMessage. writeMIMEForSendMail writes the
 * top-level headers, adds the body part and one part for each attachment file that exists, then
 * assembles everything. getMIME returns the result, and before a successful build it returns an
 * empty string. Headers and parts build up in fields and are never reset, so each instance builds
 * one message.
 */
package com.fennolix.activesync.core;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import jcifs.util.Base64;

public class MIMEWriter 
{
	/**
	 * Parts in output order: the body first, then attachments, with any HTML alternative placed
	 * just before its calendar invite.
	 */
	ArrayList<MIMEPart> mParts = new ArrayList<MIMEPart>();
	StringBuilder MIMEHeaders = new StringBuilder();
	StringBuilder MIME = new StringBuilder();
	/**
	 * The boundary includes the current time in milliseconds.
	 */
	String MIMEBoundary = "__" + Calendar.getInstance().getTimeInMillis() + "TOUCHDOWN_BOUNDARY__";
	MailMessage mMessage = null;

	public MIMEWriter()
	{

	}
	public boolean writeMIMEForSendMail(MailMessage mMail, SQLiteDatabase db,AccountParameters ap) 
	{
		mMessage = mMail;
		
		String to = getAddress(mMail.StrTo);
		if(to != null)
			MIMEHeaders.append("To: " + to + "\n");
		if(!StoopidHelpers.isNullOrEmpty(ap.EmailAddress))
			MIMEHeaders.append("From: " + ap.EmailAddress + "\n");
		String addr = getAddress(mMail.StrCC);
		if(addr != null)
			MIMEHeaders.append("Cc: " + addr + "\n");
		addr = getAddress(mMail.StrBCC);
		if(addr != null)
			MIMEHeaders.append("bcc: " + addr + "\n");
		String fmt = "multipart/mixed;boundary=\"" + MIMEBoundary + "\"\n";
		String ContentClass = "";
		if(mMail.isCalendarRequest())
		{
			fmt = "multipart/alternative;\n boundary=\"" + MIMEBoundary + "\"\n";
		}
		String imp = "";
		// Importance 1 adds no header, 2 adds "high" and any other value adds "low".
		if(mMail.Importance != 1)
			imp = ("Importance: " + (mMail.Importance == 2 ? "high" : "low") +"\n");
			
		MIMEHeaders.append("Date: " + getNow() + "\n");
		
			MIMEHeaders.append("X-Mailer: TouchDown" + "\n");
			MIMEHeaders.append(ContentClass);
			MIMEHeaders.append("MIME-Version: 1.0" + "\n");

			MIMEHeaders.append("Content-Type: " + fmt);
			MIMEHeaders.append("Subject: " + mMail.Subject + "\n");
			MIMEHeaders.append(imp);
	
		String contenttype = "text/plain";
		if(mMail.BodyFormat != null && mMail.BodyFormat.equalsIgnoreCase("HTML"))
			contenttype = "text/html";
		String sMessage = mMail.getMessageFinalBody(db,ap,ap.disableSmartReply());
		Hashtable<String,String> BodyHeaders = new Hashtable<String,String>();
		BodyHeaders.put("Content-Type", contenttype + ";charset = \"utf-8\"");
		BodyHeaders.put("Content-Transfer-Encoding", "8bit");
		MIMEPart mp = new MIMEPart(BodyHeaders,sMessage);
		mParts.add(mp);
		
		if(mMail.AttachmentList != null)
		{
			String [] atts = mMail.AttachmentList.split("\n");
			if(atts != null && atts.length != 0)
			{
				for(int att = 0; att < atts.length; att ++)
				{
					// Each line of AttachmentList is a file path. Blank lines and missing files
					// are skipped, and exceptions here are ignored per file.
					if(atts[att].length() == 0)
						continue;
					try 
					{
						File fl = new File(atts[att]);
						if(fl.exists())
						{
							String uniqueName = StoopidHelpers.cleanupURL(fl.getName());
							if(att != 0)
								uniqueName += "_" + att;
							// A failed attachment returns false before AssembleMIME runs, so
							// getMIME stays empty.
							if(!attachFile(atts[att],uniqueName))
								return false;
						}
					} 
					catch (Exception e) 
					{

					}
				}
			}
		}
		AssembleMIME();
		return true;
	}
	
	private boolean attachFile(String path,String uniqueName)
	{
		Hashtable<String,String> AttHeaders = new Hashtable<String,String>();
		try 
		{
			File fl = new File(path);
			
			// The buffer is sized to the file's length, and the file is read with a single read
			// call.
			int size = (int) fl.length();
			byte[] buff = new byte[size];
			FileInputStream fis = new FileInputStream(path);
			try
			{
				fis.read(buff);
			}
			finally
			{
				fis.close();
			}
			String enc;
			if(path.endsWith("TDinvite.vcs"))
			{
				// A calendar invite also gets an HTML copy of the message body, added before the
				// calendar part.
				putAlternativeHTML();
				AttHeaders.put("Content-Type", "text/calendar; charset=\"utf-8\"; METHOD=REQUEST;");
				AttHeaders.put("Content-Transfer-Encoding", "base64");
				enc = Base64.encode(buff);
			}
			else if(path.endsWith("TDresp.vcs"))
			{
				AttHeaders.put("Content-Type", "text/calendar; charset=\"utf-8\"; METHOD=REPLY;");
				AttHeaders.put("Content-Transfer-Encoding", "base64");
				enc = Base64.encode(buff);
			}
			else
			{
				// Ordinary attachments get a disposition and base64 encoding but no Content-Type
				// header.
				AttHeaders.put("Content-Disposition", "attachment; filename=\"" + fl.getName() + "\"");
				AttHeaders.put("Content-Transfer-Encoding", "base64");
				enc = Base64.encode(buff);
			}
			MIMEPart mp = new MIMEPart(AttHeaders,enc);
			mParts.add(mp);
			return true;
		}
		catch(Exception ex)
		{
			
		}
		return false;
	}
	private void putAlternativeHTML()
	{
		Hashtable<String,String> AttHeaders = new Hashtable<String,String>();
		AttHeaders.put("Content-Type", "text/html; charset = \"iso-8859-1\"");
		AttHeaders.put("Content-Transfer-Encoding", "7bit");
		// Uses mMessage, which writeMIMEForSendMail sets before any attachments are processed. The
		// body is XML-escaped and its newlines become <br/>.
		MIMEPart mp = new MIMEPart(AttHeaders,StoopidHelpers.EncodeXML(mMessage.Body).replace("\n", "<br/>"));
		mParts.add(mp);
	}

	private void AssembleMIME() 
	{
		MIME = new StringBuilder();
		MIME.append(MIMEHeaders.toString());
		for(int i = 0; i < mParts.size(); i ++)
		{
			// Each part is preceded by a blank line and a delimiter. getBlock supplies the part's
			// own headers and body.
			MIME.append("\r\n\r\n");
			MIME.append("--" + MIMEBoundary + "\r\n");
			MIME.append(mParts.get(i).getBlock());
		}
		MIME.append("\r\n\r\n");
		// The closing delimiter ends with "--".
		MIME.append("--" + MIMEBoundary + "--\r\n");
	}

	private static String getNow()
	{
		// The date uses the RFC 2822 format with English day and month names.
		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		return df.format(Calendar.getInstance().getTime());
	}
	private static String getAddress(String strTo){

		if(strTo == null)
			return null;
		ArrayList<Addressee> adds = Addressee.ParseAddresses(strTo); 
		if(adds == null || adds.size() == 0)
			return null;
		String s = "";
		for(int i = 0; i < adds.size(); i ++)
		{
			String se = adds.get(i).Email;
			// Addressees without an email fall back to their name. For example, "a@x" and a
			// name-only "Bob" give "a@x,Bob".
			if(se == null || se.length() == 0)
				se = adds.get(i).Name;
			if(s.length() > 0)
				s += ",";
			s += se;
		}
		// Double quotes are stripped from the joined list.
		s = s.replaceAll("\"", "");
		return s;
	}
	
	public String getMIME() {
		return MIME.toString();
	}


}

/*
 * Builds an outgoing mail message as a MIME document and writes it straight to a file named
 * sendmail.txt in the app's private file area. writeMIMEForSendMail writes the top-level headers,
 * then the body part through writeMIME, then each attachment through attachFile, and finally the
 * closing boundary. attachFile chooses headers from the file name and writes either a text part
 * (writeMIME) or a Base64 binary part (writeMIMEBin). Every part shares the one MIMEBoundary
 * string fixed at construction, and mMessage is set at the start of writeMIMEForSendMail so that
 * putAlternativeHTML can later read the body.
 */
package com.fennolix.activesync.core;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FileType;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class MIMEWriterFile
{
    ArrayList<MIMEPart> mParts = new ArrayList<MIMEPart>();

    StringBuilder MIME = new StringBuilder();
    /**
     * Built from the construction time in milliseconds; every part separator and the final
     * terminator reuse this same value, so it must not change between writes.
     */
    String MIMEBoundary = "__" + Calendar.getInstance().getTimeInMillis()
            + "TOUCHDOWN_BOUNDARY__";

    /**
     * Held so putAlternativeHTML, reached from deep inside attachFile, can read the message body
     * without it being passed down.
     */
    com.fennolix.data.appobjects.MailMessage mMessage = null;

    /**
     * Returns false at once when an existing attachment cannot be written, leaving the file partly
     * written. IOExceptions from the header and body writes propagate to the caller.
     */
    public boolean writeMIMEForSendMail(
    		com.fennolix.data.appobjects.MailMessage mMail, SQLiteDatabase db
    		,AccountParameters ap, boolean disableSmarts) throws IOException
    {
    	mMessage = mMail;
    	
    	// Opening a FileWriter on this path truncates any earlier sendmail.txt, so the file only
    	// ever holds the latest message.
    	File fl = MainApp.Instance.getFileStreamPath(
    			"sendmail.txt");
    	FileWriter flw = new FileWriter(fl);
    	BufferedWriter fw = new BufferedWriter(flw);
        
        // getAddress returns null for a null string or when no addresses parse. To is also skipped
        // on an empty result.
        String strTo = getAddress(mMail.StrTo);
        if (!StoopidHelpers.isNullOrEmpty(strTo))
        	fw.append(("To: " + strTo + "\r\n"));

        if (!StoopidHelpers.isNullOrEmpty(ap.EmailAddress))
        	fw.append("From: " + ap.EmailAddress + "\r\n");
        
        
        String addr = getAddress(mMail.StrCC);
        if (addr != null)
        	fw.append(("Cc: " + addr + "\r\n"));
        addr = getAddress(mMail.StrBCC);
        if (addr != null)
        	fw.append(("bcc: " + addr + "\r\n"));

        // Calendar requests switch the top level to multipart/alternative, so the HTML part from
        // putAlternativeHTML and the text/calendar part are offered as alternatives. The "\r\n
        // boundary" form is a folded header continuation line.
        String fmt = "multipart/mixed;boundary=\"" + MIMEBoundary + "\"\r\n";
        String ContentClass = "";
        if (mMail.isCalendarRequest())
        {
        	fmt="multipart/alternative;\r\n boundary=\"" + MIMEBoundary + "\"\r\n";
        }

        String imp = "";
        // Importance 1 writes no header, 2 gives "high", and any other value gives "low"; for
        // example, 0 gives "Importance: low".
        if (mMail.Importance != 1)
            imp = "Importance: " + (mMail.Importance == 2 ? "high" : "low")
                    + "\r\n";

        // No blank line follows this header block, because writeMIME opens with "\r\n\r\n", which
        // ends the headers before the first boundary.
        fw.append("Date: " + getNow() + "\r\n"
                + "X-Mailer: TouchDown\r\n" + ContentClass
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: " + fmt
                + "Subject: " + StoopidHelpers.encodeMIMEHeader(mMail.Subject) + "\r\n"
                + imp);
        
        String contenttype = "text/plain";
        if (mMail.BodyFormat != null)
        	if (mMail.BodyFormat.equalsIgnoreCase("HTML"))
        		contenttype = "text/html";
        String sMessage = mMail.getMessageFinalBody(db, ap, disableSmarts);
        
        if (sMessage != null)
        {
    		// Normalizes line endings to CRLF in three passes: CRLF and lone CR first become LF,
    		// so the last LF-to-CRLF pass cannot double them. For example, "a\r\nb\rc" becomes
    		// "a\r\nb\r\nc".
    		sMessage = sMessage.replace("\r\n", "\n");
        	sMessage = sMessage.replace("\r", "\n");
        	sMessage = sMessage.replace("\n", "\r\n");
        }
        // The catch absorbs the exception raised when the body is null, so logging the first 300
        // characters never stops the send.
        try
        {
        	CallLogger.Log("Sending message :" + sMessage.substring(0,Math.min(300, sMessage.length())));
        }
        catch (Exception ex){}
        Hashtable<String, String> BodyHeaders = new Hashtable<String, String>();
        BodyHeaders.put("Content-Type", contenttype + ";charset = \"utf-8\"");
        BodyHeaders.put("Content-Transfer-Encoding","quoted-printable");
        
        writeMIME(BodyHeaders, sMessage, fw);

        if (mMail.AttachmentList != null)
        {
            // AttachmentList holds one file path per line. Empty lines and paths that do not exist
            // are skipped, and an exception for one path is swallowed so the remaining paths are
            // still tried.
            String[] atts = mMail.AttachmentList.split("\n");
            if (atts != null)
            {
                if (atts.length != 0)
                {
                    for (int att = 0; att < atts.length; att++)
                    {
                    	if (atts[att].length() == 0)
                    		continue;
                        try
                        {
                            File atfl = new File(atts[att]);
                            if (atfl.exists())
                            {
                                String uniqueName = StoopidHelpers.cleanupURL(atfl.getName());
                                // Every entry but the first gets its index appended; for example,
                                // the third line yields the cleaned file name plus "_2".
                                if (att != 0)
                                	uniqueName += "_" + att;
                            	if (!attachFile(atts[att], uniqueName, fw)) 
                            		return false;
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }
        }

        // The closing delimiter is the boundary followed by "--", which ends the multipart body.
        fw.append("\r\n\r\n");
        fw.append("--" + MIMEBoundary + "--\r\n");
        fw.close();
        flw.close();
        
        return true;

    }
    /**
     * Writes one part: two line breaks, the boundary, each header as "Name: value", a blank line,
     * then the content. The content is quoted-printable encoded only when
     * Content-Transfer-Encoding starts with "quoted-printable", ignoring case and surrounding
     * spaces. Header order follows Hashtable enumeration, not insertion order.
     */
    private void writeMIME(Hashtable<String, String> BodyHeaders, String sMessage,
    		BufferedWriter fw) throws IOException
	{		
        fw.append("\r\n\r\n");
        fw.append("--" + MIMEBoundary + "\r\n");

        if (BodyHeaders != null)
        {
            Enumeration<String> kys = BodyHeaders.keys();
            for (; kys.hasMoreElements();)
            {
                String sk = kys.nextElement();
                String sVal = BodyHeaders.get(sk);
                fw.append(sk + ": " + sVal + "\r\n");
            }
        }
        else
        {
        	fw.append("\r\n");
        }
        fw.append("\r\n");

        String encoding = BodyHeaders.get("Content-Transfer-Encoding");
        fw.append(encoding != null && encoding.trim().toLowerCase().startsWith("quoted-printable") ? StoopidHelpers.makeQuotedPrintable(sMessage) : sMessage);
	}
    
    /**
     * Uses the same part framing as writeMIME, but passes the raw bytes to Base64.encode together
     * with the writer instead of taking an already encoded string.
     */
    private void writeMIMEBin(Hashtable<String, String> BodyHeaders, byte[] buff,
    		BufferedWriter fw) throws IOException
	{		
        fw.append("\r\n\r\n");
        fw.append("--" + MIMEBoundary + "\r\n");

        if (BodyHeaders != null)
        {
            Enumeration<String> kys = BodyHeaders.keys();
            for (; kys.hasMoreElements();)
            {
                String sk = kys.nextElement();
                String sVal = BodyHeaders.get(sk);
                fw.append(sk + ": " + sVal + "\r\n");
            }
        }
        else
        {
        	fw.append("\r\n");
        }
        fw.append("\r\n");

        Base64.encode(buff, fw, true);
	}

    /**
     * Reads the whole file into a buffer sized by File.length cast to int, then chooses headers by
     * path suffix. The four TD*.vcs names become text/calendar parts (REQUEST, REPLY, a named
     * publish attachment, COUNTER), and any other file becomes a Base64 attachment. Any exception
     * makes the method return false.
     */
    private boolean attachFile(String path, String uniqueName, BufferedWriter fw)
    {
    	
        Hashtable<String, String> AttHeaders = new Hashtable<String, String>();
        try
        {
        	String enc;
            File fl = new File(path);
            byte[] buff = new byte[(int) fl.length()];
            FileInputStream fis = new FileInputStream(path);
            try
            {
            	fis.read(buff);
            }
            finally
            {
            	fis.close();
            }
            
            // For an invite, the HTML rendering of the body is written first, so it comes before
            // the calendar part inside the alternative group.
            if (path.endsWith("TDinvite.vcs"))
            {
            	putAlternativeHTML(fw);

                
                
                AttHeaders.put("Content-Type",
                        "text/calendar; charset=\"utf-8\"; METHOD=REQUEST;");
                AttHeaders.put("Content-Transfer-Encoding", "base64");

        		enc = Base64.encode(buff);
        		writeMIME(AttHeaders, enc,fw);
            }
            else if (path.endsWith("TDresp.vcs"))
            {
            	
                AttHeaders.put("Content-Type",
                        "text/calendar; charset=\"utf-8\"; METHOD=REPLY;");
                AttHeaders.put("Content-Transfer-Encoding",
                        "base64");
        		enc = Base64.encode(buff, true);
        		writeMIME(AttHeaders,enc,fw);

            }
            else if (path.endsWith("TDPublish.vcs"))
            {
            	// Publish is the only calendar case that carries a Content-Disposition with a file
            	// name.
            	AttHeaders.put("Content-Type", "text/calendar; name=\""
                        + fl.getName() + "\"");
                AttHeaders.put("Content-Description",
                        fl.getName());
                AttHeaders.put("Content-Disposition",
                		"attachment; filename=\""
                        + fl.getName() + "\"");
                AttHeaders.put("Content-Transfer-Encoding",
                        "base64");

        		enc = Base64.encode(buff);
        		writeMIME(AttHeaders,enc,fw);

            }
            else if (path.endsWith("TDPropose.vcs"))
            {
            	AttHeaders.put("Content-Type",
                "text/calendar; charset=\"utf-8\"; METHOD=COUNTER;");
        		AttHeaders.put("Content-Description",
            	fl.getName());
        		AttHeaders.put("Content-Transfer-Encoding",	"base64");

        		enc = Base64.encode(buff);
        		writeMIME(AttHeaders,enc,fw);
            	
            }
            else
            {
                // Content-Type is left out when FileType has no match or its MIME string is null.
                FileType ft = FileType.getFileType(fl.getName());

                if(ft != null)
                {
                    if(ft.Mime != null)
                        AttHeaders.put("Content-Type", ft.Mime);
                        
                }
                
                AttHeaders.put(
                        "Content-Disposition",
                        "attachment; filename=\""
                                + fl.getName() + "\"");
                AttHeaders.put("Content-Transfer-Encoding",
                "base64");
                
        		writeMIMEBin(AttHeaders,buff,fw);
            }

            
            return true;
        }
        catch (Exception ex)
        {
        }

        return false;
    }
    
    /**
     * Writes the message body as a 7bit text/html part. The body is XML-escaped first so markup
     * characters in the text stay literal, then each LF becomes <br/>. Relies on mMessage having
     * been set by writeMIMEForSendMail.
     */
    private void putAlternativeHTML(BufferedWriter fw) throws IOException
    {
    	Hashtable<String, String> AttHeaders = new Hashtable<String, String>();
        AttHeaders.put("Content-Type",
                "text/html; charset = \"iso-8859-1\"");
        AttHeaders.put("Content-Transfer-Encoding",
                 "7bit");
        writeMIME(AttHeaders, 
        		StoopidHelpers.EncodeXML(mMessage.Body).replace("\n", "<br/>")
        		,fw);
    }

    /**
     * Builds the mail Date header format: day name, day, month name, year, time and numeric zone
     * offset. Locale.US keeps the day and month names in English whatever the device locale is.
     */
    private static String getNow()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return sdf.format((new Date()));
    }

    /**
     * Joins the parsed addressees with commas, using each email or, when that is null or empty,
     * the display name, then strips every double quote. For example, entries with emails A and B
     * give "A,B".
     */
    private static String getAddress(String strTo)
    {
        if (strTo == null)
            return null;

        ArrayList<Addressee> adds = Addressee.ParseAddresses(strTo);
        if (adds == null || adds.size() == 0)
            return null;
        String s = "";
        for (int i = 0; i < adds.size(); i++)
        {
            String se = adds.get(i).Email;
            if (se == null || se.length() == 0)
                se = adds.get(i).Name;
            if (s.length() > 0)
                s += ",";
            s += se;
        }
        s = s.replaceAll("\"", "");
        return s;
    }

    public String getMIME()
    {
        return MIME.toString();
    }

}

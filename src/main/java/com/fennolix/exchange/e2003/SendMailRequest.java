/*
 * Builds an RFC 822 style message as the body of a WebDAV PUT. getRequestBody writes To, Cc, bcc,
 * Subject, Date and MIME headers, then a blank line and the body. getAddress turns address strings
 * into comma-separated lists, and headerValue keeps each header value on one line.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.Addressee;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class SendMailRequest extends WebDavRequest 
{
    protected static final String OPERATION = "PUT";

	protected MailMessage mMail = null; 
	protected String mBody = null; 
    /**
     * Starts as message/rfc822; getRequestBody sets it to null for HTML messages, so its value
     * depends on whether the body was built first.
     */
    protected String mContentType = "message/rfc822";

	public SendMailRequest(MailMessage mms, String body)
	{
		mMail = mms; 
		// A non-null body argument overrides the message's own Body.
		if (body != null)
			mBody = body; 
		else
			mBody = mms.Body;
	}
	
	@Override
	public String getContentType()
	{
		return mContentType; 
	}
	
	@Override
	public String getRequestBody() {
		String sRequest = ""; 
		sRequest += "To: " + getAddress(mMail.StrTo) + "\n"; 
		String addr = getAddress(mMail.StrCC); 
		// Cc and bcc lines are written only when at least one address parses.
		if (addr != null)
			sRequest += "Cc: " + addr + "\n"; 
		addr = getAddress(mMail.StrBCC); 
		if (addr != null)
			sRequest += "bcc: " + addr + "\n"; 
		String ReplyTo = ""; 
		if (mMail.OriginalMessageChangeKey != null){
			if (mMail.OriginalMessageChangeKey.length() > 0){}
		}
		String fmt = "text/plain"; 
		String body = mBody; 
		// BodyFormat must be non-null here, since equals is called on it.
		if (mMail.BodyFormat.equals("HTML")){
			fmt = "text/html";
			mContentType = null; 
			
			body = mBody; 
		}
		sRequest += "Subject: " + headerValue(mMail.Subject) + "\n" + 
				"Date: " + getNow() + "\n" + 
				"X-Mailer: TouchDown\n" + 
				"MIME-Version: 1.0\n" + 
				"Content-Type: " + fmt + "; charset=\"iso-8859-1\"\n" + 
				ReplyTo + 
				"Content-Transfer-Encoding: 7bit\n\n" + body; 
		return sRequest; 
	}

	/**
	 * Parses the string into addressees and uses each one's Email, falling back to Name when the
	 * email is empty. Results are joined with commas, so addresses a@x and one with only the name
	 * Bob give "a@x,Bob". Returns null for null input or when nothing parses.
	 */
	private String getAddress(String strTo) {
		if (strTo == null)
		{
			return null; 
		}
		else
		{
			ArrayList<Addressee> adds  = Addressee.ParseAddresses(strTo); 
			if (adds == null || adds.size() == 0)
			{
				return null; 
			}
			else
			{
				String s = ""; 
				for (int i = 0; i < adds.size(); i++)
				{
					String se = adds.get(i).Email; 
					if (se == null || se.length() == 0)
					{
						se = adds.get(i).Name; 
					}
					if (s.length() > 0){
						s += ","; 
					}
					s += se; 
				}
				// Double quotes are stripped and line breaks flattened before the list goes into a
				// header.
				return headerValue(s.replaceAll("\"", "")); 				
			}
		}
	}

	/**
	 * Replaces each run of CR/LF with one space so a value cannot start a new header line;
	 * "Hi\r\nBcc: x" becomes "Hi Bcc: x".
	 */
	private static String headerValue(String s) {
		return s == null ? null : s.replaceAll("[\\r\\n]+", " "); 
	}

	private String getNow() {
		// The date is formatted in the RFC 822 mail date style.
		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US); 
		return df.format(Calendar.getInstance().getTime()); 
	}

	@Override
	public Hashtable<String,String> getRequestHeaders()
	{
		Hashtable<String,String> hdrs = new Hashtable<String, String>(); 
		hdrs.put("Content-Type", getContentType()); 
		return hdrs; 
	}

	@Override
	public String getRequestOperation() {
		return OPERATION; 
	}

}

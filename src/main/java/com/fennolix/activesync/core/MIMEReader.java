/*
 * Splits received message text into MIMEPart objects stored in a table keyed by content type. A
 * multipart message is cut at each boundary delimiter. A single-part message becomes one part,
 * typed either by ExtractNonMIME or by its own headers. Callers then fetch a part's text by type
 * prefix, test for attachments, or save every attachment part and write the saved names back onto
 * the MailMessage.
 */
package com.fennolix.activesync.core;

import com.fennolix.data.appobjects.MailMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Splits a received message into parts keyed by Content-Type. A later part with a type already
 * held is keyed by its index and that type, so it is kept and type lookups find the first one.
 */
public class MIMEReader 
{
	Hashtable<String,MIMEPart> mParts = new Hashtable<String,MIMEPart>();
	/**
	 * Set only when a multipart message is parsed. For single-part input getFirstPart returns
	 * null.
	 */
	MIMEPart mFirstPart = null;

	public MIMEReader(String src) 
	{
		parseMIME(src);
	}

	private void parseMIME(String src) 
	{
		String Boundary = getBoundary(src);
		if(Boundary == null)
		{
			// If ExtractNonMIME finds no type or no blank line, the whole text is parsed as one
			// part, keyed by its own Content-Type or by text/plain.
			if(!ExtractNonMIME(src))
			{
				MIMEPart prt = new MIMEPart(src);
				String ctype = prt.getHeader("Content-Type");
				if(ctype == null)
					ctype = "text/plain";
				mParts.put(ctype, prt);
			}
			return;
		}
		// Delimiters in the text are the declared boundary preceded by "--".
		Boundary = "--" + Boundary;
		int iStart = src.indexOf(Boundary);
		String sNext = src;
		while(iStart > 0)
		{
			iStart += Boundary.length();
			sNext = sNext.substring(iStart);
			// After the delimiter, a leading "--" marks the closing delimiter, so no parts follow.
			if(sNext == null || sNext.startsWith("--"))
				break;
			int send = sNext.indexOf(Boundary);
			if(send > 0)
			{
				String sBlock = sNext.substring(0,send);
				MIMEPart prt = new MIMEPart(sBlock);
				String ctype = prt.getHeader("Content-Type");
				if(ctype == null)
					ctype = "text/plain";
				if(mParts.containsKey(ctype))
					ctype = mParts.size() + ":" + ctype;
				mParts.put(ctype, prt);
				if(mFirstPart == null)
					mFirstPart = prt;
				// send is relative to sNext, which is what the next pass cuts from, so the loop
				// moves on to the next delimiter.
				iStart = send;
			}
			else
				break;
		}
	}

	private boolean ExtractNonMIME(String sstring) 
	{
		int ialt = sstring.indexOf("Content-Type");
		if(ialt < 0)
			return false;
		int ibound = sstring.indexOf(":",ialt);
		if(ibound < 0)
			return false;
		int ibound2 = sstring.indexOf(";",ibound);
		if(ibound2 < 0)
			ibound2 = sstring.indexOf("\n",ibound);
		if(ibound2 < 0)
			ibound2 = sstring.length();
		// The type is read up to the first ';', newline or end of text. For "Content-Type:
		// text/html; charset=utf-8" this gives "text/html".
		String ctype = sstring.substring(ibound + 1,ibound2);
		if(ctype != null)
			ctype = ctype.trim();
		// The body starts at the first blank line after the type, accepting either CRLF or bare LF
		// line endings.
		ibound2 = sstring.indexOf("\n\r\n",ibound);
		if(ibound2 < 0)
			ibound2 = sstring.indexOf("\n\n",ibound);
		if(ibound2 < 0)
			return false;
		String body = sstring.substring(ibound2);
		if(body != null)
			body = body.trim();
		else
			return false;
		if(ctype == null)
			ctype = "text/plain";
		MIMEPart prt = new MIMEPart(body);
		mParts.put(ctype, prt);
		return true;
	}

	private String getBoundary(String sstring)
	{
		int ialt = sstring.indexOf("Content-Type");
		if(ialt < 0)
			return null;
		int ibound = sstring.indexOf("boundary=\"",ialt);
		if(ibound < 0)
			return null;
		ibound += "boundary=\"".length();
		// Only quoted boundary values are recognised. An unquoted boundary makes the message be
		// handled as single-part.
		int ibound2 = sstring.indexOf("\"", ibound);
		if(ibound2 < 0)
			return null;
		return sstring.substring(ibound,ibound2);
	}

	public String getContentOfType(String skey) 
	{
		if(mParts != null)
		{
			Enumeration<String> kys = mParts.keys();
			while(kys.hasMoreElements())
			{
				String sk = kys.nextElement();
				// The match is a case-insensitive prefix, so "text/html" also matches a key such
				// as "text/html; charset=utf-8". Keys are checked in Hashtable enumeration order.
				if(sk.toLowerCase().startsWith(skey.toLowerCase()))
				{
					MIMEPart prt = mParts.get(sk);
					return prt.getBlock();
				}
			}
		}
		return null;
	}

	public String getFirstPart() 
	{
		if(mFirstPart != null)
			return mFirstPart.getBlock();
		return null;
	}

	public boolean hasAttachment() 
	{
		if(mParts != null)
		{
			Collection<MIMEPart> parts = mParts.values();
			if(parts != null)
			{
				Iterator<MIMEPart> iter = parts.iterator();
				if(iter != null)
				{
					while(iter.hasNext())
					{
						MIMEPart prt = iter.next();
						if(prt.isAttachment())
							return true;
					}
				}
			}
		}
		return false;
	}

	public void saveAttachments(MailMessage message) 
	{
		ArrayList<String> savedattachments = new ArrayList<String>();
		if(mParts != null)
		{
			Collection<MIMEPart> parts = mParts.values();
			if(parts != null)
			{
				Iterator<MIMEPart> iter = parts.iterator();
				if(iter != null)
				{
					while(iter.hasNext())
					{
						MIMEPart prt = iter.next();
						prt.saveIfAttachment(message._id,savedattachments);
					}
				}
			}
		}
		String attlist = "";
		for(int i = 0; i < savedattachments.size(); i++)
		{
			String path = savedattachments.get(i);
			// Each line of the list holds the saved name twice, separated by a tab.
			String satt = String.format("%s\t%s", path,path);
			if(attlist.length() > 0)
				attlist += "\n";
			attlist += satt;
		}
		message.AttachmentList = attlist;
		message.AttachmentCount = savedattachments.size();
	}
}

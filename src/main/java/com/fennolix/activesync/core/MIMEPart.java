/*
 * Holds one MIME part, either parsed from received text or built from a header table and a body
 * for sending. The string constructor splits the text into headers and a body. The table
 * constructor writes the headers, a blank line and the body into one block. getBlock returns that
 * block, undoing quoted-printable encoding when the part declares it. saveIfAttachment writes an
 * attachment part under the message's cache folder and records its name in the caller's list.
 */
package com.fennolix.activesync.core;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import jcifs.util.Base64;

public class MIMEPart
{
	/**
	 * For a parsed part this holds only the body text. For a built part it holds the header lines,
	 * a blank line and then the body.
	 */
	StringBuilder MimeBlock = new StringBuilder();
	Hashtable<String,String> mHeaders = null;
	/**
	 * Set only by the table constructor, so getBody returns null for parsed parts.
	 */
	String MimeBody = null;
	
	public MIMEPart(String partString)
	{
		mHeaders = new Hashtable<String,String>();
		parseMIME(partString);
	}
	
	/**
	 * Headers are written in Hashtable enumeration order, so their order in the block is not
	 * fixed.
	 */
	public MIMEPart(Hashtable<String,String> Headers,String Body)
	{
		MimeBlock = new StringBuilder();
		addHeaders(Headers);
		if(Body != null)
			MimeBlock.append(Body);
		mHeaders = Headers;
		MimeBody = Body;
	}
	
	private void parseMIME(String partString)
	{
		partString = partString.trim();
		// The first "\n\r\n" ends the headers. Text without it keeps no headers and is all body.
		int iEndHeaders = partString.indexOf("\n\r\n");
		if(iEndHeaders == -1)
		{
			MimeBlock = new StringBuilder(partString);
			return;
		}
		String hdrs = partString.substring(0,iEndHeaders);
		String Body = partString.substring(iEndHeaders).trim();
		MimeBlock = new StringBuilder(Body);
		String [] splat = hdrs.split("\n");
		
		ArrayList<String> headerLines = new ArrayList<String>();
		int i;
		if(splat != null && splat.length > 0)
		{
			for (i = 0; i < splat.length; i++) 
			{
				String line = splat[i];
				String trimmed = line.trim();
				// A line with leading whitespace does not start with its trimmed form, so it joins
				// the previous header. A trailing "\r" alone still passes this test, because trim
				// only removes it from the end.
				if(splat[i].startsWith(trimmed))
				{
					headerLines.add(trimmed);
				}
				else
				{
					// indented line continues the previous header
					if(headerLines.size() > 0)
					{
						String lastline = headerLines.get(headerLines.size() - 1);
						headerLines.set(headerLines.size() - 1, lastline + " " + trimmed);
					}
					else
					{
						headerLines.add(trimmed);
					}
				}
			}
			for (i = 0; i < headerLines.size(); i++) 
			{
				String hline = headerLines.get(i).trim();
				String [] pairs = hline.split(":");
				// Only lines that split into exactly two pieces are stored, so a value that itself
				// contains a colon is not kept.
				if(pairs != null && pairs.length == 2)
				{
					mHeaders.put(pairs[0].trim(), pairs[1].trim());
				}
			}
		}
	}

	private void addHeaders(Hashtable<String, String> headers) 
	{
		if(headers != null)
		{
			Enumeration<String> kys = headers.keys();
			while(kys.hasMoreElements())
			{
				String sk = kys.nextElement();
				String sVal = headers.get(sk);
				MimeBlock.append(sk + ": " + sVal + "\n");
			}
		}
		else
			MimeBlock.append("\r\n");

		// This CRLF is the blank line that separates the headers from the body.
		MimeBlock.append("\r\n");
	}

	public String getBody() 
	{
		return MimeBody;
	}

	public String getBlock() 
	{
		String src = MimeBlock.toString();
		
		String encoding = getHeader("Content-Transfer-Encoding");
		// Soft line breaks and escaped CR, LF and '=' sequences are removed after the helper has
		// decoded the text as UTF-8.
		if(encoding != null && encoding.trim().toLowerCase().startsWith("quoted-printable"))
		{
			src = StoopidHelpers.unFixMIME(src, "UTF-8");
			src = src.replace("=\r\n", "");
			src = src.replace("=D=A", "\r\n");
			src = src.replace("=3D", "=");
		}

		return src;
	}

	public String getHeader(String string) 
	{
		String s = null;
		try
		{
			s = mHeaders.get(string);
		}
		catch(Exception ex)
		{
		}
		return s;
	}

	public void saveIfAttachment(int _id,
			ArrayList<String> savedattachments) 
	{
		String dispo = getHeader("Content-Disposition");
		if(dispo == null || !dispo.toLowerCase().startsWith("attachment"))
			return;
		
		// For a value such as attachment; filename="a.pdf", splitting on '"' gives "a.pdf" as
		// parts[1]. Single quotes are tried only if no double-quoted name is found.
		String [] parts = dispo.split("\"");
		if(parts == null || parts.length < 2)
		{
			parts = dispo.split("'");
		}
		if(parts == null || parts.length < 2)
			return;
		
		String fname = baseFileName(parts[1]);
		// Names that are empty, "." or ".." after the directory strip would point at the folder
		// itself or its parent, so they are not saved.
		if(fname.length() == 0 || fname.equals(".") || fname.equals(".."))
			return;

		Hashtable<String,String> htnames = new Hashtable<String,String>();
		Iterator<String> iter = savedattachments.iterator();
		while(iter.hasNext())
		{
			String fn = iter.next();
			htnames.put(fn, fn);
		}

		// Names already saved for this message are passed in so a repeated name gets a distinct
		// file. The list records fname; the offset is its index in the list, as
		// MailMessage.getAttachments derives the name used on disk.
		String tfname = MailMessage.getUniqueFileName(fname,htnames,savedattachments.size());
		String spath = AccountParameters.getAttachmentCacheFolder() + File.separator;
		String sdir = spath + _id;
		spath += _id + File.separator + tfname;
		try
		{
			// Both paths are resolved canonically, so the file is written only if it stays inside
			// this message's folder.
			String canonDir = new File(sdir).getCanonicalPath() + File.separator;
			if(!new File(spath).getCanonicalPath().startsWith(canonDir))
				return;
		}
		catch(Exception e)
		{
			CallLogger.Log("Failed to resolve attachment path ", e);
			return;
		}
		saveAttachmentToPath(spath);
		// The name as given in the header is recorded, not the unique name used on disk.
		savedattachments.add(fname);
	}

	private static String baseFileName(String name)
	{
		// The name is cut after the last '/' or '\', whichever comes later. For example,
		// "dir\\x.txt" gives "x.txt".
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1).trim();
	}

	private void saveAttachmentToPath(String spath) 
	{
		byte [] buff;
		String encoding = getHeader("Content-Transfer-Encoding");
		if(encoding != null && encoding.trim().toLowerCase().equals("base64"))
		{
			try 
			{
				// Line breaks are removed before decoding, because base64 bodies arrive wrapped
				// over several lines.
				buff = Base64.decode(getBlock().replace("\r","").replace("\n", ""));
			} 
			catch (Exception e) 
			{
				CallLogger.Log("Exception decoding attachment string ", e);
				return;
			} 
		}
		else
		{
			// Parts that are not base64 are written as the text's bytes in the platform's default
			// charset.
			buff = getBlock().getBytes();
		}
		try 
		{
			File fl = new File(spath);
			String parent = fl.getParent();
			try 
			{
				File fldir = new File(parent);
				// Creates the message folder on the first save. If this fails, the write below
				// fails and the error is logged.
				fldir.mkdirs();
			} 
			catch (Exception e) 
			{
			}
			FileOutputStream fos = new FileOutputStream(spath);
			try
			{
				fos.write(buff);
			}
			finally
			{
				fos.close();
			}
		} 
		catch (Exception e) 
		{
			CallLogger.Log("Failed to save attachment ", e);
		}
	}

	public boolean isAttachment() 
	{
		String dispo = getHeader("Content-Disposition");
		if(dispo == null || !dispo.toLowerCase().startsWith("attachment"))
			return false;
		return true;
	}
}

/*
 * Turns a text file of folded NAME;PARAM:VALUE lines into a Contact or Event. The path readers
 * load the file, parseFile unfolds and tokenizes it via getContentLines and parseContentLine, and
 * the first command picks vCardData or vCalendarData. getCommand and getCommands then search
 * mContents by command name, ignoring case.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BaseContentFile {

	protected ArrayList<ContentLine> mContents = null;

	/**
	 * Returns null when the first command is neither VCARD nor VCALENDAR, or when no line has one;
	 * VCALENDAR gets the raw text and VCARD gets the parsed lines.
	 */
	public static BaseContentFile parseFile(String strContent)
	{
		BaseContentFile bcf = null;
		if("VCALENDAR".equalsIgnoreCase(getFirstCommand(strContent)))
		{
			bcf = new vCalendarData(strContent);
		}
		else
		{
			ArrayList<ContentLine> acl = getContentLines(strContent);
			ContentLine cmd = null;
			if(acl != null && acl.size() > 0)
				cmd = acl.get(0);
			if( cmd !=  null &&  cmd.mCommand != null)
			{
				if(cmd.mCommand.equalsIgnoreCase("VCARD"))
				{
					bcf = new vCardData(acl); 
				}
				else
					if(cmd.mCommand.equalsIgnoreCase("VCALENDAR"))
					{
						bcf = new vCalendarData(strContent);
					}
			}
		}
		return bcf;
	}
	/**
	 * Stops at the first line that parses to a command, so the rest is not tokenized; returns null
	 * if none does.
	 */
	private static String getFirstCommand(String strContent)
	{
		// unfold continuation lines before splitting
		String[] clines = strContent.replace("\r\n ", "").
				replace("\r\n\t", "").
				replace("\r\n", "\n").
				split("\n");
		if(clines == null || clines.length == 0)
			return null;
		ArrayList<ContentLine> cont = new ArrayList<ContentLine>();
		for(int i = 0;i < clines.length; i++)
		{
			ContentLine ct = BaseContentFile.parseContentLine(clines[i]);
			if(ct != null)
			{
				if(ct.mCommand != null)
				{
					return ct.mCommand;
				}
			}
		}	
		return null;
	}
	/**
	 * Keeps only lines that parse to a command, in text order; blank lines parse to null and drop
	 * out.
	 */
	protected static ArrayList<ContentLine> getContentLines(String strContent)
	{
		String[] clines = strContent.replace("\r\n ", "").
				replace("\r\n\t", "").
				replace("\r\n", "\n").
				split("\n");
		if(clines == null || clines.length == 0)
			return null;
		ArrayList<ContentLine> cont = new ArrayList<ContentLine>();
		for(int i = 0;i < clines.length; i++)
		{
			ContentLine ct = BaseContentFile.parseContentLine(clines[i]);
			if(ct != null)
				if(ct.mCommand != null)
				{
					cont.add(ct);					
				}
		}

		return cont;
	}
	/**
	 * Splits on colons and semicolons outside double quotes: segments before the first colon go to
	 * cmdlines, later ones go to vallines, and later colons stay in the value. Quotes are kept,
	 * empty segments are dropped, and a colon with nothing before it is skipped. Example:
	 * TEL;TYPE=CELL:a:b gives [TEL, TYPE=CELL] and [a:b]; an empty line returns null.
	 */
	private static ContentLine parseContentLine(String strLine)
	{
		boolean bInQuote = false;
		String currString = "";
		ArrayList<String> cmdlines = new ArrayList<String>();
		ArrayList<String> vallines = new ArrayList<String>();
		boolean colonseen = false;
		for(int i = 0; i < strLine.length();i++)
		{
			char ch = strLine.charAt(i);
			if(ch == '"')
			{
				if(bInQuote)
					bInQuote = false;
				else
					bInQuote = true;
				currString += ch;
			}
			else if (!bInQuote && ch == ':')
			{
				if(!colonseen)
				{
					if(currString.length() > 0)
					{
						cmdlines.add(currString);
						currString = "";
						colonseen = true;
					}
				}
				else
				{
					currString += ch;
				}
			}
			else if(!bInQuote && ch == ';')
			{
				if(currString.length() > 0)
				{
					if(colonseen)
						vallines.add(currString);						
					else
						cmdlines.add(currString);
					currString = "";	
				}
			}
			else
			{
				currString += ch;
			}
		} 
		if(currString.length() > 0)
		{
			if(colonseen)
				vallines.add(currString);						
			else
				cmdlines.add(currString);
		}

		if(cmdlines.size() > 0 || vallines.size() > 0)
			return new ContentLine(cmdlines, vallines);
		return null;
	}

	
	/**
	 * Appends \r\n after each line so getContentLines can unfold continuations. Returns the
	 * contact only for an exact vCardData result; a missing or unreadable file, or other content,
	 * gives null, and the reader is closed in finally.
	 */
	public static Contact parseContactData(String path)
	{ 
		InputStreamReader isr = null; 
		try {
			isr = new InputStreamReader(new FileInputStream(path));
			BufferedReader br = new BufferedReader(isr);
			String filedata = ""; 
			String sline;
			while ((sline = br.readLine()) != null) { 
				filedata += sline + "\r\n";
			} 
			BaseContentFile bcf = BaseContentFile.parseFile(filedata);
			if(bcf != null && bcf.getClass().equals(vCardData.class))
			{
				return ((vCardData)bcf).getContact();
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if(isr != null)
				try { isr.close(); } catch (IOException e) {}
		}
		return null;
	}
	
	/**
	 * Returns the first line whose command equals str ignoring case, else null; mContents must be
	 * set first.
	 */
	protected ContentLine getCommand(String str)
	{
		for(int i = 0; i < mContents.size();i++)
		{
			ContentLine cl = mContents.get(i);
			if(cl.mCommand != null)
			{
				if(cl.mCommand.equalsIgnoreCase(str))
					return cl;
			}
		}
		return null; 
	}
	/**
	 * Returns all matches in list order, or an empty list rather than null when none match.
	 */
	protected ArrayList<ContentLine> getCommands(String str)
	{
		ArrayList<ContentLine> cmds = new  ArrayList<ContentLine>();
		for(int i = 0; i < mContents.size();i++)
		{
			ContentLine cl = mContents.get(i);
			if(cl.mCommand != null)
			{
				if(cl.mCommand.equalsIgnoreCase(str))
					cmds.add(cl);
			}
		}
		return cmds; 
	}
	/**
	 * Follows the same read-and-parse path, returning the event only for an exact vCalendarData
	 * result.
	 */
	public static Event parseCalendarData(String path)
	{ 
		InputStreamReader isr = null; 
		try {
			isr = new InputStreamReader(new FileInputStream(path));
			BufferedReader br = new BufferedReader(isr);
			String filedata = ""; 
			String sline;
			while ((sline = br.readLine()) != null) { 
				filedata += sline + "\r\n";
			} 
			BaseContentFile bcf = BaseContentFile.parseFile(filedata);
			if(bcf != null && bcf.getClass().equals(vCalendarData.class))
			{
				return ((vCalendarData)bcf).getEvent();
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if(isr != null)
				try { isr.close(); } catch (IOException e) {}
		}
		return null;
	}
}

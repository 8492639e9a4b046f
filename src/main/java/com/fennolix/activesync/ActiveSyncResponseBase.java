/*
 * Turns a WBXML response body into a command-specific result object. The static parseResponse
 * checks the document header and chooses a subclass by command byte. It hands that subclass the
 * caller's additionalData and then calls the instance parseResponse. The base version of that
 * method returns false, so only subclasses that override it succeed; they can use the two-argument
 * token loop. That loop tracks the tag path through CodePageHelper and reports text and end tags
 * through processResponseNode and processEndTag. A null result means null input, a bad header, an
 * unhandled command, a failed parse or a parser exception.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePageHelper;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ActiveSyncResponseBase 
{
	public static ActiveSyncResponseBase parseResponse(byte[] result, byte bCommand, Object additionalData)
	{
		if (result == null)
		{
			return null;
		}

		WBXMLPullParser pp = new WBXMLPullParser();
		try
		{
			pp.setInput(new ByteArrayInputStream(result), "UTF-8");
			// A body that fails the header check is logged as plain text, to show what the server
			// sent instead.
			if (!skipHeaders(pp))
			{
				CallLogger.Log("ERROR: Unknown ActiveSync header :");
				
				try
				{
					String sErr = new String(result);
					CallLogger.Log( sErr);
				}
				catch(Exception e)
				{
					
				}
				
				return null;
			}
			
			ActiveSyncResponseBase asrb = null;
			
			// additionalData must match the command: an ArrayList for folder sync, sync and
			// estimate (and for a mailbox search, null for a GAL search), OofSettings for
			// settings, SecurityConfig for provision. A wrong type throws ClassCastException,
			// which is not caught here.
			switch (bCommand)
			{
				case ActiveSyncRequestBase.AS_CMD_PING:
					asrb = new ASResponsePing();
					break;
					
				case ActiveSyncRequestBase.AS_CMD_FOLDERSYNC:
					ASResponseFolderSync fr =  new ASResponseFolderSync();
					fr.setFolderArray((ArrayList) additionalData);
					asrb = fr;
					break;
					
				case ActiveSyncRequestBase.AS_CMD_SEARCH:
					ASResponseSearch sr = new ASResponseSearch();
					sr.mMails = (ArrayList) additionalData;
					asrb = sr;
					break;
					
				case ActiveSyncRequestBase.AS_CMD_SETTINGS:
					ASResponseSettings setr = new ASResponseSettings((OofSettings)additionalData);
					asrb = setr;
					break;
				
				case ActiveSyncRequestBase.AS_CMD_PROVISION:
					asrb = new ASResponseProvision((SecurityConfig) additionalData);
					break;
				
				case ActiveSyncRequestBase.AS_CMD_SYNC:
					ASResponseSync fr1 =  new ASResponseSync();
					fr1.setFolderArray((ArrayList) additionalData);
					asrb = fr1;
					break;
					
				case ActiveSyncRequestBase.AS_CMD_GETITEMESTIMATE:
					ASResponseGetEstimate fr2 =  new ASResponseGetEstimate();
					fr2.setFolderArray((ArrayList) additionalData);
					asrb = fr2;
					break;
					
				case ActiveSyncRequestBase.AS_CMD_MEETINGRESPONSE:
					asrb = new ASResponseMeetingRequest();
					break;
			}
			
			// Commands without a case above, such as SendMail, leave asrb null.
			if (asrb == null)
			{
				CallLogger.Log("ERROR: Unknown ActiveSync command response not handled");
				return null;
			}
			
			if (asrb.parseResponse(pp))
				return asrb;
			else
				CallLogger.Log("ERROR parsing ActiveSync Response");
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}		
		
		return null;
	}
	
	// expected WBXML header: version, public id, charset, string table length
	private static boolean skipHeaders(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		// Each call yields one header field, and the fields are compared in order; the first
		// mismatch rejects the body.
		if (pp.next() != 3)
			return false;
		
		if (pp.next() != 1)
			return false;
		
		if (pp.next() != (byte) 0x6a)
			return false;
		
		if (pp.next() != 0)
			return false;
		
		return true;
	}
	
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return false;
	}
	
	/**
	 * Reads tokens until -1. Tags are pushed on the helper's stack so that each hook gets the
	 * slash-joined tag path.
	 */
	protected boolean parseResponse(WBXMLPullParser pp, byte initialCodePage)  throws XmlPullParserException, IOException
	{
		CodePageHelper cphelp = new CodePageHelper(initialCodePage);
		while (true)
		{
			byte NextToken = (byte)pp.next();
			if (NextToken == -1)
				break;
			
			if (NextToken == (byte) 195)		// opaque data
			{
				byte len = (byte)pp.next();
			}
			else if (NextToken ==(byte) 0)	// codepage switch
			{
				// A page switch is followed by the new page number.
				NextToken =(byte) pp.next();
				cphelp.setCodePage(NextToken);
			}
			else if (NextToken == 3)	// inline string
			{
				String sstring = pp.nextText();
				processResponseNode(cphelp.getCurrentStack(), sstring);
			}
			else if (NextToken == 1)	// end tag
			{
				// The hook runs before the pop, so it still sees the closing tag in the path.
				processEndTag(cphelp.getCurrentStack());
				cphelp.popTag();
			}
			else
			{
				// A non-null name from pushTag is reported at once as a child node with empty
				// text.
				String sEmptyTag = cphelp.pushTag(NextToken);
				
				if (sEmptyTag != null)
				{
					processResponseNode(cphelp.getCurrentStack() + "/" + sEmptyTag, "");
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The default only logs; subclasses override this to store the values.
	 */
	protected void processResponseNode(String currentStack, String sstring)
	{
		CallLogger.Log("Processing WBXML:" + currentStack + "=" + sstring);
	}
	
	protected void processEndTag(String currentStack)
	{
		
	}
	
	
}

package com.fennolix.activesync;

import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Handler for a MeetingResponse response. Nodes are only logged; callers look at the HTTP status.
 */
public class ASResponseMeetingRequest extends ActiveSyncResponseBase {

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException {
		return parseResponse(pp, (byte) 8);
	}
	
	protected void processResponseNode(String currentStack, String sstring)
	{
		CallLogger.Log("Processing MEETINGRESPONSE response:" + currentStack + "=" + sstring);
	}
}

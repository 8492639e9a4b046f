/*
 * Builds the WBXML body for a meeting-response request. The constructor passes command code 15 to
 * the base class and stores the response code, request id and collection id. getRequestBody
 * serializes these values into a MeetingResponse/Request element on code page 8 and returns the
 * bytes.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASRequestRespondMeeting extends ActiveSyncRequestBase {
	
	int nRespCode = 0;
	String mRequestID = null;
	String mCollectionID = null;
	
	public ASRequestRespondMeeting(String BaseURL, int ResponseCode, String RequestID, String CollectionID, String User, String Domain) {
		super((byte)15,BaseURL,User,Domain);
		nRespCode = ResponseCode;
		mRequestID = RequestID;
		mCollectionID = CollectionID;
	}

	/**
	 * If any serializer step throws, the exception is logged and null is returned, so callers must
	 * cope with a missing body.
	 */
	public byte[] getRequestBody() {
		byte[] res = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		WBXMLSerializer ser = new WBXMLSerializer();
		try {
			ser.setOutput(bos,"UTF-8");
			writeRespondRequest(ser);
			bos.flush();
			res = bos.toByteArray();
			bos.close();
		}
		catch(Exception ex)
		{
			CallLogger.Log("Exception forming move request", ex);
		}
		return res;
	}

	private void writeRespondRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException {
		ser.startDocument(null, false);
		// Code page 8 is selected before the first tag because the ordinals below are only
		// meaningful within that page.
		ser.setCodePage((byte)8);
		ser.startTag(CodePages.MeetingResponse.MeetingResponse.ordinal(), true);
		ser.startTag(CodePages.MeetingResponse.Request.ordinal(), true);
		ser.startTag(CodePages.MeetingResponse.UserResponse.ordinal(), true);
		// The response code is sent as decimal text; for example, 3 becomes "3".
		ser.text(""+ nRespCode);
		ser.endTag();
		ser.startTag(CodePages.MeetingResponse.CollectionId.ordinal(), true);
		ser.text(mCollectionID);
		ser.endTag();
		ser.startTag(CodePages.MeetingResponse.ReqId.ordinal(), true);
		ser.text(mRequestID);
		ser.endTag();
		// These two end tags close Request and then MeetingResponse, in reverse order of opening.
		ser.endTag();
		ser.endTag();

		ser.endDocument();
	}

}

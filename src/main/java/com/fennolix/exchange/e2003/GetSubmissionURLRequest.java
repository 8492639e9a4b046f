package com.fennolix.exchange.e2003;

import java.util.Hashtable;

/**
 * PROPFIND of the mailbox root for urn:schemas:httpmail:sendmsg, the URL a message is moved to
 * for sending. GetSubURIResponse reads the answer.
 */
public class GetSubmissionURLRequest extends WebDavRequest
{
	protected static final String OPERATION = "PROPFIND";

	@Override
	public String getRequestBody()
	{
		return "<?xml version=\"1.0\"?>" +
			   "<D:propfind xmlns:D=\"DAV:\" xmlns:M=\"urn:schemas:httpmail:\">" +
			   "<D:prop><M:sendmsg/></D:prop>" +
			   "</D:propfind>";
	}

	@Override
	public String getRequestOperation()
	{
		return OPERATION;
	}

	@Override
	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		hdrs.put("Depth", "0");
		return hdrs;
	}
}

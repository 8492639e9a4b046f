package com.fennolix.exchange.e2003;

import java.util.Hashtable;

/**
 * X-MS-ENUMATTS of the message at URLOverride: the server lists the message's attachments as a
 * multistatus. AttachmentEnumResponse reads the answer.
 */
public class AttachmentEnumRequest extends WebDavRequest
{
	protected static final String OPERATION = "X-MS-ENUMATTS";

	@Override
	public String getRequestBody()
	{
		return null;
	}

	@Override
	public String getRequestOperation()
	{
		return OPERATION;
	}

	@Override
	public Hashtable<String, String> getRequestHeaders()
	{
		return null;
	}
}

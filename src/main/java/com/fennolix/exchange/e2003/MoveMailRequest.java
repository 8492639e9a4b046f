package com.fennolix.exchange.e2003;

import com.fennolix.nitroid.helpers.SpecialCharEncoder;

import java.util.Hashtable;

/**
 * MOVE of the item at URLOverride to the destination URL. Destinations are built from raw folder
 * names (spaces, accents), so they are encoded here; WebDAV encodes only the source URL.
 */
public class MoveMailRequest extends WebDavRequest
{
	protected static final String OPERATION = "MOVE";

	protected String mDestination = null;

	public MoveMailRequest(String destinationUrl)
	{
		mDestination = destinationUrl;
	}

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
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		hdrs.put("Destination", SpecialCharEncoder.encode(mDestination));
		return hdrs;
	}
}

package com.fennolix.exchange.e2003;

import java.util.Hashtable;

/**
 * PROPPATCH with a body the caller has written in full; the target is URLOverride.
 */
public class DoPropPatch extends WebDavRequest
{
	protected static final String OPERATION = "PROPPATCH";

	protected String mBody = null;

	public DoPropPatch(String xmlBody)
	{
		mBody = xmlBody;
	}

	@Override
	public String getRequestBody()
	{
		return mBody;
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

/*
 * Builds a WebDAV PROPPATCH request that sets the read property of the message at the given href
 * to 1 or 0; getRequestHeaders supplies no header table, returning null.
 */
package com.fennolix.exchange.e2003;

import java.util.Hashtable;

public class MarkMailReadRequest  extends WebDavRequest
{

	public MarkMailReadRequest(boolean bRead,String href)
	{
		ReadValue = bRead ? "1" : "0";
		// The target href is stored in URLOverride, a field declared outside this class.
		URLOverride = href;
	}
	
	@Override
	public String getRequestBody()
	{
		StringBuilder s = new StringBuilder();
		String sRequest = "<?xml version=\"1.0\"?>" +
						  "<D:propertyupdate xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" xmlns:M=\"urn:schemas:httpmail:\" xmlns:MAPI=\"http://schemas.microsoft.com/mapi/proptag/\" xmlns:d=\"urn:schemas:mailheader:\">";
		
		sRequest += "<D:set><D:prop><M:read>" + ReadValue + "</M:read></D:prop></D:set>";
		sRequest += "</D:propertyupdate>";
			
		return  sRequest;		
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
	
	protected String ReadValue = "1";
	protected static final String OPERATION = "PROPPATCH";

}

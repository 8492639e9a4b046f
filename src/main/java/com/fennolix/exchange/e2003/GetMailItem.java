/*
 * Builds a WebDAV PROPFIND request for one mail item with Depth 0. It asks for headers, addresses,
 * read and attachment flags, importance, meeting properties and, unless the item is oversize, one
 * body property. GetMailResponse reads the reply, preferring htmldescription and falling back to
 * textdescription.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;

import java.util.Hashtable;

/**
 * This class is responsible for composing the Get Mail request.
 *
 */
public class GetMailItem  extends WebDavRequest
{

	public GetMailItem(String userID,boolean bHTML,boolean bOversize)
	{
		mUserID = userID;
		rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID;
		bHTMLEmail = bHTML;
		// When true, getRequestBody asks for no body property at all.
		bOversizeItem = bOversize;
	}
	
	@Override
	public String getRequestBody()
	{
		//PROPFIND request for the mail properties; the body is left out for oversize items
		StringBuilder s = new StringBuilder();
		String sRequest = "<?xml version=\"1.0\"?>" +
						  "<D:propfind xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" xmlns:M=\"urn:schemas:httpmail:\" xmlns:MAPI=\"http://schemas.microsoft.com/mapi/proptag/\" xmlns:d=\"urn:schemas:mailheader:\" xmlns:c=\"urn:schemas:calendar:\">";
		
		// Body choice traced: oversize true asks for neither body; oversize false with bHTML true
		// asks for htmldescription; oversize false with bHTML false asks for textdescription.
		sRequest += "<D:prop><D:parentname/><D:id/><D:contentclass/><M:subject/><R:repl-uid/><M:datereceived/><M:cc/><M:bcc/><M:from/><M:importance/><M:priority/><M:reply-to/><M:sender/><M:to/><M:read/><M:priority/><M:hasattachment/><c:meetingstatus/><c:attendeestatus/><c:method/>"  + (bOversizeItem ? "" : (bHTMLEmail ? "<M:htmldescription/>" : "<M:textdescription/>")) +"</D:prop>";
		sRequest += "</D:propfind>";
		
			
		return  sRequest;
		
	}
	
	@Override
	public String getRequestOperation()
	{
		return OPERATION;
	}
	
	@Override
	public Hashtable<String,String> getRequestHeaders()
	{
		Hashtable<String,String> hdrs = new Hashtable<String,String>();
		hdrs.put("Depth", "0");
		
		return hdrs;
	}

	protected String mUserID = null;
	protected String rootPath = null;
	protected boolean bHTMLEmail = true;
	protected boolean bOversizeItem = false;
	protected static final String OPERATION = "PROPFIND";
}

/*
 * Builds a batch property lookup for many mail items in one BPROPFIND request, sent with a Depth 0
 * header. The XML body lists each stored href as a target. It then asks for header fields, read
 * state, attachment presence and one body property. The HTML flag passed to the constructor
 * decides whether that body property is the HTML or the plain-text form.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;

import java.util.ArrayList;
import java.util.Hashtable;

public class BatchGetMailItems extends WebDavRequest
{

	protected static final String OPERATION = "BPROPFIND";
	
	protected ArrayList<String> itemIDs = null;
	protected String mUserID = null;

	protected String rootPath  = null;

	/**
	 * Read only by getRequestBody, where it selects the one body property to request.
	 */
	protected boolean bHTMLEmail = true;

	

	
	public BatchGetMailItems(ArrayList<String> addedChangedMailIDs, String userID, boolean bHTML)
	{
		itemIDs = addedChangedMailIDs;
		mUserID = userID;
		rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID;
		bHTMLEmail = bHTML;
	}

	@Override
	public String getRequestBody()
	{
		StringBuilder sb = new StringBuilder();
		String sRequest = "<?xml version=\"1.0\"?>" + "<D:propfind xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" xmlns:M=\"urn:schemas:httpmail:\" xmlns:MAPI=\"http://schemas.microsoft.com/mapi/proptag/\"" + 
				" xmlns:d=\"urn:schemas:mailheader:\">";
				
		sRequest += "<D:target>";
		
		// With a null ID list the body still closes cleanly with an empty target element.
		if (itemIDs != null)
		{
			for (int i = 0; i < itemIDs.size(); i++)
			{
				String id = itemIDs.get(i);
				
				sRequest += String.format("<D:href>%s</D:href>", id); 		
			}
				
		}
				
		sRequest += "</D:target><D:prop><D:parentname/><M:subject/>" + 
          "<R:repl-uid/><M:datereceived/><M:cc/><M:bcc/><M:from/><M:importance/><M:priority/><M:reply-to/><M:sender/><M:to/><M:read/><M:priority/><M:hasattachment/>";
				
		// Only one body form is requested: true asks for the HTML description, false for the
		// plain-text description.
		sRequest += bHTMLEmail ? "<M:htmldescription/>" : "<M:textdescription/>";
		
		sRequest +=	"</D:prop>" +
					   "</D:propfind>";
		
		return sRequest;
	}
	
	@Override
	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		// Depth 0 so that only the listed items are read, not anything beneath them.
		hdrs.put("Depth", "0");
		return hdrs;
	}

	@Override
	public String getRequestOperation()
	{
		return OPERATION;
	}

	
}

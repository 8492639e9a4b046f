/*
 * Builds a batch property lookup that fetches many contact items in one request. The constructor
 * stores the item hrefs and the user ID. The three overrides supply the BPROPFIND verb, a Depth 0
 * header, and an XML body that names every href as a target and lists the contact fields to
 * return.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;

import java.util.ArrayList;
import java.util.Hashtable;

public class BatchGetContacts extends WebDavRequest
{

	protected static final String OPERATION = "BPROPFIND";
	
	/**
	 * Hrefs are written verbatim, in list order, into the body's target element.
	 */
	protected ArrayList<String> itemIDs = null;

	protected String rootPath  = null;
	protected String mUserID = null;

	
	public BatchGetContacts(ArrayList<String> addedChangedContactIDs, String userID)
	{
		itemIDs = addedChangedContactIDs;
		mUserID = userID;
		// Prefixes the account's folder name and the user, e.g. folder "ex" and user "bob" give
		// "/ex/bob".
		rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID;
	}

	@Override
	public String getRequestBody()
	{
		StringBuilder sb = new StringBuilder();
		String sRequest = "<?xml version=\"1.0\"?>" + "<D:propfind xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" xmlns:M=\"urn:schemas:httpmail:\" xmlns:c=\"urn:schemas:contacts:\">";
				
		sRequest += "<D:target>";
		
		// A null list still yields an empty but well-formed target element.
		if (itemIDs != null)
		{
			for (int i = 0; i < itemIDs.size(); i++)
			{
				String id = itemIDs.get(i);
				
				sRequest += String.format("<D:href>%s</D:href>", id); 		
			}
				
		}
				
		sRequest += "</D:target><D:prop><D:parentname/><c:fileas/><c:givenName/><c:middlename/><c:sn/><c:title/><c:o/><c:bday/><c:weddinganniversary/><c:spousecn/><c:secretarycn/><c:secretaryphone/><c:workaddress/><c:homepostaladdress/><c:otherpostaladdress/><c:email1/><c:email2/><c:email3/><c:homePhone/><c:telephoneNumber/><c:mobile/><c:homefax /><c:facsimiletelephonenumber /><c:otherfax /><M:textdescription/><R:repl-uid/></D:prop></D:propfind>"; 
		
		return sRequest;
	}

	@Override
	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		// Depth 0 limits the lookup to the named targets themselves and does not descend into
		// their children.
		hdrs.put("Depth", "0");
		return hdrs;
	}

	@Override
	public String getRequestOperation()
	{
		return OPERATION;
	}

	
}

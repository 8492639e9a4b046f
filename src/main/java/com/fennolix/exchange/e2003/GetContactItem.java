/*
 * Builds a WebDAV PROPFIND request for one contact item: the body names the contact's name, date,
 * address, phone, e-mail and note properties to fetch, and the Depth header of 0 limits the reply
 * to the addressed resource itself and not its children. GetContactResponse reads the multistatus
 * reply and maps the same property names onto a Contact.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;

import java.util.Hashtable;

public class GetContactItem extends WebDavRequest
{

	public GetContactItem(String userID,boolean bHTML)
	{
		mUserID = userID;
		// The root path is AccountParameters.OWAFolderName followed by the user ID, so folder name
		// f and user ID u1 give "/f/u1".
		rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID;
		bHTMLEmail = bHTML;			
	}
	
	@Override
	public String getRequestBody()
	{
		//PROPFIND request for the contact properties
		StringBuilder s = new StringBuilder();
		String sRequest = "<?xml version=\"1.0\"?>" +
						  "<D:propfind xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" xmlns:M=\"urn:schemas:httpmail:\" xmlns:c=\"urn:schemas:contacts:\">";

		
		// Each element name here must match a name GetContactResponse reads through PropstatInfo,
		// such as fileas for FullName and sn for LastName.
		sRequest += "<D:prop><D:parentname/><c:fileas/><c:givenName/><c:middlename/><c:sn/><c:title/><c:o/>" +
				"<c:bday/><c:weddinganniversary/><c:spousecn/><c:secretarycn/><c:secretaryphone/>" +
				"<c:workaddress/><c:homepostaladdress/><c:otherpostaladdress/>" +
				"<c:email1/><c:email2/><c:email3/>" +				
				"<c:homePhone/><c:telephoneNumber/><c:mobile/>" +
				"<c:homefax /><c:facsimiletelephonenumber /><c:otherfax />" +
				"<M:textdescription/><R:repl-uid/></D:prop></D:propfind>";
		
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
	protected static final String OPERATION = "PROPFIND";

}

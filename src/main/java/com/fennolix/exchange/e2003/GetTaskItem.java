/*
 * Builds a WebDAV PROPFIND request for one task item with Depth 0. Besides subject, body text,
 * importance and replication ID, it asks for task properties by hexadecimal ID in the h namespace.
 * GetTaskResponse reads these back under the same names, such as 0x8101 and 0x8105.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;

import java.util.Hashtable;

/**
 * This class is responsible for composing the Get Task request.
 *
 */
public class GetTaskItem  extends WebDavRequest
{

	public GetTaskItem(String userID)
	{
		mUserID = userID;
		// The root path is AccountParameters.OWAFolderName followed by the user ID.
		rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID;	
	}
	
	@Override
	public String getRequestBody()
	{
		//PROPFIND request with the following Properties
		/*
		 * 0x8101 -> completion state (2 = completed)
		 * 0x8104 -> startdate
		 * 0x8105 -> duedate
		 * 0x8502 -> reminder time
		 * 0x810f -> Completion time
		 * 
		 */
		StringBuilder s = new StringBuilder();
		String sRequest = "<?xml version=\"1.0\"?>" +
						  "<D:propfind xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" xmlns:M=\"urn:schemas:httpmail:\" xmlns:MAPI=\"http://schemas.microsoft.com/mapi/proptag/\" xmlns:d=\"urn:schemas:mailheader:\" xmlns:c=\"urn:schemas:calendar:\" xmlns:h=\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/\">";
						  
		// These element names must stay in step with the strings GetTaskResponse passes to
		// PropstatInfo; if one side is renamed, that field falls back to its default.
		sRequest += "<D:prop><D:parentname/><D:id/><D:contentclass/><M:subject/><R:repl-uid/><M:textdescription/><M:importance/><h:0x8101/><h:0x8104/><h:0x8105/><h:0x811c/><h:0x8502/><h:0x8503/><h:0x810f/></D:prop>";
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
	protected static final String OPERATION = "PROPFIND";
}

/*
 * Builds a WebDAV SEARCH request whose body wraps an SQL-style SELECT in a searchrequest element,
 * optionally preceded by a replication block carrying a collection watermark. The constructor
 * fixes paths, fields, the where clause and the replication settings. The public Depth,
 * TraversalMode and Range fields are read only when headers and body are built, so they must be
 * set before those calls.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;

import java.util.ArrayList;
import java.util.Hashtable;

public class SearchRequest extends WebDavRequest
{
    public static final String TRAVERSAL_DEEP = "DEEP"; 
    public static final String TRAVERSAL_SHALLOW = "SHALLOW"; 
    public static final String TRAVERSAL_HIERARCHY = "HIERARCHICAL"; 

    protected static final String OPERATION = "SEARCH";
    
	ArrayList<String> mPaths = null;
	ArrayList<String> mFields = null;
	boolean bIsReplication = false;
	String sOriginalWatermark = ""; 
	String mUserID = ""; 
	String mWhereClause = null;  
	
    protected String rootPath = null; 
    
    /**
     * Sent as the Depth header unless set to null.
     */
    public String Depth = "1";
	public String TraversalMode = SearchRequest.TRAVERSAL_SHALLOW; 
	public String Range = null; 
	
	public SearchRequest(ArrayList<String> sp, ArrayList<String> fields, String where, boolean bRepl, String sWatermark, String UserID)
	{
		//  build up a list of paths to search, all fields to return, and any replication params
		if (sWatermark == null)
		{
			// Normalising null to "" lets the body test a single empty case.
			sOriginalWatermark = ""; 
		}
		else
		{
			sOriginalWatermark = sWatermark; 
		}
		bIsReplication = bRepl; 
		// Paths are copied, so later changes to the caller's list do not affect this request;
		// fields, by contrast, are kept by reference.
		if (sp != null){
			mPaths = new ArrayList<String>(); 
			mPaths.addAll(sp); 
		}
		mUserID = UserID;
        rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID; 
		mFields = fields; 
		mWhereClause = where; 
	}

	@Override
	public Hashtable<String, String> getRequestHeaders() {
		Hashtable<String, String> hdrs = new Hashtable<String, String>(); 
		if (Depth != null)
			hdrs.put("Depth", Depth); 
		// The Range header is added only when a range has been set.
		if (Range != null)
			hdrs.put("Range", Range); 			
		return hdrs;
	}

	@Override
	public String getRequestBody() {
		StringBuilder sb = new StringBuilder(); 
		
		String sRequest = "<?xml version=\"1.0\"?>" + 
						"<D:searchrequest xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" xmlns:M=\"urn:schemas:httpmail:\" xmlns:MAPI=\"http://schemas.microsoft.com/mapi/proptag/\">"; 
		if (bIsReplication){
			sRequest += "<R:repl>"; 
			// With no watermark an empty collblob is sent; otherwise the stored watermark is
			// placed inside collblob as given.
			if (sOriginalWatermark == null || sOriginalWatermark.length() <= 0)
			{
				sRequest += "<R:collblob/>"; 
			}
			else
			{
				sRequest += "<R:collblob>" + sOriginalWatermark + "</R:collblob>"; 				
			}
			sRequest += "</R:repl>"; 
		}
		sRequest += "<D:sql>SELECT " + getFieldList();
		// Each path becomes a quoted scope entry joined by commas. For example, "/a" and "/b" in
		// shallow mode give FROM SCOPE ('SHALLOW TRAVERSAL OF "/a"','SHALLOW TRAVERSAL OF "/b"').
		if (mPaths != null){
			sRequest += " FROM SCOPE (" ; 
			for (int i = 0; i < mPaths.size(); i++){
				String pth = mPaths.get(i) ; 
				sRequest += "'" + TraversalMode + " TRAVERSAL OF \"" + pth + "\"'"; 
				if (i < (mPaths.size() - 1))
				{
					sRequest += ","; 
				}
			}
			sRequest += ")"; 
		}
		else{
			// Without paths the user's root folder is searched, with a trailing slash added.
			sRequest += " FROM \"" + rootPath + "/\" "; 
		}
		String where = ""; 
		// The where clause is inserted verbatim after WHERE.
		if (mWhereClause != null){
			where = " WHERE " + mWhereClause; 
		}
		sRequest += where + "</D:sql></D:searchrequest>"; 
		return sRequest; 
	}


	/**
	 * Quotes each field name and joins them with ", ", so ["a","b"] gives "a", "b". A null or
	 * empty list yields an empty string, leaving SELECT with no fields.
	 */
	private String getFieldList() {
		String sflds = ""; 
		if (mFields != null){
			for (int i = 0; i < mFields.size(); i++){
				String fld = mFields.get(i); 
				sflds += "\"" + fld + "\""; 
				if (i < (mFields.size() - 1))
				{
					sflds += ", "; 
				}
			}
			return sflds;
		}
		else{
			return sflds; 
		}
	}
	
	@Override
	public String getRequestOperation()
	{
		return OPERATION; 
	}

}

/*
 * Builds the WBXML body of a search against the store named "GAL", with the caller's search string
 * as the query. getRequestBody serializes through writeGALRequest into memory and returns the
 * bytes, or returns null after logging if anything throws.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASRequestGAL extends ActiveSyncRequestBase 
{
	/**
	 * The constructor replaces this with whatever it receives, null included, so the empty default
	 * never survives construction.
	 */
	String mSearchString = "";
	
    public ASRequestGAL(String BaseURL, String searchstr, String User, String Domain) 
    {
		super((byte)16, BaseURL, User, Domain);
		mSearchString = searchstr;		
	}

	@Override
	public byte[] getRequestBody() 
	{
		byte[] res = null;		
						
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		WBXMLSerializer ser = new WBXMLSerializer();
    	try 
		{
			ser.setOutput(bos, "UTF-8");

			writeGALRequest(ser);
			
			bos.flush();		

			res = bos.toByteArray();							
			bos.close();						
		} 
		catch (Exception e) 
		{           
			CallLogger.Log("Exception forming ping request", e);	
		}		
		
		return (res);
	}
	
    private void writeGALRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
		ser.startDocument(null, false);
		// Every tag below is a CodePages.Search ordinal, read within code page 15.
		ser.setCodePage((byte) 15);
				
		ser.startTag(CodePages.Search.Search.ordinal(), true); 
		
			ser.startTag(CodePages.Search.Store.ordinal(), true);
			
				ser.startTag(CodePages.Search.Name.ordinal(), true);
				// The store name is a fixed literal, so only the query text varies between
				// requests.
				ser.text("GAL");				
				ser.endTag();
				
				ser.startTag(CodePages.Search.Query.ordinal(), true);				
				ser.text(mSearchString);				
				ser.endTag();
				
			ser.endTag();
			
		ser.endTag();
			
		ser.endDocument();        
    }
}

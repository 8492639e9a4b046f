/*
 * Turns the term, folder id, depth flag and optional start date held since construction into the
 * WBXML bytes of one Search request. getRequestBody gives writeSearchRequest a serializer over an
 * in-memory stream and returns that stream's bytes, or null after logging if writing throws.
 * writeSearchRequest must open and close tags in document order. It sets the serializer's code
 * page before each tag that belongs to another page and then returns to page 15, since a tag token
 * means nothing without its page.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Builds a Search body against the "Mailbox" store (ActiveSync 12.x): the mails of one folder,
 * with its subfolders when deep, whose text holds the caller's term and, when a start date is
 * given, that were received after it. Bodies are asked for as with a mail Sync.
 */
public class ASRequestSearchMail extends ActiveSyncRequestBase 
{
	String mSearchString = "";
	String mCollectionId = null;
	boolean mDeep = false;
	Date mSince = null;
	
    public ASRequestSearchMail(String BaseURL, String searchstr, String collectionId, boolean deep, Date since, String User, String Domain) 
    {
		super((byte)16, BaseURL, User, Domain);
		mSearchString = searchstr;
		mCollectionId = collectionId;
		mDeep = deep;
		mSince = since;
	}

	@Override
	public byte[] getRequestBody() 
	{
		// Stays null if any step throws, so a caller gets null rather than a partial body.
		byte[] res = null;		
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		WBXMLSerializer ser = new WBXMLSerializer();
    	try 
		{
			ser.setOutput(bos, "UTF-8");

			writeSearchRequest(ser);
			
			bos.flush();		

			res = bos.toByteArray();							
			bos.close();						
		} 
		catch (Exception e) 
		{           
			CallLogger.Log("Exception forming mail search request", e);	
		}		
		
		return (res);
	}
	
    private void writeSearchRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
		ser.startDocument(null, false);
		ser.setCodePage((byte) 15);
				
		// With true the tag has content and is closed by a later endTag. The false tags here
		// (DateReceived, DeepTraversal, RebuildResults) are empty and get no endTag, so counting
		// the trues is how to check the nesting.
		ser.startTag(CodePages.Search.Search.ordinal(), true); 
		
			ser.startTag(CodePages.Search.Store.ordinal(), true);
			
				ser.startTag(CodePages.Search.Name.ordinal(), true);
				ser.text("Mailbox");				
				ser.endTag();
				
				ser.startTag(CodePages.Search.Query.ordinal(), true);
					ser.startTag(CodePages.Search.And.ordinal(), true);
					
						// Class and CollectionId are AirSync tags (page 0).
						ser.setCodePage((byte) 0);
						ser.startTag(CodePages.AirSync.Class.ordinal(), true);
						ser.text("Email");
						ser.endTag();
						ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
						ser.text(mCollectionId);
						ser.endTag();
						ser.setCodePage((byte) 15);
						
						ser.startTag(CodePages.Search.FreeText.ordinal(), true);
						ser.text(mSearchString);
						ser.endTag();
						
						// With no start date the And holds only the class, collection and
						// free-text conditions.
						if (mSince != null)
						{
							ser.startTag(CodePages.Search.GreaterThan.ordinal(), true);
							// The compared property is an empty Email tag (page 2).
							ser.setCodePage((byte) 2);
							// DateReceived is token 15 on page 2; GreaterThan compares this
							// property with the Value that follows it.
							ser.startTag(CodePages.Email.DateReceived.ordinal(), false);
							ser.setCodePage((byte) 15);
							ser.startTag(CodePages.Search.Value.ordinal(), true);
							ser.text(ExchangeDateFormats.convertToExchangeDate(mSince));
							ser.endTag();
							ser.endTag();
						}
						
					ser.endTag();
				ser.endTag();
				
				ser.startTag(CodePages.Search.Options.ordinal(), true);
					ser.startTag(CodePages.Search.Range.ordinal(), true);
					// Asks for results 0 through 99, so at most 100 mails come back.
					ser.text("0-99");
					ser.endTag();
					// Without braces only this startTag is conditional; RebuildResults is always
					// sent.
					if (mDeep)
						ser.startTag(CodePages.Search.DeepTraversal.ordinal(), false);
					ser.startTag(CodePages.Search.RebuildResults.ordinal(), false);
					
					ser.setCodePage((byte) 17);
					ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
					ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
					ser.text("2");
					ser.endTag();
					ser.startTag(CodePages.AirSyncBase.TruncationSize.ordinal(), true);
					ser.text("200000");
					ser.endTag();
					ser.endTag();
					ser.setCodePage((byte) 15);
				ser.endTag();
				
			ser.endTag();
			
		ser.endTag();
			
		ser.endDocument();        
    }
}

/*
 * Builds the WBXML body of a move request for exactly one item, naming the item, its current
 * folder and the target folder. getRequestBody writes it through writeMoveRequest into memory and
 * returns the bytes, or returns null after logging when writing throws.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASRequestMoveItem extends ActiveSyncRequestBase
{	
	/**
	 * All three ids are stored as given and written as text unchanged, and none is checked for
	 * null here.
	 */
	String mItemID = null;
	String mSrcFolder = null;
	String mDstFolder = null;
	
	public ASRequestMoveItem(String BaseURL, String ItemID, String srcFolder, String dstFolder, String User, String Domain)
	{
		super((byte)0xd, BaseURL, User, Domain);
		mItemID = ItemID;		
		mSrcFolder = srcFolder;
		mDstFolder = dstFolder;		
	}	
			
	public byte[] getRequestBody() 
	{
		byte[] res = null;								
					
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		WBXMLSerializer ser = new WBXMLSerializer();
		try 
		{
			ser.setOutput(bos, "UTF-8");
				writeMoveRequest(ser);
			bos.flush();		
	
			res = bos.toByteArray();							
			bos.close();						
		} 
		catch (Exception e) 
		{          
			CallLogger.Log("Exception forming move request", e);	
		}		
		
		return (res);
	}

		
    private void writeMoveRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
		ser.startDocument(null, false);
		// Every tag below is a CodePages.Move ordinal, read within code page 5.
		ser.setCodePage((byte) 5);
		
		ser.startTag(CodePages.Move.MoveItems.ordinal(), true);		
		
		// Only this one Move element is written inside MoveItems, so each instance moves a single
		// item.
		ser.startTag(CodePages.Move.Move.ordinal(), true);
			
		ser.startTag(CodePages.Move.SrcMsgId.ordinal(), true);
			ser.text(mItemID);
		ser.endTag();		
		ser.startTag(CodePages.Move.SrcFldId.ordinal(), true);
			ser.text(mSrcFolder);
		ser.endTag();		
		ser.startTag(CodePages.Move.DstFldId.ordinal(), true);
			ser.text(mDstFolder);
		ser.endTag();
		
		ser.endTag();
		ser.endTag();
					
		ser.endDocument();        
    }        
}

/*
 * Describes an attachment fetch that has no body and carries the attachment id outside it. The id
 * goes into the command query options, re-encoded, and into the additional parameter table under
 * key 0 as UTF-8 bytes. A null id yields an empty option string and a null table.
 */
package com.fennolix.activesync;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;

public class ASRequestGetAttachment extends ActiveSyncRequestBase 
{
	String mAttachmentID = null;
	
    public ASRequestGetAttachment(String BaseURL, String AttachmentId, String User, String Domain) 
    {
    	
		super((byte)4, BaseURL, User, Domain);
		mAttachmentID = AttachmentId;
	}
    
    @Override
    protected String getAdditionalCommandOptions()
    {
    	String res = "";
    	
    	if (mAttachmentID != null)
    	{
    		// Decoding first keeps an already encoded id from being encoded twice: "a%20b" decodes
    		// to "a b", encodes to "a+b", and the replace turns that back into "a%20b".
    		String attdec = URLDecoder.decode(mAttachmentID);
    		res = "&AttachmentName=" + URLEncoder.encode(attdec).replace("+", "%20");    		
    	}
    	
    	return (res);
    }

    @Override
    protected Hashtable<Integer, byte[]> getAdditionalParameters121()
    {
    	Hashtable<Integer, byte[]> parms = null;
    	if (mAttachmentID != null)
    	{
    		parms = new Hashtable<Integer, byte[]>();    		
    		try 
			{
    			// UTF-8 is always supported by Java, so the catch below is not reached in
    			// practice.
    			parms.put( new Integer(0), mAttachmentID.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
			}    		
    	}
    	return (parms);
    }    	
    	    	
	@Override
	public Hashtable<String, String> getRequestHeaders() 
	{
		Hashtable<String, String> hdrs = super.getRequestHeaders();					
			return (hdrs);
	}

	@Override
	public byte[] getRequestBody() 
	{
		return (null);
	}	
}

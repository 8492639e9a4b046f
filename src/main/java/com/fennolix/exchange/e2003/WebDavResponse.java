/*
 * Holds a WebDAV reply's body text and its headers, copied into a table by name. A repeated header
 * name keeps its last value, and lookups match the exact case of the name. IsNonXMLPage reports
 * true for a null body or one not starting with "<?xml".
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.MailMessage;

import java.util.Hashtable;

import org.apache.http.Header;

public class WebDavResponse {
	private Hashtable<String,String> mHeaders = null;
	
	public String mBody = null;

	public WebDavResponse(String body,Header[] resphdrs) {
		this.mBody = body;
		mHeaders = new Hashtable<String,String>();
		
		for(int i=0;i<resphdrs.length;i++)
		{
			Header hdr = resphdrs[i];
			mHeaders.put(hdr.getName(), hdr.getValue());
		}
	}
	
	public String getHeader(String name)
	{
		return mHeaders.get(name);
	}
	
	public boolean IsNonXMLPage()
	{
		if(mBody ==null)
			return true;
		else
		{
			boolean bxml = mBody.startsWith("<?xml");
			return !bxml;
		}
	}
	
	public Object GetHTMLError()
	{
		return MailMessage.StripXML(mBody);
	}
	
}

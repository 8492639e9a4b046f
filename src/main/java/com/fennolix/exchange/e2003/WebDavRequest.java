/*
 * Base type for the requests WebDAV sends: subclasses give the verb, body and headers, and may set
 * URLOverride to target a URL other than the account's user URL.
 */
package com.fennolix.exchange.e2003;

import java.util.Hashtable;

public abstract class WebDavRequest {
	String mOperation=null;
	protected String URLOverride=null;
	
	  public static String mExchangeURIPrefix = null; 
	  
	  public static void SetExchangeURIPrefix(String prefix)
	  {
		  mExchangeURIPrefix = prefix;
	  }
	
	public String getURLOrOverride(String defaultURL) {
		if(URLOverride == null)
			return defaultURL;
		else
		return URLOverride;
	}	
	
	public String getContentType()
	{
		return "text/xml; charset=\"utf-8\"";
	}
	
	public abstract String getRequestOperation();
	
	public abstract String getRequestBody();
	
	public abstract Hashtable<String,String> getRequestHeaders(); 
	
}

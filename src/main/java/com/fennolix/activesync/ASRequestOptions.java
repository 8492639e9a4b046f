/*
 * Describes a bodyless HTTP OPTIONS request on the fixed ActiveSync path, with command code -1
 * passed to the base class.
 */
package com.fennolix.activesync;

import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicRequestLine;

public class ASRequestOptions extends ActiveSyncRequestBase	
{
	
	public ASRequestOptions(String BaseURL, String user, String domain) 
    {		
		super((byte)-1, BaseURL, user, domain);
	}

    @Override
	public byte[] getRequestBody() 
	{
	    return (null);
    }
    
    @Override
    public String getMethod()
    {
    	return ("OPTIONS");
    }
    	
	@Override
	public RequestLine getRequestLine() 
	{
		// The line is built only from the method and a fixed path, so neither the base URL nor the
		// user or domain appears in it.
		RequestLine rl = new BasicRequestLine(getMethod(), "/Microsoft-Server-ActiveSync", new ProtocolVersion("HTTP", 1, 1)); 
		return (rl);
	}
	
	
}

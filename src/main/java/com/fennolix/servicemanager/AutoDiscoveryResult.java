/*
 * Turns an autodiscovery XML response into a result holding a server name, login, domain, SSL flag
 * and redirect values. One pull parser is passed down through nested helpers, each reading until
 * its own element ends: Account, then Protocol, then External. All of them fill the same result
 * object in place. Success is marked only when an OWAUrl inside a web-type Protocol yields a host
 * name.
 */
package com.fennolix.servicemanager;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AutoDiscoveryResult
{
  /**
   * Only parseOWAUrl sets this to true, and only after it has extracted a host name.
   */
  public boolean bSuccess = false;
  public String mResult = null;
  public String mRedirectAddress = null;
  public String mRedirectUrl = null;
  
  public String mServerName = null;
  public String mLoginName = null;
  public String mDomainName = null;
  public boolean bUsesSSL = false;   

  /**
   * Returns the first Account that parseAccountNode does not reject, or null if there is none. Any
   * exception from parsing is caught here and also gives null.
   */
  public static AutoDiscoveryResult parseAutoDiscoveryResult(String sResult,String server,String email,String password) 
  {
    AutoDiscoveryResult adr = null;
    try
    {
      XmlPullParserFactory parserFact = XmlPullParserFactory.newInstance();      
      parserFact.setNamespaceAware(true);
      XmlPullParser xpp = parserFact.newPullParser(); 
      
      xpp.setInput(new StringReader(sResult));
      
      int currEvent = xpp.getEventType();
      String sEvent = xpp.getName();
              
      while(currEvent != XmlPullParser.END_DOCUMENT) 
      {      
       // sEvent keeps the last start-tag name across events, so every check pairs it with a
       // START_TAG test.
       if(currEvent == XmlPullParser.START_TAG) 
         sEvent = xpp.getName();
       
        if(currEvent == XmlPullParser.START_TAG && sEvent.equals("Account"))
        {
          adr = parseAccountNode(xpp);
          if (adr != null)
            return adr;
        }        
        
        currEvent = xpp.next();
      }
    }
    catch (Exception ex)
    {
      adr = null;
    }
    return adr;
  }
  
  private static AutoDiscoveryResult parseAccountNode(XmlPullParser xpp) throws XmlPullParserException, IOException
  {
    // The loop runs until this Account's end tag. Parser exceptions propagate up to
    // parseAutoDiscoveryResult.
    AutoDiscoveryResult adr = new AutoDiscoveryResult();
    int currEvent = xpp.getEventType();
    String sEvent = xpp.getName();
    String action = "";
    
    while (!(currEvent == XmlPullParser.END_TAG && xpp.getName().equals("Account")))
    {
      if(currEvent == XmlPullParser.START_TAG) 
        sEvent = xpp.getName();  
      
      if (currEvent == XmlPullParser.START_TAG && sEvent.equals("AccountType"))
      {
        String sAcctType = xpp.nextText();
        // A non-email AccountType abandons the whole Account with null, including any redirect
        // values already read.
        if (!sAcctType.equalsIgnoreCase("email"))       
          return null;
      }
      
      if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Action"))
      {
        action = xpp.nextText();                
      }
      
      if (currEvent == XmlPullParser.START_TAG && sEvent.toLowerCase().equals("redirecturl"))
      {
        adr.mRedirectUrl = xpp.nextText();                
      }
      
      if (currEvent == XmlPullParser.START_TAG && sEvent.toLowerCase().equals("redirectaddr"))
      {
        adr.mRedirectAddress = xpp.nextText();                
      }
      
      // Protocol is only parsed after an Action of "settings" has been read, so Action must come
      // before Protocol. A Protocol that yields nothing lets scanning continue with the next one.
      if (currEvent == XmlPullParser.START_TAG && sEvent.toLowerCase().equals("protocol") && action.toLowerCase().equals("settings"))
      {
        AutoDiscoveryResult adr2 = parseProtocolNode(adr,xpp);
        if (adr2 != null)        
          return adr2;        
      }
      
      currEvent = xpp.next();
    }
    
    return adr;
  }
  
  /**
   * Type must come before the fields it guards. Values set before External stay in adr even if
   * this method returns null.
   */
  private static AutoDiscoveryResult parseProtocolNode(AutoDiscoveryResult adr,XmlPullParser xpp) throws XmlPullParserException, IOException
  {
    int currEvent = xpp.getEventType();
    String sEvent = xpp.getName();
    String tp = "";
    
    while (!(currEvent == XmlPullParser.END_TAG && xpp.getName().equals("Protocol")))
    {
      if(currEvent == XmlPullParser.START_TAG) 
        sEvent = xpp.getName();        
              
      if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Type"))
      {
        tp = xpp.nextText();
      } 
      
      if (currEvent == XmlPullParser.START_TAG && sEvent.equals("LoginName") && tp.equalsIgnoreCase("web"))
      {
        adr.mLoginName = xpp.nextText();
      }
      
      if (currEvent == XmlPullParser.START_TAG && sEvent.equals("DomainName") && tp.equalsIgnoreCase("web"))
      {
        adr.mDomainName = xpp.nextText();
      }
      
      if (currEvent == XmlPullParser.START_TAG && sEvent.equals("SSL") && tp.equalsIgnoreCase("web"))
      {
        // Any value other than "on", ignoring case, gives false.
        adr.bUsesSSL = xpp.nextText().equalsIgnoreCase("on") ? true : false;
      }
      
      if (currEvent == XmlPullParser.START_TAG && sEvent.equals("External") && tp.equalsIgnoreCase("web"))
      {
        // Once External is reached, the rest of this Protocol is not read.
        return AutoDiscoveryResult.parseExternal(adr,xpp);
      }    
      
      currEvent = xpp.next();
    }
    
    return null;
  }
  
  private static AutoDiscoveryResult parseExternal(AutoDiscoveryResult adr,XmlPullParser xpp) throws XmlPullParserException, IOException
  {
    int currEvent = xpp.getEventType();
    String sEvent = xpp.getName();
    AutoDiscoveryResult adr2 = null;
    
    // reads to the end of the External node; the last OWAUrl wins
    while (!(currEvent == XmlPullParser.END_TAG && xpp.getName().equals("External")))
    {
      if(currEvent == XmlPullParser.START_TAG) 
        sEvent = xpp.getName();        
              
      if (currEvent == XmlPullParser.START_TAG && sEvent.equals("OWAUrl"))
      {
        String url = xpp.nextText();
        adr2 = parseOWAUrl(adr,url);
      }
      
      currEvent = xpp.next();
    }
    
    // This is null when the block has no OWAUrl or the last one fails to parse.
    return adr2;
  }
  
  private static AutoDiscoveryResult parseOWAUrl(AutoDiscoveryResult adr,String url)
  {
    if (url == null)
      return null;
    
    try
    {
      // SSL stays on if the Protocol's SSL element already set it, even for an http URL.
      adr.bUsesSSL = adr.bUsesSSL || url.toLowerCase().startsWith("https");
      
      int i = url.indexOf("://");
      if (i > 0)
        i += 3;
      else
        i++;
      // If no slash follows the host, iend is -1. substring then throws, and the catch returns
      // null with bSuccess still false.
      int iend = url.indexOf('/',i);
      
      adr.mServerName = url.substring(i,iend);      
      
      adr.bSuccess = true;
      return adr;
    }
    catch (Exception ex)
    {
      return null;
    }    
  }
}

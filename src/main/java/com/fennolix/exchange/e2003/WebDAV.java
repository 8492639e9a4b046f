/*
 * Wraps an Apache HttpClient instance for one account's WebDAV traffic.
 * initializeWebServiceConnection stores the credentials, replaces any earlier client and logs in
 * with a forms post. Every request method executes on that shared client, so none can reach the
 * server until it has returned non-null. Request objects supply verb, headers and body; the target
 * URL is the request's override or the user URL, passed through ensureProtocol so scheme and host
 * follow the account settings. Calls log their exchange and report failures by appending to the
 * caller's StringBuilder rather than throwing.
 */
package com.fennolix.exchange.e2003;

import android.net.Uri;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.SpecialCharEncoder;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebDAV {

	protected static Cookie Cookie1=null, Cookie2 = null;
	
	protected String mURL = null;
	protected boolean mbUsesSSL = true;
	/**
	 * Host name taken from the constructor URL; ensureProtocol puts it into URLs that name a
	 * different host.
	 */
	protected String mHost = null;
	protected String mAuthURL = null;
	private DefaultHttpClient mWebServiceConnection = null;
	private String mDomain=null;
	private String mUserID = null;
	private String mUserURL = null;
	private String mPassword = null;
	/**
	 * Last path segment of the base href in the forms-auth response; it stays null until a
	 * response carries one.
	 */
	public String mSMTPAlias = null;
	
	public WebDAV(String url, String authURI,String sUserURL)
	{
		mURL = url;
		mHost = StoopidHelpers.getHostNameOnly(url);
		mAuthURL = authURI;
		mUserURL = sUserURL;
	}
	
	
	/**
	 * Drops the client, so every request method fails until initializeWebServiceConnection runs
	 * again; the null check makes a second call harmless.
	 */
	public void releaseConnection()
	{
		if(mWebServiceConnection!=null)
		{
			ConnectionUtils.releaseConnections(mWebServiceConnection.getConnectionManager());
			mWebServiceConnection=null;
		}
	}
	/**
	 * Returns the new client, or null when ConnectionUtils could not make one, in which case no
	 * forms login is tried. Login errors are only logged, so a non-null result does not prove the
	 * login worked. The credential and SSL fields are stored first because FormAuthenticate and
	 * ensureProtocol read them.
	 */
	public DefaultHttpClient initializeWebServiceConnection(AccountParameters ap)
	{
		mUserID = ap.UserID; 
		mPassword = ap.StrPassword;
		mDomain = ap.Domain;
		mbUsesSSL = ap.IsSSL;
		
		releaseConnection(); // release the old stuff
		
		// get a new connection
		mWebServiceConnection = ConnectionUtils.initializeWebServiceConnection(ap.UserID, ap.StrPassword, "Windroid",ap.Domain, mHost);
		if(mWebServiceConnection!=null)
		{
			CallLogger.Log("Performing forms authentication");
			FormAuthenticate(ap);
			CallLogger.Log("Done forms authentication");
		}
		else
		{
			CallLogger.Log("connection utils initializeWebServiceConnection returned null" );
		}
		return mWebServiceConnection;
	}
	public String ensureProtocol(String sURL)
	{
		String lower = sURL; 
		if(lower.toLowerCase().startsWith("https://"))
		{
			if(!mbUsesSSL)
			{
				lower = "http://" + lower.substring(8);
			}
		}
		
		if(lower.toLowerCase().startsWith("http://"))
		{
			if(mbUsesSSL)
			{
				lower = "https://" + lower.substring(7);
			}
		}
		
		try{
			Uri uri = Uri.parse(lower);
			if(uri!=null)
			{
				if(!lower.toLowerCase().contains(mHost.toLowerCase()))
					if(!uri.getHost().equalsIgnoreCase(mHost))
					{
						String sOldHost = uri.getHost();
						lower = lower.replace(sOldHost, mHost); 
						CallLogger.Log("Replacing host name :"+lower);
					}
			}
		}
		catch(Exception e){}
		
		return lower;
	}
	
	// hides the password in a forms-auth body before it is logged
	private String maskPassword(String body)
	{
		if(body == null || mPassword == null)
			return body;
		// Searches for the same URLEncoder form that FormAuthenticate put into the body, so the
		// match is exactly the text that was sent.
		return body.replace("password=" + URLEncoder.encode(mPassword), "password=****");
	}
	
	private void FormAuthenticate(AccountParameters ap)
	{
		  RedirectHandler oldrh = mWebServiceConnection.getRedirectHandler();
		   HttpPost ping = new HttpPost(mAuthURL);
		   String sBody="";
		   try
		   {
			   // With a domain, the name is sent as domain, encoded backslash, user: domain "corp"
			   // and user "bob" give "username=corp%5Cbob". The doubled percent keeps
			   // String.format from reading %5C as a conversion.
			   if (mDomain == null || mDomain.length()==0)
				   sBody=String.format("username=%s&password=%s",
						   URLEncoder.encode(mUserID),
						   URLEncoder.encode(mPassword));
			   else
				   sBody=String.format("username=%s%%5C%s&password=%s",
						   URLEncoder.encode(mDomain),
						   URLEncoder.encode(mUserID),
						   URLEncoder.encode(mPassword));
			   
			   // Cookie-auth mode puts the account's extra fields in front, adding a "&" if one is
			   // missing; otherwise the form carries the server URL as destination plus flags=0.
			   if(ap.useISACookieAuth())
			   {
				   String isaExtra = ap.ISAFlags;
				   if(!isaExtra.endsWith("&"))
					   isaExtra += "&";
				   sBody = isaExtra + sBody;
			   }
			   else
			   {
				   sBody = "destination="+mURL+"&"+sBody+"&flags=0";
			   }
			      
			   sBody += "&SubmitCreds=Log+On&forcedownlevel=0&trusted=0";
			   
			  StringEntity se = new StringEntity(sBody);
			  se.setContentType("application/x-www-form-urlencoded; charset=\"utf-8\"");
			  ping.setEntity(se);
			  ping.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; SU 3.1; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; InfoPath.2; )");
			  // The forms redirect handler is in place only for this post; finally restores the
			  // previous one, even when the post throws, so later calls keep the client's normal
			  // redirects.
			  mWebServiceConnection.setRedirectHandler(new FormsRedirectHandler());
			  HttpResponse response = mWebServiceConnection.execute(ping);
			  if(response!=null)
			  {
				  String sresponse = null;
				  HttpEntity he = response.getEntity();
				  if(he!=null)
				  {
					  sresponse=EntityUtils.toString(he,"UTF-8");
					  parseAlias(sresponse);
				  }
				  CallLogger.Log("FBA", mAuthURL, maskPassword(sBody), ping.getAllHeaders(), response, sresponse, null);
			  }
			  else
			  {
				  CallLogger.Log("FBA : Response was NULL.");
			  }
		   }
		   catch(Exception e)
		   {
			  CallLogger.Log(""+e.getMessage());
			  CallLogger.Log("FBA EX", mAuthURL, maskPassword(sBody), ping.getAllHeaders(), null, null, e);
		   }
		   finally
		   {
			  mWebServiceConnection.setRedirectHandler(oldrh);
		   }
	}
	
	
	private void parseAlias(String sresponse) 
	{
		// The match must lie past index 0. iend is the first '/"' after it, the slash that closes
		// the href value.
		int ibase = sresponse.indexOf("<BASE href=");
		if(ibase>0)
		{
			int iend = sresponse.indexOf("/\"", ibase);
			if(iend>0)
			{
				int i=0;
				for(i=iend-1;i>ibase;i--)
				{
					if(sresponse.charAt(i)=='/')
					{
						break;
					}
				}
				if(sresponse.charAt(i)=='/')
				{
					mSMTPAlias=sresponse.substring(i+1, iend);
				}
			}
		}
	}


	/**
	 * Returns body and headers whatever the HTTP status, so callers must judge the result; returns
	 * null only on an exception, after appending its message to sbError.
	 */
	public WebDavResponse sendDAVRequest(WebDavRequest req, StringBuilder sbError)
	{
		DAVMethod ping = null;
		String sBody = null;
		
		try
		{
			Hashtable<String,String> hdrs = req.getRequestHeaders();
			sBody = req.getRequestBody(); 
			
			ping = new DAVMethod(req.getRequestOperation(),ensureProtocol(SpecialCharEncoder.encode(req.getURLOrOverride(mUserURL))));
			// Defaults go on first, so request headers set next with setHeader replace them when
			// names clash; a header that fails to set is skipped without stopping the rest.
			ping.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
			ping.setHeader("Keep-Alive", "true");
			 
			// set up the headers from the request
			if(hdrs!=null)
			{
				Enumeration<String> kys=hdrs.keys();
				while(kys.hasMoreElements())
				{  
					String sk = kys.nextElement();
					String sVal=hdrs.get(sk);
					try
					{
					ping.setHeader(sk, sVal);
					}
					catch(Exception ex)
					{}
				}
			}
			
			if(sBody!=null && sBody.length() >0)
			{
				StringEntity se = new StringEntity(sBody, "UTF-8");
				se.setContentType("text/xml");
				ping.setEntity(se);
			}
			 	
			HttpResponse response = mWebServiceConnection.execute(ping);	
			HttpEntity entity = response.getEntity();
			
			Header[] resphdrs = response.getAllHeaders();
			
			String sResult = null;
			
			if (entity != null)
			{
				sResult = EntityUtils.toString(entity,"UTF-8");
			}
			
			WebDavResponse resp = new WebDavResponse(sResult, resphdrs);
			
			CallLogger.Log("DAV",ensureProtocol(SpecialCharEncoder.encode(req.getURLOrOverride(mUserURL))),sBody,ping.getAllHeaders(),response,sResult,null);
			return resp;
		}
		catch(Exception e)
		{
			// ping is null if the failure came before the method was built, so an empty header
			// array is logged instead.
			CallLogger.Log("DAV EX",ensureProtocol(SpecialCharEncoder.encode(req.getURLOrOverride(mUserURL))),sBody,ping != null ? ping.getAllHeaders() : new Header[0],null,null,e);
			sbError.append(e.getMessage()+":Exception performing request");
			return null;
		}
	}
	
	/**
	 * Unlike sendDAVRequest, this adds no default headers and drops the response body after
	 * logging. It returns true only for a 2xx status, and otherwise appends the reason phrase to
	 * sbError.
	 */
	public boolean simpleSendOperation(WebDavRequest req, StringBuilder sbError)
	{
		DAVMethod ping = null;
		String sBody = null;
		
		try
		{
			Hashtable<String,String> hdrs = req.getRequestHeaders();
			sBody = req.getRequestBody();
			
			ping = new DAVMethod(req.getRequestOperation(),ensureProtocol(SpecialCharEncoder.encode(req.getURLOrOverride(mUserURL))));
			 
			// set up the headers from the request
			if(hdrs!=null)
			{
				Enumeration<String> kys=hdrs.keys();
				while(kys.hasMoreElements())
				{  
					String sk = kys.nextElement();
					String sVal=hdrs.get(sk);
					try
					{
					ping.setHeader(sk, sVal);
					}
					catch(Exception ex)
					{}
				}
			}
			
			if(sBody!=null && sBody.length() >0)
			{
				// XML bodies go as the UTF-8 their content type names; a mail keeps its ISO-8859-1
				StringEntity se = new StringEntity(sBody, String.valueOf(req.getContentType()).toLowerCase().contains("utf-8") ? "UTF-8" : "ISO-8859-1");
				se.setContentType(req.getContentType());
				ping.setEntity(se);
			}
			 	
			HttpResponse response = mWebServiceConnection.execute(ping);
			HttpEntity he = response.getEntity();
			String sresponse = null;
			if(he!=null)
				sresponse=EntityUtils.toString(he,"UTF-8");
			CallLogger.Log("SSO",ensureProtocol(SpecialCharEncoder.encode(req.getURLOrOverride(mUserURL))),sBody,ping.getAllHeaders(),response,sresponse,null);  
			boolean bRes= (response.getStatusLine().getStatusCode() >=200 && response.getStatusLine().getStatusCode() <300);
			if(!bRes)
				sbError.append(response.getStatusLine().getReasonPhrase());
			return bRes;
		}
		catch(Exception e)
		{
			sbError.append(e.getMessage()+":Exception performing request");
			CallLogger.Log("SSO EX",ensureProtocol(SpecialCharEncoder.encode(req.getURLOrOverride(mUserURL))),sBody,ping != null ? ping.getAllHeaders() : new Header[0],null,null,e);
			return false;
		}
		
	}
	
	/**
	 * Saves the response body to sFile, creating missing parent folders, and returns true only for
	 * a 2xx status with both an entity and a stream. A non-2xx status appends the reason phrase; a
	 * missing entity or stream returns false with nothing appended.
	 */
	public boolean getFile(HttpGet gt,String sFile,StringBuilder sbError)
	{
		try
		{
			CallLogger.Log("Starting file download :"+ gt.getURI().toString());
			HttpResponse response = mWebServiceConnection.execute(gt);
			
			CallLogger.Log("Execute completed");
			HttpEntity he = response.getEntity();
			
			boolean bres= (response.getStatusLine().getStatusCode() >=200 && response.getStatusLine().getStatusCode() <300);
			if(!bres)
			{
				sbError.append(response.getStatusLine().getReasonPhrase());
				CallLogger.Log("HTTP result was :"+ response.getStatusLine().getReasonPhrase());
			}
			else
			{ 
				if(he != null)
				{
					InputStream is = he.getContent();
					
					if(is !=null)
					{
						
						File fl = new File(sFile);
						fl.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(fl);
						try
						{
						int iread = 0;
						int ioffset = 0;
						byte[] buffer = new byte[8192];
						iread = is.read(buffer);
						// Copies 8 KB chunks until read reports no more bytes; finally closes both
						// streams even if a write fails.
						while(iread > 0)
						{
							fos.write(buffer, ioffset, iread);
							iread = is.read(buffer);
						}

						}
						finally
						{
						fos.close();
						is.close();
						}
						
						CallLogger.Log("Done saving..");
						return true;
					}
					else
						CallLogger.Log("Input stream was null");
				}
				else
					CallLogger.Log("Entity was null");
			}
			return false;
		}
		catch(Exception e)
		{
			sbError.append(e.getMessage()+":Exception performing request");
			CallLogger.Log("Error getting file "+ gt.getURI()+ " " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Reads the whole file into one array sized by its length and PUTs it to the URL as given,
	 * without ensureProtocol.
	 */
	public boolean putFile(String sFile,String URL,StringBuilder sbError)
	{
		try {
			CallLogger.Log("Starting file upload :"+ URL);
			DAVMethod dm = new DAVMethod("PUT",URL);
			File fl = new File(sFile);
			FileInputStream fis = new FileInputStream(sFile);
			byte[] buff = new byte[(int)fl.length()];
			try {
				fis.read(buff);
			} finally {
				fis.close();
			}
			ByteArrayEntity bae = new ByteArrayEntity(buff);
			dm.setEntity(bae);
			HttpResponse response = mWebServiceConnection.execute(dm);
			CallLogger.Log("Execute completed");
			// Consuming the entity releases the connection back to the client's manager for reuse.
			if(response.getEntity() != null) response.getEntity().consumeContent();
			boolean bres= (response.getStatusLine().getStatusCode() >=200 && response.getStatusLine().getStatusCode() <300);
			if(!bres)
			{
				sbError.append(response.getStatusLine().getReasonPhrase());
				CallLogger.Log("HTTP result was :"+ response.getStatusLine().getReasonPhrase());
			}
			return bres;
		} catch (Exception e) {
			sbError.append(e.getMessage()+":Exception performing request");
			CallLogger.Log("Error putting file "+ URL+ " " + e.getMessage());
			return false;
		}
		
	}

	/**
	 * Same status handling as getFile, but returns the body decoded with the entity's declared
	 * charset or the library default, not forced UTF-8; returns null on an exception, a non-2xx
	 * status or a missing entity.
	 */
	public String getAsString(HttpGet gt, StringBuilder sbError) {
		try
		{
			CallLogger.Log("Starting data download :"+ gt.getURI().toString());
			HttpResponse response = mWebServiceConnection.execute(gt);
			CallLogger.Log("Execute completed");
			HttpEntity he = response.getEntity();
			
			boolean bres= (response.getStatusLine().getStatusCode() >=200 && response.getStatusLine().getStatusCode() <300);
			if(!bres)
			{
				sbError.append(response.getStatusLine().getReasonPhrase());
				CallLogger.Log("HTTP result was :"+ response.getStatusLine().getReasonPhrase());
			}
			else
			{ 
				if(he != null)
				{
					return EntityUtils.toString(he);
				}
				else
					CallLogger.Log("Entity was null");
			}
			return null;
		}
		catch(Exception e)
		{
			sbError.append(e.getMessage()+":Exception performing request");
			CallLogger.Log("Error getting file "+ gt.getURI()+ " " + e.getMessage());
			return null;
		}
	}
}

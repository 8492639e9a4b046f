/*
 * Builds Apache HttpClient clients for web-service calls, performs a forms-based login through
 * such a client, and shuts connection pools down. initializeWebServiceConnection creates a client
 * over a thread-safe connection manager. That manager's https scheme comes from
 * makeSchemeRegistry, and the client gets NTLM credentials and a preferred order of auth schemes.
 * FormAuthenticate posts a login form through a given client and swaps its redirect handler only
 * for that request. The static mOverrideTimeout is read when a client is built, so it must be set
 * before that call to take effect.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.exchange.NDNTLMAuthSchemeFactory;
import com.fennolix.exchange.e2003.FormsRedirectHandler;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ConnectionUtils
{
	private static TrustManager[] _trustManagers = null;
	
	/**
	 * Closes idle connections, then expired ones, then shuts the manager down. A null manager is
	 * ignored, and exceptions from the manager are swallowed.
	 */
	public static void releaseConnections(ClientConnectionManager connMgr)
	{
		if (connMgr!=null)
		{
			try
			{
				// An idle time of 0 closes every connection that is idle right now, not only those
				// idle for some period.
				connMgr.closeIdleConnections(0, TimeUnit.SECONDS );
				connMgr.closeExpiredConnections();
				connMgr.shutdown();
				
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	
	/**
	 * Timeout in milliseconds for both connecting and socket reads. 0 keeps the default of
	 * 5*60*1000 = 300000 ms, and clients built earlier keep the value they were built with.
	 */
	public static int mOverrideTimeout=0;
	/**
	 * Returns the configured client, or null if any step throws; the error is logged.
	 * AuthAScope.ANY makes these credentials apply to every host and realm.
	 */
	public static DefaultHttpClient initializeWebServiceConnection(String UserName, String Password, String ClientName, String Domain,String HostName)
	{
		DefaultHttpClient mWebServiceConnection=null;
		try
		{
			CallLogger.Log("Initializing Connection");
			
			HttpParams params = new BasicHttpParams();
			// The pool holds at most two connections in total, across all routes.
			ConnManagerParams.setMaxTotalConnections(params, 2);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			
			params.setIntParameter("http.connection.timeout", mOverrideTimeout!=0?mOverrideTimeout:5*60*1000);
			params.setIntParameter("http.socket.timeout", mOverrideTimeout!=0? mOverrideTimeout:5*60*1000);
			
			// This manager owns the socket pool; releaseConnections takes it when the client is no
			// longer needed.
			ClientConnectionManager cm=new ThreadSafeClientConnManager(params, makeSchemeRegistry(HostName)) ;
			
			mWebServiceConnection=new DefaultHttpClient(cm,params);
			
			NTCredentials ntcreds = new NTCredentials(UserName, Password, ClientName, Domain);
			mWebServiceConnection.getCredentialsProvider().setCredentials(AuthScope.ANY, ntcreds);
			
			AuthSchemeRegistry asr=mWebServiceConnection.getAuthSchemes();
			NDNTLMAuthSchemeFactory ntfct=new NDNTLMAuthSchemeFactory();
			// NTLM challenges are handled by NDNTLMAuthSchemeFactory.
			asr.register("NTLM", ntfct);
			// When a server offers several schemes, NTLM is tried first, then Digest, then Basic.
			ArrayList<String> authPrefs = new ArrayList<String>(3);
		    authPrefs.add("NTLM");
		    authPrefs.add("Digest");
		    authPrefs.add("Basic");
		    mWebServiceConnection.getParams().setParameter("http.auth.scheme-priority", authPrefs);
			
			CallLogger.Log("Connection initialized, with " + Domain + "\\" + UserName + " to host " + HostName);
		} 
		catch (Exception e)
		{
			CallLogger.Log("Error initializing connection:", e);
			mWebServiceConnection=null;
		}
		return mWebServiceConnection;
	}

	
	
	/**
	 * Nothing is returned. The response, or any exception, is only logged, with the password
	 * masked in the logged body.
	 */
	public static void FormAuthenticate(DefaultHttpClient mWebServiceConnection,AccountParameters ap)
	{
		String mUserID=ap.UserID;
		String mPassword=ap.StrPassword;
		String mDomain=ap.Domain;
		
		String mAuthURL=ap.getURIWebAuth();
		String mURL=ap.getURIWebDAVRoot();
				
		// The client's own redirect handler is saved so the finally block can restore it even when
		// the post fails. Without that restore, the forms handler would stay active for every
		// later request on this client.
		RedirectHandler oldrh=mWebServiceConnection.getRedirectHandler();
		HttpPost ping = new HttpPost(mAuthURL);
		String sBody="";
		
		try
		{
			// With no domain the form carries username=usr. With domain "dom" it carries
			// username=dom%5Cusr, because %% in the format emits a literal %, giving the encoded
			// backslash.
			if (!(mDomain!=null && mDomain.length()!=0))
				sBody=String.format("username=%s&password=%s",URLEncoder.encode(mUserID),URLEncoder.encode(mPassword));
			else
				sBody=String.format("username=%s%%5C%s&password=%s", URLEncoder.encode(mDomain), URLEncoder.encode(mUserID), URLEncoder.encode(mPassword));
			
			
			// ISA cookie auth puts ISAFlags in front, adding a trailing & if missing, so "a=1"
			// becomes "a=1&username=...". Otherwise a destination field holding the WebDAV root
			// URL goes in front, and that URL is not encoded.
			if (ap.useISACookieAuth())
			{
				String isaFlags=ap.ISAFlags;
				if (!isaFlags.endsWith("&"))
					isaFlags=isaFlags+"&";
				sBody=isaFlags+sBody;
			}
			else
			{
				sBody="destination="+ mURL +"&"+sBody;
			}
			
			// Fixed login-form fields are appended after the credentials.
			sBody+="&SubmitCreds=Log+On&forcedownlevel=0&trusted=0";
	        StringEntity se = new StringEntity(sBody);
	        se.setContentType("application/x-www-form-urlencoded; charset=\"utf-8\"");
	        ping.setEntity(se);
	        // Sends a browser-style User-Agent header with the login post.
	        ping.setHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; SU 3.1; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; InfoPath.2; )");
	        
	        // FormsRedirectHandler applies only to this single request.
	        mWebServiceConnection.setRedirectHandler(new FormsRedirectHandler());
            HttpResponse response = mWebServiceConnection.execute(ping);
            if (response!=null)
            {
            	HttpEntity he=response.getEntity();
            	String sresponse=null;
            	if (he!=null)
            	{
	            	// Reading the whole body consumes the entity, which lets the pooled connection
	            	// be reused.
	            	sresponse=EntityUtils.toString(he, "UTF-8");
            	}
            	CallLogger.Log("FBA",mAuthURL,maskPassword(sBody),ping.getAllHeaders(),response,sresponse,null);
            }
            else
            {
            	CallLogger.Log("FBA : Response was NULL.");
            }
		}
		catch (Exception e)
		{
			CallLogger.Log(""+e.getMessage());
			CallLogger.Log("FBA EX", mAuthURL, maskPassword(sBody), ping.getAllHeaders(), null, null, e);
		}
		finally
		{
			mWebServiceConnection.setRedirectHandler(oldrh);
		}
	}
	
	// hides the password value of a form body before it is logged
	private static String maskPassword(String body)
	{
		if (body==null)
			return null;
		// Replaces each password value up to the next &. For example
		// "username=a&password=x%26y&trusted=0" becomes "username=a&password=****&trusted=0"; an
		// encoded %26 does not end the match.
		return body.replaceAll("password=[^&]*", "password=****");
	}
	
	
	/**
	 * Registers http on port 80 with plain sockets and https on port 443. https uses
	 * GullibleSocketFactory for the host when a saved certificate file for that host or a
	 * trusted-keys file exists in the app's data directory. Otherwise, or if the file check
	 * throws, it uses the library's default SSLSocketFactory.
	 */
	private static SchemeRegistry makeSchemeRegistry(String HostName)
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SocketFactory sf=null;
        
        try
        {
        // Colons in the host become underscores in the file name, so "mail:8443" looks for
        // trust_mail_8443.cer.
        File flSavedCert = new File(String.format("/data/data/com.fennolix.nitroid/trust_%s.cer", HostName.replace(':', '_')));
        File flClientCerts = new File("/data/data/com.fennolix.nitroid/trusted.keys");
        if (flSavedCert.exists())
        {
			sf = new GullibleSocketFactory(HostName);
        }
        else if (flClientCerts.exists())
        {
			sf = new GullibleSocketFactory(HostName);
        }
        }
		catch (Exception e) 
		{
			CallLogger.Log("Exception :" + e.getMessage());
		}
        
		// This fallback covers both the case where no file was found and the case where the check
		// threw.
		if (sf==null)
		{
			sf=SSLSocketFactory.getSocketFactory();
		}
			
        schemeRegistry.register(new Scheme("https",sf,443));
        
		return schemeRegistry;
    }
	
	
	
}

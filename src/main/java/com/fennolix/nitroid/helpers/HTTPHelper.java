/*
 * Downloads one URL with an HTTP GET, either into a caller's StringBuilder or streamed into a file
 * on disk, and reports progress through a DownloadStatus listener. The constructor stores the URL,
 * the destination path and the listener. startDownload then builds a fresh client through
 * getHTTPClient, sends the request, and shuts that client's connection manager down before it
 * returns. Failures are not thrown: each one is appended to sbError, logged, and signalled by a
 * false return.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.attachments.DownloadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/** Helper class for doing HTTP attachment downloads 
 */
public class HTTPHelper {

	/**
	 * Every client built here shares this object, and the connection manager asks it for the
	 * per-route limit, so at most 8 simultaneous connections go to any one host route.
	 */
	public static ConnPerRoute mConnsPerRoute = new ConnPerRoute() { 
        
		@Override
        public int getMaxForRoute(HttpRoute route) 
        { 
			return 8;
        }
	};

	/** Url to download */
	protected String mURL = null;
	/** Downlod STatus interface for download */
	protected DownloadStatus mDS = null;
	/** Destination folder for files */
	protected String mDestFile = null;
	
	/** Constructor */
	public HTTPHelper(String sURL, String destFile, DownloadStatus s)
	{
		this.mURL = sURL;
		this.mDS = s;
		this.mDestFile = destFile;
	}
	
	/** If sbResult is defined, then no download to file, results are in the result value. IF not, then
	 * download to mDestFile
	 * Returns true/false based on download result
	 */
	public boolean startDownload(StringBuilder sbError, StringBuilder sbResult)
	{	     
		try
	    {// Create the headers
    	    // getHTTPClient returns null when setup fails. The execute call below then throws, and
    	    // the outer catch reports that failure.
    	    DefaultHttpClient httpclient = getHTTPClient();
    	    try
    	    {
	        // Prepare a request object
	        HttpGet httpget = new HttpGet(this.mURL); 
        	// Set the headers
        	Hashtable<String, String> headers = getRequestHeaders();
	        
        	String contenttype = null;
        	
	        if (headers != null)
	        {
		        Enumeration<String> headerEnum = headers.keys();
		        while(headerEnum.hasMoreElements())
		        {
		        	String key = headerEnum.nextElement();
		        	String value = headers.get(key);
		        	try
		        	{
		        		
		        		// defer the content-type value until last
		        		if (key.equals("Content-Type"))
		        			contenttype = value;
		        		else
		        			httpget.setHeader(key, value);
		        	}
		        	catch(Exception exh)
		        	{
		        		sbError.append("Exception forming request headers :" + exh.getMessage());
		        		CallLogger.Log(sbError.toString());
		        		return false;
		        	}
		        }
	        }
    			
	        if (contenttype != null)
	        	httpget.setHeader("Content-Type", contenttype);
	        	   
	    	// Execute the request
		    HttpResponse response = httpclient.execute(httpget);
			
		    CallLogger.Log("Request returned :" + response.getStatusLine().toString());
		    
		    // Only 200 counts as success. Any other status, including other 2xx codes such as 204
		    // or 206, fails, and the status line text becomes the error message.
		    int stat = response.getStatusLine().getStatusCode();
		    if (stat != HttpStatus.SC_OK)
		    {
	    		sbError.append(response.getStatusLine().toString());
	    		CallLogger.Log(sbError.toString());
	    		return false;
		    	
		    }
		    	
	        // Examine the response status
	        HttpEntity entity = response.getEntity();
            byte[] sResult = new byte[8192];
            try
	        {
		        // If we have data, parse it out
		        if (entity != null)
		        {
		        	// This check runs only when a body exists. A 200 response with no entity skips
		        	// the whole block, and startDownload still returns true.
		        	if ((sbResult == null) && (this.mDestFile == null))
		        	{
		        		sbError.append("Error, no destination file specified");
		        		return false;
		        	}
		        	    
		            // A result buffer takes precedence over mDestFile. The whole body is decoded
		            // to text in memory, the file is not touched, and no progress is reported.
		            if (sbResult != null)
		            {	
		            	String res = EntityUtils.toString(entity);
		            	sbResult.append(res);
		            	return true;
		            }
		            
		            InputStream istrm = null;
		      	    // getContentLength returns a negative value when the server sends no length,
		      	    // and setMaxSize receives that value unchanged.
		      	    int nTotalLength = (int)entity.getContentLength();

		      	    if (this.mDS != null)
		      	    	this.mDS.setMaxSize(nTotalLength);
		      	    
		      	    istrm = entity.getContent();
		      	    
		      	    // save the result to the output file
		      	    String par = new File(this.mDestFile).getParent();
		      	    // If mDestFile has no parent directory, getParent returns null and new
		      	    // File(null) throws. The Throwable handler below then reports this as a failed
		      	    // request.
		      	    new File(par).mkdirs();
		      	   	FileOutputStream fos = new FileOutputStream(this.mDestFile); 

		      	    try
		      	    {
		      	    CallLogger.Log("Begin reading file :" + this.mDestFile);
		      	    
		      	    int iread = 0;
		      	    int nReadSoFar = 0;
		      	    
		            // read returns -1 at the end of the stream, which ends the loop. Progress is
		            // cumulative: a 20000-byte body read in full 8192-byte chunks reports 8192,
		            // then 16384, then 20000.
		            while ((iread = istrm.read(sResult, 0, 8192)) >= 0)
		            {
		            	fos.write(sResult,0,iread);
		            	nReadSoFar += iread;
		            	
		            	if (this.mDS != null)
		            		this.mDS.setDownloaded(nReadSoFar);
		            }

		            // setComplete is reached only after the whole stream has been copied. An
		            // exception during the copy skips it, so the listener sees only the partial
		            // count.
		            if (this.mDS != null)
		            	mDS.setComplete();
		            if (istrm != null)
		            	istrm.close();
		            
		            fos.flush();
		      	    }
		      	    finally
		      	    {
		      	    	if (istrm != null)
		      	    		istrm.close();
		      	    	fos.close();
		      	    }
		        }
	        }
	        catch (Throwable ex)
	        {
	    		ex.getMessage();
	    		sbError.append(ex.getMessage() +":Exception performing request" );
	    		CallLogger.Log(sbError.toString());
	    		return false;
	        }
	        
	        return true;

	    }
	    finally
	    {
	    	// This runs on every exit from the inner block, including the early returns, so each
	    	// call releases its pooled connections. The client cannot be reused afterwards.
	    	if (httpclient != null)
	    		httpclient.getConnectionManager().shutdown();
	    }
	    }
	    catch (Exception ex)
	    {
	    	ex.getMessage();
	    	// This catch handles failures outside the body handling, such as a bad URL, a null
	    	// client, or a network error in execute. getMessage can be null, which gives the text
	    	// "null:Exception performing request".
	    	sbError.append(ex.getMessage() +":Exception performing request");
	    	CallLogger.Log(sbError.toString());
	        return false;
	    }	    		

	}
	
	/** Return the headers to send with the request */
	private Hashtable<String, String> getRequestHeaders()
	{
		return null;
		
	}

	
	/** Creates an HTTP 1.1 client with timeouts and a thread-safe connection manager, or null on failure
	 */
	private DefaultHttpClient getHTTPClient()
	{
		DefaultHttpClient mWebServiceConnection = null;
		
		try
		{
			CallLogger.Log("Initializing HTTP Connection");
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			
			// Both timeouts are in milliseconds: 20 seconds to establish a connection, and 20
			// seconds of silence allowed between reads.
			params.setIntParameter("http.connection.timeout", 20000);
			params.setIntParameter("http.socket.timeout", 20000);
			// The pool allows 25 connections in total across all routes, and the per-route cap
			// comes from mConnsPerRoute.
			params.setIntParameter("http.conn-manager.max-total", 25); 
			params.setParameter("http.conn-manager.max-per-route", mConnsPerRoute);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Plain http on port 80 and https on port 443, with the usual certificate and host name checks.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			mWebServiceConnection = new DefaultHttpClient(cm, params);
			
		}
		catch (Exception exConn)
		{			
			// The failure is only logged. The method then returns null, and startDownload reports
			// the error that follows.
			CallLogger.Log("Error initializing connection:", exConn);
		}
		
		return mWebServiceConnection;		
	}

}

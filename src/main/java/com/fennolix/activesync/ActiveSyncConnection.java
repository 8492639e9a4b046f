/*
 * Sends ActiveSync HTTP requests through one Apache HttpClient per instance and turns the replies
 * into status flags, parsed response objects or saved files. initializeWebServiceConnection must
 * run first: it stores the credentials used for every Basic Authorization header and creates the
 * client that the timeout, retry and send methods need. Each send method copies the request body
 * and header table onto the request, adds authorization, executes it, then maps the HTTP status
 * onto the caller's StringBuilder, wrapper and return values. mHost and mbUsesSSL, set here, also
 * drive the URL rewriting in ensureProtocol.
 */
package com.fennolix.activesync;

import android.net.Uri;
import android.os.PowerManager;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import jcifs.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ActiveSyncConnection {

	protected String mURL = null;
	protected boolean mbUsesSSL = true;
	protected String mHost = null;
	protected String mAuthURL = null;

	public ActiveSyncConnection(String u, String authURI,String sUserURL) {

		mURL = u;
		try {
			// Any failure while extracting the host is swallowed, so mHost may stay null.
			mHost = StoopidHelpers.getHostNameOnly(u);
		} catch (Exception ex) {
		}
		mAuthURL = authURI;
		mUserURL = sUserURL;
	}

	private DefaultHttpClient mWebServiceConnection = null;

	private String mDomain = null;
	private String mUserID = null;
	private String mUserURL = null;
	private String mPassword = null;

	protected static Cookie Cookie1 = null;
	protected static Cookie Cookie2 = null;

	/**
	 * Replaces any earlier client, releasing its connections first. The result can be null, and
	 * the stored credentials and SSL flag are updated either way.
	 */
	public DefaultHttpClient initializeWebServiceConnection(
			AccountParameters ap) {
		mUserID = ap.UserID;
		mPassword = ap.StrPassword;
		mDomain = ap.Domain;
		mbUsesSSL = ap.IsSSL;
		
		releaseConnection();
		mWebServiceConnection = ConnectionUtils.initializeWebServiceConnection(
				ap.UserID, ap.StrPassword, "Windroid", ap.Domain,mHost);
		
		if (mWebServiceConnection == null) {
			CallLogger.Log("connection utils initializeWebServiceConnection returned null");
		}
		
		return mWebServiceConnection;
	}

	public void releaseConnection() {

		if (mWebServiceConnection != null) {
			

			ConnectionUtils.releaseConnections(mWebServiceConnection.getConnectionManager());
			mWebServiceConnection = null;


		}
	}

	public String ensureProtocol(String sURL) {

		String lower = sURL;
		if (lower.toLowerCase().startsWith("https://") && !mbUsesSSL) {
			lower = "http://" + lower.substring(8);
		}
		if (lower.toLowerCase().startsWith("http://") && mbUsesSSL) {
			lower = "https://" + lower.substring(7);
		}

		try {
			Uri u = Uri.parse(lower);
			if (u != null) {
				if (!lower.toLowerCase().contains(mHost.toLowerCase()) && !u.getHost().equalsIgnoreCase(mHost)) {
					lower = lower.replace(u.getHost(), mHost);
					CallLogger.Log("Replacing host name :" + lower);
				}
			}
		} catch (Exception ex) {

		}

		return lower;
	}

	public void setSocketTimeout(int ntimeoutsecs) {

		HttpParams params;

		if (mWebServiceConnection != null) {

			// set timeout parameter for HTTPClient
			params = mWebServiceConnection.getParams();
			// The argument is in seconds and the parameter in milliseconds, so 30 becomes 30000.
			// Nothing happens before a client exists.
			params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
					ntimeoutsecs * 1000);
		}
	}

	public void setConnectTimeout(int ntimeoutsecs) {

		HttpParams params;

		if (mWebServiceConnection != null) {

			// set timeout parameter for HTTPClient
			params = mWebServiceConnection.getParams();
			params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					ntimeoutsecs * 1000);
		}
	}

	/**
	 * Returns true only for status 200 with exactly one MS-ASProtocolVersions header whose value
	 * contains "12.1" or "2.5". Every other outcome returns false, with the reason appended to
	 * sbError and a version summary to asVersion. Exceptions are caught and reported the same way.
	 */
	public boolean checkForActiveSync(ActiveSyncRequestBase req,
			StringBuilder asVersion, StringBuilder sbError) {

		try {
			CallLogger.Log("START: checkForActiveSync");

			byte[] sBody = req.getRequestBody();
			
			if ((sBody != null)&&(sBody.length>0)){
				ByteArrayEntity bae = new ByteArrayEntity(sBody);
				
				req.setEntity(bae);
			}
			
			// create headers
			Hashtable<String, String> rhdrs = req.getRequestHeaders();
			if (rhdrs != null) {
				Enumeration<String> kys = rhdrs.keys();
				
				
				while (kys.hasMoreElements()) {
					
					String sk = kys.nextElement();
					String sVal = rhdrs.get(sk);
					// A header that cannot be set is skipped silently and the rest are still
					// applied.
					try {
						req.setHeader(sk, sVal);
					} catch (Exception ex) {

					}
				}

			}
			req.setHeader("Authorization", "Basic " + encodeCredentials());
			
			 
			CallLogger.Log("Making request to :" + req.getURI().toASCIIString());
			HttpResponse response = mWebServiceConnection.execute(req);

			CallLogger.Log("Request returned :" + response.getStatusLine().toString());
			
			if (response.getStatusLine().getStatusCode() == 401) {
				sbError.append("AUTHENTICATION FAILURE provisioning ActiveSync: Check your credentials\n");
				return false;
			} else {

				if (response.getStatusLine().getStatusCode() == 200) {
					Header[] hdrs = response
							.getHeaders("MS-ASProtocolVersions");
					if (hdrs != null && hdrs.length > 0) {
						if (hdrs.length == 1) {
							asVersion.append("Versions:"
									+ hdrs[0].getValue());
						}
						if ((hdrs.length == 1)
								&& (hdrs[0].getValue().contains("12.1")||hdrs[0].getValue().contains("2.5"))) {

							sbError
									.append("ActiveSync was found");
							return true;
						} else {
							sbError
									.append("ActiveSync header was "
											+ Arrays.toString(hdrs) + "\n");
						}
					} else {
						asVersion.append("Versions: UNKNOWN");
						sbError
								.append("ActiveSync location returned HTTP code 200, but Protocol version 12.1 was not found\n");
					}
				} else {
					asVersion
							.append("ActiveSync ERROR :"
									+ response.getStatusLine().getStatusCode());
					sbError.append("ActiveSync location returned HTTP code "
							+ response.getStatusLine().getStatusCode()
							+ " : " + response.getStatusLine().getReasonPhrase() + "\n");

				}

			}
		} catch (Exception ex) {

			asVersion.append("ActiveSync EXCEPTION:" + ex.getMessage());
			sbError.append(ex.getMessage()
					+ ":Exception performing request\n");
		}

		CallLogger.Log("" + sbError.toString());
		CallLogger.Log("END: checkForActiveSync");

		return false;
	}


	private void fixupRequestProtocol(ActiveSyncRequestBase req) {

		String sURL = req.getURI().toString();

		String newURL = ensureProtocol(sURL);

		if (!sURL.equals(newURL)) {
			req.setURI(URI.create(newURL));
		}

	}

	/**
	 * In wait mode the client gets a handler built with a retry count of 3 and no retry of
	 * already-sent requests; otherwise it gets the default handler. Calling this before a client
	 * exists throws.
	 */
	public void setRetryMode(boolean bWaitMode){

		if (bWaitMode){
			CallLogger.Log("Entering PING Mode : No Retries");
		}else{
			CallLogger.Log("Entering NON-PING Mode : Default Retries");
		}
		
		mWebServiceConnection.setHttpRequestRetryHandler(bWaitMode?new DefaultHttpRequestRetryHandler(3, false):new DefaultHttpRequestRetryHandler());
	}
	
	/**
	 * Returns the parsed response, or null when the call is interrupted, fails, or ends in 449 or
	 * 408. Those outcomes are reported through bRePolicy, bTimedOut, HttpResult and sbError. Any
	 * status other than 449 or 408 has its body parsed, including error statuses.
	 */
	public ActiveSyncResponseBase sendASRequest(PowerManager.WakeLock wk,ActiveSyncRequestBase req, StringBuilder sbError,
			BoolWrapper bRePolicy, BoolWrapper bTimedOut, IntWrapper HttpResult,Object AdditionalData) {

		bRePolicy.Value = false;
		ActiveSyncResponseBase resp = null;

		try {

			byte[] sBody = req.getRequestBody();
			if ((sBody != null)&&(sBody.length>0)){
				ByteArrayEntity bae = new ByteArrayEntity(sBody);
				
				req.setEntity(bae);
			}

			String contenttype = "application/vnd.ms-sync.wbxml";

			// create headers
			Hashtable<String, String> hdrs = req.getRequestHeaders();
			if (hdrs != null) {
				Enumeration<String> kys = hdrs.keys();
				while (kys.hasMoreElements()) {
					String sk = kys.nextElement();
					String sVal = hdrs.get(sk);
					try {

						// Content-Type is held back and set after the other headers, so the wbxml
						// default applies unless the request's table supplies its own.
						if (sk.equals("Content-Type")) {
							contenttype = sVal;

						}else{
							
							req.setHeader(sk, sVal);
						}
					} catch (Exception ex) {

					}

				}

			}

			req.setHeader("Authorization", "Basic " + encodeCredentials());

			CallLogger.Log("Making request to :" + req.getURI().toASCIIString());
			
			
			req.setHeader("Content-Type", contenttype);
			logTime("Call Execute");
			if (wk != null){
			 setRetryMode(true);
			}else{
				setRetryMode(false);
			}
			// The wake lock is released for the duration of the blocking call and reacquired
			// afterwards, so the device is not held awake while waiting on the network.
			if (wk != null){
				wk.release();
			}
			HttpResponse response = mWebServiceConnection.execute(req);
			if (wk != null){
				wk.acquire();
			}
			logTime("Call break ");
			// An interrupt during the call is reported as a timeout and the response is not read;
			// the interrupt flag is left set for the caller.
			if (Thread.currentThread().isInterrupted()){
				bTimedOut.Value = true;
				Thread.currentThread().interrupt();
				
				
			}
			else{
			
			logTime("Call Return");
			CallLogger.Log("Request returned :" + response.getStatusLine().toString());
			
			HttpResult.Value = response.getStatusLine().getStatusCode();
			

			if (response.getStatusLine().getStatusCode() == 449) {
				bRePolicy.Value = true;
			} else	if (response.getStatusLine().getStatusCode() == 408) {
					bTimedOut.Value = true;

			} else {

				HttpEntity entity = response.getEntity();

				if (entity != null) {

					try {
						byte[] sResult = EntityUtils.toByteArray(entity);
					
						// For command 20 with status 400 and a body containing this marker, a
						// provision response is built locally with policy status 2 and status 1,
						// and HttpResult is reported as 200, so the caller goes on as after a
						// success.
						if ((req.mCommand == 20)&&(response.getStatusLine().getStatusCode() == 400 )){
							try {
							String sres = new String(sResult);
							if (sres.contains("ZimbraSync")){
								
								SecurityConfig sc = new SecurityConfig();
								ASResponseProvision asrp = new ASResponseProvision(sc);
								asrp.mPolicyStatus = 2;
								asrp.mConfig.PolicyStatus = 2;
								asrp.mStatus = 1;
								HttpResult.Value  = 200;
								return asrp;
								
								}
							
							}catch(Exception ex){
								
								
							}
						}
						
						CallLogger.Log("Response :" + sResult.length + " bytes");
						resp = ActiveSyncResponseBase.parseResponse(sResult, req.mCommand,AdditionalData);

					} catch (Throwable e) {
						CallLogger.Log("Exception performing request :" + e.getMessage());
						
					}
				}

			}
		}

		} catch (Throwable e) {

			// Reacquires the wake lock released before execute and aborts the request so its
			// connection is not reused.
			if (wk != null){
				wk.acquire();
			}
			try {
				req.abort();
				
			}catch(Exception ex){

			}
			logTime("Exception");
			String s =  e.getMessage();
			
			// Marks a timeout for any exception whose message exists and does not mention a
			// connection reset; a null message leaves bTimedOut unchanged.
			if ((s != null)&&(!s.toLowerCase().contains("connection reset by peer"))){ 
				bTimedOut.Value = true;
			}
			sbError.append(e.getMessage() + ":" + "Exception performing request");

			CallLogger.Log( sbError.toString());
			resp = null;
			
		}

		return resp;
	}

	private void logTime(String s) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		CallLogger.Log(s+" at " + sdf.format(new Date()));
		
	}

	private String encodeCredentials() throws UnsupportedEncodingException {

		String screds = "";

		if ((mDomain != null) && (mDomain.length() > 0)) {
			screds = mDomain + "\\";
		}

		screds += mUserID + ":" + mPassword;

		byte[] buff = screds.getBytes("UTF-8");

		return (new Base64().encode(buff));
	}

	/**
	 * Returns the HTTP status, or 303 when building headers, sending, or writing the file fails.
	 * The body is written only for status 200 with a non-null entity and a non-null spath,
	 * creating the parent folders first; with a null spath the body is never read.
	 */
	public int postAndSave(Object additionalData,ASRequestGetAttachment req, String spath,
			StringBuilder sbError) {

		int stat = 303;
		try {

			req.refreshURI();
			byte[] sBody = req.getRequestBody();
			if ((sBody != null)&&(sBody.length>0)){
				ByteArrayEntity bae = new ByteArrayEntity(sBody);
				req.setEntity(bae);
			}

			// create headers
			String contenttype = null;
			Hashtable<String, String> hdrs = req.getRequestHeaders();
			if (hdrs != null) {
				Enumeration<String> kys = hdrs.keys();
				while (kys.hasMoreElements()) {
					String sk = kys.nextElement();
					String sVal = hdrs.get(sk);
					try {

						// Unlike sendASRequest, any header exception here stops the call and
						// returns 303.
						if (sk.equals("Content-Type")) {
							contenttype = sVal;

						}else{
							
							req.setHeader(sk, sVal);
						}
					} catch (Exception ex) {

						sbError.append("Exception forming request headers :" + ex.getMessage());
						
						CallLogger.Log( sbError.toString());						
						return 303;
					}

				}

			}
			req.setHeader("Authorization", "Basic " + encodeCredentials());
			
			CallLogger.Log("Making request to (NO AUTH) :" + req.getURI().toASCIIString());

			// No default Content-Type is set here; the header is sent only when the request's
			// table supplies one.
			if (contenttype != null) {
				req.setHeader("Content-Type", contenttype);
			}
			logTime("Call Execute postAndSave");
			HttpResponse response = mWebServiceConnection.execute(req);
			logTime("Call Return postAndSave");
			CallLogger.Log("Request returned :" + response.getStatusLine().toString());
			stat = response.getStatusLine().getStatusCode();

			if (stat != 200) {

				sbError.append("Failed performing request:" + stat);

				CallLogger.Log( sbError.toString());
			} else {

				HttpEntity entity = response.getEntity();

				if (entity != null) {

					if (spath != null) {
						try {
							byte[] sResult = EntityUtils.toByteArray(entity);

							String par = new File(spath).getParent();
							new File(par).mkdirs();

							FileOutputStream fos = new FileOutputStream(spath);
							try {
								fos.write(sResult);
							} finally {
								fos.close();
							}

						} catch (Throwable e) {
							e.getMessage();
							sbError.append(e.getMessage() + ":" + "Exception performing request");

							CallLogger.Log( sbError.toString());
							stat = 303;
						}
					}

				}

			}
		} catch (Exception e) {
			e.getMessage();
			sbError.append(e.getMessage() + ":" + "Exception performing request");

			CallLogger.Log( sbError.toString());
			stat = 303;
		}

		return stat;

	}

}

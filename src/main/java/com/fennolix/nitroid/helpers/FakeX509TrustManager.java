/*
 * Implements a trust manager that lets any server certificate chain pass, keeps that chain's leaf
 * certificate and hands the chain to MyTrustManagerFactory.addCertificateChain.
 * saveHostCertificate opens a TLS connection to a host through one shared instance, then writes
 * the captured certificate to a per-host file under the app's data directory. checkHostTrusted and
 * clearHostCertificate build the same file name to test for or delete that file, so the file's
 * presence marks a host as trusted. certIsUntrusted probes a host through a configured HTTP client
 * and reports whether the request failed on certificate validation.
 */
package com.fennolix.nitroid.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Trust manager that accepts any server certificate and records the first
 * certificate of the presented chain.
 */
public class FakeX509TrustManager implements X509TrustManager 
{
	/**
	 * Created lazily by saveHostCertificate and reused across calls; slot 0 holds the single
	 * instance whose mCert is read back after each connection.
	 */
	private static TrustManager[] _trustManagers = null;

	/**
	 * Empty, so no issuers are advertised for client certificates.
	 */
	private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

	/**
	 * Leaf certificate from the most recent server handshake; saveHostCertificate resets it to
	 * null before each connection.
	 */
	public X509Certificate mCert = null;

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Null or empty chains are accepted without an exception and leave mCert unchanged.
		if (chain==null) return;
		if (chain.length==0) return;
		
		mCert = chain[0];
		MyTrustManagerFactory.addCertificateChain("TrustedByFennoLix" , chain);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return _AcceptedIssuers;

	}

	public static boolean saveHostCertificate(String host)
	{
		if ( _trustManagers==null)
		{
			_trustManagers = new TrustManager[] { new FakeX509TrustManager() };
		}
		
		try
		{
			((FakeX509TrustManager)_trustManagers[0]).mCert=null;
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, _trustManagers, new SecureRandom());
			URL u = new URL(host);

			URLConnection conn = u.openConnection();
			// Only HTTPS connections get the permissive socket factory; for other schemes mCert
			// stays null and no file is written, yet true is still returned.
			if (conn instanceof HttpsURLConnection)
			{
				((HttpsURLConnection)conn).setSSLSocketFactory(context.getSocketFactory());
			}
			
			try
			{
			    // A failure after the handshake, such as an HTTP error, is only logged, because
			    // checkServerTrusted has already captured the certificate by then.
			    conn.connect();
			}
			catch (Exception ex)
			{
				CallLogger.Log(ex.getMessage());
			}
			
			if ( ((FakeX509TrustManager)_trustManagers[0]).mCert!=null)
			{
				byte[] bytes = ((FakeX509TrustManager)_trustManagers[0]).mCert.getEncoded();
				
				String spath = StoopidHelpers.getHostNameOnly(host);
				
				// Colons become underscores, so a value such as host:8443 maps to
				// trust_host_8443.cer; clearHostCertificate and checkHostTrusted build the
				// identical name.
				String fname = String
						.format("/data/data/com.fennolix.nitroid/trust_%s.cer",
								spath.replace(':', '_'));
				
				FileOutputStream fs = new FileOutputStream(fname);
				fs.write(bytes);
				fs.close();
			}
			
			return true;
		}
		catch (Exception ex)
		{
			CallLogger.Log(ex.getMessage());
			return false;
		}
	}
	
	public static boolean clearHostCertificate(String host)
	{
		try
		{
			String spath = StoopidHelpers.getHostNameOnly(host);
			
			String fname = String
			.format("/data/data/com.fennolix.nitroid/trust_%s.cer",
					spath.replace(':', '_'));
			
			File fl = new File(fname);
			// False when no file exists for the host, and also when any exception occurs.
			return fl.delete();
		}
		catch (Exception ex)
		{
			
		}
		return false;
	}

	public static boolean checkHostTrusted(String host)
	{
		try
		{
			String spath = StoopidHelpers.getHostNameOnly(host);
			
			String fname = String
			.format("/data/data/com.fennolix.nitroid/trust_%s.cer",
					spath.replace(':', '_'));
			
			File fl = new File(fname);
			return fl.exists();
		}
		catch (Exception ex)
		{
			
		}
		return false;
	}
	
	public static boolean certIsUntrusted(String UserName, String Password,
			String ClientName, String Domain, String Uri) throws Exception
	{
		String HostName = StoopidHelpers.getHostNameOnly(Uri);
		DefaultHttpClient hc = ConnectionUtils.initializeWebServiceConnection(
				UserName, Password, ClientName, Domain, HostName);

		if (hc == null) {
			throw new Exception("Error Connecting to server");
		}

		HttpGet get = new HttpGet(Uri);		

		try
		{
			hc.execute(get);
		}
		catch (Exception ex)
		{
			// True only for an SSLException whose cause is a CertificateException; a successful
			// request or any other failure gives false.
			if ( ex!=null)
			{
				if ( ex instanceof SSLException)
				{
					if ( (ex.getCause()!=null) && (ex.getCause() instanceof CertificateException))
					{
						return true;
					}
				}
			}
		}
		return false;
		
	}
}

/*
 * Builds TLS sockets for HttpClient from one SSLContext made in the constructor. The server check
 * accepts a leaf certificate the user saved for the host or one held in the keystore, then a chain
 * from a keystore authority, then the platform's authorities. Both socket paths end in verify,
 * which runs the handshake and then the host name check; that check is skipped only for a
 * user-trusted leaf.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.nitroid.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * https socket factory that trusts, besides the usual authorities, the server certificate the
 * user saved for this host (trust_<host>.cer, see FakeX509TrustManager.saveHostCertificate) and
 * the certificates of the keystore (MyTrustManagerFactory); that keystore also gives the client
 * certificate. A certificate the user trusted this way is taken for its server whatever its host
 * name; any other one must match the host name.
 */
public class GullibleSocketFactory implements LayeredSocketFactory
{
	private final X509Certificate mSavedCert;
	private final KeyStore mKeyStore;
	private final SSLContext mContext;

	public GullibleSocketFactory(String hostName) throws Exception
	{
		// A host given with a port, such as host:8443, becomes host_8443 in the file name, because
		// ':' is replaced by '_'.
		File fl = new File(String.format(Constants.CERT_FILE_PATH_FORMAT, hostName.replace(':', '_')));
		X509Certificate saved = null;
		// Without a saved file, mSavedCert stays null, cert.equals(null) is false, and only the
		// keystore can mark a certificate as user-trusted.
		if (fl.exists())
		{
			FileInputStream fis = new FileInputStream(fl);
			try
			{
				saved = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fis);
			}
			finally
			{
				fis.close();
			}
		}
		mSavedCert = saved;
		mKeyStore = MyTrustManagerFactory.getKeyStore();

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(mKeyStore, Constants.KEYSTORE_PASSWORD);
		mContext = SSLContext.getInstance("TLS");
		// trustManager(null) gives the platform's default authorities; trustManager(mKeyStore)
		// gives those held in the keystore.
		mContext.init(kmf.getKeyManagers(), new TrustManager[] { new SavedCertTrustManager(trustManager(null), trustManager(mKeyStore)) }, null);
	}

	private static X509TrustManager trustManager(KeyStore ks) throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		for (TrustManager tm : tmf.getTrustManagers())
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		return null;
	}

	private boolean isUserTrusted(X509Certificate cert)
	{
		try
		{
			// The certificate is trusted if it equals the saved one or has any keystore alias; a
			// keystore error counts as not trusted.
			return cert.equals(mSavedCert) || mKeyStore.getCertificateAlias(cert) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private class SavedCertTrustManager implements X509TrustManager
	{
		private final X509TrustManager mSystem;
		private final X509TrustManager mStored;

		SavedCertTrustManager(X509TrustManager system, X509TrustManager stored)
		{
			mSystem = system;
			mStored = stored;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			mSystem.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			// Only the leaf chain[0] is compared, so a user-trusted server certificate passes
			// without its issuers being checked.
			if (chain != null && chain.length > 0 && isUserTrusted(chain[0]))
				return;
			try
			{
				// A failure here is swallowed so the platform authorities get their turn; only the
				// system manager's exception reaches the caller.
				mStored.checkServerTrusted(chain, authType);
				return;
			}
			catch (Exception e)
			{
				// not from a stored authority; the usual authorities decide
			}
			mSystem.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return mSystem.getAcceptedIssuers();
		}
	}

	// the handshake happens here; only a certificate the user trusted skips the host name check
	private Socket verify(SSLSocket sock, String host) throws IOException
	{
		try
		{
			sock.startHandshake();
			// Index 0 is the server's own certificate, the same one the trust manager compared
			// during the handshake.
			X509Certificate peer = (X509Certificate) sock.getSession().getPeerCertificates()[0];
			if (!isUserTrusted(peer))
				SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sock);
			return sock;
		}
		catch (IOException e)
		{
			// A failed handshake or host name check closes the socket before rethrowing, so no
			// unverified connection is returned.
			sock.close();
			throw e;
		}
	}

	public Socket createSocket() throws IOException
	{
		return mContext.getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());
		// A negative local port is bound as 0, which lets the system pick one.
		if (localAddress != null || localPort > 0)
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		// Both timeouts come from the HttpClient params; zero means no timeout.
		sslsock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return verify(sslsock, host);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// TLS laid over an existing plain socket goes through the same handshake and host name
		// check.
		return verify((SSLSocket) mContext.getSocketFactory().createSocket(socket, host, port, autoClose), host);
	}

	public boolean isSecure(Socket sock)
	{
		return sock instanceof SSLSocket;
	}
}

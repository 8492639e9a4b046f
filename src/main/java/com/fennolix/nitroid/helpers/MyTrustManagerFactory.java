package com.fennolix.nitroid.helpers;

import com.fennolix.nitroid.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The keystore file named by Constants.KEYSTORE_FILE_PATH (password KEYSTORE_PASSWORD). It holds
 * the certificates the user chose to trust and the client certificate with its key.
 * GullibleSocketFactory builds its TLS context from it. The file is read once and kept until
 * resetTrusts or clearCerts.
 */
public class MyTrustManagerFactory
{
	private static KeyStore mKeyStore = null;

	static synchronized KeyStore getKeyStore() throws Exception
	{
		if (mKeyStore == null)
		{
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			File fl = new File(Constants.KEYSTORE_FILE_PATH);
			if (fl.exists())
			{
				FileInputStream fis = new FileInputStream(fl);
				try
				{
					ks.load(fis, Constants.KEYSTORE_PASSWORD);
				}
				finally
				{
					fis.close();
				}
			}
			else
			{
				ks.load(null, null);
			}
			mKeyStore = ks;
		}
		return mKeyStore;
	}

	private static void saveKeyStore(KeyStore ks) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(Constants.KEYSTORE_FILE_PATH);
		try
		{
			ks.store(fos, Constants.KEYSTORE_PASSWORD);
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Stores the chain as trusted certificates: the first under alias, the others under alias_1,
	 * alias_2, ... A chain stored earlier under the same alias is replaced.
	 */
	public static synchronized void addCertificateChain(String alias, X509Certificate[] chain)
	{
		try
		{
			KeyStore ks = getKeyStore();
			for (int i = 0; i < chain.length; i++)
				ks.setCertificateEntry(i == 0 ? alias : alias + "_" + i, chain[i]);
			saveKeyStore(ks);
		}
		catch (Exception e)
		{
			CallLogger.Log("Could not store certificate chain: " + e.getMessage());
		}
	}

	/**
	 * Drops every stored certificate and key.
	 */
	public static synchronized void clearCerts()
	{
		new File(Constants.KEYSTORE_FILE_PATH).delete();
		mKeyStore = null;
	}

	/**
	 * Adds the certificates of a .cer file, or the keys and certificates of a .pfx file, to the
	 * keystore. Returns the message to show the user.
	 */
	public static synchronized String loadClientCert(String path)
	{
		try
		{
			KeyStore ks = getKeyStore();
			int n = 0;
			String lower = path.toLowerCase();
			if (lower.endsWith(".pfx") || lower.endsWith(".p12"))
			{
				// exported files often have no password; else try the keystore's
				KeyStore pfx = null;
				char[] pw = null;
				Exception last = null;
				for (char[] p : new char[][] { new char[0], Constants.KEYSTORE_PASSWORD })
				{
					try
					{
						pfx = readPkcs12(path, p);
						pw = p;
						break;
					}
					catch (Exception e)
					{
						last = e;
					}
				}
				if (pfx == null)
					throw last;
				for (Enumeration<String> en = pfx.aliases(); en.hasMoreElements(); n++)
				{
					String alias = en.nextElement();
					if (pfx.isKeyEntry(alias))
					{
						Key key = pfx.getKey(alias, pw);
						ks.setKeyEntry(alias, key, Constants.KEYSTORE_PASSWORD, pfx.getCertificateChain(alias));
					}
					else
					{
						ks.setCertificateEntry(alias, pfx.getCertificate(alias));
					}
				}
			}
			else
			{
				FileInputStream fis = new FileInputStream(path);
				try
				{
					for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(fis))
						ks.setCertificateEntry("ClientCert" + (n++), cert);
				}
				finally
				{
					fis.close();
				}
			}
			if (n == 0)
				return "No certificate found in " + path;
			saveKeyStore(ks);
			return "Loaded " + n + " certificate(s) from " + path;
		}
		catch (Exception e)
		{
			return "Could not load " + path + ": " + e.getMessage();
		}
	}

	private static KeyStore readPkcs12(String path, char[] password) throws Exception
	{
		FileInputStream fis = new FileInputStream(path);
		try
		{
			KeyStore pfx = KeyStore.getInstance("PKCS12");
			pfx.load(fis, password);
			return pfx;
		}
		finally
		{
			fis.close();
		}
	}

	/**
	 * Forgets what was read from the keystore file, so the next connection reads it again.
	 */
	public static synchronized void resetTrusts()
	{
		mKeyStore = null;
	}
}

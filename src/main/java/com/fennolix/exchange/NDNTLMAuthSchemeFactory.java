package com.fennolix.exchange;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * NTLM for HttpClient, which has the NTLM scheme but no engine to build its messages; jcifs
 * builds them. Registered under "NTLM"; the user, password, domain and workstation come from the
 * NTCredentials set on the client.
 */
public class NDNTLMAuthSchemeFactory implements AuthSchemeFactory
{
	public AuthScheme newInstance(HttpParams params)
	{
		return new NTLMScheme(new JcifsNTLMEngine());
	}

	private static class JcifsNTLMEngine implements NTLMEngine
	{
		public String generateType1Msg(String domain, String workstation) throws NTLMEngineException
		{
			Type1Message t1 = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
			return Base64.encode(t1.toByteArray());
		}

		public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException
		{
			try
			{
				Type2Message t2 = new Type2Message(Base64.decode(challenge));
				Type3Message t3 = new Type3Message(t2, password, domain, username, workstation, Type3Message.getDefaultFlags(t2));
				return Base64.encode(t3.toByteArray());
			}
			catch (Exception e)
			{
				throw new NTLMEngineException("Invalid NTLM challenge: " + e.getMessage(), e);
			}
		}
	}
}

package com.fennolix.exchange.e2003;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP request with any WebDAV method name (PROPFIND, SEARCH, PROPPATCH, PUT, MOVE, COPY,
 * X-MS-ENUMATTS). It may carry a body. The URL must already be a valid URI, so it is encoded
 * before it gets here.
 */
public class DAVMethod extends HttpEntityEnclosingRequestBase
{
	private final String mMethod;

	public DAVMethod(String method, String url)
	{
		super();
		mMethod = method;
		setURI(URI.create(url));
	}

	@Override
	public String getMethod()
	{
		return mMethod;
	}
}

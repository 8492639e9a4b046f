package com.fennolix.exchange.e2003;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Redirect handler for the forms login POST. The login page answers the POST with a redirect to
 * the mailbox page, which the default handler follows only for GET and HEAD; this one follows it
 * for any method, so the caller gets the page after the login.
 */
public class FormsRedirectHandler extends DefaultRedirectHandler
{
	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context)
	{
		switch (response.getStatusLine().getStatusCode())
		{
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				return true;
			default:
				return false;
		}
	}
}

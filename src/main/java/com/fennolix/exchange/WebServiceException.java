package com.fennolix.exchange;

/**
 * A failed web service call: no connection, no or an unreadable response, or a transport error
 * (then the cause).
 */
public class WebServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WebServiceException(String message)
	{
		super(message);
	}
}

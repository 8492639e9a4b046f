package com.fennolix.exchange;

/**
 * SOAP header holding the impersonated account. WebServiceProxyBase keeps a field of this type, which no request
 * sets, so the header is never written.
 */
public class HDRExchangeImpersonation
{
}

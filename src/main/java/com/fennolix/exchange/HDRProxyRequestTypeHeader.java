package com.fennolix.exchange;

/**
 * SOAP header holding the proxy request type. WebServiceProxyBase keeps a field of this type, which no request
 * sets, so the header is never written.
 */
public class HDRProxyRequestTypeHeader
{
}

package com.fennolix.exchange;

/**
 * SOAP header holding the requested server version. WebServiceProxyBase keeps a field of this type, which no request
 * sets, so the header is never written.
 */
public class HDRRequestServerVersionValue
{
}

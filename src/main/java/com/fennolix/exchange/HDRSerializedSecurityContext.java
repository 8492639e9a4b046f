package com.fennolix.exchange;

/**
 * SOAP header holding a serialized security context. WebServiceProxyBase keeps a field of this type, which no request
 * sets, so the header is never written.
 */
public class HDRSerializedSecurityContext
{
}

/*
 * Holds one Apache HTTP request in a public, initially null field.
 */
package com.fennolix.servicemanager;

import org.apache.http.client.methods.HttpRequestBase;

public class ConnectionWrapper
{
  public HttpRequestBase mRequest = null;
  public ConnectionWrapper ()
  {}
}

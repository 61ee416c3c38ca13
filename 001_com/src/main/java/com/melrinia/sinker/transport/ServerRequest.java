/*
 * Mutable request holder: uid selects the service, param entries are sent as headers and data,
 * when non-null, is written as the body.
 */
package com.melrinia.sinker.transport;

import java.util.Properties;

public class ServerRequest
{
  public String uid;
  public Properties param;
  public Object data;

  public ServerRequest(String uid)
  {
    this(uid, new Properties());
  }

  public ServerRequest(String uid, Properties param) {
    this(uid, param, null);
  }

  public ServerRequest(String uid, Properties param, Object data) {
    this.uid = uid;
    this.param = param;
    this.data = data;
  }
}

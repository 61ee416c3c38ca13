/*
 * Result of one server exchange, filled by the transport from the decoded body and response
 * headers. The shorter constructors chain down, leaving warnMsg, version and props null. warnMsgId
 * is never set by a constructor; callers assign it afterwards.
 */
package com.melrinia.sinker.transport;

import java.util.Properties;

public class ServerResponse
{
  public String uid;
  public Object data;
  public String contentType;
  public String warnMsg;
  public String warnMsgId;
  public String version;
  /**
   * Copy of every response header entry, or null when the header was empty.
   */
  public Properties props;

  public ServerResponse(String uid, Object data, String contentType)
  {
    this(uid, data, contentType, null);
  }

  public ServerResponse(String uid, Object data, String contentType, String warnMsg) {
    this(uid, data, contentType, warnMsg, null);
  }

  public ServerResponse(String uid, Object data, String contentType, String warnMsg, String version) {
    this(uid, data, contentType, warnMsg, version, null);
  }

  public ServerResponse(String uid, Object data, String contentType, String warnMsg, String version, Properties props) {
    this.uid = uid;
    this.data = data;
    this.warnMsg = warnMsg;
    this.contentType = contentType;
    this.version = version;
    this.props = props;
  }

  public Object getData() {
    return this.data;
  }

  public String getContentType() {
    return this.contentType;
  }

  public String getWarnMsg() {
    return this.warnMsg;
  }
}

/*
 * Holds one reply: the request uid, a payload, its content type and an optional warning message.
 * Both constructors leave version and props null, and warnMsgId is never set by them. The
 * three-argument form passes a null warning.
 */
package com.melrinia.sinker.web.protocol;

import java.util.Properties;

public class Response {
    public Response(String uid, Object data, String contentType) {
        this(uid, data, contentType, null);
    }

    public Response(String uid, Object data, String contentType, String warnMsg) {
        this.uid = uid;
        this.data = data;
        this.warnMsg = warnMsg;
        this.contentType = contentType;
        this.version = null;
        this.props = null;
    }

    public String uid;

    public Object data;

    public String contentType;

    public String version;

    public String warnMsg;

    public String warnMsgId;

    public Properties props;

    public Object getData() {
        return data;
    }

    public String getContentType() {
        return contentType;
    }

    public String getWarnMsg() {
        return warnMsg;
    }
}

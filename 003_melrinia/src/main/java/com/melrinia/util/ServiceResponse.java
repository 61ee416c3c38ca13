/*
 * Mutable holder for one service reply: an id, a payload, its content type, a warning, a numeric
 * code, a tag and properties. Every constructor chains to the six-argument one. Fields not given
 * are null, and responseCode stays 0 unless the code-only constructor or setResponse sets it.
 */
package com.melrinia.util;

import java.util.Properties;

public class ServiceResponse {
    public String uid;

    public Object data;

    public String contentType;

    public String warnMsg;

    public int responseCode;

    public String tag;

    public Properties properties;

    public ServiceResponse(String uid, Object data, String contentType) {
        this(uid, data, contentType, null);
    }

    public ServiceResponse(String uid, Object data, String contentType,
                           String warnMsg) {
        this(uid, data, contentType, warnMsg, null);
    }

    public ServiceResponse(String uid, Object data, String contentType,
                           String warnMsg, String tag) {
        this(uid, data, contentType, warnMsg, tag, null);

    }

    /**
     * Status-style reply with no data and no content type. The code is set after chaining because
     * no other constructor takes one.
     */
    public ServiceResponse(String uid, int responseCode, String warnMsg) {
        this(uid, null, null, warnMsg);
        this.responseCode = responseCode;
    }

    public ServiceResponse(String uid, Object data, String contentType,
                           String warnMsg, String tag, Properties properties) {
        this.uid = uid;
        this.data = data;
        this.warnMsg = warnMsg;
        this.contentType = contentType;
        this.tag = tag;
        this.properties = properties;
    }


    /**
     * The code and the message are always replaced together.
     */
    public void setResponse(int aResponse, String aMsg) {
        responseCode = aResponse;
        warnMsg = aMsg;
    }

    /**
     * The warning appears only when it is non-empty and the data only when it is non-null.
     * Newlines in the data become ';' so the text stays on one line. The content type is always
     * printed, as "null" when absent, and tag and properties never appear. Example: uid "x" with
     * nothing else set gives "UID=x, responseCode=0, ContentType=null".
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("UID=");
        s.append(uid);
        s.append(", responseCode=");
        s.append(responseCode);

        if (warnMsg != null && warnMsg.length() != 0) {
            s.append(", warnMsg=");
            s.append(warnMsg);
        }
        s.append(", ContentType=");
        s.append(contentType);

        if (data != null) {
            s.append(", data=");
            s.append(data.toString().replace('\n', ';'));
        }
        return s.toString();
    }
}

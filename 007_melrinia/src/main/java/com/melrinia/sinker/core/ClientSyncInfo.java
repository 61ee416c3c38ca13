/*
 * Carries a client's sync request: its id and password, session, last sync time, last closed
 * operating day, two timestamps and the client requests. It also gives a text form suited to
 * logging.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.ClientRequest;

import java.util.Date;

public class ClientSyncInfo {

    public ClientRequest[] requests;
    public String clientId;
    public String password;
    public Date lastSyncTime;
    public String docsTimestamp;
    public String syncTimestamp;
    public Date lastClosedOperDay;
    public String sessionId;
    
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(", clientId=").append(clientId);
        // The password is printed only as *** when set, or as null when absent.
        sb.append(", password=").append(password == null ? null : "***");
        sb.append(", lastSyncTime=").append(lastSyncTime);
        sb.append(", docsTimestamp=").append(docsTimestamp);
        sb.append(", syncTimestamp=").append(syncTimestamp);
        sb.append(", lastClosedOperDay=").append(lastClosedOperDay);
        sb.append(", requests=\n");
        sb.append(this.toStringClientRequests());
        return sb.toString();
    }
    
    public String toStringClientRequests() {
        final StringBuffer sb = new StringBuffer();
        // With no requests an empty string comes back, so sessionId does not appear anywhere in
        // toString. Otherwise the block opens with "[", then shows sessionId and each request on
        // its own line.
        if (requests != null) {
            sb.append("[");
            sb.append("sessionId=").append(sessionId).append(";\n");
            for (int i = 0; i < requests.length; i++) {
                sb.append("request[").append(i).append("]=").append(requests[i]).append("\n");
            }
        }
        return sb.toString();
    }
}

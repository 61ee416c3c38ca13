/*
 * Sync state for one client: login data, last sync time and closed operation day, document
 * timestamp and pending requests. toString gives a log form of these fields and then lists the
 * requests via toStringClientRequests.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.sync.ClientRequest;

import java.util.Date;

public class ClientSyncInfo extends JeevesOrm {

    public String clientId;
    public String password;
    public Date lastSyncTime;
    public Date lastClosedOperDay;
    public String docsTimestamp;
    public boolean useKeyLogin = false;
    public ClientRequest[] requests;
    public String sessionId;
    public String syncTimestamp;

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        // sessionId and syncTimestamp are not part of this text.
        sb.append(", clientId=").append(this.clientId);
        // the password itself is never written out
        sb.append(", password=").append(this.password != null ? "***" : null);
        sb.append(", lastSyncTime=").append(this.lastSyncTime);
        sb.append(", docsTimestamp=").append(this.docsTimestamp);
        sb.append(", lastClosedOperDay=").append(this.lastClosedOperDay);
        sb.append(", useKeyLogin=").append(this.useKeyLogin);
        sb.append(", requests=\n");
        sb.append(toStringClientRequests());
        return sb.toString();

    }

    /**
     * Returns an empty string when requests is null; otherwise it gives a header line followed by
     * one "request[i]=" line per request, in array order.
     */
    public String toStringClientRequests() {
        StringBuffer sb = new StringBuffer();
        if (requests != null) {
            sb.append("[");
            sb.append("sessionId=").append(docsTimestamp).append(";\n");
            for (int i = 0; i < requests.length; i++)
                sb.append("request[").append(i).
                        append("]=").append(requests[i]).append("\n");
        }
        return sb.toString();
    }


}

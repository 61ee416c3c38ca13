/*
 * Carries a client's synchronization state: id, password, last sync and closed operational day
 * dates, timestamps, session id and pending requests. toString builds the text with the password
 * masked and then adds the output of toStringClientRequests. The session id appears only in that
 * request part, so it is printed only when requests is non-null.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.sync.ClientRequest;

import java.util.Date;

public class ClientSyncInfo extends JeevesOrm{

    public String clientId;
    public String password;
    public Date lastSyncTime;
    public String docsTimestamp;
    public Date lastClosedOperDay;
    public String sessionId;
    public ClientRequest [] requests;
    public String syncTimestamp;

    public ClientSyncInfo() {
    }

    /**
     * The output begins with ", " and masks the password.
     */
    public String toString(){

        StringBuffer theResult = new StringBuffer();
        theResult.append(", clientId=").append(clientId);
        theResult.append(", password=").append(password == null ? "null" : "***");
        theResult.append(", lastSyncTime=").append(lastSyncTime);
        theResult.append(", docsTimestamp=").append(docsTimestamp);
        theResult.append(", syncTimestamp=").append(syncTimestamp);
        theResult.append(", lastClosedOperDay=").append(lastClosedOperDay);
        theResult.append(", requests=\n");
        theResult.append(toStringClientRequests());

        return theResult.toString();
    }

    /**
     * Returns an empty string when requests is null. Otherwise it opens with [ and the session id,
     * then writes one line per request as request[i]= followed by that request's toString.
     */
    public String toStringClientRequests(){

        StringBuffer theResult = new StringBuffer();
        if(requests != null){
            theResult.append("[");
            theResult.append("sessionId=").append(sessionId).append(";\n");
            for(int index = 0; index < requests.length; index++){
                theResult.append("request[").append(index).append("]=").append(requests[index]).append("\n");
            }
        }
        return theResult.toString();
    }
}

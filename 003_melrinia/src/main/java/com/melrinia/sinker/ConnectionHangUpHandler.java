/*
 * Hangs up the shared DialUP connection on each request and always answers with an empty object
 * response for the request uid.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.harver.core.DialUP;

public class ConnectionHangUpHandler implements DataLoader {
    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 request) {
        DialUP dialup = DialUP.getInstance();

        try {
            dialup.hangUpConnection();
        } catch (Exception e) {
            // A hang-up failure is only logged, so the caller still gets the normal empty
            // response.
            Handler.writeLog("[HangUpConnection] : "+ Messages.getMessage("CanNotHangUpConnection"), e);
        }

        return new ServiceResponse(request.uid,"","object");
    }
}

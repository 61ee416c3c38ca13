package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.harver.core.DialUP;

/**
 * Dials the dial-up entry named by DIAL_ENTRY, with DIAL_LOGIN and DIAL_PASS when the entry
 * needs them.
 */
public class DialUpLoader implements DataLoader {
    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        String entry = request.params.getProperty("DIAL_ENTRY");
        if (entry == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "DIAL_ENTRY"));
        }
        String login = request.params.getProperty("DIAL_LOGIN");
        try {
            if (login == null) {
                DialUP.getInstance().dialConnection(entry);
            } else {
                DialUP.getInstance().dialConnection(entry, login, request.params.getProperty("DIAL_PASS"));
            }
        } catch (Exception e) {
            Handler.writeLog("[DialConnection] : " + Messages.getMessage("CanNotDialConnection"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotDialConnection") + e.getMessage());
        }
        return new ServiceResponse(request.uid, "", "object");
    }
}

package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.ui.ClosedOperDateLookup;
import com.melrinia.ui.Messages;
import com.melrinia.ui.ServiceRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GET_LAST_CLOSED_OPER_DATE: the last closed operational day of account ACC at bank BIC, as
 * dd.MM.yyyy, or an empty string when none is known.
 */
public class GetLastClosedOperDate implements RequestHandler {

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        String bic = req.parameters.getProperty("BIC");
        if (bic == null || bic.length() == 0) {
            throw new ServiceException(4, Messages.getMessage("ParamNotFound", "BIC"));
        }
        String acc = req.parameters.getProperty("ACC");
        if (acc == null || acc.length() == 0) {
            throw new ServiceException(4, Messages.getMessage("ParamNotFound", "ACC"));
        }
        Date date = ClosedOperDateLookup.getLastClosedOperDate(acc, bic);
        String result = date == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(date);
        return new Response(req.queryName, result, "object");
    }
}

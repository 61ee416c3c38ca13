package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.util.AccountUtils;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Обработчик запроса даты последнего закрытого операционного дня по счету.
 */
public class GetLastClosedOperDate  implements RequestHandler {

    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;
        String bic = param.getProperty("BIC");
        // Both BIC and account are required; null and empty strings are rejected alike.
        if(StringUtils.isEmpty(bic)) {
            throw new SinkerException(4,
                                      MessageFormat.format(Messages.get("ParamNotFound"), "BIC"));
        }
        String acc = param.getProperty("ACC");
        if(StringUtils.isEmpty(acc)) {
            throw new SinkerException(4,
                                     MessageFormat.format(Messages.get("ParamNotFound"), "ACC"));
        }
        Date date = AccountUtils.getLastClosedOperDate(acc, bic);
        // An empty string, not null, signals that no closed operational day is known.
        String result = "";
        if(date != null) {
            result = DateUtils.formatDate(date);
        }
        return new Response(req.uid, result, "object");
    }

    @Override
    public boolean isReadOnly() {
        return true; // не модифицирует базу
    }
}

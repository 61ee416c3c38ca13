/*
 * Checks the agreement parameters of a request, then returns as a decimal string the next document
 * number that OfflineDocNumWithinAgreementHelper computes for that agreement. The helper works
 * through the client DAO taken from the request parameters under $client_dao.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Обработчик запроса следующего номера документа в рамках договора.
 */
class GetInvestmentOpenNumWithinAgreement implements RequestHandler {
    @Override
    public boolean isReadOnly() {
       return true;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        String agreementNumber = param.getProperty("AGREEMENT_NUMBER");
        // AGREEMENT_NUMBER and AGREEMENT_DATE are mandatory, and a missing one fails with code 4
        // naming the parameter. AGREEMENT_EXT_ID is passed on even when null.
        if(agreementNumber == null) {
            throw new SinkerException(4,
                    MessageFormat.format("Некорректный запрос. Параметр {0} не найден", "AGREEMENT_NUMBER"));
        }
        String str = param.getProperty("AGREEMENT_DATE");
        if(str == null) {
            throw new SinkerException(4,
                    MessageFormat.format("Некорректный запрос. Параметр {0} не найден", "AGREEMENT_DATE"));
        }
        Date agreementDate = DateUtils.parseDate(str);
        String agreementExtId = param.getProperty("AGREEMENT_EXT_ID");
        str = param.getProperty("DOC_ID");
        Long docId = null;
        // DOC_ID is optional and stays null when absent. A non-numeric value makes Long.valueOf
        // throw NumberFormatException, which reaches the caller unwrapped.
        if(str != null) {
            docId = Long.valueOf(str);
        }
        OfflineDocNumWithinAgreementHelper helper =
                new OfflineDocNumWithinAgreementHelper(agreementNumber, agreementDate, agreementExtId, docId);
        return new Response(request.uid, Long.toString(helper.getNextDocumentNumber(dao)), "object");
    }
}

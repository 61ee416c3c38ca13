/*
 * Checks stored documents named by type and id against the offline accept criteria and returns the
 * result per document. invoke walks the request list, validates each item's CT with readDocType
 * and its ID with readDocId, then asks OfflineAcceptCriterionLib, built on the client DAO, to
 * check that document. Any invalid item throws SinkerException code 4 and aborts the whole
 * request, so no partial response is returned.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.OfflineAcceptCriterionLib;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Выполняет клиентскую проверку подписываемых документов.
 */
class CheckAcceptBeforeSignHandler implements RequestHandler {

    /**
     * @see RequestHandler#isReadOnly()
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Response invoke(Request request) throws SinkerException {
        // get dao
        IJeevesDao dao = (IJeevesDao) request.param.get("$client_dao");
        // response data
        List<Map<String,Object>> respData = new ArrayList<Map<String,Object>>();
        // for each id
        for (Map<String,String> item : (List<Map<String,String>>) request.data) {
            // A new map per item; each entry carries both ID and criterions, so the client can
            // match results by ID rather than by position.
            Map<String,Object> tdoc = new HashMap<String,Object>();
            // read type
            String docType = readDocType(item);
            // read id
            long id = readDocId(item);
            // check criterions
            List<Criterion> crs = new OfflineAcceptCriterionLib(dao).checkDocument(docType, id);
            // write results
            tdoc.put("ID", Long.valueOf(id));
            // The parsed id is echoed back, so an ID sent as "0042" returns as 42.
            tdoc.put("criterions", crs);
            respData.add(tdoc);
        }
        return new Response(request.uid, respData, "object");
    }

    private String readDocType(Map<String,String> header) throws SinkerException {
        String docType = header.get("CT");
        if (docType == null) {
            // A missing CT header is reported under the parameter name "Content-Type".
            throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
        }
        if (Handler.getDocDefenition(docType) == null) {
            throw new SinkerException(4, Messages.get("UnknownDocumentType", docType));
        }
        return docType;
    }

    /**
     * Returns a primitive long, so an absent ID cannot pass through as null and is reported as an
     * error instead.
     */
    private long readDocId(Map<String,String> header) throws SinkerException {
        String docIdStr = header.get("ID");
        if (docIdStr == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
        }
        try {
            // Malformed ids such as "12a" or values beyond Long range become SinkerException code
            // 4 with the raw string in the message.
            return Long.parseLong(docIdStr);
        }
        catch (NumberFormatException e) {
            String msg = Messages.get("InvalidParam", "ID", docIdStr);
            throw new SinkerException(4, msg);
        }
    }
}
